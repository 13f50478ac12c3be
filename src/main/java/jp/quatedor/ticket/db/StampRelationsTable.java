/*
 * Stores StampRelations rows in app_stamp_relations on top of AbstractTable, each row linking a
 * tkid to a stamp id. A save replaces rather than merges: rows whose tkid appears in the incoming
 * list are deleted before the base saveWithRollback writes the list. StampsTable calls
 * getNumByStampId with its own handle to find stamps that no relation points at any more.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.model.StampRelations;

public class StampRelationsTable extends AbstractTable<StampRelations> {

    public static final String TABLE_NAME = "app_stamp_relations";

    private static final String COL_TKID = "tkid";
    private static final String COL_STAMP_ID = "stamp_id";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";
    /**
     * The indexes start at 2 and follow the order of getColumnInfo.
     */
    private static final int IDX_TKID = 2;
    private static final int IDX_STAMP_ID = 3;
    private static final int IDX_CREATED_AT = 4;
    private static final int IDX_UPDATED_AT = 5;
    private static final int IDX_DELETED_AT = 6;

    public StampRelationsTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(StampRelations item) {
        ContentValues values = new ContentValues();
        values.put("item_id", item.getItemId());
        values.put(COL_TKID, item.getTkid());
        values.put(COL_STAMP_ID, item.getStampId());
        values.put(COL_CREATED_AT, item.getCreatedAt());
        values.put(COL_UPDATED_AT, item.getUpdatedAt());
        values.put(COL_DELETED_AT, item.getDeletedAt());
        return values;
    }


    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_TKID, "INTEGER");
        columns.put(COL_STAMP_ID, "INTEGER");
        columns.put(COL_CREATED_AT, "INTEGER");
        columns.put(COL_UPDATED_AT, "INTEGER");
        columns.put(COL_DELETED_AT, "INTEGER");
        return columns;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    @Override
    public StampRelations createModel(Cursor cursor) {
        // Column 0 gives the record id; column 1 is not read, and the five listed columns fill the
        // rest of the model.
        return new StampRelations(
                cursor.getLong(0),
                cursor.getLong(IDX_TKID),
                cursor.getLong(IDX_STAMP_ID),
                cursor.getLong(IDX_CREATED_AT),
                cursor.getLong(IDX_UPDATED_AT),
                cursor.getLong(IDX_DELETED_AT)
        );
    }


    public List<StampRelations> getByTkid(Context context, String tkid) {
        // The tkid is bound as a string argument against the INTEGER tkid column.
        return get(context, COL_TKID + " = ?", new String[]{tkid});
    }


    @Override
    public void saveWithRollback(Context context, SQLiteDatabase db, List<StampRelations> items) {
        // Deleting first makes the saved list the full set for each tkid. With (tkid 5, stamp 1)
        // and (tkid 5, stamp 2) stored, saving only (tkid 5, stamp 3) leaves that single row for
        // tkid 5.
        deleteByConfigurationId(db, items);
        super.saveWithRollback(context, db, items);
    }


    /**
     * Counts through DatabaseUtils.queryNumEntries on the passed handle, so it sees rows written
     * through that same handle.
     */
    long getNumByStampId(Context context, SQLiteDatabase db, String stampId) {
        String where  = COL_STAMP_ID + " = ?";
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME, where, new String[]{stampId});
    }

    // Clears existing relations for the tkids about to be saved.
    private void deleteByConfigurationId(SQLiteDatabase db, List<StampRelations> stampRelations) {

        // A null handle, a null list or an empty list deletes nothing.
        if (db == null || stampRelations == null || stampRelations.size() < 1) {
            return;
        }

        List<Long> ids = new ArrayList<>();
        int size = stampRelations.size();
        for (int i = 0; i < size; i++) {
            // A tkid shared by several items is added once per item, and the tkids go straight
            // into the SQL text: items with tkids 5, 5 and 8 give DELETE FROM app_stamp_relations
            // WHERE tkid IN (5, 5, 8).
            ids.add(stampRelations.get(i).getTkid());
        }
        String sql = String.format("DELETE FROM %s WHERE %s IN (%s);",
                TABLE_NAME, COL_TKID, TextUtils.join(", ", ids));

        db.execSQL(sql);
    }

}
