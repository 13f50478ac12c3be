/*
 * Sends one API request and returns its response body. request builds a GET, a form POST or a
 * multipart POST from a parameter map. It then adds signature, timestamp, user agent and language
 * headers and executes the request. The signature comes from EmtgRestfulApi, computed over the
 * method name, the URL, the parameters and a timestamp in seconds; when no signature is produced,
 * both signature headers are left out. createClientConnectionManager supplies HTTP and HTTPS
 * schemes whose TLS sockets come from the context in MySSLSocketFactory. Failures in signing or
 * sending come back as null, not as exceptions.
 */
package jp.quatedor.ticket.api;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLContext;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class CommonHttpClient extends DefaultHttpClient {

    private static final String USER_AGENT = "User-Agent";
    private static final String UTF_8 = "UTF-8";
    /**
     * Header names sent with every request; their spelling here is exactly what goes on the wire.
     */
    private static final String X_EMTG_LANGUAGE_CODE = "X-Emtg-Languange-Code";
    private static final String X_EMTG_SIGNATURE = "X-Emtg-Signature";
    private static final String X_EMTG_TIME_STAMP = "X-Emtg-Timestamp";
    private static final long SEC_MILLIS = 1000L;
    /**
     * Read from resources at class load and used for both the connect timeout and the read
     * timeout.
     */
    public static final int TIMEOUT_MILLIS = TicketApplication.getIntegerResource(R.integer.api_timeout_millisec);
    private static final int PORT_HTTP = 80;
    private static final int PORT_HTTPS = 443;

    private static final String FILE_NAME = "file";

    /**
     * Precondition: method is non-null, since a switch on null throws NullPointerException. The
     * settings go on the client's own params, so they also apply to any later request through this
     * client.
     */
    protected HttpEntity request(final String urlString, final String userAgent,
                                 final Method method, final Map<String, Object> params,
                                 final String encoding) throws UnsupportedEncodingException {
        HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT_MILLIS);

        // Browser-compatible cookie handling for the session cookie kept in this client's cookie
        // store.
        getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

        HttpUriRequest request;
        switch (method) {
            case MULTIPART_POST:
                request = createMultipartHttpPost(urlString, params, encoding);
                break;
            case POST:
                request = createHttpPost(urlString, params, encoding);
                break;
            case GET:
                request = createHttpGet(urlString, params, encoding);
                break;
            default:
                // Thrown before any network work is done; AbstractApi turns it into a null result.
                throw new IllegalArgumentException("Unknown method : " + method.name());
        }

        // Whole seconds, truncated: for example, 12345678 ms gives 12345. The same value is both
        // signed and sent in the header.
        final long timestamp = System.currentTimeMillis() / SEC_MILLIS;
        String signature;
        try {
            // Signs the bare URL with the parameters passed separately; the signer sorts them
            // itself, so the signed query order does not depend on the order in which
            // createHttpGet writes them.
            signature = EmtgRestfulApi.createSignature(method.name(), urlString, params, timestamp, UTF_8);
        } catch (Exception e) {
            // Any signing error ends the call with no request sent, and the caller sees null just
            // as for a network failure.
            return null;
        }
        // The signature is null for MULTIPART_POST, whose name the signer does not accept, and for
        // a URL that does not fit the signer's pattern; such requests go out unsigned.
        if (signature != null) {
            request.addHeader(X_EMTG_SIGNATURE, signature);
            request.addHeader(X_EMTG_TIME_STAMP, String.valueOf(timestamp));
        }

        request.addHeader(USER_AGENT, userAgent);
        request.addHeader(X_EMTG_LANGUAGE_CODE, SystemInfo.getLanguageCode());

        try {
            // Cookies in this client's store go out with the request. The body is returned unread
            // and may be null.
            HttpResponse response = execute(request);
            return response.getEntity();
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private HttpPost createHttpPost(final String urlString, final Map<String, Object> params,
                                    final String encoding) throws UnsupportedEncodingException {

        final HttpPost request = new HttpPost(urlString);
        // Without parameters the POST has no body. Each value is sent as its toString(), so every
        // value must be non-null.
        if (params != null && params.size() >= 1) {
            final List<NameValuePair> nameValueList = new ArrayList<NameValuePair>();
            if (params != null) {
                for (final Entry<String, Object> param : params.entrySet()) {
                    nameValueList.add(new BasicNameValuePair(param.getKey(), param.getValue().toString()));
                }
            }
            // Builds a form body in the given encoding; for example, {a=1, b=x y} becomes
            // a=1&b=x+y, with pairs in the map's iteration order.
            request.setEntity(new UrlEncodedFormEntity(nameValueList, encoding));
        }

        return request;
    }

    private HttpGet createHttpGet(final String urlString, final Map<String, Object> params,
                                  final String encoding) throws UnsupportedEncodingException {
        final StringBuilder paramsBuilder = new StringBuilder(urlString);
        // Keys and values are URL-encoded and the trailing & is then dropped, so {q=a b} gives
        // url?q=a+b. The pairs follow the map's iteration order.
        if (params != null && params.size() > 0) {
            paramsBuilder.append("?");
            for (final Entry<String, Object> param : params.entrySet()) {
                final String key = URLEncoder.encode(param.getKey(), encoding);
                final String value = URLEncoder.encode(param.getValue().toString(), encoding);
                paramsBuilder.append(key).append("=").append(value).append("&");
            }
            paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        }
        return new HttpGet(paramsBuilder.toString());
    }

    /**
     * Strings become text parts and byte arrays become binary parts with file name "file" and the
     * default binary type; values of any other type are left out.
     */
    private HttpPost createMultipartHttpPost(final String urlString, final Map<String, Object> params, final String encoding) {
        final HttpPost request = new HttpPost(urlString);
        if (params != null && params.size() >= 1) {
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            for (final Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() instanceof String) {
                    builder.addTextBody(param.getKey(), (String) param.getValue());
                } else if (param.getValue() instanceof byte[]) {
                    final byte[] bytes = ((byte[]) param.getValue());
                    builder.addBinaryBody(param.getKey(), bytes, ContentType.DEFAULT_BINARY, FILE_NAME);
                }
            }
            request.setEntity(builder.build());
        }
        return request;
    }

    /**
     * @see org.apache.http.impl.client.DefaultHttpClient#createClientConnectionManager()
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty key store, which is handed to the
            // superclass constructor; the sockets themselves come from MySSLSocketFactory's own
            // context.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            // Browser-compatible hostname checking, under which a wildcard certificate also covers
            // deeper subdomains.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), PORT_HTTP));
            registry.register(new Scheme("https", sf, PORT_HTTPS));

            // A thread-safe manager, which AbstractApi shuts down after each call.
            return new ThreadSafeClientConnManager(params, registry);
        } catch (KeyStoreException e) {
            // Any setup failure falls back to the superclass's default manager, so the client can
            // still be used.
            return super.createClientConnectionManager();
        } catch (NoSuchAlgorithmException e) {
            return super.createClientConnectionManager();
        } catch (CertificateException e) {
            return super.createClientConnectionManager();
        } catch (IOException e) {
            return super.createClientConnectionManager();
        } catch (KeyManagementException e) {
            return super.createClientConnectionManager();
        } catch (UnrecoverableKeyException e) {
            return super.createClientConnectionManager();
        }
    }

    /**
     * Overrides the superclass's socket creation so that layered and plain sockets both come from
     * a TLS SSLContext.
     */
    private static class MySSLSocketFactory extends SSLSocketFactory {

        private SSLContext mSslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // null trust managers fall back to the platform's default certificate validation
            mSslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Wraps an already connected socket in TLS for the given host and port; when autoClose
            // is true, closing the TLS socket also closes the underlying one.
            return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the connection layer connects afterwards.
            return mSslContext.getSocketFactory().createSocket();
        }

    }


    /**
     * GET and POST can be signed; MULTIPART_POST never gets a signature, because the signer
     * accepts only the names POST and GET.
     */
    public enum Method {
        GET, POST, MULTIPART_POST
    }
}
