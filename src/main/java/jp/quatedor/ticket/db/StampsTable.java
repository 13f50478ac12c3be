/*
 * Stores Stamps rows in app_stamps on top of AbstractTable and keeps two copies of each stamp's
 * image state. A save writes the server image URL and timestamp, while the local URL and timestamp
 * are written only by updateAsLatestStampImage. getBgUpdateRequired returns the rows where the two
 * copies differ. A caller fetches the image and then calls updateAsLatestStampImage, which takes
 * that row out of the next result. Saving runs the base saveWithRollback and then deletes stamps
 * that no StampRelationsTable row refers to.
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
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.model.StampGroups;
import jp.quatedor.ticket.model.StampRelations;
import jp.quatedor.ticket.model.Stamps;

public class StampsTable extends AbstractTable<Stamps> {

    public static final String TABLE_NAME = "app_stamps";

    private static final String COL_STAMP_GROUP_ID = "stamp_group_id";
    private static final String COL_STAMP_IMAGE_URL = "stamp_image_url";
    private static final String COL_LOCAL_STAMP_IMAGE_URL = "local_stamp_image_url";
    private static final String COL_STAMP_IMAGE_UPDATED_AT = "stamp_image_updated_at";
    private static final String COL_LOCAL_STAMP_IMAGE_UPDATED_AT = "local_stamp_image_updated_at";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";
    /**
     * The indexes start at 2 and follow the order of getColumnInfo, local columns included, so
     * inserting a column there shifts every index after it.
     */
    private static final int IDX_STAMP_GROUP_ID = 2;
    private static final int IDX_STAMP_IMAGE_URL = 3;
    private static final int IDX_LOCAL_STAMP_IMAGE_URL = 4;
    private static final int IDX_STAMP_IMAGE_UPDATED_AT = 5;
    private static final int IDX_LOCAL_STAMP_IMAGE_UPDATED_AT = 6;
    private static final int IDX_CREATED_AT = 7;
    private static final int IDX_UPDATED_AT = 8;
    private static final int IDX_DELETED_AT = 9;

    public StampsTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(Stamps item) {
        ContentValues values = new ContentValues();
        // The local URL and local timestamp are not put here, so a save never carries them. A
        // freshly inserted row takes the column defaults of an empty string and 0.
        values.put("item_id", item.getItemId());
        values.put(COL_STAMP_GROUP_ID, item.getStampGroupId());
        values.put(COL_STAMP_IMAGE_URL, item.getStampImageUrl());
        values.put(COL_STAMP_IMAGE_UPDATED_AT, item.getStampImageUpdatedAt());
        values.put(COL_CREATED_AT, item.getCreatedAt());
        values.put(COL_UPDATED_AT, item.getUpdatedAt());
        values.put(COL_DELETED_AT, item.getDeletedAt());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put(COL_STAMP_GROUP_ID, "INTEGER");
        columns.put(COL_STAMP_IMAGE_URL, "TEXT");
        // The empty-string and 0 defaults make a new row differ from its server values, so
        // getBgUpdateRequired picks it up.
        columns.put(COL_LOCAL_STAMP_IMAGE_URL, "TEXT DEFAULT ''");
        columns.put(COL_STAMP_IMAGE_UPDATED_AT, "INTEGER");
        columns.put(COL_LOCAL_STAMP_IMAGE_UPDATED_AT, "INTEGER DEFAULT 0");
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
    public Stamps createModel(Cursor cursor) {
        return new Stamps(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getInt(IDX_STAMP_GROUP_ID),
                cursor.getString(IDX_STAMP_IMAGE_URL),
                cursor.getString(IDX_LOCAL_STAMP_IMAGE_URL),
                cursor.getLong(IDX_STAMP_IMAGE_UPDATED_AT),
                cursor.getLong(IDX_LOCAL_STAMP_IMAGE_UPDATED_AT),
                cursor.getLong(IDX_CREATED_AT),
                cursor.getLong(IDX_UPDATED_AT),
                cursor.getLong(IDX_DELETED_AT)
        );
    }

    // Stamps whose image changed since it was last stored locally.
    public List<Stamps> getBgUpdateRequired(Context context) {
        // Compares two columns of the same row, so no arguments are bound. A stamp with
        // stamp_image_updated_at 200 and local timestamp 150 is returned, and so is one whose URL
        // differs from the stored local URL, such as a new row whose local URL is still empty.
        String where = COL_STAMP_IMAGE_UPDATED_AT + " > " + COL_LOCAL_STAMP_IMAGE_UPDATED_AT +
                " OR " +  COL_STAMP_IMAGE_URL + " != " + COL_LOCAL_STAMP_IMAGE_URL;
        return get(context, where, null);
    }

    public void updateAsLatestStampImage(Context context, Stamps stamp) {
        // Writes through the shared DBOpenHelper's writable database rather than a handle passed
        // in by the caller.
        DBOpenHelper db = DBOpenHelper.getInstance(context);
        ContentValues values = new ContentValues();
        values.put(COL_LOCAL_STAMP_IMAGE_URL, stamp.getStampImageUrl());
        values.put(COL_LOCAL_STAMP_IMAGE_UPDATED_AT, stamp.getStampImageUpdatedAt());
        // Matches on item_id, so every row with this item id receives the local copies.
        String where = "item_id = ?";
        String[] whereArgs = new String[]{stamp.getItemId()};
        db.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
    }

    public List<Stamps> getByStampId(Context context, StampRelations relations) {
        // Relations refer to stamps by item_id, so the relation's stamp id is compared to that
        // column.
        return get(context, "item_id = ?", new String[]{String.valueOf(relations.getStampId())});
    }

    public List<Stamps> getByStampGroupId(Context context, StampGroups stampGroup) {
        // The stamp group id is bound as a string against the stamp_group_id column.
        return get(context, COL_STAMP_GROUP_ID + " = ?", new String[]{stampGroup.getStampGroupId()});
    }


    @Override
    public void saveWithRollback(Context context, SQLiteDatabase db, List<Stamps> items) {
        super.saveWithRollback(context, db, items);
        // Pruning runs after the save, so newly written stamps are checked against the current
        // relations.
        deleteNoRelations(context, db);
    }

    // Removes stamps that no relation refers to any more.
    private void deleteNoRelations(Context context, SQLiteDatabase db) {
        List<Stamps> stamps = get(context);
        StampRelationsTable stampRelationsTable = new StampRelationsTable();
        List<Long> ids = new ArrayList<>();
        for (Stamps stamp : stamps) {
            // The relation count uses the stamp id on the same handle, and a stamp with a count of
            // 0 is deleted by its record id, the _id column.
            if (stampRelationsTable.getNumByStampId(context, db, stamp.getStampId()) == 0) {
                ids.add(stamp.getRecordId());
            }
        }

        String sql = String.format("DELETE FROM %s WHERE %s IN (%s);",
                TABLE_NAME, "_id", TextUtils.join(", ", ids));

        db.execSQL(sql);

    }

}
