/*
 * Fetches stamp data for a list of ticket IDs from the stamp info API and stores it locally before
 * handing the result back. When the result is non-null, the five stamp tables are written in turn
 * through one writable database, and then the stamp image download service is started. When the
 * result is null, nothing is saved, the service is not started, and null is delivered.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.quatedor.ticket.api.stampinfo.StampInfoApi;
import jp.quatedor.ticket.api.stampinfo.StampInfoApiResult;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.service.StampImageDownloadService;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * スタンプ情報API ローダー
 */
public class StampInfoApiLoader extends AsyncTaskLoader<StampInfoApiResult> {

    private List<String> mTkids;

    public StampInfoApiLoader(Context context, List<String> tkids) {
        super(context);

        // The list is kept by reference and is read only when the background load runs.
        mTkids = tkids;
    }

    /*
     * 読み込み開始処理
     */
    @Override
    protected void onStartLoading() {
        // Every start runs the request again, since no previous result is cached.
        forceLoad();
    }

    /*
     *  非同期処理
     */
    @Override
    public StampInfoApiResult loadInBackground() {

        Context context = getContext();
        String uuid = PreferenceHelper.getUuid(context);

        StampInfoApi api = new StampInfoApi(uuid, mTkids);
        StampInfoApiResult result = api.request(context);
        if (result != null) {

            // One writable database handle is shared by all five saves below.
            SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();

            StampGroupRelationsTable stampGroupRelationsTable = new StampGroupRelationsTable();
            // Saves run in this order: group relations, groups, coordinates, relations, then
            // stamps, each taking its part of the same API result.
            stampGroupRelationsTable.saveWithRollback(context, db, result.getStampGroupRelations());

            StampGroupsTable stampGroupsTable = new StampGroupsTable();
            stampGroupsTable.saveWithRollback(context, db, result.getStampGroups());

            StampCoordinatesTable stampCoordinatesTable = new StampCoordinatesTable();
            stampCoordinatesTable.saveWithRollback(context, db, result.getStampCoordinates());

            StampRelationsTable stampRelationsTable = new StampRelationsTable();
            stampRelationsTable.saveWithRollback(context, db, result.getStampRelations());

            StampsTable stampsTable = new StampsTable();
            stampsTable.saveWithRollback(context, db, result.getStamps());

            // Started only after all five saves return, and only when the API returned a result.
            StampImageDownloadService.start(context);
        }
        return result;
    }
}
