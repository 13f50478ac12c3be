/*
 * Holds the common result of an API call. Gson fills status, code and message from the response
 * JSON. needRetry and needLogout sort the code into server errors worth retrying and states that
 * need a new login. JSON_ERROR is a fixed payload of the same shape, carrying
 * STATUS_CODE_JSON_ERROR and a Japanese message asking the user to restart the app and try again.
 */
package jp.quatedor.ticket.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * APIの処理結果の基底クラス。
 */
public class BaseApiResult {

    public static final int STATUS_CODE_SUCCESS = 200;
    public static final int STATUS_CODE_ERROR = 801;
    public static final int STATUS_CODE_PARAMETER_ERROR = 802;
    public static final int STATUS_CODE_NO_DATA = 803;
    public static final int STATUS_CODE_NOT_LOGIN = 804;
    public static final int STATUS_CODE_LOGIN_ERROR = 809;
    public static final int STATUS_CODE_LOGIN_ID_ERROR = 807;
    public static final int STATUS_CODE_LOGIN_PASSWORD_ERROR1 = 806;
    public static final int STATUS_CODE_LOGIN_PASSWORD_ERROR2 = 808;
    public static final int STATUS_CODE_RESTRICTION_LOGIN = 805;
    public static final int STATUS_CODE_INVALID_DEVICE_ID = 810;
    public static final int STATUS_CODE_INVALID_DEVICE = 812;
    public static final int STATUS_CODE_INVALID_VERSION = 811;
    public static final int STATUS_CODE_INVALID_UUID = 813;
    public static final int STATUS_CODE_OVERLAP_ADDRESS = 815;
    /**
     * A client-side code that lies outside the server's 200 and 8xx/9xx values; it is carried by
     * JSON_ERROR.
     */
    public static final int STATUS_CODE_JSON_ERROR = -999999;

    public static final int STATUS_CODE_FC_ERROR = 923;

    /**
     * Uses the same three field names as the class, so fromJSON can turn it into a result whose
     * code is -999999 and whose status is false.
     */
    static final String JSON_ERROR = "{\"status\":false," +
            "\"code\":" + STATUS_CODE_JSON_ERROR + ", " +
            "\"message\":\"エラーが発生しました。\n" +
            "アプリを再起動させて、もう一度お試しください。\"" +
            "}";

    @SerializedName("status")
    private boolean mStatus;

    @SerializedName("code")
    private int mCode;

    @SerializedName("message")
    private String mMessage;

    protected BaseApiResult() {
        super();
    }

    /**
     * status is derived from code: it is true only for 200, so (801, message) gives status false.
     */
    protected BaseApiResult(final int code, final String message) {
        super();
        mStatus = (code == STATUS_CODE_SUCCESS) ? true : false;
        mCode = code;
        mMessage = message;
    }

    /**
     * Throws Gson's JsonSyntaxException on malformed input, which AbstractApi.request turns into a
     * null result.
     */
    public static <T extends BaseApiResult> T fromJSON(String json, Class<T> clazz) {
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }

    public boolean getStatus() {
        return mStatus;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }


    /**
     * サーバーエラーなどリトライが望ましい状態かどうか。
     */
    public boolean needRetry() {
        boolean retryFlag = false;

        // True only for 801, 811 and 812; for example, 802 or 200 gives false.
        switch (getCode()) {
            case STATUS_CODE_ERROR:
            case STATUS_CODE_INVALID_VERSION:
            case STATUS_CODE_INVALID_DEVICE:
                retryFlag = true;
                break;
        }

        return retryFlag;
    }

    /**
     * 再ログインが必要な状態かどうか。
     */
    public boolean needLogout() {
        boolean logoutFlag = false;

        // True for 804 through 810 and for 813. Codes 811 and 812 belong to needRetry instead, and
        // 200 gives false.
        switch (getCode()) {
            case STATUS_CODE_NOT_LOGIN:
            case STATUS_CODE_RESTRICTION_LOGIN:
            case STATUS_CODE_LOGIN_PASSWORD_ERROR1:
            case STATUS_CODE_LOGIN_ID_ERROR:
            case STATUS_CODE_LOGIN_PASSWORD_ERROR2:
            case STATUS_CODE_LOGIN_ERROR:
            case STATUS_CODE_INVALID_DEVICE_ID:
            case STATUS_CODE_INVALID_UUID:
                logoutFlag = true;
                break;
        }
        return logoutFlag;
    }
}
