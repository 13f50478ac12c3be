/*
 * Holds one ticket as received from the server (Gson fills fields by the SerializedName keys) or
 * as rebuilt from a local database row through the long constructor, and turns its raw int and
 * boolean flags into yes/no answers that decide whether the ticket may be stamped, distributed,
 * transferred or shown with a user image. Most predicates build on isEnable, which combines
 * distribution status, mKenriFlag, trade return and mirror status. A few methods read shared state
 * outside the object: the device's stored tguard id and vaccine status from PreferenceHelper, and
 * concert or sibling-ticket rows from tables chosen by LanguageUltility.isJa().
 */
package jp.quatedor.ticket.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * Every field has a default ("" or 0, except mQrData which is null), so an object built by the
 * no-argument constructor holds those values until Gson or a setter overwrites them.
 */
public class Ticket extends AbstractModel {

    /**
     * Result of getTradingState. The trade-return flag gives DOING before the trade-selected flag
     * is looked at, so a ticket with both flags set reports DOING.
     */
    public enum TradingState {
        PREPARATION,
        DOING,
        NONE
    };

    /**
     * Result of getUserImageType, where later checks can overwrite an earlier choice, so the order
     * of checks there decides which value wins.
     */
    public enum ImageType {
        NONE,
        ORIGINAL,
        APPLICANT_SILHOUETTE,
        APPLICANT
    }

    /**
     * Values compared against mFriendTicketTransferStatus; in this class only TRANSFERRING is
     * tested, by isTicketGroupTransferring and isTicketGroupTransferEnabled.
     */
    public static final int STATUS_TICKET_GROUP_TRANSFER_NONE = 0;
    public static final int STATUS_TICKET_GROUP_TRANSFERRING = 1;
    public static final int STATUS_TICKET_GROUP_TRANSFERRED = 2;

    /**
     * Values of mDistributionStatus. DISTRIBUTED is split further by mKenriFlag: 0 means sent
     * (isSentTicket), 1 means received (isReceivedTicket).
     */
    public static final int STATE_DISTRIBUTE_NONE = 0;
    public static final int STATE_DISTRIBUTING = 1;
    public static final int STATE_DISTRIBUTED = 2;

    /**
     * The numeric order differs from the name order: 110, 120 and 130 lie between AUCTION_LEVEL_1
     * and AUCTION_LEVEL_2, and 310 lies between AUCTION_LEVEL_3 and AUCTION_LEVEL_4. Range checks
     * use the numbers, so canDistribute's "<= AUCTION_LEVEL_2" admits 0, 100, 110, 120, 130 and
     * 200, and getUserImageType's 300..500 range includes 310.
     */
    public static final int AUCTION_LEVEL_NONE = 0;
    public static final int AUCTION_LEVEL_1 = 100;
    public static final int AUCTION_LEVEL_2 = 200;
    public static final int AUCTION_LEVEL_3 = 300;
    public static final int AUCTION_LEVEL_110 = 110;
    public static final int AUCTION_LEVEL_120 = 120;
    public static final int AUCTION_LEVEL_130 = 130;
    public static final int AUCTION_LEVEL_310 = 310;
    public static final int AUCTION_LEVEL_4 = 400;
    public static final int AUCTION_LEVEL_5 = 500;

    /**
     * The only two values setStamped writes into mStatus. Any other value from the server makes
     * both isStamped and canStamp false.
     */
    private static final int CONSUMPTION_STATUS_NOT_STAMPED = 0;
    private static final int CONSUMPTION_STATUS_STAMPED = 1;

    @SerializedName("tkid")
    private String mTicketId = "";
    @SerializedName("cid")
    private String mCId = "";
    @SerializedName("tguard_id")
    private String mTguardId = "";
    @SerializedName("username")
    private String mUserName = "";
    @SerializedName("ownername")
    private String mOwnerName = "";
    @SerializedName("seat")
    private String mSeat = "";
    @SerializedName("guidance")
    private String mGuidance = "";
    /**
     * Consumption status; read by isStamped, canStamp and getUserImageType.
     */
    @SerializedName("consumption_status")
    private int mStatus = 0;
    @SerializedName("auction_level")
    private int mAuctionLevel = 0;
    @SerializedName("branch_no")
    private int mBranchNo = 0;
    @SerializedName("order_no")
    private String mOrderNo = "";
    /**
     * Read only in isSentTicket and isReceivedTicket, where 0 and 1 split a distributed ticket.
     */
    @SerializedName("kenri_flg")
    private int mKenriFlag = 0;
    @SerializedName("checks_app_image")
    private int mChecksAppImage = 0;
    @SerializedName("distribution_enabled")
    private int mDistributionEnabled = 0;
    /**
     * Kept and returned as given; no method here compares it with the current time.
     */
    @SerializedName("ticket_distributions_expiredAt")
    private long mDistributionExpiredAt = 0;
    @SerializedName("ticket_distributions_sessionId")
    private String mDistributionSessionId = "";
    @SerializedName("ticket_distributions_status")
    private int mDistributionStatus = 0;
    @SerializedName("ticket_distributions_type")
    private int mDistributionType = 0;
    @SerializedName("is_simultaneous_entering")
    private int mIsSimultaneousEntering = 0;

