/*
 * Loads emoji images by URL through a three-level lookup: a shared in-memory Bitmap cache, then
 * image bytes from MinnanoEmojiHistoryDao, then an HTTP GET decoded with BitmapFactory. getBitmap
 * runs this lookup for one URL on the caller's thread. getBitmapArray runs the same lookup for
 * many URLs as parallel tasks that share one pooled HttpClient and one dao. The static cache map
 * is shared by all callers and guarded by a read-write lock, and images loaded from history or the
 * network are added to it. registHistory fetches an image and stores it with its feed entry unless
 * the fetch fell back to the failure icon.
 */
package jp.torsanex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.torsanex.R;
import jp.torsanex.db.MinnanoEmojiHistoryDao;
import jp.torsanex.xml.MinnanoEmojiFeed;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;

/**
 * みんなの絵文字ユーティリティクラス.
 */
public class MinnanoEmojiUtility {

	/** TAG. */
	private static final String TAG = MinnanoEmojiUtility.class
			.getSimpleName();

	/** 画像キャッシュMAP. */
	private static LinkedHashMap<String, Bitmap> cacheMap = new LinkedHashMap<String, Bitmap>();

	/** ロック */
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(false);

	/** キャッシュ最大数 */
	private static final int CACHE_MAX_SIZE = 800;

	/** キャッシュ残数 */
	private static final int CACHE_REMAIN_SIZE = CACHE_MAX_SIZE - 300;

	/** 画像取得失敗時アイコン. */
	private static Bitmap loadFailureBitmap = null;

	/**
	 * インスタンス化させないため、コンストラクタをprivateにする.
	 */
	private MinnanoEmojiUtility() {

	}

	/**
	 * みんなの絵文字画像取得メソッド.
	 * <p>
	 * 引数のURLの画像を取得します。 キャッシュがあればキャッシュから、 履歴DBにあれば履歴DBから、 それもなければネットワークから取得します。
	 * </p>
	 * 
	 * @param url
	 *            URL
	 * @param context
	 *            コンテキスト
	 * @return みんなの絵文字画像
	 */
	public static Bitmap getBitmap(String url, Context context) {

		// A cache hit returns immediately, without touching the history store or the network.
		Bitmap result = getBitmapFromCache(url);

		if (result == null) {

			try {

				// 履歴DB
				MinnanoEmojiHistoryDao dao = new MinnanoEmojiHistoryDao(context);
				// History is checked before the network, so an image saved through registHistory
				// is decoded from stored bytes instead of being downloaded again.
				result = loadHistoryBitmap(url, dao);

				// ネットワーク
				if (result == null) {

					// Each call builds a new client. The connection timeout is 10 s, a read
					// timeout of 0 means no limit on waiting for data, and the retry handler
					// allows 3 retries, including requests that were already sent.
					HttpClient client = new HttpClient();
					// 接続のタイムアウト:10秒に設定
					client.getParams().setIntParameter(
							HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000);
					// データ取得のタイムアウト:無制限に設定
					client.getParams().setIntParameter(
							HttpConnectionParams.SO_TIMEOUT, 0);
					// デフォルトのリトライハンドラーを差し替え(リトライ回数の変更)
					client.getParams().setParameter(
							HttpMethodParams.RETRY_HANDLER,
							new DefaultHttpMethodRetryHandler(3, true));

					result = loadNetworkBitmap(url, client);
				}

				// This line is reached only with a non-null Bitmap, because loadNetworkBitmap
				// throws instead of returning null. Failures therefore never enter the cache, and
				// a later call tries again.
				putBitmapToCache(url, result);

			} catch (IOException e) {
				// An IOException from history or network yields the shared failure icon instead of
				// null. registHistory compares against this same instance to skip storing it.
				// Other exception types propagate to the caller.
				result = getLoadFailureBitmap(context);
			}
		}

		return result;
	}

