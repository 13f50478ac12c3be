/*
 * Stores the tickets the user has viewed, one row per record keyed by item_id, and turns those
 * rows into request objects that carry a numeric ticket id and a view time. Rows are written
 * through the inherited save, which replaces any row that has the same item_id. After each save,
 * the ticket and ticket-inbound URIs are also signalled so that their observers reload.
 * updateWithResendIds and deleteIfExists write straight to the database and send no change notice.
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
import jp.quatedor.ticket.model.ViewedTicketInfo;

public class ViewedTicketInfoTable extends AbstractTable<ViewedTicketInfo> {

    public static final String TABLE_NAME = "view_ticket_info";

    private static final String
            COL_TICKET_ID = "ticket_id",
            COL_TIME = "time",
            COL_STATUS = "status";

    /**
     * Cursor positions assume the column order that onCreate builds: _id is 0, item_id is 1, then
     * the getColumnInfo entries follow in insertion order, so ticket_id is 2 and time is 3.
     */
    private static final int
            IDX_TICKET_ID = IDX_ITEM_ID + 1,
            IDX_TIME = IDX_TICKET_ID + 1;

    private static final int
            FLAG_STATUS_NOT_SENT = 0,
            FLAG_STATUS_SENT = 1;

    public ViewedTicketInfoTable() {
        super(TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so this only adds the
        // table to databases from before V3.
        if (oldVersion < VERSION_V3)
            onCreate(db);
    }

    @Override
    public void save(Context context, List<ViewedTicketInfo> models) {
        // The extra notices are sent even when models is null or empty, because only the base
        // method returns early.
        super.save(context, models);
        context.getContentResolver().notifyChange(new TicketTable().getUri(), null);
        context.getContentResolver().notifyChange(new TicketInboundTable().getUri(), null);
    }

    @Override
    protected ContentValues createContentValues(ViewedTicketInfo model) {
        // status is not put here, so a fresh insert, or a replace that removes the old row, sets
        // it to FLAG_STATUS_NOT_SENT.
        ContentValues values = new ContentValues();
        values.put(COL_ITEM_ID, model.getItemId());
        values.put(COL_TICKET_ID, model.getTicketId());
        values.put(COL_TIME, model.getTime());
        return values;
    }

    @Override
    public LinkedHashMap<String, String> getColumnInfo() {
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put(COL_TICKET_ID, COLUMNINFO_TEXT);
        hashMap.put(COL_TIME, COLUMNINFO_INTEGER);
        hashMap.put(COL_STATUS, COLUMNINFO_INTEGER + " DEFAULT " + FLAG_STATUS_NOT_SENT);
        return hashMap;
    }

    @Override
    public ViewedTicketInfo createModel(Cursor cursor) {
        // The first constructor value is read from the _id column, not from item_id.
        return new ViewedTicketInfo(cursor.getLong(IDX_ID), cursor.getString(IDX_TICKET_ID), cursor.getLong(IDX_TIME));
    }

    public List<Viewed> getApiRequestData(Context context) {
        // get never returns null, so an empty table gives an empty list.
        List<ViewedTicketInfo> models = get(context);
        List<Viewed> list = new ArrayList<>();
        for (ViewedTicketInfo model : models) {
            list.add(new Viewed(model));
        }
        return list;
    }

    public List<String> getUsedIds(Context context) {
        List<ViewedTicketInfo> infoList = get(context);
        List<String> ids = new ArrayList<>();
        if (infoList != null) {
            for (ViewedTicketInfo info : infoList) {
                ids.add(info.getTicketId());
            }
        }
        return ids;
    }

    /**
     * Deletes every row whose ticket id is not in args. For example, args {"10","11","12"} builds
     * "ticket_id NOT IN (?, ?, ?)". Null or empty args leave where null, which deletes every row.
     */
    public void updateWithResendIds(SQLiteDatabase db, String[] args) {
        String where = null;
        if (args == null || args.length <= 0) {
            args = null;
        } else {
            StringBuilder sb = new StringBuilder(COL_TICKET_ID);
            sb.append(" NOT IN (?");
            for (int i = 1, n = args.length; i < n; i++) {
                sb.append(", ?");
            }
            sb.append(")");
            where = sb.toString();
        }

        db.delete(TABLE_NAME, where, args);
    }

    public boolean deleteIfExists(Context context, String itemId) {
        DBOpenHelper helper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // item_id is UNIQUE, so at most one row matches, and true means that row existed.
        int count = db.delete(TABLE_NAME, COL_ITEM_ID + " = ?", new String[] { itemId });
        return count > 0;
    }

    public class Viewed {
        long tkid;
        long viewed_at;

        Viewed(ViewedTicketInfo model) {
            // Long.valueOf throws NumberFormatException when the stored ticket id is not a decimal
            // number, and that ends getApiRequestData.
            this.tkid = Long.valueOf(model.getTicketId());
            this.viewed_at = model.getTime();
        }
    }

}
