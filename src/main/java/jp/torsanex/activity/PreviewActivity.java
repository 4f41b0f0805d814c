/*
 * Renders blog content as HTML in a WebView and lets the user tap an editable image to change it
 * in EditImageActivity. The raw text from EXTRA_CONTENT is kept in contentDefault. content is a
 * display copy in which line separators become HTML line breaks and replaceImageTags rewrites each
 * image block so that it calls the "torsanex" JavaScript object with its index. JsObj uses that
 * index to look up the tag's parts in imageTagList. An edited tag that comes back replaces its
 * match in contentDefault and the page is rebuilt, and Back then returns the edited raw text with
 * RESULT_OK.
 */
package jp.torsanex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.torsanex.R;
import jp.torsanex.model.ImgTag;
import jp.torsanex.utility.AmebaSettings;

public class PreviewActivity extends AbstractTorsanexActivity {

    public final static String
    EXTRA_TITLE = "jp.torsanex.preview.title",
    EXTRA_CONTENT = "jp.torsanex.preview.content";

    /**
     * Equal to the layout id, so callers can use it as the request code for this screen.
     */
    public final static int
    REQUEST_CODE = R.layout.preview;

    private WebView mWebView;
    private TextView mTxtBlogMainTitle;

    private String content;
    private String contentDefault;

    /**
     * Becomes true only after an image edit is applied; until then Back returns no result data.
     */
    private boolean mChangeData = false;

    /**
     * Each entry's position matches the index embedded in its onclick call; the list is rebuilt on
     * every replaceImageTags call.
     */
    private List<ImgTag> imageTagList = new ArrayList<ImgTag>();

    public String getDisplayName(){
        return "preview";
    }

    private class JsObj {
        /**
         * no is the string index written by replaceImageTags, so "2" selects the third matched
         * tag.
         */
        public void selectImage(String no) {
            trackButtonClick("selectImage");
            Intent intent = new Intent(PreviewActivity.this, EditImageActivity.class);
            intent.putExtra(EditImageActivity.EXTRA_TAG, imageTagList.get(Integer.parseInt(no)).tag);
            intent.putExtra(EditImageActivity.EXTRA_ALING, imageTagList.get(Integer.parseInt(no)).align);
            intent.putExtra(EditImageActivity.EXTRA_SRC, imageTagList.get(Integer.parseInt(no)).src);
            intent.putExtra(EditImageActivity.EXTRA_WIDTH, imageTagList.get(Integer.parseInt(no)).width);
            intent.putExtra(EditImageActivity.EXTRA_HEIGHT, imageTagList.get(Integer.parseInt(no)).height);
            startActivityForResult(intent, R.layout.edit_image);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        mWebView = (WebView) findViewById(R.id.preview_view);
        mTxtBlogMainTitle = (TextView) findViewById(R.id.txt_blog_main_title);

        if(!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TITLE))){
            mTxtBlogMainTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
        } else {
            mTxtBlogMainTitle.setText(R.string.word_empty_title);
        }

        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CONTENT))) {
            contentDefault = getIntent().getStringExtra(EXTRA_CONTENT);
            // replaceAll treats the separator as a regex, so "a\nb" displays "a", a line break,
            // then "b" when the separator is "\n"; contentDefault stays null for empty input,
            // which makes later edits be ignored.
            content = getIntent().getStringExtra(EXTRA_CONTENT).replaceAll(System.getProperty("line.separator"), "<br />");
        } else {
            content = "";
        }

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The name must match the object called in the onclick attribute that replaceImageTags
        // builds.
        mWebView.addJavascriptInterface(new JsObj(), "torsanex");
        mWebView.setWebChromeClient(new WebChromeClient());

        // Runs before loading so the page already contains the onclick hooks.
        replaceImageTags();
        mWebView.loadDataWithBaseURL("hogehoge", content, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mChangeData) {
                Intent data = new Intent();
                data.putExtra(EXTRA_CONTENT, contentDefault);
                setResult(RESULT_OK, data);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (requestCode == R.layout.edit_image)) {
            String tag = data.getStringExtra(EditImageActivity.EXTRA_TAG);
            String resultTag = data.getStringExtra(EditImageActivity.EXTRA_RESULT_TAG);
            // The edit is applied to the raw text and the display copy is rebuilt from it, so
            // contentDefault never contains the added attributes.
            if (!TextUtils.isEmpty(contentDefault)) {
                // Pattern.quote and quoteReplacement make regex characters in the tags count as
                // literal text.
                contentDefault = contentDefault.replaceFirst(Pattern.quote(tag), Matcher.quoteReplacement(resultTag));
                content = contentDefault.replaceAll(System.getProperty("line.separator"), "<br />");

                replaceImageTags();
                mWebView.loadDataWithBaseURL("hogehoge", content, "text/html", "UTF-8", null);

                mChangeData = true;
            }
        }
    }

    private void replaceImageTags() {
        imageTagList.clear();
        // Groups 1, 3, 4 and 5 supply align, src, width and height; width and height must be
        // digits, otherwise parseInt throws.
        Matcher matcher = AmebaSettings.EDITABLE_PHOTO_PATTERN.matcher(content);
        while (matcher.find()) {
            String originalTag = matcher.group(0);
            ImgTag img = new ImgTag();
            { // ImgTagのインスタンスimgのフィールド詰め込み
                img.tag = originalTag;
                img.align = matcher.group(1);
                img.src = matcher.group(3);
                img.width = Integer.parseInt(matcher.group(4));
                img.height = Integer.parseInt(matcher.group(5));
            }
            imageTagList.add(img); // ImgTagのリストimageTagListを作り保持している

            String replaceTag = originalTag; // 上のmatcherはimageタグの情報を抜き出しているのみでイメージタグ置換はこのreplaceTagを使用していた
            // The first div gets an onclick carrying this tag's index, and the first href is
            // renamed so that a tap does not follow the link.
            replaceTag = replaceTag.replaceFirst(
            "<div",
            "<div onclick=\"torsanex.selectImage('" + (imageTagList.size() - 1) + "')\"").
            replaceFirst("href=\"","data-dummy=\"");
            // The matcher keeps scanning the unmodified text, and a tag that was already rewritten
            // no longer matches, so an identical later tag replaces the next untouched copy.
            content = content.replaceFirst(Pattern.quote(originalTag), Matcher.quoteReplacement(replaceTag));
        }
    }
}
