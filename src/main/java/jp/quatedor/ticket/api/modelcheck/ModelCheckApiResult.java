/*
 * Model check reply, where only support_status 1 means unsupported.
 */
package jp.quatedor.ticket.api.modelcheck;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

public class ModelCheckApiResult extends BaseApiResult {

    /**
     * Key for Json parser
     */
    @SerializedName("support_status")
    private int mSupportStatus;

    private static final int SUPPORT_STATUS_UNSUPPORTED = 1;

    public boolean isSupported() {
        // Any other value counts as supported, including 0 when the key is absent from the JSON.
        return mSupportStatus != SUPPORT_STATUS_UNSUPPORTED;
    }
}
