/*
 * Stores ticket consumption and cancellation events in the used_ticket_info table. insertOrUpdate
 * is the write path: it finds the ticket's row whose cancelled_at is 0, sets its consumed or
 * cancelled time, or saves a new row when none exists. Saving through the overridden list save
 * also notifies observers of both ticket tables' URIs. Rows are read back as Consume objects or as
 * ticket ids, and updateWithResendIds and deleteIfExists remove rows.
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
import jp.quatedor.ticket.model.UsedTicketInfo;

public class UsedTicketInfoTable extends AbstractTable<UsedTicketInfo> {
    public static final String TABLE_NAME = "used_ticket_info";

    /**
     * Cursor positions match getColumnInfo's order shifted by two. Positions 4, 6 and 7 (status,
     * latitude, longitude) are not read by createModel.
     */
    private static final int IDX_TICKET_ID = 2;
    private static final int IDX_CONSUMED_AT = 3;
    private static final int IDX_CANCELLED_AT = 5;
    private static final int IDX_IS_MANUALED = 8;

    private static final String COL_TICKET_ID = "ticket_id";
    /**
     * The consumed time lives in a column named time.
     */
    private static final String COL_CONSUMED_AT = "time";
    private static final String COL_STATUS = "status";
    private static final String COL_CANCELLED_AT = "cancelled_at";
    private static final String COL_IS_MANUALED = "is_manualed";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    /**
     * status starts at FLAG_STATUS_NOT_SENT through the column default, since createContentValues
     * does not write status.
     */
    private static final int FLAG_STATUS_NOT_SENT = 0;
    private static final int FLAG_STATUS_SENT = 1;

    /**
     * コンストラクタ
     */
    public UsedTicketInfoTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 10 adds the cancel time and coordinates; version 13 adds the manual flag with
        // default 0.
        if (oldVersion < 10) {
            addColumn(db, COL_CANCELLED_AT, "INTEGER", null);
            addColumn(db, COL_LATITUDE, "REAL", 0);
            addColumn(db, COL_LONGITUDE, "REAL", 0);
        }
        if (oldVersion < 13) {
            addColumn(db, COL_IS_MANUALED, "INTEGER", 0);
        }
    }


    @Override
    public void save(Context context, List<UsedTicketInfo> list) {
        // Observers of both ticket tables' URIs are notified after the base save.
        super.save(context, list);
        // チケットテーブルの監視側へ変更を通知する
        context.getContentResolver().notifyChange(new TicketInboundTable().getUri(), null);
        context.getContentResolver().notifyChange(new TicketTable().getUri(), null);
    }

    @Override
    protected ContentValues createContentValues(UsedTicketInfo model) {
        ContentValues cv = new ContentValues();
        cv.put("item_id", model.getItemId());
        cv.put(COL_TICKET_ID, model.getTicketId());
        cv.put(COL_CONSUMED_AT, model.getConsumedAt());
        cv.put(COL_CANCELLED_AT, model.getCancelledAt());
        cv.put(COL_IS_MANUALED, model.getManualed());

        return cv;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> columnInfo = new LinkedHashMap<String, String>();

        columnInfo.put(COL_TICKET_ID, "TEXT");
        columnInfo.put(COL_CONSUMED_AT, "INTEGER");
        columnInfo.put(COL_STATUS, "INTEGER DEFAULT " + FLAG_STATUS_NOT_SENT);
        columnInfo.put(COL_CANCELLED_AT, "INTEGER");
        columnInfo.put(COL_LATITUDE, "REAL");
        columnInfo.put(COL_LONGITUDE, "REAL");
        columnInfo.put(COL_IS_MANUALED, "INTEGER");

        return columnInfo;
    }

    @Override
    public UsedTicketInfo createModel(Cursor c) {
        // Reads positions 0, 2, 3, 5 and 8.
        return new UsedTicketInfo(
                c.getLong(0),
                c.getString(IDX_TICKET_ID),
                c.getLong(IDX_CONSUMED_AT),
                c.getLong(IDX_CANCELLED_AT),
                c.getInt(IDX_IS_MANUALED));
    }

    public void insertOrUpdate(Context context, String ticketId, long unixTime, boolean isConsumed, boolean isManualed) {
        // Positive input is treated as milliseconds and becomes seconds, so 5000 gives 5; zero or
        // negative values pass through unchanged.
        long unixTimeSec = (unixTime > 0) ? unixTime / 1000 : unixTime;

        // Only a row with cancelled_at 0 is reused. Once a row is cancelled, the next call for the
        // same ticket creates a new row.
        UsedTicketInfo model = findUncancelled(context, ticketId);

        if (model == null) {
            // A new row fills one of the two times and leaves the other at 0; -1 is passed as the
            // first argument. A cancel with unixTime 0 stores cancelled_at 0, so that row still
            // matches findUncancelled later.
            model = isConsumed
                    ? new UsedTicketInfo(-1, ticketId, unixTimeSec, 0, isManualed ? 1 : 0)
                    : new UsedTicketInfo(-1, ticketId, 0, unixTimeSec, isManualed ? 1 : 0);
            save(context, model);
        } else {
            if (isConsumed) {
                model.setConsumedAt(unixTimeSec);
            } else {
                model.setCancelledAt(unixTimeSec);
            }
            // Only the chosen time changes on the existing row. isManualed from this call is
            // ignored, and the model's stored flag is written back.
            update(context, model);
        }
    }

    /**
     * Rewrites both times and the manual flag of the row with the model's item_id. status and the
     * coordinates stay untouched, and no observers are notified.
     */
    public void update(Context context, UsedTicketInfo model) {
        ContentValues cv = new ContentValues();
        cv.put(COL_CONSUMED_AT, model.getConsumedAt());
        cv.put(COL_CANCELLED_AT, model.getCancelledAt());
        cv.put(COL_IS_MANUALED, model.getManualed());
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        db.update(TABLE_NAME, cv, "item_id = ?", new String[]{model.getItemId()});
    }

    public List<Consume> getApiRequestData(Context context) {
        List<UsedTicketInfo> usedTicketInfos = get(context);
        List<Consume> returnVal = new ArrayList<Consume>();

        for (UsedTicketInfo usedTicketInfo : usedTicketInfos) {
            // One Consume per row, in the order get returns them.
            returnVal.add(new Consume(usedTicketInfo));
        }
        return returnVal;
    }

    public List<String> getUsedIds(Context context) {
        List<UsedTicketInfo> usedTicketInfos = get(context);
        List<String> ids = new ArrayList<String>();

        // The same ticket id can appear more than once when a ticket has several rows.
        if (usedTicketInfos != null) {
            for (UsedTicketInfo usedTicketInfo : usedTicketInfos) {
                ids.add(usedTicketInfo.getTicketId());
            }
        }
        return ids;
    }

    public void updateWithResendIds(SQLiteDatabase db, String[] ids) {
        // 指定IDに含まれないレコードを削除（指定が無ければ全件削除）
        String where = null;
        // With no ids, both where and the arguments are null, so the delete removes every row.
        if (ids == null || ids.length <= 0) {
            ids = null;
        } else {
            // One placeholder per id: three ids give "ticket_id NOT IN (?, ?, ?)", bound to the
            // ids array, so rows for those tickets are kept.
            StringBuilder builder = new StringBuilder();
            builder.append(COL_TICKET_ID).append(" NOT IN (?");
            for (int i = 1; i < ids.length; i++) {
                builder.append(", ?");
            }
            builder.append(")");
            where = builder.toString();
        }
        db.delete(TABLE_NAME, where, ids);
    }

    public boolean deleteIfExists(SQLiteDatabase db, String itemId) {
        // Returns true when at least one row with this item_id was removed.
        return db.delete(TABLE_NAME, "item_id = ?", new String[]{itemId}) > 0;
    }

    private UsedTicketInfo findUncancelled(Context context, String ticketId) {
        // cancelled_at is compared with "0" as a bound argument. The first match is returned, or
        // null when none exists.
        List<UsedTicketInfo> models = get(context, "ticket_id = ? AND cancelled_at = ?", new String[]{ticketId, "0"});

        return (models != null && models.size() > 0) ? models.get(0) : null;
    }

    /**
     * API送信用の消費データ
     */
    public class Consume {
        long tkid;
        long consumed_at;
        long cancelled_at;
        double latitude;
        double longitude;
        boolean isManualed;

        Consume(UsedTicketInfo info) {
            // The ticket id is parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException.
            tkid = Long.valueOf(info.getTicketId());
            consumed_at = info.getConsumedAt();
            cancelled_at = info.getCancelledAt();
            latitude = info.getLatitude();
            longitude = info.getLongitude();
            isManualed = info.isManualed();
        }
    }
}
