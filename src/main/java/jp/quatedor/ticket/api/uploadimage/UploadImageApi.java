/*
 * Sends image bytes in a multipart POST to a URL the caller passes in, and turns the response text
 * into an UploadImageApiResult. The constructor stores the URL and puts the bytes into the
 * caller's parameter map, which getParameters then hands out as is.
 */
package jp.quatedor.ticket.api.uploadimage;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

public final class UploadImageApi extends AbstractApi<UploadImageApiResult> {
    public static final String KEY_IMAGE = "image_file";

    private String mApi;
    private Map<String, Object> mParams;

    public UploadImageApi(String api, HashMap<String, Object> params, byte[] image) {
        mApi = api;
        // This writes into the caller's own map, so the caller sees the new image_file entry, and
        // any earlier value under that key is replaced.
        params.put(KEY_IMAGE, image);
        mParams = params;
    }

    @Override
    protected UploadImageApiResult parse(String result) {
        return UploadImageApiResult.fromJson(result);
    }

    @Override
    protected String createUrlString(Context context, int requestCode, Object... object) {
        return mApi;
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.MULTIPART_POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        return mParams;
    }

    @Override
    protected int getApiNameStringId() {
        return 0;
    }
}
