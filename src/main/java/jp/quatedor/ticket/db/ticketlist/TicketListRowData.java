/*
 * Holds one display row of the ticket list: every field is private with a getter and no setter, so
 * a row is fixed once built. One constructor takes raw columns and turns the start and end
 * timestamps into strings through Concert helpers up front, so the date getters only return stored
 * text. The other constructor wraps a TableA, TableB and TableC with the group top and last flags
 * and leaves every other field at its Java default.
 */
package jp.quatedor.ticket.db.ticketlist;

import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.TableC;

public final class TicketListRowData {

    /**
     * Set only by the first constructor; rows built from tables report 0.
     */
    private long mRecordId;

    private String mCid;
    private String mOrderNo;
    private String mThumbnailUrl;
    private String mDate;
    private String mEndDate;
    private String mYear;
    private String mEndYear;
    private String mArtist;
    private String mTour;
    private String mPlace;
    private int mTicketCount;
    private boolean mCanDistribute;
    private boolean mIsDistributing;
    private String mDateRibbonString;
    private boolean mHasNewTicket;
    private boolean mHasConsumedTicket;
    private boolean mIsStampTicket;
    private boolean mIsGroupTicket;
    private boolean mIsGroupTopTicket;
    private boolean mIsGroupLastTicket;
    private boolean mIsFlexibleExpirationDate;
    private TableA mTableA;
    private TableB mTableB;
    private TableC mTableC;
    private String mStartTime;
    private boolean mIsToday;
    private long mConcertGroupEndDate;
    private int mType; //5:スワイプチケット
    private boolean mIsNewMemocolle;
    private String mPrivilegeUrlLc;
    private String mPrivilegeUrlLcGacha;

    public TicketListRowData (long recordId, String cid, String orderNo, String thumbnailUrl, long date, long endDate,
                              String artist, String tour, String place, int ticketCount,
                              boolean canDistribute, boolean isDistributing, boolean hasNewTicket, boolean hasConsumedTicket,
                              boolean isStampTicket, boolean isGroupTicket, boolean isGroupTopTicket, boolean isGroupLastTicket,
                              boolean isFlexibleExpire, String starteTime, boolean isToday, long concertGroupEndDate, int type,
                              boolean isNewMemocolle, String privilegeUrlLc, String privilegeUrlLcGacha) {
        mRecordId = recordId;

        mCid = cid;
        mOrderNo = orderNo;
        mThumbnailUrl = thumbnailUrl;
        // Both date strings come from the pair of start and end timestamps, while each year string
        // is taken from a single timestamp.
        mDate = Concert.getStartDateString(date, endDate);
        mEndDate = Concert.getEndDateString(date, endDate);
        mYear = Concert.getDateYearString(date);
        mEndYear = Concert.getDateYearString(endDate);
        mArtist = artist;
        mTour = tour;
        mPlace = place;
        mTicketCount = ticketCount;
        mCanDistribute = canDistribute;
        mIsDistributing = isDistributing;
        // Computed once here from the same two timestamps, not on each call to
        // getDateRibbonString.
        mDateRibbonString = Concert.getDayIntervalStringSinceToday(date, endDate);
        mHasNewTicket = hasNewTicket;
        mHasConsumedTicket = hasConsumedTicket;
        mIsStampTicket = isStampTicket;
        mIsGroupTicket = isGroupTicket;
        mIsGroupTopTicket = isGroupTopTicket;
        mIsGroupLastTicket = isGroupLastTicket;
        mIsFlexibleExpirationDate = isFlexibleExpire;
        // The table references stay null on this path; only the second constructor fills them, so
        // callers reading getTableA must expect null for rows built from columns.
        mTableA = null;
        mTableB = null;
        mTableC = null;
        mStartTime = starteTime;
        mIsToday = isToday;
        mConcertGroupEndDate = concertGroupEndDate;
        mType = type;
        mIsNewMemocolle = isNewMemocolle;
        mPrivilegeUrlLc = privilegeUrlLc;
        mPrivilegeUrlLcGacha = privilegeUrlLcGacha;
    }

    /**
     * Leaves every field not listed at its default, so for such a row getCid and getDate return
     * null, getTicketCount and getType return 0, and isSwipeTicket, isFaceQRTicket and
     * isNewQRTicket all return false.
     */
    public TicketListRowData(TableA tableA, TableB tableB, TableC tableC, boolean isGroupTopTicket, boolean isGroupLastTicket) {
        mTableA = tableA;
        mTableB = tableB;
        mTableC = tableC;
        mIsGroupTopTicket = isGroupTopTicket;
        mIsGroupLastTicket = isGroupLastTicket;
    }

    public long getRecordId() { return mRecordId; }

    public String getCid() { return mCid; }

    public String getOrderNo() { return mOrderNo; }

    public String getThumbnailUrl() { return mThumbnailUrl; }

    public String getDate() { return mDate; }

    public String getEndDate() { return mEndDate; }

    public String getYear(){ return mYear; }

    /**
     * Returns the end year only when an end date string is present; for a row made by the table
     * constructor mEndDate is null, so the result is the empty string rather than null.
     */
    public String getEndYear() {
        if (mEndDate != "" && mEndDate != null){
            return mEndYear;
        }
        else return "";
    }

    public String getArtistName(){ return mArtist; }

    public String getTourName(){ return mTour; }

    public String getPlace(){ return mPlace; }

    public int getTicketCount() { return mTicketCount; }

    public boolean canDistribute() { return mCanDistribute; }

    public boolean isDistributing() { return mIsDistributing; }

    public String getDateRibbonString() { return mDateRibbonString; }

    public boolean hasNewTicket() { return mHasNewTicket; }

    public boolean hasConsumedTicket() { return mHasConsumedTicket; }

    public boolean isStampTicket() { return mIsStampTicket; }

    public boolean isConcertGroupTicket() { return mIsGroupTicket; }

    public boolean isConcertGroupTopTicket() { return mIsGroupTopTicket; }

    public boolean isConcertGroupLastTicket() { return mIsGroupLastTicket; }

    public boolean isFlexibleExpirationDate() { return mIsFlexibleExpirationDate; }

    public TableA getTableA() { return mTableA; }

    public TableB getTableB() { return mTableB; }

    public TableC getTableC() { return mTableC; }

    public String getStartTime() { return mStartTime; }

    public boolean isToday(){ return mIsToday;}

    /**
     * Returned as the raw long passed in, unlike the start and end dates, which are kept only as
     * formatted strings.
     */
    public long getConcertGroupEndDate(){
        return mConcertGroupEndDate;
    }

    public int getType(){return mType;}

    /**
     * The three type checks compare the same mType value, so at most one of isSwipeTicket,
     * isFaceQRTicket and isNewQRTicket is true; a type of 2 answers true only to isNewQRTicket.
     */
    public boolean isSwipeTicket(){
        return mType == 5;
    }

    public boolean isFaceQRTicket(){
        return mType == 6;
    }

    public boolean isNewMemocolle() { return mIsNewMemocolle; }

    public String getPrivilegeUrlLc(){
        return mPrivilegeUrlLc;
    }

    public String getPrivilegeUrlLcGacha(){
        return mPrivilegeUrlLcGacha;
    }

    public boolean isNewQRTicket(){
        return mType == 2;
    }
}
