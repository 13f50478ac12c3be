/*
 * Keeps inbound tickets in a local SQLite table, turning Ticket models into rows and reading rows
 * back by fixed cursor positions. Schema upgrades either rebuild the table or add the columns of
 * each later version. Reads go through the inherited get helpers with where clauses on cid,
 * order_no and branch_no. Single-row writes match on item_id and then notify a content URI for the
 * inbound list view. Bulk saves flag the rows of the given concerts with is_delete, upsert the
 * incoming tickets (which clears the flag), and then delete whatever is still flagged, all on a
 * database handle the caller supplies.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.quatedor.ticket.db.base.AbstractTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * Tickets
 */
public class TicketInboundTable extends AbstractTable<Ticket> {

    /**
     * Passed to the superclass and also used directly in the queries, updates and deletes below.
     */
    public static final String TABLE_NAME = "app_tickets_inbound";
    /**
     * Resolved once in the constructor. It names the inbound list view, not this table, so
     * observers of that view hear about writes made here.
     */
    private final Uri mNotificationUri;

    // Column name
    private static final String COL_CID = "cid";
    private static final String COL_TGUARD_ID = "tguard_id";
    private static final String COL_USER_NAME = "user_name";
    private static final String COL_OWNER_NAME = "owner_name";
    private static final String COL_SEAT = "seat";
    private static final String COL_GUIDANCE = "guidance";
    private static final String COL_STATUS = "status";
    private static final String COL_AUCTION_LEVEL = "auction_level";
    private static final String COL_BRANCH_NO = "branch_no";
    private static final String COL_ORDER_NO = "order_no";
    private static final String COL_KENRI_FLG = "kenri_flg";
    private static final String COL_CHECKS_APP_IMAGE = "checks_app_image";
    private static final String COL_DISTRIBUTION_ENABLED = "distribution_enabled";
    private static final String COL_DISTRIBUTION_EXPIRED_AT = "distribution_expired_at";
    private static final String COL_DISTRIBUTION_SESSION_ID = "distribution_session_id";
    private static final String COL_DISTRIBUTION_STATUS = "distribution_status";
    private static final String COL_DISTRIBUTION_TYPE = "distribution_type";
    /**
     * The stored column name is the string value, not the constant name, so renaming a constant
     * leaves the schema and existing rows untouched.
     */
    private static final String COL_IS_SIMULTANEOUS_ENTERING = "distribution_simultaneous_entering";
    private static final String COL_BG_URL = "bg_url";
    private static final String COL_BG_LOCAL_URL = "bg_local_url";
    private static final String COL_BG_UPDATED_AT = "bg_updated_at";
    private static final String COL_BG_LOCAL_UPDATED_AT = "bg_local_updated_at";
    private static final String COL_IS_NEW = "is_new";
    private static final String COL_IS_DELETE = "is_delete";
    private static final String COL_TRADE_SELECTED = "is_trade_selected";
    private static final String COL_APPLICANT_TGUARD_ID = "applicant_tguard_id";
    private static final String COL_IS_TICKET_APPLI_LOGIN = "is_ticket_appli_login";
    private static final String COL_IS_TRADING = "is_trading";
    private static final String COL_IS_TRADE_RETURN = "is_trade_return";
    private static final String COL_TRADE_GROUP_ID = "trade_group_id";
    private static final String COL_CONSUMED_AT = "consumed_at";
    private static final String COL_IS_FLEXIBLE_EXPIRATION_DATE = "is_flexible_expiration_date";
    private static final String COL_CONCERT_VALIDITY_START_DATE = "concert_validity_start_date";
    private static final String COL_CONCERT_VALIDITY_END_DATE = "concert_validity_end_date";
    private static final String COL_OFFLINE_VALIDITY_START_DATE = "offline_validity_start_date";
    private static final String COL_OFFLINE_VALIDITY_END_DATE = "offline_validity_end_date";
    private static final String COL_PHONE_NUMBER = "phone_number";
    private static final String COL_SEAT_TYPE_TITLE = "seat_type_title";
    private static final String COL_SEAT_TYPE_DETAIL = "seat_type_detail";
    private static final String COL_GATE = "gate";
    private static final String COL_FRIEND_TICKET_TRANSFER_STATUS = "friend_ticket_transfer_status";
    private static final String COL_FRIEND_TICKET_TRANSFER_ENABLED = "friend_ticket_transfer_enabled";
    private static final String COL_SEAT_TYPE = "seat_type";
    private static final String COL_FLOOR = "floor";
    private static final String COL_BLOCK = "block";
    private static final String COL_TX_INFO_DETAIL_COPY = "tx_info_detail_copy";
    /**
     * Constant and column spellings differ; queries and ContentValues use the string value, which
     * must match the name created by getColumnInfo and onUpgrade.
     */
    private static final String COL_TOKUTEI_KOUGYO_FLG = "tokutei_kogyo_flg";
    private static final String COL_TX_INFO_DETAIL_MAIN = "tx_info_detail_main";
    private static final String COL_PRICE = "price";
    private static final String COL_PLAYGUIDE = "playguide";
    private static final String COL_MIRROR_STATUS = "mirror_status";
    private static final String COL_IS_TARADE_OPEN = "is_trade_open";
    private static final String COL_IS_TARADE_TARGET = "is_trade_target";
    private static final String COL_QR_CODE = "qr_code";
    private static final String COL_VACCINE_CHECK_FLAG = "vaccine_check_flag";
    private static final String COL_TRADER_ID = "trader_id";
    private static final String COL_QR_DATA = "qr_data";
    private static final String COL_IS_DIFFERENT_SEAT_TYPE = "is_different_seat_type";

