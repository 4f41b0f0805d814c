package jp.torsanex.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.xml.XmlEntryFeedParser;
import jp.torsanex.xml.XmlThemeFeedParser;

/**
 * アカウント周り操作用のトランザクション管理クラス<br>
 */
public class AccountDao {

    private static final String TAG = AccountDao.class.getSimpleName();

    /**
     * ContentProviderごとのRoot URIです。
     */
    private static final String CONTENT_URI_STR = "content://jp.torsanex/accounts";

    /**
     * ContentProviderごとのRoot Uriです。<br>
     */
    private static final Uri CONTENT_URI_ALL = TorsanexEntrys.AccountsColumns.CONTENT_URI;

    private static final Uri CONTENT_URI_LOGIN_ONLY = Uri.parse(TorsanexEntrys.AccountsColumns.CONTENT_URI_STR + "/"
            + TorsanexEntrys.AccountsColumns.LOGIN_FLAG + "/1");

    /**
     * コンテキスト<br>
     */
    private final Context context;

    /**
     * ContentResolver<br>
     */
    private final ContentResolver contentResolver;

    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     */
    public AccountDao(final Context context) {
        // The context is kept for building account directory paths; the resolver is fetched once
        // and reused by all queries.
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * 全アカウント件数取得<br>
     * @return 全アカウント件数
     */
    public synchronized int countAll() {
        return countByUri(CONTENT_URI_ALL);
    }

    /**
     * あめば会員IDで検索をかけて件数を取得<br>
     * @param amebaId あめば会員ID
     * @return 件数
     */
    public synchronized int countByAmebaId(final String amebaId) {
        return countByUri(createAmebaIdUri(amebaId));
    }

    /**
     * ログイン済みのアカウントが１件以上存在するかを判定<br>
     * @return ログイン済みのアカウントが１件以上存在する場合はtrue それ以外はfalse
     */
    public synchronized boolean isExistLoginAccount() {
        final int count = countByUri(CONTENT_URI_LOGIN_ONLY);
        // A failed query counts as 0, so an error reads as no logged-in account.
        return count >= 1;
    }

    /**
     * 全アカウント情報を取得<br>
     * @return 全アカウント情報 "存在しない"場合は空のリスト
     */
    public synchronized List<BeanAccount> getAllAccount() {
        // When nothing is found the result is Collections.emptyList, which is immutable, so
        // callers must not add to the returned list.
        return selectByUri(CONTENT_URI_ALL);
    }

    /**
     * あめば会員IDのアカウント情報を取得<br>
     * @param amebaId あめば会員ID
     * @return あめば会員IDのアカウント情報 "存在しない"場合はnull
     */
    public synchronized BeanAccount getAccountByAmebaId(final String amebaId) {
        final List<BeanAccount> list = selectByUri(createAmebaIdUri(amebaId));
        // If several rows share the id, only the first in cursor order is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * ログイン済みユーザーのアカウント情報を取得<br>
     * @return ログイン済みユーザーのアカウント情報 "存在しない"場合はnull
     */
    public synchronized BeanAccount getLoginUserAccount() {
        final List<BeanAccount> result = selectByUri(CONTENT_URI_LOGIN_ONLY);
        // Only the first logged-in row is returned. insertOrUpdateAccount sets the flag on the
        // saved row alone and never clears it on others, so several rows can be logged in unless
        // logoutAll runs first.
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * ログイン済みユーザーのアカウント情報及び、「event_feed.xml」、「theme_feed.xml」をチェックし、 不正な場合は例外をスローします。
     * @return ログイン済みユーザーのアカウント情報
     * @exception Exception エラーチェックでエラーがあった場合
     */
    public synchronized BeanAccount getLoginUserAccountWithCheck() throws Exception {
        // ログイン済みアカウント取得
        final BeanAccount account = getLoginUserAccount();
        if (account == null) {
            // Without a logged-in account the checks stop before any file is touched.
            throw new Exception("ログインユーザーのアカウント情報が取得できませんでした。");
        }
        // 記事一覧XML(event_feed.xml)の読み込み
        final File f = new File(AmebaUtility.getAccountDirectory(context, account.amebaId) + "/"
                + "event_feed.xml");
        if (f.exists()) {
            // The parsed entry list is discarded; the call serves only to let a malformed file
            // throw out of this method.
            XmlEntryFeedParser.parseEntryList(new FileInputStream(f));
        } else {
            throw new Exception("記事情報のXMLファイルが存在しません。");
        }
        // テーマ一覧XML(theme_feed.xml)の読み込み
        final File f2 = new File(AmebaUtility.getAccountDirectory(context, account.amebaId) + "/"
                + "theme_feed.xml");
        if (f2.exists()) {
            // The theme file gets the same check, parsed by absolute path, and a parse error
            // propagates to the caller.
            XmlThemeFeedParser.parse(f2.getAbsolutePath());
        } else {
            throw new Exception("テーマ情報のXMLファイルが存在しません。");
        }
        // Reached only when the account exists and both XML files exist and parsed without
        // throwing.
        return account;
    }

    /**
     * アカウント情報を登録または更新した場合、ログインフラグは１とします<br>
     * @param bean アカウント情報
     */
    public synchronized void insertOrUpdateAccount(final BeanAccount bean) {

        final ContentValues values = new ContentValues();
        values.put(TorsanexEntrys.AccountsColumns.AMEBA_ID, bean.amebaId);
        values.put(TorsanexEntrys.AccountsColumns.PASSWORD_DISP, bean.passwordDisp);
        values.put(TorsanexEntrys.AccountsColumns.PASSWORD, bean.password);
        // The login flag is written as 1 whatever bean.loninFlag holds, so saving an account
        // always marks it logged in.
        values.put(TorsanexEntrys.AccountsColumns.LOGIN_FLAG, Integer.valueOf(1));
        values.put(TorsanexEntrys.AccountsColumns.ENTRY_POST, bean.entryPost);
        values.put(TorsanexEntrys.AccountsColumns.ENTRY_FEED, bean.entryFeed);
        values.put(TorsanexEntrys.AccountsColumns.THEME_POST, bean.themePost);
        values.put(TorsanexEntrys.AccountsColumns.THEME_FEED, bean.themeFeed);
        values.put(TorsanexEntrys.AccountsColumns.IMAGE_UPLOAD, bean.imageUpload);
        // LAST_UPDATE is in milliseconds since the epoch. The column is declared NOT NULL, so an
        // insert needs this value.
        values.put(TorsanexEntrys.AccountsColumns.LAST_UPDATE, System.currentTimeMillis());

        // countByAmebaId takes the same monitor again, which Java's reentrant locks allow. If that
        // query fails it returns 0, and the row is then inserted rather than updated.
        final int count = countByAmebaId(bean.amebaId);
        if (count > 0) {
            // The update is scoped by the ameba_id path segment, with no selection arguments.
            contentResolver.update(createAmebaIdUri(bean.amebaId), values, null, null);
        } else {
            context.getContentResolver().insert(TorsanexEntrys.AccountsColumns.CONTENT_URI, values);
        }
    }

    /**
     * アカウント情報を削除します。<br>
     * @param amebaId あめば会員ID
     * @param isFileDelete ローカルファイルも削除する場合はtrue
     */
    public synchronized void deleteAccount(final String amebaId, final boolean isFileDelete) {
        // The row is removed first; the account directory is deleted only when isFileDelete is
        // true.
        contentResolver.delete(createAmebaIdUri(amebaId), null, null);

        // ファイル削除
        if (isFileDelete) {
            AmebaUtility.deleteFileIfExisted(AmebaUtility.getAccountDirectory(context, amebaId));
        }
    }

    /**
     * ログアウト処理<br>
     */
    public synchronized void logoutAll() {
        ContentValues values = new ContentValues();
        values.put(TorsanexEntrys.AccountsColumns.LOGIN_FLAG, Integer.valueOf(0));
        // There is no selection, so every row under the accounts URI gets login_flag 0.
        contentResolver.update(CONTENT_URI_ALL, values, null, null);
    }

    /**
     * あめば会員IDで検索するためのUriを作成<br>
     * @param amebaId あめば会員ID
     * @return あめば会員IDで検索するためのUri
     */
    private synchronized Uri createAmebaIdUri(final String amebaId) {
        return Uri.parse(TorsanexEntrys.AccountsColumns.CONTENT_URI_STR + "/" + TorsanexEntrys.AccountsColumns.AMEBA_ID
                + "/" + amebaId);
    }

    /**
     * Uriから件数を取得<br>
     * @param uri 件数取得用Uri
     * @return 件数取得用Uriから取得した件数
     */
    private synchronized int countByUri(final Uri uri) {
        int result = 0;

        try {
            // Only ameba_id is projected, since just the row count is used.
            final Cursor cursor = contentResolver.query(uri, new String[] { TorsanexEntrys.AccountsColumns.AMEBA_ID },
                    null, null, null);
            // ContentResolver.query may return null, which is counted as 0.
            if (cursor == null) {
                return result;
            }
            try {
                result = cursor.getCount();
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "countByUri failure", e);
        }

        return result;
    }

    /**
     * Uriからレコード群を取得<br>
     * @param uri Uri
     * @return Uriから取得したレコード群。取得出来なかった場合は空のリスト。
     */
    private synchronized List<BeanAccount> selectByUri(final Uri uri) {

        List<BeanAccount> resultList = Collections.emptyList();

        try {
            // A null projection returns all columns, which createDtoFromCursor needs for its
            // lookups by name.
            final Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return resultList;
            }
            try {
                final int count = cursor.getCount();
                if (count == 0) {
                    return resultList;
                }
                final List<BeanAccount> list = new ArrayList<BeanAccount>(count);

                // The loop steps a fixed count times instead of testing moveToNext, so it reads
                // exactly as many rows as getCount reported.
                cursor.moveToFirst();

                for (int i = 0; i < count; i++) {
                    final BeanAccount dto = createDtoFromCursor(cursor);
                    list.add(dto);
                    cursor.moveToNext();
                }

                // 全件取得できた場合のみ結果とする
                resultList = list;

            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // On any exception the partly built list is dropped and the empty default is returned.
            Log.d(TAG, "selectByUri failure", e);
        }

        return resultList;
    }

    /**
     * カーソルからアカウントBeanを作成<br>
     * @param cursor カーソル
     * @return アカウントBean
     */
    private synchronized BeanAccount createDtoFromCursor(final Cursor cursor) {
        final BeanAccount dto = new BeanAccount();

        // Columns are found by name with getColumnIndex, so the cursor must carry every column
        // read here.
        dto.amebaId = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.AMEBA_ID));
        dto.passwordDisp = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.PASSWORD_DISP));
        dto.password = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.PASSWORD));
        dto.loninFlag = cursor.getInt(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.LOGIN_FLAG));
        dto.entryPost = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.ENTRY_POST));
        dto.entryFeed = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.ENTRY_FEED));
        dto.themePost = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.THEME_POST));
        dto.themeFeed = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.THEME_FEED));
        dto.imageUpload = cursor.getString(cursor.getColumnIndex(TorsanexEntrys.AccountsColumns.IMAGE_UPLOAD));

        // タイトル取得
        try {
            // The title comes from the account's event_feed.xml; when the file is absent the title
            // field is left untouched.
            final File f = new File(AmebaUtility.getAccountDirectory(context, dto.amebaId) + "/"
                    + "event_feed.xml");
            if (f.exists()) {
                dto.title = XmlEntryFeedParser.parseBlogTitle(new FileInputStream(f));
            }
        } catch (Exception e) {
            Log.d(TAG, "get title failure", e);
            // A read or parse error sets the title to an empty string instead of failing the whole
            // row.
            dto.title = "";
        }

        return dto;
    }

}
