/*
 * Sends a device token with the uuid to the login check API in the background and routes the
 * outcome to overridable hooks. A non-null result with true status calls onSuccess; a null result,
 * a false status or any exception calls onFailure.
 */
package jp.quatedor.ticket.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jp.quatedor.ticket.api.logincheck.LoginCheckApi;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;

public class UpdateFCMDeviceTokenTask extends AsyncTask<Void, Void, Void>{
        String token;
        String uuid;
        Context context;

        public UpdateFCMDeviceTokenTask(String token, String uuid, Context context){
            this.token = token;
            this.uuid = uuid;
            this.context = context;
        }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground START");
            LoginCheckApiResult result = new LoginCheckApi(uuid, token).request(context);
            if (result != null && result.getStatus()){
                Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground Success ");
                onSuccess();
            }else{
                // Failure
                Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground Failure ");
                onFailure();
            }
        } catch (Exception e) {
            Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground ERROR "+e.getMessage());
            onFailure();
        }
        Log.d("fcm", "UpdateFCMDeviceTokenTask doInBackground FINISH");
        return null;
    }

    /**
     * Empty by default; subclasses override onFailure and onSuccess, and both run on the
     * background thread inside doInBackground, not on the UI thread.
     */
    protected void onFailure() {
    }

    protected void onSuccess() {
    }
}
