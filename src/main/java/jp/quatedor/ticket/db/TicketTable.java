/*
 * Maps Ticket models to and from the app_tickets SQLite table and keeps that table's columns in
 * step as the database version rises. getColumnInfo fixes the column order, createContentValues
 * turns a Ticket into row values, and createModel reads a row back through fixed cursor positions
 * that must match that order. saveBelongToConcertIds refreshes the tickets of a set of concerts by
 * flagging their rows, upserting the new ones and deleting rows still flagged, all on a database
 * the caller passes in. The single-row update methods change a few columns of the row with a given
 * item id and then notify observers of the view_ticket_list URI, two of them only conditionally.
 */
package jp.quatedor.ticket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
 * チケットテーブルです
 */
public class TicketTable extends AbstractTable<Ticket> {
    public final static String TABLE_NAME = "app_tickets";

    /**
     * Column names used as ContentValues keys, in SQL text and in getColumnInfo. onUpgrade only
     * ever adds columns, so changing one of these strings on an existing database leaves the
     * stored column under its old name.
     */
    private final static String COL_CID = "cid";
    private final static String COL_TGUARD_ID = "tguard_id";
    private final static String COL_USER_NAME = "user_name";
    private final static String COL_OWNER_NAME = "owner_name";
    private final static String COL_SEAT = "seat";
    private final static String COL_GUIDANCE = "guidance";
    private final static String COL_STATUS = "status";
    private final static String COL_AUCTION_LEVEL = "auction_level";
    private final static String COL_BRANCH_NO = "branch_no";
    private final static String COL_ORDER_NO = "order_no";
    private final static String COL_KENRI_FLG = "kenri_flg";
    private final static String COL_CHECKS_APP_IMAGE = "checks_app_image";
    private final static String COL_MIRROR_STATUS = "mirror_status";
    /* 配信系 */
    private static final String COL_DISTRIBUTION_ENABLED = "distribution_enabled";
    private static final String COL_DISTRIBUTION_EXPIRED_AT = "distribution_expired_at";
    private static final String COL_DISTRIBUTION_SESSION_ID = "distribution_session_id";
    private static final String COL_DISTRIBUTION_STATUS = "distribution_status";
    private static final String COL_DISTRIBUTION_TYPE = "distribution_type";
    private static final String COL_IS_SIMULTANEOUS_ENTERING = "distribution_simultaneous_entering";
    /* アプリ */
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
    private static final String COL_FRIEND_TICKET_TRANSFER_ENABLED = "friend_ticket_transfer_enabled";
    private static final String COL_FRIEND_TICKET_TRANSFER_STATUS = "friend_ticket_transfer_status";
    private final static String COL_SEAT_TYPE = "seat_type";
    private final static String COL_FLOOR = "floor";
    private final static String COL_BLOCK = "block";
    private final static String COL_TX_INFO_DETAIL_COPY = "tx_info_detail_copy";
    private final static String COL_TOKUTEI_KOUGYO_FLG = "tokutei_kogyo_flg";
    private final static String COL_TX_INFO_DETAIL_MAIN = "tx_info_detail_main";
    private final static String COL_PRICE = "price";
    private final static String COL_PLAYGUIDE = "playguide";
    private static final String COL_IS_TRADE_OPEN = "is_trade_open";
    private static final String COL_IS_TRADE_TARGET = "is_trade_target";
    private static final String COL_QR_CODE = "qr_code";
    private static final String COL_VACCINE_CHECK_FLAG = "vaccine_check_flag";
    private static final String COL_TRADER_ID = "trader_id";
    private static final String COL_QR_DATA = "qr_data";
    private static final String COL_IS_DIFFERENT_SEAT_TYPE = "is_different_seat_type";

