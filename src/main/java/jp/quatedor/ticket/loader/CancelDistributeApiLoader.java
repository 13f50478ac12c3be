/*
 * Background loader that sends a cancel-distribution request for one session id and delivers the
 * resulting BaseApiResult.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.distribute.CancelDistributeApi;

public class CancelDistributeApiLoader extends AsyncTaskLoader<BaseApiResult> {

	private String mSessionId;


	public CancelDistributeApiLoader(final Context context, final String sessionId) {
		super(context);

		mSessionId = sessionId;
	}

	@Override
	protected void onStartLoading() {
		// No result is cached, so every start of the loader sends a fresh request.
		forceLoad();
	}

	@Override
	public BaseApiResult loadInBackground() {
		// Runs on the loader's worker thread; the API result, possibly null, goes straight to the
		// callbacks.
		return new CancelDistributeApi(mSessionId).request(getContext());
	}
}
