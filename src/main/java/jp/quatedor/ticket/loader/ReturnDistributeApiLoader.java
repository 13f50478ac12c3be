/*
 * Background loader that sends a return-distribution request for one ticket id and delivers the
 * resulting BaseApiResult.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.distribute.ReturnDistributeApi;

public class ReturnDistributeApiLoader extends AsyncTaskLoader<BaseApiResult> {

	private String mTicketId;

	public ReturnDistributeApiLoader(final Context context, final String ticketId) {
		super(context);

		mTicketId = ticketId;
	}

	@Override
	protected void onStartLoading() {
		// Forces a load on each start, so a restart sends the return request again.
		forceLoad();
	}

	@Override
	public BaseApiResult loadInBackground() {
		// A new API object is built for each load.
		return new ReturnDistributeApi(mTicketId).request(getContext());
	}
}
