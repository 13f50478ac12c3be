/*
 * Posts the device model name, taken from Build.MODEL, to the model check endpoint and parses the
 * JSON reply into a ModelCheckApiResult. The class holds no state, so every instance builds the
 * same request.
 */
package jp.quatedor.ticket.api.modelcheck;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

/**
 * モデルチェックAPI
 */
public final class ModelCheckApi extends AbstractApi<ModelCheckApiResult> {

    /*
     * モデルチェックAPIリクエストのパラメータ
     */
    private static final String KEY_MODEL = "model";

    @Override
    protected ModelCheckApiResult parse(String responseStr) {

        return ModelCheckApiResult.fromJSON(responseStr, ModelCheckApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The model is read when the parameters are built, so callers pass no arguments.
        parameters.put(KEY_MODEL, Build.MODEL);

        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_model_check;
    }
}
