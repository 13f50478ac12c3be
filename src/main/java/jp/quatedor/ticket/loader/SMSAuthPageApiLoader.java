/*
 * Background loader that fetches an SMS-authentication page as a String for the given tid.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.smsauth.SMSAuthPageApi;

public class SMSAuthPageApiLoader extends AsyncTaskLoader<String> {

	private String mTid;

	public SMSAuthPageApiLoader(Context context, String tid) {
		super(context);
		mTid = tid;
	}

	@Override
	protected void onStartLoading() {
		// Each start refetches the page.
		forceLoad();
	}

	@Override
	public String loadInBackground() {
		return SMSAuthPageApi.request(getContext(), mTid);
	}
}
