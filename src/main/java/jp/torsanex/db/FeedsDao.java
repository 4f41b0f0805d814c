/*
 * Stores and fetches feed rows only through the ContentResolver, building content URIs under
 * jp.torsanex/feeds that the provider in this document routes to its feeds cases. Single rows are
 * addressed by numeric id and a user's rows by the ameba_id path, both through the two private URI
 * builders. Queries turn cursor rows into BeanEntryFeed objects and, on failure, log and return 0
 * or an empty list, while exceptions the provider throws on writes reach the caller. All methods
 * are synchronized on the instance, so calls through one FeedsDao run one at a time.
 */
package jp.torsanex.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.torsanex.utility.AmebaUtility;
import jp.torsanex.xml.BeanEntryFeed;

/**
 * Feeds DB 操作Dao クラス
 */
public class FeedsDao {

    private static final String					TAG													= FeedsDao.class.getSimpleName( );

    /**
     * The authority and path must match the provider's "jp.torsanex" and "feeds" patterns, or the
     * URIs built below fall through to IllegalArgumentException.
     */
    private static final String					CONTENT_URI_STR										= "content://jp.torsanex/feeds";

    /**
     * ContentURI
     */
    private static final Uri					CONTENT_URI											= jp.torsanex.db.TorsanexEntrys.FeedsColumns.CONTENT_URI;

    private final Context context;

    private final ContentResolver contentResolver;

    /**
     * コンストラクタ.
     * 
     * @param context アプリケーションコンテキスト
     */
    public FeedsDao( Context context ) {
        super( );
        this.context = context;
        this.contentResolver = context.getContentResolver( );
    }

    /**
     * 指定されたユーザーのフィード数を返す.
     * 
     * @param amebaId ユーザーID
     * @return フィード件数
     */
    public synchronized int countByAmebaId( String amebaId ) {
        // The count is the number of rows the provider returns for the per-user URI, or 0 when the
        // query fails.
        Uri contentUri = createAmebaIdUri( amebaId );
        return countByUri( contentUri );
    }

    /**
     * 指定されたユーザーのフィードの一覧を返す
     * 
     * @param amebaId ユーザーID
     * @return ユーザのフィード一覧
     */
    public synchronized List<BeanEntryFeed> getFeedListByAmebaId( String amebaId ) {
        Uri contentUri = createAmebaIdUri( amebaId );
        return selectByUri( contentUri );
    }

    public synchronized void insertOrUpdateFeeds( BeanEntryFeed dto ) {
        ContentValues values = new ContentValues( );

        // カラム情報設定
        values.put( TorsanexEntrys.FeedsColumns.AMEBA_ID, dto.amebaId );
        values.put( TorsanexEntrys.FeedsColumns.ENTRY_URL, AmebaUtility.convertNullToBlank( dto.entryEdit ) );
        values.put( TorsanexEntrys.FeedsColumns.ALTERNATE_URL, AmebaUtility.convertNullToBlank( dto.alternate ) );
        values.put( TorsanexEntrys.FeedsColumns.TITLE, dto.title );
        values.put( TorsanexEntrys.FeedsColumns.CONTENT, dto.content );
        values.put( TorsanexEntrys.FeedsColumns.PUBLISHED, dto.published );
        // THEME_ID names the login_flag column, where themeId is stored.
        values.put( TorsanexEntrys.FeedsColumns.THEME_ID, dto.themeId );

        if( !TextUtils.isEmpty( dto.id ) ) {

            Uri nUri = createIdUri( dto.id );

            // Runs as the provider's id update with WHERE _id = '<id>'. The affected-row count is
            // ignored, so an id with no row changes nothing and no insert follows.
            contentResolver.update( nUri, values, null, null );
        }
        else {
            // The provider accepts inserts only on the base feeds URI and throws SQLException when
            // no row id comes back; that exception is not caught here.
            context.getContentResolver( ).insert( TorsanexEntrys.FeedsColumns.CONTENT_URI, values );
        }
    }

    /**
     * Blanks both stored URLs on every row whose ENTRY_URL equals oldEntryURL, across all users,
     * with the value bound through the ? placeholder.
     */
    public synchronized void updateFeedsForURLInvalid( String oldEntryURL ) {
        ContentValues values = new ContentValues( );

        // カラム情報設定
        values.put( TorsanexEntrys.FeedsColumns.ENTRY_URL, "" );
        values.put( TorsanexEntrys.FeedsColumns.ALTERNATE_URL, "" );

        contentResolver.update( CONTENT_URI, values, TorsanexEntrys.FeedsColumns.ENTRY_URL + " = ?", new String[] {
            oldEntryURL
        } );

    }

