/*
 * Sends one server API call and turns its reply into a result object. request asks the subclass
 * hooks for the parameters, HTTP method and URL, sends them through a fresh CommonHttpClient and
 * passes the response body to the subclass's parse. For URLs on the API domain, the stored session
 * id goes out first as a PHPSESSID cookie. After a successful parse, subclasses that opt in
 * through shouldOverrideCookie have the session cookie saved back to preferences and copied into
 * the WebView cookie jar. Each handled failure yields null, so callers read null as "no result".
 */
package jp.quatedor.ticket.api;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.stampcheck.ResultFragment;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

/**
 * T is the parsed result type; request is synchronized on the instance, so one object never runs
 * two calls at the same time.
 */
public abstract class AbstractApi<T> {

    private static final String COOKIE_VALUE_FORMAT = "%s=%s;domain=%s";
    /**
     * Read from resources once, when the class is first loaded, and used as the domain of the
     * session cookie sent to the server.
     */
    private static final String COOKIE_DOMAIN = TicketApplication.getStringResource(R.string.webview_cookie_domain);
    private static final String COOKIE_PATH = "/";
    /**
     * A format string with one slot, which request fills with the app version and appends to the
     * stored user agent.
     */
    private static final String APPENDIX_USER_AGENT = TicketApplication.getStringResource(R.string.appendix_user_agent);
    private static final String KEY_SESSION_ID = "PHPSESSID";
    private static final String ENCODING = "UTF-8";

    /**
     * Numeric codes returned by getStampCheckStatus; -1 covers a missing or unmapped result.
     */
    private static final int STAMP_CHECK_STATUS_SUCCESS = 0;
    private static final int STAMP_CHECK_STATUS_FAILURE = 1;
    private static final int STAMP_CHECK_STATUS_NO_TOUCH = 2;
    private static final int STAMP_CHECK_STATUS_UNSUPPORTED = 3;
    private static final int STAMP_CHECK_STATUS_UNKNOWN = -1;

    public synchronized T request(final Context context) {
        // A null map from the subclass becomes an empty one, so the request builders and the
        // signing step always get a map.
        Map<String, Object> parameterMap = getParameters(context);
        if (parameterMap == null) {
            parameterMap = new HashMap<String, Object>();
        }
        final CommonHttpClient.Method method = getMethod();
        // Runs outside the try, so a format error in the URL resource propagates to the caller
        // instead of becoming a null result.
        final String urlString = createUrlString(context, getApiNameStringId());
        final String userAgent = PreferenceHelper.getUserAgent(context)
                + String.format(APPENDIX_USER_AGENT, SystemInfo.getAppVersion(context));
        // Each call uses a new client, and its connection manager is shut down in finally, so a
        // client is never reused.
        final CommonHttpClient client = new CommonHttpClient();

        T result = null;
        try {
            // createUrlString puts the API domain in front, so this holds unless a subclass
            // override builds some other URL; only then is the session cookie left out.
            if (urlString.contains(AppConfig.EMTG_API_DOMAIN)) {
                loadCookie(context, client);
            }
            // Returns null when signing throws, when the connection fails or when the response has
            // no body; all three cases leave result null.
            final HttpEntity entity = client.request(urlString, userAgent, method, parameterMap, ENCODING);
            if (entity != null) {
                result = parse(EntityUtils.toString(entity));
                // Cookies are written back only after parse yields a non-null result and the
                // subclass has opted in.
                if (result != null && shouldOverrideCookie()) {
                    syncCookieIfNeed(client, context);
                }
            }
        } catch (JsonSyntaxException e) {
            result = null;
        } catch (UnsupportedEncodingException e) {
            result = null;
        } catch (ParseException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        } catch (IllegalArgumentException e) {
            result = null;
        } finally {
            // Runs on success and on failure, releasing the connections this client opened.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    protected abstract Map<String, Object> getParameters(final Context context);

    protected abstract int getApiNameStringId();

    protected abstract CommonHttpClient.Method getMethod();

    /**
     * Override this to return true so that the PHPSESSID cookie is stored after a successful call.
     */
    protected boolean shouldOverrideCookie() {
        return false;
    }

    /**
     * Receives the whole body as a string; it may throw JsonSyntaxException, which request turns
     * into null.
     */
    protected abstract T parse(final String response);

    /**
     * Appends the resource string to the API domain; when args are given, the result is used as a
     * format. For example, a resource "/item/%d" with the arg 5 gives the domain followed by
     * "/item/5". Without args the string is used as is, so a literal % stays unchanged.
     */
    protected String createUrlString(final Context context, final int stringId, final Object... args) {
        final String format = AppConfig.EMTG_API_DOMAIN + context.getString(stringId);
        String url;
        if (args != null && args.length > 0) {
            url = String.format(format, args);
        } else {
            url = format;
        }
        return url;
    }

    /**
     * Maps the stamp result saved in preferences to a number: SUCCESS 0, FAILURE 1, NO_TOUCH 2,
     * UNSUPPORTED 3, and -1 when nothing is saved or the type is any other value.
     */
    protected int getStampCheckStatus(final Context context) {
        int result;
        final ResultFragment.ResultType type = PreferenceHelper.getStampResult(context);
        if (type != null) {
            switch (type) {
                case SUCCESS:
                    result = STAMP_CHECK_STATUS_SUCCESS;
                    break;
                case FAILURE:
                    result = STAMP_CHECK_STATUS_FAILURE;
                    break;
                case NO_TOUCH:
                    result = STAMP_CHECK_STATUS_NO_TOUCH;
                    break;
                case UNSUPPORTED:
                    result = STAMP_CHECK_STATUS_UNSUPPORTED;
                    break;
                default:
                    result = STAMP_CHECK_STATUS_UNKNOWN;
                    break;
            }
        } else {
            result = STAMP_CHECK_STATUS_UNKNOWN;
        }
        return result;
    }

    private void loadCookie(final Context context, final CommonHttpClient client) {

        final String sessionId = PreferenceHelper.getSessionId(context);
        // An empty or missing id adds no cookie, so the request goes out without a session.
        if (!TextUtils.isEmpty(sessionId)) {
            final BasicClientCookie cookie = new BasicClientCookie(KEY_SESSION_ID, sessionId);
            cookie.setDomain(COOKIE_DOMAIN);
            // The domain and path must match the request's host and path for the client to send
            // this cookie.
            cookie.setPath(COOKIE_PATH);
            client.getCookieStore().addCookie(cookie);
        }
    }

    private void syncCookieIfNeed(final CommonHttpClient client, final Context context) {
        // The store holds the cookies set by the response and the one loadCookie may have added,
        // so the value saved can be the unchanged old session.
        final List<Cookie> cookies = client.getCookieStore().getCookies();
        final String DOMAIN = AppConfig.EMTG_API_DOMAIN;
        for (final Cookie cookie : cookies) {
            // Only the first PHPSESSID cookie is used; the loop stops once it is found.
            if (KEY_SESSION_ID.equals(cookie.getName())) {
                PreferenceHelper.saveSessionId(context, cookie.getValue());
                // For example, the value abc gives "PHPSESSID=abc;domain=" followed by the
                // cookie's own domain.
                final String cookieValue = String.format(COOKIE_VALUE_FORMAT, KEY_SESSION_ID, cookie.getValue(), cookie.getDomain());
                // Set under the API domain so that WebView pages on that domain carry the same
                // session; sync then writes the cookies to storage.
                CookieManager.getInstance().setCookie(DOMAIN, cookieValue);
                CookieSyncManager.getInstance().sync();
                break;
            }
        }
    }

}
