/*
 * Sends one HTTP GET or POST described by a DocRHttpRequest through the Apache HTTP client and
 * wraps the reply in a DocRHttpResponse. Helper methods then read the body, pick named headers and
 * pass a Set-Cookie value to the WebView cookie store. RHttpRequestExecute runs first. The other
 * methods read its result, and all of them except GetStringFromResponseInfo expect a non-null
 * response. On failure RHttpRequestExecute returns null and records a negative code in
 * mnRequestStatus; a successful call leaves that field as it was.
 */
package jp.quatedor.ticket.v1;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.v1.doc.DocRHttpRequest;
import jp.quatedor.ticket.v1.doc.DocRHttpResponse;

import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RHttpRequest {
    //--- request result
    public int mnRequestStatus = REQUEST_STATUS_IOEXCEPTION;

    //--- request status
    public static final int REQUEST_STATUS_OK                   = 200;
    public static final int REQUEST_STATUS_UNKNOW_PAGE          = 404;
    /**
     * The negative values are local codes outside the HTTP status range, so they cannot be
     * mistaken for a real status such as 200 or 404.
     */
    public static final int REQUEST_STATUS_NO_NETWORK           = -9995;
    public static final int REQUEST_STATUS_IOEXCEPTION          = -9996;
    public static final int REQUEST_STATUS_UNSUPPORT_ENCODING   = -9997;
    public static final int REQUEST_STATUS_CONNECT_TIMEOUT      = -9999;
    public static final int REQUEST_STATUS_SOCKET_TIMEOUT       = -9999;

    //--- for requestType
    public static final int RHTTPREQUEST_REQUEST_TYPE_POST     = 0;
    public static final int RHTTPREQUEST_REQUEST_TYPE_GET      = 1;

    //=======================================================================
    //	RHttpRequestExecute
    //	HTTPリクエストの実行をおこない、DocRHttpResponseに結果を格納して見える化
    //-----------------------------------------------------------------------
    //	@param	DocRHttpRequest docHttpRequest
    //	@param	int requestType
    //	RETURN	DocRHttpResponse	Document HttpResponse
    //=======================================================================
    public DocRHttpResponse RHttpRequestExecute(DocRHttpRequest docHttpRequest, int requestType) {
        // The response holder is built before sending so it carries the context and URL; its
        // mhttpResponse stays null until execute returns.
        DocRHttpResponse    docHttpResponse 	= new DocRHttpResponse(docHttpRequest.mcsContext, docHttpRequest.mstrRequestURL);
        // A new client is made for every call, so no connection or cookie store is kept between
        // calls, and cookies travel only through the explicit Cookie header.
        DefaultHttpClient   client              = new DefaultHttpClient();
        HttpRequestBase     httpRequest         = null;

        HttpParams httpParameters = new BasicHttpParams();
        // The connect and socket timeouts both come from the same integer resource in
        // milliseconds, and they apply only because setParams attaches them to the request before
        // execute.
        httpParameters.setIntParameter("http.connection.timeout", TicketApplication.getIntegerResource(R.integer.api_timeout_millisec));
        httpParameters.setIntParameter("http.socket.timeout", TicketApplication.getIntegerResource(R.integer.api_timeout_millisec));

        try {
            switch (requestType) {
                case RHTTPREQUEST_REQUEST_TYPE_POST:
                    httpRequest = new HttpPost(docHttpRequest.mstrRequestURL);

                    // set the cookie.
                    if (docHttpRequest.mstrCookie.length() > 0) {
                        httpRequest.addHeader("Cookie", docHttpRequest.mstrCookie);
                    }

                    // build the header list.
                    for (DocRHttpRequest.StHttpHeader stHttpHeader : docHttpRequest.m_stHederList) {
                        httpRequest.addHeader(stHttpHeader.m_strkey, stHttpHeader.m_strValue);
                    }

                    // A form body is sent only when pairs were supplied, URL-encoded in UTF-8;
                    // that constructor is where UnsupportedEncodingException can arise.
                    if (docHttpRequest.maryNameValue != null) {
                        ((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(docHttpRequest.maryNameValue, HTTP.UTF_8));
                    }
                    httpRequest.setParams(httpParameters);
                    // Blocks the calling thread until the response headers arrive or a timeout
                    // fires.
                    docHttpResponse.mhttpResponse = client.execute(httpRequest);
                    break;

                // Any requestType other than 0 reaches this branch, so an unknown value such as 5
                // is sent as GET.
                case RHTTPREQUEST_REQUEST_TYPE_GET:
                default:
                    httpRequest = new HttpGet(docHttpRequest.mstrRequestURL);

                    if (docHttpRequest.mstrCookie.length() > 0) {
                        httpRequest.addHeader("Cookie", docHttpRequest.mstrCookie);
                    }

                    // m_strKey, m_strValue
                    if (docHttpRequest.m_strKey.length() > 0) {
                        httpRequest.addHeader(docHttpRequest.m_strKey, docHttpRequest.m_strValue);
                    }

                    // build the header list.
                    for (DocRHttpRequest.StHttpHeader stHttpHeader : docHttpRequest.m_stHederList) {
                        httpRequest.addHeader(stHttpHeader.m_strkey, stHttpHeader.m_strValue);
                    }
                    httpRequest.setParams(httpParameters);
                    docHttpResponse.mhttpResponse = client.execute(httpRequest);
                    break;
            }
            return docHttpResponse;

        } catch (ConnectTimeoutException e) {
            mnRequestStatus = REQUEST_STATUS_CONNECT_TIMEOUT;
            e.printStackTrace();

        } catch (SocketTimeoutException e) {
            mnRequestStatus = REQUEST_STATUS_SOCKET_TIMEOUT;
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            mnRequestStatus = REQUEST_STATUS_UNSUPPORT_ENCODING;
            e.printStackTrace();

        } catch (IOException e) {
            mnRequestStatus = REQUEST_STATUS_IOEXCEPTION;
            e.printStackTrace();
        }

        // Reached only after a caught exception, so callers must check for null before reading the
        // response.
        return null;
    }

    //=======================================================================
    //	GetStringFromResponseInfo
    //	DocRHttpResponseから、HTTPレスポンス情報を取得して返却
    //-----------------------------------------------------------------------
    //	@param	DocRHttpResponse	httpResponse	HTTPレスポンスの情報
    //	RETURN	String	HTTPリクエストで取得した内容を返却
    //=======================================================================
    public String GetStringFromResponseInfo(DocRHttpResponse httpResponse) {
        // A null from a failed RHttpRequestExecute yields "", so its result can be passed in
        // directly.
        if (httpResponse == null) {
            return "";
        }
        // Any status other than 200 yields "", so the body of a 404 page is dropped and an empty
        // body looks the same as a failure.
        switch (httpResponse.mhttpResponse.getStatusLine().getStatusCode()) {
            case 200:
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // writeTo copies the whole entity into memory, and toString decodes it with
                    // the platform default charset, not the charset the response declares.
                    httpResponse.mhttpResponse.getEntity().writeTo(baos);
                    String strContent = baos.toString();
                    if (strContent != null) {
                        return strContent;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

        return "";
    }

    //=======================================================================
    //	GetCookieFromResponseInfo
    //	DocRHttpResponseから、HTTPレスポンス情報を取得して、Cookieのみを返却
    //-----------------------------------------------------------------------
    //	@param	DocRHttpResponse	docResponse		HTTPレスポンスの情報
    //	RETURN	Header	Set-Cookie部分のヘッダー(Map)
    //=======================================================================
    public Header GetCookieFromResponseInfo(DocRHttpResponse docResponse) {
        String[] param = {"Set-Cookie"};
        // With one requested name the result has a single slot, which holds the first Set-Cookie
        // header. The array itself is null for a non-200 status.
        Header[] headers = GetHeaderFromResponseInfo(docResponse, param);
        if ((headers != null) && (headers.length > 0)) {
            // This slot is null when the response had no Set-Cookie header, so null is returned
            // then too.
            return headers[0];
        }
        return null;
    }

    //=======================================================================
    //	SetCookieFromResponseInfo
    //	DocRHttpResponseから、HTTPレスポンス情報を取得して、CookieをCookieManagerにセット
    //-----------------------------------------------------------------------
    //	@param	DocRHttpResponse	docResponse		HTTPレスポンスの情報
    //=======================================================================
    public void SetCookieFromResponseInfo(DocRHttpResponse docResponse) {
        // Only the first Set-Cookie header is used; any later ones in the same response are not
        // stored.
        Header header = GetCookieFromResponseInfo(docResponse);

        // リクエストURLのクッキーをセットする
        CookieSyncManager.createInstance(docResponse.mcsContext);
        // createInstance runs before this check so that getInstance().sync() below finds an
        // instance; the cookie is stored under the request URL.
        if (header != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(docResponse.mstrRequestURL, header.getValue());
            CookieSyncManager.getInstance().sync();
        }
    }

	//=======================================================================
	//	GetHeaderFromResponseInfo
	//	DocRHttpResponseから、HTTPレスポンス情報を取得して、ヘッダの指定項目のみを返却
	//-----------------------------------------------------------------------
    //	@param	DocRHttpResponse	docResponse		HTTPレスポンスの情報
	//	@param	String[]	headerName	ヘッダ項目
    //	RETURN	Header[]	指定項目のヘッダー
	//=======================================================================
    public Header[] GetHeaderFromResponseInfo(DocRHttpResponse docResponse, String[] headerName) {
        // A non-200 status returns null instead of an array.
        switch (docResponse.mhttpResponse.getStatusLine().getStatusCode()) {
            case 200:
                // The result has one slot per requested name, and slots with no match stay null;
                // for example, {"Set-Cookie","Location"} against a response with only one
                // Set-Cookie gives [that header, null].
                Header[] retHeader = new Header[headerName.length];
                int nCount = 0;

                // build the header list.
                Header[] headers = docResponse.mhttpResponse.getAllHeaders();
                for (Header header : headers) {
                    String headerValue = header.getName();
                    for (String strheadername : headerName) {
                        // Names compare case-insensitively. Matches fill slots in header order
                        // whichever name matched, so two Set-Cookie headers with one requested
                        // name keep only the first.
                        if (strheadername.equalsIgnoreCase(headerValue) && nCount < retHeader.length) {
                            retHeader[nCount] = header;
                            nCount++;
                        }
                    }
                }
                return retHeader;

            default:
                break;
        }

        return null;
    }
}