    /**
     * Cursor positions for createModel. They follow the insertion order of getColumnInfo, starting
     * at 2. Position 0 is the record id and position 1 the item id. Position 25 is
     * is_delete, which createModel skips. A new column has to go at the end of getColumnInfo and
     * take the next index, 60. Putting one in the middle shifts every later index.
     */
    private final static int IDX_CID = 2;
    private final static int IDX_TGUARD_ID = 3;
    private final static int IDX_USER_NAME = 4;
    private final static int IDX_OWNER_NAME = 5;
    private final static int IDX_SEAT = 6;
    private final static int IDX_GUIDANCE = 7;
    private final static int IDX_STATUS = 8;
    private final static int IDX_AUCTION_LEVEL = 9;
    private final static int IDX_BRANCH_NO = 10;
    private final static int IDX_ORDER_NO = 11;
    private final static int IDX_KENRI_FLAG = 12;
    private final static int IDX_CHECKS_APP_IMAGE = 13;
    private final static int IDX_DISTRIBUTION_ENABLED = 14;
    private final static int IDX_DISTRIBUTION_EXPIRED_AT = 15;
    private final static int IDX_DISTRIBUTION_SESSION_ID = 16;
    private final static int IDX_DISTRIBUTION_STATUS = 17;
    private final static int IDX_DISTRIBUTION_TYPE = 18;
    private final static int IDX_IS_SIMULTANEOUS_ENTERING = 19;
    private final static int IDX_BG_URL = 20;
    private final static int IDX_BG_LOCAL_URL = 21;
    private final static int IDX_BG_UPDATED_AT = 22;
    private final static int IDX_BG_LOCAL_UPDATED_AT = 23;
    private final static int IDX_IS_NEW = 24;
    private final static int IDX_TRADE_SELECTED = 26;
    private final static int IDX_APPLICANT_TGUARD_ID = 27;
    private final static int IDX_IS_TICKET_APPLI_LOGIN = 28;
    private final static int IDX_IS_TRADING = 29;
    private final static int IDX_IS_TRADE_RETURN = 30;
    private final static int IDX_TRADE_GROUP_ID = 31;
    private final static int IDX_CONSUMED_AT = 32;
    private final static int IDX_IS_FLEXIBLE_EXPIRATION_DATE = 33;
    private final static int IDX_CONCERT_VALIDITY_START_DATE = 34;
    private final static int IDX_CONCERT_VALIDITY_END_DATE = 35;
    private final static int IDX_OFFLINE_VALIDITY_START_DATE = 36;
    private final static int IDX_OFFLINE_VALIDITY_END_DATE = 37;
    private final static int IDX_PHONE_NUMBER = 38;
    private final static int IDX_SEAT_TYPE_TITLE = 39;
    private final static int IDX_SEAT_TYPE_DETAIL = 40;
    private final static int IDX_GATE = 41;
    /**
     * Transfer status comes before transfer enabled here, matching the order in which
     * getColumnInfo puts them, even though the name constants are declared the other way round.
     */
    private final static int IDX_FRIEND_TICKET_TRANSFER_STATUS = 42;
    private final static int IDX_FRIEND_TICKET_TRANSFER_ENABLED = 43;
    private final static int IDX_SEAT_TYPE = 44;
    private final static int IDX_FLOOR = 45;
    private final static int IDX_BLOCK = 46;
    private final static int IDX_TX_INFO_DETAIL_COPY = 47;
    private final static int IDX_TOKUTEI_KOUGYO_FLG = 48;
    private final static int IDX_TX_INFO_DETAIL_MAIN = 49;
    private final static int IDX_PRICE = 50;
    private final static int IDX_PLAYGUIDE = 51;
    /**
     * mirror_status reads from 52 even though its name constant is declared with the first group,
     * because getColumnInfo inserts it after playguide (51).
     */
    private final static int IDX_MIRROR_STATUS = 52;
    private final static int IDX_IS_TRADE_OPEN = 53;
    private final static int IDX_IS_TRADE_TARGET = 54;
    private final static int IDX_QR_CODE = 55;
    private final static int IDX_VACCINE_CHECK_FLAG = 56;
    private final static int IDX_TRADER_ID = 57;
    private final static int IDX_QR_DATA = 58;
    /**
     * Last position in use; createModel reads 60 values in all, positions 0 to 59 minus the
     * skipped 25.
     */
    private static final int IDX_IS_DIFFERENT_SEAT_TYPE = 59;

    /**
     * Every notifyChange in this class uses this view URI from DBProvider rather than one named
     * after app_tickets.
     */
    private final Uri mNotificationUri = DBProvider.getUri("view_ticket_list");

    public TicketTable() {
        super(TABLE_NAME);
    }

