/*
 * Shows one swipeable page per ticket for vaccine stamping, built from locally stored tickets,
 * concerts and tours. onCreate collects tickets in one of two ways: by concert id and order
 * number, adding the other orders of a concert group, or by a facility group ticket type id found
 * in the TableA/TableB/TableC hierarchy. When LanguageUltility.isJa() is false it reads the
 * inbound tables and also fills the "original" lists; each LockViewTicket keeps an index into
 * mConcerts, so pages find their concert through getConcert. Once the pager is built,
 * initStampView checks that local stamp data is complete, offers a StampInfoApiLoader reload when
 * it is not, and then activates the pages and marks new tickets as viewed. While resumed, an
 * expiration timer runs and, during the imprint term, the screen is kept on at maximum brightness;
 * onPause undoes both, and finish reports RESULT_OK only when no ticket can still be stamped.
 */
package jp.quatedor.ticket.activity.vaccine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.ticket.CustomPagerIndicator;
import jp.quatedor.ticket.activity.ticket.NewTicketPageFragment;
import jp.quatedor.ticket.activity.ticket.PasscodeDialogFragment;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.api.stampinfo.StampInfoApiResult;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.db.TableAInboundTable;
import jp.quatedor.ticket.db.TableATable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketListInboundTable;
import jp.quatedor.ticket.db.TicketListTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.loader.StampInfoApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.ConcertGroup;
import jp.quatedor.ticket.model.ConcertGroups;
import jp.quatedor.ticket.model.StampCoordinates;
import jp.quatedor.ticket.model.StampGroupRelations;
import jp.quatedor.ticket.model.StampGroups;
import jp.quatedor.ticket.model.StampRelations;
import jp.quatedor.ticket.model.Stamps;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.TableC;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.model.ViewedTicketInfo;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Acts as both PasscodeDialogFragment listeners: onPasscodeInput applies a stamp or a cancel to
 * the current page, and onDialogClose resets that page's view.
 */