	/**
	 * みんなの絵文字画像配列取得.(スレッドプール実装)
	 * <p>
	 * 引数のURLの画像を取得します。
	 * </p>
	 * @param urlArray URL配列
	 * @param context コンテキスト
	 * @return みんなの絵文字画像配列
	 */
	public static Bitmap[] getBitmapArray(String[] urlArray, Context context) {

		List<Bitmap> result = new ArrayList<Bitmap>(urlArray.length);

		// タスク実行エンジン
		ExecutorService executorService = Executors.newCachedThreadPool();

		// httpClientのコネクション管理クラス作成
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

		// ConnectionManageクラスのプロパティを設定
		connectionManager.getParams().setDefaultMaxConnectionsPerHost(10);
		// Allows up to 10 parallel connections per host and 20 in total across all tasks.
		connectionManager.getParams().setMaxTotalConnections(20);

		// HttpClientクラスの初期化
		HttpClient client = new HttpClient(connectionManager);
		client.getParams().setIntParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000);
		client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 0);
		client.getParams().setParameter(
				HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, true));

		// 履歴DB
		MinnanoEmojiHistoryDao dao = new MinnanoEmojiHistoryDao(context);

		// 実行するタスク
		List<Callable<Bitmap>> taskList = new ArrayList<Callable<Bitmap>>(urlArray.length);

		// Creates one task per URL in array order. invokeAll returns futures in the same order, so
		// the result array lines up index by index with urlArray, holding null where a task
		// failed.
		for (String url : urlArray) {
			// タスクへの登録を行う
			taskList.add(new BitmapLoadCallable(url, client, dao));
        }
		
		try {
			// タスク実行
			List<Future<Bitmap>> taskResultList = executorService.invokeAll(taskList);
			
			for (Future<Bitmap> taskResult : taskResultList) {
				// 結果を取り出す
				result.add(taskResult.get());
			}

		} catch (Exception e) {
			// A failure while waiting on the tasks, such as an interruption, returns null for the
			// whole array instead of partial results.
			return null;
		
		} finally {
			// 現在実行中のタスクを全て終了する
			executorService.shutdownNow();
			// 接続を全て閉じる
			connectionManager.shutdown();
		}

		// The returned array has the same length as urlArray.
		return result.toArray(new Bitmap[0]);
	}

	/**
	 * 履歴DBに登録.
	 * @param dto MinnanoEmojiFeedDto
	 * @param context コンテキスト
	 */
	public static void registHistory(MinnanoEmojiFeed dto, Context context) {
		Bitmap bitmap = getBitmap(dto.getUrl(), context);
		// This is an identity comparison: only the exact instance from getLoadFailureBitmap is
		// skipped, so every real image is written together with its feed entry.
		if (bitmap != loadFailureBitmap) {
			MinnanoEmojiHistoryDao dao = new MinnanoEmojiHistoryDao(context);
			dao.insertOrUpdate(dto, bitmap);
		}
	}

	/**
	 * 履歴DBリスト取得.
	 * @param context コンテキスト
	 * @return 履歴DBリスト
	 */
	public static List<MinnanoEmojiFeed> getHistoryList(Context context) {
		MinnanoEmojiHistoryDao dao = new MinnanoEmojiHistoryDao(context);

		return dao.selectAll();
	}

	/**
	 * キャッシュを削除する.
	 */
	public static void clearCache() {
		// The write lock shuts out both cache readers and putBitmapToCache while the map is
		// cleared.
		lock.writeLock().lock();
		try {
			cacheMap.clear();

		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * ネットワークから画像を取得
	 * @param url URL
	 * @param client HttpClient
	 * @return Bitmap
	 * @throws IOException 例外
	 */
	private static Bitmap loadNetworkBitmap(final String url, final HttpClient client) throws IOException {
		Bitmap result = null;
		
		GetMethod getMethod = new GetMethod(url);
		try {
			client.executeMethod(getMethod);
			InputStream is = new BufferedInputStream(getMethod
							.getResponseBodyAsStream(), 4092);
			try {
				result = BitmapFactory.decodeStream(is);
				// BitmapFactory returns null for a body it cannot decode. That null is turned into
				// an IOException so callers take their failure path instead of caching null.
				if (result == null) {
					throw new IOException("loadNetworkBitmap fail");
				}

			} finally {
				// The nested finally blocks close the stream and then release the connection, both
				// of which run even when decoding throws. This returns the connection to the
				// shared pool that getBitmapArray uses.
				IOUtils.closeQuietly(is);
			}

		} finally {
			getMethod.releaseConnection();
		}
		
		return result;
	}

	/**
	 * SQLiteのデータベースから画像を取得.
	 * @param url URL
	 * @param dao MinnanoEmojiHistoryDao
	 * @return Bitmap
	 * @throws IOException 例外
	 */
	private static Bitmap loadHistoryBitmap(final String url, final MinnanoEmojiHistoryDao dao) throws IOException {
		Bitmap result = null;

		byte[] imageBytes = dao.selectBitmapByURL(url);
		// Null bytes mean no history entry for the URL. Bytes that fail to decode also give null.
		// In both cases the caller falls through to the network.
		if (imageBytes != null) {
			result = BitmapFactory.decodeByteArray(imageBytes, 0,
					imageBytes.length);
		}
		
		return result;
	}
	
	/**
	 * キャッシュを取得 
	 * @param url URL
	 * @return Bitmap 画像
	 */
	private static Bitmap getBitmapFromCache(String url) {
		
		// The read lock lets parallel tasks look up at the same time. The map keeps insertion
		// order, and get does not reorder entries.
		lock.readLock().lock();
		try {
			return cacheMap.get(url);
			
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * キャッシュに追加 
	 * @param url URL
	 * @param bitmap 画像
	 */
	private static void putBitmapToCache(String url, Bitmap bitmap) {
		
		lock.writeLock().lock();
		try {
			// キャッシュを保持できる最大数を超えたら残数まで減らす
			if (cacheMap.size() >= CACHE_MAX_SIZE) {
				Log.d(TAG, "cache refresh start");
				int removeCount = CACHE_MAX_SIZE - CACHE_REMAIN_SIZE;

				for (String cacheurl: new ArrayList<String>(cacheMap.keySet())) {
					cacheMap.remove(cacheurl);
					removeCount--;
					
					if (removeCount <= 0) {
						break;
					}	
				}
				Log.d(TAG, "cache refresh end");
			}

			cacheMap.put(url, bitmap);
			
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * 画像取得失敗時アイコンを取得.
	 * @param context コンテキスト
	 * @return 画像取得失敗時アイコン
	 */
	private static Bitmap getLoadFailureBitmap(Context context) {
		// The icon is decoded from the drawable on first use and then reused, so later failures
		// return the same instance that registHistory checks.
		if (loadFailureBitmap == null) {
			loadFailureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.minnano_emoji_not_found);
		}

		return loadFailureBitmap;
	}

	/**
	 * Bitmapを読み込むタスククラス
	 */
	private static class BitmapLoadCallable implements Callable<Bitmap> {

		/** URL. */
		private final String url;

		/** HttpClient. */
		private final HttpClient client;

		/** MinnanoEmojiHistoryDao. */
		private final MinnanoEmojiHistoryDao dao;

		/**
		 * @param url Bitmap の URL
		 * @param client HttpClient
		 * @param dao MinnanoEmojiHistoryDao
		 */
		public BitmapLoadCallable(String url, HttpClient client, MinnanoEmojiHistoryDao dao) {
			this.url = url;
			this.client = client;
			this.dao = dao;
		}

		@Override
		public Bitmap call() throws Exception {
			// Follows the same cache, history and network order as getBitmap, but uses the shared
			// pooled client and dao. Any exception gives null rather than the failure icon, and
			// getBitmapArray passes that null through at this URL's index.
			Bitmap result = getBitmapFromCache(url);

			if (result == null) {

				try {
					// 履歴DB
					result = loadHistoryBitmap(url, dao);

					// ネットワーク
					if (result == null) {
						result = loadNetworkBitmap(url, client);
					}

					putBitmapToCache(url, result);

				} catch (Exception e) {
					// 取得失敗時はnullを返す
					result = null;
				}
			}

			// 処理結果を返す
            return result;
		}
	}
}