    /**
     * Each step is keyed on the version the database is being upgraded from, and newVersion is not
     * read. The else-if pairs make a rebuild replace the column additions that sit next to it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below 3 the table is rebuilt, and versions 3 to 7 get the sorter columns instead. The
        // later steps are plain if blocks, so a database runs every step whose bound exceeds its
        // version. For example, version 22 runs the steps for 23, 24, 25, 29, 30, 31, 32 and 33.
        if (oldVersion < 3) {
            // 全削除＋再作成
            drop(db);
            onCreate(db);
        } else if (oldVersion < 8) {
            // ソータ機能用のカラムを追加
            addColumn(db, COL_TRADE_SELECTED, INTEGER, 0);
            addColumn(db, COL_APPLICANT_TGUARD_ID, INTEGER, 0);
            addColumn(db, COL_IS_TICKET_APPLI_LOGIN, INTEGER, 0);
            addColumn(db, COL_IS_TRADING, INTEGER, 0);
            addColumn(db, COL_IS_TRADE_RETURN, INTEGER, 0);
            addColumn(db, COL_TRADE_GROUP_ID, INTEGER, 0);
        }
        if (oldVersion < 10) {
            addColumn(db, COL_CONSUMED_AT, INTEGER, 0);
        }
        if (oldVersion < 12) {
            addColumn(db, COL_IS_FLEXIBLE_EXPIRATION_DATE, INTEGER, 0);
            addColumn(db, COL_CONCERT_VALIDITY_START_DATE, INTEGER, 0);
            addColumn(db, COL_CONCERT_VALIDITY_END_DATE, INTEGER, 0);
            addColumn(db, COL_OFFLINE_VALIDITY_START_DATE, INTEGER, 0);
            addColumn(db, COL_OFFLINE_VALIDITY_END_DATE, INTEGER, 0);
        }
        if (oldVersion < 19) {
            // 電話番号、公演種別のカラムを追加
            addColumn(db, COL_PHONE_NUMBER, TEXT, "");
            addColumn(db, COL_SEAT_TYPE_TITLE, TEXT, "");
            addColumn(db, COL_SEAT_TYPE_DETAIL, TEXT, "");
        }
        // Any database older than 20 is dropped and recreated here, even if it was rebuilt or
        // extended by the steps above. Only a database at exactly version 20 takes the friend
        // ticket branch below.
        if (oldVersion < 20) {
            // 全削除＋再作成
            drop(db);
            onCreate(db);
        } else if (oldVersion < 21) {
            // フレンドチケット移動機能用のステータス、可否を追加
            addColumn(db, COL_FRIEND_TICKET_TRANSFER_STATUS, INTEGER, 0);
            addColumn(db, COL_FRIEND_TICKET_TRANSFER_ENABLED, INTEGER, 0);
        }
        // Several TEXT columns here pass " DEFAULT ''" as the third argument, while the steps for
        // 19, 29 and 31 pass "". The strings are handed to addColumn as they stand.
        if (oldVersion < 22) {
            // 座席情報、取引情報のカラムを追加
            addColumn(db, COL_SEAT_TYPE, TEXT, " DEFAULT ''");
            addColumn(db, COL_FLOOR, TEXT, " DEFAULT ''");
            addColumn(db, COL_BLOCK, TEXT, " DEFAULT ''");
            addColumn(db, COL_TX_INFO_DETAIL_COPY, TEXT, " DEFAULT ''");
            addColumn(db, COL_TOKUTEI_KOUGYO_FLG, INTEGER, 0);
            addColumn(db, COL_TX_INFO_DETAIL_MAIN, TEXT, " DEFAULT ''");
            addColumn(db, COL_PRICE, INTEGER, 0);
        }
        if (oldVersion < 23) {
            // プレイガイドのカラムを追加
            addColumn(db, COL_PLAYGUIDE, TEXT, " DEFAULT ''");
        }
        if (oldVersion < 24) {
            // mirror
            addColumn(db, COL_MIRROR_STATUS, INTEGER, 0);
        }
        if (oldVersion < 25) {
            // トレードカード
            addColumn(db, COL_IS_TRADE_OPEN, INTEGER, 0);
            addColumn(db, COL_IS_TRADE_TARGET, INTEGER, 0);
        }
        // gate has no step of its own in this method; it only reaches a database through the
        // rebuild that onCreate performs.
        if (oldVersion < 29) {
            // QRコード
            addColumn(db, COL_QR_CODE, TEXT, "");
        }
        if (oldVersion < 30) {
            // コンサートワクチン証明
            addColumn(db, COL_VACCINE_CHECK_FLAG, INTEGER, 0);
        }
        if (oldVersion < 31) {
            // 出品者取引単位ID
            addColumn(db, COL_TRADER_ID, TEXT, "");
        }
        // qr_data is given null as its default argument, and getColumnInfo also declares it with
        // no DEFAULT clause.
        if (oldVersion < 32) {
            // QRコード(アクティベート)の保持
            addColumn(db, COL_QR_DATA, TEXT, null);
        }
        // Newest step. A new column needs its own block here as well as entries in getColumnInfo
        // (at the end), a new IDX constant, createContentValues and createModel.
        if (oldVersion < 33) {
            // 座席種別が異なるかどうか
            addColumn(db, COL_IS_DIFFERENT_SEAT_TYPE, INTEGER, 0);
        }
    }

    /**
     * Builds the row values written by saveBelongToConcertIds. bg_local_url, bg_local_updated_at,
     * is_new and vaccine_check_flag are left out. An update therefore keeps their stored values,
     * and an insert takes the column defaults ('' , 0, 1 and 0). Within this class only
     * updateAsLatestBg writes the two local background columns, and only updateVaccineStatus
     * writes the vaccine flag.
     */
    @Override
    public ContentValues createContentValues(final Ticket model) {
        ContentValues cv = new ContentValues();
        // item_id is the key used by WHERE_ITEM_ID in saveBelongToConcertIds and in the single-row
        // updates.
        cv.put(COL_ITEM_ID, model.getItemId());
        cv.put(COL_CID, model.getCId());
        cv.put(COL_TGUARD_ID, model.getTguardId());
        cv.put(COL_USER_NAME, model.getUserName());
        cv.put(COL_OWNER_NAME, model.getOwnerName());
        cv.put(COL_SEAT, model.getSeat());
        cv.put(COL_GUIDANCE, model.getGuidance());
        cv.put(COL_STATUS, model.getStatus());
        cv.put(COL_AUCTION_LEVEL, model.getAuctionLevel());
        cv.put(COL_BRANCH_NO, model.getBranchNo());
        cv.put(COL_ORDER_NO, model.getOrderNo());
        cv.put(COL_KENRI_FLG, model.getKenriFlag());
        cv.put(COL_CHECKS_APP_IMAGE, model.getChecksAppImage());
        cv.put(COL_DISTRIBUTION_ENABLED, model.getDistributionEnabled());
        cv.put(COL_DISTRIBUTION_EXPIRED_AT, model.getDistributionExpiredAt());
        cv.put(COL_DISTRIBUTION_SESSION_ID, model.getDistributionSessionId());
        cv.put(COL_DISTRIBUTION_STATUS, model.getDistributionStatus());
        cv.put(COL_DISTRIBUTION_TYPE, model.getDistributionType());
        cv.put(COL_IS_SIMULTANEOUS_ENTERING, model.getSimultaneousEntering());
        cv.put(COL_BG_URL, model.getBgUrl());
        // The server's background URL and timestamp go in, but not the local copies.
        // getBgUpdateRequired compares these two pairs to find backgrounds that still need
        // fetching.
        cv.put(COL_BG_UPDATED_AT, model.getBgUpdatedAt());
        // Writing 0 here clears the flag that updateDeleteFlagOnByConcertId set, so a ticket that
        // is saved again survives the deleteFlagged sweep.
        cv.put(COL_IS_DELETE, 0);

        /* ソータ用 */
        cv.put(COL_TRADE_SELECTED, model.getTradeSelected());
        cv.put(COL_APPLICANT_TGUARD_ID, model.getApplicantTGuardId());
        cv.put(COL_IS_TICKET_APPLI_LOGIN, model.getTicketAppliLogin());
        cv.put(COL_IS_TRADING, model.getTrading());
        cv.put(COL_IS_TRADE_RETURN, model.getTradeReturn());
        cv.put(COL_TRADE_GROUP_ID, model.getTradeGroupId());
        /* 会場入場用 */
        cv.put(COL_CONSUMED_AT, model.getConsumedAt());
        cv.put(COL_IS_FLEXIBLE_EXPIRATION_DATE, model.getFlexibleExpirationDate());
        cv.put(COL_CONCERT_VALIDITY_START_DATE, model.getConcertValidityStartDate());
        cv.put(COL_CONCERT_VALIDITY_END_DATE, model.getConcertValidityEndDate());
        cv.put(COL_OFFLINE_VALIDITY_START_DATE, model.getOfflineValidityStartDate());
        cv.put(COL_OFFLINE_VALIDITY_END_DATE, model.getOfflineValidityEndDate());
        /* 電話番号、公演種別のカラムを追加 */
        cv.put(COL_PHONE_NUMBER, model.getPhoneNumber());
        cv.put(COL_SEAT_TYPE_TITLE, model.getSeatTypeTitle());
        cv.put(COL_SEAT_TYPE_DETAIL, model.getSeatTypeDetail());
        /* ゲート番号 */
        cv.put(COL_GATE, model.getGate());

        /* フレンドチケット移動機能 */
        cv.put(COL_FRIEND_TICKET_TRANSFER_STATUS, model.getFriendTicketDistributeStatus());
        // The getter name is used as it stands on Ticket.
        cv.put(COL_FRIEND_TICKET_TRANSFER_ENABLED, model.getmFriendTicketTransferEnabled());

        /* 座席情報、取引情報 */
        cv.put(COL_SEAT_TYPE, model.getSeatType());
        cv.put(COL_FLOOR, model.getFloor());
        cv.put(COL_BLOCK, model.getBlock());
        cv.put(COL_TX_INFO_DETAIL_COPY, model.getTxInfoDetailCopy());
        cv.put(COL_TOKUTEI_KOUGYO_FLG, model.getTokuteiKougyoFlg());
        cv.put(COL_TX_INFO_DETAIL_MAIN, model.getTxInfoDetailMain());
        cv.put(COL_PRICE, model.getPrice());

        /* プレイガイド */
        cv.put(COL_PLAYGUIDE, model.getPlayGuide());

        // ミラーチケット
        cv.put(COL_MIRROR_STATUS, model.getMirrorStatus());
        // トレードカード
        cv.put(COL_IS_TRADE_OPEN, model.getIsTradeOpen());
        cv.put(COL_IS_TRADE_TARGET, model.getIsTradeTarget());
        // QRコード
        cv.put(COL_QR_CODE, model.getQRCode());
        // 出品者取引単位ID
        cv.put(COL_TRADER_ID, model.getTraderId());

        // QRコード(アクティベート)の保持
        cv.put(COL_QR_DATA, model.getQrData());

        // 座席種別が異なるかどうか
        cv.put(COL_IS_DIFFERENT_SEAT_TYPE, model.getIsDifferentSeatType());

        return cv;
    }

