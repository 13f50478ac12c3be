/*
 * Base class for each SQLite table. A subclass supplies its extra columns, a cursor-to-model
 * mapping and a model-to-values mapping. onCreate always puts _id and item_id ahead of the
 * subclass columns, which fixes the cursor indexes that subclasses use. Writes go to the shared
 * writable database from DBOpenHelper. Reads go through the content resolver at the table's
 * provider URI, and after a write the same URI is notified so that loaders and observers refresh.
 */
package jp.quatedor.ticket.db.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.model.AbstractModel;

public abstract class AbstractTable<D extends AbstractModel> {

    private static final String FORMAT_SQL_CREATE_COLUMN = "%s %s,";
    private static final String FORMAT_SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s (%s);";
    /**
     * For example, addColumn(db, "status", "INTEGER", 0) on view_ticket_info runs "alter table
     * view_ticket_info add status INTEGER default '0'"; the default is always written as a quoted
     * literal.
     */
    private static final String FORMAT_ADD_NEW_COLUMN = "alter table %s add %s %s default '%s'";
    private static final String FORMAT_DROP_TABLE =  "drop table %s";
    /**
     * Sets the AUTOINCREMENT counter that SQLite keeps in sqlite_sequence back to zero, so the
     * next _id starts again at 1.
     */
    private static final String FORMAT_QUERY_RESET_AI = "update sqlite_sequence set seq=0 where name='%s'";

    protected static final String COL_ID = "_id";
    private static final String COLUMNINFO_ID = "INTEGER PRIMARY KEY AUTOINCREMENT";
    protected static final String COL_ITEM_ID = "item_id";
    /**
     * The UNIQUE constraint on item_id is what lets the CONFLICT_REPLACE inserts overwrite an
     * existing record instead of adding a duplicate.
     */
    private static final String COLUMNINFO_ITEM_ID = "TEXT UNIQUE NOT NULL";
    protected static final String
            COLUMNINFO_BOOLEAN = "BOOLEAN",
            COLUMNINFO_INTEGER = "INTEGER",
            COLUMNINFO_REAL = "REAL",
            COLUMNINFO_TEXT = "TEXT";
    protected static final String INTEGER = COLUMNINFO_INTEGER, TEXT = COLUMNINFO_TEXT;
    protected static final String WHERE_ITEM_ID = COL_ITEM_ID + " = ?";

    /**
     * These match the first two columns that onCreate writes; subclass indexes continue from
     * IDX_ITEM_ID.
     */
    protected static final int
            IDX_ID = 0,
            IDX_ITEM_ID = 1;
    /**
     * Plain schema version numbers that are raised in steps. Upgrade code compares the old version
     * against them, and DBOpenHelper takes its current version from the last one.
     */
    protected static final int VERSION_V3 = 3;  // DBバージョン3
    protected static final int VERSION_V3_R2 = 4;
    protected static final int VERSION_V3_R3 = 5;
    protected static final int VERSION_V3_R4 = 6;
    protected static final int VERSION_V3_R5 = 7;
    protected static final int VERSION_V3_R6 = 8;
    protected static final int VERSION_V3_R7 = 9;
    protected static final int VERSION_V4 = 10;
    protected static final int VERSION_V4_R2 = 11;
    protected static final int VERSION_V4_R3 = 12;
    protected static final int VERSION_V4_R4 = 13;
    protected static final int VERSION_V5 = 14;
    protected static final int VERSION_V6 = 15;
    protected static final int VERSION_V6_R2 = 16;
    protected static final int VERSION_V6_R3 = 17;
    protected static final int VERSION_V7 = 18;
    protected static final int VERSION_V8 = 19;
    protected static final int VERSION_V9 = 20;
    protected static final int VERSION_V10 = 21;
    protected static final int VERSION_V11 = 22;
    protected static final int VERSION_V12 = 23;
    protected static final int VERSION_V13 = 24;
    protected static final int VERSION_V14 = 25;
    protected static final int VERSION_V15 = 26;
    protected static final int VERSION_V16 = 27;
    protected static final int VERSION_V17 = 28;
    protected static final int VERSION_V18 = 29;
    protected static final int VERSION_V19 = 30;
    protected static final int VERSION_V20 = 31;
    protected static final int VERSION_V21 = 32;
    protected static final int VERSION_V22 = 33;

    private final String mTableName;

    protected AbstractTable(String name) {
        this.mTableName = name;
    }

    protected String getName() {
        return mTableName;
    }

    abstract protected D createModel(Cursor cursor);
    abstract public LinkedHashMap<String, String> getColumnInfo();
    abstract protected ContentValues createContentValues(D model);

