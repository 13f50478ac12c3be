/*
 * Background loader that sends a ticket-return request for one ticket id and delivers the
 * resulting BaseApiResult.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.returnTicket.ReturnTicketApi;

public class ReturnTicketApiLoader extends AsyncTaskLoader<BaseApiResult> {

	private String mTicketId;

	public ReturnTicketApiLoader(final Context context, final String ticketId) {
		super(context);

		mTicketId = ticketId;
	}

	@Override
	protected void onStartLoading() {
		// No result is cached, so every start sends the return request again.
		forceLoad();
	}

	@Override
	public BaseApiResult loadInBackground() {
		return new ReturnTicketApi(mTicketId).request(getContext());
	}
}