    /**
     * Server-side background URL; needBgUpdate compares it with mBgLocalUrl.
     */
    @SerializedName("ticketbg_url")
    private String mBgUrl = "";
    /**
     * Has no SerializedName; within this class it is set only by the long constructor.
     * needBgUpdate calls equals on it, so it must not be null.
     */
    private String mBgLocalUrl = "";

    @SerializedName("ticketbg_updated_at")
    private long mBgUpdatedAt = 0;
    /**
     * Local copy of the background timestamp; set by the constructor and raised to mBgUpdatedAt by
     * setImageUpdated.
     */
    private long mBgLocalUpdatedAt = 0;

    @SerializedName("is_new")
    private int mIsNew = 0;
    @SerializedName("is_trade_selected")
    private int mTradeSelected = 0;
    @SerializedName("applicant_tguard_id")
    private String mApplicantTguardId = "";
    @SerializedName("is_ticket_appli_login")
    private int mTicketAppliLogin = 0;
    @SerializedName("is_trading")
    private int mTrading = 0;
    @SerializedName("is_trade_return")
    private int mTradeReturn = 0;
    @SerializedName("trade_group_id")
    private int mTradeGroupId = 0;

    /**
     * setConsumedAt divides positive input by 1000 before storing it here, while the constructor
     * stores its argument unchanged.
     */
    @SerializedName("consumed_at")
    private long mConsumedAt = 0;

    @SerializedName("is_flexible_expiration_date")
    private int mIsFlexibleExpirationDate = 0;
    @SerializedName("concert_validity_start_date")
    private long mConcertValidityStartDate = 0;
    @SerializedName("concert_validity_end_date")
    private long mConcertValidityEndDate = 0;
    @SerializedName("offline_validity_start_date")
    private long mOfflineValidityStartDate = 0;
    @SerializedName("offline_validity_end_date")
    private long mOfflineValidityEndDate = 0;

    @SerializedName("phone_number")
    private String mPhoneNumber = "";
    @SerializedName("seat_type_title")
    private String mSeatTypeTitle = "";
    @SerializedName("seat_type_detail")
    private String mSeatTypeDetail = "";
    @SerializedName("gate")
    private String mGate = "";
    @SerializedName("friend_ticket_transfer_status")
    private int mFriendTicketTransferStatus = 0;
    @SerializedName("friend_ticket_transfer_enabled")
    private int mFriendTicketTransferEnabled = 0;

    @SerializedName("seat_type")
    private String mSeatType = "";
    @SerializedName("floor")
    private String mFloor = "";
    @SerializedName("block")
    private String mBlock = "";
    @SerializedName("tx_info_detail_copy")
    private String mTxInfoDetailCopy = "";
    @SerializedName("tokutei_kogyo_flg")
    private boolean mTokuteiKougyoFlg = false;
    @SerializedName("tx_info_detail_main")
    private String mTxInfoDetailMain = "";
    @SerializedName("price")
    private int mPrice = 0;
    @SerializedName("playguide")
    private String mPlayGuide = "";

    @SerializedName("mirror_status")
    private int mMirrorStatus = 0;

    @SerializedName("is_trade_open")
    private int mIsTradeOpen = 0;
    @SerializedName("is_trade_target")
    private int mIsTradeTarget = 0;

    @SerializedName("qr_code")
    private String mQRCode = "";

    @SerializedName("vaccine_check_flag")
    private boolean mVaccineCheckFlag = false;

    @SerializedName("trader_id")
    private String mTraderId = "";

    /**
     * The only String field that defaults to null rather than "", so callers of getQrData must
     * handle null.
     */
    @SerializedName("qr_data")
    private String mQrData = null;

