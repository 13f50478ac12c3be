/*
 * Root of a three-level tree of Gson-mapped records: each TableA holds a list of TableB, and each
 * TableB holds a list of TableC. It can turn itself, or just its TableB list, into a JSON string,
 * and can be rebuilt from one by fromJson. The display type and order are kept as strings and
 * parsed to long only when read.
 */
package jp.quatedor.ticket.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TableA extends AbstractModel {

    @SerializedName("facility_name")
    private String mTitle;

    @SerializedName("display_type")
    private String mDisplayType;

    @SerializedName("display_order")
    private String mDisplayOrder;

    @SerializedName("facility_image")
    private String mFacilityImageUrl;

    /**
     * Read from the most_short_days key but exposed as the end date; it is a date-time string, not
     * a number.
     */
    @SerializedName("most_short_days")
    private String mEndDate;

    /** B table リスト */
    @SerializedName("facility_groups")
    private List<TableB> mTableBList;


    /**
     * コンストラクタ
     * @param id
     * @param itemId
     * @param title facility_name
     * @param displayType display_type
     * @param displayOrder display_order
     * @param facilityImageUrl facility_image
     * @param endDate most_short_days
     * @param tableBList facility_groups
     */
    public TableA(long id,
                  String itemId,
                  String title,
                  String displayType,
                  String displayOrder,
                  String facilityImageUrl,
                  String endDate,
                  List<TableB> tableBList) {
        super(id, itemId);
        this.mTitle = title;
        this.mDisplayType = displayType;
        this.mDisplayOrder = displayOrder;
        this.mFacilityImageUrl = facilityImageUrl;
        this.mEndDate = endDate;
        if (this.mEndDate == null) {
            // Fills in a fixed string only when the constructor is called; an instance made by
            // fromJson does not run this constructor, so its end date can still be null.
            this.mEndDate = "0000-00-00 00:00:00";
        }
        this.mTableBList = tableBList;
    }

    /**
     * コピーコンストラクタ
     * @param src
     */
    public TableA(TableA src) {
        // The numeric id is parsed from the source's item id, so the copy throws
        // NumberFormatException when that id is null or not a whole number, and the source's own
        // numeric id is not carried over.
        super(Long.parseLong(src.getItemId()), src.getItemId());
        this.mTitle = src.mTitle;
        this.mDisplayType = src.mDisplayType;
        this.mDisplayOrder = src.mDisplayOrder;
        this.mFacilityImageUrl = src.mFacilityImageUrl;
        this.mEndDate = src.mEndDate;
        // Only the list reference is copied, so the copy and the source share one list of TableB.
        this.mTableBList = src.mTableBList;
    }

    @Override
    public String getItemId() {
        return super.getItemId();
    }

    public String getTitle() {
        return mTitle;
    }

    public long getDisplayType() {
        // Throws NumberFormatException when the stored string is null or not a whole number; for
        // example, "3" gives 3.
        return Long.parseLong(mDisplayType);
    }

    public long getDisplayOrder() {
        return Long.parseLong(mDisplayOrder);
    }

    public String getFacilityImageUrl() {
        return mFacilityImageUrl;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public List<TableB> getTableBList() {
        return mTableBList;
    }

    public String getTableBListJson() {
        String json = "";
        try {
            // Any exception is swallowed and an empty string is returned in its place, so callers
            // cannot tell a failure from an empty result.
            json = new Gson().toJson(mTableBList);
        } catch (Exception e) {}
        return json;
    }

    /**
     * Json形式文字列に変換
     * @return json
     */
    public String toJson() {
        String json = "";
        try {
            // Writes all non-transient fields of this object, including the nested TableB and
            // TableC lists, under their SerializedName keys.
            json = new Gson().toJson(this);
        } catch (Exception e) {}
        return json;
    }

    /**
     * Json形式文字列をデシリアライズしインスタンスを生成
     * @param json
     * @return tableA
     */
    public static TableA fromJson(String json) {
        TableA tableA = null;
        try {
            // Returns null when Gson throws on malformed JSON; callers must check for null before
            // use.
            tableA = new Gson().fromJson(json, TableA.class);
        } catch (Exception e) {}
        return tableA;
    }
}
