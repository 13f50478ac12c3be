/*
 * Background loader that cancels an exhibition approval for one ticket, sending the ticket id with
 * the uuid stored in preferences.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.trade.ExhibitionApprovalCancelApi;
import jp.quatedor.ticket.api.trade.ExhibitionApprovalCancelApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;

public class ExhibitionApprovalCancelApiLoader extends AsyncTaskLoader<ExhibitionApprovalCancelApiResult> {

    private String ticketId;

    public ExhibitionApprovalCancelApiLoader(final Context context, final String ticketId){
        super(context);
        this.ticketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // No cached result is delivered; each start triggers the cancel request again, so callers
        // should start it only when a cancel is intended.
        forceLoad();
    }

    @Override
    public ExhibitionApprovalCancelApiResult loadInBackground() {
        Context context = getContext();
        // The uuid is read at load time, so it reflects the preferences when the request runs.
        String uuid = PreferenceHelper.getUuid(context);

        return new ExhibitionApprovalCancelApi(ticketId, uuid).request(context);
    }
}
