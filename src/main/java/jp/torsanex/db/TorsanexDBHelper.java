/*
 * Opens the torsanex SQLite database at DATABASE_VERSION through SQLiteOpenHelper and creates the
 * accounts and feeds tables on first open. On an upgrade it drops both tables and recreates them,
 * so all stored accounts and feeds are lost whenever the version is raised.
 */
package jp.torsanex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースヘルパー<br>
 * データベース、テーブルを新規作成します。<br>
 */
public class TorsanexDBHelper extends SQLiteOpenHelper {

    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     */
    public TorsanexDBHelper(final Context context) {
        // The null factory selects the default cursor. Opening a database file with an older
        // version makes SQLiteOpenHelper call onUpgrade.
        super(context, TorsanexEntrys.DATABASE_NAME, null, TorsanexEntrys.DATABASE_VERSION);
    }

    /*
     * (非 Javadoc) データベースを新規作成
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // 会員アカウントテーブルを作成
        db.execSQL(TorsanexEntrys.CREATE_ACCOUNTS_TABLE_SQL);
        // 最新投稿エントリーテーブルを作成
        db.execSQL(TorsanexEntrys.CREATE_FEEDS_TABLE_SQL);
    }

    /*
     * (非 Javadoc) データベースのバージョンアップ
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // 各テーブルを削除
        db.execSQL(TorsanexEntrys.DROP_ACCOUNTS_TABLE_SQL);
        // Both tables must exist here, since the DROP statements carry no IF EXISTS. The drops run
        // before the creates so that the CREATE statements never meet an existing table.
        db.execSQL(TorsanexEntrys.DROP_FEEDS_TABLE_SQL);
        // 会員アカウントテーブルを新規作成
        db.execSQL(TorsanexEntrys.CREATE_ACCOUNTS_TABLE_SQL);
        // 最新投稿エントリーテーブルを新規作成
        db.execSQL(TorsanexEntrys.CREATE_FEEDS_TABLE_SQL);
    }
}
