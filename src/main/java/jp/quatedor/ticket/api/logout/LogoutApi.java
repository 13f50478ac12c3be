/*
 * Builds a POST request that sends one uuid, given at construction, to the logout endpoint and
 * turns the JSON reply into a LogoutApiResult. It overrides AbstractApi's hooks for parsing, HTTP
 * method, request parameters and the string resource id naming the endpoint.
 */
package jp.quatedor.ticket.api.logout;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

/**
 * 電子チケット紐付け解除
 */
public final class LogoutApi extends AbstractApi<LogoutApiResult> {

    // キー名
    private static final String KEY_UUID = "uuid";

    /**
     * The uuid sent as the only request parameter; it is set once, in the constructor.
     */
    private String mUuid;

    /**
     * コンストラクタ
     * @param uuid 電子チケットガードへログインしているユーザのuuid
     */
    public LogoutApi(String uuid) {
        mUuid = uuid;
    }

    @Override
    protected LogoutApiResult parse(String responseStr) {
        return LogoutApiResult.fromJSON(responseStr, LogoutApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(KEY_UUID, mUuid);

        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_logout;
    }
}
