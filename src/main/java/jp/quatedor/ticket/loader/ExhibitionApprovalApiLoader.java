/*
 * Background loader that sends an exhibition-approval request for one ticket, tagging it with the
 * device uuid stored in preferences.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.trade.ExhibitionApprovalApi;
import jp.quatedor.ticket.api.trade.ExhibitionApprovalApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;

public class ExhibitionApprovalApiLoader extends AsyncTaskLoader<ExhibitionApprovalApiResult> {

    private String ticketId;

    public ExhibitionApprovalApiLoader(final Context context,final String ticketId){
        super(context);
        this.ticketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // Forces a load on each start, so the approval request is sent again whenever the loader
        // restarts.
        forceLoad();
    }

    @Override
    public ExhibitionApprovalApiResult loadInBackground() {
        Context context = getContext();

        // Reading the uuid at load time rather than in the constructor means the value current
        // when the request runs is used.
        String uuid = PreferenceHelper.getUuid(context);
        return new ExhibitionApprovalApi(ticketId, uuid).request(context);
    }
}
