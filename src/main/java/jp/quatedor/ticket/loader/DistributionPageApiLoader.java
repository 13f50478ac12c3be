/*
 * Background loader that fetches a distribution page as a String for an order number and ticket
 * id.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.distribute.DistributionPageApi;

public class DistributionPageApiLoader extends AsyncTaskLoader<String> {

	private String mOrderNo;
	private String mTicketId;

	public DistributionPageApiLoader(Context context, String orderNo, String ticketId) {
		super(context);
		mOrderNo = orderNo;
		mTicketId = ticketId;
	}

	@Override
	protected void onStartLoading() {
		// Nothing is cached, so every start refetches the page.
		forceLoad();
	}

	@Override
	public String loadInBackground() {
		// Both ids are passed as given; the loader does not check them for null.
		return DistributionPageApi.request(getContext(), mOrderNo, mTicketId);
	}
}
