/*
 * Posts a tguard_id and, when the reply carries a vaccinecert object, stores its status, image,
 * expiry and inoculation date through PreferenceHelper before returning the parsed result. The
 * image step checks the expiry already stored from an earlier response, because the new expiry is
 * written only afterwards.
 */
package jp.quatedor.ticket.api.vaccinecertificate;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

public final class VaccineCertificateApi extends AbstractApi<VaccineCertificateApiResult> {

    private static final String KEY_TID = "tguard_id";

    private String mTguardId;

    public VaccineCertificateApi(String tguardId) {
        this.mTguardId = tguardId;
    }

    @Override
    protected VaccineCertificateApiResult parse(String result) {
        VaccineCertificateApiResult vaccine = VaccineCertificateApiResult.
                fromJSON(result, VaccineCertificateApiResult.class);

        // A null result, or one without vaccinecert, is returned unchanged and nothing is saved.
        if (vaccine != null && vaccine.getVaccineCert() != null) {

            // Status is saved first; if its entry is missing, the throw leaves parse before any
            // other value is stored.
            int vaccineStatus = vaccine.getVaccineStatus();
            PreferenceHelper.saveVaccineStatus(TicketApplication.getInstance(), vaccineStatus);

            String vaccineImage = vaccine.getVaccineImage();
            if(vaccineImage != null) {
                try {
                    // This is the expiry saved by an earlier call, not the one in this response,
                    // which is saved further down.
                    String vaccineExpiredAt = PreferenceHelper.getVaccineExpiredAt(TicketApplication.getInstance());
                    Date nowDate = new Date(System.currentTimeMillis());
                    // Stored expiry text must match this pattern, where kk is the hour of day from
                    // 1 to 24; text that fails to parse throws, and the saved image is then left
                    // as it was.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd' 'kk':'mm':'ss");
                    Date date1 = null;
                    if(vaccineExpiredAt != null && !vaccineExpiredAt.equals(""))
                        date1 = formatter.parse(vaccineExpiredAt);
                    // A stored expiry in the past blanks the saved image; with no stored expiry,
                    // or one still ahead, the new image is saved.
                    if (date1 != null && date1.before(nowDate))
                        PreferenceHelper.saveVaccineImage(TicketApplication.getInstance(), "");
                    else
                        PreferenceHelper.saveVaccineImage(TicketApplication.getInstance(), vaccineImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String vaccineExpired = vaccine.getVaccineExpired();
            // A missing expiry keeps the stored one, which the next call then uses for the image
            // check.
            if(vaccineExpired != null)
                PreferenceHelper.saveVaccineExpiredAt(TicketApplication.getInstance(), vaccineExpired);

            String inoculationDate = vaccine.getVaccineInoculationDate();
            if(inoculationDate!= null)
                PreferenceHelper.saveVaccineInoculationDate(TicketApplication.getInstance(), inoculationDate);
        }

        return vaccine;
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_TID, mTguardId);
        return params;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_vaccine_certificate;
    }
}
