/*
 * Holds a TableA list read from the facilities_inbound key for one group ticket and converts it to
 * and from JSON with Gson. The parser returns null when parsing fails or the key is absent.
 */
package jp.quatedor.ticket.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * グループチケットモデル
 */
public class GroupTicketsInbound extends AbstractModel {

    /**
     * Unlike GroupTickets, this class maps only the inbound key, into its single list.
     */
    @SerializedName("facilities_inbound")
    private List<TableA> mTableAList;

    public GroupTicketsInbound(String itemId, List<TableA> tableAList) {
        // The item ID must be numeric for Long.parseLong, or construction throws.
        super(Long.parseLong(itemId), itemId);
        mTableAList = tableAList;
    }

    public GroupTicketsInbound(GroupTicketsInbound groupTickets) {
        super(Long.parseLong(groupTickets.getItemId()), groupTickets.getItemId());
        mTableAList = groupTickets.getTableAList();
    }

    public String getItemId() {
        return super.getItemId();
    }

    public List<TableA> getTableAList() {
        return mTableAList;
    }

    public String getTableAListJson() {
        String ret = "";
        try {
            // Any serialization exception yields an empty string.
            ret += new Gson().toJson(this);
        } catch(Exception ignored) {

        }
        return ret;
    }

    public static List<TableA> createTableAListFromJson (String json) {
        GroupTicketsInbound groupTickets = null;
        try {
            groupTickets=new Gson().fromJson(json, GroupTicketsInbound.class);
        } catch(Exception ignored) {

        }

        return groupTickets != null ? groupTickets.getTableAList() : null;
    }
}
