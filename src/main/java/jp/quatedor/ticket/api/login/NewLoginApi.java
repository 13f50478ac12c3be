/*
 * Sends the authorization-code login request over POST and returns the parsed NewLoginApiResult
 * with no post-processing. The constructor takes the code, verifier, redirect value, nonce and
 * state. getParameters pairs these with the uuid read from preferences at send time. Cookie
 * override is requested, as for the other login calls.
 */
package jp.quatedor.ticket.api.login;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

public final class NewLoginApi extends AbstractApi<NewLoginApiResult> {

	private static final String UUID = "uuid";
	private static final String CODE = "code";
	private static final String CODE_VERIFIER = "code_verifier";
	/**
	 * The constant is named REDIRECT_URI, but the key sent is redirect_url.
	 */
	private static final String REDIRECT_URI = "redirect_url";
	private static final String NONCE = "nonce";
	private static final String STATE = "state";

	private String mCode;
	private String mCodeVerifier;
	private String mRedirect_uri;
	private String mNonce;
	private String mState;

	public NewLoginApi(String Code, String codeVerifier, String redirect_uri, String nonce, String state) {

		mCode = Code;
		mCodeVerifier = codeVerifier;
		mRedirect_uri = redirect_uri;
		mNonce = nonce;
		mState = state;
	}
	//-------------------------------------------------------------------------------------- Override
	@Override
	protected NewLoginApiResult parse(String response) {
		return NewLoginApiResult.fromJSON(response, NewLoginApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();

		// The uuid comes from preferences when the request is built, not from the constructor.
		params.put(UUID, PreferenceHelper.getUuid(context));
		params.put(CODE, mCode);
		params.put(NONCE, mNonce);
		params.put(REDIRECT_URI, mRedirect_uri);
		params.put(STATE, mState);

		return params;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_new_login;
	}

	@Override
	protected boolean shouldOverrideCookie() {
		return true;
	}

}
