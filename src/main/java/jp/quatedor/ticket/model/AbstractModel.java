/*
 * Base for the JSON-mapped models, holding a local record ID and the item ID that Gson fills from
 * the "id" key.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * JSON変換モデル用 抽象クラス
 */
public abstract class AbstractModel {

    /**
     * -1 is the value subclasses pass when there is no local record.
     */
    private long mId = -1L;

    @SerializedName("id")
    private String mItemId;

    protected AbstractModel(long id, String itemId) {
        mId = id;
        mItemId = itemId;
    }

    public long getRecordId() {
        return mId;
    }

    public String getItemId() {
        return mItemId;
    }
}
