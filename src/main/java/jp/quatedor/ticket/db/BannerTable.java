/*
 * Maps Banner objects (image URL, link URL, link type and artist id) to rows of app_banners and
 * back. Every field is declared TEXT, and createModel reads by position with column 0 as a long
 * and column 1 as the item id. An upgrade from below version 4 drops the table before recreating
 * it.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.model.Banner;

/**
 * バナー画像の情報を保存するテーブルです。
 */

public class BannerTable extends AbstractTable<Banner> {
    public static final String TABLE_NAME = "app_banners";

    /** カラム値保持用 */
    private static final String COL_IMAGE_URL = "image_url";
    private static final String COL_LINK_URL = "link_url";
    private static final String COL_LINK_TYPE = "link_type";
    /**
     * Public, unlike the other column names, so queries outside this class can name this column.
     */
    public static final String COL_ARTIST_ID = "artist_id";

    /** インデックス保持用 */
    private static final int IDX_IMAGE_URL = 2;
    private static final int IDX_LINK_URL = 3;
    private static final int IDX_LINK_TYPE = 4;
    private static final int IDX_ARTIST_ID = 5;

    public BannerTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ContentValues createContentValues(Banner model) {
        ContentValues values = new ContentValues();
        values.put("item_id", model.getItemId());
        values.put(COL_IMAGE_URL, model.getImageUrl());
        values.put(COL_LINK_URL, model.getLinkUrl());
        values.put(COL_LINK_TYPE, model.getLinkType());
        values.put(COL_ARTIST_ID, model.getArtistId());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<>();
        columnInfo.put(BannerTable.COL_IMAGE_URL, "TEXT");
        columnInfo.put(BannerTable.COL_LINK_URL, "TEXT");
        columnInfo.put(BannerTable.COL_LINK_TYPE, "TEXT");
        columnInfo.put(BannerTable.COL_ARTIST_ID, "TEXT");
        return columnInfo;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            // Because drop runs first, every stored banner is lost on an upgrade from, say,
            // version 3; from version 4 onward nothing happens.
            drop(db);
            onCreate(db);
        }
    }

    @Override
    public Banner createModel(Cursor c) {
        return new Banner(
                c.getLong(0),
                c.getString(1),
                c.getString(IDX_IMAGE_URL),
                c.getString(IDX_LINK_URL),
                c.getString(IDX_LINK_TYPE),
                c.getString(IDX_ARTIST_ID)
        );
    }
}
