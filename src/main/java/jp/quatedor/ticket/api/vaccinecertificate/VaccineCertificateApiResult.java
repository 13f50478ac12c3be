package jp.quatedor.ticket.api.vaccinecertificate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * Each getter reads vaccinecert again on every call and caches the result in its field.
 * vaccinecert must be non-null. A text entry that it lacks or holds as null reads as null; a
 * missing status throws.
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
        return mVaccineImage = getString("image");
    }

    public String getVaccineExpired() {
        return mVaccineExpired = getString("expiredAt");
    }

    public String getVaccineInoculationDate() {
        return mInoculationDate = getString("inoculationDate");
    }

    private String getString(String name) {
        JsonElement value = mVaccineCert.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
