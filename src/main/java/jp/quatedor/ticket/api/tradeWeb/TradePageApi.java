/*
 * Fetches a trade web page as raw text with a signed POST, outside the AbstractApi flow. request
 * collects order_no, the stored tid and an optional tkid. It signs them together with a timestamp
 * in seconds and opens a fresh DefaultHttpClient with timeouts, browser-compatible cookies and
 * optional basic auth. The parameters go as a sorted, URL-encoded form, with signature, timestamp,
 * user agent and language headers. The response body is returned, or null on any exception, and
 * the client's connection manager is shut down on both paths.
 */
package jp.quatedor.ticket.api.tradeWeb;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.api.EmtgRestfulApi;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;

/**
 * The class has only static members, and its private constructor blocks instantiation.
 */
public class TradePageApi {

    private static final String HTTP_PARAM_ORDER_NO = "order_no";
    private static final String HTTP_PARAM_TID = "tid";
    private static final String HTTP_PARAM_TKID = "tkid";

    /**
     * These header names carry the signature and the timestamp it was computed with, so the two
     * are always sent together.
     */
    private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";
    private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";

    /**  リクエストヘッダーの "UserAgent" キー */
    private static final String USER_AGENT = "User-Agent";

    /**  リクエストヘッダーの言語キー */
    private static final String X_EMTG_LANGUAGE_CODE = "X-Emtg-Languange-Code";

    /** ストレッチ回数 */
    private static final int STRETCH_COUNT = 1001;

    /** 1秒 = 1000ミリ秒 */
    private static final long SEC_MILLIS = 1000;

    /**
     * The same encoding is passed both to the signature call and to the form entity.
     */
    private static final String HTTP_ENCODING = "UTF-8";

    /**
     * コンストラクタ
     */
    private TradePageApi() {
    }

    /**
     * トレードページを取得する
     *
     * @return レスポンスボディ。失敗時はnull
     */
    public static String request(Context context, String orderNo, String tkid) {
        // Declared outside the try so the finally block can shut the client down even when setup
        // or execute throws.
        DefaultHttpClient httpClient = null;
        try {
            // The timestamp is in whole seconds, for example 12345678 ms becomes 12345, and the
            // same value is used for the signature and for the timestamp header.
            long timestamp = System.currentTimeMillis() / SEC_MILLIS;

            Map<String, Object> params = new HashMap<String, Object>();
            params.put(HTTP_PARAM_ORDER_NO, orderNo);
            // The tid comes from preferences rather than from the caller.
            params.put(HTTP_PARAM_TID, PreferenceHelper.getTguardId(context));

            //tkidが指定されている場合のみ渡す
            if (!TextUtils.isEmpty(tkid)) {
                // tkid is added only when it is non-empty, so an empty or null tkid is left out of
                // both the signature input and the form.
                params.put(HTTP_PARAM_TKID, tkid);
            }

            // The signature is taken over the same map that is later sent, so the signed
            // parameters and the transmitted parameters are always the same set.
            String signature = EmtgRestfulApi.createEasySignature(params, timestamp, HTTP_ENCODING, STRETCH_COUNT);

            // A new client is created for every request, and its cookies do not carry over between
            // calls.
            httpClient = new DefaultHttpClient();
            //タイムアウト設定
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CommonHttpClient.TIMEOUT_MILLIS); //接続タイムアウト
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), CommonHttpClient.TIMEOUT_MILLIS); //ソケットタイムアウト

            //HTTP Cookieの設定
            httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            //BASIC認証の設定
            if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals("")) {
                // Credentials apply only when the host resource is non-empty, and the AuthScope
                // limits them to that host and port.
                AuthScope authScope = new AuthScope(TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host),
                                                    TicketApplication.getIntegerResource(R.integer.emtg_basic_auth_server_port));
                UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(TicketApplication.getStringResource(R.string.emtg_basic_auth_user),
                                                                                                          TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
                httpClient.getCredentialsProvider().setCredentials(authScope, usernamePasswordCredentials);
            }

            HttpPost httpPost = new HttpPost(getUrl(context));
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            //リクエストパラメータをソート
            Map<String, Object> sortMap = new TreeMap<String, Object>(params);
            // Copying into a TreeMap orders the keys alphabetically, so the form is sent as
            // order_no, tid, then tkid.
            for (Iterator it = sortMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // A null parameter value makes toString() throw, which the catch block turns into
                // a null return.
                nameValuePairs.add(new BasicNameValuePair((String) entry.getKey(), entry.getValue().toString()));
            }

            // The form body is URL-encoded in the same encoding that was used for signing.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP_ENCODING));

            // HTTPヘッダーに付与
            httpPost.addHeader(X_EMTG_SIGNATURE,    signature);
            httpPost.addHeader(X_EMTG_TIMESTAMP,    String.valueOf(timestamp));
            httpPost.addHeader(USER_AGENT,          PreferenceHelper.getUserAgent(context));
            httpPost.addHeader(X_EMTG_LANGUAGE_CODE, SystemInfo.getLanguageCode());

            // The HTTP status is not inspected, so the body of any response is returned as it is.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();

            String body = EntityUtils.toString(httpEntity);

            return body;

        } catch(Exception e){
            // Timeouts, network failures and encoding errors all end here, so the caller gets
            // null.
            e.printStackTrace();
            return null;
        } finally {
            if (httpClient != null) {
                // Shutting down the connection manager releases this client's connections; it runs
                // after both a return and a failure.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * トレードページAPIのURL取得
     */
    public static String getUrl(Context context){
        // The URL is the fixed API domain constant joined to the trade path string resource.
        return AppConfig.EMTG_API_DOMAIN_HTTP + context.getString(R.string.api_web_trade);
    }
}
