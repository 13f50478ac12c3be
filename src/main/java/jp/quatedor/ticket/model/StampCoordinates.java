/*
 * Holds one x and y position belonging to a stamp group, along with created, updated and deleted
 * times stored as longs. Each field is mapped from the JSON key of the same name.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * スタンプ座標モデル
 */
public class StampCoordinates extends AbstractModel {

    @SerializedName("stamp_group_id")
    private long mStampGroupId;

    @SerializedName("x")
    private float mX;

    @SerializedName("y")
    private float mY;

    @SerializedName("created_at")
    private long mCreatedAt;

    @SerializedName("updated_at")
    private long mUpdatedAt;

    /**
     * This is a primitive long, so it can never be null and has no value that means "not deleted"
     * apart from whatever number is stored.
     */
    @SerializedName("deleted_at")
    private long mDeletedAt;

    public StampCoordinates(long id,
                          long stampGroupId,
                          float x,
                          float y,
                          long createdAt,
                          long updatedAt,
                          long deletedAt) {
        // Only the numeric record ID is kept; the item ID is always null for objects built through
        // this constructor.
        super(id, null);
        mStampGroupId = stampGroupId;
        mX = x;
        mY = y;
        mCreatedAt = createdAt;
        mUpdatedAt = updatedAt;
        mDeletedAt = deletedAt;
    }

    public long getStampGroupId() {
        return mStampGroupId;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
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
