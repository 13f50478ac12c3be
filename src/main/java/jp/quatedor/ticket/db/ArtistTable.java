/*
 * Uses the same row mapping as ArtistInboundTable, but for the app_artists table: item_id plus
 * name, kana, detail URL and thumbnail URL as TEXT, read back by position with column 0 as a long
 * and column 1 as the item id.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.model.Artist;

/**
 * アーティストデータを記録するテーブル
 */

public class ArtistTable extends AbstractTable<Artist> {
    public static final String TABLE_NAME = "app_artists";

    /** 確保しておく変数 */
    private static final String COL_NAME = "name";
    private static final String COL_KANA = "name_kana";
    private static final String COL_DETAIL_URL = "detail_url";
    private static final String COL_THUMBNAIL_URL = "thumbnail_url";

    /**
     * These positions must track the order of getColumnInfo's entries after the two leading
     * columns, with name at 2 through thumbnail at 5.
     */
    private static final int IDX_NAME = 2;
    private static final int IDX_KANA = 3;
    private static final int IDX_DETAIL_URL = 4;
    private static final int IDX_THUMBNAIL_URL = 5;

    /**
     * Column name for ordering artists by kana reading.
     */
    public static final String SORT_ORDER = ArtistTable.COL_KANA;

    public ArtistTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(Artist model) {
        ContentValues values = new ContentValues();
        // item_id goes in by literal name and is not declared in getColumnInfo.
        values.put("item_id", model.getItemId());
        values.put(COL_NAME, model.getName());
        values.put(COL_KANA, model.getKana());
        values.put(COL_DETAIL_URL, model.getDetailUrl());
        values.put(COL_THUMBNAIL_URL, model.getThumbnailUrl());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
        columnInfo.put(COL_NAME, "TEXT");
        columnInfo.put(COL_KANA, "TEXT");
        columnInfo.put(COL_DETAIL_URL, "TEXT");
        columnInfo.put(COL_THUMBNAIL_URL, "TEXT");
        return columnInfo;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The threshold here is 3: upgrading from version 1 or 2 calls onCreate, and drop is not
        // called first.
        if (oldVersion < 3) {
            onCreate(db);
        }
    }

    @Override
    public Artist createModel(Cursor c) {
        return new Artist(
            c.getLong(0),
            c.getString(1),
            c.getString(IDX_NAME),
            c.getString(IDX_KANA),
            c.getString(IDX_DETAIL_URL),
            c.getString(IDX_THUMBNAIL_URL)
        );
    }
}