    // Index of the column
    private static final int IDX_CID = 2;
    /**
     * createModel reads columns by position, so these values must match the insertion order of
     * getColumnInfo, shifted by two because positions 0 and 1 are read first as a long and a
     * string. For example, cid is the first entry of getColumnInfo and so sits at 2.
     */
    private static final int IDX_TGUARD_ID = 3;
    private static final int IDX_USER_NAME = 4;
    private static final int IDX_OWNER_NAME = 5;
    private static final int IDX_SEAT = 6;
    private static final int IDX_GUIDANCE = 7;
    private static final int IDX_STATUS = 8;
    private static final int IDX_AUCTION_LEVEL = 9;
    private static final int IDX_BRANCH_NO = 10;
    private static final int IDX_ORDER_NO = 11;
    private static final int IDX_KENRI_FLAG = 12;
    private static final int IDX_CHECKS_APP_IMAGE = 13;
    private static final int IDX_DISTRIBUTION_ENABLED = 14;
    private static final int IDX_DISTRIBUTION_EXPIRED_AT = 15;
    private static final int IDX_DISTRIBUTION_SESSION_ID = 16;
    private static final int IDX_DISTRIBUTION_STATUS = 17;
    private static final int IDX_DISTRIBUTION_TYPE = 18;
    private static final int IDX_IS_SIMULTANEOUS_ENTERING = 19;
    private static final int IDX_BG_URL = 20;
    private static final int IDX_BG_LOCAL_URL = 21;
    private static final int IDX_BG_UPDATED_AT = 22;
    private static final int IDX_BG_LOCAL_UPDATED_AT = 23;
    private static final int IDX_IS_NEW = 24;
    /**
     * Position 25 holds is_delete, the column after is_new in getColumnInfo, which createModel
     * does not read, so the numbering skips it.
     */
    private static final int IDX_TRADE_SELECTED = 26;
    private static final int IDX_APPLICANT_TGUARD_ID = 27;
    private static final int IDX_IS_TICKET_APPLI_LOGIN = 28;
    private static final int IDX_IS_TRADING = 29;
    private static final int IDX_IS_TRADE_RETURN = 30;
    private static final int IDX_TRADE_GROUP_ID = 31;
    private static final int IDX_CONSUMED_AT = 32;
    private static final int IDX_IS_FLEXIBLE_EXPIRATION_DATE = 33;
    private static final int IDX_CONCERT_VALIDITY_START_DATE = 34;
    private static final int IDX_CONCERT_VALIDITY_END_DATE = 35;
    private static final int IDX_OFFLINE_VALIDITY_START_DATE = 36;
    private static final int IDX_OFFLINE_VALIDITY_END_DATE = 37;
    private static final int IDX_PHONE_NUMBER = 38;
    private static final int IDX_SEAT_TYPE_TITLE = 39;
    private static final int IDX_SEAT_TYPE_DETAIL = 40;
    private static final int IDX_GATE = 41;
    private static final int IDX_FRIEND_TICKET_TRANSFER_STATUS = 42;
    private static final int IDX_FRIEND_TICKET_TRANSFER_ENABLED = 43;
    private static final int IDX_SEAT_TYPE = 44;
    private static final int IDX_FLOOR = 45;
    private static final int IDX_BLOCK = 46;
    private static final int IDX_TX_INFO_DETAIL_COPY = 47;
    private static final int IDX_TOKUTEI_KOUGYO_FLG = 48;
    private static final int IDX_TX_INFO_DETAIL_MAIN = 49;
    private static final int IDX_PRICE = 50;
    private static final int IDX_PLAYGUIDE = 51;
    private static final int IDX_MIRROR_STATUS = 52;
    private static final int IDX_IS_TRADE_OPEN = 53;
    private static final int IDX_IS_TRADE_TARGET = 54;
    private static final int IDX_QR_CODE = 55;
    private static final int IDX_VACCINE_CHECK_FLAG = 56;
    private static final int IDX_VACCINE_STAMP_STATUS = 57;
    private static final int IDX_TRADER_ID = 57;
    private static final int IDX_QR_DATA = 58;
    /**
     * The last column in getColumnInfo. A new column appended there and added in onUpgrade takes
     * the next position, and createModel must read it at that index.
     */
    private static final int IDX_IS_DIFFERENT_SEAT_TYPE = 59;


