/*
 * Holds one tour record whose fields are mapped by Gson from server keys. It adds two values set
 * from code, an update time and a list index, which both have setters, plus a flag for new group
 * data that is given only in the constructor. The tour id stands in for the item id through the
 * getItemId override.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * ツアーの情報モデルクラス.
 */
public class Tour extends AbstractModel {
    /**
     * Has no SerializedName, so Gson uses the field name; it is set only by the constructor and
     * has no setter.
     */
    private boolean mIsNewGroupData = false;

    @SerializedName("tour_id")
    private String mTourId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("artist_id")
    private String mArtistId;

    @SerializedName("artist_name")
    private String mArtistName;

    /**
     * Stored as an int from default_flag; isFuture turns it into a boolean, while getIsFuture
     * returns the raw number.
     */
    @SerializedName("default_flag")
    private int mIsFuture;

    @SerializedName("distribution_end")
    private long mDistributionEnd;

    /**
     * Along with mListIndex this has no JSON key of its own and can be changed after construction
     * through its setter.
     */
    private long mUpdateTime;

    private int mListIndex;

    @SerializedName("group_tour")
    private int mGroupTourFlag;

    @SerializedName("fpid")
    private String mFacePictureId;

    public Tour(
            long id,
            String tourId,
            String title,
            String artistId,
            String artistName,
            int isFuture,
            long distributionEnd,
            long updateTime,
            int listIndex,
            int groupTourFlag,
            boolean isNewData,
            String facePictureId) {
        // A null item id is passed up because getItemId is overridden to return mTourId instead.
        super(id, null);
        this.mTourId = tourId;
        this.mTitle = title;
        this.mArtistId = artistId;
        this.mArtistName = artistName;
        this.mIsFuture = isFuture;
        this.mDistributionEnd = distributionEnd;
        this.mUpdateTime = updateTime;
        this.mListIndex = listIndex;
        this.mGroupTourFlag = groupTourFlag;
        this.mIsNewGroupData = isNewData;
        this.mFacePictureId = facePictureId;
    }

    @Override
    public String getItemId() {
        return mTourId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtistId() {
        return mArtistId;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public int getIsFuture() {
        return mIsFuture;
    }

    public long getDistributionEnd() {
        return mDistributionEnd;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public int getListIndex() {
        return mListIndex;
    }

    public void setUpdateTime(long updateTime) {
        this.mUpdateTime = updateTime;
    }

    public void setListIndex(int listIndex) {
        this.mListIndex = listIndex;
    }

    public boolean isFuture() {
        // True only for exactly 1, so 0, 2 or -1 all count as false.
        return mIsFuture == 1;
    }

    public int getGroupTourFlag() {
        return mGroupTourFlag;
    }

    public boolean isNewGroupData() {
        return mIsNewGroupData;
    }

    public String getFacePictureId() {
        return mFacePictureId;
    }
}
