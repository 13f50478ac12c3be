/*
 * Holds a record of one ticket being used: the ticket id, consumed and cancelled times, a position
 * given by latitude and longitude, and a manual flag. The flag comes in as an int, is kept as a
 * boolean, and is returned as either form.
 */
package jp.quatedor.ticket.model;

public class UsedTicketInfo extends AbstractModel {

    private String mTicketId;

    private long mConsumedAt;

    private long mCancelledAt;

    /**
     * Starts at zero and changes only through its setter; mLongitude works the same way.
     */
    private double mLatitude = 0f;

    private double mLongitude = 0f;

    private boolean mIsManualed = false;

    public UsedTicketInfo(
            long id,
            String tkid,
            long consumedAt,
            long cancelledAt,
            int isManualed) {
        super(id, tkid);
        this.mTicketId = tkid;
        this.mConsumedAt = consumedAt;
        this.mCancelledAt = cancelledAt;
        // Only 1 sets the flag; any other value, such as 0 or 2, clears it.
        if(isManualed == 1) {
            mIsManualed = true;
        } else {
            mIsManualed = false;
        }
    }

    public String getTicketId() {
        return mTicketId;
    }

    public long getConsumedAt() {
        return mConsumedAt;
    }

    public void setConsumedAt(long consumedAt) {
        this.mConsumedAt = consumedAt;
    }

    public long getCancelledAt() {
        return mCancelledAt;
    }

    public void setCancelledAt(long cancelledAt) {
        this.mCancelledAt = cancelledAt;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public boolean isManualed() {
        return mIsManualed;
    }

    /**
     * Gives back 1 or 0, so an input of 2 given to the constructor comes back here as 0, not 2.
     */
    public int getManualed() {
        if(mIsManualed) {
            return 1;
        } else {
            return 0;
        }
    }
}
