/*
 * Stores concerts in SQLite, either in app_concerts or, through the protected constructor, in
 * another table, paired with a ticket table for the offline query. getColumnInfo defines the
 * columns, createContentValues writes a Concert by column name, and createModel reads one back by
 * cursor position. saveBelongToTourIds replaces the concerts of the given tours inside the
 * caller's transaction. The query methods and the two flag updates open the shared DBOpenHelper
 * themselves; is_read and warning_message_showed are written only by their own update methods.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.model.Concert;

/**
 * 公演のテーブル
 */
public class ConcertTable extends AbstractTable<Concert> {
    /**
     * One row per concert; item_id is the cid, which the tickets join on. Cursor positions follow
     * the Concert constructor: argument k of the constructor is cursor index k - 1, and is_delete
     * comes last and is never read.
     */
    public static final String TABLE_NAME = "app_concerts";

    private static final String COL_TOUR_ID = "tour_id";
    private static final String COL_START_DATE = "start_date";
    private static final String COL_END_DATE = "end_date";
    private static final String COL_OFFLINE_START = "offline_start";
    private static final String COL_OFFLINE_END = "offline_end";
    private static final String COL_IS_READ = "is_read";
    private static final String COL_WARNING_MESSAGE_SHOWED = "warning_message_showed";
    private static final String COL_IS_DELETE = "is_delete";
    /**
     * Turns System.currentTimeMillis into the whole seconds that hasOfflineItemNow compares with
     * the offline windows.
     */
    private static final int SEC_TO_MILLIS = 1000;

    /** チケットのテーブル名(オフライン表示判定で結合する) */
    private final String mTicketTableName;

    /**
     * Default pair: app_concerts joined with TicketTable's table.
     */
    public ConcertTable() {
        this(TABLE_NAME, TicketTable.TABLE_NAME);
    }

    /**
     * Lets ConcertInboundTable reuse this schema and logic with its own tables.
     */
    protected ConcertTable(String tableName, String ticketTableName) {
        // getName later returns this table name, so every query here follows the subclass's
        // choice.
        super(tableName);
        mTicketTableName = ticketTableName;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Older layouts are not migrated column by column: the table is rebuilt, and the next
        // contents load fills it again.
        if (oldVersion < VERSION_V22) {
            // VERSION_V22 comes from AbstractTable. An upgrade from any earlier version drops
            // every stored concert, including both device-side flags; from that version on, this
            // method does nothing.
            db.execSQL("DROP TABLE IF EXISTS " + getName());
            onCreate(db);
        }
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        // LinkedHashMap keeps insertion order, which fixes the column positions createModel reads;
        // a column added mid-list shifts every later index.
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put(COL_TOUR_ID, TEXT);
        info.put("type", TEXT);
        info.put(COL_START_DATE, INTEGER + " DEFAULT 0");
        info.put(COL_END_DATE, INTEGER + " DEFAULT 0");
        info.put("op_time", TEXT);
        info.put("st_time", TEXT);
        info.put(COL_OFFLINE_START, INTEGER + " DEFAULT 0");
        info.put(COL_OFFLINE_END, INTEGER + " DEFAULT 0");
        info.put("detail_url", TEXT);
        info.put("place_name", TEXT);
        info.put("seat_display_date", INTEGER + " DEFAULT 0");
        info.put("privilege_name", TEXT);
        info.put("privilege_url", TEXT);
        info.put("image_url", TEXT);
        info.put("stamp_contents_id", TEXT);
        info.put("is_new", INTEGER + " DEFAULT 0");
        info.put("passcode", TEXT);
        info.put("is_concert_date_visible", INTEGER + " DEFAULT 0");
        info.put("is_concert_time_visible", INTEGER + " DEFAULT 0");
        info.put("is_seat_visible", INTEGER + " DEFAULT 0");
        info.put("is_tour_name_visible", INTEGER + " DEFAULT 0");
        info.put("is_user_name_visible", INTEGER + " DEFAULT 0");
        info.put(COL_IS_READ, INTEGER + " DEFAULT 0");   // 端末側の既読フラグ
        info.put("label_artist", TEXT);
        info.put("label_venue", TEXT);
        info.put("label_concert_date", TEXT);
        info.put("label_open", TEXT);
        info.put("label_start", TEXT);
        info.put("label_name", TEXT);
        info.put("label_seat", TEXT);
        info.put("label_color_concert", TEXT);
        info.put("text_color_concert", TEXT);
        info.put("label_color_ticket", TEXT);
        info.put("text_color_ticket", TEXT);
        info.put("privilege_label", TEXT);
        info.put("is_stamped_date_visible", INTEGER + " DEFAULT 0");
        info.put("text_color_stamp", TEXT);
        info.put("configuration_id", INTEGER + " DEFAULT 0");
        info.put("concert_group_enable", INTEGER + " DEFAULT 0");
        info.put("concert_group_id", TEXT);
        info.put("concert_group_list", TEXT);
        info.put("text_color_guidance", TEXT);
        info.put("sub_type_flag", INTEGER + " DEFAULT 0");
        info.put("seat_display_type", INTEGER + " DEFAULT 0");
        info.put("place_lat", TEXT);
        info.put("place_lng", TEXT);
        info.put("venue_name", TEXT);
        info.put("warning_message", TEXT);
        info.put(COL_WARNING_MESSAGE_SHOWED, INTEGER + " DEFAULT 0");   // 端末側の既読フラグ
        info.put("is_new_memocolle", INTEGER + " DEFAULT 0");
        info.put("privilege_url_lc", TEXT);
        info.put("privilege_url_lc_gacha", TEXT);
        info.put("concert_color", TEXT);
        info.put("require_vaccination", INTEGER + " DEFAULT 0");
        info.put("title", TEXT);
        // is_delete stays last: saveBelongToTourIds uses it as a mark, and createModel never reads
        // it.
        info.put(COL_IS_DELETE, INTEGER + " DEFAULT 0");
        return info;
    }

