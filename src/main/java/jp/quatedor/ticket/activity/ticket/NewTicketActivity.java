/*
 * Shows the tickets of one order, or of one facility-group ticket type, as swipeable pages, built
 * from local tables that depend on the language mode. In non-Japanese mode the displayed data
 * comes from the inbound tables, and parallel "original" lists are filled from the base tables.
 * onCreate fills mConcerts and mTickets, and each NewViewTicket carries an mConcertIndex into
 * mConcerts; the pager adapter and the page-index getters used by NewTicketPageFragment all
 * resolve through that pairing. Once the pages exist, local stamp data is checked and reloaded
 * through a loader if incomplete, then the face-picture status is evaluated and its message is
 * pushed to the pages. A one-hour expiration timer, screen-on with maximum brightness during the
 * imprint term, a passcode-guarded manual stamp path and a shared progress counter complete the
 * flow.
 */
package jp.quatedor.ticket.activity.ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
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
import jp.quatedor.ticket.loader.CancelDistributeApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.loader.ReturnDistributeApiLoader;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.loader.StampInfoApiLoader;
import jp.quatedor.ticket.loader.TicketUseApiLoader;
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
import jp.quatedor.ticket.util.FacePicturePreferenceHelper;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Receives passcode results and dialog-close events from PasscodeDialogFragment through
 * onPasscodeInput and onDialogClose.
 */
public class NewTicketActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener, PasscodeDialogFragment.DialogListener {
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID";
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private static final String ARG_FACE_PICTURE_ID = "ARG_FACE_PICTURE_ID";

    /**
     * Sentinel meaning "no deadline yet": startExpirationTimer turns it into now plus
     * EXPIRE_DURATION on the first resume. Both sentinels sit at the top of the long range, so the
     * restore-time check "now >= mExpireTime" in onCreate cannot close the screen for either of
     * them.
     */
    private static final long EXPIRATION_READY      = Long.MAX_VALUE - 1;
    /**
     * Sentinel meaning "never expire". onCreate sets it when every concert can show every ticket
     * offline, and startExpirationTimer returns early without scheduling anything when it sees
     * this value.
     */
    private static final long EXPIRATION_DISABLED   = Long.MAX_VALUE;
    /**
     * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
     */
    private static final long EXPIRE_DURATION = 1 * 60 * 60 * 1000L;

    /**
     * Grace window before the deadline. If resuming leaves less than 5 seconds, the expiry alert
     * is shown at once instead of scheduling a timer. For example, a deadline at T with the
     * current time at T - 3000 gives 3000 < 5000, so the alert appears immediately.
     */
    private static final long EXPIRE_DURATION_BUFFER = 5 * 1000L;


    /**
     * Absolute deadline in epoch milliseconds, or one of the two sentinels. onSaveInstanceState
     * stores it, so a recreated screen keeps the same deadline instead of starting a fresh hour.
     */
    private long mExpireTime = EXPIRATION_READY;
    private Timer mExpirationTimer;

        /**
         * mPager is assigned only when a content view is set in onCreate, so calls arriving before
         * then, or on a screen closed early, are ignored.
         */
        public void setPagerSwipeHold(boolean isHold) {
        if(null != mPager) {
            mPager.setSwipeHold(isHold);
        }
    }

    /**
     * ViewPager whose swiping can be switched off. While isSwipeHold is true, both touch hooks
     * return false, so the pager neither steals the gesture from its children nor scrolls itself.
     */
    public static class CustomViewPager extends ViewPager {
        boolean isSwipeHold = false;

