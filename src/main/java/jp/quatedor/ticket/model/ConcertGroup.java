/*
 * Holds a concert group's cid and order number, exposes an item ID that prefers the CMS concert
 * group ID read from JSON, and renders the cid and order number as a small JSON object.
 */
package jp.quatedor.ticket.model;

import com.google.gson.annotations.SerializedName;

/**
 * コンサートグループモデル
 */
public final class ConcertGroup extends AbstractModel {

    /**
     * Set only by Gson from concert_group_id; the constructor leaves it null.
     */
    @SerializedName("concert_group_id")
    private String mCmsId;

    @SerializedName("cid")
    private String mCid;

    @SerializedName("order_no")
    private String mOrderNo;

    public ConcertGroup(long id,
                        String itemId,
                        String cid,
                        String orderNo) {

        super(id, itemId);

        mCid = cid;
        mOrderNo = orderNo;
    }

    /**
     * @return CMSのID
     */
    @Override
    public String getItemId() {
        // Falls back to the inherited item ID when no concert_group_id was read.
        return mCmsId != null ? mCmsId : super.getItemId();
    }

    public String getCid() {
        return mCid;
    }

    public String getOrderNo() {
        return mOrderNo;
    }

    @Override
    public String toString() {

        // With cid 12 and order number A1, this yields {"cid":"12","order_no":"A1"}. If either
        // value is null, the result is an empty string.
        if (mCid != null && mOrderNo != null) {
            String s = "{";
            s += "\"cid\":\"" + mCid + "\",";
            s += "\"order_no\":\"" + mOrderNo + "\"";
            s += "}";
            return s;
        } else {
            return "";
        }
    }
}