    /**
     * is_read and warning_message_showed are kept on the device, so they are not written here and
     * an update keeps them across a resync.
     */
    @Override
    protected ContentValues createContentValues(Concert m) {
        ContentValues cv = new ContentValues();
        String cid = m.getItemId();
        // The ticket screens look the same record id up in this table and in the inbound one, so
        // a numeric cid is also the _id.
        if (cid != null && cid.matches("\\d{1,18}")) {
            // Example: cid "12345" sets _id 12345, while "A-1" or a 19-digit cid leaves _id out
            // for the database to choose. Eighteen digits always fit in a long, so parseLong
            // cannot overflow.
            cv.put(COL_ID, Long.parseLong(cid));
        }
        cv.put(COL_ITEM_ID, cid);
        cv.put(COL_TOUR_ID, m.getTourId());
        cv.put("type", m.getType());
        cv.put(COL_START_DATE, m.getStartDate(null));
        cv.put(COL_END_DATE, m.getEndDate(null));
        cv.put("op_time", m.getOpTime());
        cv.put("st_time", m.getStTime());
        cv.put(COL_OFFLINE_START, m.getOfflineStart(null));
        cv.put(COL_OFFLINE_END, m.getOfflineEnd(null));
        cv.put("detail_url", m.getDetailUrl());
        cv.put("place_name", m.getPlaceName());
        cv.put("seat_display_date", m.getSeatDisplayDate());
        cv.put("privilege_name", m.getPrivilegeName());
        cv.put("privilege_url", m.getPrivilegeUrl());
        cv.put("image_url", m.getImageUrl());
        cv.put("stamp_contents_id", m.getStampContentId());
        // Booleans go in as 1 or 0, matching the INTEGER DEFAULT 0 columns.
        cv.put("is_new", m.getIsNew() ? 1 : 0);
        cv.put("passcode", m.getPasscode());
        cv.put("is_concert_date_visible", m.getConcertDateVisible());
        cv.put("is_concert_time_visible", m.getConcertTimeVisible());
        cv.put("is_seat_visible", m.getSeatVisible());
        cv.put("is_tour_name_visible", m.getTourNameVisible());
        cv.put("is_user_name_visible", m.getUserNameVisible());
        cv.put("label_artist", m.getLabelArtist());
        cv.put("label_venue", m.getLabelVenue());
        cv.put("label_concert_date", m.getLabelConcertDate());
        cv.put("label_open", m.getLabelOpen());
        cv.put("label_start", m.getLabelStart());
        cv.put("label_name", m.getLabelName());
        cv.put("label_seat", m.getLabelSeat());
        cv.put("label_color_concert", m.getLabelColorConcert());
        cv.put("text_color_concert", m.getTextColorConcert());
        cv.put("label_color_ticket", m.getLabelColorTicket());
        cv.put("text_color_ticket", m.getTextColorTicket());
        cv.put("privilege_label", m.getPrivilegeLabel());
        cv.put("is_stamped_date_visible", m.getIsStampedDateVisible());
        cv.put("text_color_stamp", m.getTextColorStamp());
        cv.put("configuration_id", m.getConfigurationId());
        cv.put("concert_group_enable", m.isConcertGroup() ? 1 : 0);
        cv.put("concert_group_id", m.getConcertGroupId());
        cv.put("concert_group_list", m.getConcertGroupListJsonString());
        cv.put("text_color_guidance", m.getTextColorGuidance());
        cv.put("sub_type_flag", m.getSubTypeFlag());
        cv.put("seat_display_type", m.getSeatDisplayType());
        cv.put("place_lat", m.getPlaceLat());
        cv.put("place_lng", m.getPlaceLng());
        cv.put("venue_name", m.getVenueName());
        cv.put("warning_message", m.getWarningMessage());
        cv.put("is_new_memocolle", m.getIsNewMemocolle());
        cv.put("privilege_url_lc", m.getPrivilegeUrlLc());
        cv.put("privilege_url_lc_gacha", m.getPrivilegeUrlLcGacha());
        cv.put("concert_color", m.getConcertColor());
        cv.put("require_vaccination", m.getRequireVaccination() ? 1 : 0);
        cv.put("title", m.getTitle());
        // Every written row gets is_delete 0, so an update in saveBelongToTourIds also lifts the
        // mark set just before it.
        cv.put(COL_IS_DELETE, 0);
        return cv;
    }

