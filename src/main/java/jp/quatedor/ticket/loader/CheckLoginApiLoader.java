/*
 * Background loader that checks login state by sending the stored uuid and a device token to the
 * login-check API.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.logincheck.LoginCheckApi;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;

public class CheckLoginApiLoader extends AsyncTaskLoader<LoginCheckApiResult> {

	public CheckLoginApiLoader(final Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Always reloads on start, so each start repeats the network check instead of reusing a
		// previous result.
		forceLoad();
	}

	@Override
	public LoginCheckApiResult loadInBackground() {
		String uuid = PreferenceHelper.getUuid(getContext());
		// Fetched here on the worker thread, before the request, because the login-check API needs
		// both values.
		String deviceToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(getContext());
		return new LoginCheckApi(uuid, deviceToken).request(getContext());
	}
}
