/*
 * Holds one artist's name, kana reading, detail page URL and thumbnail URL. It is filled from JSON
 * by Gson or built through the constructor with a local record ID and item ID.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * アーティストモデル
 */
public class Artist extends AbstractModel {

    @SerializedName("name")
    private String mName;

    /**
     * Mapped from the "name_kana" key and stored separately from the display name.
     */
    @SerializedName("name_kana")
    private String mKana;

    @SerializedName("detail_url")
    private String mDetailUrl;

    @SerializedName("thumbnail_url")
    private String mThumbnailUrl;

    public Artist(long id,
                  String itemId,
                  String name,
                  String kana,
                  String detailUrl,
                  String thumbnailUrl) {
        super(id, itemId);
        mName = name;
        mKana = kana;
        mDetailUrl = detailUrl;
        mThumbnailUrl = thumbnailUrl;
    }

    public String getName() {
        return mName;
    }

    public String getKana() {
        return mKana;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

}
