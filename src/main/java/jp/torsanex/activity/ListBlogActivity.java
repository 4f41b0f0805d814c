/*
 * Shows the logged-in account's blog entries as a paged list. Entries come first from the locally
 * cached event_feed.xml, and later pages or refreshed pages come from the server through
 * APIUtility. feedLists holds the entries plus at most one trailing next-page placeholder, and
 * feedUrls holds one feed URL per page index; getBlogListFromLocal and getBlogListFromServer fill
 * both. Background threads and ProgressAsyncTask change feedLists, then setPageBlogList or
 * mHandler redraws the rows. Deleting calls the delete API and refetches the current page, while
 * the refresh button downloads the feeds again and restarts the screen.
 */
package jp.torsanex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.task.ProgressAsyncTask;
import jp.torsanex.utility.APIUtility;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.xml.BeanEntryFeed;
import jp.torsanex.xml.XmlEntryFeedParser;

public class ListBlogActivity extends AbstractTorsanexActivity {

    private static final String TAG = ListBlogActivity.class.getSimpleName();
    /**
     * Message codes for mHandler: REFLESH_LIST redraws rows after a next-page load, and
     * BLOG_UPDATE follows a full refresh from the server.
     */
    private static final int REFLESH_LIST = 1;
    private static final int BLOG_UPDATE = 2;
    private TextView mMainTitle;
    private ListView mListView;
    /**
     * Indexed by page number: index 0 is the account's entry feed and index n + 1 is the next link
     * read from page n, so feedUrls.get(mPage + 1) fetches the following page.
     */
    private List<String> feedUrls = new ArrayList<String>();
    /**
     * Entries in display order; when a further page exists, the last element is a new
     * BeanEntryFeed whose alternate is empty, which getView draws as the next-page row.
     */
    private List<BeanEntryFeed> feedLists = new ArrayList<BeanEntryFeed>();
    private BlogListAdapter mBlogListAdapter;
    /**
     * Index of the last page loaded into feedLists; it is raised only after a next-page fetch
     * succeeds, and deletions refetch this page.
     */
    private int mPage = 0;
    private Dialog mDialogConfirm;
    private BeanAccount mAccount;
    /**
     * False while a next-page download runs; it blocks a second download and keeps the spinner on
     * the end row when rows are redrawn.
     */
    private boolean mListDownloadFlag = true;
    /**
     * False while a refresh runs, so repeated taps on the update button start only one refresh.
     */
    private boolean mBlogUpdateFlag = true;
    private RelativeLayout mLytBlogUpdate;
    private TextView mTxtBlogUpdate;
    private ProgressBar mPrgBlogUpdate;
    /**
     * True from opening the delete dialog until the deletion ends or is declined; a BLOG_UPDATE
     * arriving meanwhile is postponed.
     */
    private boolean mDeleteProcess = false;
    /**
     * True between onResume and onPause; decides whether BLOG_UPDATE may restart the screen.
     */
    private boolean isHandler = true;

    @Override
    public String getDisplayName() {
        return "listBlog";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_blog);

        // The screen closes at once when the storage check returns zero or less, before any view
        // or account is read.
        if (AmebaUtility.checkStorage(getContentResolver()) <= 0) {
            finish();
            return;
        }

        mAccount = new AccountDao(this.getApplicationContext())
                .getLoginUserAccount();
        mMainTitle = (TextView) this.findViewById(R.id.txt_blog_main_title);
        mListView = (ListView) this.findViewById(R.id.list_blog);

        mLytBlogUpdate = (RelativeLayout) this
                .findViewById(R.id.lyt_blog_update);
        mTxtBlogUpdate = (TextView) this.findViewById(R.id.txt_blog_update);
        mPrgBlogUpdate = (ProgressBar) this
                .findViewById(R.id.progress_blog_update);

        // Offline, the refresh button is hidden because a refresh needs the server.
        if (!AmebaUtility.isInternetConnected(this.getApplicationContext())) {
            mLytBlogUpdate.setVisibility(View.INVISIBLE);
        }
        // The spinner shows only while a refresh runs; the button text takes its place otherwise.
        mPrgBlogUpdate.setVisibility(View.INVISIBLE);

        mLytBlogUpdate.setOnClickListener(btnBlogUpdateListener);

        mMainTitle.setText(mAccount.title);

        // リストのURLにログイン情報のURLをセット
        feedUrls.add(mAccount.entryFeed);

