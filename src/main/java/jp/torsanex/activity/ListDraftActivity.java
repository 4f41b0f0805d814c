/*
 * Lists the logged-in account's drafts kept in the local database and lets the user open one for
 * editing or delete it. onCreate loads the drafts through FeedsDao into feedLists, and the adapter
 * is built directly on that same list. A confirmed delete removes the database row and the list
 * element, then tells the adapter to redraw. Tapping a row opens EditBlogActivity with the draft's
 * fields, and a successful edit closes this screen.
 */
package jp.torsanex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.torsanex.R;
import jp.torsanex.db.AccountDao;
import jp.torsanex.db.BeanAccount;
import jp.torsanex.db.FeedsDao;
import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.xml.BeanEntryFeed;

public class ListDraftActivity extends AbstractTorsanexActivity {

    private static final String TAG = ListDraftActivity.class.getSimpleName();
    private TextView mMainTitle;
    private ListView mListView;
    /**
     * Replaced in onCreate by the list from FeedsDao; the adapter shares that list, so removals
     * here show after notifyDataSetChanged.
     */
    private List<BeanEntryFeed> feedLists = new ArrayList<BeanEntryFeed>();
    private BlogListAdapter mBlogListAdapter;
    private Dialog mDialogConfirm;
    private BeanAccount mAccount;

    @Override
    public String getDisplayName() {
        return "listDraft";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_draft);

        // The screen closes at once when the storage check returns zero or less.
        if (AmebaUtility.checkStorage(getContentResolver()) <= 0) {
            finish();
            return;
        }

        mAccount = new AccountDao(this.getApplicationContext()).getLoginUserAccount();
        mMainTitle = (TextView) this.findViewById(R.id.txt_blog_main_title);
        mListView = (ListView) this.findViewById(R.id.list_blog);
        mMainTitle.setText(mAccount.title);

        // Drafts are read only from the local database, keyed by the account's amebaId; no network
        // call is made.
        feedLists = new FeedsDao(this.getApplicationContext())
                .getFeedListByAmebaId(mAccount.amebaId);

        // The adapter is built on feedLists itself, not on a copy, so the delete handler can
        // change the list directly.
        mBlogListAdapter = new BlogListAdapter(this, feedLists);
        mListView.setAdapter(mBlogListAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the edit layout id passed to startActivityForResult; a successful
        // edit closes this list.
        if (resultCode == RESULT_OK && requestCode == R.layout.edit_blog) {
            finish();
        }
    }

    /**
     * The dialog is built once and reused; both button listeners are set again on each call so
     * they act on the current position.
     */
    private void showConfirmDeleteDialog(final int position) {
        if (mDialogConfirm == null) {
            mDialogConfirm = AmebaUtility.createCustomConfirmDialog(this);
        }
        TextView dialogTxtMessage = (TextView) mDialogConfirm.findViewById(R.id.custom_dialog_text);
        Button dialogBtnYes = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_yes);
        Button dialogBtnNo = (Button) mDialogConfirm.findViewById(R.id.custom_dialog_btn_no);
        dialogTxtMessage.setText(R.string.delete_dialog_message1);

        // はいの場合
        dialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButtonClick("deleteDialog_Yes");
                mDialogConfirm.dismiss();

                // The row is deleted from the database by its id first, then the element at the
                // same index is removed from feedLists.
                FeedsDao dao = new FeedsDao(getApplicationContext());
                dao.deleteById(feedLists.get(position).id);
                feedLists.remove(position);
                // リスト更新
                mBlogListAdapter.notifyDataSetChanged();
            }
        });

        // いいえの場合
        dialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButtonClick("deleteDialog_No");
                mDialogConfirm.dismiss();
            }
        });

        mDialogConfirm.show();
    }

    /**
     * 下書き一覧用アダプター
     */
    public class BlogListAdapter extends ArrayAdapter<BeanEntryFeed> {

        public BlogListAdapter(final Context context,
                final List<BeanEntryFeed> beans) {
            super(context, 0, beans);
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            View view = convertView;
            // Typeface is applied only when a row is inflated; a recycled row keeps the typeface
            // set when it was created.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_blog_item, null);
                AmebaUtility.setTypefaceToView(getApplicationContext(), view);
            }

            // The id records the layout, as in the blog list adapter.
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
            // Every draft row shows the same status text, word_publish1.
            txtStatus.setText(R.string.word_publish1);

            // 削除ボタン
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButtonClick("delete");
                    // position indexes feedLists, which is also the adapter's list.
                    showConfirmDeleteDialog(position);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButtonClick("draftList");

                    Intent intent = new Intent(ListDraftActivity.this,
                            EditBlogActivity.class);
                    // The local row id is sent along with the entry fields; the blog list screen
                    // does not send this extra.
                    intent.putExtra(EditBlogActivity.EXTRA_ID,
                            mBlogListAdapter.getItem(position).id);
                    intent.putExtra(EditBlogActivity.EXTRA_ENTRY_EDIT,
                            mBlogListAdapter.getItem(position).entryEdit);
                    intent.putExtra(EditBlogActivity.EXTRA_ALTERNATE,
                            mBlogListAdapter.getItem(position).alternate);
                    intent.putExtra(EditBlogActivity.EXTRA_TITLE,
                            mBlogListAdapter.getItem(position).title);
                    // Line separators are removed and each "<br />" becomes one: with "\n" as
                    // separator, "x\n<br />y" becomes "x<br />y" and then "x\ny".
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
                    // The same request code onActivityResult checks before closing the list.
                    startActivityForResult(intent,
                            R.layout.edit_blog);

                }
            });
            return view;
        }
    }
}
