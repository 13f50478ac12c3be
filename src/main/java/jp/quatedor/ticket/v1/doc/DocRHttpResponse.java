/*
 * Pairs the request's context and URL with the Apache response, which stays null until execute
 * returns. The context and URL are used later for cookie syncing.
 */
package jp.quatedor.ticket.v1.doc;

import android.content.Context;

import org.apache.http.HttpResponse;

public class DocRHttpResponse {
    public Context          mcsContext       = null;
    public HttpResponse     mhttpResponse  	 = null;

    public String           mstrRequestURL   = "";

    public DocRHttpResponse(Context csContext, String strRequestURL) {
        this.mcsContext         = csContext;
        this.mstrRequestURL		= strRequestURL;
    }
}