        // Online, the cached feed is read together with its next link, so paging becomes possible;
        // offline it is read without it. Any exception is only logged, so the screen still opens
        // with whatever was loaded, possibly nothing.
        try {
            if (AmebaUtility.isInternetConnected(this
                    .getApplicationContext())) {
                trackEvent("Online", "list", "blog");
                // オンライン
                getBlogListFromLocal(true);
            } else {
                trackEvent("Offline", "list", "blog");
                // オフライン
                getBlogListFromLocal(false);
            }
        } catch (Exception e) {
            Log.d(TAG, "getBlogListFromLocal failure", e);
        }

        // Draws the initial rows from what the local load put into feedLists.
        setPageBlogList(mPage);

    }

    @Override
    protected void onResume() {
        super.onResume();
        isHandler = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isHandler = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The request code is the edit layout id used by startActivityForResult; a successful edit
        // closes this list.
        if (resultCode == RESULT_OK && requestCode == R.layout.edit_blog) {
            finish();
        }
    }

    /**
     * Drops the current rows and binds a new adapter over a snapshot of feedLists, so later
     * changes to feedLists show only after this runs again or a REFLESH_LIST message arrives.
     */
    private void setPageBlogList(int page) {
        // 現在のViewを削除
        mListView.removeViews(0, mListView.getChildCount());
        // カスタムアダプター生成
        // The adapter shows a copy, because worker threads change feedLists.
        mBlogListAdapter = new BlogListAdapter(this, new ArrayList<BeanEntryFeed>(feedLists));
        mListView.setAdapter(mBlogListAdapter);
    }

    /**
     * position indexes feedLists, which matches the adapter order as of the last redraw.
     */
    private void showConfirmDeleteDialog(final int position) {
        mDeleteProcess = true;
        // The dialog is built once and reused; both button listeners are set again on each call,
        // so they act on the current position.
        if (mDialogConfirm == null) {
            mDialogConfirm = AmebaUtility.createCustomConfirmDialog(this);
        }
        TextView dialogTxtMessage = (TextView) mDialogConfirm
                .findViewById(R.id.custom_dialog_text);
        Button dialogBtnYes = (Button) mDialogConfirm
                .findViewById(R.id.custom_dialog_btn_yes);
        Button dialogBtnNo = (Button) mDialogConfirm
                .findViewById(R.id.custom_dialog_btn_no);
        dialogTxtMessage.setText(R.string.delete_dialog_message1);

        // はいの場合
        dialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogConfirm.dismiss();
                // ネット接続チェック
                if (!AmebaUtility
                        .isInternetConnected(getApplicationContext())) {
                    showAlertDialog(R.string.login_dialog_message6);
                    mDeleteProcess = false;
                } else {
                    // WEBAPI呼び出し処理
                    new ProgressAsyncTask(ListBlogActivity.this, getResources()
                            .getString(R.string.delete_dialog_message2)) {
                        // Runs the delete API with the entry's delete URL, saves the account's
                        // entry feed again, and marks local feed rows for the entry's edit URL
                        // invalid. It then removes the entry and any trailing placeholder from
                        // feedLists and refetches page mPage, which skips entries already present
                        // and adds the placeholder back.
                        @Override
                        protected Object executeBackground() throws Throwable {
                            // ブログ削除API実行
                            APIUtility.deleteFeedAPI(mAccount,
                                    getApplicationContext(),
                                    feedLists.get(position).entryDelete);
                            // 削除した後にブログリストを更新
                            APIUtility.getAndSaveEntryXML(mAccount, context);
                            // 削除対象のローカルデータを無効化
                            String entryEdit = feedLists.get(position).entryEdit;
                            // Local rows are invalidated only when the entry has an edit URL.
                            if (!TextUtils.isEmpty(entryEdit)) {
                                FeedsDao dao = new FeedsDao(
                                        getApplicationContext());
                                dao.updateFeedsForURLInvalid(entryEdit);
                            }
                            // リスト更新
                            feedLists.remove(position);
                            // リストの最後の要素が「次ページ要素」の場合は削除
                            if (feedLists.size() > 0
                                    && TextUtils
                                            .isEmpty(feedLists
                                                    .get(feedLists.size() - 1).alternate)) {
                                // Dropping the old placeholder keeps only one at the end: with 20
                                // entries plus placeholder, deleting one leaves 19, the
                                // placeholder goes, and the refetch appends new entries and then a
                                // new placeholder.
                                feedLists.remove(feedLists.size() - 1);
                            }
                            // 現在のページを再取得
                            getBlogListFromServer(mPage, true);

                            // 処理は成功
                            return Boolean.TRUE;
                        }

                        @Override
                        protected void onSuccess(Object result) {
                            // UI処理
                            mDeleteProcess = false;
                            // Redraws from the updated feedLists; the page argument does not
                            // change what is shown.
                            setPageBlogList(mPage);
                        }

                        @Override
                        protected void onFailure(Throwable e) {
                            // UI処理
                            mDeleteProcess = false;
                            // feedLists may have lost the entry before the failure.
                            setPageBlogList(mPage);
                            showAlertDialog(R.string.delete_dialog_message3);
                        }
                    }.execute();
                }
            }
        });

        // いいえの場合
        dialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogConfirm.dismiss();
                // Declining ends the delete state so a postponed BLOG_UPDATE can go ahead.
                mDeleteProcess = false;
            }
        });

        mDialogConfirm.show();
    }

    /**
     * Created without a Looper while the activity is constructed, so it handles messages on the
     * main thread; worker threads post here instead of touching views.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFLESH_LIST:
                // リスト更新
                mBlogListAdapter.setNotifyOnChange(false);
                mBlogListAdapter.clear();
                for (BeanEntryFeed feed : feedLists) {
                    mBlogListAdapter.add(feed);
                }
                mBlogListAdapter.notifyDataSetChanged();
                // Reset in both the success and failure cases, so the next-page row can be used
                // again.
                mListDownloadFlag = true;
                break;
            case BLOG_UPDATE:
                // While a delete runs, the restart is put off and checked again after 2000 ms.
                if (mDeleteProcess) {
                    mHandler.sendEmptyMessageDelayed(BLOG_UPDATE, 2000L);
                } else {
                    // 表示中のときのみ画面遷移
                    if (isHandler) {
                        // Restarting the screen makes onCreate read the event_feed.xml that the
                        // refresh just saved.
                        Intent intent = new Intent(ListBlogActivity.this,
                                ListBlogActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // When the screen is not shown, it is not restarted; the update button
                        // comes back instead so the user can refresh again.
                        mBlogUpdateFlag = true;
                        mTxtBlogUpdate.setVisibility(View.VISIBLE);
                        mPrgBlogUpdate.setVisibility(View.INVISIBLE);
                        mLytBlogUpdate.setClickable(true);
                    }

                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * ブログ一覧用アダプター
     */
    public class BlogListAdapter extends ArrayAdapter<BeanEntryFeed> {

        /**
         * Receives a copy of feedLists from setPageBlogList.
         */
        public BlogListAdapter(final Context context,
                final List<BeanEntryFeed> beans) {
            super(context, 0, beans);
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            // A view's id records which layout it was inflated from, so recycled views can be told
            // apart.
            View view = convertView;
            boolean typeFaceFlag = false;
            // The next-page row is inflated fresh each time and never reused from convertView.
            if (position == getCount() - 1
                    && TextUtils.isEmpty((getItem(position).alternate))) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_blog_item_end, null);
            } else if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_blog_item, null);
            } else if (view.getId() != R.layout.list_blog_item) {
                // A recycled next-page row cannot serve as an entry row, so a new entry layout is
                // inflated.
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_blog_item, null);
            } else {
                // A recycled entry row already had its typeface set when it was first inflated, so
                // that step is skipped below.
                typeFaceFlag = true;
            }

            // 次ページ用のレイアウトの場合
            if (position == getCount() - 1
                    && TextUtils.isEmpty((getItem(position).alternate))) {
                view.setId(R.layout.list_blog_item_end);
                // 次ページへ
                final ProgressBar pgbNext = (ProgressBar) view
                        .findViewById(R.id.progress_next);
                // Keeps the spinner showing if the rows are redrawn while a download is running.
                if (!mListDownloadFlag) {
                    pgbNext.setVisibility(View.VISIBLE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackButtonClick("next");
                        pgbNext.setVisibility(View.VISIBLE);
                        // The click listener disables the row, and mListDownloadFlag guards any
                        // copy of the row that is still clickable.
                        view.setClickable(false);
                        if (mListDownloadFlag) {
                            mListDownloadFlag = false;
                            // Fetches page mPage + 1, appends its entries and a new placeholder,
                            // and then removes the old placeholder at position. Example: 20
                            // entries with the placeholder at 20 grow to 40 entries with a
                            // placeholder at 41, and remove(20) leaves 40 entries with the
                            // placeholder at 40. REFLESH_LIST is sent whether the fetch succeeds
                            // or fails.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // 次ページのurlでリストを取得
                                        getBlogListFromServer(mPage + 1, false);
                                        // 取得成功したのでページを１上げる
                                        mPage = mPage + 1;
                                        // 次のリンクのレイアウトを削除
                                        feedLists.remove(position);

                                    } catch (Exception e) {
                                        // On failure mPage stays the same and the old placeholder
                                        // is normally still there, so the user can tap again.
                                        Log.d(TAG, "next failure", e);
                                    }
                                    // エントリーリスト更新完了
                                    mHandler.sendEmptyMessage(REFLESH_LIST);
                                }
                            }).start();
                        }
                    }
                });

            } else {
                // Entry row: its fields and listeners are set again because a recycled view may
                // have shown another entry.
                view.setId(R.layout.list_blog_item);
                // ブログ
                TextView txtPublished = (TextView) view
                        .findViewById(R.id.txt_list_blog_item_published);
                TextView txtTitle = (TextView) view
                        .findViewById(R.id.txt_list_blog_item_title);
                TextView txtStatus = (TextView) view
                        .findViewById(R.id.txt_list_blog_item_status);
                Button btnDelete = (Button) view
                        .findViewById(R.id.btn_list_blog_item_delete);

                txtPublished.setText(AmebaUtility.date2String(
                        new Date(getItem(position).published), "yyyy/MM/dd HH:mm:ss"));
                txtTitle.setText(getItem(position).title);
                // publishFlg must hold a decimal integer, or parseInt throws; values other than 0,
                // 1 and 2 leave the status text as it was.
                switch (Integer.parseInt(getItem(position).publishFlg)) {
                case 0:
                    txtStatus.setText(R.string.word_publish0);
                    break;
                case 1:
                    txtStatus.setText(R.string.word_publish1);
                    break;
                case 2:
                    txtStatus.setText(R.string.word_publish2);
                    break;
                default:
                    break;
                }

                // 削除ボタン
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackButtonClick("delete");
                        // The dialog looks up the entry in feedLists at this same index.
                        showConfirmDeleteDialog(position);
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        trackButtonClick("blogList");
                        // Sends the entry's fields to the editor; the values come from this
                        // adapter's snapshot.
                        Intent intent = new Intent(ListBlogActivity.this,
                                EditBlogActivity.class);
                        intent.putExtra(EditBlogActivity.EXTRA_ENTRY_EDIT,
                                mBlogListAdapter.getItem(position).entryEdit);
                        intent.putExtra(EditBlogActivity.EXTRA_ALTERNATE,
                                mBlogListAdapter.getItem(position).alternate);
                        intent.putExtra(EditBlogActivity.EXTRA_TITLE,
                                mBlogListAdapter.getItem(position).title);
                        // Line separators are removed first and then each "<br />" becomes one, so
                        // the editor sees only the HTML breaks as lines: with "\n" as separator,
                        // "a\n<br />b" becomes "a<br />b" and then "a\nb".
                        intent.putExtra(
                                EditBlogActivity.EXTRA_CONTENT,
                                mBlogListAdapter.getItem(position).content
                                        .replaceAll(
                                                System.getProperty("line.separator"),
                                                "")
                                        .replaceAll("<br />",
                                                System.getProperty("line.separator")));

                        intent.putExtra(EditBlogActivity.EXTRA_PUBLISHED,
                                mBlogListAdapter.getItem(position).published);
                        intent.putExtra(EditBlogActivity.EXTRA_THEME_ID,
                                mBlogListAdapter.getItem(position).themeId);
                        // This request code is the one onActivityResult checks.
                        startActivityForResult(intent,
                                R.layout.edit_blog);
                    }
                });
            }
            // Typeface is applied only to views inflated in this call.
            if (!typeFaceFlag) {
                AmebaUtility.setTypefaceToView(getApplicationContext(), view);
            }
            return view;
        }
    }

    /**
     * Downloads both the entry feed and the theme feed, then lets mHandler restart the screen so
     * the saved files are shown.
     */
    private View.OnClickListener btnBlogUpdateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            trackButtonClick("blogUpdate");
            // ネットワークが接続されているか
            if (AmebaUtility.isInternetConnected(ListBlogActivity.this
                    .getApplicationContext())
                    && mBlogUpdateFlag) {
                // The button is disabled and its spinner shown until BLOG_UPDATE arrives.
                mBlogUpdateFlag = false;
                mTxtBlogUpdate.setVisibility(View.INVISIBLE);
                mPrgBlogUpdate.setVisibility(View.VISIBLE);
                mLytBlogUpdate.setClickable(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            APIUtility.getAndSaveEntryXML(mAccount,
                                    ListBlogActivity.this);
                            APIUtility.getAndSaveThemeXML(mAccount,
                                    ListBlogActivity.this);
                        } catch (Exception e) {
                            Log.d(TAG, "blogUpdate failure", e);
                        }
                        // Sent even when a download failed, so the button state is always settled
                        // by the handler.
                        mHandler.sendEmptyMessage(BLOG_UPDATE);
                    }
                }).start();
            }

        }
    };

    /**
     * サーバーから指定ページのブログリストを取得してリストに追加する。
     * 削除後の再取得の場合は既にあるエントリーを追加しない。
     *
     * @param page
     * @param isFromDelete
     * @throws Exception
     */
    private void getBlogListFromServer(int page, boolean isFromDelete)
            throws Exception {

        // The page's URL must already be in feedUrls; page 0 is the account feed and later indexes
        // come from next links.
        byte[] data = APIUtility.getBlogListAPI(mAccount, this,
                feedUrls.get(page));

        // The downloaded bytes are parsed twice, once for the entries and again below for the next
        // link.
        List<BeanEntryFeed> lst = XmlEntryFeedParser
                .parseEntryList(new ByteArrayInputStream(data));

        // フィードをリストに追加する
        for (BeanEntryFeed entry : lst) {
            boolean addFlag = true;
            // After a delete the page is fetched again, so entries whose alternate URL already
            // appears in feedLists are skipped to avoid duplicate rows.
            if (isFromDelete) {
                for (int i = feedLists.size() - 1; i > -1; i--) {
                    // 同じデータがあるか
                    if (entry.alternate.equals(feedLists.get(i).alternate)) {
                        addFlag = false;
                        break;
                    }
                }
            }
            if (addFlag) {
                // 同じデータが無い場合のみ追加
                feedLists.add(entry);
        }
       }

        // 次のリンクがあるかどうかチェック
        String entryNext = XmlEntryFeedParser.parseEntryNext(new ByteArrayInputStream(data));
        // Page n's next link is kept at feedUrls index n + 1. A page fetched again after a delete
        // already has it there, so only the placeholder is added back.
        if(!TextUtils.isEmpty(entryNext)) {
            // 次のフィードのリンクをリストの一番うしろに保存
            if (feedUrls.size() == page + 1) {
                // The next link is stored only when this page's link is the last one known; a
                // refetch of an earlier page leaves feedUrls as it is.
                feedUrls.add(entryNext);
            }
            // 次ページ用の飾りをリストの一番うしろに追加
            feedLists.add(new BeanEntryFeed());
        }

    }

    /**
     * ローカルに保存したevent_feed.xmlからブログリストを取得する。
     *
     * @param isOnline
     * @throws Exception
     */
    private void getBlogListFromLocal(boolean isOnline) throws Exception {
        // ローカルキャッシュ
        File file = new File(AmebaUtility.getAccountDirectory(this,
                mAccount.amebaId)
                + "/"
                + "event_feed.xml");
        // Reads the cached feed saved by APIUtility.getAndSaveEntryXML for this account; a missing
        // file throws, and onCreate catches it.
        List<BeanEntryFeed> lst = XmlEntryFeedParser
                .parseEntryList(new FileInputStream(file));

            // フィードをリストに追加する
            for (BeanEntryFeed entry : lst) {
                // No duplicate check is done here because this runs only once, on a list that is
                // still empty.
                feedLists.add(entry);
            }

            // Offline, no next link or placeholder is added, so no further page can be requested.
            if (isOnline) {

                // 次のリンクがあるかどうかチェック
                String entryNext = XmlEntryFeedParser.parseEntryNext(new FileInputStream(file));
                // Online, the cached feed's next link becomes feedUrls index 1, matching page 0,
                // and the placeholder goes at the end of the list.
                if(!TextUtils.isEmpty(entryNext)) {
                    // 次のフィードのリンクをリストの一番うしろに保存
                    feedUrls.add(entryNext);
                    // 次ページ用の飾りをリストの一番うしろに追加
                    feedLists.add(new BeanEntryFeed());
                }

            }
    }
}
