/*
 * Holds one link record between a tkid and a stamp id, with created, updated and deleted times,
 * all mapped from JSON by Gson.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

public class StampRelations extends AbstractModel {

    @SerializedName("tkid")
    private long mTkid;

    @SerializedName("stamp_id")
    private long mStampId;

    @SerializedName("created_at")
    private long mCreatedAt;

    @SerializedName("updated_at")
    private long mUpdatedAt;

    @SerializedName("deleted_at")
    private long mDeletedAt;

    public StampRelations(
            long id,
            long tkid,
            long stampId,
            long createdAt,
            long updatedAt,
            long deletedAt) {
        // A null item id is passed up, since the record is known only by its numeric id and the
        // two ids it links.
        super(id, null);
        this.mTkid = tkid;
        this.mStampId = stampId;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
        this.mDeletedAt = deletedAt;
    }

    public long getTkid() {
        return mTkid;
    }

    public long getStampId() {
        return mStampId;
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
