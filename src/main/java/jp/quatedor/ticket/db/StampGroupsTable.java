/*
 * Maps StampGroups models to rows of app_stamp_groups on top of AbstractTable. The base class
 * handles the table plumbing, while this class supplies the column list, the conversions between
 * rows and models, and the upgrade rule. getByConfigurationId turns a list of StampGroupRelations
 * into an IN query on item_id. Saving runs the base saveWithRollback first and then deletes every
 * group for which StampGroupRelationsTable counts no relation, all on the handle the caller passed
 * in.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.model.StampGroupRelations;
import jp.quatedor.ticket.model.StampGroups;

public class StampGroupsTable extends AbstractTable<StampGroups> {

    public static final String TABLE_NAME = "app_stamp_groups";

    private static final String COL_THRESHOLD = "threshold";
    private static final String COL_PASSCODE = "passcode";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";
    /**
     * The IDX constants count up from 2 in the same order that getColumnInfo lists its columns.
     * createModel reads cursor columns 0 and 1 as the record id and the item id, so keep the map
     * and these numbers in step.
     */
    private static final int IDX_THRESHOLD = 2;
    private static final int IDX_PASSCODE = 3;
    private static final int IDX_CREATED_AT = 4;
    private static final int IDX_UPDATED_AT = 5;
    private static final int IDX_DELETED_AT = 6;

    public StampGroupsTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(StampGroups item) {
        ContentValues values = new ContentValues();
        // item_id is written here rather than declared in getColumnInfo, and getByConfigurationId
        // matches the relations' stamp group ids against it.
        values.put("item_id", item.getItemId());
        values.put(COL_THRESHOLD, item.getThreshold());
        values.put(COL_PASSCODE, item.getPasscode());
        values.put(COL_CREATED_AT, item.getCreatedAt());
        values.put(COL_UPDATED_AT, item.getUpdatedAt());
        values.put(COL_DELETED_AT, item.getDeletedAt());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_THRESHOLD, "REAL");
        columns.put(COL_PASSCODE, "TEXT");
        columns.put(COL_CREATED_AT, "INTEGER");
        columns.put(COL_UPDATED_AT, "INTEGER");
        columns.put(COL_DELETED_AT, "INTEGER");
        return columns;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For databases older than version 10 the base onCreate runs for this table; any later
        // upgrade leaves the table as it is.
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    @Override
    public StampGroups createModel(Cursor cursor) {
        return new StampGroups(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getFloat(IDX_THRESHOLD),
                cursor.getString(IDX_PASSCODE),
                cursor.getLong(IDX_CREATED_AT),
                cursor.getLong(IDX_UPDATED_AT),
                cursor.getLong(IDX_DELETED_AT)
        );
    }

    public List<StampGroups> getByConfigurationId(Context context, List<StampGroupRelations> relations) {

        // A null list yields null rather than an empty list, so callers must check for it.
        if (relations == null) return null;

        int size = relations.size();
        String where = "";
        String[] whereArgs = new String[size];
        // Adds one placeholder per relation and binds the ids as arguments: three relations with
        // group ids 4, 7 and 9 give item_id IN (?,?,?) with arguments "4", "7" and "9".
        for (int i=0; i < size; i++) {
            where += "?" + (i < size - 1 ? "," : "");
            whereArgs[i] = String.valueOf(relations.get(i).getStampGroupId());
        }
        where = String.format("item_id IN (%s)", where);
        return get(context, where, whereArgs);
    }


    @Override
    public void saveWithRollback(Context context, SQLiteDatabase db, List<StampGroups> items) {
        super.saveWithRollback(context, db, items);
        // Pruning runs after the save, so the groups just written are checked against the current
        // relations through the same handle.
        deleteNoRelations(context, db);
    }

    // Removes stamp groups that no relation refers to any more.
    private void deleteNoRelations(Context context, SQLiteDatabase db) {

        List<StampGroups> stampGroups = get(context);
        StampGroupRelationsTable stampGroupRelationsTable = new StampGroupRelationsTable();
        List<Long> ids = new ArrayList<>();
        for (StampGroups stampGroup : stampGroups) {
            // A group is matched to relations by its stamp group id, but it is deleted by its
            // record id, which is the _id column.
            if (stampGroupRelationsTable.getNumByStampGroupId(context, db, stampGroup.getStampGroupId()) == 0) {
                ids.add(stampGroup.getRecordId());
            }
        }

        String sql = String.format("DELETE FROM %s WHERE %s IN (%s);",
                TABLE_NAME, "_id", TextUtils.join(", ", ids));

        db.execSQL(sql);

    }

}