    // ここからdelete
    /**
     * 指定されたIDのフィードを削除する.
     * 
     * @param id フィードID
     */
    public synchronized void deleteById( String id ) {
        // The provider matches this URI only when id is all digits; an id such as "abc" matches no
        // pattern and the provider throws IllegalArgumentException.
        Uri contentUri = createIdUri( id );
        contentResolver.delete( contentUri, null, null );
    }

    /**
     * 指定されたユーザーのfeeds情報を全て削除する.
     * 
     * @param amebaId ユーザID
     */
    public synchronized void deleteByAmebaId( String amebaId ) {
        Uri contentUri = createAmebaIdUri( amebaId );
        contentResolver.delete( contentUri, null, null );
    }

    // ここからプライベートメソッド
    /**
     * Contentを一意に指定するUriを生成する.
     * 
     * @param id フィードID
     * @return 指定されたフィードIDをキーとするContentUri
     */
    synchronized private Uri createIdUri( String id ) {
        return Uri.parse( CONTENT_URI_STR + '/' + id );
    }

    /**
     * 指定ユーザのContentを一意に指定するUriを生成する.
     * 
     * @param amebaId ユーザID
     * @return 指定されたユーザをキーとするContentUri
     */
    synchronized private Uri createAmebaIdUri( String amebaId ) {
        return Uri.parse( CONTENT_URI_STR + "/ameba_id/" + amebaId );
    }

    /**
     * 指定されたUriでフィード数を返す.
     * 
     * @param contentUri ContentUri
     * @return 指定されたUriのフィード件数
     */
    private synchronized int countByUri( Uri contentUri ) {
        // One column is enough because only the row count is read; a null cursor or any exception
        // leaves the result at 0.
        int retVal = 0;
        Cursor c;
        try {
            c = contentResolver.query( contentUri, new String[] {
                TorsanexEntrys.FeedsColumns.AMEBA_ID
            }, null, null, null );
            if( c != null ) {
                try {
                    retVal = c.getCount( );
                }
                finally {
                    c.close( );
                }
            }
        }
        catch ( Exception e ) {
            Log.d( TAG, "countByUri failure", e );
        }
        return retVal;
    }

    /**
     * 指定されたUriでフィードを検索する.
     * 
     * @param contentUri ContentUri
     * @return 指定されたUriのフィード
     */
    private synchronized List<BeanEntryFeed> selectByUri( Uri contentUri ) {
        // The fallback is the shared immutable empty list, so callers must not add to an empty
        // result.
        List<BeanEntryFeed> list = Collections.emptyList( );

        Cursor c = null;
        try {
            c = contentResolver.query( contentUri, null, null, null, null );
            if( c != null ) {
                try {
                    int len = c.getCount( );
                    if( len != 0 ) {

                        List<BeanEntryFeed> feeds = new ArrayList<BeanEntryFeed>( len );

                        // The cursor starts before the first row, so moveToFirst is needed; the
                        // loop then makes exactly one DTO per row.
                        c.moveToFirst( );
                        for( int i = 0; i < len; ++i ) {
                            feeds.add( createDtoFromCursor( c ) );
                            c.moveToNext( );
                        }
                        // The list is published only after every row has converted, so a failure
                        // part-way, such as a bad published value, returns the empty list rather
                        // than a partial one.
                        list = feeds;
                    }
                }
                finally {
                    c.close( );
                }
            }
        }
        catch ( Exception e ) {
            Log.d( TAG, "selectByUri failure", e );
        }

        return list;
    }

    /**
     * Cursor型からdto型へ変換する.
     * 
     * @param c Cursor
     * @return 変換されたBeanEntryFeed
     */
    synchronized private BeanEntryFeed createDtoFromCursor( Cursor c ) {
        BeanEntryFeed dto = new BeanEntryFeed( );
        dto.id = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns._ID ) );
        dto.amebaId = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.AMEBA_ID ) );

        dto.entryEdit = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.ENTRY_URL ) );
        dto.alternate = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.ALTERNATE_URL ) );
        dto.title = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.TITLE ) );
        dto.content = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.CONTENT ) );

        String publishedStr = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.PUBLISHED ) );
        // published is read as text and parsed; a null or non-numeric value throws
        // NumberFormatException, which selectByUri catches.
        dto.published = Long.parseLong( publishedStr );

        dto.themeId = c.getString( c.getColumnIndex( TorsanexEntrys.FeedsColumns.THEME_ID ) );

        return dto;
    }
}