    @SerializedName("is_different_seat_type")
    private boolean mIsDifferentSeatType = false;

    /**
     * No-argument constructor for Gson; record id -1L, with the other fields left at their
     * defaults until deserialization.
     */
    public Ticket() {
        super(-1L, null);
    }

    /**
     * Arguments are positional and map one-to-one onto the fields in declaration order. The copy
     * constructor passes them in the same order, so adding or moving a field means changing this
     * signature, the copy constructor and every caller together.
     */
    public Ticket(long recordId, String itemId, String cId, String mTguardId, String userName,
            String ownerName, String seat, String guidance, int status, int auctionLevel,
            int branchNo, String orderNo, int kenriFlag, int checksAppImage,
            int mDistributionEnabled,
            long mDistributionExpiredAt, String mDistributionSessionId,
            int mDistributionStatus, int mDistributionType,
            int mIsSimultaneousEntering, String bgUrl, String bgLocalUrl, long bgUpdatedAt,
            long bgLocalUpdatedAt, int isNew,
            int mTradeSelected, String mApplicantTguardId, int mTicketAppliLogin,
            int mTrading, int mTradeReturn, int mTradeGroupId, long mConsumedAt
            , int mIsFlexibleExpirationDate
            , long concertValidityStartDate, long concertValidityEndDate
            , long offlineValidityStartDate, long offlineValidityEndDate
            , String phonenumber, String seatTypeTitle, String seatTypeDetail, String gate,
            int friendTicketTransferStatus, int friendTicketTransferEnabled,
            String seatType, String floor, String block,
            String txInfoDetailCopy, boolean tokuteiKougyoFlg, String txInfoDetailMain, int price,
            String playGuide,
            int mirrorStatus
            , int isTradeOpen, int isTradeTarget
            , String qrCode, boolean vaccineCheckFlag, String traderId, String qrData
            , boolean isDifferentSeatType) {
        // The second argument to AbstractModel is always null from this class; the ticket id is
        // kept in mTicketId and returned through getItemId.
        super(recordId, null);

        mTicketId = itemId;
        mCId = cId;
        this.mTguardId = mTguardId;
        mUserName = userName;
        mOwnerName = ownerName;
        mSeat = seat;
        mGuidance = guidance;
        mStatus = status;
        mAuctionLevel = auctionLevel;
        mBranchNo = branchNo;
        mOrderNo = orderNo;
        mKenriFlag = kenriFlag;
        mChecksAppImage = checksAppImage;
        this.mDistributionEnabled = mDistributionEnabled;
        this.mDistributionExpiredAt = mDistributionExpiredAt;
        this.mDistributionSessionId = mDistributionSessionId;
        this.mDistributionStatus = mDistributionStatus;
        this.mDistributionType = mDistributionType;
        this.mIsSimultaneousEntering = mIsSimultaneousEntering;
        mBgUrl = bgUrl;
        mBgLocalUrl = bgLocalUrl;
        mBgUpdatedAt = bgUpdatedAt;
        mBgLocalUpdatedAt = bgLocalUpdatedAt;
        mIsNew = isNew;
        this.mTradeSelected = mTradeSelected;
        this.mApplicantTguardId = mApplicantTguardId;
        this.mTicketAppliLogin = mTicketAppliLogin;
        this.mTrading = mTrading;
        this.mTradeReturn = mTradeReturn;
        this.mTradeGroupId = mTradeGroupId;
        this.mConsumedAt = mConsumedAt;
        this.mIsFlexibleExpirationDate = mIsFlexibleExpirationDate;
        this.mConcertValidityStartDate = concertValidityStartDate;
        this.mConcertValidityEndDate = concertValidityEndDate;
        this.mOfflineValidityStartDate = offlineValidityStartDate;
        this.mOfflineValidityEndDate = offlineValidityEndDate;
        this.mPhoneNumber = phonenumber;
        this.mSeatTypeTitle = seatTypeTitle;
        this.mSeatTypeDetail = seatTypeDetail;
        this.mGate = gate;
        this.mFriendTicketTransferStatus = friendTicketTransferStatus;
        this.mFriendTicketTransferEnabled = friendTicketTransferEnabled;
        this.mSeatType = seatType;
        this.mFloor = floor;
        this.mBlock = block;
        this.mTxInfoDetailCopy = txInfoDetailCopy;
        this.mTokuteiKougyoFlg = tokuteiKougyoFlg;
        this.mTxInfoDetailMain = txInfoDetailMain;
        this.mPrice = price;
        this.mPlayGuide = playGuide;
        this.mMirrorStatus = mirrorStatus;
        this.mIsTradeOpen = isTradeOpen;
        this.mIsTradeTarget = isTradeTarget;
        this.mQRCode = qrCode;
        this.mVaccineCheckFlag = vaccineCheckFlag;
        this.mTraderId = traderId;
        this.mQrData = qrData;
        this.mIsDifferentSeatType = isDifferentSeatType;
    }

