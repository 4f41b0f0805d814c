/*
 * Converts between Java values and SQLite storage. The bind methods push Java objects into
 * numbered SQLiteStatement parameters according to their runtime type, and the getters read cursor
 * columns back as boolean or Date. bindObjectList delegates to bindObjectArray, which hands each
 * element to bindObject, so all binding follows one type mapping. Booleans are stored as 0/1
 * integers and dates as epoch milliseconds, and getBoolean and getDate reverse exactly those
 * encodings.
 */
package jp.torsanex.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/**
 * DBUtilityクラス.
 */
public class DBUtility {

    /**
     * コンストラクタ.
     */
    private DBUtility() {

    }

    /**
     * インクエリ用パラメータバインド用ユーティリティメソッド.
     * 
     * 引数のObjectを、型に応じてSQLiteStatementにsetします.
     * 
     * @param statement
     *            SQLiteStatementクラス
     * @param index
     *            パラメータ位置
     * @param object
     *            バインドオブジェクト
     */
    public static void bindObject(SQLiteStatement statement, final int index, final Object object) {
        // The type checks run in order and the first match wins. Null is tested first so the later
        // instanceof tests and the final toString never see it. Types not listed, such as Short,
        // Byte or BigDecimal, match none of the numeric branches and are bound as strings by the
        // last branch.
        if (object == null) {
            // null
            statement.bindNull(index);

        } else if (object instanceof String) {
            // 文字列→文字列としてバインド
            statement.bindString(index, (String) object);

        } else if (object instanceof Integer || object instanceof Long) {
            // 整数→数値としてバインド
            statement.bindLong(index, ((Number) object).longValue());

        } else if (object instanceof Float || object instanceof Double) {
            // 浮動小数点→doubleとしてバインド
            statement.bindDouble(index, ((Number) object).doubleValue());

        } else if (object instanceof Boolean) {
            // ブール値→数値としてバインド
            boolean boolValue = (Boolean) object;
            // True is stored as 1 and false as 0, the same encoding that intAsBoolean and
            // booleanAsInt use.
            if (boolValue) {
                statement.bindLong(index, 1);
            } else {
                statement.bindLong(index, 0);
            }
        } else if (object instanceof Date) {
            // 日付→数値としてバインド
            statement.bindLong(index, ((Date) object).getTime());
        } else if (object instanceof byte[]) {
            // バイナリ系→BLOBとしてバインド
            statement.bindBlob(index, (byte[]) object);
        } else {
            // 仕様以外→文字列としてバインド
            statement.bindString(index, object.toString());

        }
    }

    /**
     * インクエリ用パラメータバインド用ユーティリティメソッド.
     * 
     * 引数のObject配列を、SQLiteStatementにsetします.
     * 
     * @param statement
     *            SQLiteStatementクラス
     * @param objectArray
     *            バインドオブジェクト
     */
    public static void bindObjectArray(SQLiteStatement statement, final Object[] objectArray) {
        int size = objectArray.length;
        // SQLite parameters are 1-based, so element 0 binds to parameter 1; for example {"a", 5}
        // binds "a" to ?1 and 5 to ?2. An empty array binds nothing, and a null array throws
        // NullPointerException at length.
        for (int index = 0; index < size; index++) {
            Object object = objectArray[index];
            bindObject(statement, index + 1, object);
        }
    }

    /**
     * インクエリ用パラメータバインド用ユーティリティメソッド.
     * 
     * 引数のObjectリストを、SQLiteStatementにsetします.
     * 
     * @param statement
     *            SQLiteStatementクラス
     * @param objectList
     *            バインドオブジェクトリスト.
     */
    public static void bindObjectList(SQLiteStatement statement, final List<Object> objectList) {
        // Copies the list into an array so lists and arrays share one binding path and the same
        // 1-based numbering.
        bindObjectArray(statement, objectList.toArray(new Object[0]));
    }

    /**
     * ブール値取得.
     * 
     * カーソルからブール値を取得します.
     * 
     * @param cursor
     *            カーソル
     * @param index
     *            インデックス
     * @return ブール値
     */
    public static boolean getBoolean(Cursor cursor, final int index) {
        // Any nonzero stored integer reads as true, matching intAsBoolean.
        return intAsBoolean(cursor.getInt(index));
    }

    /**
     * 日付取得.
     * 
     * カーソルから日付を取得します.
     * 
     * @param cursor
     *            カーソル
     * @param index
     *            インデックス
     * @return 日付
     */
    public static Date getDate(Cursor cursor, final int index) {
        Date result = null;
        // The string read serves only as a NULL test, so a NULL column yields a null Date rather
        // than the epoch. Any stored value is then reread as epoch milliseconds, which is how
        // bindObject writes Date values.
        if (cursor.getString(index) != null) {
            result = new Date(cursor.getLong(index));
        }

        return result;
    }

    /**
     * boolean値に変換.
     * 
     * @param flag
     *            int値
     * @return boolean値
     */
    public static boolean intAsBoolean(final int flag) {
        boolean ret = false;
        // Only 0 maps to false; for example 1, 2 and -1 all map to true.
        if (flag != 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * int値に変換.
     * 
     * @param flag
     *            boolean値
     * @return int値
     */
    public static int booleanAsInt(final boolean flag) {
        int ret = 0;
        // Gives 1 for true and 0 for false, the values getBoolean reads back.
        if (flag) {
            ret = 1;
        }
        return ret;
    }
}
