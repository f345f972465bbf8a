package com.pritatec.instaflow.DataBase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helpers that build SQL by string concatenation; text values are escaped only by doubling single
 * quotes.
 */
public class DbUitils {
    /**
     *  @param value (String)
     *  @return String - value with single quotes doubled for use inside an SQL string literal, null stays null
     */
    static String escapeSql(String value) {
        // For example O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     *  @param Table (String)
     *  @param rowValues (Map<String, String>)
     *  @return String
     */
    public static String getInsertQuery(String Table, Map<String, String> rowValues) {
        // Every value is quoted as text, and a null value becomes the literal 'null'. _id is
        // skipped so SQLite assigns it. An empty map, or one holding only _id, makes substring(1)
        // throw StringIndexOutOfBoundsException.
        String sqlInsertQuery = "INSERT INTO " + Table;

        String cols = "";
        String values = "";
        for (String column : rowValues.keySet()) {
            if (column.equals("_id")) {
                continue;
            }
            // Columns and values are appended in the same pass, so their order stays aligned
            // whatever the map's iteration order.
            cols += "," + column;
            values += ",'" + escapeSql(rowValues.get(column)) + "'";
        }

        cols = "(" + cols.substring(1) + ")";
        values = "(" + values.substring(1) + ")";
        sqlInsertQuery = sqlInsertQuery + cols + " VALUES " + values;
        return sqlInsertQuery;
    }

    /**
     *  @param cursor (Cursor)
     *  @return Map<String, String> - collect row data by cursor
     */
    public static Map<String, String> collectRow(Cursor cursor) {
        Map<String, String> row = new HashMap<String, String>();
        String[] columns = cursor.getColumnNames();
        for (int n = 0; n < columns.length; n++) {
            String column = columns[n];
            int idx_column = cursor.getColumnIndex(column);

            int type_column = cursor.getType(idx_column);
            Object value = null;
            switch (type_column) {
                case Cursor.FIELD_TYPE_INTEGER:
                    value = cursor.getLong(idx_column);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    value = cursor.getString(idx_column);
                    break;
                default:
                    value = cursor.getString(idx_column);
                    break;
            }
            // NULL columns come back as null and are left out of the map; REAL and BLOB fall
            // through to getString.
            if (value != null) {
                row.put(column, value.toString());
            }
        }
        return row;
    }

    /**
     *  @param columns (array String)
     *  @return String - comma-separated column list, or * when no columns are given
     */
    public static String getSelectColumns(String[] columns) {

        // Null or empty input gives "*"; {"a","b"} gives "a,b".
        String sql_col = "*";
        if (columns != null) {
            if (columns.length > 0) {
                sql_col = "";
                for (String col : columns) {
                    sql_col += "," + col;
                }
                sql_col = sql_col.substring(1);
            }
        }
        return sql_col;
    }

    /**
     * Reads all rows of a table (optionally filtered by a WHERE clause) as column-to-value maps.
     */
    public static List<Map<String, String>> getTable(SQLiteDatabase Db, String table, String where, String... columns) {
        List<Map<String, String>> rows = new LinkedList<Map<String, String>>();
        /**
         prepare collect columns
         */
        String sql_col = getSelectColumns(columns);
        /**
         query
         */
        String sql = "SELECT " + sql_col + " FROM  " + table;

        // where is appended verbatim, so callers must escape any values inside it.
        if (null != where && !where.isEmpty()) {
            sql += " WHERE " + where;
        }

        Cursor cursor = null;
        try {
            // A failed query yields null and an empty list; finally closes the cursor even if
            // reading a row throws.
            cursor = dbQuery(Db, sql);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Map<String, String> row = collectRow(cursor);
                    rows.add(row);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * @param dbi   соединени ЕДБ
     * @param sql   Sql за изпълнение
     * @return Object Cursor
     */
    public static Cursor dbQuery(SQLiteDatabase dbi, String sql) {
        // SQLite and state errors are printed, not thrown; callers get null and must check for it.
        Cursor cur = null;
        try {
            cur = dbi.rawQuery(sql, null);
        } catch (IllegalStateException ISE) {
            ISE.printStackTrace();
        } catch (SQLiteException SE) {
            SE.printStackTrace();
        }
        return cur;
    }
}
