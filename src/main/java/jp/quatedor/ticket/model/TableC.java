/*
 * Leaf level of the tree: one ticket type with a name, display settings, a start and end value, a
 * list of tkid strings and a ticket count. Most numbers are stored as strings and parsed to long
 * when read, and the tkid list can be written out as JSON.
 */
package jp.quatedor.ticket.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TableC extends AbstractModel {

    /**
     * The constructor never sets this, so it is filled only when Gson builds the object from JSON.
     */
    @SerializedName("facility_group_id")
    private String mFacilityGroupId;

    @SerializedName("ticket_type_name")
    private String mName;

    @SerializedName("display_type")
    private String mDisplayType;

    @SerializedName("display_order")
    private String mDisplayOrder;

    @SerializedName("concert_start_date")
    private String mConcertStartDate;

    @SerializedName("concert_end_date")
    private String mConcertEndDate;

    /**
     * The JSON key is singular, but it holds an array of strings.
     */
    @SerializedName("tkid")
    private List<String> mTkidList;

    @SerializedName("ticket_count")
    private long mTicketCount;

    public TableC(long id,
                  String itemId,
                  String name,
                  String displayType,
                  String displayOrder,
                  String concertStartDate,
                  String concertEndDate,
                  List<String> tkidList,
                  long ticketCount) {
        super(id, itemId);
        this.mName = name;
        this.mDisplayType = displayType;
        this.mDisplayOrder = displayOrder;
        this.mConcertStartDate = concertStartDate;
        this.mConcertEndDate = concertEndDate;
        this.mTkidList = tkidList;
        this.mTicketCount = ticketCount;
    }

    @Override
    public String getItemId() {
        return super.getItemId();
    }

    public String getName() {
        return mName;
    }

    public long getDisplayType() {
        return Long.parseLong(mDisplayType);
    }

    public long getDisplayOrder() {
        return Long.parseLong(mDisplayOrder);
    }

    public long getConcertStartDate() {
        // Expects the stored text to be a whole number, such as a time value in digits; a date
        // written in another form, or null, throws NumberFormatException.
        return Long.parseLong(mConcertStartDate);
    }

    public long getConcertEndDate() {
        return Long.parseLong(mConcertEndDate);
    }

    public List<String> getTkidList() {
        return mTkidList;
    }

    public String getTkidListJson() {
        String json = "";
        try {
            // Serializes only the tkid list; an empty string stands for a failed conversion.
            json = new Gson().toJson(mTkidList);
        } catch (Exception e) {}
        return json;
    }

    /**
     * A plain long, so a missing ticket_count in JSON leaves it at 0.
     */
    public long getTicketCount() {
        return mTicketCount;
    }
}
