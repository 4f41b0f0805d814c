/*
 * Keeps a history of emoji entries keyed by URL, each with a PNG copy of its bitmap, capped at
 * MAX_COUNT rows. Each public method opens the database from its own LocalDBHelper and closes it
 * in finally, and the private helpers take that open handle, so inside insertOrUpdate they all run
 * in one transaction. insertOrUpdate either refreshes UPDATE_DATE for a known URL, or evicts the
 * rows with the smallest UPDATE_DATE and inserts a new one. selectAll lists entries by UPDATE_DATE
 * descending. Methods are synchronized on the instance, which serializes calls through one DAO but
 * not across separate instances.
 */
package jp.torsanex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.torsanex.utility.DBUtility;
import jp.torsanex.xml.MinnanoEmojiFeed;

import org.apache.commons.io.IOUtils;

/**
 * みんなのえもじ 履歴 DB 操作Dao クラス
 */
public class MinnanoEmojiHistoryDao {

    /**
     * This is the row limit insertOrUpdate keeps after it inserts. A full table of 240 loses one
     * row first and then returns to 240.
     */
    public static final int MAX_COUNT = 240;

    private final LocalDBHelper helper;

    public MinnanoEmojiHistoryDao( Context context ) {
        this.helper = new LocalDBHelper( context );
    }

    /**
     * URLをキーとしてbitmapのバイト配列を返す
     * 
     * @param url URL
     * @return bitmapのバイト配列
     */
    public synchronized byte[] selectBitmapByURL( String url ) {
        SQLiteDatabase db = helper.getReadableDatabase( );
        try {
            Cursor c = null;
            try {
                // URL is the primary key, so at most one row matches; with none the method returns
                // null.
                c = db.rawQuery( "select BITMAP from MINNANO_EMOJI_HISTORY where URL = ?", new String[] {
                    url
                } );

                byte[] retValue = null;
                int rows = c.getCount( );
                if( rows != 0 ) {

                    c.moveToFirst( );
                    retValue = c.getBlob( 0 );
                }

                return retValue;
            }
            finally {
                if( c != null ) {
                    c.close( );
                }
            }
        }
        finally {
            db.close( );
        }
    }

    /**
     * 全データの取得
     * 
     * @return 全データ
     */
    public synchronized List<MinnanoEmojiFeed> selectAll( ) {
        SQLiteDatabase db = helper.getReadableDatabase( );
        try {
            Cursor c = null;
            try {
                // Only four columns are selected, in the order createDtoFromCursor reads them by
                // position; URL and BITMAP are not loaded.
                c = db.rawQuery( "select ID, AMEBA_ID, PATH, TITLE from MINNANO_EMOJI_HISTORY order by UPDATE_DATE desc", new String[] {} );

                int len = c.getCount( );

                if( len == 0 ) {
                    // The empty result is the shared immutable list, so callers must not add to
                    // it.
                    return Collections.emptyList( );
                }

                c.moveToFirst( );

                List<MinnanoEmojiFeed> list = new ArrayList<MinnanoEmojiFeed>( len );
                for( int i = 0; i < len; ++i ) {
                    list.add( createDtoFromCursor( c ) );
                    c.moveToNext( );
                }

                return list;
            }
            finally {
                if( c != null ) {
                    c.close( );
                }
            }
        }
        finally {
            db.close( );
        }
    }
    
    /**
     * 履歴の追加を行います。
     * @param dto 履歴
     * @param bitmap bitmap
     */
    public synchronized void insertOrUpdate( MinnanoEmojiFeed dto, Bitmap bitmap ) {
        SQLiteDatabase db = helper.getWritableDatabase( );
        try {

            db.beginTransaction( );
            try {

                // 既存DB以内のデータ上限数を超えた場合は最古データを削除。
                String url = dto.getUrl( );
                // For a URL already stored, only UPDATE_DATE changes. The bitmap and the other dto
                // fields are not written, so the bitmap may be null on this path.
                boolean exist = isExistByURL( db, url );
                if( exist ) {
                    // 更新日を変更
                    updateUpdateDate( db, url );
                }
                else {

                    // 現在のデータ件数を取得
                    long count = getCount( db );
                    // getCount reports 0 when its query fails, which skips eviction.
                    if( count >= MAX_COUNT ) {

                        // 超過したデータ分もすべて一括削除。しないと1醍に1件ずつ履歴が消えることになるので。
                        int deleteCount = ( (int)( count - MAX_COUNT ) ) + 1;
                        for( int i=0; i<deleteCount; i++ ) {

                            // 最古の1つを削除
                            String oldestURL = getOldestDataURL( db );
                            // A null result means the table ran empty, so there is nothing left to
                            // evict.
                            if( oldestURL == null ) {
                                break;
                            }
                            deleteByURL( db, oldestURL );
                        }
                    }
                    
                    // Bitmap作成
                    byte[] bin;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream( 1024 );
                    try {
                        // On the new-URL path a null bitmap throws here, inside the transaction,
                        // so any evictions above are rolled back.
                        bitmap.compress( Bitmap.CompressFormat.PNG, 100, bos );
                    }
                    finally {
                        IOUtils.closeQuietly( bos );
                    }
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                    // the compressed bytes after closeQuietly.
                    bin = bos.toByteArray( );

                    // insert
                    insert( db, dto, bin );
                }

                // Marked only after every step succeeds. An exception from the insert, such as a
                // NOT NULL column given null, rolls back the deletions as well.
                db.setTransactionSuccessful( );
            }
            finally {
                db.endTransaction( );
            }
        }
        finally {
            db.close( );
        }
    }

