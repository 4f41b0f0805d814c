/*
 * Holds the schema constants for the torsanex database: its name and version, plus the column
 * names and SQL types of the accounts and feeds tables. It also holds their content URIs, identity
 * projection maps and the CREATE and DROP statements built from those constants. TorsanexDBHelper
 * runs the statements, and AccountDao builds its URIs and ContentValues from the column names, so
 * renaming a column here changes both. Any schema change needs DATABASE_VERSION raised, because
 * onUpgrade is the only place the tables are recreated.
 */
package jp.torsanex.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * データベースエントリークラス<br>
 */
public abstract class TorsanexEntrys {
    /**
     * データベース名<br>
     */
    public static final String DATABASE_NAME = "torsanex";
    /**
     * データベースバージョン<br>
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * 会員アカウント投影マップ
     */
    public static final HashMap<String, String> ACCOUNTS_PROJECTION_MAP;
    static {
        // Every account column maps to its own name, giving a projection map that renames nothing.
        ACCOUNTS_PROJECTION_MAP = new HashMap<String, String>();
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns._ID, AccountsColumns._ID);
        // _COUNT is included because the CREATE statement declares it as a real INTEGER column on
        // both tables.
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns._COUNT, AccountsColumns._COUNT);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.AMEBA_ID, AccountsColumns.AMEBA_ID);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.PASSWORD_DISP, AccountsColumns.PASSWORD_DISP);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.PASSWORD, AccountsColumns.PASSWORD);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.LOGIN_FLAG, AccountsColumns.LOGIN_FLAG);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.ENTRY_POST, AccountsColumns.ENTRY_POST);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.ENTRY_FEED, AccountsColumns.ENTRY_FEED);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.THEME_POST, AccountsColumns.THEME_POST);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.THEME_FEED, AccountsColumns.THEME_FEED);
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.IMAGE_UPLOAD, AccountsColumns.IMAGE_UPLOAD);
        // This list must be kept in step with AccountsColumns whenever a column is added.
        ACCOUNTS_PROJECTION_MAP.put(AccountsColumns.LAST_UPDATE, AccountsColumns.LAST_UPDATE);
    }
    /**
     * 最新投稿エントリー投影マップ
     */
    public static final HashMap<String, String> FEEDS_PROJECTION_MAP;
    static {
        // The feeds table gets the same identity mapping, including _ID and _COUNT.
        FEEDS_PROJECTION_MAP = new HashMap<String, String>();
        FEEDS_PROJECTION_MAP.put(FeedsColumns._ID, FeedsColumns._ID);
        FEEDS_PROJECTION_MAP.put(FeedsColumns._COUNT, FeedsColumns._COUNT);
        FEEDS_PROJECTION_MAP.put(FeedsColumns.AMEBA_ID, FeedsColumns.AMEBA_ID);
        FEEDS_PROJECTION_MAP.put(FeedsColumns.ENTRY_URL, FeedsColumns.ENTRY_URL);
        FEEDS_PROJECTION_MAP.put(FeedsColumns.ALTERNATE_URL, FeedsColumns.ALTERNATE_URL);
        FEEDS_PROJECTION_MAP.put(FeedsColumns.TITLE, FeedsColumns.TITLE);
        FEEDS_PROJECTION_MAP.put(FeedsColumns.CONTENT, FeedsColumns.CONTENT);
        FEEDS_PROJECTION_MAP.put(FeedsColumns.PUBLISHED, FeedsColumns.PUBLISHED);
        // The map ends with the theme id column; any new feeds column must also be added here.
        FEEDS_PROJECTION_MAP.put(FeedsColumns.THEME_ID, FeedsColumns.THEME_ID);
    }

    /**
     * 会員アカウントテーブルカラム定数<br>
     */
    public static final class AccountsColumns implements BaseColumns {
        /**
         * ContentProviderごとのUri文字列です。
         */
        public static final String CONTENT_URI_STR = "content://jp.torsanex/accounts";
        /**
         * ContentProviderごとのUriです。
         */
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STR);

        /**
         * Defaultのコンテンツのソート順です。
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID;

        /**
         * あめば会員ID
         */
        public static final String AMEBA_ID = "ameba_id";

        /**
         * Type strings are spliced after the column name in the CREATE SQL. VARCHAR gives text
         * affinity in SQLite and sets no length limit.
         */
        public static final String AMEBA_ID_TYPE = "VARCHAR";

        /**
         * パスワードを*に置き換え（表示用）
         */
        public static final String PASSWORD_DISP = "password_disp";

        /**
         * password_disp is NOT NULL in the CREATE SQL, so an insert without it is rejected.
         */
        public static final String PASSWORD_DISP_TYPE = "VARCHAR";

        /**
         * パスワード
         */
        public static final String PASSWORD = "password";

        /**
         * password is NOT NULL as well, so a saved account always needs one.
         */
        public static final String PASSWORD_TYPE = "VARCHAR";

        /**
         * ログイン済みフラグ<br>
         * ログイン済みの場合、１を格納<br>
         */
        public static final String LOGIN_FLAG = "login_flag";

        /**
         * Declared with DEFAULT 1, so a row inserted without this column counts as logged in.
         * AccountDao writes 1 on save and 0 on logout.
         */
        public static final String LOGIN_FLAG_TYPE = "INTEGER";

        /**
         * 記事投稿URL<br>
         */
        public static final String ENTRY_POST = "entry_post";

        /**
         * This and the following URL columns carry no NOT NULL, so they may be stored as null.
         */
        public static final String ENTRY_POST_TYPE = "VARCHAR";

        /**
         * 記事一覧URL<br>
         */
        public static final String ENTRY_FEED = "entry_feed";

        /**
         * AccountDao reads this column back into BeanAccount.entryFeed.
         */
        public static final String ENTRY_FEED_TYPE = "VARCHAR";

        /**
         * テーマ投稿URL<br>
         */
        public static final String THEME_POST = "theme_post";

        public static final String THEME_POST_TYPE = "VARCHAR";

        /**
         * テーマ一覧URL
         */
        public static final String THEME_FEED = "theme_feed";

        /**
         * AccountDao reads this column back into BeanAccount.themeFeed.
         */
        public static final String THEME_FEED_TYPE = "VARCHAR";

        /**
         * 画像アップロードURL
         */
        public static final String IMAGE_UPLOAD = "image_upload";

        /**
         * This is the last nullable account column; AccountDao reads it into
         * BeanAccount.imageUpload.
         */
        public static final String IMAGE_UPLOAD_TYPE = "VARCHAR";

        /**
         * 最終更新日時 <br>
         */
        public static final String LAST_UPDATE = "last_update";

        /**
         * NOT NULL; AccountDao fills it with System.currentTimeMillis on each save.
         */
        public static final String LAST_UPDATE_TYPE = "INTEGER";

        /**
         * このデータベーステーブルの名前です。
         */
        public static final String TABLE_NAME = "accounts";
    }

    /**
     * 最新投稿エントリーテーブルカラム定数<br>
     */
    public static final class FeedsColumns implements BaseColumns {

        /**
         * ContentProviderごとのUri文字列です。
         */
        public static final String CONTENT_URI_STR = "content://jp.torsanex/feeds";

        /**
         * ContentProviderごとのUriです。
         */
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STR);

        /**
         * Defaultのコンテンツのソート順です。
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID;

        /**
         * あめば会員ID
         */
        public static final String AMEBA_ID = "ameba_id";

        /**
         * Feed rows refer to an account only by this id text; no foreign key links the two tables.
         */
        public static final String AMEBA_ID_TYPE = "VARCHAR";

        /**
         * 記事画面URL
         */
        public static final String ENTRY_URL = "entry_url";

        /**
         * Nullable in the CREATE SQL, like alternate_url below.
         */
        public static final String ENTRY_URL_TYPE = "VARCHAR";

        /**
         * 別形式の記事画面URL
         */
        public static final String ALTERNATE_URL = "alternate_url";

        /**
         * No NOT NULL is declared, so a feed entry may lack this URL.
         */
        public static final String ALTERNATE_URL_TYPE = "VARCHAR";

        /**
         * タイトル
         */
        public static final String TITLE = "title";

        /**
         * title is NOT NULL in the feeds CREATE SQL.
         */
        public static final String TITLE_TYPE = "VARCHAR";

        /**
         * 内容
         */
        public static final String CONTENT = "content";

        /**
         * content is NOT NULL, and VARCHAR sets no length limit for long bodies.
         */
        public static final String CONTENT_TYPE = "VARCHAR";

        /**
         * 投稿日時
         */
        public static final String PUBLISHED = "published";

        /**
         * published is stored as text, so sorting by it compares strings, not times.
         */
        public static final String PUBLISHED_TYPE = "VARCHAR";

        /**
         * テーマID<br>
         */
        public static final String THEME_ID = "login_flag";

        /**
         * This is a NOT NULL integer, so every feed row needs a value here.
         */
        public static final String THEME_ID_TYPE = "INTEGER";

        /**
         * このデータベーステーブルの名前です。
         */
        public static final String TABLE_NAME = "feeds";
    }

    /**
     * 会員アカウントテーブル作成SQL文
     */
    public static final String CREATE_ACCOUNTS_TABLE_SQL = " CREATE TABLE " + AccountsColumns.TABLE_NAME + " ( "
            + BaseColumns._ID + " INTEGER  PRIMARY KEY, " + BaseColumns._COUNT + " INTEGER, " + AccountsColumns.AMEBA_ID + " "
            + AccountsColumns.AMEBA_ID_TYPE + " NOT NULL , " + AccountsColumns.PASSWORD_DISP + " "
            + AccountsColumns.PASSWORD_DISP_TYPE + " NOT NULL , " + AccountsColumns.PASSWORD + " "
            + AccountsColumns.PASSWORD_TYPE + " NOT NULL , " + AccountsColumns.LOGIN_FLAG + " "
            + AccountsColumns.LOGIN_FLAG_TYPE + " DEFAULT 1, " + AccountsColumns.ENTRY_POST + " "
            + AccountsColumns.ENTRY_POST_TYPE + " , " + AccountsColumns.ENTRY_FEED + " "
            + AccountsColumns.ENTRY_FEED_TYPE + " , " + AccountsColumns.THEME_POST + " "
            + AccountsColumns.THEME_POST_TYPE + " , " + AccountsColumns.THEME_FEED + " "
            + AccountsColumns.THEME_FEED_TYPE + " , " + AccountsColumns.IMAGE_UPLOAD + " "
            + AccountsColumns.IMAGE_UPLOAD_TYPE + " , " + AccountsColumns.LAST_UPDATE + " "
            + AccountsColumns.LAST_UPDATE_TYPE + " NOT NULL ); ";
    /**
     * 最新投稿エントリーテーブル作成SQL文
     */
    public static final String CREATE_FEEDS_TABLE_SQL = " CREATE TABLE " + FeedsColumns.TABLE_NAME + " ( "
            + BaseColumns._ID + " INTEGER  PRIMARY KEY, " + BaseColumns._COUNT + " INTEGER, " + FeedsColumns.AMEBA_ID + " "
            + FeedsColumns.AMEBA_ID_TYPE + " NOT NULL , " + FeedsColumns.ENTRY_URL + " " + FeedsColumns.ENTRY_URL_TYPE
            + " , " + FeedsColumns.ALTERNATE_URL + " " + FeedsColumns.ALTERNATE_URL_TYPE + " , " + FeedsColumns.TITLE
            + " " + FeedsColumns.TITLE_TYPE + " NOT NULL , " + FeedsColumns.CONTENT + " " + FeedsColumns.CONTENT_TYPE
            + " NOT NULL , " + FeedsColumns.PUBLISHED + " " + FeedsColumns.PUBLISHED_TYPE + " NOT NULL , "
            + FeedsColumns.THEME_ID + " " + FeedsColumns.THEME_ID_TYPE + " NOT NULL ); ";

    /**
     * 会員アカウントテーブル削除SQL文
     */
    public static final String DROP_ACCOUNTS_TABLE_SQL = " DROP TABLE " + AccountsColumns.TABLE_NAME + " ; ";
    /**
     * 最新投稿エントリーテーブル削除SQL文
     */
    public static final String DROP_FEEDS_TABLE_SQL = " DROP TABLE " + FeedsColumns.TABLE_NAME + " ; ";

}
