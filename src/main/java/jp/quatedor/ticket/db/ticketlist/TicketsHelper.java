/*
 * Builds the display rows of one tour's ticket list from SQLite. getRowsByTourIdInbound reads the
 * inbound concert and ticket tables, and getRowsByTourId runs the same steps over the regular
 * ones. Each method queries concerts left-joined to tickets and reads the cursor twice: first to
 * collect the cids and order numbers whose validity window holds the current time, then to build
 * one TicketListRowData per row. For grouped concerts the second pass carries lists and an
 * end-date map from row to row, so its results depend on the query's row order. Rows are finally
 * sorted by group end date, then cid, then order number.
 */
package jp.quatedor.ticket.db.ticketlist;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.model.ConcertGroup;
import jp.quatedor.ticket.model.ConcertGroups;
import jp.quatedor.ticket.util.DateUtil;

/**
 * チケットリストを取得するユーティリティ
 *
 */
public final class TicketsHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private TicketsHelper() {}

    /**
     * Inbound用のテーブルから
     * 指定したnowEpochTimeMsでチケットリストを取得する
     *
     * @param context コンテキスト
     * @param tourId ツアーID
     * @param nowEpochTimeMs 検索対象のnowEpochTimeMs(-1の場合は日付で絞り込まない)
     * @param userId ユーザーID
     * @param accountId アカウントID
     * @return List<TicketsListRowData>表示用データ
     */
    public static List<TicketListRowData> getRowsByTourIdInbound(final Context context, final String tourId,
            final long nowEpochTimeMs, final String userId, final String accountId) {

        // Stays -1 when nowEpochTimeMs is -1, which turns the date filter off. Otherwise the value
        // from DateUtil.zeroAdjust is divided by 1000, because the date columns are compared in
        // seconds. For example, an adjusted 1,700,000,000,000 ms becomes 1,700,000,000.
        long currentTime = -1;
        if (nowEpochTimeMs != -1) {
            currentTime = DateUtil.zeroAdjust(nowEpochTimeMs) / 1000L;
        }

        // Every row must match the tour. Grouped concerts are never narrowed by date here, because
        // the CASE yields 1 for them, so their periods are only judged in the passes below.
        String selection = "c.tour_id = ?";
        String[] selectionArgs = new String[] {tourId};
        if (currentTime != -1) {
            // グループでないコンサートは指定日が期間内のものだけにする
            selection += " AND (CASE WHEN concert_group_enable = 0 THEN (? BETWEEN start_date AND end_date) ELSE 1 END)";
            // Arguments follow the order of the placeholders: the tour id first, then the time in
            // seconds for BETWEEN, which includes both end values.
            selectionArgs = new String[] {tourId, String.valueOf(currentTime)};
        }

        // Stays null if the query throws, since the catch below is empty; the null check further
        // down then yields an empty list.
        Cursor cursor = null;
        // In the ORDER BY, each CASE gives NULL to one kind of row, and SQLite sorts NULL first in
        // ascending order, so ungrouped concerts come before grouped ones. Grouped rows are
        // ordered by group id, ticket cid and order number. Ungrouped rows are ordered by end
        // date, then one-day periods before longer ones, then start time and cid. The group walk
        // in the second pass relies on grouped rows arriving in this order.
        try {
            // Rows are grouped by ticket cid and order number, so the SUM and MAX columns
            // aggregate over the tickets of one order. LEFT JOIN keeps concerts with no ticket,
            // whose t columns are NULL. Flexible-expiration tickets take their own validity dates
            // instead of the concert's. Indices read later: 0 id, 1 cid, 2 order_no, 3 image URL,
            // 4 start, 5 end, 6 place, 7 ticket_count, 8 can_distribute, 9 distributings_count, 10
            // is_new, 11 is_consumed, 12 type, 13 group JSON, 15 group enable, 16 flexible flag,
            // 17 st_time, 18 is_new_memocolle, 19 and 20 privilege URLs.
            cursor = DBOpenHelper.getInstance(context).getReadableDatabase()
                    .queryWithFactory(null, false,
                            "app_concerts_inbound AS c LEFT JOIN app_tickets_inbound AS t ON (c.item_id = t.cid)",
                            new String[] {
                                    "c._id AS id",
                                    "c.item_id AS cid",
                                    "t.order_no AS order_no",
                                    "c.image_url AS thumbnaail_url",
                                    "CASE WHEN t.is_flexible_expiration_date = 1 THEN t.concert_validity_start_date ELSE c.start_date END AS start_date ",
                                    "CASE WHEN t.is_flexible_expiration_date = 1 THEN t.concert_validity_end_date ELSE c.end_date END AS end_date",
                                    "c.place_name AS place",
                                    "SUM (t.kenri_flg = 1 AND t.distribution_status <> 1 AND t.friend_ticket_transfer_status <> 1 AND t.mirror_status != 2 AND t.mirror_status != 1) AS ticket_count",
                                    "MAX ((t.distribution_status <> 2 OR t.kenri_flg <> 1) AND t.distribution_enabled AND t.auction_level < 500) AS can_distribute",
                                    "SUM (t.distribution_status = 1) AS distributings_count",
                                    "MAX (t.is_new) AS is_new",
                                    "MAX (t.status) AS is_consumed",
                                    "c.type AS ticket_type",
                                    "c.concert_group_list AS concert_group_list",
                                    "c.concert_group_id AS concert_group_id",
                                    "c.concert_group_enable AS concert_group_enable",
                                    "t.is_flexible_expiration_date AS is_flexible_expiration_date",
                                    "c.st_time AS st_time",
                                    "c.is_new_memocolle AS is_new_memocolle",
                                    "c.privilege_url_lc AS privilege_url_lc",
                                    "c.privilege_url_lc_gacha AS privilege_url_lc_gacha"},
                            selection,
                            selectionArgs,
                            "t.cid, t.order_no",
                            null,
                            "CASE WHEN concert_group_enable = 1 THEN concert_group_id ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 1 THEN t.cid ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 1 THEN t.order_no ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 0 THEN end_date ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 1 THEN null WHEN start_date = end_date THEN 1 ELSE 2 END,"
                                    + "CASE WHEN concert_group_enable = 0 THEN c.st_time ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 0 THEN t.cid ELSE null END",
                            null);
        } catch (Exception e) {
        }

        // Filled in cursor order and re-sorted at the end.
        List<TicketListRowData> tickets = new ArrayList<>();
        // 有効期間内のチケットが属するコンサートグループのcid
        List<String> matchedConcertGroupCidList = new ArrayList<>();
        // 有効期間外のチケットが属するコンサートグループのcid
        List<String> deviatedConcertGroupCidList = new ArrayList<>();
        // コンサートグループごとの終了日を保持する
        Map<String, Long> concertGroupEndDateMap = new HashMap<>();
        // 有効期間内のチケットのcidをユニークで保持
        List<String> userCidList;
        // The collections above live for the whole second pass, so each row's group flags depend
        // on the rows read before it. The finally block closes the cursor even if building a row
        // throws.
        try {
        // A null cursor from a failed query, or a cursor with no rows, skips both passes and
        // returns an empty list.
        if (cursor != null && cursor.moveToFirst()) {

            // Order numbers of rows whose window holds the current time; the second pass marks a
            // row valid by membership in this list.
            List<String> holdTickerOrderNoList = new ArrayList<>();
            userCidList = new ArrayList<>();
            // 現在日付を把握
            long currentTimeMs = System.currentTimeMillis();
            // The window is checked against the device clock, not nowEpochTimeMs, so a row kept by
            // the SQL date filter can still come out invalid.
            long currentTimeSec = currentTimeMs / 1000L;
            // Adding 86399 seconds (one day minus one second) stretches end_date to the end of
            // that day. For example, an end of 1,700,000,000 lets the current time count up to
            // 1,700,086,399. This pass must finish before the second one, because validity and
            // group membership can depend on rows later in the cursor.
            do {
                // cidを取得する
                String cid = cursor.getString(1);
                // order_noを取得する
                String orderNo = cursor.getString(2);
                // 開始日
                long startDate = cursor.getLong(4);
                // 終了日の終わり(23:59:59)
                long endDate = cursor.getLong(5) + 86399;
                // 開始日 <= now <= 終了日の終わり なら保持する
                if (endDate >= currentTimeSec && currentTimeSec >= startDate) {
                    // いれてなければ保持
                    if (!userCidList.contains(cid)) {
                        // Each cid is stored once, even when several in-window order numbers share
                        // it.
                        userCidList.add(cid);
                    }
                    // A NULL order number from a ticketless concert is stored like any other
                    // value, so such rows can still test as valid.
                    if (!holdTickerOrderNoList.contains(orderNo)) {
                        holdTickerOrderNoList.add(orderNo);
                    }
                }
            } while (cursor.moveToNext());
            // 改めてはじめから
            cursor.moveToFirst();
            // Restarts at the first row and builds one display row per cursor row.
            do {
                long id = cursor.getLong(0);
                // cidを取得する
                String cid = cursor.getString(1);
                // order_noを取得する
                String orderNo = cursor.getString(2);
                long startDate = cursor.getLong(4);
                // Unlike in the first pass, this end date is the raw column value, without the
                // added 86399 seconds.
                long endDate = cursor.getLong(5);
                int ticketCount = cursor.getInt(7);
                String concertGroupList = cursor.getString(13);
                int concertGroupEnable = cursor.getInt(15);
                // Starts as the row's own end date; the group logic below may replace it with the
                // end date recorded for the row's group.
                long concertGroupEndDate = cursor.getLong(5);
                boolean isFlexibleExpirationDate = cursor.getInt(16) != 0;
                String startTime = cursor.getString(17);
                int ticketType = cursor.getInt(12);
                boolean isNewMemocolle = cursor.getInt(18) == 1;

                // order_no が期限内かどうかチェックする
                boolean valid = holdTickerOrderNoList.contains(orderNo);

                // Ungrouped rows keep all three flags false; only the group branch below sets
                // them.
                boolean isSingleConcertGroup = false;
                // グループに属しているかどうか
                boolean isCurrentGroup = false;
                // グループの先頭行かどうか
                boolean isPastGroup = false;
                // The concert's JSON lists every member concert of its group, each with a cid and
                // an order number.
                if (concertGroupEnable == 1) {
                    List<String> concertGroupEveryCidList = new ArrayList<>();
                    // 期限内のコンサートグループ
                    List<ConcertGroup> validConcertGroupList = new ArrayList<>();
                    // 期限外のコンサートグループ
                    List<ConcertGroup> invalidConcertGroupList = new ArrayList<>();

                    // Any exception while parsing or walking the group is swallowed, for example
                    // malformed JSON, a null JSON string (Gson then returns null), or a null cid
                    // or order number. The row is still added with whatever flags and end date
                    // were set by then.
                    try {
                        // Gsonインスタンス生成
                        Gson gson = new Gson();
                        // jsonからクラス変換
                        ConcertGroups concertGroupsResponse = gson.fromJson(
                                concertGroupList, ConcertGroups.class);
                        List<ConcertGroup> concertGroups = concertGroupsResponse
                                .getConcertGroupList();

                        // Null entries are skipped; each other entry's cid is collected,
                        // duplicates included.
                        for (ConcertGroup group : concertGroups) {
                            if (group == null) {
                                continue;
                            }
                            String tmpCid = group.getCid();
                            concertGroupEveryCidList.add(tmpCid);

                            // An entry counts as valid when its order number is in the window
                            // list, the same test used for the row itself.
                            if (holdTickerOrderNoList.contains(group.getOrderNo())) {
                                validConcertGroupList.add(group);
                            } else {
                                invalidConcertGroupList.add(group);
                            }
                        }

                        // Ascending string order; if either side is null, the pair counts as
                        // equal.
                        Comparator<String> concertGroupComparator = new Comparator<String>() {

                            @Override
                            public int compare(String lhs, String rhs) {
                                int tmp = 0;
                                if (lhs != null && rhs != null) {
                                    tmp = lhs.compareTo(rhs);
                                }
                                return tmp;
                            }
                        };
                        // Members are walked in ascending cid order, matching the SQL order of
                        // grouped rows.
                        Collections.sort(concertGroupEveryCidList, concertGroupComparator);

                        // Orders entries by cid descending, then by order number ascending, so the
                        // first entry has the highest cid.
                        Comparator<ConcertGroup> concertGroupComparatorConcertGroup =
                                new Comparator<ConcertGroup>() {

                            @Override
                            public int compare(ConcertGroup lhs, ConcertGroup rhs) {
                                String lcid = lhs.getCid();
                                String rcid = rhs.getCid();
                                int tmp = 0;
                                if (lcid != null && rcid != null) {
                                    tmp = lcid.compareTo(rcid) * -1;

                                    if (tmp == 0) {
                                        String lorderno = lhs.getOrderNo();
                                        String rorderno = rhs.getOrderNo();
                                        tmp = lorderno.compareTo(rorderno);
                                    }
                                }
                                return tmp;
                            }
                        };
                        // These ordered lists decide isSingleConcertGroup for rows that join an
                        // existing group.
                        Collections.sort(validConcertGroupList, concertGroupComparatorConcertGroup);
                        Collections.sort(invalidConcertGroupList,
                                concertGroupComparatorConcertGroup);

                        // Each member cid falls into one of four cases: start a valid group, join
                        // the current valid group, start an invalid group, or join the current
                        // invalid group. Whenever the member is the row's own cid, one of the
                        // cases handles it and breaks, so the walk ends there.
                        for (String tmpCid : concertGroupEveryCidList) {
                            // Reached for a valid row when this member is not yet in the current
                            // valid group. A new group starts only when the member is the row's
                            // own cid; otherwise the walk moves on.
                            if (!matchedConcertGroupCidList.contains(tmpCid) && valid) {
                                // 有効期間内のグループを新しく作る
                                if (tmpCid.equals(cid)) {
                                    // Only one valid group is tracked at a time, so starting a new
                                    // one drops the previous group's cids.
                                    matchedConcertGroupCidList.clear();
                                    for (String tmpcid : concertGroupEveryCidList) {
                                        // The group is formed from the members whose cid had an
                                        // in-window ticket in the first pass, each added once.
                                        if (userCidList.contains(tmpcid) && !matchedConcertGroupCidList
                                                .contains(tmpcid)) {
                                            matchedConcertGroupCidList.add(tmpcid);
                                        }
                                    }

                                    // For example, if members a and b are both in the window, the
                                    // size is 2 and the starting row is not single. If only a is
                                    // in the window, the size is 1 and the row is single.
                                    if (matchedConcertGroupCidList.size() == 1) {
                                        // 一枚
                                        isSingleConcertGroup = true;
                                    } else {
                                        // 複数枚
                                        isSingleConcertGroup = false;
                                    }
                                    // グループ内の終了日を保持する(すでにあればそれを使う)
                                    for (String everycid : concertGroupEveryCidList) {
                                        // The row that starts a group writes its own end date for
                                        // every member that has none yet; members already recorded
                                        // pass their stored value back. For example, if row a with
                                        // end 500 starts group {a, b}, the map gets a→500 and
                                        // b→500, and row b later carries 500 even if its own end
                                        // is 700.
                                        Long value = concertGroupEndDateMap.get(everycid);
                                        if (value == null) {
                                            concertGroupEndDateMap
                                                    .put(everycid, concertGroupEndDate);
                                        } else {
                                            concertGroupEndDate = value;
                                        }
                                    }
                                    // isPastGroup is set only on the row that starts a group.
                                    isCurrentGroup = true;
                                    isPastGroup = true;
                                    break;
                                }
                            } else if (matchedConcertGroupCidList.contains(tmpCid) && valid) {
                                // すでに作った有効期間内のグループに属する
                                if (tmpCid.equals(cid)) {
                                    // For a joining row, single is set while the leading entries
                                    // of the cid-descending valid list carry this row's order
                                    // number, and the loop stops at the first mismatch. For
                                    // example, with the list b#2, a#1, row b with order 2 is
                                    // single, while row a with order 1 would not be.
                                    isCurrentGroup = true;
                                    // 有効チケットの先頭から順に比較する
                                    for (ConcertGroup item : validConcertGroupList) {
                                        if (!item.getOrderNo().equals(orderNo)) {
                                            break;
                                        }
                                        isSingleConcertGroup = true;
                                    }
                                    break;
                                }
                                // The member is in the group but is not this row, so the row takes
                                // the end date stored for its own cid and keeps walking.
                                Long value = concertGroupEndDateMap.get(cid);
                                if (value != null) {
                                    concertGroupEndDate = value;
                                }
                            } else if (!deviatedConcertGroupCidList.contains(tmpCid) && !valid) {
                                // 有効期間外のグループを新しく作る
                                if (tmpCid.equals(cid)) {
                                    // An invalid row builds its own group from the members with no
                                    // in-window ticket, replacing the previous invalid group.
                                    deviatedConcertGroupCidList.clear();
                                    for (String tmpcid : concertGroupEveryCidList) {
                                        if (!userCidList.contains(tmpcid)
                                                && !deviatedConcertGroupCidList.contains(tmpcid)) {
                                            deviatedConcertGroupCidList.add(tmpcid);
                                        }
                                    }
                                    // Same size rule as in the valid case, counted over
                                    // out-of-window members.
                                    if (deviatedConcertGroupCidList.size() == 1) {
                                        // 一枚
                                        isSingleConcertGroup = true;
                                    } else {
                                        // 複数枚
                                        isSingleConcertGroup = false;
                                    }
                                    // グループ内の終了日を保持する(すでにあればそれを使う)
                                    for (String everycid : concertGroupEveryCidList) {
                                        // Valid and invalid groups share one map, so a member
                                        // recorded once keeps that end date for every later row.
                                        Long value = concertGroupEndDateMap.get(everycid);
                                        if (value == null) {
                                            concertGroupEndDateMap
                                                    .put(everycid, concertGroupEndDate);
                                        } else {
                                            concertGroupEndDate = value;
                                        }
                                    }
                                    // Marks the row that starts the invalid group.
                                    isCurrentGroup = true;
                                    isPastGroup = true;
                                    break;
                                }
                            } else if (deviatedConcertGroupCidList.contains(tmpCid) && !valid
                                    && tmpCid.equals(cid)) {
                                // すでに作った有効期間外のグループに属する
                                isCurrentGroup = true;
                                // 無効チケットの先頭から順に比較する
                                for (ConcertGroup item : invalidConcertGroupList) {
                                    // Same single rule as for valid joins, over the invalid
                                    // entries. Unlike the valid branch, this branch is entered
                                    // only for the row's own cid.
                                    if (!item.getOrderNo().equals(orderNo)) {
                                        break;
                                    }
                                    isSingleConcertGroup = true;
                                }
                                // A joining row takes the end date recorded when its group
                                // started.
                                Long value = concertGroupEndDateMap.get(cid);
                                if (value != null) {
                                    concertGroupEndDate = value;
                                }
                                break;
                            }

                        }
                    } catch (Exception e) {
                    }
                }

                // endDate is the unpadded column value. The five booleans after ticketCount come
                // from columns 8 to 12: can_distribute equal to 1, distributings_count above 0,
                // is_new, is_consumed, and type equal to 1. Type is also passed again later as an
                // int.
                TicketListRowData ticketNumber = new TicketListRowData(
                        id,
                        cid,
                        orderNo,
                        cursor.getString(3),
                        startDate,
                        endDate,
                        userId,
                        accountId,
                        cursor.getString(6),
                        ticketCount,
                        cursor.getInt(8) == 1,
                        cursor.getInt(9) > 0,
                        cursor.getInt(10) == 1,
                        cursor.getInt(11) == 1,
                        cursor.getInt(12) == 1,
                        isCurrentGroup,
                        isPastGroup,
                        isSingleConcertGroup,
                        isFlexibleExpirationDate,
                        startTime,
                        valid,
                        concertGroupEndDate,
                        ticketType,
                        isNewMemocolle,
                        cursor.getString(19),
                        cursor.getString(20));
                // Rows are added in cursor order, which the group walk above depends on.
                tickets.add(ticketNumber);
            } while (cursor.moveToNext());
        }
        } finally {
            // 終わったらcursorを閉じる
            if (cursor != null) {
                // Runs whether row building finished or threw.
                cursor.close();
            }
        }

        // If sorting throws, the exception is swallowed and the list is returned as it stands.
        try {
            // Final alias, so the anonymous comparator can read the map filled during the second
            // pass.
            final Map<String, Long> concertGroupEndDates = concertGroupEndDateMap;

            Comparator<TicketListRowData> comparator = new Comparator<TicketListRowData>() {

                @Override
                public int compare(TicketListRowData lhs, TicketListRowData rhs) {
                    // Starts from each row's stored end date.
                    long left = lhs.getConcertGroupEndDate();
                    long right = rhs.getConcertGroupEndDate();
                    String lcid = lhs.getCid();
                    String rcid = rhs.getCid();
                    // グループの終了日があればそちらで比較する
                    if (concertGroupEndDates != null) {
                        // A cid found in the map uses the group end date recorded for it, so the
                        // members of a group sort on the same date.
                        Long thisLeftConcertGroup = concertGroupEndDates.get(lcid);
                        if (thisLeftConcertGroup != null) {
                            left = thisLeftConcertGroup;
                        }
                    }

                    if (concertGroupEndDates != null) {
                        Long thisRightConcertGroup = concertGroupEndDates.get(rcid);
                        if (thisRightConcertGroup != null) {
                            right = thisRightConcertGroup;
                        }
                    }

                    // Earlier end dates come first. For example, a group end of 500 against a
                    // single concert ending at 600 gives -1, so the group row sorts first.
                    int tmp = 0;
                    if (left > right) {
                        tmp = 1;
                    } else if (left < right) {
                        tmp = -1;
                    } else {
                        // Equal dates fall back to cid order; a null cid leaves tmp at 0.
                        if (lcid != null && rcid != null) {
                            tmp = lcid.compareTo(rcid);
                        }
                        // Then order number, with nulls again treated as equal.
                        if (tmp == 0) {
                            String lorderno = lhs.getOrderNo();
                            String rorderno = rhs.getOrderNo();
                            if (lorderno != null && rorderno != null) {
                                tmp = lorderno.compareTo(rorderno);
                            }
                        }
                    }
                    return tmp;
                }
            };
            // Collections.sort is stable, so rows still tied after all three keys keep their
            // cursor order.
            Collections.sort(tickets, comparator);
        } catch (Exception e) {
        }
        // Always an ArrayList, empty when the query failed or found nothing.
        return tickets;
    }

    /**
     * 指定したnowEpochTimeMsでチケットリストを取得する
     *
     * @param context コンテキスト
     * @param tourId ツアーID
     * @param nowEpochTimeMs 検索対象のnowEpochTimeMs(-1の場合は日付で絞り込まない)
     * @param userId ユーザーID
     * @param accountId アカウントID
     * @return List<TicketsListRowData>表示用データ
     */
    public static List<TicketListRowData> getRowsByTourId(final Context context,
            final String tourId, final long nowEpochTimeMs,
            final String userId, final String accountId) {

        // Same rule as the inbound method: -1 disables the date filter, otherwise the adjusted
        // time is reduced to seconds.
        long currentTime = -1;
        if (nowEpochTimeMs != -1) {
            currentTime = DateUtil.zeroAdjust(nowEpochTimeMs) / 1000L;
        }

        // Tour filter. Grouped concerts pass the date condition through ELSE 1.
        String selection = "c.tour_id = ?";
        String[] selectionArgs = new String[] {tourId};
        if (currentTime != -1) {
            // グループでないコンサートは指定日が期間内のものだけにする
            selection += " AND (CASE WHEN concert_group_enable = 0 THEN (? BETWEEN start_date AND end_date) ELSE 1 END)";
            // Placeholder order: the tour id, then the time in seconds.
            selectionArgs = new String[] {tourId, String.valueOf(currentTime)};
        }

        // Null if the query fails; the empty catch then leads to an empty result.
        Cursor cursor = null;
        // The ORDER BY puts ungrouped rows first by end date, period length, start time and cid,
        // then grouped rows by group id, cid and order number. The group walk needs this order.
        try {
            // Same columns, grouping and index layout as the inbound query, but joining
            // app_concerts to app_tickets.
            cursor = DBOpenHelper.getInstance(context).getReadableDatabase()
                    .queryWithFactory(null, false,
                            "app_concerts AS c LEFT JOIN app_tickets AS t ON (c.item_id = t.cid)",
                            new String[] {
                                    "c._id AS id",
                                    "c.item_id AS cid",
                                    "t.order_no AS order_no",
                                    "c.image_url AS thumbnaail_url",
                                    "CASE WHEN t.is_flexible_expiration_date = 1 THEN t.concert_validity_start_date ELSE c.start_date END AS start_date ",
                                    "CASE WHEN t.is_flexible_expiration_date = 1 THEN t.concert_validity_end_date ELSE c.end_date END AS end_date",
                                    "c.place_name AS place",
                                    "SUM (t.kenri_flg = 1 AND t.distribution_status <> 1 AND t.friend_ticket_transfer_status <> 1 AND t.mirror_status != 2 AND t.mirror_status != 1) AS ticket_count",
                                    "MAX ((t.distribution_status <> 2 OR t.kenri_flg <> 1) AND t.distribution_enabled AND t.auction_level < 500) AS can_distribute",
                                    "SUM (t.distribution_status = 1) AS distributings_count",
                                    "MAX (t.is_new) AS is_new",
                                    "MAX (t.status) AS is_consumed",
                                    "c.type AS ticket_type",
                                    "c.concert_group_list AS concert_group_list",
                                    "c.concert_group_id AS concert_group_id",
                                    "c.concert_group_enable AS concert_group_enable",
                                    "t.is_flexible_expiration_date AS is_flexible_expiration_date",
                                    "c.st_time AS st_time",
                                    "c.is_new_memocolle AS is_new_memocolle",
                                    "c.privilege_url_lc AS privilege_url_lc",
                                    "c.privilege_url_lc_gacha AS privilege_url_lc_gacha"},
                            selection,
                            selectionArgs,
                            "t.cid, t.order_no",
                            null,
                            "CASE WHEN concert_group_enable = 1 THEN concert_group_id ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 1 THEN t.cid ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 1 THEN t.order_no ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 0 THEN end_date ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 1 THEN null WHEN start_date = end_date THEN 1 ELSE 2 END,"
                                    + "CASE WHEN concert_group_enable = 0 THEN c.st_time ELSE null END,"
                                    + "CASE WHEN concert_group_enable = 0 THEN t.cid ELSE null END",
                            null);
        } catch (Exception e) {
        }

        // The lists and map below persist across all rows of the second pass.
        List<TicketListRowData> tickets = new ArrayList<TicketListRowData>();
        // 有効期間内のチケットが属するコンサートグループのcid
        List<String> matchedConcertGroupCidList = new ArrayList<String>();
        // 有効期間外のチケットが属するコンサートグループのcid
        List<String> deviatedConcertGroupCidList = new ArrayList<String>();
        // コンサートグループごとの終了日を保持する
        Map<String, Long> concertGroupEndDateMap = new HashMap<String, Long>();
        // 有効期間内のチケットのcidをユニークで保持
        List<String> userCidList;
        // The finally block closes the cursor whatever happens while building rows.
        try {
        // No cursor or no rows gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {

            // In-window order numbers that decide each row's validity.
            List<String> holdTickerOrderNoList = new ArrayList<String>();
            userCidList = new ArrayList<String>();
            // 現在日付を把握
            long currentTimeMs = System.currentTimeMillis();
            // Compared with the device clock, not with nowEpochTimeMs.
            long currentTimeSec = currentTimeMs / 1000L;
            // First pass: a row is in the window when start ≤ now ≤ end + 86399. For example, an
            // end of 1,700,000,000 holds until 1,700,086,399.
            do {
                // cidを取得する
                String cid = cursor.getString(1);
                // order_noを取得する
                String orderNo = cursor.getString(2);
                // 開始日
                long startDate = cursor.getLong(4);
                // 終了日の終わり(23:59:59)
                long endDate = cursor.getLong(5) + 86399;
                // 開始日 <= now <= 終了日の終わり なら保持する
                if (endDate >= currentTimeSec && currentTimeSec >= startDate) {
                    // いれてなければ保持
                    if (!userCidList.contains(cid)) {
                        // Each cid is kept once.
                        userCidList.add(cid);
                    }
                    if (!holdTickerOrderNoList.contains(orderNo)) {
                        // Each order number is kept once; NULL included.
                        holdTickerOrderNoList.add(orderNo);
                    }
                }
            } while (cursor.moveToNext());
            // 改めてはじめから
            cursor.moveToFirst();
            // Second pass from the first row, one display row per cursor row.
            do {
                long id = cursor.getLong(0);
                // cidを取得する
                String cid = cursor.getString(1);
                // order_noを取得する
                String orderNo = cursor.getString(2);
                long startDate = cursor.getLong(4);
                // Raw end date, without the day padding.
                long endDate = cursor.getLong(5);
                int ticketCount = cursor.getInt(7);
                String concertGroupList = cursor.getString(13);
                int concertGroupEnable = cursor.getInt(15);
                // Own end date until a group value replaces it.
                long concertGroupEndDate = cursor.getLong(5);
                boolean isFlexibleExpirationDate = cursor.getInt(16) != 0;
                String startTime = cursor.getString(17);
                int ticketType = cursor.getInt(12);
                boolean isNewMemocolle = cursor.getInt(18) == 1;

                // order_no が期限内かどうかチェックする
                boolean valid = holdTickerOrderNoList.contains(orderNo);

                // All flags stay false for ungrouped concerts.
                boolean isSingleConcertGroup = false;
                // グループに属しているかどうか
                boolean isCurrentGroup = false;
                // グループの先頭行かどうか
                boolean isPastGroup = false;
                // Grouped concert: its JSON lists each member's cid and order number.
                if (concertGroupEnable == 1) {
                    List<String> concertGroupEveryCidList = new ArrayList<String>();
                    // 期限内のコンサートグループ
                    List<ConcertGroup> validConcertGroupList = new ArrayList<ConcertGroup>();
                    // 期限外のコンサートグループ
                    List<ConcertGroup> invalidConcertGroupList = new ArrayList<ConcertGroup>();

                    // Parse and walk errors are swallowed; the row is still added with the flags
                    // set so far.
                    try {
                        // Gsonインスタンス生成
                        Gson gson = new Gson();
                        // jsonからクラス変換
                        ConcertGroups concertGroupsResponse = gson.fromJson(
                                concertGroupList, ConcertGroups.class);
                        List<ConcertGroup> concertGroups = concertGroupsResponse
                                .getConcertGroupList();

                        // Skip null entries and split the rest into valid and invalid lists.
                        for (ConcertGroup group : concertGroups) {
                            if (group == null) {
                                continue;
                            }
                            String tmpCid = group.getCid();
                            concertGroupEveryCidList.add(tmpCid);

                            // Valid means the entry's order number is in the window list.
                            if (holdTickerOrderNoList.contains(group.getOrderNo())) {
                                validConcertGroupList.add(group);
                            } else {
                                invalidConcertGroupList.add(group);
                            }
                        }

                        // Null-tolerant ascending comparison.
                        Comparator<String> concertGroupComparator = new Comparator<String>() {

                            @Override
                            public int compare(String lhs, String rhs) {
                                int tmp = 0;
                                if (lhs != null && rhs != null) {
                                    tmp = lhs.compareTo(rhs);
                                }
                                return tmp;
                            }
                        };
                        // Walk members in ascending cid order.
                        Collections.sort(concertGroupEveryCidList, concertGroupComparator);

                        // Cid descending, then order number ascending.
                        Comparator<ConcertGroup> concertGroupComparatorConcertGroup =
                                new Comparator<ConcertGroup>() {

                            @Override
                            public int compare(ConcertGroup lhs, ConcertGroup rhs) {
                                String lcid = lhs.getCid();
                                String rcid = rhs.getCid();
                                int tmp = 0;
                                if (lcid != null && rcid != null) {
                                    tmp = lcid.compareTo(rcid) * -1;

                                    if (tmp == 0) {
                                        String lorderno = lhs.getOrderNo();
                                        String rorderno = rhs.getOrderNo();
                                        tmp = lorderno.compareTo(rorderno);
                                    }
                                }
                                return tmp;
                            }
                        };
                        // These orders drive the single test for joining rows.
                        Collections.sort(validConcertGroupList, concertGroupComparatorConcertGroup);
                        Collections.sort(invalidConcertGroupList,
                                concertGroupComparatorConcertGroup);

                        // Four cases as in the inbound method; the walk ends at the row's own cid.
                        for (String tmpCid : concertGroupEveryCidList) {
                            if (!matchedConcertGroupCidList.contains(tmpCid) && valid) {
                                // 有効期間内のグループを新しく作る
                                if (tmpCid.equals(cid)) {
                                    // Replaces the previous valid group.
                                    matchedConcertGroupCidList.clear();
                                    for (String tmpcid : concertGroupEveryCidList) {
                                        // Members with an in-window ticket.
                                        if (userCidList.contains(tmpcid) && !matchedConcertGroupCidList
                                                .contains(tmpcid)) {
                                            matchedConcertGroupCidList.add(tmpcid);
                                        }
                                    }

                                    // One member means single. For example, with {a} the row is
                                    // single; with {a, b} it is not.
                                    if (matchedConcertGroupCidList.size() == 1) {
                                        // 一枚
                                        isSingleConcertGroup = true;
                                    } else {
                                        // 複数枚
                                        isSingleConcertGroup = false;
                                    }
                                    // グループ内の終了日を保持する(すでにあればそれを使う)
                                    for (String everycid : concertGroupEveryCidList) {
                                        // The first starter records its end date for unrecorded
                                        // members. For example, a starter with end 800 gives every
                                        // new member 800.
                                        Long value = concertGroupEndDateMap.get(everycid);
                                        if (value == null) {
                                            concertGroupEndDateMap
                                                    .put(everycid, concertGroupEndDate);
                                        } else {
                                            concertGroupEndDate = value;
                                        }
                                    }
                                    // Marks the group's starting row.
                                    isCurrentGroup = true;
                                    isPastGroup = true;
                                    break;
                                }
                            } else if (matchedConcertGroupCidList.contains(tmpCid) && valid) {
                                // すでに作った有効期間内のグループに属する
                                if (tmpCid.equals(cid)) {
                                    // Single while the leading valid entries share this row's
                                    // order number.
                                    isCurrentGroup = true;
                                    // 有効チケットの先頭から順に比較する
                                    for (ConcertGroup item : validConcertGroupList) {
                                        if (!item.getOrderNo().equals(orderNo)) {
                                            break;
                                        }
                                        isSingleConcertGroup = true;
                                    }
                                    break;
                                }
                                // Not this row: take the stored group end for the row's cid.
                                Long value = concertGroupEndDateMap.get(cid);
                                if (value != null) {
                                    concertGroupEndDate = value;
                                }
                            } else if (!deviatedConcertGroupCidList.contains(tmpCid) && !valid) {
                                // 有効期間外のグループを新しく作る
                                if (tmpCid.equals(cid)) {
                                    // Replaces the previous invalid group.
                                    deviatedConcertGroupCidList.clear();
                                    for (String tmpcid : concertGroupEveryCidList) {
                                        // Members with no in-window ticket.
                                        if (!userCidList.contains(tmpcid)
                                                && !deviatedConcertGroupCidList.contains(tmpcid)) {
                                            deviatedConcertGroupCidList.add(tmpcid);
                                        }
                                    }
                                    if (deviatedConcertGroupCidList.size() == 1) {
                                        // 一枚
                                        isSingleConcertGroup = true;
                                    } else {
                                        // 複数枚
                                        isSingleConcertGroup = false;
                                    }
                                    // グループ内の終了日を保持する(すでにあればそれを使う)
                                    for (String everycid : concertGroupEveryCidList) {
                                        // Same shared map as valid groups.
                                        Long value = concertGroupEndDateMap.get(everycid);
                                        if (value == null) {
                                            concertGroupEndDateMap
                                                    .put(everycid, concertGroupEndDate);
                                        } else {
                                            concertGroupEndDate = value;
                                        }
                                    }
                                    // Marks the starting row of the invalid group.
                                    isCurrentGroup = true;
                                    isPastGroup = true;
                                    break;
                                }
                            } else if (deviatedConcertGroupCidList.contains(tmpCid) && !valid
                                    && tmpCid.equals(cid)) {
                                // すでに作った有効期間外のグループに属する
                                isCurrentGroup = true;
                                // 無効チケットの先頭から順に比較する
                                for (ConcertGroup item : invalidConcertGroupList) {
                                    // Single rule over the invalid entries.
                                    if (!item.getOrderNo().equals(orderNo)) {
                                        break;
                                    }
                                    isSingleConcertGroup = true;
                                }
                                // Take the recorded group end date.
                                Long value = concertGroupEndDateMap.get(cid);
                                if (value != null) {
                                    concertGroupEndDate = value;
                                }
                                break;
                            }

                        }
                    } catch (Exception e) {
                    }
                }

                // Same field mapping as the inbound method, with the unpadded end date.
                TicketListRowData ticketNumber = new TicketListRowData(
                        id,
                        cid,
                        orderNo,
                        cursor.getString(3),
                        startDate,
                        endDate,
                        userId,
                        accountId,
                        cursor.getString(6),
                        ticketCount,
                        cursor.getInt(8) == 1,
                        cursor.getInt(9) > 0,
                        cursor.getInt(10) == 1,
                        cursor.getInt(11) == 1,
                        cursor.getInt(12) == 1,
                        isCurrentGroup,
                        isPastGroup,
                        isSingleConcertGroup,
                        isFlexibleExpirationDate,
                        startTime,
                        valid,
                        concertGroupEndDate,
                        ticketType,
                        isNewMemocolle,
                        cursor.getString(19),
                        cursor.getString(20));
                // Cursor order is kept until the final sort.
                tickets.add(ticketNumber);
            } while (cursor.moveToNext());
        }
        } finally {
            // 終わったらcursorを閉じる
            if (cursor != null) {
                // Closed even after a failure.
                cursor.close();
            }
        }

        // Sort failures are swallowed and the list is returned as is.
        try {
            // Final alias for use inside the comparator.
            final Map<String, Long> concertGroupEndDates = concertGroupEndDateMap;

            Comparator<TicketListRowData> comparator = new Comparator<TicketListRowData>() {

                @Override
                public int compare(TicketListRowData lhs, TicketListRowData rhs) {
                    // Each row's own stored end date.
                    long left = lhs.getConcertGroupEndDate();
                    long right = rhs.getConcertGroupEndDate();
                    String lcid = lhs.getCid();
                    String rcid = rhs.getCid();
                    // グループの終了日があればそちらで比較する
                    if (concertGroupEndDates != null) {
                        // Group members take the recorded group end date.
                        Long thisLeftConcertGroup = concertGroupEndDates.get(lcid);
                        if (thisLeftConcertGroup != null) {
                            left = thisLeftConcertGroup;
                        }
                    }

                    if (concertGroupEndDates != null) {
                        Long thisRightConcertGroup = concertGroupEndDates.get(rcid);
                        if (thisRightConcertGroup != null) {
                            right = thisRightConcertGroup;
                        }
                    }

                    // Earlier dates first, then cid, then order number.
                    int tmp = 0;
                    if (left > right) {
                        tmp = 1;
                    } else if (left < right) {
                        tmp = -1;
                    } else {
                        // A null cid counts as equal.
                        if (lcid != null && rcid != null) {
                            tmp = lcid.compareTo(rcid);
                        }
                        if (tmp == 0) {
                            String lorderno = lhs.getOrderNo();
                            String rorderno = rhs.getOrderNo();
                            if (lorderno != null && rorderno != null) {
                                tmp = lorderno.compareTo(rorderno);
                            }
                        }
                    }
                    return tmp;
                }
            };
            // A stable sort keeps full ties in cursor order.
            Collections.sort(tickets, comparator);
        } catch (Exception e) {
        }
        // Never null; empty when nothing was read.
        return tickets;
    }
}
