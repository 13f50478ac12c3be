/*
 * Posts a share cancellation for one order number and branch number, adds the user id stored in
 * preferences, and parses the reply into a shareCancelApiResult.
 */
package jp.quatedor.ticket.api.shareCancel;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * 分配キャンセル
 */
public class shareCancelApi extends AbstractApi<shareCancelApiResult> {

    // キー名
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ORDER_NO = "order_no";
    private static final String KEY_BRANCH_NO = "branch_no";

    /**
     * Set by the constructor and sent as order_no and branch_no.
     */
    String mOrderNo;
    int mBranchNo;

    /**
     * コンストラクタ
     */
    public shareCancelApi(String OrderNo, int BranchNo) {
        mOrderNo = OrderNo;
        mBranchNo = BranchNo;

    }

    @Override
    protected shareCancelApiResult parse(String responseStr) {
        return shareCancelApiResult.fromJSON(responseStr, shareCancelApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The user id is read from preferences each time the parameters are built, so it is not
        // fixed at construction.
        parameters.put(KEY_USER_ID, PreferenceHelper.getTguardId(context));
        parameters.put(KEY_ORDER_NO, mOrderNo);
        // The int is stored boxed, because the map holds Objects.
        parameters.put(KEY_BRANCH_NO, mBranchNo);
        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_share_cancel;
    }
}
