/*
 * Links a configuration ID to a stamp group ID, with created, updated and deleted times, as one
 * stamp group relation row mapped from JSON.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * スタンプグループ関係性モデル
 */
public class StampGroupRelations extends AbstractModel {

    @SerializedName("configuration_id")
    private long mConfigurationId;

    /**
     * Uses the same stamp_group_id key as StampCoordinates.
     */
    @SerializedName("stamp_group_id")
    private long mStampGroupId;

    @SerializedName("created_at")
    private long mCreatedAt;

    @SerializedName("updated_at")
    private long mUpdatedAt;

    @SerializedName("deleted_at")
    private long mDeletedAt;

    public StampGroupRelations(long id,
                          long configurationId,
                          long stampGroupId,
                          long createdAt,
                          long updatedAt,
                          long deletedAt) {
        // The item ID is left null; objects built here carry only the numeric record ID.
        super(id, null);
        mConfigurationId = configurationId;
        mStampGroupId = stampGroupId;
        mCreatedAt = createdAt;
        mUpdatedAt = updatedAt;
        mDeletedAt = deletedAt;
    }

    public long getConfigurationId() {
        return mConfigurationId;
    }

    public long getStampGroupId() {
        return mStampGroupId;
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
