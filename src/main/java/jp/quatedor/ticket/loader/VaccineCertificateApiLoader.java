/*
 * Reads the stored tguard ID and calls the vaccine certificate API with it on a background thread,
 * delivering that call's result unchanged.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.quatedor.ticket.api.vaccinecertificate.VaccineCertificateApi;
import jp.quatedor.ticket.api.vaccinecertificate.VaccineCertificateApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * 新型コロナワクチン接種証明書イベントAPI ローダー
 */
public class VaccineCertificateApiLoader extends AsyncTaskLoader<VaccineCertificateApiResult> {

    public VaccineCertificateApiLoader(Context context) {
        super(context);
    }

    /*
     * 読み込み開始処理
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /*
     * 読み込み処理
     */
    @Override
    public VaccineCertificateApiResult loadInBackground() {

        Context context = getContext();

        // The ID is read from preferences on every load, so a value stored after the loader was
        // built is still used.
        String tguardId = PreferenceHelper.getTguardId(context);

        VaccineCertificateApi api = new VaccineCertificateApi(tguardId);
        VaccineCertificateApiResult result = api.request(context);

        return result;
    }
}