    /**
     * Field-by-field copy through the long constructor. String references are shared, which is
     * harmless because strings are immutable. The record id comes from getRecordId and the ticket
     * id from getItemId, which returns mTicketId.
     */
    public Ticket(Ticket other) {
        this(other.getRecordId(), other.getItemId(), other.mCId, other.mTguardId, other.mUserName,
                other.mOwnerName,
                other.mSeat, other.mGuidance, other.mStatus,
                other.mAuctionLevel, other.mBranchNo, other.mOrderNo, other.mKenriFlag,
                other.mChecksAppImage, other.mDistributionEnabled, other.mDistributionExpiredAt,
                other.mDistributionSessionId, other.mDistributionStatus,
                other.mDistributionType, other.mIsSimultaneousEntering, other.mBgUrl,
                other.mBgLocalUrl, other.mBgUpdatedAt, other.mBgLocalUpdatedAt, other.mIsNew,
                other.mTradeSelected, other.mApplicantTguardId, other.mTicketAppliLogin,
                other.mTrading, other.mTradeReturn, other.mTradeGroupId, other.mConsumedAt,
                other.mIsFlexibleExpirationDate, other.mConcertValidityStartDate,
                other.mConcertValidityEndDate, other.mOfflineValidityStartDate,
                other.mOfflineValidityEndDate, other.mPhoneNumber, other.mSeatTypeTitle,
                other.mSeatTypeDetail, other.mGate,
                other.mFriendTicketTransferStatus, other.mFriendTicketTransferEnabled
                , other.mSeatType, other.mFloor, other.mBlock,
                other.mTxInfoDetailCopy, other.mTokuteiKougyoFlg, other.mTxInfoDetailMain,
                other.mPrice, other.mPlayGuide,
                other.mMirrorStatus
                , other.mIsTradeOpen, other.mIsTradeTarget
                , other.mQRCode, other.mVaccineCheckFlag, other.mTraderId, other.mQrData
                , other.mIsDifferentSeatType);
    }

    /**
     * Overrides the base getter to return mTicketId, so getItemId and getTicketId always give the
     * same value.
     */
    @Override
    public String getItemId() {
        return mTicketId;
    }

    public String getTicketId() {
        return mTicketId;
    }

    public String getCId() {
        return mCId;
    }

