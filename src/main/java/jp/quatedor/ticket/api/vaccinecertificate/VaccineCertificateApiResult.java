package jp.quatedor.ticket.api.vaccinecertificate;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * Each getter reads vaccinecert again on every call and caches the result in its field.
 * vaccinecert must be non-null and hold the key, or the getter throws.
 */
public class VaccineCertificateApiResult extends BaseApiResult {
    @SerializedName("vaccinecert")
    private JsonObject mVaccineCert;

    private int mVaccineStatus;
    private String mVaccineImage;
    private String mInoculationDate;
    private String mVaccineExpired;

    public JsonObject getVaccineCert() {
        return mVaccineCert;
    }

    public int getVaccineStatus() {
        return mVaccineStatus = mVaccineCert.get("status").getAsInt();
    }

    public String getVaccineImage() {
        return mVaccineImage = mVaccineCert.get("image").getAsString();
    }

    public String getVaccineExpired() {
        return mVaccineExpired = mVaccineCert.get("expiredAt").getAsString();
    }

    public String getVaccineInoculationDate() {
        return mInoculationDate = mVaccineCert.get("inoculationDate").getAsString();
    }
}
