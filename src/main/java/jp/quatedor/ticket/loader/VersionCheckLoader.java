/*
 * Sends the app's current version to the version check endpoint on a background thread and
 * delivers the response as text.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.v1.RHttpRequest;
import jp.quatedor.ticket.v1.doc.DocRHttpRequest;

/**
 * バージョンチェックローダー
 */
public class VersionCheckLoader extends AsyncTaskLoader<String> {


    public VersionCheckLoader(Context context) {

        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public String loadInBackground() {

        Context context = getContext();

        String version = SystemInfo.getAppVersion(context);

        // The request carries the app version string paired with the key "v".
        DocRHttpRequest execute = new DocRHttpRequest(context, AppConfig.EMTG_API_VERSIONCHECK,
                                                          null, null, "v", version);

        RHttpRequest r = new RHttpRequest();

        // Executes the request, then converts its response info into the string this loader
        // delivers.
        return r.GetStringFromResponseInfo(r.RHttpRequestExecute(execute, 1));
    }
}
