/*
 * Maps path names under this provider's authority to SQLite tables and views through a SparseArray
 * of names keyed by integer codes, with a UriMatcher that turns an incoming URI into one of those
 * codes. query, update and delete resolve the name the same way, run the call on the DBOpenHelper
 * database and tie cursors and change notifications to the caller's URI. Two ticket-list paths are
 * not read directly: query builds a raw SELECT for them, and the preference read by
 * PreferenceHelper.getContentsApiMode picks which builder runs. Static helpers clear every table,
 * clear the ticket_list tables before a data update, and remove concerts and tickets whose parent
 * rows are gone.
 */
package jp.quatedor.ticket.db.base;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.util.DateUtil;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * チケットを管理するコンテントプロバイダ
 *
 */
public final class DBProvider extends ContentProvider {

    /**
     * チケット一覧クエリを指定するパス（特殊処理用）
     */
    public static final String PATH_TICKET_LIST = "view_ticket_list";

    /**
     * 転送チケット一覧クエリを指定するパス（特殊処理用）
     */
    public static final String PATH_TICKET_LIST_INBOUND = "view_ticket_list_inbound";


    /**
     * テーブル名割り振り用配列
     */
    private static final SparseArray<String> TABLES = new SparseArray<String>();

    /**
     * URIマッチャー
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);


    static {
        // Keys come from pre-increment starting at zero, so the first name gets key 1 and the
        // trailing number on each line is its key; no name uses -1 (UriMatcher.NO_MATCH), so an
        // unknown URI never resolves to a table.
        int i = 0;
        TABLES.append(++i, "app_banners");                  // 1
        TABLES.append(++i, "app_tickets");                  // 2
        TABLES.append(++i, "app_tickets_inbound");          // 3
        TABLES.append(++i, "used_ticket_info");             // 4
        TABLES.append(++i, "app_artists");                  // 5
        TABLES.append(++i, "app_artists_inbound");          // 6
        TABLES.append(++i, "app_concerts");                 // 7
        TABLES.append(++i, "app_concerts_inbound");         // 8
        TABLES.append(++i, "app_tours");                    // 9
        TABLES.append(++i, "app_tours_inbound");            // 10
        TABLES.append(++i, "view_ticket_info");             // 11
        TABLES.append(++i, "app_stamp_coordinates");        // 12
        TABLES.append(++i, "app_stamp_group_relations");    // 13
        TABLES.append(++i, "app_stamp_groups");             // 14
        TABLES.append(++i, "app_stamp_relations");          // 15
        TABLES.append(++i, "app_stamps");                   // 16
        // Keys 17 and 18 carry the same name, so a match on either code leads to the same table.
        TABLES.append(++i, "table_a");                      // 17
        TABLES.append(++i, "table_a");                      // 18
        TABLES.append(++i, "ticket_list");                  // 19
        TABLES.append(++i, "ticket_list_inbound");          // 20
        // Key 21 repeats the name at key 3; lookups by name give the same table for both.
        TABLES.append(++i, "app_tickets_inbound");          // 21
        // These two names equal PATH_TICKET_LIST and PATH_TICKET_LIST_INBOUND; query treats them
        // as special paths rather than passing them to SQLiteDatabase.query.
        TABLES.append(++i, "view_ticket_list");             // 22
        TABLES.append(++i, "view_ticket_list_inbound");     // 23

        final int SIZE = TABLES.size();
        for (int j = 0; j < SIZE; j++) {
            final int KEY = TABLES.keyAt(j);
            // getAuthority is called once per entry, so the PackageManager lookup runs 23 times
            // during class initialization.
            URI_MATCHER.addURI(
                getAuthority()
                , TABLES.get(KEY)
                , KEY
            );
        }
    }

    /**
     * Reads the authority declared for this provider class from the package's provider info;
     * TicketApplication.getInstance must already return a context when this class is first loaded.
     */
    private static String getAuthority() {
        String providerName = "";
        Context context = TicketApplication.getInstance();
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ProviderInfo pi;
        try {
            ComponentName componentName = new ComponentName(context, DBProvider.class);
            pi = pm.getProviderInfo(componentName, PackageManager.GET_META_DATA);
            // On any exception, providerName keeps its initial empty value, and both the matcher
            // paths and getUri are built from that value.
            providerName = pi.authority;
        } catch (Exception e) {
            // 取得できない場合は空文字を返す
        }

        return providerName;
    }

