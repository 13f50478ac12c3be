/*
 * Single shared SQLiteOpenHelper for the app database; every table class gets its database through
 * getInstance. On a fresh install, onCreate runs each table's CREATE statement. On a version
 * change, onUpgrade passes the old and new version to each table, and each table decides from
 * those numbers what to run; the base version does nothing. A new table must be added to both
 * lists, or it will be missing from new installs or will not be migrated.
 */
package jp.quatedor.ticket.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.db.BannerTable;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.db.TableAInboundTable;
import jp.quatedor.ticket.db.TableATable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketListInboundTable;
import jp.quatedor.ticket.db.TicketListTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;

public final class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "jp.quatedor.ticket.db";
    /**
     * Raising this, by pointing it at a newer AbstractTable version constant, makes
     * SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     */
    private static final int DB_VERSION = AbstractTable.VERSION_V22;

    /**
     * The constructor is private, so getInstance is the only way to build the helper.
     */
    private DBOpenHelper(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
    }

    private static DBOpenHelper sDBOpenHelper;

    /**
     * synchronized so that concurrent first calls create just one helper. The Context from the
     * first call is the one the helper is built with, and later arguments are ignored.
     */
    public static synchronized DBOpenHelper getInstance(Context c) {
        if (sDBOpenHelper == null) {
            sDBOpenHelper = new DBOpenHelper(c);
        }
        return sDBOpenHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table instance is created only to issue its CREATE TABLE IF NOT EXISTS, and all
        // twenty run inside the transaction that SQLiteOpenHelper opens for onCreate.
        new ArtistTable().onCreate(db);
        new BannerTable().onCreate(db);
        new TicketTable().onCreate(db);
        new UsedTicketInfoTable().onCreate(db);
        new TourTable().onCreate(db);
        new ConcertTable().onCreate(db);
        new ConcertInboundTable().onCreate(db);
        new ViewedTicketInfoTable().onCreate(db);
        new StampCoordinatesTable().onCreate(db);
        new StampGroupRelationsTable().onCreate(db);
        new StampGroupsTable().onCreate(db);
        new StampRelationsTable().onCreate(db);
        new StampsTable().onCreate(db);
        new TableATable().onCreate(db);
        new TicketListTable().onCreate(db);
        new TicketListInboundTable().onCreate(db);
        new TableAInboundTable().onCreate(db);
        new ArtistInboundTable().onCreate(db);
        new TicketInboundTable().onCreate(db);
        new TourInboundTable().onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table receives the same oldVersion and newVersion and checks them itself, so a
        // jump across several versions must be handled by each table's own comparisons.
        new ArtistTable().onUpgrade(db, oldVersion, newVersion);
        new ArtistInboundTable().onUpgrade(db, oldVersion, newVersion);
        new BannerTable().onUpgrade(db, oldVersion, newVersion);
        new TicketTable().onUpgrade(db, oldVersion, newVersion);
        new UsedTicketInfoTable().onUpgrade(db, oldVersion, newVersion);
        new TourTable().onUpgrade(db, oldVersion, newVersion);
        new ConcertTable().onUpgrade(db, oldVersion, newVersion);
        new ConcertInboundTable().onUpgrade(db, oldVersion, newVersion);
        new ViewedTicketInfoTable().onUpgrade(db, oldVersion, newVersion);
        new StampCoordinatesTable().onUpgrade(db, oldVersion, newVersion);
        new StampGroupRelationsTable().onUpgrade(db, oldVersion, newVersion);
        new StampGroupsTable().onUpgrade(db, oldVersion, newVersion);
        new StampRelationsTable().onUpgrade(db, oldVersion, newVersion);
        new StampsTable().onUpgrade(db, oldVersion, newVersion);
        new TableATable().onUpgrade(db, oldVersion, newVersion);
        new TableAInboundTable().onUpgrade(db, oldVersion, newVersion);

        new TicketListTable().onUpgrade(db, oldVersion, newVersion);
        new TicketListInboundTable().onUpgrade(db, oldVersion, newVersion);
        new TicketInboundTable().onUpgrade(db, oldVersion, newVersion);
        new TourInboundTable().onUpgrade(db, oldVersion, newVersion);

        // Runs only when coming from before V3. The drop does nothing if app_messages is missing.
        if (oldVersion < AbstractTable.VERSION_V3) {
            db.execSQL("drop table if exists app_messages");
        }
    }
}