    @Override
    protected Concert createModel(Cursor c) {
        return new Concert(
                c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getLong(4), c.getLong(5), c.getString(6), c.getString(7),
                c.getLong(8), c.getLong(9), c.getString(10), c.getString(11),
                c.getLong(12), c.getString(13), c.getString(14), c.getString(15),
                c.getString(16), c.getInt(17), c.getString(18),
                c.getInt(19), c.getInt(20), c.getInt(21), c.getInt(22), c.getInt(23), c.getInt(24),
                c.getString(25), c.getString(26), c.getString(27), c.getString(28),
                c.getString(29), c.getString(30), c.getString(31), c.getString(32),
                c.getString(33), c.getString(34), c.getString(35), c.getString(36),
                c.getInt(37), c.getString(38), c.getLong(39), c.getInt(40),
                c.getString(41), c.getString(42), c.getString(43), c.getInt(44),
                c.getInt(45), c.getString(46), c.getString(47), c.getString(48), c.getString(49),
                c.getInt(50), c.getInt(51) == 1, c.getString(52), c.getString(53),
                c.getString(54), c.getInt(55), c.getString(56));
    }

    /**
     * 指定ツアーに属する公演を保存する。
     * The caller owns db and its transaction. Concerts of the given tours that the new list does
     * not hold are deleted; a null list leaves the table untouched.
     */
    public void saveBelongToTourIds(Context context, SQLiteDatabase db, List<Concert> concerts, List<String> tourIds) {
        if (concerts == null) {
            return;
        }
        // 対象ツアーの公演に削除フラグを入れておく
        if (tourIds != null && tourIds.size() > 0) {
            // Marks every stored concert of the listed tours. A null or empty tourIds marks
            // nothing, so no concert of any tour is deleted by this call.
            ContentValues flag = new ContentValues();
            flag.put(COL_IS_DELETE, 1);
            // Example: tourIds ["t1","t2"] gives "tour_id IN (?,?)" with those two values bound.
            db.update(getName(), flag, COL_TOUR_ID + " IN (" + placeholders(tourIds.size()) + ")",
                    tourIds.toArray(new String[0]));
        }
        // 存在するデータであればUPDATEして削除フラグを解除し、存在しなければINSERTで保存
        for (Concert concert : concerts) {
            ContentValues cv = createContentValues(concert);
            // Matches by item_id, not _id, so a concert that moved to another tour is updated in
            // place and takes the new tour_id.
            int count = db.update(getName(), cv, WHERE_ITEM_ID, new String[]{concert.getItemId()});
            if (count < 1) {
                // No row had this item_id. CONFLICT_IGNORE makes a clash, such as a numeric _id
                // already held by another row, skip the row silently instead of throwing.
                db.insertWithOnConflict(getName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        // 削除フラグがついたデータを削除
        db.delete(getName(), COL_IS_DELETE + " = 1", null);
    }

    /**
     * 指定ツアーに属する保存済み公演のIDを取得
     */
    public List<String> getRequestedConsertIds(Context context, List<String> tourIds) {
        List<String> ids = new ArrayList<>();
        // A null or empty tour list returns an empty list without a query.
        if (tourIds == null || tourIds.size() < 1) {
            return ids;
        }
        // Gives the item_id of each concert in the tours. The query has no ORDER BY, so the order
        // of the list is not fixed.
        Cursor cursor = DBOpenHelper.getInstance(context).getReadableDatabase().query(getName(),
                new String[]{COL_ITEM_ID}, COL_TOUR_ID + " IN (" + placeholders(tourIds.size()) + ")",
                tourIds.toArray(new String[0]), null, null, null);
        // The cursor is closed even if reading throws.
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * 今オフライン表示できる公演があるか。
     * Same rule as Concert.canShowOfflineNow: a ticket with a flexible expiration date brings its
     * own offline term.
     */
    public boolean hasOfflineItemNow(Context context) {
        // Whole seconds as a string; example: 5,000,123 ms becomes "5000".
        String now = String.valueOf(System.currentTimeMillis() / SEC_TO_MILLIS);
        // For a joined ticket with is_flexible_expiration_date = 1, the ticket's validity window
        // is used; otherwise the concert's own offline window is used.
        String start = "CASE WHEN t.is_flexible_expiration_date = 1 THEN t.offline_validity_start_date ELSE c.offline_start END";
        String end = "CASE WHEN t.is_flexible_expiration_date = 1 THEN t.offline_validity_end_date ELSE c.offline_end END";
        // LEFT JOIN keeps concerts without tickets: their t columns are NULL, the CASE takes the
        // ELSE branch, and the concert's own window decides. A window includes its start and
        // excludes its end. A concert with several tickets may count more than once, which does
        // not change the > 0 test.
        Cursor cursor = DBOpenHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + getName() + " AS c LEFT JOIN " + mTicketTableName + " AS t ON (c.item_id = t.cid)"
                        + " WHERE " + start + " <= ? AND ? < " + end, new String[]{now, now});
        try {
            // An empty cursor gives false.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 既読にする
     */
    public void updateReadFlag(Context context, Concert concert) {
        // A null concert is ignored.
        if (concert == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        // Only sets the flag; nothing in this class clears it.
        cv.put(COL_IS_READ, 1);
        updateByItemId(context, cv, concert.getItemId());
    }

    /**
     * お取り扱いに関するご案内の既読状態を保存
     */
    public void updateWarningMessageShowed(Context context, Concert concert) {
        ContentValues cv = new ContentValues();
        // Writes the concert's current flag, so this can also reset it to 0.
        cv.put(COL_WARNING_MESSAGE_SHOWED, concert.getWarningMessageShowed() ? 1 : 0);
        updateByItemId(context, cv, concert.getItemId());
    }

    private void updateByItemId(Context context, ContentValues cv, String itemId) {
        // Uses the shared helper's writable database, not a db passed in; an item_id with no row
        // updates nothing.
        DBOpenHelper.getInstance(context).getWritableDatabase().update(getName(), cv, WHERE_ITEM_ID, new String[]{itemId});
    }

    /**
     * Builds count comma-separated placeholders; example: 3 gives "?,?,?". With 0 it still gives a
     * single "?", which is why both callers first check that the list has at least one entry.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