public class VaccineLockActivity extends AbstractBaseActivity
        implements PasscodeDialogFragment.PasscodeListener,
                   PasscodeDialogFragment.DialogListener {

    /**
     * Forwards to the pager and does nothing while mPager is still null, which is the case before
     * setContentView runs or after onCreate stops at the network alert.
     */
    public void setPagerSwipeHold(boolean hold){
        if (mPager != null){
            mPager.setSwipeHold(hold);
        }
    }

    /**
     * ViewPager that can be told to ignore the user's touches, so swiping cannot change pages
     * while held; setCurrentItem is not overridden, so code can still move pages, as onStamped
     * does.
     */
    public static class CustomViewPager extends ViewPager {

        /**
         * Starts false, so swiping works until setSwipeHold(true) is called.
         */
        boolean isSwipeHold = false;

        public CustomViewPager(Context context) {
            super(context);
        }

        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** プロパティ追加 */
        public void setSwipeHold(boolean isSwipeHold) {
            this.isSwipeHold = isSwipeHold;
        }

        /**
         * While held, returning false leaves every touch unconsumed, so a drag on the pager itself
         * does not scroll it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (isSwipeHold) {
                return false;
            } else {
                return super.onTouchEvent(ev);
            }
        }

        /**
         * While held, never intercepting means child views inside the page keep receiving their
         * touch events instead of the pager stealing a horizontal drag.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (isSwipeHold) {
                return false;
            } else {
                return super.onInterceptTouchEvent(ev);
            }
        }
    }

    /**
     * These keys serve both as intent extras written by start and as saved-state keys written by
     * onSaveInstanceState, so onCreate reads the same names from either source.
     */
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";
    private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID";
    /**
     * onPause destroys the USE_TICKET, FACE_PICTURE and STAMPINFO_API loaders; SENDLOGS is
     * restarted in manualConsumeTicket and is not destroyed there.
     */
    static final int LOADER_ID_USE_TICKET = 0x1001;
    private static final int LOADER_ID_FACE_PICTURE = 0x1004;
    private static final int LOADER_ID_STAMPINFO_API = 0x1005;
    private static final int LOADER_ID_SENDLOGS = 0x1006;

    /**
     * EXPIRE_DURATION works out to 60 * 60 * 1000 = 3,600,000 ms and the buffer to 5,000 ms;
     * startExpirationTimer shows the alert at once when fewer than 5 s of the deadline remain.
     */
    private static final int SEC_TO_MILLIS = 1000;
    private static final long EXPIRE_DURATION = 1 * 60 * 60 * SEC_TO_MILLIS; // 1時間
    private static final long EXPIRE_DURATION_BUFFER = 5 * SEC_TO_MILLIS; // 5秒
    /**
     * Sentinel meaning no expiration at all: startExpirationTimer returns without scheduling. Set
     * in onCreate for offline-capable order pages.
     */
    private static final long EXPIRATION_DISABLED = Long.MAX_VALUE;

    /**
     * Sentinel meaning the deadline is not fixed yet; the first startExpirationTimer replaces it
     * with now plus one hour. Both sentinels are far beyond any real clock value, so the restore
     * check in onCreate never finishes on them.
     */
    private static final long EXPIRATION_READY = Long.MAX_VALUE - 1;

    /**
     * True only for the facility group path when no ticket passes the filters; a placeholder
     * ticket and concert then give the pager one page.
     */
    private boolean mIsNoneTicket = false;
    /**
     * Set when a ticket id listed under the facility group has no ticket row; onResume then shows
     * an alert whose button closes the screen.
     */
    private boolean mIsTourApiUnfinished = false;
    /**
     * Stays -1 unless a TableB containing the requested ticket type id is found, in which case it
     * takes that TableB's display type.
     */
    private long mFacilityGroupDisplayType = -1;

    private String mOrderNo;
    private String mFacilityGroupTicketTypeId;
    /**
     * Absolute deadline in epoch milliseconds or one of the two sentinels; it is saved in
     * onSaveInstanceState, so a recreated activity keeps the same deadline instead of getting a
     * fresh hour.
     */
    private long mExpireTime = EXPIRATION_READY;
    private Timer mExpirationTimer;
    /**
     * Pager position N shows mTickets.get(N); mOriginalTickets is only added to when isJa() is
     * false, is built from TicketTable rows, and getOriginalTicket reads it by position.
     */
    private List<LockViewTicket> mTickets, mOriginalTickets;
    private Tour mTour, mOriginalTour;
    /**
     * Indexed by LockViewTicket.mConcertIndex; mOriginalConcert is only added to when isJa() is
     * false and uses the same index.
     */
    private List<Concert> mConcerts, mOriginalConcert;
    private CustomViewPager mPager;
    private CustomPagerIndicator mPageIndicator;
    /**
     * Pager position to fragment tag, filled in TicketPagerAdapter.instantiateItem and read by
     * getCurrentPage and onFinishInitStamp.
     */
    private SparseArray<String> mPageTags = new SparseArray<>();
    /**
     * Caches one fragment per position so getItem hands back the same instance when asked again.
     */
    private final Map<Integer, VaccineLockFragment> mTicketPages = new HashMap<>();
    private boolean mStampInitialized;
    /**
     * Number of loads in progress; updateProcessCount shows the progress overlay while it is above
     * zero. Created in onCreate before any load can start.
     */
    private AtomicInteger mProcessCount;
    /**
     * Device brightness values captured by the first setMaxbrightness; null means nothing is
     * captured, which restoreBrightness restores to after writing the values back.
     */
    private Integer originalBrightness, originalBrightnessMode;

    /**
     * Opens the pager on the given page with no facility group ticket type id.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo, int pagerIndex) {
        start(activity, concertId, orderNo, pagerIndex, null);
    }

    /**
     * Returns without starting anything when there is no activity, or when the order number is
     * empty and no ticket type id is given, which is the same condition on which onCreate would
     * finish. The result set in finish comes back for request code 0x108.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo, int pagerIndex, String facilityGroupTicketTypeId) {
        if (activity == null || (TextUtils.isEmpty(orderNo) && (facilityGroupTicketTypeId == null))) return;
        final Intent intent = new Intent(activity, VaccineLockActivity.class);
        intent.putExtra(ARG_CONCERT_ID, concertId);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, pagerIndex);
        if (facilityGroupTicketTypeId != null) {
            intent.putExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID, facilityGroupTicketTypeId);
        }
        activity.startActivityForResult(intent, ActivityMode.MODAL, 0x108);
    }

    /**
     * Opens the first page of a concert's order.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo) {
        start(activity, concertId, orderNo, 0, null);
    }

    /**
     * Passes the region's item id as the facility group ticket type id, which sends onCreate down
     * the facility group path; a null region behaves like the plain concert/order start.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo, TableC region) {
        start(activity, concertId, orderNo, 0, region != null ? region.getItemId() : null);
    }

    /**
     * Builds the ticket and concert lists, then the views. Every early return is preceded by
     * finish() or by an alert whose button finishes, so no partly built screen stays open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期化中に例外が発生した場合は画面を閉じる
        try {
            // Without a login nothing is loaded and the screen closes at once.
            if (!isLoggedIn()) {
                finish();
                return;
            }
            // Stays -1 when neither the intent nor the saved state holds a concert id.
            long concertId = -1;
            if (savedInstanceState == null) {
                // 引数から初期化
                Intent intent = getIntent();
                if (intent != null) {
                    concertId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }
            } else {
                // 保存済みの状態から復元
                concertId = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
                // On recreation all values come from the saved bundle, including the deadline, so
                // the concert restored is the one onSaveInstanceState recorded for the page then
                // shown.
                mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
                mFacilityGroupTicketTypeId = savedInstanceState.getString(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);
                // A restored deadline that has already passed closes the screen rather than
                // showing it again.
                if (System.currentTimeMillis() >= mExpireTime) {
                    finish();
                    return;
                }
            }

            // One of the two lookup keys is required: an order number for the concert path or a
            // ticket type id for the facility group path.
            if (TextUtils.isEmpty(mOrderNo) && (mFacilityGroupTicketTypeId == null)) {
                finish();
                return;
            }

            // When isJa() is false, the concert comes from the inbound table and concertForImprint
            // from ConcertTable; when it is true, concertForImprint stays null.
            Concert concert;
            Concert concertForImprint = null;
            mConcerts = new ArrayList<>();
            mOriginalConcert = new ArrayList<>();
            if (!LanguageUltility.isJa()) {
                concert = new ConcertInboundTable().get(this, concertId);
                concertForImprint = new ConcertTable().get(this, concertId);
            } else {
                concert = new ConcertTable().get(this, concertId);
            }
            // A null ticket type id selects the concert/order path; otherwise the facility group
            // branch below builds the lists and returns on its own.
            if (mFacilityGroupTicketTypeId == null) {
                if (concert != null) {
                    // The concert's item id together with the order number selects the tickets of
                    // the opened order.
                    String cid = concert.getItemId(), orderNo = mOrderNo;
                    if (!LanguageUltility.isJa()) {
                        mTour = new TourInboundTable().getByItemId(this, concert.getTourId());
                        mOriginalTour = new TourTable().getByItemId(this, concert.getTourId());
                    } else {
                        mTour = new TourTable().getByItemId(this, concert.getTourId());
                    }
                    TicketTable ticketTable = new TicketTable();
                    TicketInboundTable ticketDaoInbound = new TicketInboundTable();
                    List<Ticket> ticketList, ticketListForImprint = null;
                    if (!LanguageUltility.isJa()){
                        ticketList = ticketDaoInbound.getByCidAndOrderNo(this, cid, orderNo);
                        ticketListForImprint = ticketTable.getByCidAndOrderNo(this, cid, orderNo);
                    }else {
                        ticketList = ticketTable.getByCidAndOrderNo(this, cid, orderNo);
                    }

                    mTickets = new ArrayList<>();
                    mOriginalTickets = new ArrayList<>();
                    boolean isTicketList = false;
                    // Keeps only tickets that canShowVaccineStampTicket allows and that are not
                    // mirrors, all with concert index 0, because this concert is added first to
                    // mConcerts. isTicketList becomes true when any kept ticket is for today.
                    for (Ticket ticket : ticketList) {
                        LockViewTicket lockViewTicket = new LockViewTicket(ticket, 0);
                        if (ticket.canShowVaccineStampTicket(getApplicationContext()) && !lockViewTicket.isMirror()) {
                            mTickets.add(lockViewTicket);

                            if (concert.isToday(lockViewTicket)) {
                                isTicketList = true;
                            }
                        }
                    }
                    // Added after the loop but still at index 0, matching the index given to the
                    // tickets above.
                    mConcerts.add(concert);

                    // The original-language tickets pass the same two filters, and a today match
                    // among them also sets isTicketList.
                    if (!LanguageUltility.isJa() && ticketListForImprint != null) {
                        for (Ticket ticketForImprint : ticketListForImprint) {
                            if (ticketForImprint.canShowVaccineStampTicket(getApplicationContext()) && !ticketForImprint.isMirror()) {
                                LockViewTicket lockViewTicketForImprint = new LockViewTicket(ticketForImprint, 0);
                                mOriginalTickets.add(lockViewTicketForImprint);
                                if (concert.isToday(lockViewTicketForImprint)) {
                                    isTicketList = true;
                                }
                            }
                        }
                        mOriginalConcert.add(concertForImprint);
                    }

                    // The group list is JSON parsed with Gson; each member except the opened
                    // cid/order pair adds its tickets under the next concert index, starting at 1.
                    if (concert.isConcertGroup()) {
                        String concertGroupListJsonString = concert.getConcertGroupListJsonString();
                        Gson gson = new Gson();
                        ConcertGroups concertGroups;
                        concertGroups = gson.fromJson(concertGroupListJsonString, ConcertGroups.class);
                        int index = 1;
                        for (ConcertGroup concertGroup : concertGroups.getConcertGroupList()) {
                            if (concertGroup == null) continue;
                            String cid2 = concertGroup.getCid(), orderNo2 = concertGroup.getOrderNo();
                            // True unless both the cid and the order number equal the opened ones.
                            // Example: opened (A,1) with members (A,1), (A,2), (B,1) gives (A,2)
                            // index 1 and (B,1) index 2, while (A,1) is skipped.
                            boolean isDifferenceCidAndOrderNo = false;
                            if (cid2.equals(cid)) {
                                if (!orderNo2.equals(orderNo)) {
                                    isDifferenceCidAndOrderNo = true;
                                }
                            } else {
                                isDifferenceCidAndOrderNo = true;
                            }

                            if (isDifferenceCidAndOrderNo) { // forループ内で追加した他のチケットが、ページングに含まれるようにする
                                Concert concert2 = LanguageUltility.isJa() ? new ConcertTable().getByItemId(this, cid2) : new ConcertInboundTable().getByItemId(this, cid2);
                                Concert concert2ForImprint = new ConcertTable().getByItemId(this, cid2);
                                ticketList = LanguageUltility.isJa() ? ticketTable.getByCidAndOrderNo(this, cid2, orderNo2) : ticketDaoInbound.getByCidAndOrderNo(this, cid2, orderNo2);
                                List<Ticket> ticketList2 = ticketTable.getByCidAndOrderNo(this ,cid2, orderNo2);
                                // A member's ticket joins only when its today state equals
                                // isTicketList: if the opened order has a ticket for today, only
                                // today's member tickets are added; otherwise only those not for
                                // today. The mirror filter is not applied here.
                                for (Ticket ticket : ticketList) {
                                    LockViewTicket lockViewTicket = new LockViewTicket(ticket, index);
                                    if (isTicketList == concert2.isToday(lockViewTicket) && ticket.canShowVaccineStampTicket(getApplicationContext())) {
                                        mTickets.add(lockViewTicket);
                                    }
                                }
                                // Added even if none of its tickets passed, so mConcerts stays
                                // aligned with index, which only advances for members that were
                                // processed.
                                mConcerts.add(concert2);

                                // The originals come from TicketTable with the same today and
                                // canShowVaccineStampTicket tests, and concert2ForImprint is added
                                // at the same index in mOriginalConcert.
                                if (!LanguageUltility.isJa() && ticketList2 != null && ticketList != null) {
                                    for (Ticket ticketForImprint : ticketList2) {
                                        LockViewTicket lockViewTicketForImprint = new LockViewTicket(ticketForImprint, index);
                                        if (isTicketList == concert2.isToday(lockViewTicketForImprint) && ticketForImprint.canShowVaccineStampTicket(getApplicationContext())) {
                                            mOriginalTickets.add(lockViewTicketForImprint);
                                        }
                                    }
                                    mOriginalConcert.add(concert2ForImprint);
                                }

                                index++;
                            }
                        }
                        // Orders pages by cid, then order number, then ascending branch number; a
                        // key with a null side counts as equal and falls through to the next key.
                        // Each ticket keeps its mConcertIndex, so getConcert stays correct after
                        // reordering.
                        Collections.sort(mTickets, new Comparator<LockViewTicket>() {
                            @Override
                            public int compare(LockViewTicket lhs, LockViewTicket rhs) {
                                String lhsCid = lhs.getCId(), rhsCid = rhs.getCId();
                                int result = 0;
                                if (lhsCid != null && rhsCid != null) {
                                    result = lhsCid.compareTo(rhsCid);
                                }
                                if (result == 0) {
                                    String lhsOrder = lhs.getOrderNo(), rhsOrder = rhs.getOrderNo();
                                    if (lhsOrder != null && rhsOrder != null) {
                                        result = lhsOrder.compareTo(rhsOrder);
                                    }
                                }
                                if (result == 0) {
                                    int lhsBranchNo = lhs.getBranchNo(), rhsBranchNo = rhs.getBranchNo();
                                    if (lhsBranchNo > rhsBranchNo) {
                                        result = 1;
                                    } else if (lhsBranchNo < rhsBranchNo) {
                                        result = -1;
                                    }
                                }
                                return result;
                            }
                        });

                        // Sorts the original tickets by the same three keys as mTickets.
                        if (!LanguageUltility.isJa() && mOriginalTickets != null) {
                            Collections.sort(mOriginalTickets, new Comparator<LockViewTicket>() {
                                @Override
                                public int compare(LockViewTicket lhs, LockViewTicket rhs) {
                                    String lhsCid = lhs.getCId(), rhsCid = rhs.getCId();
                                    int result = 0;
                                    if (lhsCid != null && rhsCid != null) {
                                        result = lhsCid.compareTo(rhsCid);
                                    }
                                    if (result == 0) {
                                        String lhsOrder = lhs.getOrderNo(), rhsOrder = rhs.getOrderNo();
                                        if (lhsOrder != null && rhsOrder != null) {
                                            result = lhsOrder.compareTo(rhsOrder);
                                        }
                                    }
                                    if (result == 0) {
                                        int lhsBranchNo = lhs.getBranchNo(), rhsBranchNo = rhs.getBranchNo();
                                        if (lhsBranchNo > rhsBranchNo) {
                                            result = 1;
                                        } else if (lhsBranchNo < rhsBranchNo) {
                                            result = -1;
                                        }
                                    }
                                    return result;
                                }
                            });
                        }
                    }
                } else {
                    // No concert row for the id means there is nothing to show, so the screen
                    // closes.
                    finish();
                    return;
                }
            } else {
                // No single tour applies on this path; getTour looks up the tour of the current
                // page's concert each time instead.
                mTour = null;
                mTickets = new ArrayList<>();
                mOriginalTour = null;
                mOriginalTickets = new ArrayList<>();
                TableATable tableADao = new TableATable();
                TableAInboundTable tableADaoInbound = new TableAInboundTable();
                TicketListTable ticketListTable = new TicketListTable();
                TicketListInboundTable ticketListDaoInbound = new TicketListInboundTable();
                // Content API mode 2 reads the hierarchy from the ticket-list tables; any other
                // value reads the TableA tables.
                int apiMode = PreferenceHelper.getContentsApiMode(this);
                TableB targetTableB = null;
                List<TableA> tableAList;
                if (LanguageUltility.isJa()) {
                    if(apiMode == 2){
                            tableAList = ticketListTable.get(this);
                    }else{
                            tableAList = tableADao.get(this);
                    }
                    if (tableAList != null) {
                        // Searches every TableC for the requested item id; the loops do not stop
                        // at a match, so if several TableB contain it, the last one found is used.
                        for (TableA tableA : tableAList) {
                            for (TableB tableB : tableA.getTableBList()) {
                                for (TableC tableC : tableB.getTableCList()) {
                                    if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                        mFacilityGroupDisplayType = tableB.getDisplayType();
                                        targetTableB = tableB;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if(apiMode == 2){
                            tableAList = ticketListDaoInbound.get(this);
                    }else{
                            tableAList = tableADaoInbound.get(this);
                    }

                    if (tableAList != null) {
                        for (TableA tableA : tableAList) {
                            for (TableB tableB : tableA.getTableBList()) {
                                for (TableC tableC : tableB.getTableCList()) {
                                    if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                        mFacilityGroupDisplayType = tableB.getDisplayType();
                                        targetTableB = tableB;
                                    }
                                }
                            }
                        }
                    }
                }
                TicketTable ticketTable = new TicketTable();
                TicketInboundTable ticketDaoInbound = new TicketInboundTable();
                // Starts at -1 so the first new cid gets concert index 0; cidList mirrors
                // mConcerts, which is still empty on this path.
                int index = -1;
                List<String> cidList = new ArrayList<>();
                List<Integer> indexList = new ArrayList<>();
                // With no matching TableB the loop runs over an empty list, mTickets stays empty
                // and the placeholder branch below is taken.
                for (TableC tableC : targetTableB != null ? targetTableB.getTableCList() : new ArrayList<TableC>()) {
                    for (String tkid : tableC.getTkidList()) {
                        Ticket ticket, originalTicket = null;
                        if (LanguageUltility.isJa()){
                            ticket = ticketTable.getByItemId(this, tkid);
                        }else {
                            ticket = ticketDaoInbound.getByItemId(this, tkid);
                            originalTicket = ticketTable.getByItemId(this, tkid);
                        }
                        // The break leaves only this TableC's ticket id loop; later TableC entries
                        // are still processed, and the flag makes onResume show the alert.
                        if (ticket == null) {
                            mIsTourApiUnfinished = true;
                            break;
                        }
                        String cid = ticket.getCId();
                        // 既出の公演のチケットは既存のインデックスを使い、採番は進めない
                        int nextIndex;
                        // A new cid loads its concert (plus the original one when isJa() is false)
                        // and takes the next index. A known cid reuses its position, while
                        // nextIndex keeps the running counter to restore afterward. Example: cids
                        // X, Y, X give indexes 0, 1, 0, and the counter is 1 again after the third
                        // ticket.
                        if (!cidList.contains(cid)) {
                            Concert concertForTable;
                            if (LanguageUltility.isJa()){
                                concertForTable = new ConcertTable().getByItemId(this, cid);
                            } else {
                                concertForTable = new ConcertInboundTable().getByItemId(this, cid);
                                Concert originalConcert = new ConcertTable().getByItemId(this, cid);
                                mOriginalConcert.add(originalConcert);
                            }
                            mConcerts.add(concertForTable);
                            cidList.add(cid);
                            index++;
                            indexList.add(index);
                            nextIndex = index;
                        } else {
                            nextIndex = index;
                            index = cidList.indexOf(cid);
                        }
                        indexList.add(index);
                        LockViewTicket lockViewTicket = new LockViewTicket(ticket, index);
                        // The same two filters as on the concert path; an original ticket is
                        // paired only with a ticket that was kept.
                        if (ticket.canShowVaccineStampTicket(getApplicationContext()) && !lockViewTicket.isMirror()) {
                            mTickets.add(lockViewTicket);

                            if (!LanguageUltility.isJa() && originalTicket != null) {
                                LockViewTicket originalLockViewTicket = new LockViewTicket(originalTicket, index);
                                mOriginalTickets.add(originalLockViewTicket);
                            }
                        }
                        index = nextIndex;
                    }
                }
                // The counter is created here because this path returns before the later one.
                mProcessCount = new AtomicInteger(0);

                // An empty Concert and an empty LockViewTicket, whose concert index defaults to 0,
                // give the pager one page on the activity_new_ticket layout. The indicator, stamp
                // setup and bindData are skipped, so mPageIndicator stays null.
                if (1 > mTickets.size()) {
                    mIsNoneTicket = true;
                    Concert concert2 = new Concert();
                    mConcerts.add(concert2);
                    LockViewTicket lockViewTicket = new LockViewTicket();
                    mTickets.add(lockViewTicket);
                    setContentViewForNoneTicket();
                    setupPagesForNoneTicket();
                    return;
                }
                // This path skips the tour check and the offline/network check below.
                setContentView();
                setupPages();
                initStampView();
                bindData();
                return;
            }

            // The concert path needs a tour and at least one displayable ticket.
            if (mTour == null || mTickets == null || mTickets.size() < 1) {
                finish();
                return;
            }

            mProcessCount = new AtomicInteger(0);
            boolean hasInternet = SystemInfo.isConnectInternet(this);
            boolean isOffline = true;

            // isOffline stays true only if every concert can show every ticket offline now; the
            // break leaves only the inner loop, but once false the value cannot return to true.
            for(Concert concert1 : mConcerts){
                for(Ticket ticket : mTickets){
                    if(!concert1.canShowOfflineNow(ticket)){
                        isOffline = false;
                        break;
                    }
                }
            }

            // A screen that cannot be shown offline needs a network connection; without one, only
            // the alert is shown and mPager is never created.
            if (!isOffline) {
                if (!hasInternet) {
                    showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }
            }else{
                // An offline-capable screen has no expiry unless a real deadline was restored from
                // saved state.
                if(mExpireTime == EXPIRATION_READY){
                    mExpireTime = EXPIRATION_DISABLED;
                }
            }

            setContentView();
            setupPages();
            initStampView();
            bindData();
        } catch (Throwable e) {
            // The screen is closed first and the error is then rethrown, so it is still reported
            // instead of being swallowed.
            finish();
            throw e;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 画面表示を記録
        Analytics.sendScreen(this, Analytics.Screen.TICKET);
    }

    /**
     * The alert for a missing ticket row is shown on every resume, yet the timer and brightness
     * setup below still run until the user taps it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mIsTourApiUnfinished) {
            showAlert(R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        if (isRequiredSharing()) {
            startShare();
        } else {
            // Restarted on each resume, but it reuses mExpireTime, so pausing and resuming never
            // extends the deadline.
            startExpirationTimer();

            // Any concert/ticket pair in its imprint term keeps the screen on and raises the
            // brightness; onPause runs the same test to undo it.
            boolean isInImprintTerm = false;

            for(Concert concert : mConcerts){
                for(Ticket ticket : mTickets){
                    if(concert.isInImprintTerm(ticket)){
                        isInImprintTerm = true;
                        break;
                    }
                }
            }

            if(isInImprintTerm){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setMaxbrightness();
            }
        }
    }

    /**
     * The timer is stopped so it cannot fire while paused, and the passcode dialog and the listed
     * loaders are dropped; onResume restarts the timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopExpirationTimer();
        PasscodeDialogFragment.dismiss(getSupportFragmentManager());

        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);
        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);


        // Recomputed with the same loops as in onResume to decide whether to clear the screen-on
        // flag and restore brightness.
        boolean isInImprintTerm = false;

        for(Concert concert : mConcerts){
            for(Ticket ticket : mTickets){
                if(concert.isInImprintTerm(ticket)){
                    isInImprintTerm = true;
                    break;
                }
            }
        }

        if(isInImprintTerm) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            restoreBrightness();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The saved keys are the ones onCreate reads back on the restore branch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the concert of the current page, so a restore reopens that concert. Without a
        // pager (the network alert) that is the first page.
        int current = (mPager != null) ? mPager.getCurrentItem() : 0;
        // The page's concert index selects the concert whose record id is saved, together with
        // that page's order number.
        int concertIndex = mTickets.get(current).mConcertIndex;
        outState.putLong(ARG_CONCERT_ID, mConcerts.get(concertIndex).getRecordId());
        outState.putString(ARG_ORDER_NO, mTickets.get(current).getOrderNo());
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
        outState.putString(ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId);
    }

    /**
     * Opens the passcode dialog only when the current page allows stamping, passing whether the
     * page is still unstamped and whether it has a passcode.
     */
    public void onAuthButtonClick(View view) {
        if (getCurrentPage().isStampAvailable()) {
            PasscodeDialogFragment.show(getSupportFragmentManager(),
                    !getCurrentPage().isStamped(),
                    !TextUtils.isEmpty(getCurrentPage().getPasscode()),
                    this,
                    this);
        }
    }

    /**
     * A request matching the current state does nothing: consuming an already stamped page or
     * cancelling an unstamped one. Otherwise the passcode must equal the page's passcode exactly.
     */
    @Override
    public void onPasscodeInput(String passCode, boolean isConsume) {
        if(isConsume == getCurrentPage().isStamped()){
            return;
        }
        if (!passCode.equals(getCurrentPage().getPasscode())) {
            showJaAlert(R.string.alert_consumption_passcode_mismatch, null);
            return;
        }

        // 使用済み・未使用設定
        manualConsumeTicket(isConsume);

        // After a successful consume, the device-changed preference is cleared.
        if (isConsume) {
            PreferenceHelper.setDeviceChanged(this, false);
        }
    }

    /**
     * Consuming marks the page stamped and starts SendLogsApiService. Cancelling clears the stamp
     * and sends logs either through a restarted SendLogsApiLoader, whose result is ignored, when
     * the auction level is 310, or through the same service.
     */
    private void manualConsumeTicket(boolean isConsume) {
        VaccineLockFragment page = getCurrentPage();
        if (isConsume) {
            page.onManualStamped();
            SendLogsApiService.start(getApplicationContext(), true);
        } else {
            page.onCancelStamp();

            if(getCurrentTicket().getAuctionLevel() == 310){
                getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                    @Override
                    public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                        return new SendLogsApiLoader(VaccineLockActivity.this);
                    }

                    @Override
                    public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult data) {

                    }

                    @Override
                    public void onLoaderReset(Loader<SendLogsApiResult> loader) {
                    }
                });
            }else {
                SendLogsApiService.start(getApplicationContext(), true);
            }
        }
    }

    /**
     * True only when distribution is enabled and the ticket is not a trade return.
     */
    public boolean isAuthEnable(Ticket ticket) {
        return ticket.isDistributeStatusEnable() && !ticket.isTradeReturn();
    }

    /**
     * On the facility group path mTour is null, so the tour of the current page's concert is read
     * from the table that matches the language setting on every call; this requires the pager to
     * exist.
     */
    Tour getTour() {
        if (mTour == null) {
            int currentItem = mPager.getCurrentItem();
            int concertIndex = mTickets.get(currentItem).mConcertIndex;

            if(LanguageUltility.isJa()){
                return new TourTable().getByItemId(this, mConcerts.get(concertIndex).getTourId());
            }else{
                return new TourInboundTable().getByItemId(this, mConcerts.get(concertIndex).getTourId());
            }

        }
        return mTour;
    }

    /**
     * With mTour null the tour always comes from TourTable; otherwise the original tour is used
     * when one was loaded (isJa() false), else mTour.
     */
    Tour getOriginalTour() {
        if (mTour == null) {
            int currentItem = mPager.getCurrentItem();
            int concertIndex = mTickets.get(currentItem).mConcertIndex;

            return new TourTable().getByItemId(this, mConcerts.get(concertIndex).getTourId());
        }
        return mOriginalTour != null ? mOriginalTour : mTour;
    }

    /**
     * Maps a pager position to its concert through the ticket's concert index.
     */
    Concert getConcert(int position) {
        int index = mTickets.get(position).mConcertIndex;
        return mConcerts.get(index);
    }

    /**
     * Same lookup in mOriginalConcert, which is only added to when isJa() is false.
     */
    Concert getOriginalConcert(int position) {
        int index = mTickets.get(position).mConcertIndex;
        return mOriginalConcert.get(index);
    }

    Ticket getTicket(int position) {
        return mTickets.get(position);
    }

    Ticket getOriginalTicket(int position) {
        return mOriginalTickets.get(position);
    }

    /**
     * Moves to the next page after the current one whose ticket can still be stamped; earlier
     * pages are not searched. If none follows and no ticket anywhere can be stamped, the screen
     * finishes with RESULT_OK.
     */
    void onStamped() {
        for (int index = mPager.getCurrentItem() + 1; index < mTickets.size(); index++) {
            Ticket targetTicket = getTicket(index);

            if(targetTicket.canVaccineStamp()){
                mPager.setCurrentItem(index);
                return;
            }
        }

        if(canStampByAll()){
            finish();
        }

    }

    /**
     * Returns true when no ticket in mTickets can still be stamped; an empty list also gives true.
     */
    private boolean canStampByAll(){
        boolean canStampByAll = true;
        for(Ticket ticket :  mTickets){
            if(ticket.canVaccineStamp()){
                canStampByAll = false;
                break;
            }
        }

        return canStampByAll;
    }

    boolean isStampInitialized() {
        return mStampInitialized;
    }

    /**
     * Needs mPager, so it must not be called before the pager is set up.
     */
    Ticket getCurrentTicket() {
        return mTickets.get(mPager.getCurrentItem());
    }

    /**
     * Returns null when the current position has not been instantiated yet and so has no tag in
     * mPageTags.
     */
    VaccineLockFragment getCurrentPage() {
        return (VaccineLockFragment) getSupportFragmentManager().findFragmentByTag(mPageTags.get(mPager.getCurrentItem()));
    }

    /**
     * Keeps the indicator and the pager in step both ways: tapping the indicator changes the page,
     * and a swipe moves the indicator.
     */
    private void setupPages() {
        mPager.setOffscreenPageLimit(6);
        mPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));
        mPageIndicator.setOnPageSelectionListener(new CustomPagerIndicator.OnPageSelectionListener() {
            @Override
            public void onPageSelected(int position) {
                mPager.setCurrentItem(position);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPageIndicator.movePage(position);
            }
        });
    }

    /**
     * The no-ticket layout has no indicator, so only the adapter is set.
     */
    private void setupPagesForNoneTicket() {
        mPager.setOffscreenPageLimit(6);
        mPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * The indicator is given the ticket count and the display width in pixels from
     * Display.getSize.
     */
    private void setContentView() {
        setContentView(R.layout.activity_vaccine_lock);
        mPager = (CustomViewPager) findViewById(R.id.view_pager);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mPageIndicator = (CustomPagerIndicator)findViewById(R.id.pager_indicator);
        mPageIndicator.setTicketList(mTickets.size(), size.x, "faceQR");
        setNavigationBarResource();
    }

    private void setContentView2(int arrayNum) {
        setNavigationBarResource();
    }

    private void setContentViewForNoneTicket() {
        setContentView(R.layout.activity_new_ticket);
        mPager = (CustomViewPager) findViewById(R.id.ticket_pager2);
        setNavigationBarResource();
    }

    /**
     * Returns early for layouts without a navigation bar; otherwise it shows a white bar with a
     * centred black title, hides the image button frame and shows both close buttons.
     */
    private void setNavigationBarResource() {
        View customView = findViewById(R.id.navigation_bar);
        if(customView == null){
            return;
        }

        customView.findViewById(R.id.navigation_bar).setBackgroundColor(0xFFFFFFFF);
        ((TextView)customView.findViewById(R.id.nav_bar_title)).setText("ロックを解除する");
        ((TextView)customView.findViewById(R.id.nav_bar_title)).setGravity(Gravity.CENTER);
        ((TextView)customView.findViewById(R.id.nav_bar_title)).setTextColor(0xFF000000);
        ((LinearLayout) customView.findViewById(R.id.nav_bar_Image_button_frame)).setVisibility(View.GONE);
        ImageButton closeButtonLayer1 = ((ImageButton) customView.findViewById(R.id.nav_bar_right_button_close));
        closeButtonLayer1.setImageResource(R.drawable.close_black);
        closeButtonLayer1.setVisibility(View.VISIBLE);
        ((ImageButton) customView.findViewById(R.id.nav_bar_right_button_close2)).setVisibility(View.VISIBLE);
    }

    /**
     * The close button ends the screen through finish, which sets the result.
     */
    @Override
    public void onNavigationBarRightButtonClick(View view) {
        finish();
    }

    /**
     * A reload is offered only when some concert/ticket pair can be shown offline now and the
     * local stamp data is incomplete; otherwise stamping is activated at once. Back on the dialog
     * closes the screen.
     */
    private void initStampView() {
        boolean hasToSend = false;

        for(Concert concert : mConcerts){
            for(Ticket ticket : mTickets){
                if(concert.canShowOfflineNow(ticket)) {
                    hasToSend = true;
                    break;
                }
            }
        }

        if (hasToSend) {
            hasToSend = checkEachTicketNotHasStamps();
        }

        if (hasToSend) {
            showConfirm(R.string.confirm_message_ticket_information, R.string.dialog_button_reload, R.string.dialog_button_back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null, mStampInfoLoaderCallbacks);
                    } else {
                        finish();
                    }
                }
            });
        } else {
            onFinishInitStamp();
        }
    }

    /**
     * Returns true at the first missing piece: a concert with no stamp group, or no coordinates
     * for its first group; a ticket with no stamp relations; or a relation with no stamps or with
     * a stamp whose image StampImageManager cannot return. Empty concert and ticket lists give
     * false.
     */
    private boolean checkEachTicketNotHasStamps() {
        for (Concert concert : mConcerts) {
            long configurationId = concert.getConfigurationId();
            List<StampGroupRelations> stampGroupRelationsList = new StampGroupRelationsTable().getByConfigurationId(this, configurationId);
            List<StampGroups> stampGroupsList = new StampGroupsTable().getByConfigurationId(this, stampGroupRelationsList);

            if (stampGroupsList == null || stampGroupsList.size() < 1) {
                return true;
            }

            List<StampCoordinates> stampCoordinatesList = new StampCoordinatesTable().getByStampGroupId(this, stampGroupsList.get(0).getStampGroupId());
            if (stampCoordinatesList == null || stampCoordinatesList.size() < 1) {
                return true;
            }
        }

        List<List<StampRelations>> totalStampRelationsList = new ArrayList<List<StampRelations>>();
        for (Ticket ticket : mTickets) {
            List<StampRelations> stampRelationsList = new StampRelationsTable().getByTkid(this, ticket.getItemId());
            if (stampRelationsList == null || stampRelationsList.size() < 1) {
                return true;
            }
            totalStampRelationsList.add(stampRelationsList);
        }

        for (List<StampRelations> stampRelationsList : totalStampRelationsList) {
            for (StampRelations stampRelations : stampRelationsList) {
                List<Stamps> stampsList = new StampsTable().getByStampId(this, stampRelations);
                if (stampsList != null && !(stampsList.size() < 1)) {
                    boolean isNotHasSatampImage = false;
                    for (Stamps stamps : stampsList) {
                        if (StampImageManager.get(this, stamps) == null) {
                            isNotHasSatampImage = true;
                            break;
                        }
                    }
                    if (isNotHasSatampImage){
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The flag is set before the pages are activated, so pages created later can see it through
     * isStampInitialized; only pages that already have a tag are activated here.
     */
    private void onFinishInitStamp() {
        mStampInitialized = true;

        for (int index = 0; index < mPageTags.size(); index++) {
            NewTicketPageFragment fragment = (NewTicketPageFragment) getSupportFragmentManager().findFragmentByTag(mPageTags.valueAt(index));
            if (fragment != null) {
                fragment.activateStamp();
            }
        }

        // The view time is stored in seconds. For each ticket still flagged new, the flag is
        // cleared in the table that matches the language setting and a ViewedTicketInfo with id -1
        // is saved; an inbound update failure is printed and the record is still saved.
        long viewedAt = System.currentTimeMillis() / 1000;
        TicketTable ticketTable = new TicketTable();
        TicketInboundTable ticketDaoInbound = new TicketInboundTable();
        ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
        for (Ticket ticket : mTickets) {
            if (ticket.getIsNew()) {
                if (LanguageUltility.isJa()) {
                    ticketTable.updateNewFlagOff(this, ticket.getItemId());
                } else {
                    try {
                        ticketDaoInbound.updateNewFlagOff(this, ticket.getItemId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ViewedTicketInfo viewedTicketInfo = new ViewedTicketInfo(-1, ticket.getItemId(), viewedAt);
                viewedTicketInfoTable.save(this, viewedTicketInfo);
            }
        }
    }

    /**
     * The starting page always comes from the launch intent, defaulting to 0, even after a
     * restore.
     */
    private void bindData() {
        mPager.setCurrentItem(getIntent().getIntExtra(ARG_PAGER_INDEX, 0));
    }

    /**
     * Each load raises the progress count and requests stamp info for the item ids of every ticket
     * in mTickets.
     */
    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {
        @Override
        public Loader<StampInfoApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(1);
            List<String> tkidList = new ArrayList<String>();
            for (Ticket ticket : mTickets) {
                tkidList.add(ticket.getItemId());
            }
            return new StampInfoApiLoader(VaccineLockActivity.this, tkidList);
        }

        // Succeeds when there is a result, either no retry is needed or no pair can be shown
        // offline now, and the stamp data is now complete. Example: a result that needs a retry
        // while some pair is offline-capable fails and shows the reload dialog again.
        @Override
        public void onLoadFinished(Loader<StampInfoApiResult> loader, StampInfoApiResult result) {
            boolean noConfig = false;
            for (Concert concert : mConcerts) {
                for (Ticket ticket : mTickets) {
                    if (concert.canShowOfflineNow(ticket)) {
                        noConfig = true;
                        break;
                    }
                }
            }
            boolean isSucceed = result != null && (!result.needRetry() || !noConfig) && !checkEachTicketNotHasStamps();
            if (isSucceed) {
                onFinishInitStamp();
            } else {
                showConfirm(R.string.confirm_message_ticket_information, R.string.dialog_button_reload, R.string.dialog_button_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null, mStampInfoLoaderCallbacks);
                        } else {
                            finish();
                        }
                    }
                });
            }

            // Destroying the loader after handling means the next initLoader from the dialog
            // creates a fresh request instead of redelivering this result.
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        }

        // Lowers the count raised in onCreateLoader when the loader is reset.
        @Override
        public void onLoaderReset(Loader<StampInfoApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    /**
     * The count decides the overlay: one +1 gives 1 and shows it, and the matching -1 gives 0 and
     * hides it.
     */
    void updateProcessCount(int count) {
        boolean show = mProcessCount.addAndGet(count) > 0;
        setProgressOverlayVisible(show);
    }

    @Override
    public void dropLoginInformation() {
        super.dropLoginInformation();
    }


    /**
     * Cancels any earlier timer first. If more than the 5 s buffer remains, it schedules the alert
     * at the deadline; otherwise it shows the alert now. Example: resuming with 3 s left alerts at
     * once. The task runs on the Timer thread, so it posts to the UI thread before showing the
     * dialog.
     */
    private void startExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
        }

        if (mExpireTime == EXPIRATION_DISABLED) {
            return;
        }

        if (mExpireTime == EXPIRATION_READY) {
            mExpireTime = System.currentTimeMillis() + EXPIRE_DURATION;
        }

        if (System.currentTimeMillis() < (mExpireTime - EXPIRE_DURATION_BUFFER)) {
            mExpirationTimer = new Timer();
            mExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishWithExpirationAlert();
                        }
                    });
                }
            }, new Date(mExpireTime));
        } else {
            finishWithExpirationAlert();
        }
    }

    /**
     * Cleared to null so a later start creates a new Timer; a cancelled Timer cannot be scheduled
     * again.
     */
    private void stopExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
            mExpirationTimer = null;
        }
    }

    /**
     * The dialog's button closes the screen.
     */
    private void finishWithExpirationAlert() {
        showAlert(R.string.alert_message_ticket_reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * For a single order with no group or facility id, the first ticket in the list is returned
     * whatever the position. Otherwise the branch 0 ticket with the same cid and order number is
     * read from the table that matches the language setting; null results when none is found or
     * the inbound query fails.
     */
    public Ticket getFirstTicket(int position) {
        LockViewTicket ticket = mTickets.get(position);

        if (ticket == null) {
            return null;
        }

        int concertIndex = ticket.mConcertIndex;

        if(!mConcerts.get(concertIndex).isConcertGroup() && mFacilityGroupTicketTypeId == null ) {
            return getTicket(0);
        } else {
            List<Ticket> ticketList1 = null;
            if (LanguageUltility.isJa()){
                ticketList1 = new TicketTable().getByCidAndOrderNoAndBranchNo(TicketApplication.getInstance().getApplicationContext(), ticket.getCId(), ticket.getOrderNo(), 0);
            }else {
                try {
                    ticketList1 = new TicketInboundTable().getByCidAndOrderNoAndBranchNo(TicketApplication.getInstance().getApplicationContext(), ticket.getCId(), ticket.getOrderNo(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ticketList1 != null && 0 < ticketList1.size()) {
                return ticketList1.get(0);
            }
        }
        return null;
    }

    @Override
    public void setProgressOverlayVisible(boolean visible) {
        super.setProgressOverlayVisible(visible);
    }

    private static class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Page count equals mTickets.size(), so the placeholder ticket on the empty facility path
     * still produces one page.
     */
    private class TicketPagerAdapter extends FragmentPagerAdapter {

        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter may reuse a fragment already held by the FragmentManager, for
         * example after recreation, so the tag is taken from the fragment actually returned rather
         * than from getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            mPageTags.put(position, fragment.getTag());
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a page once per position, passing the position and the total ticket count,
            // and reuses it afterwards.
            if (!mTicketPages.containsKey(position)) {
                int ticketCount = mTickets.size();
                mTicketPages.put(position, VaccineLockFragment.newInstance(position, ticketCount));
            }
            return mTicketPages.get(position);
        }

        @Override
        public int getCount() {
            return mTickets.size();
        }
    }

    /**
     * The originals are captured only while null, so a second resume does not record 255 as the
     * original. Manual mode is set before brightness 255, the top of the 0-255 setting range; each
     * failure, such as a SecurityException when writing settings is not permitted, is ignored so
     * the screen still opens.
     */
    private void setMaxbrightness() {
        if(originalBrightness == null){
            try {
                originalBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
            }
        }

        if(originalBrightnessMode == null) {
            try {
                originalBrightnessMode = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Exception e) {
            }
        }

        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
        }

        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Exception e) {
        }
    }

    /**
     * Each value is written back and then set to null, so the next setMaxbrightness captures fresh
     * originals.
     */
    private void restoreBrightness() {
        if(originalBrightness != null) {
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            } catch (Exception e) {
            }
            originalBrightness = null;
        }

        if(originalBrightnessMode != null) {
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, originalBrightnessMode);
            } catch (Exception e) {
            }
            originalBrightnessMode = null;
        }
    }

    /**
     * The image button behaves like the back button after the base class has handled it.
     */
    @Override
    public void onImageButtonClick(View view) {
        super.onImageButtonClick(view);
        onBackPressed();
    }

    /**
     * Resets the page view only when isJa() is false and the current page exists and allows
     * stamping.
     */
    @Override
    public void onDialogClose() {
        VaccineLockFragment page = getCurrentPage();
        if(page != null && page.isStampAvailable()) {
            if (!LanguageUltility.isJa()){
                page.resetView();
            }
        }
    }

    /**
     * Every exit path goes through here. CURRENT_TICKET is added only when the pager and tickets
     * exist, and RESULT_OK is set only when mTickets exists and no ticket can still be stamped;
     * early exits with a null mTickets give RESULT_CANCELED.
     */
    @Override
    public void finish() {
        Intent result = new Intent();
        result.putExtra("VACCINATION_UNLOCKED_RESULT", "VACCINATION_UNLOCKED_RESULT");
        if (mPager != null && mTickets != null && !mTickets.isEmpty()) {
            result.putExtra("CURRENT_TICKET", getCurrentTicket().getTicketId());
        }
        if (mTickets != null && canStampByAll()) {
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED,result);
        }
        super.finish();
    }

    @Override
    protected boolean isAndroidBackButtonEnable() {
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    /**
     * A Ticket copy plus the index of its concert in mConcerts and mOriginalConcert. The
     * no-argument form leaves the index at 0 and is used for the placeholder page.
     */
    class LockViewTicket extends Ticket{
        public LockViewTicket(Ticket ticket, int concertIndex) {
            super(ticket);
            mConcertIndex = concertIndex;
        }
        public LockViewTicket() {
            super();
        }
        public int mConcertIndex;
    }

}