    /**
     * Column list for the table, apart from the id and item id columns that come first. The
     * insertion order of this LinkedHashMap is what the IDX constants count on.
     */
    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        // LinkedHashMap keeps insertion order, whereas a HashMap would scramble the positions
        // createModel reads.
        final LinkedHashMap<String, String> infoMap = new LinkedHashMap<>();
        infoMap.put(COL_CID, TEXT);
        infoMap.put(COL_TGUARD_ID, TEXT);
        infoMap.put(COL_USER_NAME, TEXT);
        infoMap.put(COL_OWNER_NAME, TEXT);
        infoMap.put(COL_SEAT, TEXT);
        infoMap.put(COL_GUIDANCE, TEXT);
        infoMap.put(COL_STATUS, INTEGER);
        infoMap.put(COL_AUCTION_LEVEL, INTEGER);
        infoMap.put(COL_BRANCH_NO, INTEGER);
        infoMap.put(COL_ORDER_NO, TEXT);
        infoMap.put(COL_KENRI_FLG, INTEGER);
        infoMap.put(COL_CHECKS_APP_IMAGE, INTEGER);
        infoMap.put(COL_DISTRIBUTION_ENABLED, INTEGER);
        infoMap.put(COL_DISTRIBUTION_EXPIRED_AT, INTEGER);
        infoMap.put(COL_DISTRIBUTION_SESSION_ID, TEXT);
        infoMap.put(COL_DISTRIBUTION_STATUS, INTEGER);
        infoMap.put(COL_DISTRIBUTION_TYPE, INTEGER);
        infoMap.put(COL_IS_SIMULTANEOUS_ENTERING, INTEGER);
        infoMap.put(COL_BG_URL, TEXT + " DEFAULT ''");
        infoMap.put(COL_BG_LOCAL_URL, TEXT + " DEFAULT ''");
        infoMap.put(COL_BG_UPDATED_AT, INTEGER + " DEFAULT 0");
        infoMap.put(COL_BG_LOCAL_UPDATED_AT, INTEGER + " DEFAULT 0");
        // A freshly inserted ticket starts as new (1), because createContentValues never supplies
        // is_new. saveBelongToConcertIds overrides this with 0 outside refresh mode, and
        // updateNewFlagOff clears it later.
        infoMap.put(COL_IS_NEW, INTEGER + " DEFAULT 1");
        // Position 25 in the cursor. createModel does not read it; it only serves the
        // flag-and-sweep done by saveBelongToConcertIds.
        infoMap.put(COL_IS_DELETE, INTEGER + " DEFAULT 0");

