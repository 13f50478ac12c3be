/*
 * Background loader that completes the new login by sending a code, code verifier, redirect uri,
 * nonce and state to the new-login API.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.login.NewLoginApi;
import jp.quatedor.ticket.api.login.NewLoginApiResult;

public class NewLoginApiLoader extends AsyncTaskLoader<NewLoginApiResult> {

	private String mCode;
	private String mCodeVerifier;
	private String mRedirect_uri;
	private String mNonce;
	private String mState;

	public NewLoginApiLoader(Context context, String code, String codeVerifier, String redirect_uri, String nonce, String state) {
		super(context);
		mCode = code;
		mCodeVerifier = codeVerifier;
		mRedirect_uri = redirect_uri;
		mNonce = nonce;
		mState = state;
	}

	@Override
	protected void onStartLoading() {
		// Every start sends the login request again with the same stored values.
		forceLoad();
	}

	@Override
	public NewLoginApiResult loadInBackground() {

		// All five values are passed unchanged, and in this order, to the API constructor.
		return new NewLoginApi(mCode, mCodeVerifier, mRedirect_uri, mNonce, mState).request(getContext());
	}
}