    /**
     * The view name resolves to a fixed notification URI here, so each later update notifies that
     * same URI.
     */
    public TicketInboundTable() {
        super(TABLE_NAME);
        mNotificationUri = DBProvider.getUri("view_ticket_list_inbound");
    }

    /**
     * Each step is a separate if, so a database several versions behind runs every later step in
     * turn. For example, oldVersion 28 skips everything up to the version 29 block and then adds
     * qr_code, vaccine_check_flag, trader_id, qr_data and is_different_seat_type in that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade process
        if (oldVersion < 18) {
            // Versions below 18 rebuild from getColumnInfo; the else-if below then covers version
            // 18 only.
            onCreate(db);
        } else if (oldVersion < 19) {
            addColumn(db, COL_PHONE_NUMBER, "TEXT", "");
            addColumn(db, COL_SEAT_TYPE_TITLE, "TEXT", "");
            addColumn(db, COL_SEAT_TYPE_DETAIL, "TEXT", "");
        }
        // Every version below 20 drops the table and rebuilds it, which discards all stored
        // tickets. The else branch applies only when oldVersion is exactly 20.
        if (oldVersion < 20) {
            drop(db);
            onCreate(db);
        } else if (oldVersion < 21) {
            addColumn(db, COL_FRIEND_TICKET_TRANSFER_STATUS, "INTEGER", 0);
            addColumn(db, COL_FRIEND_TICKET_TRANSFER_ENABLED, "INTEGER", 0);
        }
        if (oldVersion < 22) {
            addColumn(db, COL_SEAT_TYPE, "TEXT", " DEFAULT ''");
            addColumn(db, COL_FLOOR, "TEXT", " DEFAULT ''");
            addColumn(db, COL_BLOCK, "TEXT", " DEFAULT ''");
            addColumn(db, COL_TX_INFO_DETAIL_COPY, "TEXT", " DEFAULT ''");
            addColumn(db, COL_TOKUTEI_KOUGYO_FLG, "INTEGER", 0);
            addColumn(db, COL_TX_INFO_DETAIL_MAIN, "TEXT", " DEFAULT ''");
            addColumn(db, COL_PRICE, "INTEGER", 0);
        }
        if (oldVersion < 23) {
            addColumn(db, COL_PLAYGUIDE, "TEXT", " DEFAULT ''");
        }
        if (oldVersion < 24) {
            addColumn(db, COL_MIRROR_STATUS, "INTEGER", 0);
        }
        if (oldVersion < 25) {
            addColumn(db, COL_IS_TARADE_OPEN, "INTEGER", 0);
            addColumn(db, COL_IS_TARADE_TARGET, "INTEGER", 0);
        }
        // There are no steps for versions 26 through 28, so databases at those versions go
        // straight to this block.
        if (oldVersion < 29) {
            addColumn(db, COL_QR_CODE, "TEXT", "");
        }
        if (oldVersion < 30) {
            addColumn(db, COL_VACCINE_CHECK_FLAG, "INTEGER", 0);
        }
        if (oldVersion < 31) {
            addColumn(db, COL_TRADER_ID, "TEXT", "");
        }
        if (oldVersion < 32) {
            addColumn(db, COL_QR_DATA, "TEXT", null);
        }
        if (oldVersion < 33) {
            addColumn(db, COL_IS_DIFFERENT_SEAT_TYPE, "INTEGER", 0);
        }
    }

    /**
     * Builds the row used for both updates and inserts in saveBelongToConcertIds, which reads
     * item_id back from these values as its match key. bg_local_url, bg_local_updated_at, is_new
     * and vaccine_check_flag are not put here. An update therefore keeps their stored values, and
     * an insert gets their column defaults, such as is_new 1. vaccine_check_flag is written only
     * by updateVaccineStatus.
     */
    @Override
    public ContentValues createContentValues(Ticket model) {
        ContentValues values = new ContentValues();
        values.put("item_id", model.getItemId());
        values.put(COL_CID, model.getCId());
        values.put(COL_TGUARD_ID, model.getTguardId());
        values.put(COL_USER_NAME, model.getUserName());
        values.put(COL_OWNER_NAME, model.getOwnerName());
        values.put(COL_SEAT, model.getSeat());
        values.put(COL_GUIDANCE, model.getGuidance());
        values.put(COL_STATUS, model.getStatus());
        values.put(COL_AUCTION_LEVEL, model.getAuctionLevel());
        values.put(COL_BRANCH_NO, model.getBranchNo());
        values.put(COL_ORDER_NO, model.getOrderNo());
        values.put(COL_KENRI_FLG, model.getKenriFlag());
        values.put(COL_CHECKS_APP_IMAGE, model.getChecksAppImage());
        values.put(COL_DISTRIBUTION_ENABLED, model.getDistributionEnabled());
        values.put(COL_DISTRIBUTION_EXPIRED_AT, model.getDistributionExpiredAt());
        values.put(COL_DISTRIBUTION_SESSION_ID, model.getDistributionSessionId());
        values.put(COL_DISTRIBUTION_STATUS, model.getDistributionStatus());
        values.put(COL_DISTRIBUTION_TYPE, model.getDistributionType());
        values.put(COL_IS_SIMULTANEOUS_ENTERING, model.getSimultaneousEntering());
        values.put(COL_BG_URL, model.getBgUrl());
        values.put(COL_BG_UPDATED_AT, model.getBgUpdatedAt());
        // Cleared on every write, so a ticket flagged by updateDeleteFlagOnByConcertId and then
        // upserted survives the later deleteFlagged pass.
        values.put(COL_IS_DELETE, 0);
        values.put(COL_TRADE_SELECTED, model.getTradeSelected());
        values.put(COL_APPLICANT_TGUARD_ID, model.getApplicantTGuardId());
        values.put(COL_IS_TICKET_APPLI_LOGIN, model.getTicketAppliLogin());
        values.put(COL_IS_TRADING, model.getTrading());
        values.put(COL_IS_TRADE_RETURN, model.getTradeReturn());
        values.put(COL_TRADE_GROUP_ID, model.getTradeGroupId());
        values.put(COL_CONSUMED_AT, model.getConsumedAt());
        values.put(COL_IS_FLEXIBLE_EXPIRATION_DATE, model.getFlexibleExpirationDate());
        values.put(COL_CONCERT_VALIDITY_START_DATE, model.getConcertValidityStartDate());
        values.put(COL_CONCERT_VALIDITY_END_DATE, model.getConcertValidityEndDate());
        values.put(COL_OFFLINE_VALIDITY_START_DATE, model.getOfflineValidityStartDate());
        values.put(COL_OFFLINE_VALIDITY_END_DATE, model.getOfflineValidityEndDate());
        values.put(COL_PHONE_NUMBER, model.getPhoneNumber());
        values.put(COL_SEAT_TYPE_TITLE, model.getSeatTypeTitle());
        values.put(COL_SEAT_TYPE_DETAIL, model.getSeatTypeDetail());
        values.put(COL_GATE, model.getGate());
        values.put(COL_FRIEND_TICKET_TRANSFER_STATUS, model.getFriendTicketDistributeStatus());
        values.put(COL_FRIEND_TICKET_TRANSFER_ENABLED, model.getmFriendTicketTransferEnabled());
        values.put(COL_SEAT_TYPE, model.getSeatType());
        values.put(COL_FLOOR, model.getFloor());
        values.put(COL_BLOCK, model.getBlock());
        values.put(COL_TX_INFO_DETAIL_COPY, model.getTxInfoDetailCopy());
        values.put(COL_TOKUTEI_KOUGYO_FLG, model.getTokuteiKougyoFlg());
        values.put(COL_TX_INFO_DETAIL_MAIN, model.getTxInfoDetailMain());
        values.put(COL_PRICE, model.getPrice());
        values.put(COL_PLAYGUIDE, model.getPlayGuide());
        values.put(COL_MIRROR_STATUS, model.getMirrorStatus());
        values.put(COL_IS_TARADE_OPEN, model.getIsTradeOpen());
        values.put(COL_IS_TARADE_TARGET, model.getIsTradeTarget());
        values.put(COL_QR_CODE, model.getQRCode());
        values.put(COL_TRADER_ID, model.getTraderId());
        values.put(COL_QR_DATA, model.getQrData());
        values.put(COL_IS_DIFFERENT_SEAT_TYPE, model.getIsDifferentSeatType());
        return values;
    }