        public CustomViewPager(Context context) {
            super(context);
        }

        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setSwipeHold(boolean isHold){
            isSwipeHold=isHold;
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false without calling super means the drag is not consumed, and no page
            // change starts from this event.
            if(isSwipeHold){
                return false;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Not intercepting leaves the whole gesture to the child page views while the hold is
            // on.
            if(isSwipeHold){
                return false;
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    /**
     * Shorthand for an order-based launch with no facility-group type.
     */
    public static void start(AbstractBaseActivity activity, long concertRecordId, String orderNo, int pagerIndex) {
        start(activity, concertRecordId, orderNo, pagerIndex, null);
    }
    /**
     * Every order-based and type-based launch passes through here. The intent carries the concert
     * record id, the order number, the initial page index and an optional facility-group ticket
     * type id.
     */
    public static void start(AbstractBaseActivity activity, long concertRecordId, String orderNo, int pagerIndex
            , String FacilityGroupTicketTypeId) {
        // Because && binds tighter than ||, this returns when the activity is null, or when the
        // order number is empty and no type id was given. One of the two identifiers is enough to
        // launch.
        if (activity == null || TextUtils.isEmpty(orderNo) == true && FacilityGroupTicketTypeId == null) {
            return;
        }
        Intent intent = new Intent(activity, NewTicketActivity.class);
        intent.putExtra(ARG_CONCERT_ID, concertRecordId);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, pagerIndex);
        if (FacilityGroupTicketTypeId != null) {
            intent.putExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID, FacilityGroupTicketTypeId);
        }
        // Launched for a result in the base class's MODAL mode with request code 260. finish()
        // always supplies RESULT_OK with a marker extra to the caller.
        activity.startActivityForResult(intent, ActivityMode.MODAL, 260);
    }

    public static void start(AbstractBaseActivity activity, long concertRecordId, String orderNo) {
        start(activity, concertRecordId, orderNo, 0, null);
    }
    /**
     * The parameter is named like its type. Its item id becomes the facility-group ticket type id,
     * or null when no item is given.
     */
    public static void start(AbstractBaseActivity activity, long concertRecordId, String orderNo, TableC TableC) {
        start(activity, concertRecordId, orderNo, 0
                , TableC != null ? TableC.getItemId() : null);
    }

    /**
     * Loader ids are distinct within this activity's LoaderManager, so restartLoader or
     * destroyLoader affects only the matching request.
     */
    static final int LOADER_ID_USE_TICKET       = 0x1001;
    private static final int LOADER_ID_CANCEL_DISTRIBUTION       = 0x1003;
    private static final int LOADER_ID_FACE_PICTURE     = 0x1004;
    private static final int LOADER_ID_STAMPINFO_API    = 0x1005;
    private static final int LOADER_ID_SENDLOGS = 0x1006;

    private String mOrderNo;
    /**
     * Concerts indexed by NewViewTicket.mConcertIndex. Index 0 is the launching concert in order
     * mode, or the first concert met in facility mode.
     */
    private List<Concert> mConcerts;
    /**
     * Base-table concerts, added only in non-Japanese mode so that they line up with mConcerts by
     * index.
     */
    private List<Concert>           mOriginalConcert;
    /**
     * One entry per pager page. getCount, the page getters and stamping all index into this list
     * by page position.
     */
    private List<NewViewTicket>           mTickets;
    /**
     * Base-table copies of the displayed tickets, filled only in non-Japanese mode and read by
     * getOriginalTicket at the same page position.
     */
    private List<NewViewTicket>           mOriginalTickets;
    private Tour mTour;
    private Tour mOriginalTour;
    private View mTicketBg;
    private Button mFriendTicketGroupTransfer;
    private boolean mIsShownTradingPrepalationConfirm;
    /**
     * True only for the facility-group path when no ticket qualified; a single placeholder page is
     * then shown.
     */
    private boolean mIsNoneTicket = false;

    private CustomViewPager mPager;

    /**
     * Listener with empty callbacks.
     */
    private class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageSelected(int page) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Number of background operations in progress. Positive values keep the progress overlay
     * visible, as handled by updateProcessCount.
     */
    private AtomicInteger mProcessCount;
    /**
     * Set when a ticket id listed for the facility-group type is missing from the local ticket
     * table. onResume then shows an alert whose button closes the screen.
     */
    private boolean mIsTourApiUnfinished = false;
    /**
     * Display type of the matching TableB in facility mode; it stays -1 when no TableC matched the
     * type id.
     */
    private long mFacilityGroupDisplayType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期化中に例外が発生した場合は画面を閉じる
        boolean isInitialized = false;
        // If anything throws before the UI is marked initialized, the screen is finished and the
        // error is still rethrown.
        try {
            if (isLoggedIn() == false) {
                finish();
                return;
            }

            // 引数のチェック
            long concertRecordId = -1;

            // A fresh launch reads the intent. A recreated instance reads the saved state,
            // including the deadline, so the screen closes at once if the deadline passed while it
            // was in the background.
            if (savedInstanceState == null) {
                Intent intent = getIntent();
                if (intent != null) {
                    concertRecordId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }
            } else {
                // On restore the concert id and order number are those saved from the page that
                // was current, which may differ from the launching values.
                concertRecordId = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
                mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
                mFacilityGroupTicketTypeId = savedInstanceState.getString(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);

                // 有効期限チェック
                if (System.currentTimeMillis() >= mExpireTime) {
                    finish();
                    return;
                }
            }

            // At least an order number or a facility-group type id is needed. Without either,
            // there is nothing to look up.
            if (TextUtils.isEmpty(mOrderNo) && mFacilityGroupTicketTypeId == null) {
                finish();
                return;
            }

            mConcerts = new ArrayList<Concert>();
            mOriginalConcert = new ArrayList<Concert>();

            Concert tmpConcert = null;
            Concert tmpOriginalConcert = null;
            // In non-Japanese mode the displayed concert comes from the inbound table and its
            // base-table counterpart is kept as the original. In Japanese mode only the base table
            // is read, and tmpOriginalConcert stays null.
            if (false == LanguageUltility.isJa()) {
                tmpConcert = new ConcertInboundTable().get(this, concertRecordId);
                tmpOriginalConcert = new ConcertTable().get(this, concertRecordId);
            } else {
                tmpConcert = new ConcertTable().get(this, concertRecordId);
            }
            // Order mode needs the concert to exist and loads its tour up front. Facility mode
            // leaves the tour null, and getTour then looks it up per page.
            if (mFacilityGroupTicketTypeId == null) {
                if (tmpConcert == null) {
                    finish();
                    return;
                }
                if (false == LanguageUltility.isJa()) {
                    mTour = new TourInboundTable().getByItemId(this, tmpConcert.getTourId());
                    mOriginalTour = new TourTable().getByItemId(this, tmpConcert.getTourId());
                } else {
                    mTour = new TourTable().getByItemId(this, tmpConcert.getTourId());
                }
            } else {
                mTour = null;
                mOriginalTour = null;
            }

            mTickets = new ArrayList<NewViewTicket>();
            mOriginalTickets = new ArrayList<NewViewTicket>();
            boolean isFirstConcert = false;
            if (mFacilityGroupTicketTypeId == null) {
                List<Ticket> tickets = null;
                List<Ticket> baseTickets = null;
                if (false == LanguageUltility.isJa()) {
                    tickets = new TicketInboundTable().getByCidAndOrderNo(this, tmpConcert.getItemId(), mOrderNo);
                    baseTickets = new TicketTable().getByCidAndOrderNo(this, tmpConcert.getItemId(), mOrderNo);
                } else {
                    tickets = new TicketTable().getByCidAndOrderNo(this, tmpConcert.getItemId(), mOrderNo);
                }

                // Tickets of the launching order get concert index 0. Mirror tickets are skipped.
                // Concerts that require vaccination use the vaccine-aware visibility check, and
                // all other concerts use the plain one. isFirstConcert records whether any
                // accepted ticket is for today.
                for (Ticket ticket : tickets) {
                    NewViewTicket newViewTicket = new NewViewTicket(ticket, 0);
                    if (tmpConcert.getRequireVaccination()) {
                        if (ticket.canShowNewStampTicketWithVaccine(getApplicationContext())
                                && false == newViewTicket.isMirror()) {
                            mTickets.add(newViewTicket);
                            if (tmpConcert.isToday(newViewTicket)) {
                                isFirstConcert = true;
                            }
                        }
                    } else if (ticket.canShowNewStampTicket()
                            && false == newViewTicket.isMirror()) {
                        mTickets.add(newViewTicket);
                        if (tmpConcert.isToday(newViewTicket)) {
                            isFirstConcert = true;
                        }
                    }
                }

                mConcerts.add(tmpConcert);
                // Repeats the same filter over the base-table tickets so that mOriginalTickets
                // matches mTickets. This happens only in non-Japanese mode, and only when base
                // tickets were loaded.
                if (false == LanguageUltility.isJa()
                        && baseTickets != null) {
                    for (Ticket ticket : baseTickets) {
                        NewViewTicket newViewTicket = new NewViewTicket(ticket, 0);
                        if (tmpConcert.getRequireVaccination()) {
                            if (ticket.canShowNewStampTicketWithVaccine(getApplicationContext())
                                    && false == newViewTicket.isMirror()) {
                                mOriginalTickets.add(newViewTicket);
                                if (tmpConcert.isToday(newViewTicket)) {
                                    isFirstConcert = true;
                                }
                            }
                        } else if (ticket.canShowNewStampTicket()
                                && false == newViewTicket.isMirror()) {
                            mOriginalTickets.add(newViewTicket);
                            if (tmpConcert.isToday(newViewTicket)) {
                                isFirstConcert = true;
                            }
                        }
                    }
                    mOriginalConcert.add(tmpOriginalConcert);
                }

                // For grouped concerts the related orders come from a JSON list. Group ids start
                // at 1 because index 0 already belongs to the launching concert.
                if (tmpConcert.isConcertGroup()) {
                    int concertGroupId = 1;
                    Gson gson = new Gson();
                    List<ConcertGroup> list = gson.fromJson(tmpConcert.getConcertGroupListJsonString(), ConcertGroups.class).getConcertGroupList();
                    for (ConcertGroup concertGroup : list) {
                        if (concertGroup == null) {
                            continue;
                        }

                        final String cid = concertGroup.getCid();
                        final String orderNo = concertGroup.getOrderNo();

                        Concert groupConcert;
                        // An entry is loaded when its concert id or its order number differs from
                        // the launching order. The entry equal to the launching order is skipped
                        // before the id is incremented, so group ids stay equal to positions in
                        // mConcerts.
                        if (cid.equals(tmpConcert.getItemId()) == false) {
                            groupConcert = LanguageUltility.isJa() ? new ConcertTable().getByItemId(this, cid) : new ConcertInboundTable().getByItemId(this, cid);
                            tmpOriginalConcert = new ConcertTable().getByItemId(this, cid);
                            tickets = LanguageUltility.isJa() ? new TicketTable().getByCidAndOrderNo(this, cid, orderNo) : new TicketInboundTable().getByCidAndOrderNo(this, cid, orderNo);
                            baseTickets = new TicketTable().getByCidAndOrderNo(this, cid, orderNo);
                        } else if (false == orderNo.equals(mOrderNo)) {
                            groupConcert = LanguageUltility.isJa() ? new ConcertTable().getByItemId(this, cid) : new ConcertInboundTable().getByItemId(this, cid);
                            tmpOriginalConcert = new ConcertTable().getByItemId(this, cid);
                            tickets = LanguageUltility.isJa() ? new TicketTable().getByCidAndOrderNo(this, cid, orderNo) : new TicketInboundTable().getByCidAndOrderNo(this, cid, orderNo);
                            baseTickets = new TicketTable().getByCidAndOrderNo(this, cid, orderNo);
                        } else {
                            continue;
                        }

                        for (Ticket ticket : tickets) {
                            NewViewTicket newViewTicket = new NewViewTicket(ticket, concertGroupId);

                            // A group ticket is kept only if its "today" status matches
                            // isFirstConcert. For example, if the launching order has a ticket for
                            // today, a group ticket for tomorrow gives false != true and is
                            // dropped. If the launching order has none for today, only non-today
                            // group tickets remain. The vaccination rule is read from the
                            // launching concert.
                            if (isFirstConcert == groupConcert.isToday(newViewTicket)) {
                                if (tmpConcert.getRequireVaccination()) {
                                    if (ticket.canShowNewStampTicketWithVaccine(getApplicationContext())) {
                                        mTickets.add(newViewTicket);
                                    }
                                } else if (ticket.canShowNewStampTicket()) {
                                    mTickets.add(newViewTicket);
                                }
                            }
                        }

                        // Added after its tickets have been given index concertGroupId, which at
                        // this point equals the position this add creates.
                        mConcerts.add(groupConcert);
                        if (false == LanguageUltility.isJa()
                                && baseTickets != null && tickets != null) {
                            for (Ticket ticket : baseTickets) {
                                NewViewTicket newViewTicket = new NewViewTicket(ticket, concertGroupId);

                                if (isFirstConcert == groupConcert.isToday(newViewTicket)) {
                                    if (tmpConcert.getRequireVaccination()) {
                                        if (ticket.canShowNewStampTicketWithVaccine(getApplicationContext())) {
                                            mOriginalTickets.add(newViewTicket);
                                        }
                                    } else if (ticket.canShowNewStampTicket()) {
                                        mOriginalTickets.add(newViewTicket);
                                    }
                                }
                            }
                            mOriginalConcert.add(tmpOriginalConcert);
                        }

                        concertGroupId++;
                    }

                    // Orders pages by concert id, then order number, then branch number ascending.
                    // A null string on either side leaves that level equal and falls through to
                    // the next key. Each ticket keeps its own concert index, so lookups still
                    // resolve after reordering.
                    Collections.sort(mTickets, new Comparator<NewViewTicket>() {
                        @Override
                        public int compare(NewViewTicket lhs, NewViewTicket rhs) {
                            int rltStr = 0;

                            String text1 = lhs.getCId();
                            String text2 = rhs.getCId();
                            if ((text1 != null) && (text2 != null)) {
                                rltStr = text1.compareTo(text2);
                            }

                            if (rltStr == 0) {
                                text1 = lhs.getOrderNo();
                                text2 = rhs.getOrderNo();

                                if ((text1 != null) && (text2 != null)) {
                                    rltStr = text1.compareTo(text2);
                                }
                            }

                            if (rltStr == 0) {
                                int branch1 = lhs.getBranchNo();
                                int branch2 = rhs.getBranchNo();

                                if (branch1 > branch2) {
                                    rltStr = 1;
                                } else if (branch1 < branch2) {
                                    rltStr = -1;
                                }
                            }


                            return rltStr;
                        }
                    });
                    // Sorted with the same key so that getOriginalTicket(i) and getTicket(i)
                    // continue to refer to corresponding tickets.
                    if (false == LanguageUltility.isJa()
                            && mOriginalTickets != null) {
                        Collections.sort(mOriginalTickets, new Comparator<NewViewTicket>() {
                            @Override
                            public int compare(NewViewTicket lhs, NewViewTicket rhs) {
                                int rltStr = 0;

                                String text1 = lhs.getCId();
                                String text2 = rhs.getCId();
                                if ((text1 != null) && (text2 != null)) {
                                    rltStr = text1.compareTo(text2);
                                }

                                if (rltStr == 0) {
                                    text1 = lhs.getOrderNo();
                                    text2 = rhs.getOrderNo();

                                    if ((text1 != null) && (text2 != null)) {
                                        rltStr = text1.compareTo(text2);
                                    }
                                }

                                if (rltStr == 0) {
                                    int branch1 = lhs.getBranchNo();
                                    int branch2 = rhs.getBranchNo();

                                    if (branch1 > branch2) {
                                        rltStr = 1;
                                    } else if (branch1 < branch2) {
                                        rltStr = -1;
                                    }
                                }


                                return rltStr;
                            }
                        });
                    }
                }
            } else {
                // Facility-group mode searches every TableA → TableB → TableC tree for a TableC
                // whose item id equals the type id. It records that TableC's parent TableB and its
                // display type. If several match, the last one scanned wins.
                TableATable tableATable = new TableATable();
                TableAInboundTable tableAInboundTable = new TableAInboundTable();
                TicketListTable ticketListTable = new TicketListTable();
                TicketListInboundTable ticketListInboundTable = new TicketListInboundTable();
                TableB hitTableB = null;
                if (LanguageUltility.isJa()) {
                    List<TableA> tableAList = null;
                    // The source list depends on the contents API mode stored in preferences: mode
                    // 2 reads the ticket-list table, and any other value reads the TableA table.
                    if (PreferenceHelper.getContentsApiMode(this) == 2) {
                        tableAList = ticketListTable.get(this);
                    } else {
                        tableAList = tableATable.get(this);
                    }
                    if (tableAList != null) {
                        for (TableA tableA : tableAList) {
                            List<TableB> tableBList = tableA.getTableBList();
                            for (TableB tableB : tableBList) {
                                List<TableC> tableCList = tableB.getTableCList();
                                for (TableC tableC : tableCList) {
                                    if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                        mFacilityGroupDisplayType = tableB.getDisplayType();
                                        hitTableB = tableB;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    List<TableA> tableAList = null;
                    if (PreferenceHelper.getContentsApiMode(this) == 2) {
                        tableAList = ticketListInboundTable.get(this);
                    } else {
                        tableAList = tableAInboundTable.get(this);
                    }
                    if (tableAList != null) {
                        for (TableA tableA : tableAList) {
                            List<TableB> tableBList = tableA.getTableBList();
                            for (TableB tableB : tableBList) {
                                List<TableC> tableCList = tableB.getTableCList();
                                for (TableC tableC : tableCList) {
                                    if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                        mFacilityGroupDisplayType = tableB.getDisplayType();
                                        hitTableB = tableB;
                                    }
                                }
                            }
                        }
                    }
                }

                // Starts at -1 so that the first new concert id gets index 0. hitCidList grows
                // together with mConcerts, so indexOf(cid) gives the concert index for repeats.
                // For example, tickets with concert ids A, B, A get indices 0, 1, 0.
                int concertGroupId = -1;
                TicketTable ticketTable = new TicketTable();
                TicketInboundTable ticketInboundTable = new TicketInboundTable();
                List<String> hitCidList = new ArrayList<String>();
                List<Integer> concertGroupIdList = new ArrayList<Integer>();
                List<TableC> tableCList = hitTableB != null ? hitTableB.getTableCList() : new ArrayList<TableC>();
                for (TableC tableC : tableCList) {
                    List<String> tkIdList = tableC.getTkidList();
                    for (String tkId : tkIdList) {
                        Ticket ticket = null;
                        Ticket originalTicket = null;
                        if (LanguageUltility.isJa()) {
                            ticket = ticketTable.getByItemId(this, tkId);
                        } else {
                            ticket = ticketInboundTable.getByItemId(this, tkId);
                            originalTicket = ticketTable.getByItemId(this, tkId);
                        }
                        // A listed ticket that is missing locally flags the data as incomplete and
                        // stops reading the rest of this TableC's ids. Scanning continues with the
                        // next TableC.
                        if (ticket == null) {
                            mIsTourApiUnfinished = true;
                            break;
                        }
                        String cid = ticket.getCId();

                        int concertIndex;
                        if (hitCidList.contains(cid) == false) {
                            Concert hitConcert = null;
                            if (LanguageUltility.isJa()) {
                                hitConcert = new ConcertTable().getByItemId(this, cid);
                            } else {
                                hitConcert = new ConcertInboundTable().getByItemId(this, cid);
                                // In non-Japanese mode the base-table concert is appended
                                // alongside, keeping mOriginalConcert indices equal to mConcerts
                                // indices.
                                tmpOriginalConcert = new ConcertTable().getByItemId(this, cid);
                                mOriginalConcert.add(tmpOriginalConcert);
                            }
                            mConcerts.add(hitConcert);
                            hitCidList.add(cid);
                            concertGroupId++;
                            concertGroupIdList.add(concertGroupId);
                            concertIndex = concertGroupId;
                        } else {
                            concertIndex = hitCidList.indexOf(cid);
                        }
                        concertGroupIdList.add(concertIndex);

                        NewViewTicket newViewTicket = new NewViewTicket(ticket, concertIndex);

                        // The vaccination rule here is taken from tmpConcert, the concert loaded
                        // from the launching record id. Mirror tickets are excluded. An original
                        // ticket is added only when its displayed ticket was added, which keeps
                        // the two lists aligned.
                        if (tmpConcert.getRequireVaccination()) {
                            if (ticket.canShowNewStampTicketWithVaccine(getApplicationContext())) {
                                if (false == newViewTicket.isMirror()) {
                                    mTickets.add(newViewTicket);
                                    if (false == LanguageUltility.isJa()
                                            && originalTicket != null) {
                                        newViewTicket = new NewViewTicket(originalTicket, concertIndex);
                                        mOriginalTickets.add(newViewTicket);
                                    }
                                }
                            }
                        } else if (ticket.canShowNewStampTicket()) {
                            if (false == newViewTicket.isMirror()) {
                                mTickets.add(newViewTicket);
                                if (false == LanguageUltility.isJa()
                                        && originalTicket != null) {
                                    newViewTicket = new NewViewTicket(originalTicket, concertIndex);
                                    mOriginalTickets.add(newViewTicket);
                                }
                            }
                        }
                    }
                }

                mProcessCount = new AtomicInteger(0);

                // With no qualifying tickets, a blank Concert and a blank NewViewTicket are added,
                // so the adapter has one page. The blank ticket's default concert index of 0
                // resolves to the blank concert. Stamp initialization and the online checks are
                // skipped.
                if (1 > mTickets.size()) {
                    mIsNoneTicket = true;

                    Concert noneConcert = new Concert();
                    mConcerts.add(noneConcert);

                    NewViewTicket noneTicket = new NewViewTicket();
                    mTickets.add(noneTicket);

                    setContentViewForNoneTicket();
                    updateBackgroundColor();

                    setupPagesForNoneTicket();
                    return;
                } else {
                    setContentView();
                    updateBackgroundColor();

                    setupPages();

                    initStampView();
                    bindData();
                    isInitialized = true;
                }
            }

            // Order mode without a tour or without any visible ticket closes the screen. A screen
            // that was already built is left open.
            if (mTour == null || mTickets == null || mTickets.size() < 1) {
                if (isInitialized == false) {
                    finish();
                }
                return;
            }
            mProcessCount = new AtomicInteger(0);
            // True if any concert has not been marked read yet. checkFacePictureCondition uses
            // this to decide whether to show the "required" alerts.
            mIsFirstAccess = false;
            for (Concert concert : mConcerts) {
                if (concert.getIsRead() == false) {
                    mIsFirstAccess = true;
                    break;
                }
            }
            // isOffline stays true only if every concert can show every ticket offline right now.
            // The inner break only shortens the scan, because one false is enough.
            boolean isOnline = SystemInfo.isConnectInternet(this);
            boolean isOffline = true;
            for (Concert concert : mConcerts) {
                for (Ticket ticket : mTickets) {
                    if (concert.canShowOfflineNow(ticket) == false) {
                        isOffline = false;
                        break;
                    }
                }
            }

            // Offline-capable tickets never expire, but a deadline restored from saved state is
            // kept. Otherwise, without a network connection, an alert closes the screen before any
            // UI is built.
            if (isOffline == true) {
                if (mExpireTime == EXPIRATION_READY) {
                    mExpireTime = EXPIRATION_DISABLED;
                }
            } else if (isOnline == false) {
                showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                return;
            }

            // Order-mode UI setup. Stamp checks run after the pages exist, and bindData then
            // selects the requested page.
            setContentView();
            updateBackgroundColor();

            setupPages();

            initStampView();
            bindData();
        } catch (Throwable e) {
            if (isInitialized == false) {
                finish();
            }
            throw e;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendScreen(this, Analytics.Screen.TICKET);
    }

    boolean isNoneTicket() {
        return mIsNoneTicket;
    }

    boolean isTourApiUnfinished() {
        return mIsTourApiUnfinished;
    }

    long getFacilityGroupDisplayType() {
        return mFacilityGroupDisplayType;
    }

    /**
     * Runs after onCreate and on every return to the screen, so the expiration timer and screen
     * brightness are re-established each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Execution continues after showing the alert, so the timer and brightness steps below
        // still run until the user dismisses it.
        if (mIsTourApiUnfinished) {
            showAlert(R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // When the base class reports that sharing is required, sharing starts, and neither the
        // timer nor the brightness change is applied.
        if (isRequiredSharing()) {
            startShare();
            return;
        }
        startExpirationTimer();

        // Screen-on and full brightness are applied if any concert–ticket pair is within its
        // imprint term.
        boolean isInImprintTerm = false;
        for (Concert concert : mConcerts) {
            for (Ticket ticket : mTickets) {
                if (concert.isInImprintTerm(ticket)) {
                    isInImprintTerm = true;
                    break;
                }
            }
        }
        if (isInImprintTerm) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setMaxbrightness();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Sizes the spacer under the status bar to the base class's measured status-bar height.
        // Layouts without the spacer are skipped.
        View statusBarBack = findViewById(R.id.status_bar_margin_area);
        if (statusBarBack == null) {
            return;
        }
        statusBarBack.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mStatusBarHeight));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending timer so it cannot fire while the screen is hidden. onResume
        // reschedules it against the same mExpireTime, so time spent in the background still
        // counts toward the deadline.
        stopExpirationTimer();

        PasscodeDialogFragment.dismiss(getSupportFragmentManager());

        // Drops in-flight use-ticket, face-picture and stamp-info loads. The send-logs and
        // cancel-distribution loaders are not destroyed here.
        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);
        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);

        // Uses the same condition as onResume, so the flag and brightness are undone only when
        // they were set.
        boolean isInImprintTerm = false;
        for (Concert concert : mConcerts) {
            for (Ticket ticket : mTickets) {
                if (concert.isInImprintTerm(ticket)) {
                    isInImprintTerm = true;
                    break;
                }
            }
        }
        if (isInImprintTerm) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            restoreBrightness();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the concert of the current page, not the one from the Intent. Without a pager
        // (the network alert) that is the first page.
        int currentPage = (mPager != null) ? mPager.getCurrentItem() : 0;
        int mConcertIndex = mTickets.get(currentPage).mConcertIndex;
        Concert concert = mConcerts.get(mConcertIndex);
        outState.putLong(ARG_CONCERT_ID, concert.getRecordId());
        outState.putString(ARG_ORDER_NO, mTickets.get(currentPage).getOrderNo());
        // Lets a recreated instance keep counting toward the same deadline, and lets onCreate
        // close it if that deadline has already passed.
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
        outState.putString(ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId);
    }

    /**
     * Continues only when cancel differs from the current page's stamped state. cancel true on an
     * unstamped page leads to a manual stamp, and false on a stamped page leads to a stamp
     * cancellation, as manualConsumeTicket handles it.
     */
    @Override
    public void onPasscodeInput(String passcode, boolean cancel) {
        if (cancel == getCurrentPage().isStamped()) {
            return;
        }

        String savePasscode = getCurrentPage().getPasscode();

        // The entered passcode must equal the one stored on the current page. A mismatch only
        // shows the alert and changes nothing.
        if (passcode.equals(savePasscode) == false) {
            showJaAlert(R.string.alert_consumption_passcode_mismatch, null);
        } else {
            manualConsumeTicket(cancel);
            // After a manual stamp, the device-changed flag is cleared and the current page's data
            // is applied again.
            if (cancel) {
                PreferenceHelper.setDeviceChanged(this, false);
                applyTicketData(mPager.getCurrentItem());

            }
        }
    }

    /**
     * true marks the page as manually stamped and starts the log-sending service. false cancels
     * the stamp, refreshes the page, and sends logs either through a SendLogsApiLoader (auction
     * level 310) or through the service.
     */
    private void manualConsumeTicket(boolean cancel) {
        NewTicketPageFragment page = getCurrentPage();
        if (cancel) {
            page.onManualStamped();

            SendLogsApiService.start(getApplicationContext(), true);
        } else {
            page.onCancelStamp();
            applyTicketData(mPager.getCurrentItem());

            if (getCurrentTicket().getAuctionLevel() == 310) {
                // restartLoader replaces any earlier send-logs request under the same id. The
                // callbacks ignore the result.
                getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {

                    @Override
                    public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                        return new SendLogsApiLoader(NewTicketActivity.this);
                    }

                    @Override
                    public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult data) {

                    }

                    @Override
                    public void onLoaderReset(Loader<SendLogsApiResult> loader) {
                    }
                });
            } else {
                SendLogsApiService.start(getApplicationContext(), true);
            }
        }
    }

    /**
     * A Ticket copy tagged with the position of its concert in mConcerts. The no-argument form
     * builds the placeholder used when no ticket qualifies, and its index defaults to 0.
     */
    class NewViewTicket extends Ticket {
        public int mConcertIndex;

        public NewViewTicket(Ticket ticket, int concertIndex) {
            super(ticket);
            mConcertIndex = concertIndex;
        }
        public NewViewTicket() {
        }

    }

    /**
     * Uses the current page's concert to decide the offline term. The result is true only if
     * distribution is enabled, the current time is within that term, and the ticket is not a trade
     * return.
     */
    public boolean isAuthEnable(Ticket ticket) {
        int currentPage = mPager.getCurrentItem();
        int mConcertIndex = mTickets.get(currentPage).mConcertIndex;
        Concert concert = mConcerts.get(mConcertIndex);

        boolean isOffline = concert.isInOfflineTerm(System.currentTimeMillis(), ticket);
        return ticket.isDistributeStatusEnable() && isOffline && !ticket.isTradeReturn();
    }

    /**
     * Order mode returns the tour loaded in onCreate. Facility mode queries the current page's
     * concert's tour on every call, from the table that matches the language.
     */
    Tour getTour() {
        if (mTour == null) {
            int currentPage = mPager.getCurrentItem();
            int mConcertIndex = mTickets.get(currentPage).mConcertIndex;
            if (LanguageUltility.isJa()) {
                return new TourTable().getByItemId(this, mConcerts.get(mConcertIndex).getTourId());
            } else {
                return new TourInboundTable().getByItemId(this, mConcerts.get(mConcertIndex).getTourId());
            }
        } else {
            return mTour;
        }
    }
    /**
     * Reads the base-table tour. In order mode it falls back to mTour when no original was loaded,
     * which is the case in Japanese mode.
     */
    Tour getOriginalTour() {
        if (mTour == null) {
            int currentPage = mPager.getCurrentItem();
            int mConcertIndex = mTickets.get(currentPage).mConcertIndex;
            return new TourTable().getByItemId(this, mConcerts.get(mConcertIndex).getTourId());
        } else {
            return mOriginalTour != null ? mOriginalTour : mTour;
        }
    }

    /**
     * Maps a page position to its concert through the ticket's mConcertIndex, because page order
     * and concert order differ after sorting.
     */
    Concert getConcert(int index) {
        int mConcertIndex = mTickets.get(index).mConcertIndex;
        return mConcerts.get(mConcertIndex);
    }

    /**
     * Reads the parallel base-table concert. Its list is filled only in non-Japanese mode.
     */
    Concert getOriginalConcert(int index) {
        int mConcertIndex = mTickets.get(index).mConcertIndex;
        return mOriginalConcert.get(mConcertIndex);
    }

    Ticket getTicket(int index) {
        return mTickets.get(index);
    }

    Ticket getOriginalTicket(int index) {
        return mOriginalTickets.get(index);
    }

    /**
     * After a stamp, moves forward to the next page whose ticket can still be stamped. Earlier
     * pages are not revisited. If no later page qualifies, the current page is refreshed, and the
     * screen closes only when no ticket anywhere can be stamped. Example: on page 0 of 3, with
     * page 1 not stampable and page 2 stampable, the pager jumps to page 2.
     */
    void onStamped() {
        updateLastStamped();

        int currentPage = mPager.getCurrentItem();
        for (int i = currentPage+1; i < mTickets.size(); i++) {
            Ticket ticket = getTicket(i);
            if (ticket.canStamp() == true) {
                mPager.setCurrentItem(i);
                return;
            }
        }

        applyTicketData(currentPage);

        if (canStampByAll()) {
            finish();
            return;
        }
    }

    /**
     * Returns true only when no ticket in mTickets can still be stamped. An empty list also gives
     * true.
     */
    private boolean canStampByAll() {
        for (Ticket ticket : mTickets){
            if (ticket.canStamp() == true) {
                return false;
            }
        }
        return true;
    }

    private boolean mStampInitialized;
    private boolean mFacePictureInitialized;
    private String mFacilityGroupTicketTypeId;
    /**
     * Position → fragment tag, recorded in instantiateItem because FragmentPagerAdapter assigns
     * the tags itself. It is used to reach live page fragments through the FragmentManager.
     */
    private SparseArray<String> mPageTags = new SparseArray<String>();

    boolean isStampInitialized() {
        return mStampInitialized;
    }

    boolean isFacePictureInitialized() {
        return mFacePictureInitialized;
    }

    Ticket getCurrentTicket() {
        return mTickets.get(mPager.getCurrentItem());
    }

    /**
     * Returns null when the current position has no recorded or live fragment.
     * checkFacePictureCondition and onDialogClose check for that.
     */
    NewTicketPageFragment getCurrentPage() {
        FragmentManager fm = getSupportFragmentManager();
        NewTicketPageFragment fragment = (NewTicketPageFragment) fm.findFragmentByTag(mPageTags.get(mPager.getCurrentItem()));
        return fragment;
    }

    /**
     * Notifies every live page that the face-picture check is done. The flag lets pages created
     * later query the same state through isFacePictureInitialized.
     */
    void facePictureConditionDidCheck() {
        for (int i = 0; i < mPageTags.size(); i++) {
            FragmentManager fm = getSupportFragmentManager();
            NewTicketPageFragment fragment = (NewTicketPageFragment) fm.findFragmentByTag(mPageTags.valueAt(i));
            if (fragment != null) {
                fragment.facePictureConditionDidCheck();
            }
        }
        mFacePictureInitialized = true;
    }

    private class TicketPagerAdapter extends FragmentPagerAdapter {

        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The superclass may return a fragment that the FragmentManager restored, without calling
         * getItem. Recording the tag here covers both restored and new pages.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            mPageTags.put(position, fragment.getTag());

            return fragment;

        }

        @Override
        public Fragment getItem(int position) {
            // Creates each page fragment once per position, giving it its position and the total
            // page count. Later calls reuse the cached instance from mTicketPages.
            if (mTicketPages.containsKey(position) == false) {
                int count = mTickets.size();
                mTicketPages.put(position, NewTicketPageFragment.newInstance(position, count));
            }

            return mTicketPages.get(position);
        }

        @Override
        public int getCount() {
            return mTickets.size();
        }

    }

