/*
 * Holds one stamp record mapped from JSON by Gson. It keeps the server's image URL and image
 * update time next to a local copy of both, and needBgUpdate compares the two pairs to decide
 * whether the image should be fetched again in the background.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Stamps extends AbstractModel {

    @SerializedName("stamp_group_id")
    private long mStampGroupId;

    @SerializedName("stamp_image_url")
    private String mStampImageUrl;

    /**
     * Has no SerializedName, so Gson reads and writes it under its own field name; it and
     * mLocalStampImageUpdatedAt are meant to hold what was last stored locally.
     */
    private String mLocalStampImageUrl;

    @SerializedName("stamp_image_updated_at")
    private long mStampImageUpdatedAt;

    private long mLocalStampImageUpdatedAt;

    @SerializedName("created_at")
    private long mCreatedAt;

    @SerializedName("updated_at")
    private long mUpdatedAt;

    @SerializedName("deleted_at")
    private long mDeletedAt;

    public Stamps(
            long id,
            String itemId,
            long stampGroupId,
            String stampImageUrl,
            String localStampImageUrl,
            long stampImageUpdatedAt,
            long localStampImageUpdatedAt,
            long createdAt,
            long updatedAt,
            long deletedAt) {
        super(id, itemId);
        this.mStampGroupId = stampGroupId;
        this.mStampImageUrl = stampImageUrl;
        this.mLocalStampImageUrl = localStampImageUrl;
        this.mStampImageUpdatedAt = stampImageUpdatedAt;
        this.mLocalStampImageUpdatedAt = localStampImageUpdatedAt;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    public String getStampId() {
        return getItemId();
    }

    public long getStampGroupId() {
        return mStampGroupId;
    }

    public String getStampImageUrl() {
        return mStampImageUrl;
    }

    public String getLocalStampImageUrl() {
        return mLocalStampImageUrl;
    }

    public long getStampImageUpdatedAt() {
        return mStampImageUpdatedAt;
    }

    public long getLocalStampImageUpdatedAt() {
        return mLocalStampImageUpdatedAt;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public long getDeletedAt() {
        return mDeletedAt;
    }

    /**
     * バックグラウンドダウンロードの必要があるか否かの判定
     * @return true, false
     */
    public boolean needBgUpdate() {
        // The result starts as true, and the two empty branches leave it that way, so only the
        // final branch can clear it.
        boolean isNecessary = true;
        // The URLs are compared null-safely, so two missing URLs count as the same.
        if (!Objects.equals(mLocalStampImageUrl, mStampImageUrl)) {
        } else if (mLocalStampImageUpdatedAt < mStampImageUpdatedAt) {
        } else {
            isNecessary = false;
        }
        return isNecessary;
    }
}
