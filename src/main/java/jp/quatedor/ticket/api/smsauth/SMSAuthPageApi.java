/*
 * Sends a signed form POST carrying one tid to the SMS auth endpoint and returns the raw response
 * body, or null if anything fails. It does not extend AbstractApi and drives the HTTP client
 * itself. It first signs the parameters together with the current time in seconds. It then sets up
 * a fresh client with optional basic auth, writes the sorted parameters into the form, and sends
 * the signature and timestamp as headers.
 */
package jp.quatedor.ticket.api.smsauth;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * SMS認証フォーム表示API
 */
public final class SMSAuthPageApi {

    private static final String USER_AGENT = "User-Agent";
    private static final String X_EMTG_LANGUAGE_CODE = "X-Emtg-Languange-Code";

    // API リクエストのパラメータ
    private static final String HTTP_PARAM_TID = "tid";
    private static final String HTTP_ENCODING = "UTF-8";

    // ヘッダーのキー
    private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";
    private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";
    private static final long SEC_MILLIS = 1000L;

    // ストレッチ回数
    private static final int STRETCH_COUNT = 1001;

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private SMSAuthPageApi() {

    }

    public static String request(Context context, String tid) {

        DefaultHttpClient client = null;
        try {

            // Seconds since the epoch. The same value is both signed and sent in the timestamp
            // header, so both must come from this one read.
            long sec = System.currentTimeMillis() / SEC_MILLIS;

            Map<String, Object> requestParams = new HashMap<String, Object>();

            requestParams.put(HTTP_PARAM_TID, tid);
            // The signature is computed from the tid map, the timestamp, the encoding and the
            // stretch count passed here.
            String signature = EmtgRestfulApi.createEasySignature(requestParams, sec, HTTP_ENCODING, STRETCH_COUNT);

            // APIリクエスト発行準備
            client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            // BASIC認証情報設定
            if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals("")) {

                // Credentials are attached only when the host resource is non-empty, and they
                // apply only to that host and port.
                AuthScope scope = new AuthScope(
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host),
                        TicketApplication.getIntegerResource(R.integer.emtg_basic_auth_server_port));

                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_user),
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_password));

                client.getCredentialsProvider().setCredentials(scope, credentials);
            }

            HttpPost post = new HttpPost(getUrl(context));

            List<NameValuePair> formParams = new ArrayList<NameValuePair>();

            // ソートした後でパラメータをPOSTフォームに設定
            Set<Map.Entry<String, Object>> params = new TreeMap<String, Object>(requestParams).entrySet();

            // The TreeMap orders the fields by key. Each value goes through toString, so a null
            // value would throw and end in the null return.
            for (Map.Entry<String, Object> key : params) {
                formParams.add(new BasicNameValuePair(key.getKey(), key.getValue().toString()));
            }
            // The form body is URL-encoded as UTF-8, the same encoding passed to the signature.
            HttpEntity httpEntity = new UrlEncodedFormEntity(formParams, HTTP_ENCODING);
            post.setEntity(httpEntity);

            // ヘッダーの拡張
            post.addHeader(X_EMTG_SIGNATURE, signature);
            post.addHeader(X_EMTG_TIMESTAMP, String.valueOf(sec));
            post.addHeader(USER_AGENT, PreferenceHelper.getUserAgent(context));
            post.addHeader(X_EMTG_LANGUAGE_CODE, SystemInfo.getLanguageCode());

            // APIリクエスト発行
            HttpResponse response = client.execute(post);
            // The whole body is read as a string. The status code is not checked here, so any body
            // comes back as is.
            String responseBody = EntityUtils.toString(response.getEntity());

            // APIリクエスト結果を返す.
            return responseBody;

        } catch (Exception e) {

            // Any exception from signing, setup or the call is printed, and the method then falls
            // through to return null.
            e.printStackTrace();
        } finally {
            if (client != null) {
                // Each call builds its own client, and shutting down its connection manager
                // releases its connections.
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    /**
     * The URL is the HTTP API domain from AppConfig followed by the path string resource.
     */
    public static String getUrl(Context context) {
        return AppConfig.EMTG_API_DOMAIN_HTTP + context.getString(R.string.api_sms_auth);
    }
}
