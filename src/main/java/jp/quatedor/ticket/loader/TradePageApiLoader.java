/*
 * Requests a trade page string for one order number and ticket ID through TradePageApi on a
 * background thread and delivers whatever string that call returns.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.tradeWeb.TradePageApi;

public class TradePageApiLoader extends AsyncTaskLoader<String> {

    private String mOrderNo;
    private String mTicketId;

    public TradePageApiLoader(Context context, String orderNo, String ticketId) {
        super(context);

        mOrderNo = orderNo;
        mTicketId = ticketId;
    }

    @Override
    protected void onStartLoading() {
        // Each start issues the request again.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        return TradePageApi.request(getContext(), mOrderNo, mTicketId);
    }
}
