/*
 * Describes a banner by its image URL, link URL, link type and artist ID, and reports whether the
 * link should open in the internal browser.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * バナーモデル
 */
public class Banner extends AbstractModel {

    /**
     * Link type value that marks an internal-browser link; any other value, including null, counts
     * as not internal.
     */
    private static final String LINK_TYPE_INTERNAL = "1";

    @SerializedName("image_url")
    private String mImageUrl;

    @SerializedName("link_url")
    private String mLinkUrl;

    @SerializedName("link_type")
    private String mLinkType;

    @SerializedName("artist_id")
    private String mArtistId;

    public Banner(long id,
                  String itemId,
                  String imageUrl,
                  String linkUrl,
                  String linkType,
                  String artistId) {
        super(id, itemId);
        mImageUrl = imageUrl;
        mLinkUrl = linkUrl;
        mLinkType = linkType;
        mArtistId = artistId;
    }

    public String getArtistId() {
        return mArtistId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getLinkType() {
        return mLinkType;
    }

    public boolean isInternalBrowserType() {
        // Calling equals on the constant means a null link type returns false instead of throwing.
        return LINK_TYPE_INTERNAL.equals(mLinkType);
    }

}
