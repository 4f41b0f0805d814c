/*
 * Creates and versions a local SQLite file holding one history table, which other code opens
 * through getReadableDatabase and getWritableDatabase. The schema exists only in onCreate, and
 * onUpgrade rebuilds it by dropping the table first.
 */
package jp.torsanex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDBHelper extends SQLiteOpenHelper {

    private static final String TAG = LocalDBHelper.class.getSimpleName( );

    /**
     * Raising this makes onUpgrade run on existing installs, which drops the table and all its
     * rows.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "torsanex_local.db";

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     */
    public LocalDBHelper( final Context context ) {
        super( context, DB_NAME, null, DB_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {

        db.beginTransaction( );
        try {
            // URL is the primary key, so a second row with the same URL is rejected; every column
            // is NOT NULL.
            Log.i( TAG, "MINNANO_EMOJI_HISTORY create start..." );
            // みんなのえもじ履歴
            db.execSQL( "CREATE TABLE IF NOT EXISTS MINNANO_EMOJI_HISTORY ( URL TEXT NOT NULL, ID TEXT NOT NULL, AMEBA_ID TEXT NOT NULL, PATH TEXT NOT NULL, TITLE TEXT NOT NULL, BITMAP BLOB NOT NULL, UPDATE_DATE DATE NOT NULL, PRIMARY KEY (URL) )" );

            db.setTransactionSuccessful( );
        }
        catch ( Exception e ) {
            throw new RuntimeException( "データベースの初期化に失敗しました。", e );
        }
        finally {
            db.endTransaction( );
        }
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        // 履歴テーブルを削除して作り直す
        db.execSQL( "DROP TABLE IF EXISTS MINNANO_EMOJI_HISTORY;" );

        onCreate( db );
    }

}
