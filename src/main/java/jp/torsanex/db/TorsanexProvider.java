/*
 * Serves two tables, named by the AccountsColumns and FeedsColumns constants, under the authority
 * jp.torsanex, routing each request by a UriMatcher code to a table and an optional row filter
 * taken from the URI path. That filter is joined with AND to any selection the caller passes.
 * ameba_id values are always bound as arguments placed ahead of the caller's, while id and
 * login_flag values are written into the SQL text, except in query, which binds all but the
 * account id. All operations use one writable database opened in onCreate, and each successful
 * change notifies observers.
 */
package jp.torsanex.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * アメブロ用のContentProvider
 */
public class TorsanexProvider extends ContentProvider{

	/**
	 * 全件
	 */
	private static final int ACCOUNTS = 1001;
	
	/**
	 * 単一
	 */
	private static final int ACCOUNTS_FROM_ID = 1002;
	
	/**
	 * ユーザIDで取得
	 */
	private static final int ACCOUNTS_FROM_AMEBA_ID = 1003;
	
	/**
	 * ログインフラグで取得
	 */
	private static final int ACCOUNTS_FROM_LOGIN_FLAG = 1004;
	

	/**
	 * 全件
	 */
	private static final int FEEDS = 2001;
	
	/**
	 * 単一
	 */
	private static final int FEEDS_FROM_ID = 2002;
	
	/**
	 * ユーザIDで取得
	 */
	private static final int FEEDS_FROM_AMEBA_ID = 2003;

	/**
	 * Uriマッチャ
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// Segments are matched literally except "#", which takes one all-digit segment, and "*",
		// which takes any one segment. An unmatched URI gives NO_MATCH, and every operation then
		// throws IllegalArgumentException.
		URI_MATCHER.addURI("jp.torsanex",  TorsanexEntrys.AccountsColumns.TABLE_NAME, ACCOUNTS);
		// For example, <table>/5 maps to ACCOUNTS_FROM_ID with 5 as path segment 1, while
		// <table>/abc matches nothing.
		URI_MATCHER.addURI("jp.torsanex", TorsanexEntrys.AccountsColumns.TABLE_NAME + "/#", ACCOUNTS_FROM_ID);
		// The user value is path segment 2, after the literal ameba_id segment; the login_flag
		// form takes digits only.
		URI_MATCHER.addURI("jp.torsanex", TorsanexEntrys.AccountsColumns.TABLE_NAME + "/ameba_id/*", ACCOUNTS_FROM_AMEBA_ID);
		URI_MATCHER.addURI("jp.torsanex", TorsanexEntrys.AccountsColumns.TABLE_NAME + "/login_flag/#", ACCOUNTS_FROM_LOGIN_FLAG);
		
		// Feeds mirrors accounts but has no login_flag pattern, so such a URI on feeds matches
		// nothing.
		URI_MATCHER.addURI("jp.torsanex",  TorsanexEntrys.FeedsColumns.TABLE_NAME, FEEDS);
		URI_MATCHER.addURI("jp.torsanex", TorsanexEntrys.FeedsColumns.TABLE_NAME + "/#", FEEDS_FROM_ID);
		URI_MATCHER.addURI("jp.torsanex", TorsanexEntrys.FeedsColumns.TABLE_NAME + "/ameba_id/*", FEEDS_FROM_AMEBA_ID);
	}
	
	/**
	 * データベース
	 */
	private SQLiteDatabase mDatabase;
	
	

	
	
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		TorsanexDBHelper helper = new TorsanexDBHelper(getContext());
		// This single handle, held for the provider's lifetime, serves every insert, update,
		// delete and query.
		mDatabase = helper.getWritableDatabase();
		