    /**
     * Maps each column name to its SQL type and default. The LinkedHashMap keeps insertion order,
     * which the IDX constants depend on, so a new column must be appended at the end and given the
     * next index.
     */
    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<String, String>();
        columnInfo.put(COL_CID, "TEXT");
        columnInfo.put(COL_TGUARD_ID, "TEXT");
        columnInfo.put(COL_USER_NAME, "TEXT");
        columnInfo.put(COL_OWNER_NAME, "TEXT");
        columnInfo.put(COL_SEAT, "TEXT");
        columnInfo.put(COL_GUIDANCE, "TEXT");
        columnInfo.put(COL_STATUS, "INTEGER");
        columnInfo.put(COL_AUCTION_LEVEL, "INTEGER");
        columnInfo.put(COL_BRANCH_NO, "INTEGER");
        columnInfo.put(COL_ORDER_NO, "TEXT");
        columnInfo.put(COL_KENRI_FLG, "INTEGER");
        columnInfo.put(COL_CHECKS_APP_IMAGE, "INTEGER");
        columnInfo.put(COL_DISTRIBUTION_ENABLED, "INTEGER");
        columnInfo.put(COL_DISTRIBUTION_EXPIRED_AT, "INTEGER");
        columnInfo.put(COL_DISTRIBUTION_SESSION_ID, "TEXT");
        columnInfo.put(COL_DISTRIBUTION_STATUS, "INTEGER");
        columnInfo.put(COL_DISTRIBUTION_TYPE, "INTEGER");
        columnInfo.put(COL_IS_SIMULTANEOUS_ENTERING, "INTEGER");
        columnInfo.put(COL_BG_URL, "TEXT DEFAULT ''");
        columnInfo.put(COL_BG_LOCAL_URL, "TEXT DEFAULT ''");
        columnInfo.put(COL_BG_UPDATED_AT, "INTEGER DEFAULT 0");
        columnInfo.put(COL_BG_LOCAL_UPDATED_AT, "INTEGER DEFAULT 0");
        // Defaults to 1, so rows inserted without an explicit is_new value count as new.
        // saveBelongToConcertIds writes 0 instead after the first fetch.
        columnInfo.put(COL_IS_NEW, "INTEGER DEFAULT 1");
        columnInfo.put(COL_IS_DELETE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_TRADE_SELECTED, "INTEGER");
        columnInfo.put(COL_APPLICANT_TGUARD_ID, "TEXT");
        columnInfo.put(COL_IS_TICKET_APPLI_LOGIN, "INTEGER");
        columnInfo.put(COL_IS_TRADING, "INTEGER");
        columnInfo.put(COL_IS_TRADE_RETURN, "INTEGER");
        columnInfo.put(COL_TRADE_GROUP_ID, "INTEGER");
        columnInfo.put(COL_CONSUMED_AT, "INTEGER DEFAULT 0");
        columnInfo.put(COL_IS_FLEXIBLE_EXPIRATION_DATE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_CONCERT_VALIDITY_START_DATE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_CONCERT_VALIDITY_END_DATE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_OFFLINE_VALIDITY_START_DATE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_OFFLINE_VALIDITY_END_DATE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_PHONE_NUMBER, "TEXT");
        columnInfo.put(COL_SEAT_TYPE_TITLE, "TEXT");
        columnInfo.put(COL_SEAT_TYPE_DETAIL, "TEXT");
        columnInfo.put(COL_GATE, "TEXT DEFAULT ''");
        columnInfo.put(COL_FRIEND_TICKET_TRANSFER_STATUS, "INTEGER");
        columnInfo.put(COL_FRIEND_TICKET_TRANSFER_ENABLED, "INTEGER");
        columnInfo.put(COL_SEAT_TYPE, "TEXT DEFAULT ''");
        columnInfo.put(COL_FLOOR, "TEXT DEFAULT ''");
        columnInfo.put(COL_BLOCK, "TEXT DEFAULT ''");
        columnInfo.put(COL_TX_INFO_DETAIL_COPY, "TEXT DEFAULT ''");
        columnInfo.put(COL_TOKUTEI_KOUGYO_FLG, "INTEGER DEFAULT 0");
        columnInfo.put(COL_TX_INFO_DETAIL_MAIN, "TEXT DEFAULT ''");
        columnInfo.put(COL_PRICE, "INTEGER DEFAULT 0");
        columnInfo.put(COL_PLAYGUIDE, "TEXT DEFAULT ''");
        columnInfo.put(COL_MIRROR_STATUS, "INTEGER DEFAULT 0");
        columnInfo.put(COL_IS_TARADE_OPEN, "INTEGER DEFAULT 0");
        columnInfo.put(COL_IS_TARADE_TARGET, "INTEGER DEFAULT 0");
        columnInfo.put(COL_QR_CODE, "TEXT DEFAULT ''");
        columnInfo.put(COL_VACCINE_CHECK_FLAG, "INTEGER DEFAULT 0");
        columnInfo.put(COL_TRADER_ID, "TEXT DEFAULT ''");
        columnInfo.put(COL_QR_DATA, "TEXT");
        columnInfo.put(COL_IS_DIFFERENT_SEAT_TYPE, "INTEGER DEFAULT 0");
        return columnInfo;
    }

    /**
     * Builds a Ticket from the cursor's current row by fixed positions, so the cursor must carry
     * every column in getColumnInfo order after the two leading ones. Three integer flags become
     * booleans with > 0, so 1 gives true and 0 gives false.
     */
    @Override
    public Ticket createModel(Cursor cursor) {
        return new Ticket(cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(IDX_CID),
                cursor.getString(IDX_TGUARD_ID),
                cursor.getString(IDX_USER_NAME),
                cursor.getString(IDX_OWNER_NAME),
                cursor.getString(IDX_SEAT),
                cursor.getString(IDX_GUIDANCE),
                cursor.getInt(IDX_STATUS),
                cursor.getInt(IDX_AUCTION_LEVEL),
                cursor.getInt(IDX_BRANCH_NO),
                cursor.getString(IDX_ORDER_NO),
                cursor.getInt(IDX_KENRI_FLAG),
                cursor.getInt(IDX_CHECKS_APP_IMAGE),
                cursor.getInt(IDX_DISTRIBUTION_ENABLED),
                cursor.getLong(IDX_DISTRIBUTION_EXPIRED_AT),
                cursor.getString(IDX_DISTRIBUTION_SESSION_ID),
                cursor.getInt(IDX_DISTRIBUTION_STATUS),
                cursor.getInt(IDX_DISTRIBUTION_TYPE),
                cursor.getInt(IDX_IS_SIMULTANEOUS_ENTERING),
                cursor.getString(IDX_BG_URL),
                cursor.getString(IDX_BG_LOCAL_URL),
                cursor.getLong(IDX_BG_UPDATED_AT),
                cursor.getLong(IDX_BG_LOCAL_UPDATED_AT),
                cursor.getInt(IDX_IS_NEW),
                cursor.getInt(IDX_TRADE_SELECTED),
                cursor.getString(IDX_APPLICANT_TGUARD_ID),
                cursor.getInt(IDX_IS_TICKET_APPLI_LOGIN),
                cursor.getInt(IDX_IS_TRADING),
                cursor.getInt(IDX_IS_TRADE_RETURN),
                cursor.getInt(IDX_TRADE_GROUP_ID),
                cursor.getLong(IDX_CONSUMED_AT),
                cursor.getInt(IDX_IS_FLEXIBLE_EXPIRATION_DATE),
                cursor.getLong(IDX_CONCERT_VALIDITY_START_DATE),
                cursor.getLong(IDX_CONCERT_VALIDITY_END_DATE),
                cursor.getLong(IDX_OFFLINE_VALIDITY_START_DATE),
                cursor.getLong(IDX_OFFLINE_VALIDITY_END_DATE),
                cursor.getString(IDX_PHONE_NUMBER),
                cursor.getString(IDX_SEAT_TYPE_TITLE),
                cursor.getString(IDX_SEAT_TYPE_DETAIL),
                cursor.getString(IDX_GATE),
                cursor.getInt(IDX_FRIEND_TICKET_TRANSFER_STATUS),
                cursor.getInt(IDX_FRIEND_TICKET_TRANSFER_ENABLED),
                cursor.getString(IDX_SEAT_TYPE),
                cursor.getString(IDX_FLOOR),
                cursor.getString(IDX_BLOCK),
                cursor.getString(IDX_TX_INFO_DETAIL_COPY),
                (cursor.getInt(IDX_TOKUTEI_KOUGYO_FLG) > 0),
                cursor.getString(IDX_TX_INFO_DETAIL_MAIN),
                cursor.getInt(IDX_PRICE),
                cursor.getString(IDX_PLAYGUIDE),
                cursor.getInt(IDX_MIRROR_STATUS),
                cursor.getInt(IDX_IS_TRADE_OPEN),
                cursor.getInt(IDX_IS_TRADE_TARGET),
                cursor.getString(IDX_QR_CODE),
                (cursor.getInt(IDX_VACCINE_CHECK_FLAG) > 0),
                cursor.getString(IDX_TRADER_ID),
                cursor.getString(IDX_QR_DATA),
                (cursor.getInt(IDX_IS_DIFFERENT_SEAT_TYPE)>0)
        );
    }

    /**
     * The cid is bound as an argument rather than concatenated, so quotes in it cannot alter the
     * SQL.
     */
    public List<Ticket> getByCid(Context context, String cId) {
        return get(context, COL_CID + " = ?", new String[]{cId});
    }

    /**
     * Narrows getByCid to one order_no, with branch_no passed as get's final argument.
     */
    public List<Ticket> getByCidAndOrderNo(Context context, String cId, String orderNo) {
        return get(context, COL_CID + " = ? AND " + COL_ORDER_NO + " = ?", new String[]{cId, orderNo}, COL_BRANCH_NO);
    }

    /**
     * branchNo is bound as text. Because branch_no is declared INTEGER, SQLite applies numeric
     * affinity to the bound text, so "3" compares equal to the stored 3.
     */
    public List<Ticket> getByCidAndOrderNoAndBranchNo(Context context, String cId, String orderNo, int branchNo) {
        return get(context, COL_CID + " = ? AND " + COL_ORDER_NO + " = ? AND " + COL_BRANCH_NO + " = ?", new String[]{cId, orderNo, String.valueOf(branchNo)}, COL_BRANCH_NO);
    }

    /**
     * Compares columns with each other and binds no arguments. A row is selected if the server
     * background timestamp is newer than the local copy or the URLs differ. For example,
     * bg_updated_at 1500 with bg_local_updated_at 1000 is selected; once updateAsLatestBg copies
     * 1500 and the URL, it is no longer selected. Under SQL rules, != against a NULL yields NULL,
     * so a NULL URL on either side does not select the row through the URL test.
     */
    public List<Ticket> getBgUpdateRequired(Context context) {
        return get(context, COL_BG_UPDATED_AT + " > " + COL_BG_LOCAL_UPDATED_AT + " OR "
                + COL_BG_URL + " != " + COL_BG_LOCAL_URL, null);
    }

    /**
     * Lists the item ids of rows whose local background URL already equals the server URL, using a
     * DISTINCT query over item_id and both URL columns. It returns null, not an empty list, when
     * no row matches, so callers must check for null.
     */
    public List<String> getItemIdsByImageExisting(Context context) {
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        List<String> itemIdList = null;
        try {
            cursor = db.query(true,
                    TABLE_NAME,
                    new String[]{"item_id", COL_BG_URL, COL_BG_LOCAL_URL},
                    "LENGTH(IFNULL(item_id, 0)) > 0 AND " + COL_BG_URL + " == " + COL_BG_LOCAL_URL,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                itemIdList = new ArrayList<>();
                do {
                    itemIdList.add(cursor.getString(0)); // item_id is the first selected column
                } while (cursor.moveToNext());
                // Returning from inside the try still runs the finally block, so the cursor is
                // closed on this path too.
                return itemIdList;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when the query yields no rows.
        return null;
    }

    /**
     * Copies the server background timestamp and URL into the local columns of the row with this
     * item_id, so getBgUpdateRequired stops selecting it. An item id that matches no row changes
     * nothing, but the notification below is still sent.
     */
    public void updateAsLatestBg(Context context, Ticket ticket) {
        ContentValues values = new ContentValues();
        values.put(COL_BG_LOCAL_UPDATED_AT, ticket.getBgUpdatedAt());
        values.put(COL_BG_LOCAL_URL, ticket.getBgUrl());
        DBOpenHelper dbHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME,
                values,
                "item_id = ?",
                new String[] {ticket.getItemId()});
        // When contents API mode is 2, no change notification is sent for this update.
        if (PreferenceHelper.getContentsApiMode(context) != 2) {
            context.getContentResolver().notifyChange(mNotificationUri, null);
        }
    }

    /**
     * Stores status as 1 or 0 from isStamped, together with the consumption time. It notifies
     * observers whether or not a row matched.
     */
    public void updateConsumptionStatus(Context context, Ticket ticket) {
        ContentValues values = new ContentValues();
        values.put(COL_STATUS, ticket.isStamped() ? 1 : 0);
        values.put(COL_CONSUMED_AT, ticket.getConsumedAt());
        DBOpenHelper dbHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME,
                values,
                "item_id = ?",
                new String[] {ticket.getItemId()});
        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /**
     * Clears is_new for one item id inside a transaction. Observers are notified only when the
     * update changed at least one row, so an unknown item id produces no notification.
     */
    public void updateNewFlagOff(Context context, String itemId) {
        DBOpenHelper dbHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COL_IS_NEW, 0);

        db.beginTransaction();
        try {
            int affectedRowNum = db.update(
                    TABLE_NAME,
                    values,
                    "item_id = ?",
                    new String[] {itemId});
            // Marked successful before the notification, so an exception thrown while notifying
            // still lets endTransaction commit the update.
            db.setTransactionSuccessful();
            if (affectedRowNum > 0) {
                context.getContentResolver().notifyChange(mNotificationUri, null);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Flags the tickets of the given concerts for deletion, updates or inserts the given tickets
     * and then deletes the tickets still flagged.
     */
    public void saveBelongToConcertIds(Context context, SQLiteDatabase db, List<Ticket> ticketList, List<String> concertIDList, boolean isFirstFetch) {
        // A null list returns before anything is flagged or deleted. An empty list still flags and
        // deletes, which removes every stored ticket of the given concerts. No transaction is
        // opened here, so the flag, upsert and delete steps are atomic only if the caller wraps
        // them in one.
        if (ticketList == null) {
            return;
        }
        // Flagging must happen before the upserts, because each upsert clears is_delete and so
        // protects its row from deleteFlagged.
        updateDeleteFlagOnByConcertId(db, concertIDList, context);
        if (ticketList.size() > 0) {
            List<ContentValues> newTicketValuesList = new ArrayList<>();
            for (Ticket ticket : ticketList) {
                ContentValues values = createContentValues(ticket);

                // Tickets saved after the first fetch are not marked as new
                if (!isFirstFetch) {
                    // Also applies when an existing row is updated, so a later fetch clears is_new
                    // on tickets it rewrites. On the first fetch is_new is left out, so existing
                    // rows keep their value and inserted rows take the default of 1.
                    values.put(COL_IS_NEW, 0);
                }
                newTicketValuesList.add(values);
            }
            for (ContentValues values : newTicketValuesList) {
                // Updates by item_id first and inserts only when no row matched. For example, item
                // "A" flagged under concert C1 is updated in place, which resets is_delete to 0.
                // An insert that hits a constraint conflict is dropped silently because of
                // CONFLICT_IGNORE.
                if (db.update(TABLE_NAME,
                        values,
                        "item_id = ?",
                        new String[]{(String) values.get("item_id")}) < 1) {
                    db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }
        // Deletes every flagged row in the table, not only rows of the concerts passed in.
        deleteFlagged(db);
    }

    /**
     * Sets delete flag.
     *
     * @param concertIDList divided concert ids.
     */
    private void updateDeleteFlagOnByConcertId(SQLiteDatabase db, List<String> concertIDList, Context context) {
        // With no concert ids, contents API mode 2 flags every row, so only the tickets upserted
        // in this save survive deleteFlagged. Any other mode flags nothing and no rows are
        // deleted.
        if (concertIDList == null || concertIDList.size() < 1) {
            if (PreferenceHelper.getContentsApiMode(context) == 2) {
                ContentValues values = new ContentValues();
                values.put(COL_IS_DELETE, 1);
                db.update(TABLE_NAME,
                        values, null, null);
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COL_IS_DELETE, 1);

        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        // Builds one equality test per id joined by OR and collects the non-null ids as arguments
        // in the same order as their placeholders. For example, ["c1","c2"] gives "cid = ? OR cid
        // = ? OR " with arguments {c1, c2}.
        for (String id : concertIDList) {
            where.append(COL_CID).append(id == null ? " = NULL" : " = ?").append(" OR ");
            if (id != null) {
                whereArgs.add(id);
            }
        }
        String whereClause = where.toString();
        // Removes the trailing " OR " (four characters), leaving "cid = ? OR cid = ?" for the
        // two-id example. The list is known to be non-empty here, so at least one test remains.
        db.update(TABLE_NAME, values, whereClause.substring(0, whereClause.length() - 4), whereArgs.toArray(new String[0]));
    }

    /**
     * Delete data flagged as "to be deleted".
     */
    private void deleteFlagged(SQLiteDatabase db) {
        // The flag is set only by updateDeleteFlagOnByConcertId and cleared by every row written
        // through createContentValues.
        db.delete(TABLE_NAME, COL_IS_DELETE + " = 1", null);
    }

    /**
     * Writes only the vaccine check flag for the row with this item id, the one column
     * createContentValues leaves out. It notifies observers whether or not a row matched.
     */
    public void updateVaccineStatus(Context context, Ticket ticket) {
        ContentValues values = new ContentValues();
        values.put(COL_VACCINE_CHECK_FLAG, ticket.getVaccineCheckFlag());
        DBOpenHelper dbHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME,
                values,
                "item_id = ?",
                new String[] {ticket.getItemId()});
        context.getContentResolver().notifyChange(mNotificationUri, null);
    }
}