    /**
     * Loader callbacks for the ticket-use API. When synchronous, the progress overlay covers the
     * screen from loader creation until the result or the reset. Subclasses receive the result
     * string through the abstract onLoadFinished.
     */
    private abstract class UseTicketLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
        private boolean mSynchronous;

        UseTicketLoaderCallbacks(boolean synchronous) {
            mSynchronous = synchronous;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            if (mSynchronous) {
                setProgressOverlayVisible(true);
            }
            return new TicketUseApiLoader(NewTicketActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }
            onLoadFinished(data);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }
        }

        abstract void onLoadFinished(String result);
    }

    private final Map<Integer, NewTicketPageFragment> mTicketPages = new HashMap<Integer, NewTicketPageFragment>();

    private void setupPages() {
        // Keeps up to six pages on each side of the current one alive, so those fragments keep
        // their state and remain reachable through mPageTags for broadcasts such as activateStamp.
        mPager.setOffscreenPageLimit(6);
        mPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));
    }
    private void setupPagesForNoneTicket() {
        mPager.setOffscreenPageLimit(6);
        mPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Private overload that inflates the ticket layout, binds the pager and configures the
     * navigation bar. The pager exists only after this call.
     */
    private void setContentView() {
        setContentView(R.layout.activity_new_ticket);
        mPager = (CustomViewPager) findViewById(R.id.ticket_pager2);
        setNavigationBarResource();
    }

    private void setContentView2(int layoutid) {
        setNavigationBarResource();
    }

    private void setContentViewForNoneTicket() {
        setContentView(R.layout.activity_new_ticket);
        mPager = (CustomViewPager) findViewById(R.id.ticket_pager2);
        setNavigationBarResource();
    }

    /**
     * Centers the title, hides the menu controls and shows both close buttons. Returns quietly if
     * the layout has no navigation bar.
     */
    private void setNavigationBarResource() {
        View v = findViewById(R.id.navigation_bar);
        if (v == null) {
            return;
        }
        ((TextView) v.findViewById(R.id.nav_bar_title)).setText(R.string.title_enter_ticket);
        ((TextView) v.findViewById(R.id.nav_bar_title)).setGravity(android.view.Gravity.CENTER);

        ((ImageButton) v.findViewById(R.id.nav_bar_right_button_menu)).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.nav_bar_right_button_menu_text)).setVisibility(View.GONE);
        ((LinearLayout) v.findViewById(R.id.nav_bar_Image_button_frame)).setVisibility(View.GONE);
        ((ImageButton) v.findViewById(R.id.nav_bar_right_button_close)).setVisibility(View.VISIBLE);
        ((ImageButton) v.findViewById(R.id.nav_bar_right_button_close2)).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the screen. The finish override adds the result extras.
     */
    public void onRightButtonClick(View v) {
        finish();
    }

    /**
     * These bundles act as markers. Bundle does not override equals, so the cancel-distribution
     * loader compares references and picks the cancel loader only when given this exact instance.
     * Any other argument selects the return loader.
     */
    private final Bundle mLoaderArgCancelDistibute = new Bundle();
    private final Bundle mLoaderArgReturnDistibute = new Bundle();

    /**
     * Local stamp data is checked only if some concert–ticket pair can be shown offline now.
     * Otherwise, or when the data is complete, stamping is activated immediately.
     */
    private void initStampView() {
        boolean isOffline = false;
        for (Concert concert : mConcerts) {
            for (Ticket ticket : mTickets) {
                if (concert.canShowOfflineNow(ticket)) {
                    isOffline = true;
                    break;
                }
            }
        }
        boolean needReload = false;
        if (isOffline) {
            needReload = checkEachTicketNotHasStamps();
        }
        if (needReload == false) {
            onFinishInitStamp();
            return;
        }
        // Incomplete data offers a reload through the stamp-info loader. The other button closes
        // the screen.
        showConfirm(R.string.confirm_message_ticket_information
                , R.string.dialog_button_reload
                , R.string.dialog_button_back
                , new DialogInterface.OnClickListener() {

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

    /**
     * Returns true when anything needed for offline stamping is missing locally: stamp groups or
     * first-group coordinates for any concert, stamp relations for any ticket, or stamps or a
     * stamp image for any relation. It returns false only when all of these are present.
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

        // Relations are collected first, so a ticket with no relations returns true before any
        // stamp image is loaded.
        List<List<StampRelations>> stampRelationsAllList = new ArrayList<List<StampRelations>>();
        for (Ticket ticket : mTickets) {
            List<StampRelations> stampRelationsList = new StampRelationsTable().getByTkid(this, ticket.getItemId());
            if (stampRelationsList == null || stampRelationsList.size() < 1) {
                return true;
            } else {
                stampRelationsAllList.add(stampRelationsList);
            }
        }

        for (List<StampRelations> stampRelationsList : stampRelationsAllList) {
            for (StampRelations stampRelations : stampRelationsList) {
                List<Stamps> stampsList = new StampsTable().getByStampId(this, stampRelations);
                if (stampsList != null && stampsList.size() >= 1) {
                    // 全てのスタンプ画像が揃っているか
                    boolean hasImage = true;
                    for (Stamps stamps : stampsList) {
                        if (StampImageManager.get(this, stamps) == null) {
                            hasImage = false;
                            break;
                        }
                    }
                    if (hasImage) {
                        continue;
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Requests stamp info for every ticket id on the screen, counting the request in the progress
     * counter while it runs.
     */
    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {

        @Override
        public Loader<StampInfoApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(1);
            List<String> tkidList = new ArrayList<String>();
            for (Ticket ticket : mTickets) {
                tkidList.add(ticket.getItemId());
            }
            return new StampInfoApiLoader(NewTicketActivity.this, tkidList);
        }

        @Override
        public void onLoadFinished(Loader<StampInfoApiResult> loader, StampInfoApiResult data) {
            boolean isOffline = false;
            for (Concert concert : mConcerts) {
                for (Ticket ticket : mTickets) {
                    if (concert.canShowOfflineNow(ticket)) {
                        isOffline = true;
                        break;
                    }
                }
            }
            // Success needs a non-null result, no retry request while offline display is possible,
            // and complete local data afterwards. Any other outcome offers reload or close.
            if (data != null
                    && !(data.needRetry() && isOffline)
                    && !checkEachTicketNotHasStamps()) {
                onFinishInitStamp();
            } else {
                showConfirm(R.string.confirm_message_ticket_information
                        , R.string.dialog_button_reload
                        , R.string.dialog_button_back
                        , new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The tap happens after destroyLoader at the end of this
                                    // callback has run, so initLoader creates a fresh request
                                    // instead of returning the old result.
                                    getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null, mStampInfoLoaderCallbacks);
                                } else {
                                    finish();
                                }
                            }
                        });
            }
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        }

        @Override
        public void onLoaderReset(Loader<StampInfoApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    /**
     * Activates stamping on every live page, then clears the "new" flags, and then decides how the
     * face-picture check proceeds.
     */
    private void onFinishInitStamp() {
        mStampInitialized = true;

        for (int i = 0; i < mPageTags.size(); i++) {
            FragmentManager fm = getSupportFragmentManager();
            NewTicketPageFragment fragment = (NewTicketPageFragment) fm.findFragmentByTag(mPageTags.valueAt(i));
            if (fragment != null) {
                fragment.activateStamp();
            }
        }

        boolean hasNew = false;
        // Viewed time is stored in epoch seconds, the current millisecond time divided by 1000.
        long viewedTime = System.currentTimeMillis() / 1000;
        TicketTable tbl = new TicketTable();
        TicketInboundTable tblInbound = new TicketInboundTable();
        ViewedTicketInfoTable viewedTblInbound = new ViewedTicketInfoTable();
        for (Ticket ticket : mTickets) {
            if (ticket.getIsNew() == true) {
                if (LanguageUltility.isJa()) {
                    tbl.updateNewFlagOff(this, ticket.getItemId());
                } else {
                    // The inbound update is wrapped so that a failure there only logs. The viewed
                    // record is still saved.
                    try {
                        tblInbound.updateNewFlagOff(this, ticket.getItemId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                viewedTblInbound.save(this, new ViewedTicketInfo(-1, ticket.getItemId(), viewedTime));
            }
        }
        // If no concert–ticket pair can show a user image, the face check is marked done without
        // reading the status. Otherwise a simultaneous-entry ticket on the applicant's own device
        // also skips the status check.
        for (Concert concert : mConcerts) {
            for (Ticket ticket : mTickets) {
                if (concert.canShowUserImage(this, ticket) == true) {
                    hasNew = true;
                    break;
                }
            }
        }
        if (!hasNew) {
            facePictureConditionDidCheck();
        } else {
            Ticket ticket = getCurrentTicket();
            if (ticket.isSimultaneousEntering() && ticket.isApplicantsTicketOnApplicantsDevice(this)) {
                facePictureConditionDidCheck();
            } else {
                checkFacePictureCondition();
            }
        }
    }

    private boolean mIsFirstAccess = false;
    private String mEmtgMessage = "";
    private String mJaEmtgMessage = "";

    String getEmtgMessage() {
        return mEmtgMessage;
    }

    String getJaEmtgMessage() {
        return mJaEmtgMessage;
    }


    /**
     * getIntent returns the launching intent even after recreation, so the starting page index is
     * applied again.
     */
    private void bindData() {
        applyTicketData(getIntent().getIntExtra(ARG_PAGER_INDEX, 0));
        mPager.setCurrentItem(getIntent().getIntExtra(ARG_PAGER_INDEX, 0));
    }

    private void applyTicketData(int index) {
        updateBackgroundColor();
    }

    private void updateBackgroundColor() {

    }

    /**
     * Shows the overlay while the counter is above zero. Two loaders at +1 each give 2; when one
     * finishes the count is 1 and the overlay stays; when the second finishes it reaches 0 and the
     * overlay hides.
     */
    void updateProcessCount(int count) {
        setProgressOverlayVisible(mProcessCount.addAndGet(count) > 0);
    }

    @Override
    protected boolean isAndroidBackButtonEnable() {
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    public void dropLoginInformation() {
        super.dropLoginInformation();
    }

    /**
     * Cancels any earlier timer so that repeated resumes do not stack timers.
     */
    private void startExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
        }
        if (mExpireTime == EXPIRATION_DISABLED) {
            return;
        }
        // The first start fixes the deadline one hour from now. Later resumes keep it, so the hour
        // runs from the first resume and not from each one.
        if (mExpireTime == EXPIRATION_READY) {
            mExpireTime = System.currentTimeMillis() + EXPIRE_DURATION;
        }
        if (System.currentTimeMillis() >= (mExpireTime - EXPIRE_DURATION_BUFFER)) {
            finishWithExpirationAlert();
        } else {
            // The task is scheduled for the absolute deadline. It runs on the Timer's own thread,
            // so the alert is posted to the UI thread.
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
        }
    }

    private void stopExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
            mExpirationTimer = null;
        }
    }

    /**
     * The alert's button closes the screen.
     */
    private void finishWithExpirationAlert() {
        showAlert(R.string.alert_message_ticket_reload, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private static final int SEC_TO_MILLIS = 1000;
    private static final int CLOCK_UPDATE_PERIOD       = 10;
    private static final int CLOCK_DISPLAY_LETTER_NUM  = 11;
    /**
     * Formats times as hours, minutes, seconds and milliseconds in the Japan time zone.
     */
    private static final SimpleDateFormat CLOCK_FORMAT;

    static {
        CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        CLOCK_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * A single order without a group or a facility-group type returns the ticket on page 0.
     * Otherwise it returns the branch-0 ticket of the same concert and order from the table for
     * the current language, or null if there is none or the inbound query fails.
     */
    public Ticket getFirstTicket(int index) {
        NewViewTicket ticket = mTickets.get(index);
        if (ticket == null) {
            return null;
        }
        int mConcertIndex = ticket.mConcertIndex;
        if (!mConcerts.get(mConcertIndex).isConcertGroup()
            && mFacilityGroupTicketTypeId == null) {
            return getTicket(0);
        }

        List<Ticket> tickets;
        if (LanguageUltility.isJa()) {
            tickets = new TicketTable().getByCidAndOrderNoAndBranchNo(TicketApplication.getInstance().getApplicationContext(), ticket.getCId(), ticket.getOrderNo(), 0);
        } else {
            try {
                tickets = new TicketInboundTable().getByCidAndOrderNoAndBranchNo(TicketApplication.getInstance().getApplicationContext(), ticket.getCId(), ticket.getOrderNo(), 0);
            } catch (Exception e) {
                e.printStackTrace();
                tickets = null;
            }
        }
        if (tickets != null && tickets.size() > 0) {
            return tickets.get(0);
        } else {
            return null;
        }
    }

    /**
     * Uses the current ticket's distribution session id, or falls back to the branch-0 ticket of
     * the same order when that id is empty.
     */
    private String getDistributionSessionId() {
        Ticket ticket = getCurrentTicket();
        if (ticket == null) {
            return null;
        }

        String distributionSessionId = ticket.getDistributionSessionId();
        if (TextUtils.isEmpty(distributionSessionId)) {
            ticket = getFirstTicket(mPager.getCurrentItem());
            if (ticket != null) {
                distributionSessionId = ticket.getDistributionSessionId();
            }
        }
        return distributionSessionId;
    }

    @Override
    public void setProgressOverlayVisible(boolean visible) {
        super.setProgressOverlayVisible(visible);
    }

    private Integer originalBrightness;
    private Integer originalBrightnessMode;
    /**
     * The original values are captured only while unset, so a second call cannot overwrite them
     * with the raised level. Each settings call is wrapped on its own, so a failure such as
     * missing permission to write system settings skips only that step.
     */
    private void setMaxbrightness() {
        if (originalBrightness == null) {
            try {
                originalBrightness = Settings.System.getInt(
                        this.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS
                );
            } catch (Exception ignore) {
            }
        }
        if (originalBrightnessMode == null) {
            try {
                originalBrightnessMode = Settings.System.getInt(
                        this.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE
                );
            } catch (Exception ignore) {
            }
        }
        try {
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception ignore) {
        }
        try {
            // 255 is the top of the system brightness range. Manual mode is set first so automatic
            // brightness does not override the value.
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes back the values captured by setMaxbrightness and clears them, so the next
     * setMaxbrightness captures fresh values.
     */
    private void restoreBrightness() {
        if (originalBrightness != null) {
            try {
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            } catch (Exception ignore) {
            }
            originalBrightness = null;
        }
        if (originalBrightnessMode != null) {
            try {
                Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalBrightnessMode);
            } catch (Exception ignore) {
            }
            originalBrightnessMode = null;
        }
    }

    /**
     * The status comes from the per-id preferences when the tour has a face-picture id, and from
     * the general preferences otherwise. In facility mode, getTour needs the pager.
     */
    private void checkFacePictureCondition() {
        String facePictureId = getTour().getFacePictureId();
        int status;
        String statusmessage;
        if (TextUtils.isEmpty(facePictureId)) {
            status = PreferenceHelper.getFacePictureStatus(this);
            statusmessage = PreferenceHelper.getFacePictureApiResultMessage(this);
        } else {
            status = FacePicturePreferenceHelper.getFacePictureStatusById(this, facePictureId);
            statusmessage = FacePicturePreferenceHelper.getFacePictureApiResultMessageById(this, facePictureId);
        }

        Ticket ticket = getCurrentTicket();
        boolean forceDialog = false;

        // Balanced by the decrement in finally. That block also marks the current ticket's concert
        // as read in both concert tables, even on the early return for status 200.
        updateProcessCount(1);
        try {
            if (status == 200) {
                facePictureConditionDidCheck();
                return;
            }

            // Each alert is shown once per order and status. Example: status 852 for order O shows
            // the alert and stores O → 852, so a later 852 stays silent, while a change to 853 no
            // longer matches and is shown.
            if (!ReadFacePictureAlertPreferenceHelper.getFacePictureAlertShown(this, ticket.getOrderNo(), status)) {
                switch (status) {
                    // 顔画面の登録が必要です
                    case 851:
                        showNotRegisteredAlert(statusmessage);
                        forceDialog = true;
                        break;

                    // 顔画面審査中です
                    case 852:
                        showProcessingAlert(statusmessage);
                        break;

                    // 再度顔画面の登録が必要です
                    case 853:
                        showNotRegisteredAlert(statusmessage);
                        forceDialog = true;
                        break;

                    case 854:
                        facePictureConditionDidCheck();
                        if (mIsFirstAccess) {
                            showRequiredAlert(statusmessage);
                        }
                        break;
                    case 857:
                        facePictureConditionDidCheck();
                        if (mIsFirstAccess) {
                            showRequiredAlert(statusmessage);
                        }
                        break;


                    // 顔画面判定中のため
                    case 856:
                        showProcessingAlert(statusmessage);
                        break;

                    case 855:
                        showCheckStatusAlert(statusmessage);
                        break;

                    // 再ログインが必要です
                    case 804:
                        showNotLoginAlert();
                        break;
                    default:
                        showNoFacePictureAlert();
                        forceDialog = true;
                        break;
                }

                // オンラインで再取得されなかったケースは次回のオンライン時に再度ダイアログを表示するため処理をスキップ
                if (!forceDialog) {
                    ReadFacePictureAlertPreferenceHelper.setFacePictureAlertShown(this, ticket.getOrderNo(), status);
                }
            }
            //status 取得した状態
            String emtgMessage = "";
            String ja_emtgMessage = "\u8868\u793a\u307e\u3067\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044";
            // Chooses the label shown on the page for each status. Unlisted statuses leave the
            // label empty and clear the second message.
            switch (status) {
                // 顔画面の登録が必要です
                case 851:
                    emtgMessage = getString(R.string.ticket_page_label_face_not_registered);
                    ja_emtgMessage = "\u9854\u5199\u771f\u3092\u3054\u767b\u9332\u304f\u3060\u3055\u3044";
                    break;

                // 顔画面審査中です
                case 852:
                    emtgMessage = getString(R.string.ticket_page_label_face_under_concerning);
                    break;

                // 再度顔画面の登録が必要です
                case 853:
                    emtgMessage = getString(R.string.ticket_page_label_face_ng);
                    ja_emtgMessage = "\u518d\u5ea6\u9854\u5199\u771f\u306e\u767b\u9332\u304c\u5fc5\u8981\u3067\u3059";
                    break;

                case 854:
                    emtgMessage = getString(R.string.ticket_page_label_face_require_card);
                    ja_emtgMessage = "EMTG\u30ab\u30fc\u30c9\u3092\u3054\u63d0\u793a\u304f\u3060\u3055\u3044";
                    break;
                case 857:
                    emtgMessage = getString(R.string.ticket_page_label_face_require_id);
                    ja_emtgMessage = "\u8eab\u5206\u8a3c\u660e\u66f8\u3092\u3054\u63d0\u793a\u304f\u3060\u3055\u3044";
                    break;


                // 顔画面判定中のため
                case 856:
                    emtgMessage = getString(R.string.ticket_page_label_face_wait);
                    break;

                case 855:
                    emtgMessage = getString(R.string.ticket_page_label_face_check);
                    ja_emtgMessage = "\u3054\u5165\u5834\u6642\u306b\u7533\u8fbc\u8005\u78ba\u8a8d\u304c\u5fc5\u8981\u3067\u3059";
                    break;

                default:
                    ja_emtgMessage = "";
                    break;
            }

            // Pages are notified before the message is set. The current page gets the label
            // directly, and the fields keep it for pages that read getEmtgMessage later.
            facePictureConditionDidCheck();

            NewTicketPageFragment page = getCurrentPage();
            if (null != page) {
                page.setFacePictureMessage(emtgMessage);
            }
            mEmtgMessage = emtgMessage;
            mJaEmtgMessage = ja_emtgMessage;

        } finally {
            ConcertTable cnsTbl = new ConcertTable();
            ConcertInboundTable cnsTblInbound = new ConcertInboundTable();
            cnsTbl.updateReadFlag(this, cnsTbl.getByItemId(this, ticket.getCId()));
            try {
                cnsTblInbound.updateReadFlag(this, cnsTblInbound.getByItemId(this, ticket.getCId()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateProcessCount(-1);
        }
    }

    /**
     * Reload first checks connectivity. Offline shows an error dialog that can open this app's
     * system settings page. Online restarts the face-picture loader, with the tour's id when there
     * is one. The other button closes the screen.
     */
    private void showNoFacePictureAlert() {
        showDialog(
                R.string.dialog_title_reload,
                R.string.dialog_message_reload,
                R.string.dialog_button_reload,
                R.string.dialog_button_back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (!SystemInfo.isConnectInternet(getApplicationContext())) {
                                showDialog(R.string.dialog_title_error, R.string.ticket_network_error, R.string.dialog_button_app_settings_open, R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            String packageName = "package:" + NewTicketActivity.this.getPackageName();
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse(packageName)
                                            );
                                            NewTicketActivity.this.startActivity(intent);
                                        }
                                    }
                                });
                            } else {
                                final String facePictureId = getTour().getFacePictureId();
                                if (TextUtils.isEmpty(facePictureId)) {
                                    NewTicketActivity.this.getSupportLoaderManager()
                                            .restartLoader(LOADER_ID_FACE_PICTURE, null, mFacePictureLoaderCallbacks);
                                } else {
                                    Bundle args = new Bundle();
                                    args.putString(ARG_FACE_PICTURE_ID, facePictureId);
                                    NewTicketActivity.this.getSupportLoaderManager()
                                            .restartLoader(LOADER_ID_FACE_PICTURE, args, mFacePictureWithIdLoaderCallbacks);
                                }
                            }
                        }
                        else {
                            finish();
                        }
                    }
                });
    }

    private void showRequiredAlert(String message) {
        showAlert(
                message,
                null
        );
    }

    private void showProcessingAlert(String message) {
        showAlert(
                message,
                null
        );
    }

    private void showCheckStatusAlert(String message) {
        showAlert(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DefaultWebActivity.start(
                                    NewTicketActivity.this,
                                    TicketApplication.getStringResource(R.string.url_mypage_home)
                            );
                        }
                    }
                }
        );
    }

    /**
     * The application-wide flag prevents a second logged-out dialog while one is showing. Tapping
     * it clears the flag, opens login and closes this screen. Login information is dropped whether
     * or not the dialog was shown.
     */
    private void showNotLoginAlert() {
        if (TicketApplication.mLoggedOutDialogShowing == false) {
            TicketApplication.mLoggedOutDialogShowing = true;
            showAlert(R.string.dialog_message_loggedout,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TicketApplication.mLoggedOutDialogShowing = false;
                            NewTicketActivity.this.startActivity(new Intent(NewTicketActivity.this, LoginActivity.class));
                            NewTicketActivity.this.finish();
                        }
                    }
            );
        }
        dropLoginInformation();
    }

    /**
     * The register button opens a browser on the upload link with the stored id appended. The
     * other button only dismisses.
     */
    private void showNotRegisteredAlert(String message) {

        final String emtgId = PreferenceHelper.getShowEmtgId(getApplicationContext());
        showDialog(
                R.string.dialog_title_confirm
                , message
                , R.string.dialog_button_registor_picture
                , R.string.dialog_button_after
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startBrowser(getString(R.string.link_face_upload) + emtgId,false);
                        }
                    }
                }
        );
    }

    /**
     * Stores, per order number, the last face-picture status whose alert was shown, in a private
     * preferences file named after the package. -1 is the default and means nothing is recorded.
     */
    public static class ReadFacePictureAlertPreferenceHelper {
        private static final String PREFERENCES_SUFFIX = ".preferences.read_facepicture_alert";

        public static void drop(Context context) {
            // commit writes synchronously, so the cleared state is on disk when drop returns.
            getPreferences(context).edit().clear().commit();
        }

        private static void setFacePictureAlertShown(Context context, String orderNo, int status) {
            getPreferences(context).edit().putInt(orderNo, status).apply();
        }

        private static boolean getFacePictureAlertShown(Context context, String orderNo, int status) {
            return status == getPreferences(context).getInt(orderNo, -1);
        }

        private static SharedPreferences getPreferences(Context context) {
            return context.getSharedPreferences(context.getPackageName() + PREFERENCES_SUFFIX, MODE_PRIVATE);
        }
    }

    /**
     * After the base class handles the click, it behaves like the back button.
     */
    @Override
    public void onImageButtonClick(View view) {
        super.onImageButtonClick(view);
        onBackPressed();
    }

    /**
     * After the face-picture API call, the loader is destroyed and checkFacePictureCondition runs
     * again, reading the stored status anew.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
                @Override
                public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
                    updateProcessCount(1);
                    return new FacePictureLoader(NewTicketActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult data) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(loader.getId());
                    checkFacePictureCondition();
                }

                @Override
                public void onLoaderReset(Loader<FacePictureApiResult> loader) {
                    updateProcessCount(-1);
                }
            };

    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
                @Override
                public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
                    updateProcessCount(1);
                    // The id-based loader needs the id in args, and showNoFacePictureAlert always
                    // provides it.
                    if (args != null && args.containsKey(ARG_FACE_PICTURE_ID)) {
                        return new FacePictureLoader(NewTicketActivity.this, args.getString(ARG_FACE_PICTURE_ID));
                    }
                    return null;
                }

                @Override
                public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult data) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
                    checkFacePictureCondition();
                }

                @Override
                public void onLoaderReset(Loader<FacePictureApiResult> loader) {
                    updateProcessCount(-1);
                }
            };

    /**
     * One callback set serves both operations: the marker bundle selects cancel, which sends the
     * distribution session id, and any other argument selects return, which sends the current
     * ticket id.
     */
    private LoaderManager.LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<BaseApiResult>() {
                @Override
                public Loader<BaseApiResult> onCreateLoader(int id, Bundle args) {
                    updateProcessCount(1);

                    if (mLoaderArgCancelDistibute.equals(args)) {
                        return new CancelDistributeApiLoader(NewTicketActivity.this, getDistributionSessionId());
                    } else {
                        return new ReturnDistributeApiLoader(NewTicketActivity.this, getCurrentTicket().getItemId());
                    }
                }

                @Override
                public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult data) {
                    getSupportLoaderManager().destroyLoader(loader.getId());
                    try {
                        // A null result or a failed status with an empty message shows the generic
                        // network alert. A failure with a message shows that message. Success asks
                        // for a forced reload and closes the screen when acknowledged.
                        if (data == null) {
                            // 通信が行えなかった旨アラート
                            showAlert(R.string.alert_message_network_error, null);
                        } else if (!data.getStatus()) {
                            String message = data.getMessage();

                            if (TextUtils.isEmpty(message)) {
                                // 通信が行えなかった旨アラート
                                showAlert(R.string.alert_message_network_error, null);
                            } else {
                                // エラー内容アラート
                                showAlert(message, null);
                            }
                        } else {
                            showDialog(
                                    R.string.confirm_title_returned,
                                    R.string.confirm_message_returned,
                                    R.string.dialog_button_ok,
                                    0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferenceHelper.setRequiredForceReload(NewTicketActivity.this, true);
                                            finish();
                                        }
                                    });
                        }
                    } finally {
                        updateProcessCount(-1);
                    }
                }

                @Override
                public void onLoaderReset(Loader<BaseApiResult> loader) {
                    updateProcessCount(-1);
                }
            };

    /**
     * In non-Japanese mode only, closing the passcode dialog resets the current page when stamping
     * is available there.
     */
    @Override
    public void onDialogClose() {
        NewTicketPageFragment fragment = getCurrentPage();
        if (fragment != null) {
            if(fragment.isStampAvailable() && !LanguageUltility.isJa()) {
                fragment.resetView();
            }
        }
    }

    /**
     * Always returns RESULT_OK with a marker extra. The current ticket id is added only when the
     * pager and the ticket list exist, which covers screens closed during early onCreate checks.
     */
    @Override
    public void finish() {

        Intent intent = new Intent();
        intent.putExtra("NEW_TICKET_RESULT", "NEW_TICKET_RESULT");
        if (mPager != null && mTickets != null) {
            intent.putExtra("CURRENT_TICKET", getCurrentTicket().getTicketId());
        }
        setResult(RESULT_OK,intent);
        super.finish();
    }

    /**
     * The last stamp time is saved only when none is stored yet or at least three whole hours have
     * passed since it. Example: last at 10:00 and now 12:59 gives diff / 3,600,000 = 2, so nothing
     * is saved; at 13:00 it is 3 and the time is saved.
     */
    private void updateLastStamped() {
        final String DATE_FORMAT_STRING = "yyyy/MM/dd HH:mm:ss";

        String lastStamp = PreferenceHelper.getLastStamp(this);
        DateFormat format = new SimpleDateFormat(DATE_FORMAT_STRING);
        Date now = new Date(System.currentTimeMillis());

        if(lastStamp.length() > 0) {
            Date lastStampDate = new Date();

            // If the stored text does not parse, lastStampDate keeps the Date created just after
            // now, so the difference is about zero and no new time is saved.
            try {
                lastStampDate = format.parse(lastStamp);
            }catch(ParseException e) {
                e.printStackTrace();
            }

            long diff = now.getTime() - lastStampDate.getTime();
            long hour = diff / ( 60 * 60 * 1000L );

            if(hour < 3) {
                return;
            }
        }

        PreferenceHelper.saveLastStamp(this, format.format(now));
    }
}
