/*
 * Stores TableA models in ticket_list_inbound as JSON plus list index and end date columns, with
 * _id set from the numeric item id. On read, the model is rebuilt only from the JSON column. The
 * table is recreated for databases older than version 18, through the base onCreate.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.model.TableA;

public class TicketListInboundTable extends AbstractTable<TableA> {

    public static final String TABLE_NAME = "ticket_list_inbound";

    private static final String COL_TABLE_A_JSON = "table_a_json";
    private static final String COL_TABLE_A_LIST_INDEX = "table_a_list_index";
    private static final String COL_TABLE_A_END_DATE = "table_a_end_date";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";
    /**
     * Index 2 is the JSON column, which follows the record id and item id and is the first entry
     * in getColumnInfo.
     */
    private static final int IDX_TABLE_A_JSON = 2;
    private static final int IDX_TABLE_A_LIST_INDEX = 3;
    private static final int IDX_TABLE_A_END_DATE = 4;
    private static final int IDX_CREATED_AT = 5;
    private static final int IDX_UPDATED_AT = 6;
    private static final int IDX_DELETED_AT = 7;

    public TicketListInboundTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(TableA item) {
        ContentValues values = new ContentValues();
        // A non-numeric item id makes Long.parseLong throw NumberFormatException before anything
        // is written; "7" gives _id 7.
        values.put("_id", Long.parseLong(item.getItemId()));
        values.put("item_id", item.getItemId());
        values.put(COL_TABLE_A_JSON, item.toJson());
        // The model's display order goes into the list index column.
        values.put(COL_TABLE_A_LIST_INDEX, item.getDisplayOrder());
        values.put(COL_TABLE_A_END_DATE, item.getEndDate());
        return values;
    }


    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_TABLE_A_JSON, "TEXT");
        columns.put(COL_TABLE_A_LIST_INDEX, "INTEGER");
        // A missing end date is stored as 0.
        columns.put(COL_TABLE_A_END_DATE, "INTEGER DEFAULT 0");
        return columns;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases older than version 18 get the base onCreate for this table.
        if (oldVersion < 18) {
            onCreate(db);
        }
    }


    @Override
    public TableA createModel(Cursor cursor) {
        // Parses the stored JSON and copies the result into a new TableA; the model takes nothing
        // from the list index or end date columns.
        TableA item = TableA.fromJson(cursor.getString(IDX_TABLE_A_JSON));
        long id = cursor.getLong(0);
        long endDate = cursor.getLong(IDX_TABLE_A_END_DATE);
        return new TableA(item);
    }


}