    public static Uri getUri(final String TABLE) {
        // URI_FORMAT is a compile-time constant, so it can be used here even though it is declared
        // further down.
        return Uri.parse(String.format(URI_FORMAT, new Object[] {
            getAuthority(),
            TABLE,
        }));
    }

    /** URIのフォーマット */
    private static final String URI_FORMAT = "content://%s/%s";

    @Override
    public boolean onCreate() {
        // No state is prepared here; each operation gets the database from
        // DBOpenHelper.getInstance when it runs.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;
        // match returns -1 when the URI fits no registered path, and TABLES has no key -1, so the
        // lookup falls back to null.
        final String TABLE = TABLES.get(URI_MATCHER.match(uri), null);
        if (TABLE == null) {
            throw new SQLException("Table not found : " + uri.toString());
        }

        // The two ticket-list paths ignore projection and sortOrder; their column list and ORDER
        // BY are fixed inside the query builders.
        if (TABLE.equals("view_ticket_list")) {
            // 新規コンテンツ用
            if (PreferenceHelper.getContentsApiMode(getContext()) == 2) {
                cursor = queryForTicketList2(selection, selectionArgs);
            } else {
                cursor = queryForTicketList(selection, selectionArgs);
            }

        } else if (TABLE.equals("view_ticket_list_inbound")) {
            // 新規コンテンツ用
            if (PreferenceHelper.getContentsApiMode(getContext()) == 2) {
                cursor = queryForTicketListInbound2(selection, selectionArgs);
            } else {
                cursor = queryForTicketListInbound(selection, selectionArgs);
            }

        } else {
            // An optional "limit" query parameter is passed through as the LIMIT clause, e.g.
            // ?limit=20 returns at most 20 rows; without it the value is null and no limit
            // applies.
            final String LIMIT = uri.getQueryParameter("limit");
            cursor = DBOpenHelper.getInstance(getContext()).getReadableDatabase()
                .query(TABLE, projection, selection, selectionArgs, null, null, sortOrder, LIMIT);

        }
        // The builders return null when their SQL fails, so null is returned to the caller without
        // registering a notification URI.
        if (cursor != null) {
            // Binds the cursor to the requested URI, so notifyChange from update or delete on that
            // same URI tells observers of this cursor to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri); // 監視対象を登録
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts do not write anything through this provider and always return null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String TABLE = TABLES.get(URI_MATCHER.match(uri), null);
        int c = 0;
        if (TABLE == null) {
            throw new SQLException("Table not found : " + uri.toString());
        }
        // selection and selectionArgs go straight to SQLiteDatabase.delete; a null selection
        // deletes every row of the table.
        c = DBOpenHelper.getInstance(getContext()).getWritableDatabase()
            .delete(TABLE, selection, selectionArgs);
        // Observers are notified only when at least one row was removed, so a delete that matches
        // nothing stays silent.
        if (c > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String TABLE = TABLES.get(URI_MATCHER.match(uri), null);
        int c = 0;
        if (TABLE == null) {
            throw new SQLException("Table not found : " + uri.toString());
        }
        // Same resolution and notification rule as delete: the row count from
        // SQLiteDatabase.update decides whether notifyChange is sent.
        c = DBOpenHelper.getInstance(getContext()).getWritableDatabase()
            .update(TABLE, values, selection, selectionArgs);
        if (c > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return c;
    }

    /**
     * すべてのテーブルからデータを削除する
     *
     * @param context
     */
    public static void truncate(Context context) {
        // Walks every entry of TABLES in key order and deletes all rows of each name, so a name
        // listed under two keys is cleared twice. No change notification is sent.
        SQLiteDatabase database = DBOpenHelper.getInstance(context).getReadableDatabase();
        final int SIZE = TABLES.size();
        for (int i = 0; i < SIZE; i++) {
            database.delete(TABLES.get(TABLES.keyAt(i)), null, null);
        }
    }

    /** table_a 削除SQL */
    private static final String SQL_DELETE_TABLE_A = "DELETE FROM table_a; ";


    /** チケット一覧テーブル削除SQL */
    private static final String SQL_DELETE_TICKET_LIST = "DELETE FROM ticket_list; ";

    /** 転送チケット一覧テーブル削除SQL */
    private static final String SQL_DELETE_TICKET_LIST_INBOUND = "DELETE FROM ticket_list_inbound; ";

    /**
     * データ更新前に、データの再編成が必要なテーブルをクリアする
     *
     * @param database
     */
    public static void preClearExtraneousContents(SQLiteDatabase database) {
        // 新規コンテンツ用テーブルをクリアする
        database.execSQL(SQL_DELETE_TICKET_LIST);
        // Both ticket_list tables are emptied so that a later data update can fill them again from
        // the start; clearExtraneousContents runs its deletes in the order concerts, then tickets,
        // so that tickets of concerts dropped in the first step are also removed in the second.
        database.execSQL(SQL_DELETE_TICKET_LIST_INBOUND);
    }


    /** ツアーテーブル削除SQL */
    private static final String SQL_DELETE_TOURS = "DELETE FROM app_tours; ";

    /** コンサートテーブルからツアーに情報が無いコンサートを削除するSQL */
    private static final String SQL_DELETE_EXTRANEOUS_CONCERT =
        "DELETE FROM app_concerts WHERE app_concerts.tour_id NOT IN (SELECT app_tours.item_id FROM app_tours WHERE app_concerts.tour_id = app_tours.item_id);";

    /** チケットテーブルからコンサートに情報が無いチケットを削除するSQL */
    private static final String SQL_DELETE_EXTRANEOUS_TICKET =
        "DELETE FROM app_tickets WHERE app_tickets.cid NOT IN (SELECT app_concerts.item_id FROM app_concerts WHERE app_tickets.cid = app_concerts.item_id);";

    /**
     * 不要な状態になっているコンテンツを削除する
     *
     * @param database
     */
    public static void clearExtraneousContents(SQLiteDatabase database) {
        // 登録されていないツアーに属するコンサートデータは削除しておく
        database.execSQL(SQL_DELETE_EXTRANEOUS_CONCERT);
        // 登録されていないコンサートに属するチケットデータは削除しておく
        database.execSQL(SQL_DELETE_EXTRANEOUS_TICKET);
    }

    /**
     * Builds the ticket list from tours joined to their concerts and tickets, and appends every
     * table_a row with UNION ALL. Results are ordered so that items valid now come first. On any
     * failure it logs the error and returns null.
     */
    private Cursor queryForTicketList(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only tours with group_tour_flag 0 are listed, e.g. a caller selection of "artist_id
            // = ?" becomes "group_tour_flag = 0 AND artist_id = ?".
            int isTicketTransferDefault = 0; // 初期値はツアーリスト登録されるツアー
            if (selection != null) {
                selection = "group_tour_flag = " + isTicketTransferDefault + " AND " + selection;
            } else {
                selection = "group_tour_flag = " + isTicketTransferDefault + " ";
            }
            // Current time in seconds after DateUtil.zeroAdjust; integer division truncates, so an
            // adjusted value of 5999 ms gives "5". It is written into the SQL as a literal number.
            String now = String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000);
            // When a ticket has is_flexible_expiration_date = 1, its own validity dates replace
            // the concert dates. is_today is 1 when now lies between start_date and end_date. Rows
            // are grouped by tour and is_today, then joined back to the ticket on tkid1. In the
            // ordering, end_date1 holds end_date only for rows valid now and end_date2 only for
            // rows not valid now. Valid rows therefore sort by the earliest end, and the others by
            // the latest end, with list_index breaking ties.
            String query = "SELECT _id, item_id, " +
                    "title, artist_id, artist_name, is_delete, is_future, distribution_end, update_time, list_index, " +
                    "end_date, start_date, is_today, table_a_json, CASE end_date >= " + now + " AND " + now + " >= start_date WHEN 1 THEN end_date END as end_date1, " +
                    "CASE end_date >= " + now + " AND " + now + " >= start_date WHEN 0 THEN end_date END as end_date2 " +
                    "FROM (" +
                    "SELECT * FROM (" +
                    "SELECT *, tkid1, MAX(is_today) as is_today2 " +
                    "FROM (" +
                    "SELECT t.*, CASE WHEN tk.is_flexible_expiration_date = 1 THEN tk.concert_validity_end_date ELSE c.end_date END as end_date," +
                    " CASE WHEN tk.is_flexible_expiration_date = 1 THEN tk.concert_validity_start_date ELSE c.start_date END as start_date," +
                    " CASE WHEN end_date >= " + now + " AND " + now + " >= start_date THEN 1 ELSE 0 END as is_today, c.tour_id as tour_id, tk.item_id as tkid1, null as table_a_json " +
                    "FROM app_tours AS t " +
                    "INNER JOIN app_concerts AS c ON (t.item_id = c.tour_id) " +
                    "INNER JOIN app_tickets AS tk ON (c.item_id = tk.cid) " +
                    "WHERE " + selection + " ) as sub_tbl1 " +
                    "GROUP BY tour_id, is_today) as sub_tbl2" +
                    "INNER JOIN app_tickets AS tk2 ON (tkid1 = tk2.item_id) " +
                    "WHERE is_today2 = is_today)" +
                    "UNION ALL " +
                    "SELECT g._id, g.item_id, null as title, null as artist_id, null as artist_name," +
                    " null as is_delete, null as is_future, null as distribution_end, null as update_time," +
                    " g.table_a_list_index as list_index," +
                    " g.table_a_end_date as end_date," +
                    " 0 as start_date," +
                    " CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN 1 ELSE 0 END as is_today," +
                    " g.table_a_json as table_a_json," +
                    " CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date1," +
                    " CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date2" +
                    " FROM table_a as g ORDER BY is_today DESC," +
                    "end_date1 ASC, end_date2 DESC, list_index ASC";

            // selectionArgs are bound to the ? placeholders inside the caller's selection, which
            // is the only part of the SQL that takes arguments.
            cursor = DBOpenHelper.getInstance(getContext()).getReadableDatabase()
                .rawQuery(query, selectionArgs);
        } catch (Exception e) {
            // Errors are logged rather than thrown, so query receives null and returns it without
            // a notification URI.
            Log.e("DBProvider", "ticket list query failed", e);
        }
        return cursor;
    }

    /**
     * Same construction as queryForTicketList, but tours, concerts and tickets come from the
     * _inbound tables; the appended rows are still taken from table_a.
     */
    private Cursor queryForTicketListInbound(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Same group_tour_flag = 0 filter, placed in front of any caller selection.
            int isTicketTransferDefault = 0; // 初期値はツアーリスト登録されるツアー
            if (selection != null) {
                selection = "group_tour_flag = " + isTicketTransferDefault + " AND " + selection;
            } else {
                selection = "group_tour_flag = " + isTicketTransferDefault + " ";
            }
            // Same seconds value as the other builders, derived from DateUtil.zeroAdjust and
            // inlined into the SQL text.
            String now = String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000);
            // Shares the column list, grouping and ORDER BY with queryForTicketList, so a change
            // to one query usually has to be made in the other as well.
            String query = "SELECT _id, item_id, " +
                    "title, artist_id, artist_name, is_delete, is_future, distribution_end, update_time, list_index, " +
                    "end_date, start_date, is_today, table_a_json, CASE end_date >= " + now + " AND " + now + " >= start_date WHEN 1 THEN end_date END as end_date1, " +
                    "CASE end_date >= " + now + " AND " + now + " >= start_date WHEN 0 THEN end_date END as end_date2 " +
                    "FROM (" +
                    "SELECT * FROM (" +
                    "SELECT *, tkid1, MAX(is_today) as is_today2 " +
                    "FROM (" +
                    "SELECT t.*, CASE WHEN tk.is_flexible_expiration_date = 1 THEN tk.concert_validity_end_date ELSE c.end_date END as end_date," +
                    " CASE WHEN tk.is_flexible_expiration_date = 1 THEN tk.concert_validity_start_date ELSE c.start_date END as start_date," +
                    " CASE WHEN end_date >= " + now + " AND " + now + " >= start_date THEN 1 ELSE 0 END as is_today, c.tour_id as tour_id, tk.item_id as tkid1, null as table_a_json " +
                    "FROM app_tours_inbound AS t " +
                    "INNER JOIN app_concerts_inbound AS c ON (t.item_id = c.tour_id) " +
                    "INNER JOIN app_tickets_inbound AS tk ON (c.item_id = tk.cid) " +
                    "WHERE " + selection + " ) as sub_tbl1 " +
                    "GROUP BY tour_id, is_today) as sub_tbl2" +
                    "INNER JOIN app_tickets_inbound AS tk2 ON (tkid1 = tk2.item_id) " +
                    "WHERE is_today2 = is_today)" +
                    "UNION ALL " +
                    "SELECT g._id, g.item_id, null as title, null as artist_id, null as artist_name," +
                    " null as is_delete, null as is_future, null as distribution_end, null as update_time," +
                    " g.table_a_list_index as list_index," +
                    " g.table_a_end_date as end_date," +
                    " 0 as start_date," +
                    " CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN 1 ELSE 0 END as is_today," +
                    " g.table_a_json as table_a_json," +
                    " CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date1," +
                    " CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date2" +
                    " FROM table_a as g ORDER BY is_today DESC," +
                    "end_date1 ASC, end_date2 DESC, list_index ASC";

            // Only the caller's selection can contain placeholders, so selectionArgs must match
            // the ? marks there.
            cursor = DBOpenHelper.getInstance(getContext()).getReadableDatabase()
                .rawQuery(query, selectionArgs);
        } catch (Exception e) {
            // Failures are logged under a separate message and produce a null cursor.
            Log.e("DBProvider", "inbound ticket list query failed", e);
        }
        return cursor;
    }


    /**
     * Used when the contents API mode is 2. It reads only ticket_list and returns the same column
     * names as queryForTicketList, so code reading cursors from either builder sees the same
     * columns.
     */
    private Cursor queryForTicketList2(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Same seconds value as in queryForTicketList, used by the is_today, end_date1 and
            // end_date2 expressions below.
            String now = String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000);
            // start_date is fixed at 0 and the tour columns are null, as in the table_a branch of
            // the older query. The ORDER BY is the same, so rows sort the same way in both modes.
            String query =
                "SELECT g._id, g.item_id, " +
                    "null as title, null as artist_id, null as artist_name, null as is_delete, null as is_future, null as distribution_end, null as update_time, " +
                    "g.table_a_list_index as list_index, " +
                    "g.table_a_end_date as end_date, " +
                    "0 as start_date, " +
                    "CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN 1 ELSE 0 END as is_today, " +
                    "g.table_a_json as table_a_json, " +
                    "CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date1, " +
                    "CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date2 " +
                    "FROM ticket_list as g ORDER BY is_today DESC," +
                    "end_date1 ASC, end_date2 DESC, list_index ASC";

            // The SQL has no placeholders of its own; selectionArgs are passed to rawQuery
            // unchanged.
            cursor = DBOpenHelper.getInstance(getContext()).getReadableDatabase()
                    .rawQuery(query, selectionArgs);
        } catch (Exception e) {
            // Failures are logged and produce a null cursor, which query returns as is.
            Log.e("DBProvider", "ticket list query failed", e);
        }
        return cursor;
    }

    /**
     * Mode 2 counterpart for the inbound path. It reads ticket_list_inbound with the same columns
     * and ordering as queryForTicketList2.
     */
    private Cursor queryForTicketListInbound2(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Seconds value computed the same way as in the other three builders.
            String now = String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000);
            // Differs from queryForTicketList2 only in the source table, so the two should be kept
            // in step when columns or ordering change.
            String query =
                "SELECT g._id, g.item_id, " +
                    "null as title, null as artist_id, null as artist_name, null as is_delete, null as is_future, null as distribution_end, null as update_time, " +
                    "g.table_a_list_index as list_index, " +
                    "g.table_a_end_date as end_date, " +
                    "0 as start_date, " +
                    "CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN 1 ELSE 0 END as is_today, " +
                    "g.table_a_json as table_a_json, " +
                    "CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date1, " +
                    "CASE WHEN g.table_a_end_date >= " + now + " AND " + now + " >= g.table_a_end_date THEN g.table_a_end_date END as end_date2 " +
                    "FROM ticket_list_inbound as g ORDER BY is_today DESC," +
                    "end_date1 ASC, end_date2 DESC, list_index ASC";

            // selectionArgs are handed to rawQuery as in queryForTicketList2.
            cursor = DBOpenHelper.getInstance(getContext()).getReadableDatabase()
                    .rawQuery(query, selectionArgs);
        } catch (Exception e) {
            // Failures are logged under the inbound message and produce a null cursor.
            Log.e("DBProvider", "inbound ticket list query failed", e);
        }
        return cursor;
    }

}