        /* ソータ用 */
        infoMap.put(COL_TRADE_SELECTED, INTEGER);
        infoMap.put(COL_APPLICANT_TGUARD_ID, TEXT);
        infoMap.put(COL_IS_TICKET_APPLI_LOGIN, INTEGER);
        infoMap.put(COL_IS_TRADING, INTEGER);
        infoMap.put(COL_IS_TRADE_RETURN, INTEGER);
        infoMap.put(COL_TRADE_GROUP_ID, INTEGER);
        /* 会場入場用 */
        infoMap.put(COL_CONSUMED_AT, INTEGER + " DEFAULT 0");
        infoMap.put(COL_IS_FLEXIBLE_EXPIRATION_DATE, INTEGER + " DEFAULT 0");
        infoMap.put(COL_CONCERT_VALIDITY_START_DATE, INTEGER + " DEFAULT 0");
        infoMap.put(COL_CONCERT_VALIDITY_END_DATE, INTEGER + " DEFAULT 0");
        infoMap.put(COL_OFFLINE_VALIDITY_START_DATE, INTEGER + " DEFAULT 0");
        infoMap.put(COL_OFFLINE_VALIDITY_END_DATE, INTEGER + " DEFAULT 0");
        /* 電話番号、公演種別のカラムを追加 */
        infoMap.put(COL_PHONE_NUMBER, TEXT);
        infoMap.put(COL_SEAT_TYPE_TITLE, TEXT);
        infoMap.put(COL_SEAT_TYPE_DETAIL, TEXT);
        /* ゲート番号 */
        infoMap.put(COL_GATE, TEXT + " DEFAULT ''");

