/*
 * Calls the share cancel API for one order number and branch number on a background thread and
 * delivers its result.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.shareCancel.shareCancelApi;
import jp.quatedor.ticket.api.shareCancel.shareCancelApiResult;

public class shareCancelApiLoader extends AsyncTaskLoader<shareCancelApiResult> {
    String mOrderNo;
    int mBranchNo;

    public shareCancelApiLoader(Context context, String orderNo, int branchNo) {
        super(context);

        mOrderNo = orderNo;
        mBranchNo = branchNo;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public shareCancelApiResult loadInBackground() {
        // A new API object is built on each load from the values fixed at construction, so
        // restarting the loader sends the same cancel request again.
        shareCancelApi obj = new shareCancelApi(mOrderNo,mBranchNo);
        return obj.request(getContext());
    }
}
