/*
 * Stores links between a configuration id and a stamp group id in app_stamp_group_relations, each
 * link with created, updated and deleted times. Rows are read back by position;
 * getByConfigurationId fetches the links of one configuration, and getNumByStampGroupId counts how
 * many rows point to one stamp group. Saving a batch first deletes every stored link of each
 * configuration in the batch and then runs the inherited save, so a batch replaces a
 * configuration's full set of links.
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
import jp.quatedor.ticket.model.StampGroupRelations;

public class StampGroupRelationsTable extends AbstractTable<StampGroupRelations> {

    public static final String TABLE_NAME = "app_stamp_group_relations";

    private static final String COL_CONFIGURATION_ID = "configuration_id";
    private static final String COL_STAMP_GROUP_ID = "stamp_group_id";
    private static final String COL_CREATED_AT = "created_at";
    private static final String COL_UPDATED_AT = "updated_at";
    private static final String COL_DELETED_AT = "deleted_at";

    /**
     * Positions follow getColumnInfo's insertion order after the two leading columns; createModel
     * reads column 0 as a long and skips column 1.
     */
    private static final int IDX_CONFIGURATION_ID = 2;
    private static final int IDX_STAMP_GROUP_ID = 3;
    private static final int IDX_CREATED_AT = 4;
    private static final int IDX_UPDATED_AT = 5;
    private static final int IDX_DELETED_AT = 6;

    public StampGroupRelationsTable() {
        super(TABLE_NAME);
    }
    @Override
    protected ContentValues createContentValues(StampGroupRelations model) {
        ContentValues values = new ContentValues();
        values.put("item_id", model.getItemId());
        values.put(COL_CONFIGURATION_ID, model.getConfigurationId());
        values.put(COL_STAMP_GROUP_ID, model.getStampGroupId());
        values.put(COL_CREATED_AT, model.getCreatedAt());
        values.put(COL_UPDATED_AT, model.getUpdatedAt());
        values.put(COL_DELETED_AT, model.getDeletedAt());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
        columnInfo.put(StampGroupRelationsTable.COL_CONFIGURATION_ID, "INTEGER");
        columnInfo.put(StampGroupRelationsTable.COL_STAMP_GROUP_ID, "INTEGER");
        columnInfo.put(StampGroupRelationsTable.COL_CREATED_AT, "INTEGER");
        columnInfo.put(StampGroupRelationsTable.COL_UPDATED_AT, "INTEGER");
        columnInfo.put(StampGroupRelationsTable.COL_DELETED_AT, "INTEGER");
        return columnInfo;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            onCreate(db);
        }
    }

    @Override
    public StampGroupRelations createModel(Cursor c) {
        return new StampGroupRelations(
                c.getLong(0),
                c.getLong(IDX_CONFIGURATION_ID),
                c.getLong(IDX_STAMP_GROUP_ID),
                c.getLong(IDX_CREATED_AT),
                c.getLong(IDX_UPDATED_AT),
                c.getLong(IDX_DELETED_AT)
        );
    }

    /**
     * The numeric id is turned into its decimal text and bound to the placeholder.
     */
    public List<StampGroupRelations> getByConfigurationId(Context context, long configurationId) {
        String target = COL_CONFIGURATION_ID + " = ?";
        return get(context, target, new String[]{String.valueOf(configurationId)});
    }

    @Override
    public void saveWithRollback(Context context, SQLiteDatabase db, List<StampGroupRelations> models) {
        // Because the delete comes before the save, a stamp group dropped from a configuration's
        // links disappears from the table, while configurations not in the batch are untouched.
        deleteByConfigurationId(db, models);
        super.saveWithRollback(context, db, models);
    }

    /**
     * Counts rows through DatabaseUtils.queryNumEntries on the given database; for example, two
     * configurations linking group "7" give 2. The method is package-private, so only code in
     * jp.quatedor.ticket.db can call it.
     */
    long getNumByStampGroupId(Context context, SQLiteDatabase db, String id) {
        // "= NULL" never matches a row
        if (id == null) return 0;
        String where = COL_STAMP_GROUP_ID + " = ?";
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME, where, new String[]{id});
    }

    /**
     * 削除
     *
     * @param db      DB
     * @param models 保存データ
     */
    private void deleteByConfigurationId(SQLiteDatabase db, List<StampGroupRelations> models) {
        // A null database, null list or empty list returns before any SQL is built.
        if (db == null || models == null || models.size() < 1) return;
        List<Long> ids = new ArrayList<>();

        int len = models.size();
        for (int i = 0; i < len; i++) {
            ids.add(models.get(i).getConfigurationId());
        }

        // Configuration ids are joined into the IN list; for example, a batch of three links for
        // configuration 12 gives "DELETE FROM app_stamp_group_relations WHERE configuration_id IN
        // (12, 12, 12);".
        String sql = String.format(
                "DELETE FROM %s WHERE %s IN (%s);",
                TABLE_NAME, COL_CONFIGURATION_ID, TextUtils.join(", ", ids)
        );

        db.execSQL(sql);
    }
}
