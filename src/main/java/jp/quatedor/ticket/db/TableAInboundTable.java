/*
 * Stores TableA models in table_a as a JSON column, with copies of the display order and end date
 * in separate columns and the row _id taken from the numeric item id. On read, only the JSON
 * rebuilds the model. It uses the same table name and columns as TableATable, but it recreates the
 * table for databases older than version 18.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.model.TableA;

public class TableAInboundTable extends AbstractTable<TableA> {

    public static final String TABLE_NAME = "table_a";

    private static final String COL_TABLE_A_JSON = "table_a_json";
    private static final String COL_TABLE_A_LIST_INDEX = "table_a_list_index";
    private static final String COL_TABLE_A_END_DATE = "table_a_end_date";
    private static final int IDX_TABLE_A_JSON = 2;
    private static final int IDX_TABLE_A_END_DATE = 4;

    public TableAInboundTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(TableA item) {
        ContentValues values = new ContentValues();
        // Long.parseLong throws NumberFormatException on a non-numeric item id, so item ids must
        // be decimal strings; an item id of "42" becomes _id 42.
        values.put("_id", Long.parseLong(item.getItemId()));
        values.put("item_id", item.getItemId());
        values.put(COL_TABLE_A_JSON, item.toJson());
        values.put(COL_TABLE_A_LIST_INDEX, item.getDisplayOrder());
        values.put(COL_TABLE_A_END_DATE, item.getEndDate());
        return values;
    }


    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_TABLE_A_JSON, "TEXT");
        columns.put(COL_TABLE_A_LIST_INDEX, "INTEGER");
        // Rows written without an end date get 0 in this column.
        columns.put(COL_TABLE_A_END_DATE, "INTEGER DEFAULT 0");
        return columns;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The threshold here is version 18, while TableATable uses 14 for the same table name.
        if (oldVersion < 18) {
            onCreate(db);
        }
    }


    @Override
    public TableA createModel(Cursor cursor) {
        // Only the JSON column is parsed; the model is then passed through the TableA copy
        // constructor.
        TableA item = TableA.fromJson(cursor.getString(IDX_TABLE_A_JSON));
        long id = cursor.getLong(0);
        long endDate = cursor.getLong(IDX_TABLE_A_END_DATE);
        return new TableA(item);
    }


}