    public void onCreate(SQLiteDatabase db) {
        LinkedHashMap<String, String> columnInfo = getColumnInfo();

        StringBuilder sb = new StringBuilder();
        String format = FORMAT_SQL_CREATE_COLUMN;

        // With ViewedTicketInfoTable this yields "_id INTEGER PRIMARY KEY AUTOINCREMENT,item_id
        // TEXT UNIQUE NOT NULL,ticket_id TEXT,time INTEGER,status INTEGER DEFAULT 0,".
        sb.append(String.format(format, COL_ID, COLUMNINFO_ID));
        sb.append(String.format(format, COL_ITEM_ID, COLUMNINFO_ITEM_ID));
        for (Map.Entry<String, String> entry : columnInfo.entrySet()) {
            sb.append(String.format(format, entry.getKey(), entry.getValue()));
        }
        // Removes the trailing comma. There are always at least the two fixed columns, so the
        // builder is never empty here.
        sb.deleteCharAt(sb.length() - 1);

        db.execSQL(String.format(FORMAT_SQL_CREATE, mTableName, sb.toString()));
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(Context context, D model) {
        List<D> models = new ArrayList<>();
        models.add(model);
        save(context, models);
    }

    public void save(Context context, List<D> models) {
        // Null or empty input returns at once: no database access and no change notice.
        if (models == null || models.size() < 1) return;
        List<ContentValues> values = new ArrayList<>();
        for (D tag : models) {
            values.add(createContentValues(tag));
        }
        DBOpenHelper helper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction around all the inserts means either all are committed or, if an
        // exception skips setTransactionSuccessful, none are.
        db.beginTransaction();
        int saved = 0;
        try {
            for (ContentValues value : values) {
                // CONFLICT_REPLACE deletes a row that has the same item_id and inserts a new one.
                // The row gets a new _id, and any column missing from the values falls back to its
                // default.
                long longValue = db.insertWithOnConflict(mTableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on failure, so saved counts only the rows that
                // were written, and the notice is sent only if at least one was.
                if (longValue > 0) {
                    saved += 1;
                }
            }
            db.setTransactionSuccessful();
            if (saved > 0) {
                context.getContentResolver().notifyChange(getUri(), null);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the caller's database and its open transaction if there is one. No transaction is
     * started here, no notice is sent, and failed inserts are not detected, so committing, rolling
     * back and notifying are left to the caller.
     */
    public void saveWithRollback(Context context, SQLiteDatabase db, List<D> models) {
        if (models == null || models.size() < 1) return;
        List<ContentValues> values = new ArrayList<>();
        for (D tag : models) {
            values.add(createContentValues(tag));
        }
        for (ContentValues value : values) {
            db.insertWithOnConflict(mTableName, null, value, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void truncate(Context context) {
        DBOpenHelper helper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        int i = db.delete(mTableName, null, null);
        // The counter is reset and observers are told only when rows were actually removed;
        // truncating an empty table does nothing more.
        if (i > 0) {
            db.execSQL(String.format(FORMAT_QUERY_RESET_AI, mTableName));  // AutoIncrementをリセット
            context.getContentResolver().notifyChange(getUri(), null);
        }
    }

    public List<D> get(Context context) {
        Cursor c = context.getContentResolver().query(getUri(), null, null, null, null);
        List<D> models = new ArrayList<>();
        // Unlike the selection overload, a null cursor gives an empty list here rather than null.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        models.add(createModel(c));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return models;
    }

    public D get(Context context, long id) {
        return getOne(context, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public D getByItemId(Context context, String itemId) {
        return getOne(context, COL_ITEM_ID + " = ?", new String[]{itemId});
    }

    public List<D> get(Context context, String selection, String[] selectionArgs) {
        return get(context, selection, selectionArgs, null);
    }

    public List<D> get(Context context, String selection, String[] selectionArgs, String orderValue) {
        Cursor c = context.getContentResolver().query(getUri(), null, selection, selectionArgs, orderValue);

        // Callers must handle null here, which is separate from an empty list when nothing
        // matches.
        if (c == null) return null;

        try {
            List<D> list = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    list.add(createModel(c));
                } while (c.moveToNext());
            }

            return list;
        } finally {
            c.close();
        }
    }

    public D getOne(Context context, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(getUri(), null, selection, selectionArgs, null);

        if (c == null) return null;

        try {
            // Only the first row is mapped, so a selection that matches several rows returns
            // whichever row the provider sorts first.
            if (c.moveToFirst()) {
                return createModel(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    public CursorLoader createCursorLoader(Context context) {
        return new CursorLoader(context, getUri(), null, null, null, null);
    }

    public Uri getUri() {
        // All reads and change notices use this URI, so the provider has to map it back to
        // mTableName.
        return DBProvider.getUri(mTableName);
    }

    /**
     * テーブルにデフォルト値付きのカラムを追加
     */
    protected void addColumn(SQLiteDatabase db, String field, String dataType, Object data) {
        db.execSQL(String.format(FORMAT_ADD_NEW_COLUMN, mTableName, field, dataType, String.valueOf(data)));
    }

    /**
     * テーブルをdrop(破棄)する
     */
    protected void drop(SQLiteDatabase db) {
        // No IF EXISTS is used, so execSQL throws if the table is missing.
        db.execSQL(String.format(FORMAT_DROP_TABLE, mTableName));
    }

}
