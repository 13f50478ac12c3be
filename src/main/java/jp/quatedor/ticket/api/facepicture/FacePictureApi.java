/*
 * Fetches the face picture with its own signed POST instead of the base request path, then acts on
 * the content type of the reply. An image body is handed to FacePictureManager.update and becomes
 * a success or connection-failed result. A JSON body is parsed into the server's status. A missing
 * body or malformed JSON becomes connection-failed, and any exception becomes unexpected-failed.
 * The constructor's fpid is sent only when non-null and is also passed to update.
 */
package jp.quatedor.ticket.api.facepicture;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.api.EmtgRestfulApi;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 顔写真を取得するためのAPI
 * 
 * 補足
 * APIの使用方法は基本的に「request」を呼んで結果の処理（成功したら画像を更新する）だけ
 *
 */
public final class FacePictureApi extends AbstractApi<FacePictureApiResult> {

	// HTTPヘッダ
	private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";
	private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";
	private static final String USER_AGENT = "User-Agent";
	private static final String X_EMTG_LANGUAGE_CODE = "X-Emtg-Languange-Code";

	private static final String HTTP_METHOD = "POST";   // HTTPメソッド
	private static final int STRETCH_COUNT = 1;      // 署名作成時の伸張回数
	private static final long SEC_MILLIS = 1000;        // ミリ秒を秒に直すのに掛ける数値
	private static final String KEY_UUID = "uuid";      // 設定するパラメータのキー
	private static final String KEY_FPID = "fpid";      // 設定するパラメータのキー
	private static final String HTTP_ENCODING = "UTF-8";

	private String mFacePictureId; // 設定する「fpid」の値、無い場合はfpidを送らない

	/**
	 * コンストラクタ
	 * 
	 * @param id 設定するfpidの値
	 */
	public FacePictureApi(String id) {
		mFacePictureId = id;
	}

	@Override
	protected FacePictureApiResult parse(String result) {
		return FacePictureApiResult.fromJSON(result, FacePictureApiResult.class);
	}

	/**
	 * request below calls none of getApiNameStringId, getMethod or getParameters; it builds the
	 * method, parameters and headers itself.
	 */
	@Override
	protected int getApiNameStringId() {
		return 0;
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return null;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		return null;
	}

	@Override
	public FacePictureApiResult request(Context context) {
        DefaultHttpClient client = null;
        try {
        	// その他、共通で使う値の作成
            String url = getUrl(context);
            // Seconds since the epoch; the same value is signed and sent in the timestamp header.
            long timestamp = System.currentTimeMillis() / SEC_MILLIS;

            // リクエストパラメータの準備
            Map<String, Object> params = new HashMap<String, Object>();
            // uuid
            params.put(KEY_UUID, PreferenceHelper.getUuid(context));
            // fpidがある場合加える
            if (mFacePictureId != null) {
                // fpid is added before signing, so the signature covers it whenever it is sent; an
                // empty string still counts as present, and only null leaves it out.
                params.put(KEY_FPID, mFacePictureId);
            }

            // 署名作成
            String signature = EmtgRestfulApi.createSignature(HTTP_METHOD, url, params, timestamp, HTTP_ENCODING,
                    STRETCH_COUNT);

            // httpクライアントクラスの作成とタイムアウトの設定
            client = new DefaultHttpClient();
            // Each call builds a fresh client with the shared timeout for both connecting and
            // reading.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(client.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
            client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
            HttpPost post = new HttpPost(url);

            // リクエストパラメータの設定
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            // Values come from a HashMap, so the form order is not fixed; the signature was
            // computed from this same map.
            for (Entry<String, Object> param : params.entrySet()) {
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

			// The Content-Type decides the branch: image/... is stored, and anything else with a
			// body is read as JSON.
			if (isImage(entity)) {
				// 取得したものが画像の場合保存
				BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
				// The whole picture is buffered in memory and update reads it from there; the
				// boolean from update alone decides success or connection-failed.
				InputStream input = buffer.getContent();
				if (FacePictureManager.update(context, input, mFacePictureId)) {
					return FacePictureApiResult.asSucceeded();  // 画像の保存処理が成功
				} else {
					return FacePictureApiResult.asConnectionFailed(); // 画像の保存処理が失敗
				}
			} else if (entity != null) {
				// 取得したものがJSONの場合文字列のレスポンスとして代表のApiResultのメソッドを使って取り出す
				String json = EntityUtils.toString(entity);
				FacePictureApiResult apiResult = parse(json);
				// A JSON reply without a code or message, e.g. code 0, is treated like a failed
				// connection; otherwise the server's own code, such as 851 or 853, reaches the
				// caller.
				if (apiResult == null || apiResult.getCode() == 0 || apiResult.getMessage() == null) {
					// レスポンスがおかしい場合は、接続失敗エラーとして処理
					return FacePictureApiResult.asConnectionFailed();
				}
				return apiResult;
			} else {
				return FacePictureApiResult.asConnectionFailed(); // 接続自体上手くいかなかっただけ
			}

        } catch (Exception e) {
			e.printStackTrace();
			return FacePictureApiResult.asUnexpectedFailed(); // 予期せぬエラー
        } finally {
            if (client != null) {
                // Shuts the per-call client down on every path, after the body has been read or
                // buffered above.
                client.getConnectionManager().shutdown();
            }
        }
	}

	// 返ってきたHTTPレスポンスが画像のデータかどうかを判定
	private boolean isImage(HttpEntity entity) {
		if (entity == null) return false;
		ContentType type = ContentType.getOrDefault(entity);
		// The whole MIME type must match, so image/jpeg or image/png pass and application/json
		// does not.
		return type.getMimeType().matches("image/.*");
	}

	// URLの作成
	private String getUrl(Context context) {
		// Built from EMTG_API_DOMAIN; this same string is both signed and posted to, so they
		// cannot differ.
		return AppConfig.EMTG_API_DOMAIN + context.getString(R.string.api_face_picture);
	}

}
