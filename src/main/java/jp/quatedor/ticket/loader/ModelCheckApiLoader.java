/*
 * Background loader that calls the model-check API, which takes no parameters, and delivers its
 * result.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.modelcheck.ModelCheckApi;
import jp.quatedor.ticket.api.modelcheck.ModelCheckApiResult;

public class ModelCheckApiLoader extends AsyncTaskLoader<ModelCheckApiResult> {


	public ModelCheckApiLoader(final Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Nothing is cached; each start repeats the check.
		forceLoad();
	}

	@Override
	public ModelCheckApiResult loadInBackground() {
		return new ModelCheckApi().request(getContext());
	}
}