		return (mDatabase != null);
	}
	
	
	/**
	 * URIからMIME Typeを取得する
	 */
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
	
	
	/**
	 * INSERT実装
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Both arguments are required; an empty ContentValues still passes this check.
		if (uri == null || values == null) {
			throw new IllegalArgumentException("");
		}
		
		Uri nUri = null;

		String tableName = null;
		
		int matchCode = URI_MATCHER.match(uri);
		
		// Only the two base table URIs accept inserts; an id or ameba_id URI falls to the default
		// branch and throws.
		switch (matchCode) {
			case ACCOUNTS:
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				
				// insert returns -1 on failure, and any id of 0 or less becomes an SQLException
				// carrying the request URI.
				long rowID = mDatabase.insert(tableName, "", values);
				
				if (rowID <= 0) {
					throw new SQLException(uri.toString());
				}
				
				// The new row's URI is the table's CONTENT_URI with the row id appended, e.g. row
				// 12 gives .../12. Observers are told about that URI rather than the request URI.
				nUri = ContentUris.withAppendedId(TorsanexEntrys.AccountsColumns.CONTENT_URI, rowID);
				
				getContext().getContentResolver().notifyChange(nUri, null);
				break;
			case FEEDS:
				tableName = TorsanexEntrys.FeedsColumns.TABLE_NAME;
				
				rowID = mDatabase.insert(tableName, "", values);
				
				if (rowID <= 0) {
					throw new SQLException(uri.toString());
				}
				
				nUri = ContentUris.withAppendedId(TorsanexEntrys.FeedsColumns.CONTENT_URI, rowID);
				
				getContext().getContentResolver().notifyChange(nUri, null);
				break;
				
			default:
				throw new IllegalArgumentException(uri.toString());
		}
		
		return nUri;
	}
	
	
	
	
	
	/**
	 * DELETE実装
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException("");
		}
		

		int result = 0;
		
		String tableName = null;
		
		int matchCode = URI_MATCHER.match(uri);
		
		switch (matchCode) {
			case ACCOUNTS:
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				
				// The caller's selection is used as is; a null selection deletes every row of the
				// table.
				result = mDatabase.delete(tableName, selection, selectionArgs);
				break;
			
			case ACCOUNTS_FROM_ID:
				// Segment 1 is digits only because of the "#" pattern and is written into the SQL
				// as a quoted literal. For example, id 5 with selection "x = ?" gives _id = '5'
				// AND (x = ?), with the caller's args unchanged.
				selection = new StringBuilder().append(BaseColumns._ID).append(" = '").append(uri.getPathSegments().get(1)).append("' ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.delete(TorsanexEntrys.AccountsColumns.TABLE_NAME, selection, selectionArgs);
				break;
			
			case ACCOUNTS_FROM_AMEBA_ID:
				// The user value is bound instead, so prependSelectionArg puts it first to line up
				// with the leading ?. For example, user abc with selection "y = ?" and args {"t"}
				// binds {"abc", "t"}.
				selection = new StringBuilder().append(TorsanexEntrys.AccountsColumns.AMEBA_ID).append(" = ? ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.delete(TorsanexEntrys.AccountsColumns.TABLE_NAME, selection, prependSelectionArg(uri.getPathSegments().get(2), selectionArgs));
				break;
				
			case ACCOUNTS_FROM_LOGIN_FLAG:
				// The flag comes from segment 2 and, like the id, is quoted into the SQL, so no
				// argument is added.
				selection = new StringBuilder().append(TorsanexEntrys.AccountsColumns.LOGIN_FLAG).append(" = '").append(uri.getPathSegments().get(2)).append("' ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.delete(TorsanexEntrys.AccountsColumns.TABLE_NAME, selection, selectionArgs);
				break;
				
			case FEEDS:
				tableName = TorsanexEntrys.FeedsColumns.TABLE_NAME;
				
				result = mDatabase.delete(tableName, selection, selectionArgs);
				break;
			
			case FEEDS_FROM_ID:
				selection = new StringBuilder().append(BaseColumns._ID).append(" = '").append(uri.getPathSegments().get(1)).append("' ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.delete(TorsanexEntrys.FeedsColumns.TABLE_NAME, selection, selectionArgs);
				break;
					
			case FEEDS_FROM_AMEBA_ID:
				selection = new StringBuilder().append(TorsanexEntrys.FeedsColumns.AMEBA_ID).append(" = ? ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.delete(TorsanexEntrys.FeedsColumns.TABLE_NAME, selection, prependSelectionArg(uri.getPathSegments().get(2), selectionArgs));
				break;
				
			default:
				throw new IllegalArgumentException(uri.toString());
		}
		
		// Observers of the request URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}
	
	
	
	
	
	/**
	 * UPDATE実装
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (uri == null) {
			throw new IllegalArgumentException("");
		}
		
		int result = 0;
		
		String tableName = null;
		
		int matchCode = URI_MATCHER.match(uri);
		
		switch (matchCode) {
			case ACCOUNTS:
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				
				// As with delete, a null selection updates every row of the table.
				result = mDatabase.update(tableName, values, selection, selectionArgs);
				break;
			
			case ACCOUNTS_FROM_ID:
				// The id, ameba_id and login_flag cases build the same WHERE clauses as delete, so
				// the two must change together.
				selection = new StringBuilder().append(BaseColumns._ID).append(" = '").append(uri.getPathSegments().get(1)).append("' ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.update(TorsanexEntrys.AccountsColumns.TABLE_NAME, values, selection, selectionArgs);
				break;
			
			case ACCOUNTS_FROM_AMEBA_ID:
				selection = new StringBuilder().append(TorsanexEntrys.AccountsColumns.AMEBA_ID).append(" = ? ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.update(TorsanexEntrys.AccountsColumns.TABLE_NAME, values, selection, prependSelectionArg(uri.getPathSegments().get(2), selectionArgs));
				break;
				
			case ACCOUNTS_FROM_LOGIN_FLAG:
				selection = new StringBuilder().append(TorsanexEntrys.AccountsColumns.LOGIN_FLAG).append(" = '").append(uri.getPathSegments().get(2)).append("' ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
				
				result = mDatabase.update(TorsanexEntrys.AccountsColumns.TABLE_NAME, values, selection, selectionArgs);
				break;
	
			case FEEDS:
				tableName = TorsanexEntrys.FeedsColumns.TABLE_NAME;
			
				result = mDatabase.update(tableName, values, selection, selectionArgs);
				break;
			
			case FEEDS_FROM_ID:
				selection = new StringBuilder().append(BaseColumns._ID).append(" = '").append(uri.getPathSegments().get(1)).append("' ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
			
				result = mDatabase.update(TorsanexEntrys.FeedsColumns.TABLE_NAME, values, selection, selectionArgs);
				break;
			
			case FEEDS_FROM_AMEBA_ID:
				selection = new StringBuilder().append(TorsanexEntrys.FeedsColumns.AMEBA_ID).append(" = ? ")
											   .append((!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "")).toString();
			
				result = mDatabase.update(TorsanexEntrys.FeedsColumns.TABLE_NAME, values, selection, prependSelectionArg(uri.getPathSegments().get(2), selectionArgs));
				break;
				
			default:
				throw new IllegalArgumentException(uri.toString());
		}
		
		// Notification uses the request URI and happens even when the count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}
	
	
	
	
	
	/**
	 * SELECT実装
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder sbBuilder = new SQLiteQueryBuilder();
		
		if (uri == null) {
			throw new IllegalArgumentException("");
		}
		
		String tableName = null;
		
		int matchCode = URI_MATCHER.match(uri);
		
		// Every "?" placed through appendWhere must have one entry here in the same order, ahead of
		// the caller's arguments. For example, "feeds/7" gives WHERE _id = ? with {"7"}, while the
		// other cases pass the caller's arguments alone.
		String[] selectionArgsAny = selectionArgs;
		
		switch (matchCode) {
			case ACCOUNTS:
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				sbBuilder.setProjectionMap(TorsanexEntrys.ACCOUNTS_PROJECTION_MAP);
				// With no sort order from the caller, the table's DEFAULT_SORT_ORDER applies;
				// every case repeats this.
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.AccountsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
			
			case ACCOUNTS_FROM_ID:
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				// The account id goes into the WHERE text unquoted and with no placeholder, so
				// selectionArgsAny stays the caller's array.
				sbBuilder.appendWhere(BaseColumns._ID + " = " + uri.getPathSegments().get(1));
				sbBuilder.setProjectionMap(TorsanexEntrys.ACCOUNTS_PROJECTION_MAP);
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.AccountsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
			
			case ACCOUNTS_FROM_AMEBA_ID:
				// This prepend and the appendWhere below form a pair; removing either leaves the
				// arguments and ? marks out of step.
				selectionArgsAny = prependSelectionArg(uri.getPathSegments().get(2), selectionArgs);
				
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				sbBuilder.appendWhere(TorsanexEntrys.AccountsColumns.AMEBA_ID + " = ?");
				sbBuilder.setProjectionMap(TorsanexEntrys.ACCOUNTS_PROJECTION_MAP);
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.AccountsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
				
			case ACCOUNTS_FROM_LOGIN_FLAG:
				// The flag is bound as text, e.g. <table>/login_flag/1 binds "1" ahead of the
				// caller's args.
				selectionArgsAny = prependSelectionArg(uri.getPathSegments().get(2), selectionArgs);
				
				tableName = TorsanexEntrys.AccountsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				sbBuilder.appendWhere(TorsanexEntrys.AccountsColumns.LOGIN_FLAG + " = ?");
				sbBuilder.setProjectionMap(TorsanexEntrys.ACCOUNTS_PROJECTION_MAP);
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.AccountsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
	
			case FEEDS:
				tableName = TorsanexEntrys.FeedsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				sbBuilder.setProjectionMap(TorsanexEntrys.FEEDS_PROJECTION_MAP);
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.FeedsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
			
			case FEEDS_FROM_ID:
				selectionArgsAny = prependSelectionArg(uri.getPathSegments().get(1), selectionArgs);
				
				tableName = TorsanexEntrys.FeedsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				sbBuilder.appendWhere(BaseColumns._ID + " = ?");
				sbBuilder.setProjectionMap(TorsanexEntrys.FEEDS_PROJECTION_MAP);
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.FeedsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
			
			case FEEDS_FROM_AMEBA_ID:
				selectionArgsAny = prependSelectionArg(uri.getPathSegments().get(2), selectionArgs);
				
				tableName = TorsanexEntrys.FeedsColumns.TABLE_NAME;
				sbBuilder.setTables(tableName);
				sbBuilder.appendWhere(TorsanexEntrys.FeedsColumns.AMEBA_ID + " = ?");
				sbBuilder.setProjectionMap(TorsanexEntrys.FEEDS_PROJECTION_MAP);
				sortOrder = TextUtils.isEmpty(sortOrder) ? TorsanexEntrys.FeedsColumns.DEFAULT_SORT_ORDER : sortOrder;
				break;
				
			default:
				throw new IllegalArgumentException(uri.toString());
		}
		
		// Group-by and having are not used; the appendWhere condition and the caller's selection
		// together form the WHERE clause.
		Cursor cursor = sbBuilder.query(
				mDatabase,
				projection,
				selection,
				selectionArgsAny,
				null,
				null,
				sortOrder
		);
		
		// Tying the cursor to the request URI lets notifyChange calls on that URI reach the
		// cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	
	/**
	 * URIから取り出した値を先頭に加えた選択引数を返す
	 */
	private static String[] prependSelectionArg(String value, String[] selectionArgs) {
		// With no caller arguments, the result holds just the URI value. Otherwise a new array of
		// length n + 1 holds the value first, e.g. ("abc", {"t"}) gives {"abc", "t"}, and the
		// caller's array is left untouched.
		if (selectionArgs == null) {
			return new String[]{value};
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = value;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}
}
