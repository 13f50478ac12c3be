/*
 * Background loader that fetches a device-change page as a String for the given id and page type.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.devicechange.DeviceChangePageApi;

public class DeviceChangePageApiLoader extends AsyncTaskLoader<String> {

	private String mTguardId;
	private DeviceChangePageApi.Type mType;

	public DeviceChangePageApiLoader(Context context, String tguardId, DeviceChangePageApi.Type type) {
		super(context);
		mTguardId = tguardId;
		mType = type;
	}

	@Override
	protected void onStartLoading() {
		// Forces a new fetch on every start; no earlier String is kept.
		forceLoad();
	}

	@Override
	public String loadInBackground() {
		// The static request call gets the context at load time, so it runs on the worker thread.
		return DeviceChangePageApi.request(getContext(), mTguardId, mType);
	}
}
