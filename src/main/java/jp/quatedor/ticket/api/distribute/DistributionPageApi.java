/*
 * Posts a signed form request for the page where a preferred distribution time is set, and returns
 * the raw response body as a string. request gathers order_no, the stored tid and an optional
 * tkid, then signs them with a timestamp in seconds. It builds an Apache HttpClient with the
 * shared timeout, a cookie policy and optional Basic authentication from resources. It sends the
 * parameters in key order with signature, timestamp, user agent and language headers, and always
 * shuts the client down afterwards. Any exception is printed and becomes a null return.
 */
package jp.quatedor.ticket.api.distribute;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.apache.http.auth.Credentials;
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
 * 希望配信日時を設定するページのためのAPI
 * 中身はHTTPClientそのもの
 *
 */
public final class DistributionPageApi {

	// HTTPヘッダ
	private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";
	private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";
	private static final String USER_AGENT = "User-Agent";
	private static final String X_EMTG_LANGUAGE_CODE = "X-Emtg-Languange-Code";

	/**
	 * Stretch count given to createEasySignature; FacePictureApi signs with 1 instead.
	 */
	private static final int STRETCH_COUNT = 1001;      // 署名作成時の伸張回数
	private static final long SEC_MILLIS = 1000;        // ミリ秒を秒に直すのに掛ける数値
	private static final String HTTP_PARAM_ORDER_NO = "order_no";     // 設定するパラメータのキー
	private static final String HTTP_PARAM_TID = "tid";               // 設定するパラメータのキー
	private static final String HTTP_PARAM_TKID = "tkid";             // 設定するパラメータのキー
	private static final String HTTP_ENCODING = "UTF-8";

    /**
     * 希望配信日時を設定するページを取得する
     *
	 * @param context コンテキスト
	 * @param orderNo 注文番号
	 * @param ticketId チケットID（空の場合は送らない）
     * @return レスポンスの文字列、失敗時はnull
     */
    public static String request(Context context, String orderNo, String ticketId) {
        DefaultHttpClient client = null;
        try {
            String url = getUrl(context);
            // Whole seconds, e.g. 123456789 ms gives 123456; the same value is signed and sent in
            // the timestamp header, so both must come from this one variable.
            long timestamp = System.currentTimeMillis() / SEC_MILLIS;
            Map<String, Object> params = new HashMap<>();

			// リクエストパラメータの作成（署名作成でも使うので先にある）
			params.put(HTTP_PARAM_ORDER_NO, orderNo);
			// The map feeds both the signature and the form body, so every key must be added
			// before createEasySignature runs; a key added later would be sent unsigned.
			params.put(HTTP_PARAM_TID, PreferenceHelper.getTguardId(context));
			// tkid is only sent when ticketId is non-empty; null and "" both leave it out.
			if (!TextUtils.isEmpty(ticketId)) {
				params.put(HTTP_PARAM_TKID, ticketId);
			}

            // 署名作成
            String signature = EmtgRestfulApi.createEasySignature(params, timestamp, HTTP_ENCODING, STRETCH_COUNT);

            // httpクライアントクラスの作成とタイムアウトの設定
            client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
            // Basic認証のホストが設定されている場合のみ認証情報を設定する
            if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals("")) {
                AuthScope scope = new AuthScope(TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host),
                        TicketApplication.getIntegerResource(R.integer.emtg_basic_auth_server_port));
                Credentials credentials = new UsernamePasswordCredentials(
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_user),
                        TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
                client.getCredentialsProvider().setCredentials(scope, credentials);
            }
            HttpPost post = new HttpPost(url);

            // リクエストパラメータの設定
            List<NameValuePair> postParams = new ArrayList<>();
            // キー順に並べるためにTreeMapでソートする
            Map<String, Object> sortedMap = new TreeMap<>(params);
            for (Entry<String, Object> param : sortedMap.entrySet()) {
                // toString throws on a null orderNo or tid; the catch below then makes request
                // return null.
                postParams.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
            }
            post.setEntity(new UrlEncodedFormEntity(postParams, HTTP_ENCODING));

            // 付加情報のヘッダ設定
            post.addHeader(X_EMTG_SIGNATURE, signature);
            post.addHeader(X_EMTG_TIMESTAMP, String.valueOf(timestamp));
            post.addHeader(USER_AGENT, PreferenceHelper.getUserAgent(context));
            post.addHeader(X_EMTG_LANGUAGE_CODE, SystemInfo.getLanguageCode());
            // 接続
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();

            // The body is read fully here, before finally shuts the connection manager down, so
            // closing cannot cut the read short.
            return EntityUtils.toString(entity);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (client != null) {
                // Runs on success and failure alike; a new client is made per call, so nothing is
                // reused between requests.
                client.getConnectionManager().shutdown();
            }
        }
    }

	/**
	 * 希望配信日時ページのURLを取得
	 *
	 * @param context コンテキスト
	 * @return URL
	 */
	public static String getUrl(Context context) {
		// Uses the HTTP domain constant from AppConfig, whereas FacePictureApi builds its address
		// from EMTG_API_DOMAIN.
		return AppConfig.EMTG_API_DOMAIN_HTTP + context.getString(R.string.api_web_distribute);
	}

    /**
     * コンストラクタ
     * ユーティリティクラス
     */
    private DistributionPageApi(){}
}
