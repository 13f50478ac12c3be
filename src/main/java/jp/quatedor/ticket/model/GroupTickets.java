/*
 * Carries the facilities and facilities_inbound TableA lists for one group ticket and converts the
 * whole object to and from JSON with Gson. The static helpers parse a JSON string and return one
 * of the two lists. They return null when parsing fails or the key is absent.
 */
package jp.quatedor.ticket.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * グループチケットモデル
 */
public final class GroupTickets extends AbstractModel {

    @SerializedName("facilities")
    private List<TableA> mTableAList;

    @SerializedName("facilities_inbound")
    private List<TableA> mTableAListInbound;

    public GroupTickets(String itemId, List<TableA> tableAList, List<TableA> tableAListInbound) {
        // Long.parseLong needs a numeric item ID; a null or non-numeric value throws
        // NumberFormatException.
        super(Long.parseLong(itemId), itemId);
        mTableAList = tableAList;
        mTableAListInbound = tableAListInbound;
    }

    public GroupTickets(GroupTickets groupTickets) {
        super(Long.parseLong(groupTickets.getItemId()), groupTickets.getItemId());
        // The copy shares the source's list objects rather than duplicating them.
        mTableAList = groupTickets.getTableAList();
        mTableAListInbound = groupTickets.getTableAListInbound();
    }

    public String getItemId() {
        return super.getItemId();
    }

    public List<TableA> getTableAList() {
        return mTableAList;
    }
    public List<TableA> getTableAListInbound() {
        return mTableAListInbound;
    }

    public String getTableAListJson() {
        String ret = "";
        try {
            // Serializes the whole object, not only the lists; any exception leaves an empty
            // string.
            ret += new Gson().toJson(this);
        } catch(Exception ignored) {

        }
        return ret;
    }

    public static List<TableA> createTableAListFromJson (String json) {
        GroupTickets groupTickets = null;
        try {
            // Parse failures are swallowed, so malformed JSON and a missing facilities key both
            // lead to a null return.
            groupTickets=new Gson().fromJson(json, GroupTickets.class);
        } catch(Exception ignored) {

        }

        return groupTickets != null ? groupTickets.getTableAList() : null;
    }

    public static List<TableA> createTableAListInboundFromJson (String json) {
        GroupTickets groupTickets = null;
        try {
            groupTickets=new Gson().fromJson(json, GroupTickets.class);
        } catch(Exception ignored) {

        }

        return groupTickets != null ? groupTickets.getTableAListInbound() : null;
    }
}
