/*
 * Middle level of the tree: one group that sits under a TableA and holds a list of TableC. Its
 * display type and order are parsed from strings on read, and its TableC list can be written out
 * as a JSON string.
 */
package jp.quatedor.ticket.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TableB extends AbstractModel {

    /**
     * The constructor never sets this, so it has a value only on instances that Gson fills from
     * JSON.
     */
    @SerializedName("facility_id")
    private String mFacilityId;

    @SerializedName("facility_group_name")
    private String mFacilityGroupName;

    @SerializedName("display_type")
    private String mDisplayType;

    @SerializedName("display_order")
    private String mDisplayOrder;

    /** C table リスト */
    @SerializedName("facility_group_ticket_types")
    private List<TableC> mTableCList;

    public TableB(long id,
                  String itemId,
                  String facilityGroupName,
                  String displayType,
                  String displayOrder,
                  List<TableC> tableCList) {
        super(id, itemId);
        this.mFacilityGroupName = facilityGroupName;
        this.mDisplayType = displayType;
        this.mDisplayOrder = displayOrder;
        this.mTableCList = tableCList;
    }

    @Override
    public String getItemId() {
        return super.getItemId();
    }

    public String getFacilityGroupName() {
        return mFacilityGroupName;
    }

    public long getDisplayType() {
        // Parses on each call and throws NumberFormatException on null or non-numeric text.
        return Long.parseLong(mDisplayType);
    }

    public long getDisplayOrder() {
        return Long.parseLong(mDisplayOrder);
    }

    public List<TableC> getTableCList() {
        return mTableCList;
    }

    public String getTableCListJson() {
        String json = "";
        try {
            // Yields an empty string if Gson throws, which callers will see the same as no output.
            json = new Gson().toJson(mTableCList);
        } catch (Exception e) {}
        return json;
    }
}
