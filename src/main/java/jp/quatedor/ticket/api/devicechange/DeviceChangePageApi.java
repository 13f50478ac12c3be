/*
 * Fetches one of two device-change pages, change limit or login limit, by posting a tid to the API
 * domain plus a path string resource chosen by Type. request signs the tid with a timestamp in
 * seconds and STRETCH_COUNT, then sets timeouts and, when configured, basic authentication. It
 * sends the form together with signature, timestamp, user-agent and language headers, and returns
 * the response body as text. Any exception is printed and makes the method return null. The
 * connection manager is shut down on both paths.
 */
package jp.quatedor.ticket.api.devicechange;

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
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class DeviceChangePageApi
{

	private static final String USER_AGENT = "User-Agent";

	private static final String X_EMTG_LANGUAGE_CODE = "X-Emtg-Languange-Code";

	private static final String X_EMTG_SIGNATURE = "X_EMTG_SIGNATURE";

	private static final String X_EMTG_TIMESTAMP = "X_EMTG_TIMESTAMP";


	/** Signature stretch count */
	private static final int STRETCH_COUNT = 1001;

	/* Http parameters */
	private static final String HTTP_PARAM_TID = "tid";

	/* Http encoding */
	private static final String HTTP_ENCODING = "UTF-8";

	/* 1sec */
	private static final long SEC_MILLIS = 1000L;

	/**
	 * Type of Device Change Page
	 */
	public enum Type
	{

		// Change Limit
		NUMBER_CHANGE_LIMIT(R.string.api_number_change_limit),

		// Log-in Limit
		LOGIN_LIMIT(R.string.api_login_limit);

		/**
		 * String resource id of the URL path, which getUrl appends to the API domain.
		 */
		private int mPathId;

		private Type(int pathId)
		{
			mPathId = pathId;
		}

	}

	/**
	 * CONSTRUCTOR
	 */
	private DeviceChangePageApi()
	{
		// Nothing
	}

	/**
	 * @param type page type
	 */
	public static String request(Context context, String tid, Type type)
	{
		// Declared outside the try so that finally can shut the client down. It stays null if the
		// failure happens before the client is created.
		DefaultHttpClient httpClient = null;
		HttpPost httpPost = null;

		try
		{
			// Unix time in whole seconds. This single reading feeds both the signature and the
			// X_EMTG_TIMESTAMP header, so the two always match.
			long timestamp = System.currentTimeMillis() / SEC_MILLIS;

			Map<String, Object> params = new HashMap<String, Object>();
			params.put(HTTP_PARAM_TID, tid);
			// Signed over the same params map that becomes the form body below.
			String signature = EmtgRestfulApi.createEasySignature(params, timestamp, HTTP_ENCODING, STRETCH_COUNT);

			httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
			// The connect timeout and the socket read timeout both use the shared CommonHttpClient
			// value.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), CommonHttpClient.TIMEOUT_MILLIS);
			// Selects HttpClient's browser-compatible cookie policy.
			httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");

			// Credentials are registered only when the host resource is not empty. They are scoped
			// to that host and its configured port.
			if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host).equals(""))
			{
				// Basic Authentication
				AuthScope authScope = new AuthScope(TicketApplication.getStringResource(R.string.emtg_basic_auth_server_host), TicketApplication.getIntegerResource(R.integer.emtg_basic_auth_server_port));

				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(TicketApplication.getStringResource(R.string.emtg_basic_auth_user),
						TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
				httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
			}

			httpPost = new HttpPost(DeviceChangePageApi.getUrl(context, type));
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			/**
			 * form parameters, sorted by key
			 */
			for (Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet())
			{
				// TreeMap orders the keys alphabetically, so the fields come out in a fixed order;
				// with tid alone this gives one pair. A null tid makes toString throw here at the
				// latest, and the catch below then returns null.
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
			}

			// Form fields are URL-encoded as UTF-8.
			HttpEntity entity = new UrlEncodedFormEntity(pairs, HTTP_ENCODING);
			httpPost.setEntity(entity);

			// The signature and timestamp travel as headers, not as form fields.
			httpPost.addHeader(X_EMTG_SIGNATURE, signature);

			httpPost.addHeader(X_EMTG_TIMESTAMP, String.valueOf(timestamp));
			httpPost.addHeader(USER_AGENT, PreferenceHelper.getUserAgent(context));
			httpPost.addHeader(X_EMTG_LANGUAGE_CODE, SystemInfo.getLanguageCode());

			HttpResponse response = httpClient.execute(httpPost);

			// The body is returned whatever the HTTP status, because the status line is never
			// checked.
			return EntityUtils.toString(response.getEntity());
		}
		catch (Exception e)
		{
			// Encoding, signing and network failures all end here, and control then falls through
			// to return null.
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				// Runs after the body has been read on success and also after a failure, and
				// releases the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Reached only after an exception was caught.
		return null;
	}

	public static String getUrl(Context context, Type type)
	{
		// The domain and the resource text are joined directly, with no separator added between
		// them.
		return AppConfig.EMTG_API_DOMAIN + context.getString(type.mPathId);
	}
}
