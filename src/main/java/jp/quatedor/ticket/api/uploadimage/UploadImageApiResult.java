/*
 * Gson model of an upload response holding a status and an optional error message; fromJson falls
 * back to a fixed error result when the text is not valid JSON.
 */
package jp.quatedor.ticket.api.uploadimage;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public final class UploadImageApiResult {
    /**
     * Only this status value counts as success in getStatus.
     */
    private static final int STATUS_OK = 1;

    @SerializedName("status")
    private int mStatus;

    @SerializedName("error")
    private Error mError;

    /**
     * JSONのデコードに困ったときのフォールバック用JSONな定数
     */
    private static final String JSON_ERROR = "{\"status\":-1,\"error\":{\"message\":\"エラーが発生しました。\nアプリを再起動させて、もう一度お試しください。\"}}";

    private UploadImageApiResult() {}

    public static UploadImageApiResult fromJson(String response) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(response, UploadImageApiResult.class);
        } catch (JsonSyntaxException e) {
            // The fallback has status -1, so getStatus returns false and getMessage returns its
            // built-in message.
            return new Gson().fromJson(JSON_ERROR, UploadImageApiResult.class);
        }
    }

    public String getMessage() {
        // A response without an error object gives an empty message rather than null.
        if (mError == null) return "";
        return mError.mMessage;
    }

    public boolean getStatus() {
        return mStatus == STATUS_OK;
    }

    class Error {
        @SerializedName("message")
        private String mMessage;
    }
}
