/*
 * Background loader that sends a mirror state change for one order and branch, using a uuid and
 * pass code supplied by the caller rather than read from preferences.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.MirrorStateChange.MirrorStateChangeApi;
import jp.quatedor.ticket.api.MirrorStateChange.MirrorStateChangeApiResult;

public class MirrorStateChangeApiLoader extends AsyncTaskLoader<MirrorStateChangeApiResult> {

	private String mUUID;
	private String mPassCode;
	private String mOrderNo;
	private int mBranchNo;
	/**
	 * Passed unchanged to the API as its request flag.
	 */
	private boolean mRequest;

	public MirrorStateChangeApiLoader(final Context context, String uuid, String passCode, String orderNo, int branchNo, boolean request) {
		super(context);
		mUUID = uuid;
		mPassCode = passCode;
		mOrderNo = orderNo;
		mBranchNo = branchNo;
		mRequest = request;
	}

	@Override
	protected void onStartLoading() {
		// Forces a new request on every start.
		forceLoad();
	}

	@Override
	public MirrorStateChangeApiResult loadInBackground() {
		// Every field is fixed at construction, so a restart resends exactly the same change.
		return new MirrorStateChangeApi(mUUID, mPassCode, mOrderNo, mBranchNo, mRequest).request(getContext());
	}
}
