/*
 * Maps Tour objects to and from the app_tours_inbound SQLite table: it declares the columns for
 * the base table class, turns a Tour into ContentValues and turns a cursor row back into a Tour.
 * saveAllTourList replaces the stored list with a new API list in three steps. It marks every row
 * for deletion, updates or inserts each incoming tour by item_id with the mark cleared, then
 * deletes rows still marked. Readers fetch a page by list_index, the future tours, or the face
 * picture ids of tours joined to app_concerts_inbound rows whose end date has not passed.
 * updateToursUpdateTime stamps chosen tours with the current time in seconds.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.DateUtil;

public class TourInboundTable extends AbstractTable<Tour> {
    public static final String TABLE_NAME = "app_tours_inbound";

    /**
     * Public so callers can use the same column name; saveAllTourList fills it with each tour's
     * zero-based position in the API list.
     */
    public static final String COL_LIST_INDEX = "list_index";

    /**
     * Cursor positions read by createModel; they match getColumnInfo's order shifted by two, so
     * title is 2, and position 5 (is_delete) is never read.
     */
    private static final int IDX_TITLE = 2;
    private static final int IDX_ARTIST_ID = 3;
    private static final int IDX_ARTIST_NAME = 4;
    private static final int IDX_IS_FUTURE = 6;
    private static final int IDX_DISTRIBUTION_END = 7;
    private static final int IDX_UPDATE_TIME = 8;
    private static final int IDX_LIST_INDEX = 9;
    private static final int IDX_GROUP_TOUR_FLAG = 10;
    private static final int IDX_FACE_PICTURE_ID = 11;

    private static final String COL_TITLE = "title";
    private static final String COL_ARTIST_ID = "artist_id";
    private static final String COL_ARTIST_NAME = "artist_name";
    private static final String COL_IS_DELETE = "is_delete";
    private static final String COL_IS_FUTURE = "is_future";
    private static final String COL_DISTRIBUTION_END = "distribution_end";
    private static final String COL_UPDATE_TIME = "update_time";
    private static final String COL_GROUP_TOUR_FLAG = "group_tour_flag";
    private static final String COL_FACE_PICTURE_ID = "face_picture_id";
    /**
     * Divisor that turns System.currentTimeMillis() into whole seconds, the unit stored in
     * update_time; 1500 ms becomes 1.
     */
    private static final int SEC_TO_MILLIS = 1000;

    /**
     * Lets a subclass hand a different table name to the base; the public constructor passes
     * TABLE_NAME.
     */
    protected TourInboundTable(String tableName) {
        super(tableName);
    }

    /**
     * コンストラクタ
     */
    public TourInboundTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database older than version 18 has onCreate run for this table; newer versions need no
        // change here.
        if (oldVersion < 18) {
            onCreate(db);
        }
    }

    @Override
    protected ContentValues createContentValues(Tour model) {
        ContentValues cv = new ContentValues();
        // item_id is put under its literal name; saveAllTourList reads it back out of this map and
        // casts it to String as the UPDATE key.
        cv.put("item_id", model.getItemId());
        cv.put(COL_TITLE, model.getTitle());
        cv.put(COL_ARTIST_ID, model.getArtistId());
        cv.put(COL_ARTIST_NAME, model.getArtistName());
        cv.put(COL_IS_DELETE, 0);   // データ更新用の削除フラグを0で登録しておく
        cv.put(COL_IS_FUTURE, model.getIsFuture());
        cv.put(COL_DISTRIBUTION_END, model.getDistributionEnd());   // 流通終了
        // update_time is written only when positive. A tour with 0 then leaves the stored value
        // untouched on UPDATE, and the column default of 0 applies on INSERT.
        if (model.getUpdateTime() > 0) {
            cv.put(COL_UPDATE_TIME, model.getUpdateTime());     // 更新日時
        }
        cv.put(COL_LIST_INDEX, model.getListIndex());
        cv.put(COL_GROUP_TOUR_FLAG, model.getGroupTourFlag()); // グループtourフラグ
        cv.put(COL_FACE_PICTURE_ID, model.getFacePictureId()); // Face to Faceチケット画像ID

        return cv;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        // LinkedHashMap keeps insertion order, and the IDX positions match this order shifted by
        // two. Reordering entries or inserting one in the middle would misalign createModel.
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<String, String>();

        columnInfo.put(COL_TITLE, "TEXT");
        columnInfo.put(COL_ARTIST_ID, "TEXT");
        columnInfo.put(COL_ARTIST_NAME, "TEXT");
        columnInfo.put(COL_IS_DELETE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_IS_FUTURE, "INTEGER DEFAULT 0");  // 1で今後
        columnInfo.put(COL_DISTRIBUTION_END, "INTEGER DEFAULT 0");
        columnInfo.put(COL_UPDATE_TIME, "INTEGER DEFAULT 0");
        columnInfo.put(COL_LIST_INDEX, "INTEGER DEFAULT 0");
        columnInfo.put(COL_GROUP_TOUR_FLAG, "INTEGER DEFAULT 0");  // 1でgroup tour
        columnInfo.put(COL_FACE_PICTURE_ID, "TEXT DEFAULT ''");    // F to Fチケット画像

        return columnInfo;
    }

    @Override
    public Tour createModel(Cursor c) {
        String tableAJson;

        // table_a_jsonが存在しない場合があるため、table_a_jsonカラムへの参照でエラーが起きないようにする
        try {
            // Any exception while finding or reading the column leaves tableAJson null.
            int index = c.getColumnIndex("table_a_json");
            tableAJson = c.getColumnCount() >= index + 1 ? c.getString(index) : null;
        } catch (Exception e) {
            tableAJson = null;
        }

        // Only whether table_a_json was non-null reaches the Tour, as a boolean; the text itself
        // is dropped.
        return new Tour(
                c.getLong(0),
                c.getString(1),
                c.getString(IDX_TITLE),
                c.getString(IDX_ARTIST_ID),
                c.getString(IDX_ARTIST_NAME),
                c.getInt(IDX_IS_FUTURE),
                c.getLong(IDX_DISTRIBUTION_END),
                c.getLong(IDX_UPDATE_TIME),
                c.getInt(IDX_LIST_INDEX),
                c.getInt(IDX_GROUP_TOUR_FLAG),
                tableAJson != null,
                c.getString(IDX_FACE_PICTURE_ID));
    }

    /**
     * TOPページのツアー一覧APIのレスポンスを保存
     */
    public void saveAllTourList(Context context, SQLiteDatabase db, List<Tour> tours) {
        // Null means nothing is touched. An empty list still runs the mark and delete steps, so it
        // empties the table.
        if (tours == null) {
            return;
        }
        // A failure here is only logged. No row is then marked, so the final delete removes
        // nothing and rows missing from the new list stay.
        try {
            // 全てのデータに削除フラグを入れておく
            updateDeleteFlagOn(db);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tours.size() > 0) {
            List<ContentValues> busyUpdateContentValues = new ArrayList<ContentValues>();

            // One timestamp in seconds shared by every future tour in this batch.
            long nowUnixTime = System.currentTimeMillis() / SEC_TO_MILLIS;
            int listIndex = 0;
            for (Tour tour : tours) {
                // Mutates the caller's Tour objects: the first tour gets list_index 0 and the
                // third gets 2, which is what getRequestTours pages over.
                tour.setListIndex(listIndex++);
                // 更新日時を全ての今後ツアーにつける
                if (tour.isFuture()) {
                    // Non-future tours keep whatever update time they carry; if that is 0 or less,
                    // the column is left out of the values.
                    tour.setUpdateTime(nowUnixTime);
                }
                busyUpdateContentValues.add(createContentValues(tour));
            }

            // 更新データをまとめてUPDATEしていく
            for (ContentValues cv : busyUpdateContentValues) {
                // 存在するデータであればUPDATEして削除フラグを解除し、存在しなければINSERTで保存
                // unique key は item_id
                int count = db.update(TABLE_NAME, cv, "item_id = ?",
                        new String[]{(String) cv.get("item_id")});
                // Zero matched rows means the item_id is new. CONFLICT_IGNORE makes a constraint
                // clash skip the row instead of throwing.
                if (count < 1) {
                    db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }

        // 削除フラグがついたデータを削除
        deleteFlagged(db);
    }

    /**
     * TOPページのツアー一覧から見Requestデータの取得
     */
    public List<Tour> getRequestTours(Context context, int offset, int end) {
        // BETWEEN is inclusive, so end is exclusive: offset 0 and end 20 select list_index 0 to
        // 19, which is twenty rows.
        List<Tour> tours = get(context,
                COL_LIST_INDEX + " BETWEEN ? AND ?",
                new String[]{
                        Integer.toString(offset),
                        Integer.toString(end - 1)
                });

        return tours;
    }

    /**
     * 今後ツアーを取得
     */
    public List<Tour> getFutureTours(Context context) {
        // Matches rows saved with is_future set to 1.
        List<Tour> futureTours = get(context,
                COL_IS_FUTURE + " = 1",
                null);
        return futureTours;
    }

    /**
     * 指定ツアーの更新日時を現在で更新
     */
    public void updateToursUpdateTime(Context context, SQLiteDatabase db, List<String> tourIds) {
        // With no ids there is nothing to build a WHERE clause from, so the method returns before
        // any SQL.
        if (tourIds == null || tourIds.size() < 1) {
            return;
        }
        // カラム名=値 のものをOR連結
        StringBuilder sb = new StringBuilder();
        // Each id is escaped and quoted by sqlEscapeString and followed by OR. Ids 12 and 34 give
        // "item_id = '12' OR item_id = '34' OR ", and the trailing four characters are cut below.
        for (String s : tourIds) {
            sb.append("item_id")
                    .append(" = ")
                    .append(DatabaseUtils.sqlEscapeString(s))
                    .append(" OR "); // 最後に" OR "を付加する
        }

        // " OR " の文字数（４文字）分の " OR " が最後にくっ付くので、取り除く
        String where = sb.toString().substring(0, sb.length() - 4);

        // 現在の時刻を更新日時に指定して更新
        ContentValues cv = new ContentValues();
        // Every matched row gets the same timestamp in seconds.
        cv.put(COL_UPDATE_TIME, System.currentTimeMillis() / SEC_TO_MILLIS);
        db.update(TABLE_NAME,
                cv,
                where,
                null);
    }

    /**
     * ツアーにより固有なFace画像一覧を取得
     */
    public List<String> getUniqueFacePictureIds(Context context) {
        List<String> colIds = new ArrayList<String>();

        SQLiteDatabase database = DBOpenHelper.getInstance(context)
                .getReadableDatabase();

        // Concerts lead the join. Because the filters test the tour's face_picture_id, concerts
        // with no matching tour drop out.
        String from =
                "app_concerts_inbound AS c LEFT JOIN " + TABLE_NAME
                        + " AS t ON (c.tour_id = t.item_id)";
        String selection =
                // col is not null
                COL_FACE_PICTURE_ID + " IS NOT NULL AND " +
                        // col != ''
                        COL_FACE_PICTURE_ID + " != '' AND " +
                        // 終了日が今日以降の公演
                        "? <= c.end_date";
        // Cutoff is the current time passed through DateUtil.zeroAdjust, then divided into seconds
        // to compare with end_date.
        String[] selectionArgs = {
                String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / SEC_TO_MILLIS)
        };
        // distinct is true and face_picture_id is the only column, so each id appears once even
        // when many concerts share a tour. The "t.item_id" argument sits in the ORDER BY slot, not
        // GROUP BY.
        Cursor cursor = database.queryWithFactory(null, true,
                from, new String[]{COL_FACE_PICTURE_ID},
                selection, selectionArgs,
                null, null, "t.item_id", null);

        // The cursor is closed in finally even if reading throws; an empty result gives an empty
        // list.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        colIds.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return colIds;
    }

    /**
     * 削除フラグを立てる
     */
    private void updateDeleteFlagOn(SQLiteDatabase db) {
        // Sets is_delete to 1 on every row; rows present in the new list get 0 back through
        // createContentValues.
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_DELETE, 1);
        db.update(TABLE_NAME, cv, null, null);
    }

    /**
     * 削除フラグが立っているアイテムを削除
     */
    private void deleteFlagged(SQLiteDatabase db) {
        // Removes the rows that the latest save did not update or insert.
        db.delete(TABLE_NAME, COL_IS_DELETE + " = 1", null);
    }
}
