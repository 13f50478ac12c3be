/*
 * Holds one stamp group record that Gson maps from JSON. It stores a threshold, a passcode and
 * created, updated and deleted times as long values, and takes its id and item id from
 * AbstractModel.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

public class StampGroups extends AbstractModel {

    @SerializedName("threshold")
    private float mThreshold;

    @SerializedName("passcode")
    private String mPasscode;

    @SerializedName("created_at")
    private long mCreatedAt;

    @SerializedName("updated_at")
    private long mUpdatedAt;

    @SerializedName("deleted_at")
    private long mDeletedAt;

    public StampGroups(
            long id,
            String itemId,
            float threshold,
            String passcode,
            long createdAt,
            long updatedAt,
            long deletedAt) {
        super(id, itemId);
        this.mThreshold = threshold;
        this.mPasscode = passcode;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    /**
     * The group id is not a field of this class: it is the item id passed to the superclass
     * constructor, so it is a String here even though related records hold group ids as long.
     */
    public String getStampGroupId() {
        return getItemId();
    }

    public float getThreshold() {
        return mThreshold;
    }

    public String getPasscode() {
        return mPasscode;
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
}
