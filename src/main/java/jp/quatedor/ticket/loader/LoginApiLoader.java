/*
 * Background loader that logs in with the user's id, password, phone number, country number and
 * play-guide value, adding a device token fetched just before the request.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.login.LoginApi;
import jp.quatedor.ticket.api.login.LoginApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;

public class LoginApiLoader extends AsyncTaskLoader<LoginApiResult> {

	private String mId;
	private String mPassword;
	private String mPhoneNumber;
	private String mPhoneCountryNumber;
	private String mPlayGuide;

	public LoginApiLoader(Context context, String id, String password, String phoneNumber, String phoneCountryNumber, String playGuide) {
		super(context);

		mId = id;
		mPassword = password;
		mPhoneNumber = phoneNumber;
		mPhoneCountryNumber = phoneCountryNumber;
		mPlayGuide = playGuide;
	}

	@Override
	protected void onStartLoading() {
		// Forces a load on every start, so the login request is sent again each time the loader
		// starts.
		forceLoad();
	}

	@Override
	public LoginApiResult loadInBackground() {
		// Fetched on the worker thread right before login so that the request always carries a
		// token from getOrRegisterDeviceToken.
		String deviceToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(getContext());
		return new LoginApi(mId, mPassword, mPhoneNumber, deviceToken, mPhoneCountryNumber, mPlayGuide).request(getContext());
	}
}
