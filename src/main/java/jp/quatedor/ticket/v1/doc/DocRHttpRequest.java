/*
 * Holds what RHttpRequestExecute needs for one request: context, URL, optional form pairs, a
 * cookie string, one optional extra header and a header list. Each constructor fills a different
 * subset and leaves the rest at empty strings and an empty list. This lets the sender call
 * length() and iterate without null checks, as long as the arguments it was given are non-null.
 */
package jp.quatedor.ticket.v1.doc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DocRHttpRequest {
    public Context          mcsContext           = null;
    public String           mstrRequestURL      = "";
    /**
     * null means a POST is sent with no body.
     */
    public List<NameValuePair> maryNameValue     = null;

    public String           mstrCookie		    = "";

    /**
     * Read only by the GET path, which sends it as a header when the key is non-empty.
     */
    public String           m_strKey		    	= "";
    public String           m_strValue	    	= "";

    public ArrayList<StHttpHeader>     m_stHederList		= new ArrayList<>();

    public static class StHttpHeader {
        public String           m_strkey	        = "";
        public String           m_strValue	    	= "";

        public StHttpHeader (String key, String value) {
            this.m_strkey = key;
            this.m_strValue = value;

        }
    }

    public DocRHttpRequest(Context context, String strRequestURL, List<NameValuePair> aryNameValue, String strCookie) {
        this.mcsContext      	= context;
        this.mstrRequestURL     = strRequestURL;
        this.maryNameValue     	= aryNameValue;

        if ((strCookie != null) && (strCookie.length() > 0)) {
            mstrCookie = strCookie;
        }
    }

    public DocRHttpRequest(Context context, String strRequestURL, List<NameValuePair> aryNameValue, String strCookie
                            , String key, String value) {
        this.mcsContext      	= context;
        this.mstrRequestURL     = strRequestURL;
        this.maryNameValue     	= aryNameValue;

        if ((strCookie != null) && (strCookie.length() > 0)) {
            mstrCookie = strCookie;
        }

        // headerパラメタ
        m_strKey = key;
        m_strValue = value;
    }

    public DocRHttpRequest(Context context, String strRequestURL, List<NameValuePair> aryNameValue, ArrayList<StHttpHeader> stHttpHeaderList) {
        this.mcsContext      	= context;
        this.mstrRequestURL     = strRequestURL;
        this.maryNameValue     	= aryNameValue;

        // build the header list.
        for (StHttpHeader stHttpHeaderTmp : stHttpHeaderList) {
            // Copies references into this object's own list, so later changes to the caller's list
            // do not show here, but the header objects are shared.
            m_stHederList.add(stHttpHeaderTmp);
        }
    }
}
