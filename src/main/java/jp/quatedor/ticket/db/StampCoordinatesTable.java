/*
 * Stores stamp coordinates in app_stamp_coordinates, each an x/y pair tied to a stamp group id
 * with created, updated and deleted times. Rows are read back by position into StampCoordinates,
 * and getByStampGroupId fetches one group through a bound parameter. Saving a batch first deletes
 * every stored row of each group in the batch and then runs the inherited save, so a batch
 * replaces whole groups rather than merging into them.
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
import jp.quatedor.ticket.model.StampCoordinates;

public class StampCoordinatesTable extends AbstractTable<StampCoordinates> {

    public static final String TABLE_NAME = "app_stamp_coordinates";

    private static final String COL_STAMP_GROUP_ID = "stamp_group_id";
    private static final String COL_X = "x";
    private static final String COL_Y = "y";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";

    /**
     * Positions follow getColumnInfo's insertion order after the two leading columns; createModel
     * does not read column 1.
     */
    private static final int IDX_STAMP_GROUP_ID = 2;
    private static final int IDX_X = 3;
    private static final int IDX_Y = 4;
    private static final int IDX_CREATED_AT = 5;
    private static final int IDX_UPDATED_AT = 6;
    private static final int IDX_DELETED_AT = 7;

    public StampCoordinatesTable() {
        super(TABLE_NAME);
    }
    @Override
    protected ContentValues createContentValues(StampCoordinates model) {
        ContentValues values = new ContentValues();
        values.put("item_id", model.getItemId());
        values.put(COL_STAMP_GROUP_ID, model.getStampGroupId());
        values.put(COL_X, model.getX());
        values.put(COL_Y, model.getY());
        values.put(COL_CREATED_AT, model.getCreatedAt());
        values.put(COL_UPDATED_AT, model.getUpdatedAt());
        values.put(COL_DELETED_AT, model.getDeletedAt());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        // x and y are REAL and read back as float; the three times are INTEGER and read back as
        // long.
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
        columnInfo.put(StampCoordinatesTable.COL_STAMP_GROUP_ID, "INTEGER");
        columnInfo.put(StampCoordinatesTable.COL_X, "REAL");
        columnInfo.put(StampCoordinatesTable.COL_Y, "REAL");
        columnInfo.put(StampCoordinatesTable.COL_CREATED_AT, "INTEGER");
        columnInfo.put(StampCoordinatesTable.COL_UPDATED_AT, "INTEGER");
        columnInfo.put(StampCoordinatesTable.COL_DELETED_AT, "INTEGER");
        return columnInfo;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    @Override
    public StampCoordinates createModel(Cursor c) {
        return new StampCoordinates(
                c.getLong(0),
                c.getLong(IDX_STAMP_GROUP_ID),
                c.getFloat(IDX_X),
                c.getFloat(IDX_Y),
                c.getLong(IDX_CREATED_AT),
                c.getLong(IDX_UPDATED_AT),
                c.getLong(IDX_DELETED_AT)
        );
    }

    /**
     * The group id arrives as a string and is bound to the ? placeholder, not written into the SQL
     * text.
     */
    public List<StampCoordinates> getByStampGroupId(Context context, String stampGroupId) {
        String target = COL_STAMP_GROUP_ID + " = ?";
        return get(context, target, new String[]{stampGroupId});
    }

    @Override
    public void saveWithRollback(Context context, SQLiteDatabase db, List<StampCoordinates> models) {
        // Order matters here: old rows for these groups go first, so the save that follows leaves
        // only the batch's coordinates for each group, while a group absent from the batch keeps
        // its rows.
        deleteByStampGroupId(db, models);
        super.saveWithRollback(context, db, models);
    }

    /**
     * 削除
     *
     * @param db      DB
     * @param models 保存データ
     */
    private void deleteByStampGroupId(SQLiteDatabase db, List<StampCoordinates> models) {
        // A null database, or a null or empty list, deletes nothing, and the inherited save still
        // runs afterwards.
        if (db == null || models == null || models.size() < 1) return;
        List<Long> groupIds = new ArrayList<>();

        int len = models.size();
        for (int i = 0; i < len; i++) {
            groupIds.add(models.get(i).getStampGroupId());
        }

        // Group ids from the batch are joined into the IN list; for example, ids 5, 5 and 7 give
        // "DELETE FROM app_stamp_coordinates WHERE stamp_group_id IN (5, 5, 7);", and the repeated
        // 5 only matches the same rows again.
        String sql = String.format(
                "DELETE FROM %s WHERE %s IN (%s);",
                TABLE_NAME, COL_STAMP_GROUP_ID, TextUtils.join(", ", groupIds)
        );

        db.execSQL(sql);
    }
}