        /* フレンドチケット移動機能 */
        infoMap.put(COL_FRIEND_TICKET_TRANSFER_STATUS, INTEGER);
        infoMap.put(COL_FRIEND_TICKET_TRANSFER_ENABLED, INTEGER);
        /* 座席情報、取引情報 */
        infoMap.put(COL_SEAT_TYPE, TEXT + " DEFAULT ''");
        infoMap.put(COL_FLOOR, TEXT + " DEFAULT ''");
        infoMap.put(COL_BLOCK, TEXT + " DEFAULT ''");
        infoMap.put(COL_TX_INFO_DETAIL_COPY, TEXT + " DEFAULT ''");
        infoMap.put(COL_TOKUTEI_KOUGYO_FLG, INTEGER + " DEFAULT 0");
        infoMap.put(COL_TX_INFO_DETAIL_MAIN, TEXT + " DEFAULT ''");
        // Price is stored as INTEGER here and read back with getInt in createModel.
        infoMap.put(COL_PRICE, INTEGER + " DEFAULT 0");
        /* プレイガイド */
        infoMap.put(COL_PLAYGUIDE, TEXT + " DEFAULT ''");
        /* ミラーチケット */
        infoMap.put(COL_MIRROR_STATUS, INTEGER + " DEFAULT 0");
        // トレードカード
        infoMap.put(COL_IS_TRADE_OPEN, INTEGER + " DEFAULT 0");
        // The trade flags are read back as int values at positions 53 and 54, not converted to
        // boolean.
        infoMap.put(COL_IS_TRADE_TARGET, INTEGER + " DEFAULT 0");
        // QRコード
        infoMap.put(COL_QR_CODE, TEXT + " DEFAULT ''");
        // コンサートワクチン証明
        infoMap.put(COL_VACCINE_CHECK_FLAG, INTEGER + " DEFAULT 0");
        // 出品者取引単位ID
        infoMap.put(COL_TRADER_ID, TEXT + " DEFAULT ''");
        // QRコード(アクティベート)の保持
        infoMap.put(COL_QR_DATA, TEXT);
        // 座席種別が異なるかどうか
        infoMap.put(COL_IS_DIFFERENT_SEAT_TYPE, INTEGER + " DEFAULT 0");

