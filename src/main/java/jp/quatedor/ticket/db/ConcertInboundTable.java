package jp.quatedor.ticket.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * 公演のテーブル(日本語以外の言語用)
 */
public class ConcertInboundTable extends ConcertTable {
    public static final String TABLE_NAME = "app_concerts_inbound";

    public ConcertInboundTable() {
        super(TABLE_NAME, TicketInboundTable.TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Like the other inbound tables: versions before 18 get the table built from getColumnInfo.
        // Later versions are rebuilt as ConcertTable rebuilds its own table.
        if (oldVersion < 18) {
            onCreate(db);
        } else {
            super.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