    public String getTguardId() {
        return mTguardId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public String getSeat() {
        return mSeat;
    }

    public String getGuidance() {
        return mGuidance;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getAuctionLevel() {
        return mAuctionLevel;
    }

    public int getBranchNo() {
        return mBranchNo;
    }

    public String getOrderNo() {
        return mOrderNo;
    }

    public int getKenriFlag() {
        return mKenriFlag;
    }

    public int getDistributionEnabled() {
        return mDistributionEnabled;
    }

    public long getDistributionExpiredAt() {
        return mDistributionExpiredAt;
    }

    public String getDistributionSessionId() {
        return mDistributionSessionId;
    }

    public int getDistributionStatus() {
        return mDistributionStatus;
    }

    public int getDistributionType() {
        return mDistributionType;
    }

    public int getSimultaneousEntering() {
        return mIsSimultaneousEntering;
    }

    public int getChecksAppImage() {
        return mChecksAppImage;
    }

    /**
     * Any non-zero value counts as true, unlike getIsNew, which needs exactly 1.
     */
    public boolean isChecksAppImage() {
        return mChecksAppImage != 0;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public String getBgLocalUrl() {
        return mBgLocalUrl;
    }

    public long getBgUpdatedAt() {
        return mBgUpdatedAt;
    }

    public long getBgLocalUpdatedAt() {
        return mBgLocalUpdatedAt;
    }

    /**
     * True when the URLs differ or the local timestamp is older. For example, with equal URLs,
     * server time 200 and local time 150 it returns true; after setImageUpdated the local time is
     * 200 and it returns false.
     */
    public boolean needBgUpdate() {
        return !mBgLocalUrl.equals(mBgUrl) || (mBgLocalUpdatedAt < mBgUpdatedAt);
    }

    /**
     * Copies only the timestamp; mBgLocalUrl is not changed, so the URL half of needBgUpdate is
     * unaffected.
     */
    public void setImageUpdated() {
        mBgLocalUpdatedAt = mBgUpdatedAt;
    }

    /**
     * True only for exactly 1; 2 or any other non-zero value gives false.
     */
    public boolean getIsNew() {
        return mIsNew == 1;
    }

    /**
     * Decides whether the ticket may be distributed. For AUCTION_LEVEL_310 it first works out
     * isPair from the stamp state of the other tickets in the same cid and order number, read from
     * the local database. The final check then requires distribution enabled, isEnable, not a
     * received ticket, and an allowed auction level.
     */
    public boolean canDistribute() {
        // Stays false for every level except 310, so the "&& isPair" part of the final check
        // matters only for 310.
        boolean isPair = false;
        if (mAuctionLevel == AUCTION_LEVEL_310) {
            // Branch 0 case: all tickets of the same cid and order are loaded. Pairing needs at
            // least one stamped branch-0 ticket and at least one stamped ticket with a non-zero
            // branch. This ticket is itself in that list, so its own stamp state counts.
            if (getBranchNo() == 0) {
                List<Ticket> tickets;
                // The Japanese-language setting reads from TicketTable and any other setting from
                // TicketInboundTable, matching the table split in getConcert.
                if (LanguageUltility.isJa()) {
                    tickets = new TicketTable().getByCidAndOrderNo(
                            TicketApplication.getInstance().getApplicationContext(), getCId(),
                            getOrderNo());
                } else {
                    tickets = new TicketInboundTable().getByCidAndOrderNo(
                            TicketApplication.getInstance().getApplicationContext(), getCId(),
                            getOrderNo());
                }
                if (tickets != null && tickets.size() > 0) {
                    boolean isEndTicketStamped = false;
                    boolean isLinkedTicketStamped = false;
                    for (Ticket ticket : tickets) {
                        if (ticket.isStamped()) {
                            if (ticket.getBranchNo() == 0) {
                                isEndTicketStamped = true;
                            } else {
                                isLinkedTicketStamped = true;
                            }
                        }
                    }
                    if (isEndTicketStamped && isLinkedTicketStamped) {
                        isPair = true;
                    }
                }
            } else {
                // Non-zero branch case: loads the branch 0 tickets of the same cid and order from
                // TicketTable. Pairing needs this ticket stamped and the first returned row
                // stamped. An empty or null result leaves isPair false.
                List<Ticket> tickets = new TicketTable().getByCidAndOrderNoAndBranchNo(
                        TicketApplication.getInstance().getApplicationContext(), getCId(),
                        getOrderNo(), 0);
                if (tickets != null && tickets.size() > 0) {
                    Ticket ticket = tickets.get(0);
                    if (isStamped()) {
                        isPair = ticket.isStamped();
                    }
                }
            }
        }
        // Example: level 130, distribution enabled 1, status NONE, mKenriFlag 0, no trade return
        // and mirror status 0 gives true. The same ticket at level 400 or 500 gives false, and at
        // 310 it gives true only if isPair was set above.
        if (mDistributionEnabled == 1 && isEnable() && !isReceivedTicket() && (
                mAuctionLevel <= AUCTION_LEVEL_2 || mAuctionLevel == AUCTION_LEVEL_3
                        || (mAuctionLevel == AUCTION_LEVEL_310 && isPair))) {
            return true;
        }
        return false;
    }

    /**
     * Common gate for stamping, distribution and vaccine stamping. It is false while distributing,
     * after sending, on trade return, or when mirrored.
     */
    public boolean isEnable() {
        return !isDistributing() && !isSentTicket() && !isTradeReturn() && !isMirror();
    }

    public boolean isDistributing() {
        return mDistributionStatus == STATE_DISTRIBUTING;
    }

    /**
     * A distributed ticket with mKenriFlag 0; a distributed ticket with flag 1 is received
     * instead, and other flag values are neither.
     */
    public boolean isSentTicket() {
        return mDistributionStatus == STATE_DISTRIBUTED && mKenriFlag == 0;
    }

    public boolean isReceivedTicket() {
        return mDistributionStatus == STATE_DISTRIBUTED && mKenriFlag == 1;
    }

    /**
     * Only the TRANSFERRING value counts; NONE and TRANSFERRED both give false.
     */
    public boolean isTicketGroupTransferring() {
        return mFriendTicketTransferStatus == STATUS_TICKET_GROUP_TRANSFERRING;
    }

    public boolean isTicketGroupTransferOwner() {
        return mFriendTicketTransferEnabled == 1;
    }

    /**
     * Unlike isTicketGroupTransferOwner, this also needs the ticket not to be in the middle of a
     * transfer.
     */
    public boolean isTicketGroupTransferEnabled() {
        return mFriendTicketTransferEnabled == 1 && mFriendTicketTransferStatus
                != STATUS_TICKET_GROUP_TRANSFERRING;
    }

    /**
     * Needs exactly CONSUMPTION_STATUS_NOT_STAMPED (0); any status other than 0 blocks stamping
     * even when the ticket is enabled.
     */
    public boolean canStamp() {
        return isEnable() && mStatus == CONSUMPTION_STATUS_NOT_STAMPED;
    }

    public boolean isStamped() {
        return mStatus == CONSUMPTION_STATUS_STAMPED;
    }

    public void setStamped(boolean isStamped) {
        mStatus = isStamped ? CONSUMPTION_STATUS_STAMPED : CONSUMPTION_STATUS_NOT_STAMPED;
    }

    /**
     * NONE gives true, DISTRIBUTED gives true only for a received ticket (mKenriFlag 1), and
     * DISTRIBUTING or any unknown status gives false.
     */
    public boolean isDistributeStatusEnable() {
        switch (getDistributionStatus()) {
            case STATE_DISTRIBUTE_NONE:
                return true;
            case STATE_DISTRIBUTED:
                return isReceivedTicket();
            default:
                return false;
        }
    }

    /**
     * Looks up the concert by this ticket's cid in the language-specific table; the result is
     * whatever that table returns for the id.
     */
    public Concert getConcert(Context context) {
        if (LanguageUltility.isJa()) {
            return new ConcertTable().getByItemId(context, getCId());
        } else {
            return new ConcertInboundTable().getByItemId(context, getCId());
        }
    }

    /**
     * Calls getConcert and the concert's date check with the current time, so the answer can
     * change as time passes without the ticket changing.
     */
    public boolean canShowUserImage(Context context) {
        return isChecksAppImage() && getConcert(context).getDayIntervalSinceDate(new Date(), this)
                != Concert.CONCERT_DATE_STATE_END;
    }

    public int getTradeSelected() {
        return mTradeSelected;
    }

    public String getApplicantTGuardId() {
        return mApplicantTguardId;
    }

    public int getTicketAppliLogin() {
        return mTicketAppliLogin;
    }

    public int getTrading() {
        return mTrading;
    }

    public int getTradeReturn() {
        return mTradeReturn;
    }

    public int getTradeGroupId() {
        return mTradeGroupId;
    }

    public boolean isTradeSelected() {
        return getTradeSelected() != 0;
    }

    public boolean isTrading() {
        return getTrading() != 0;
    }

    public boolean isTradeReturn() {
        return getTradeReturn() != 0;
    }

    public String getGate() {
        return mGate;
    }

    /**
     * The three ownership predicates compare mTguardId and mApplicantTguardId with the tguard id
     * stored on the device. Both equal gives owned. Only the applicant id equal gives
     * isApplicantsTicketOnOwnedDevice. Only the tguard id equal gives
     * isApplicantsTicketOnApplicantsDevice. If neither matches, or either field is null, all three
     * are false, and at most one is ever true.
     */
    public boolean isOwnedTicket(Context context) {
        String tguardId = PreferenceHelper.getTguardId(context);
        return mTguardId != null && mApplicantTguardId != null && mTguardId.equals(tguardId)
                && mApplicantTguardId.equals(tguardId);
    }

    public boolean isApplicantsTicketOnOwnedDevice(Context context) {
        String tguardId = PreferenceHelper.getTguardId(context);
        return mTguardId != null && mApplicantTguardId != null && !mTguardId.equals(tguardId)
                && mApplicantTguardId.equals(tguardId);
    }

    public boolean isApplicantsTicketOnApplicantsDevice(Context context) {
        String tguardId = PreferenceHelper.getTguardId(context);
        return mTguardId != null && mApplicantTguardId != null && mTguardId.equals(tguardId)
                && !mApplicantTguardId.equals(tguardId);
    }

    /**
     * && binds tighter than ||, so the applicant's-device case is enough on its own, while the
     * owned case also needs AUCTION_LEVEL_4.
     */
    public boolean neededToShowApplicantsName(Context context) {
        return isApplicantsTicketOnApplicantsDevice(context) || isOwnedTicket(context) && mAuctionLevel == Ticket.AUCTION_LEVEL_4;
    }

    public TradingState getTradingState() {
        if (isTradeReturn()) {
            return TradingState.DOING;
        } else if (isTradeSelected()) {
            return TradingState.PREPARATION;
        }
        return TradingState.NONE;
    }

    /**
     * Three checks run in order, and each later match overwrites the earlier result. Example:
     * level 300 with both ids matching and the concert not ended gives ORIGINAL. Level 300 with
     * only the tguard id matching skips ORIGINAL (that branch needs 400 or 500) and becomes
     * APPLICANT in the third check. Level 400 with only the applicant id matching and not stamped
     * gives APPLICANT_SILHOUETTE, whatever the concert date.
     */
    public ImageType getUserImageType(Context context) {
        Concert concert;
        // Same language-based table choice as getConcert, done inline.
        if (LanguageUltility.isJa()) {
            concert = new ConcertTable().getByItemId(context, getCId());
        } else {
            concert = new ConcertInboundTable().getByItemId(context, getCId());
        }
        ImageType imageType = ImageType.NONE;
        // The concert date check is run here and again in the third check, each time with a fresh
        // current Date.
        if (concert.getDayIntervalSinceDate(new Date(), Ticket.this)
                != Concert.CONCERT_DATE_STATE_END) {
            if (isOwnedTicket(context) && getAuctionLevel() >= AUCTION_LEVEL_3 && getAuctionLevel()
                    <= AUCTION_LEVEL_5) {
                imageType = ImageType.ORIGINAL;
            } else if (isApplicantsTicketOnApplicantsDevice(context) && (getAuctionLevel() == AUCTION_LEVEL_4 || getAuctionLevel() == AUCTION_LEVEL_5)) {
                imageType = ImageType.ORIGINAL;
            }
        }
        // The only check that ignores the concert date. Its 300..400 range also covers 310, and it
        // needs the consumption status to be not stamped.
        if (isApplicantsTicketOnOwnedDevice(context) && getAuctionLevel() >= AUCTION_LEVEL_3
                && getAuctionLevel() <= AUCTION_LEVEL_4 && getStatus() == CONSUMPTION_STATUS_NOT_STAMPED) {
            imageType = ImageType.APPLICANT_SILHOUETTE;
        }
        // Can override the earlier checks for levels 300 and 310 when the ticket sits on the
        // applicant's device and the concert has not ended.
        if (concert.getDayIntervalSinceDate(new Date(), Ticket.this)
                != Concert.CONCERT_DATE_STATE_END && isApplicantsTicketOnApplicantsDevice(context)
                && (getAuctionLevel() == AUCTION_LEVEL_3 || getAuctionLevel() == AUCTION_LEVEL_310)) {
            imageType = ImageType.APPLICANT;
        }
        return imageType;
    }

    public boolean isSimultaneousEntering() {
        return getSimultaneousEntering() != 0;
    }

    public long getConsumedAt() {
        return mConsumedAt;
    }

    /**
     * Integer division applies only to positive values, e.g. 1234567 becomes 1234. Zero and
     * negative values are stored unchanged.
     */
    public void setConsumedAt(long consumedAt) {
        if (consumedAt > 0) {
            consumedAt = consumedAt / 1000;
        }
        mConsumedAt = consumedAt;
    }

    /**
     * True only for exactly 1; getFlexibleExpirationDate returns the raw int.
     */
    public boolean isFlexibleExpirationDate() {
        return mIsFlexibleExpirationDate == 1;
    }

    public int getFlexibleExpirationDate() {
        return mIsFlexibleExpirationDate;
    }

    public void setFlexibleExpirationDate(int expirationDate) {
        mIsFlexibleExpirationDate = expirationDate;
    }

    public long getConcertValidityStartDate() {
        return mConcertValidityStartDate;
    }

    public void setConcertValidityStartDate(long startDate) {
        mConcertValidityStartDate = startDate;
    }

    public long getConcertValidityEndDate() {
        return mConcertValidityEndDate;
    }

    public void setConcertValidityEndDate(long endDate) {
        mConcertValidityEndDate = endDate;
    }

    public long getOfflineValidityStartDate() {
        return mOfflineValidityStartDate;
    }

    public void setOfflineValidityStartDate(long startDate) {
        mOfflineValidityStartDate = startDate;
    }

    public long getOfflineValidityEndDate() {
        return mOfflineValidityEndDate;
    }

    public void setOfflineValidityEndDate(long endDate) {
        mOfflineValidityEndDate = endDate;
    }

    /**
     * Needs canStamp, a distribution status that is either NONE or a received ticket (the same
     * test as isDistributeStatusEnable), and no group transfer in progress.
     */
    public boolean canShowNewStampTicket() {
        return canStamp() && (getDistributionStatus() == STATE_DISTRIBUTE_NONE
                || isReceivedTicket()) && !isTicketGroupTransferring();
    }

    /**
     * Same test as canShowNewStampTicket, plus the vaccine check from isNotCheckedVaccine, which
     * reads preferences through the context.
     */
    public boolean canShowNewStampTicketWithVaccine(Context context) {
        return canStamp() && (getDistributionStatus() == STATE_DISTRIBUTE_NONE
                || isReceivedTicket()) && !isTicketGroupTransferring() && !isNotCheckedVaccine(
                context);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getSeatTypeTitle() {
        return mSeatTypeTitle;
    }

    public String getSeatTypeDetail() {
        return mSeatTypeDetail;
    }

    public int getFriendTicketDistributeStatus() {
        return mFriendTicketTransferStatus;
    }

    public int getmFriendTicketTransferEnabled() {
        return mFriendTicketTransferEnabled;
    }

    public String getSeatType() {
        return mSeatType;
    }

    public String getFloor() {
        return mFloor;
    }

    public String getBlock() {
        return mBlock;
    }

    public String getTxInfoDetailCopy() {
        return mTxInfoDetailCopy;
    }

    public boolean getTokuteiKougyoFlg() {
        return mTokuteiKougyoFlg;
    }

    public String getTxInfoDetailMain() {
        return mTxInfoDetailMain;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getPlayGuide() {
        return mPlayGuide;
    }

    public int getMirrorStatus() {
        return mMirrorStatus;
    }

    /**
     * Mirror status 1 or 2 counts as mirrored, and any other value does not. A mirrored ticket
     * fails isEnable.
     */
    public boolean isMirror() {
        return mMirrorStatus == 1 || mMirrorStatus == 2;
    }

    public int getIsTradeOpen() {
        return mIsTradeOpen;
    }

    public int getIsTradeTarget() {
        return mIsTradeTarget;
    }

    /**
     * Needs both trade flags to be exactly 1.
     */
    public boolean isTradeTicket() {
        return mIsTradeOpen == 1 && mIsTradeTarget == 1;
    }

    public String getQRCode() {
        return mQRCode;
    }

    public boolean getVaccineCheckFlag() {
        return mVaccineCheckFlag;
    }

    public String getTraderId() {
        return mTraderId;
    }

    /**
     * When the device's tguard id equals this ticket's tguard id, a stored vaccine status of 2
     * counts as checked regardless of mVaccineCheckFlag. In every other case the result is simply
     * the inverse of mVaccineCheckFlag.
     */
    public boolean isNotCheckedVaccine(Context context) {
        if (PreferenceHelper.getTguardId(context).equals(getTguardId())) {
            // 自分の権利の場合
            if (PreferenceHelper.getVaccineStatus(context) == 2) {
                return false;
            } else {
                return !mVaccineCheckFlag;
            }
        } else {
            // 他人の権利の場合
            return !mVaccineCheckFlag;
        }
    }

    public void setVaccineStamped(boolean stamped) {
        this.mVaccineCheckFlag = stamped;
    }

    /**
     * Uses the ticket's own flag only; unlike isNotCheckedVaccine it does not consult the device's
     * stored vaccine status.
     */
    public boolean canVaccineStamp() {
        return isEnable() && !mVaccineCheckFlag;
    }

    /**
     * Unlike canShowNewStampTicketWithVaccine, this needs the vaccine check to be still
     * outstanding and does not call canStamp, so an already stamped ticket can still qualify.
     */
    public boolean canShowVaccineStampTicket(Context context) {
        return isNotCheckedVaccine(context) && (getDistributionStatus() == STATE_DISTRIBUTE_NONE
                || isReceivedTicket()) && !isTicketGroupTransferring();
    }

    public String getQrData() {
        return mQrData;
    }

    /**
     * Returns the same field as isDifferentSeatType; the two names are interchangeable.
     */
    public boolean getIsDifferentSeatType() {
        return mIsDifferentSeatType;
    }

    public boolean isDifferentSeatType() {
        return mIsDifferentSeatType;
    }
}