    /**
     * 履歴のデータ件数の取得
     * @param db
     */
    private synchronized long getCount( SQLiteDatabase db ) {
        SQLiteStatement sql = db.compileStatement( "select count(*) from MINNANO_EMOJI_HISTORY" );
        try {
            // Any failure is reported as 0 rows rather than thrown.
            return sql.simpleQueryForLong( );
        }
        catch ( Exception e ) {
            return 0;
        }
        finally {
            sql.close( );
        }
    }

    /**
     * URLをキーとして既存DBのデータ存在チェック
     * 
     * @param url URL
     * @return 存在した場合true
     */
    private synchronized boolean isExistByURL( SQLiteDatabase db, String url ) {

        // Errors are reported as false, which sends insertOrUpdate down the insert path.
        SQLiteStatement stmt = db.compileStatement( "select count(*) from MINNANO_EMOJI_HISTORY where URL = ?" );

        try {
            DBUtility.bindObjectArray( stmt, new Object[] {
                url
            } );
            long result = stmt.simpleQueryForLong( );
            if( result != 0 ) {

                return true;
            }
            else {

                return false;
            }
        }
        catch ( Exception e ) {
            return false;
        }
        finally {
            stmt.close( );
        }
    }

    /**
     * 既存DBへのデータ挿入
     * 
     * @param dto
     *            データ
     * @param bitmap
     *            bitmapのbyte array
     */
    private synchronized void insert( SQLiteDatabase db, MinnanoEmojiFeed dto, byte[] bitmap ) {
        Date now = new Date( );

        // Values are positional, so their order must stay that of the CREATE TABLE in
        // LocalDBHelper: URL, ID, AMEBA_ID, PATH, TITLE, BITMAP, UPDATE_DATE.
        SQLiteStatement sql = db.compileStatement( "insert into MINNANO_EMOJI_HISTORY values (?, ?, ?, ?, ?, ?, ?)" );

        try {
            DBUtility.bindObjectArray( sql, new Object[] {
                    dto.getUrl( ), dto.id, dto.amebaId, dto.path, dto.title, bitmap, now
            } );

            sql.executeInsert( );
        }
        finally {
            sql.close( );
        }
    }

    /**
     * 既存DBのデータ更新日の変更
     * @param db
     * @param url URL
     */
    private synchronized void updateUpdateDate( SQLiteDatabase db, String url ) {
        Date now = new Date( );

        // UPDATE_DATE is the column that selectAll and getOldestDataURL order by, so refreshing it
        // moves the entry in both.
        SQLiteStatement sql = db.compileStatement( "update MINNANO_EMOJI_HISTORY set UPDATE_DATE = ? where URL = ?" );
        try {
            DBUtility.bindObjectArray( sql, new Object[] {
                    now, url
            } );
            sql.execute( );
        }
        finally {
            sql.close( );
        }
    }

    /**
     * 既存DBからの指定データの削除
     * @param db
     * @param url URL
     */
    private synchronized void deleteByURL( SQLiteDatabase db, String url ) {
        SQLiteStatement sql = db.compileStatement( "delete from MINNANO_EMOJI_HISTORY where URL = ?" );
        try {
            DBUtility.bindObjectArray( sql, new Object[] {
                url
            } );
            sql.execute( );
        }
        finally {
            sql.close( );
        }
    }

    /**
     * 既存DBの最古データのURLの取得
     */
    private synchronized String getOldestDataURL( SQLiteDatabase db ) {
        Cursor c = null;
        try {
            // Ascending UPDATE_DATE with limit 1 picks the row with the smallest UPDATE_DATE;
            // among equal values, SQLite does not specify which row is chosen.
            c = db.rawQuery( "select URL from MINNANO_EMOJI_HISTORY order by UPDATE_DATE asc limit 1", new String[] {
            } );

            int rows = c.getCount( );
            if( rows == 0 ) {
                return null;
            }

            c.moveToFirst( );

            return c.getString( 0 );
        }
        finally {
            if( c != null ) {
                c.close( );
            }
        }
    }

    /**
     * Cursor型からdto型へ変換する.
     * 
     * @param c
     *            Cursor
     * @return 変換されたMinnanoEmojiFeed
     */
    synchronized private MinnanoEmojiFeed createDtoFromCursor( Cursor c ) {
        MinnanoEmojiFeed dto = new MinnanoEmojiFeed( );

        int pos = 0;
        // pos walks columns 0 to 3, matching the select list of selectAll.
        dto.id = c.getString( pos++ );
        dto.amebaId = c.getString( pos++ );
        dto.path = c.getString( pos++ );
        dto.title = c.getString( pos++ );

        return dto;
    }
}
