/*
 * Holds a record that one ticket was viewed: the tkid, kept both as the item id and as its own
 * field, and the time of the view as a long.
 */
package jp.quatedor.ticket.model;

public class ViewedTicketInfo extends AbstractModel {

    private String mTicketId;

    private long mTime;

    public ViewedTicketInfo(
            long id,
            String tkid,
            long time) {
        super(id, tkid);
        this.mTicketId = tkid;
        this.mTime = time;
    }

    public String getTicketId() {
        return mTicketId;
    }

    public long getTime() {
        return mTime;
    }
}
