/*
 * Background loader that calls the distribution API with a request type and a query string and
 * delivers its result.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.distribute.DistributeApi;
import jp.quatedor.ticket.api.distribute.DistributeApiResult;

public class DistributeApiLoader extends AsyncTaskLoader<DistributeApiResult> {

	private DistributeApi.Type mApiType;
	private String mApiQuery;

	public DistributeApiLoader(final Context context, DistributeApi.Type apiType, String apiQuery) {
		super(context);

		mApiType = apiType;
		mApiQuery = apiQuery;
	}

	@Override
	protected void onStartLoading() {
		// Each start sends a new request, so repeated starts repeat the API call.
		forceLoad();
	}

	@Override
	public DistributeApiResult loadInBackground() {
		// A new DistributeApi is built per load from the fields stored at construction; they never
		// change afterwards.
		return new DistributeApi(mApiType, mApiQuery).request(getContext());
	}
}