        // A caller that needs the full order gets this map. Changing an existing entry's position
        // breaks createModel's fixed indices.
        return infoMap;
    }

    /**
     * Reads one row into a Ticket by fixed position, so the cursor must carry every column in
     * getColumnInfo order. tokutei_kogyo_flg, vaccine_check_flag and is_different_seat_type become
     * booleans through "> 0": a stored 1 gives true and 0 gives false. Every other flag is passed
     * on as an int.
     */
    @Override
    public Ticket createModel(Cursor cursor) {
        // Constructor arguments are positional and follow the IDX order. Inserting a value into
        // this list means matching the Ticket constructor parameter order as well.
        final Ticket ticket = new Ticket(
                cursor.getLong(0),
                cursor.getString(1),           // ITEM_ID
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
                cursor.getInt(IDX_TRADE_SELECTED),         // TRADE_SELECTED
                cursor.getString(IDX_APPLICANT_TGUARD_ID), // APPLICANT_TGUARD_ID
                cursor.getInt(IDX_IS_TICKET_APPLI_LOGIN),  // IS_TICKET_APPLI_LOGIN
                cursor.getInt(IDX_IS_TRADING),             // IS_TRADING
                cursor.getInt(IDX_IS_TRADE_RETURN),        // IS_TRADE_RETURN
                cursor.getInt(IDX_TRADE_GROUP_ID),          // TRADE_GROUP_ID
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
                (cursor.getInt(IDX_IS_DIFFERENT_SEAT_TYPE) > 0)
        );
        return ticket;
    }

    /*********************************************************
     * customized methods.
     *********************************************************/

    public List<Ticket> getByCid(final Context context, String cid) {
        // cid is bound as a selection argument instead of being pasted into the SQL text.
        return get(context, COL_CID + " = ?", new String[]{cid});
    }

    /**
     * Same cid filter narrowed to one order number. branch_no is passed as the extra argument to
     * the inherited get.
     */
    public List<Ticket> getByCidAndOrderNo(final Context context, String cid, String orderNo) {
        return get(context, COL_CID + " = ? AND " + COL_ORDER_NO + " = ?", new String[]{cid, orderNo}, COL_BRANCH_NO);
    }

    /**
     * branchNo is bound as text through String.valueOf. SQLite applies the INTEGER affinity of
     * branch_no to the bound operand, so "3" matches a stored 3.
     */
    public List<Ticket> getByCidAndOrderNoAndBranchNo(final Context context, String cid, String orderNo, int branchNo) {
        return get(context, COL_CID + " = ? AND " + COL_ORDER_NO + " = ? AND " + COL_BRANCH_NO + " = ?", new String[]{cid, orderNo, String.valueOf(branchNo)}, COL_BRANCH_NO);
    }

    /**
     * Compares columns of the same row, so there are no arguments. A row is picked when the server
     * timestamp is newer or the URL changed. For example, bg_updated_at 200 against
     * bg_local_updated_at 100 is picked. A newly inserted row has bg_local_url '' and
     * bg_local_updated_at 0, so any ticket with a non-empty bg_url is picked until
     * updateAsLatestBg copies the values across.
     */
    public List<Ticket> getBgUpdateRequired(final Context context) {
        return get(context, COL_BG_UPDATED_AT + " > " + COL_BG_LOCAL_UPDATED_AT + " OR " + COL_BG_URL + " != " + COL_BG_LOCAL_URL, null);
    }

    /**
     * Returns null rather than an empty list when nothing matches or the query gives no cursor, so
     * callers must check for null.
     */
    public List<String> getItemIdsByImageExisting(final Context context) {
        // 背景画像がローカルに保存済みのチケットのitem_idを返す
        final SQLiteDatabase db = DBOpenHelper.getInstance(context).getReadableDatabase();
        // The leading true asks for DISTINCT over the three projected columns. IFNULL turns a NULL
        // item_id into 0, whose LENGTH is 1, so a NULL item_id passes while an empty '' item_id
        // (length 0) is excluded. A row with '' in both URL columns also satisfies the equality.
        Cursor cursor = db.query(
                true,
                getName(),
                new String[]{COL_ITEM_ID, COL_BG_URL, COL_BG_LOCAL_URL},
                "LENGTH(IFNULL(" + COL_ITEM_ID + ", 0)) > 0" + " AND " + COL_BG_URL + " == " + COL_BG_LOCAL_URL,
                null, null, null,
                null,
                null
        );
        if (cursor != null) {
            try {
                // No rows gives null here as well; the finally block still closes the cursor.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                List<String> itemIds = new ArrayList<>();
                do {
                    // Only the first projected column, item_id, is collected; the URL columns
                    // serve the WHERE clause and DISTINCT.
                    itemIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
                return itemIds;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Marks a ticket's background as current by copying the server URL and timestamp into the
     * local columns. After this the row no longer satisfies getBgUpdateRequired's condition, as
     * long as the server values stay the same.
     */
    public void updateAsLatestBg(final Context context, Ticket t) {
        ContentValues cv = new ContentValues();
        cv.put(COL_BG_LOCAL_UPDATED_AT, t.getBgUpdatedAt());
        cv.put(COL_BG_LOCAL_URL, t.getBgUrl());
        DBOpenHelper.getInstance(context).getWritableDatabase().update(
                getName(),
                cv,
                WHERE_ITEM_ID,
                new String[]{t.getItemId(),}
        );
        // With contents API mode 2 the row is updated but no change is announced on the view URI.
        if (PreferenceHelper.getContentsApiMode(context) != 2) {
            // APIモードが2以外の場合のみ画像更新後の通知を出す
            context.getContentResolver().notifyChange(mNotificationUri, null);
        }
    }

    /**
     * Writes the consumption state of the ticket with this item id and always notifies. A later
     * saveBelongToConcertIds overwrites status and consumed_at with whatever the incoming Ticket
     * carries.
     */
    public void updateConsumptionStatus(final Context context, Ticket t) {
        ContentValues cv = new ContentValues();
        // status is stored as 1 for a stamped ticket and 0 otherwise.
        cv.put(COL_STATUS, t.isStamped() ? 1 : 0);
        cv.put(COL_CONSUMED_AT, t.getConsumedAt());
        DBOpenHelper.getInstance(context).getWritableDatabase().update(
                getName(),
                cv,
                WHERE_ITEM_ID,
                new String[]{t.getItemId(),}
        );
        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /**
     * Clears is_new for one ticket inside its own transaction on the shared writable database.
     */
    public void updateNewFlagOff(final Context context, String itemId) {
        final SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put(COL_IS_NEW, 0);
        db.beginTransaction();
        try {
            // SQLite counts matched rows, so a ticket already at 0 still yields 1 and notifies.
            // Only an item id with no row skips the notification.
            int rows = db.update(getName(), cv, WHERE_ITEM_ID, new String[]{itemId});
            db.setTransactionSuccessful();
            if (rows > 0) {
                context.getContentResolver().notifyChange(mNotificationUri, null);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The caller supplies db, and no transaction is opened here, so the flag, upsert and sweep
     * steps are only atomic if the caller wraps them. A null ticketList returns before anything is
     * flagged, so nothing is deleted. An empty list flags and then deletes every row for the given
     * cids, or every row in API mode 2 when cidList is null or empty. No change notification is
     * sent.
     */
    public void saveBelongToConcertIds(final Context context, SQLiteDatabase db, List<Ticket> ticketList, List<String> cidList, boolean isRefreshMode) {
        if (ticketList == null) {
            return;
        }

        // 対象コンサートのチケットのis_deleteを1にし、今回保存されなかったものを後で削除できるようにする
        updateDeleteFlagOnByConcertId(db, cidList, context);

        // Rows belonging to concerts outside cidList are never flagged, so this pass leaves them
        // as they are.
        if (ticketList.size() > 0) {
            // 今回取得できたチケットのcontentValuesを作成
            List<ContentValues> cvList = new ArrayList<>();
            for (Ticket t : ticketList) {
                ContentValues cv = createContentValues(t);
                // In refresh mode is_new stays out of the values: inserted rows get the default 1
                // and updated rows keep their current value. Otherwise both are forced to 0.
                if (!isRefreshMode) {
                    // 通常モードの場合、is_newに0を入れる
                    cv.put(COL_IS_NEW, 0);
                }
                cvList.add(cv);
            }
            for (ContentValues cv : cvList) {
                // Upsert by item id: update first. If more than one row shares the item id, all of
                // them get these values.
                int rows = db.update(getName(), cv, WHERE_ITEM_ID, new String[]{cv.getAsString(COL_ITEM_ID)});
                if (rows < 1) {
                    // Insert only when no row matched. With CONFLICT_IGNORE, a row that hits a
                    // constraint is dropped without an exception.
                    db.insertWithOnConflict(getName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        }

        // 保存が終わったので、is_delete=1のデータを削除
        deleteFlagged(db);
    }

    /**
     * 紐づくコンサート情報のあるチケットのis_deleteを1にする
     *
     * @param db    対象データベース
     * @param cidList 対象ticketが紐づくコンサートid
     */
    private void updateDeleteFlagOnByConcertId(final SQLiteDatabase db, List<String> cidList, Context context) {
        // A null or empty cidList flags nothing unless API mode is 2.
        if (cidList != null && cidList.size() >= 1) {
            final ContentValues cv = new ContentValues();
            cv.put(COL_IS_DELETE, 1);

            StringBuilder sb = new StringBuilder();
            for (String s : cidList) {
                // Each cid is quoted by sqlEscapeString, so ["a","b"] becomes "cid = 'a' OR cid =
                // 'b' OR ". A null entry becomes cid = NULL, which SQL never evaluates as true, so
                // it flags no rows.
                sb.append(COL_CID).append(" = ").append(s == null ? "NULL" : DatabaseUtils.sqlEscapeString(s)).append(" OR ");
            }
            // Cuts the trailing " OR ", which is 4 characters long.
            final String where = sb.toString().substring(0, sb.length() - 4);
            // The where clause already holds the quoted values, so no selection arguments are
            // passed.
            db.update(
                    getName(),
                    cv,
                    where,
                    null
            );
        } else if (PreferenceHelper.getContentsApiMode(context) == 2) {
            // 対象コンサートIDがなく、APIモードが2の場合は全件をis_delete=1とする
            final ContentValues cv = new ContentValues();
            cv.put(COL_IS_DELETE, 1);
            // A null where clause makes the update apply to every row of the table.
            db.update(
                    getName(),
                    cv,
                    null,
                    null
            );
        }
    }

    /**
     * is_delete=1のデータを削除
     *
     * @param db 対象データベース
     */
    private void deleteFlagged(final SQLiteDatabase db) {
        // Deletes every flagged row in the table, not only those of the concerts just saved. Any
        // rows still flagged from an earlier pass go too.
        db.delete(
                getName(),
                COL_IS_DELETE + " = 1",
                null
        );
    }

    /**
     * The status argument is written, not the mirror status held on t; t only supplies the item
     * id.
     */
    public void updateMirrorStatus(final Context context, Ticket t, int status) {
        ContentValues cv = new ContentValues();
        cv.put(COL_MIRROR_STATUS, status);
        DBOpenHelper.getInstance(context).getWritableDatabase().update(
                getName(),
                cv,
                WHERE_ITEM_ID,
                new String[]{t.getItemId(),}
        );
        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /**ワクチン接種証明フラグ チケット**/
    public void updateVaccineStatus(final Context context, Ticket ticket) {
        // Within this class, this is the only write of vaccine_check_flag, since
        // createContentValues leaves it out. The flag it stores therefore survives later saves.
        ContentValues cv = new ContentValues();
        cv.put(COL_VACCINE_CHECK_FLAG, ticket.getVaccineCheckFlag());
        DBOpenHelper.getInstance(context).getWritableDatabase().update(
                getName(),
                cv,
                WHERE_ITEM_ID,
                new String[]{ticket.getItemId(),}
        );
        // Notifies unconditionally, whether or not a row matched the item id.
        context.getContentResolver().notifyChange(mNotificationUri, null);
    }

    /*********************************************************
     * customized methods. (END)
     *********************************************************/

}
