/*
 * Shows the entry tickets of one order, or of one per-performance ticket type, and lets the user
 * mark them used by selecting rows and swiping a slider, or confirm and undo that use with a
 * passcode dialog. onCreate reads the concerts and tickets from local tables, using Intent extras
 * or restored state. Each ViewTicket in mTickets carries an index into mConcerts, and outside a
 * Japanese locale parallel "original" lists are filled from the Japanese tables. setContentView
 * sorts the tickets and wires the list, the swipe slider and the auth button. Stamping goes
 * through mRequestList and mStampedListener into the ticket tables and the log service. Loaders
 * and bindData share mProcessCount to drive the progress overlay, and onResume/onPause start and
 * stop the expiry timer and the screen brightness boost.
 */
package jp.quatedor.ticket.activity.gatepass;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.ticket.PasscodeDialogFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.activity.web.DistributionActivity;
import jp.quatedor.ticket.activity.web.PrivilegeActivity;
import jp.quatedor.ticket.activity.web.TicketDetailActivity;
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
import jp.quatedor.ticket.db.UsedTicketInfoTable;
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
import jp.quatedor.ticket.stamp.StampView;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public class GatepassActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener, PasscodeDialogFragment.DialogListener {
    /**
     * Key names shared by the Intent extras written in start and the Bundle written in
     * onSaveInstanceState, so onCreate reads either source with the same names;
     * ARG_FACE_PICTURE_ID is used only as a key inside a loader argument Bundle.
     */
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID";
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private static final String ARG_FACE_PICTURE_ID = "ARG_FACE_PICTURE_ID";
    /**
     * Loader ids must differ from each other so LoaderManager keeps each callbacks object apart;
     * onPause destroys the use-ticket, face-picture and stamp-info loaders by these ids.
     */
    static final int LOADER_ID_USE_TICKET = 0x1001;
    private static final int LOADER_ID_CANCEL_DISTRIBUTION = 0x1003;
    private static final int LOADER_ID_FACE_PICTURE = 0x1004;
    private static final int LOADER_ID_STAMPINFO_API = 0x1005;
    private static final int LOADER_ID_SENDLOGS = 0x1006;
    /**
     * Concert start dates are stored in seconds and multiplied by this factor before they are
     * handed to Calendar in setContentView.
     */
    private static final int SEC_TO_MILLIS = 1000;
    private static final int CLOCK_DISPLAY_LETTER_NUM = 11;
    private static final int CLOCK_UPDATE_PERIOD = 10; // 更新頻度
    /**
     * startExpirationTimer adds this to the current time while mExpireTime is still
     * EXPIRATION_READY; a first resume at time t gives a deadline of t + 3,600,000 ms.
     */
    private static final long EXPIRE_DURATION = 1000 * 60 * 60; // チケットの有効期間(表示の有効期間というのが正しい) (60分)
    /**
     * Applied only to the check made when the timer starts, not to the scheduled task, which fires
     * at mExpireTime itself; resuming 3 s before the deadline therefore shows the expiry alert at
     * once.
     */
    private static final long EXPIRE_DURATION_BUFFER = 1000 * 5; // 有効期限の5秒前から期限切れとみなす
    /**
     * Sentinels placed at the top of the long range so no real clock value reaches them: READY
     * means the deadline has not been computed yet, DISABLED means no deadline applies, and the
     * expiry check in onCreate is never true for either.
     */
    private static final long EXPIRATION_READY = Long.MAX_VALUE - 1;
    private static final long EXPIRATION_DISABLED = Long.MAX_VALUE;

    private static final TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    private static final SimpleDateFormat CLOCK_FORMAT;

    static {
        // The zone is set once here on a shared static formatter; SimpleDateFormat keeps mutable
        // state while formatting, so it has to be used from one thread at a time.
        CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        CLOCK_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * Concerts read from the Japanese table, index-aligned with mConcerts through the same concert
     * index; filled only when the locale is not Japanese, so getOriginalConcert relies on that.
     */
    private List<Concert> mOriginalConcert;
    private View mHeaderView;
    /**
     * Cancelled and cleared by stopClockTimer in onPause.
     */
    private Timer mClockTimer;
    private GatepassAdapter mGatepassAdapter;
    private GatepassSliderAdapter mSliderAdapter;
    /**
     * Tickets on screen in display order; sortTickets replaces this list with a new one, so
     * references taken from it before setContentView point to the old list.
     */
    private List<ViewTicket> mTickets;
    /**
     * Count of running work; updateProcessCount shows the overlay while it is above zero, so every
     * +1 must be paired with a -1 or the overlay stays up.
     */
    private AtomicInteger mProcessCount;
    /**
     * When non-null, onCreate takes the per-performance path and getFirstTicket looks up branch-0
     * tickets from the tables.
     */
    private String mFacilityGroupTicketTypeId;

    /**
     * Ticket copy plus the position of its concert in mConcerts (and in mOriginalConcert); the
     * no-argument constructor builds the placeholder used when a per-performance type has no
     * tickets, whose index stays 0.
     */
    class ViewTicket extends Ticket {
        public ViewTicket(Ticket ticket, int concertIndex) {
            super(ticket);
            this.mConcertIndex = concertIndex;
        }
        public ViewTicket() { }
        public int mConcertIndex;
    }

    /**
     * Base callbacks for TicketUseApiLoader: with synchronous set, the overlay is shown when the
     * loader is created and hidden on finish or reset, directly rather than through mProcessCount;
     * subclasses receive the loader's string in onLoadFinished(String).
     */
    private abstract class UseTicketLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {

        // 処理中にオーバーレイを表示するか否か
        private boolean mSynchronous;

        UseTicketLoaderCallbacks(boolean synchronous) {
            mSynchronous = synchronous;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            if (mSynchronous) {
                setProgressOverlayVisible(true);
            }
            return new TicketUseApiLoader(GatepassActivity.this);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }
        }

        @Override
        public void onLoadFinished(Loader<String> loader, final String json) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }

            onLoadFinished(json);
        }

        abstract void onLoadFinished(String json);
    }

    /**
     * Order number from the Intent or restored state; empty together with no facility id means
     * onCreate has nothing to load and finishes.
     */
    private String mOrderNo;
    private List<Concert> mConcerts;
    /**
     * Tickets read from the Japanese table, filled only outside a Japanese locale and left empty
     * otherwise; getOriginalTicket reads it by page index.
     */
    private List<ViewTicket> mOriginalTickets;
    private boolean mFacePictureInitialized;
    private Tour mOriginalTour;
    private Tour mTour;
    private TextView mTicketCount;
    private TextView mFinishLabel;
    private ImageView mTicketBackground;
    private ListView mListView;
    private RecyclerView mRecycler;
    /**
     * Set by onFinishInitStamp and exposed through isStampInitialized.
     */
    private boolean mStampInitialized;
    /**
     * True while the slider item is displaced by a swipe; while true, the touch interceptor in
     * setContentView leaves the slider's visibility alone.
     */
    private boolean mMoving;
    /**
     * Tickets of the current use or undo request, built by onSwipeEnded or onAuthButtonClick;
     * mStampedListener, onPasscodeInput and manualConsumeTicket read it, so one of those two must
     * have run first.
     */
    private List<Ticket> mRequestList;
    private View mAuthButton;
    /**
     * Index 0 is empty because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so its
     * value indexes this array directly.
     */
    private String[] JAPANESE_DAY_OF_WEEK1 = { "", "(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
    private boolean mIsShownTradingPrepalationConfirm;
    /**
     * Set when a per-performance type resolves no tickets and the placeholder layout is shown.
     */
    private boolean mIsNoneTicket = false;
    /**
     * Set when a ticket id listed for a per-performance type has no row in the ticket table;
     * onResume then shows an alert that finishes the screen.
     */
    private boolean mIsTourApiUnfinished = false;
    /**
     * Stays -1 unless a TableC with the requested item id is found in onCreate.
     */
    private long mFacilityGroupDisplayType = -1;
    /**
     * Absolute deadline in epoch milliseconds, or one of the two sentinels; it is saved in
     * onSaveInstanceState, so a restored screen keeps its deadline instead of starting a new hour.
     */
    private long mExpireTime = EXPIRATION_READY;
    private Timer mExpirationTimer;
    private SparseArray<String> mPageTags = new SparseArray<>();

    /**
     * 単一のチケットから起動する常用起動メソッド
     */
    public static void start(AbstractBaseActivity context, long cid, String orderNo) {
        // Opens at ticket index 0 with no per-performance type id.
        start(context, cid, orderNo, 0, null);
    }

    /**
     * 与えられた連番をカレントとして起動するメソッド
     */
    public static void start(AbstractBaseActivity context, long cid, String orderNo, int index) {
        start(context, cid, orderNo, index, null);
    }

    /**
     * 公演ごとチケットから起動するメソッド
     */
    public static void start(AbstractBaseActivity context, long cid, String orderNo, TableC tableC) {
        // A null tableC passes a null type id, so with an empty order number the five-argument
        // start returns without launching.
        start(context, cid, orderNo, 0, tableC != null ? tableC.getItemId() : null);
    }

    /**
     * 通常チケットと公演ごとチケットに対応した起動メソッド
     */
    public static void start(AbstractBaseActivity context, long cid, String orderNo, int index, String facilityGroupTicketTypeId) {
        // && binds tighter than ||, so this returns when context is null or when the order number
        // is empty and no type id is given; an empty order with a type id still launches.
        if (context == null || TextUtils.isEmpty(orderNo) && facilityGroupTicketTypeId == null) {
            return;
        }

        Intent intent = new Intent(context, GatepassActivity.class);
        intent.putExtra(ARG_CONCERT_ID, cid);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, index);
        if (facilityGroupTicketTypeId != null) {
            intent.putExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID, facilityGroupTicketTypeId);
        }
        // Goes through the base class overload with ActivityMode.PUSHED and request code 261,
        // while onActivityResult here acts only on request code 260.
        context.startActivityForResult(intent, ActivityMode.PUSHED, 261);
    }

    /**
     * Set in onCreate when any loaded concert reports it has not been read.
     */
    private boolean mIsFirstAccess = false;
    private String mEmtgMessage = "";
    private String mJaEmtgMessage = "";
    /**
     * Set when a result for request code 260 arrives.
     */
    private boolean isNewStampViewed = false;
    /**
     * Cleared on ACTION_DOWN and set after ACTION_UP by the touch listener in setContentView; the
     * privilege and distribute handlers proceed only while it is true, and distribute clears it
     * again.
     */
    private boolean isButtonActionUp = false;
    /**
     * Keeps the display-size block in onWindowFocusChanged to a single run.
     */
    private boolean mChangeLayout = false;
    /**
     * The screen is finished before any data is read when no user is logged in, and later whenever
     * the ids resolve to no tour or no tickets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isLoggedIn()) {
            finish();
            return;
        }

        // アプリ強制終了等で復元された場合は、取り戻した拡張データからデータを参照
        // アクティビティ起動の場合は、 Intent経由
        long cid = -1;
        if (savedInstanceState != null) {
            cid = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
            mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
            mFacilityGroupTicketTypeId = savedInstanceState.getString(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
            // Defaults to EXPIRATION_READY when absent; because the sentinels sit near
            // Long.MAX_VALUE, the following expiry check never finishes a screen whose deadline
            // was not computed yet.
            mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);
            // 強制終了したままの有効期限切れ状態のとき
            if (System.currentTimeMillis() >= mExpireTime) {
                finish();
                return;
            }
        } else { // アクティビティ起動のとき
            final Intent intent = getIntent();
            if (intent != null) {
                cid = intent.getLongExtra(ARG_CONCERT_ID, -1);
                mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
            }

        }
        // Without an order number or a type id both lists stay null, and the check before
        // mProcessCount finishes the screen.
        if (!TextUtils.isEmpty(mOrderNo) || mFacilityGroupTicketTypeId != null) {
            mConcerts = new ArrayList<Concert>();
            mOriginalConcert = new ArrayList<Concert>();
            Concert concert;
            Concert jaConcert = null;
            // In a Japanese locale the concert comes from ConcertTable only; otherwise
            // ConcertInboundTable supplies the displayed concert and ConcertTable a second copy
            // for mOriginalConcert.
            if (LanguageUltility.isJa()) {
                concert = new ConcertTable().get(this, cid);
            } else {
                concert = new ConcertInboundTable().get(this, cid);
                jaConcert = new ConcertTable().get(this, cid);
            }
            // Per-performance path: finds the TableB whose TableC list holds the requested item id
            // and collects every ticket listed under it.
            if (mFacilityGroupTicketTypeId != null) {
                // 公演ごとチケット
                mTour = null;
                mTickets = new ArrayList<ViewTicket>();
                mOriginalTour = null;
                mOriginalTickets = new ArrayList<ViewTicket>();

                TableATable tableATable = new TableATable();
                TableAInboundTable tableAInboundTable = new TableAInboundTable();
                TicketListTable ticketListTable = new TicketListTable();
                TicketListInboundTable ticketListInboundTable = new TicketListInboundTable();
                TableB tableB = null;
                List<TableA> tableAList = null;
                if (LanguageUltility.isJa()) {
                    // A contents API mode of 2 reads the ticket-list tables, and any other mode
                    // reads the TableA tables, each with a locale-specific variant.
                    if (PreferenceHelper.getContentsApiMode(this) == 2) {
                        tableAList = ticketListTable.get(this);
                    } else {
                        tableAList = tableATable.get(this);
                    }
                } else {
                    if (PreferenceHelper.getContentsApiMode(this) == 2) {
                        tableAList = ticketListInboundTable.get(this);
                    } else {
                        tableAList = tableAInboundTable.get(this);
                    }
                }

                // Every TableA, TableB and TableC is scanned without stopping, so when the id
                // appears more than once the last matching TableB and its display type win.
                if (tableAList != null) {
                    for (TableA tableA : tableAList) {
                        List<TableB> tableBList = tableA.getTableBList();
                        for (TableB compareTableB : tableBList) {
                            List<TableC> tableCList = compareTableB.getTableCList();
                            for (TableC compareTableC : tableCList) {
                                if (compareTableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                    tableB = (TableB)compareTableB;
                                    mFacilityGroupDisplayType = compareTableB.getDisplayType();
                                }
                            }

                        }
                    }
                }

                TicketTable ticketTable = new TicketTable();
                TicketInboundTable ticketInboundTable = new TicketInboundTable();
                int concertIndex = -1;
                List<String> concertIds = new ArrayList<String>();
                List<Integer> concertIndexs = new ArrayList<Integer>();
                // With no matching TableB the list is empty, no tickets are collected, and the
                // placeholder path below is taken.
                List<TableC> tableCList = tableB != null ? tableB.getTableCList() : new ArrayList<TableC>();
                for (TableC tableC : tableCList) {
                    List<String> tkidList = tableC.getTkidList();
                    for (String tkid : tkidList) {
                        Ticket ticket = null;
                        Ticket origin_ticket = null;
                        if (LanguageUltility.isJa()) {
                            ticket = ticketTable.getByItemId(this, tkid);
                        } else {
                            ticket = ticketInboundTable.getByItemId(this, tkid);
                            origin_ticket = ticketTable.getByItemId(this, tkid);
                        }
                        // A missing ticket ends only the loop over this TableC's ids; the
                        // remaining TableC entries are still processed and the flag makes onResume
                        // show its alert.
                        if (ticket == null) {
                            mIsTourApiUnfinished = true;
                            break;
                        }
                        // コンサートインデックス情報を構築する
                        String cid2 = ticket.getCId();
                        int ticketConcertIndex;
                        // The first ticket of each concert id loads that concert and appends it,
                        // so its index equals its position in mConcerts; tickets with concert ids
                        // A, B, A get indices 0, 1, 0.
                        if (!concertIds.contains(cid2)) {
                            Concert concert2;
                            if (LanguageUltility.isJa()) {
                                concert2 = new ConcertTable().getByItemId(this, cid2);
                            } else {
                                concert2 = new ConcertInboundTable().getByItemId(this, cid2);
                                Concert ja_concert = new ConcertTable().getByItemId(this, cid2);
                                mOriginalConcert.add(ja_concert);
                            }
                            mConcerts.add(concert2);
                            concertIds.add(cid2);
                            ticketConcertIndex = ++concertIndex;
                            concertIndexs.add(ticketConcertIndex);
                        } else {
                            ticketConcertIndex = concertIds.indexOf(cid2);
                        }
                        concertIndexs.add(ticketConcertIndex);

                        // チケットインデックス情報を構築する
                        ViewTicket viewTicket = new ViewTicket(ticket, ticketConcertIndex);
                        mTickets.add(viewTicket);
                        // An original copy is added only outside a Japanese locale and only when
                        // the Japanese table also has the ticket.
                        if (!LanguageUltility.isJa() && origin_ticket != null) {
                            ViewTicket orgn_viewTicket = new ViewTicket(origin_ticket, ticketConcertIndex);
                            mOriginalTickets.add(orgn_viewTicket);
                        }
                    }
                }

                // 以降の処理で、公演ごとチケット以外の処理が走る前に、リターンして終了する
                mProcessCount = new AtomicInteger(0);
                // With no tickets a placeholder concert and ticket are inserted so index-0 lookups
                // still work, the reduced layout is shown and onCreate returns before
                // setContentView and bindData.
                if (1 > mTickets.size()) {
                    mIsNoneTicket = true;
                    Concert dummyConcert = new Concert();
                    mConcerts.add(dummyConcert);
                    ViewTicket dummyViewTicket = new ViewTicket();
                    mTickets.add(dummyViewTicket);
                    // NavigationBarタイトル等を設定
                    setContentViewForNoneTicket();
                    return;
                }

                // This path returns here, so it skips the tour check and the offline and network
                // checks that the normal path runs below.
                setContentView();
                bindData();
                return;
            }

            // Normal path: the tickets of one concert and order, extended with grouped concerts
            // when the concert belongs to a group.
            if (concert != null) {
                // 通常チケット
                String concertId = concert.getItemId();
                String orderNumber = mOrderNo;
                // The tour is looked up by the concert's tour id; mOriginalTour is set only
                // outside a Japanese locale.
                if (LanguageUltility.isJa()) {
                    mTour = new TourTable().getByItemId(this, concert.getTourId());
                } else {
                    mTour = new TourInboundTable().getByItemId(this, concert.getTourId());
                    mOriginalTour = new TourTable().getByItemId(this, concert.getTourId());
                }

                TicketTable ticketTable = new TicketTable();
                TicketInboundTable ticketInboundTable = new TicketInboundTable();
                List<Ticket> tickets = null;
                List<Ticket> origin_tickets = null;
                if (LanguageUltility.isJa()) {
                    tickets = ticketTable.getByCidAndOrderNo(this, concertId, orderNumber);
                } else {
                    tickets = ticketInboundTable.getByCidAndOrderNo(this, concertId, orderNumber);
                    origin_tickets = ticketTable.getByCidAndOrderNo(this, concertId, orderNumber);
                }
                int concertIndex = 0;

                mTickets = new ArrayList<ViewTicket>();
                mOriginalTickets = new ArrayList<ViewTicket>();
                boolean today = false;
                // Every ticket of the starting concert gets concert index 0, and today becomes
                // true if the concert counts any of them as today.
                for (Ticket t : tickets) {
                    ViewTicket vt = new ViewTicket(t, concertIndex);
                    mTickets.add(vt);
                    if (concert.isToday(vt)) {
                        today = true;
                    }
                }
                mConcerts.add(concert);

                // The Japanese-table copies also feed the today flag and add the Japanese concert
                // at the same index 0.
                if (!LanguageUltility.isJa() && origin_tickets != null) {
                    for (Ticket t : origin_tickets) {
                        ViewTicket vt = new ViewTicket(t, concertIndex);
                        mOriginalTickets.add(vt);
                        if (concert.isToday(vt)) {
                            today = true;
                        }
                    }
                    mOriginalConcert.add(jaConcert);
                }

                // Grouped concerts take indices from 1 upward, one per group entry that is not
                // skipped.
                concertIndex = 1;
                if (concert.isConcertGroup()) {
                    // コンサートグループに固有の処理を開始する
                    final String group = concert.getConcertGroupListJsonString();
                    // The group list is stored on the concert as JSON and parsed with Gson into
                    // ConcertGroups.
                    final ConcertGroups groups = (new Gson()).fromJson(group, ConcertGroups.class);
                    List<ConcertGroup> array = groups.getConcertGroupList();
                    Iterator<ConcertGroup> it = array.iterator();
                    while (it.hasNext()) {
                        final ConcertGroup g = it.next();
                        if (g == null) {
                            continue;
                        }
                        final String g_cid = g.getCid();
                        final String g_order = g.getOrderNo();
                        if (g_cid.equals(concertId) && (!g_cid.equals(concertId) || g_order.equals(orderNumber))) {
                            // 起点と同じCIDかつ注文番号のものはスキップ
                            continue;
                        }
                        // The displayed concert follows the locale, while concert2JaMode always
                        // comes from ConcertTable for the original lists.
                        Concert concert2 = LanguageUltility.isJa() ? new ConcertTable().getByItemId(this, g_cid) : new ConcertInboundTable().getByItemId(this, g_cid);
                        Concert concert2JaMode = new ConcertTable().getByItemId(this, g_cid);

                        // グループに含まれるコンサートが持つチケット情報をDBから取得
                        final List<Ticket> _tickets = LanguageUltility.isJa() ? ticketTable.getByCidAndOrderNo(this, g_cid, g_order) : ticketInboundTable.getByCidAndOrderNo(this, g_cid, g_order);
                        final List<Ticket> _ja_tickets = ticketTable.getByCidAndOrderNo(this, g_cid, g_order);

                        // チケットでループ処理
                        for (Ticket t : _tickets) {
                            ViewTicket vt = new ViewTicket(t, concertIndex);
                            // 起点チケットと当日判定が一致するものだけを表示対象にする
                            if (today == concert2.isToday(vt)) {
                                mTickets.add(vt);
                            }
                        }
                        // The concert is appended even when none of its tickets pass the today
                        // filter, so mConcerts positions stay equal to concertIndex.
                        mConcerts.add(concert2);

                        if (!LanguageUltility.isJa() && _ja_tickets != null && _tickets != null) {
                            for (Ticket t : _ja_tickets) {
                                ViewTicket vt = new ViewTicket(t, concertIndex);
                                // 起点チケットと当日判定が一致するものだけを表示対象にする
                                if (today == concert2.isToday(vt)) {
                                    mOriginalTickets.add(vt);
                                }
                            }
                            mOriginalConcert.add(concert2JaMode);
                        }

                        // 処理したコンサートごとにインデックスを進める
                        concertIndex++;
                    }
                    // CID、注文番号、枝番の順にソート
                    Collections.sort(mTickets, new Comparator<ViewTicket>() {
                        @Override
                        public int compare(ViewTicket t1, ViewTicket t2) {
                            // A null id on either side leaves that key at 0 and the next key
                            // decides; with equal id and order, branch numbers 2 and 1 compare as
                            // 1, putting branch 1 first.
                            int ret = 0;
                            String cid1 = t1.getCId();
                            String cid2 = t2.getCId();
                            if (cid1 != null && cid2 != null) {
                                ret = cid1.compareTo(cid2);
                            }
                            if (ret == 0) {
                                String orderNo1 = t1.getOrderNo();
                                String orderNo2 = t2.getOrderNo();
                                if (orderNo1 != null && orderNo2 != null) {
                                    ret = orderNo1.compareTo(orderNo2);
                                }
                            }
                            if (ret == 0) {
                                int branch1 = t1.getBranchNo();
                                int branch2 = t2.getBranchNo();
                                if (branch1 > branch2) {
                                    ret = 1;
                                } else if (branch1 < branch2) {
                                    ret = -1;
                                }
                            }
                            return ret;
                        }
                    });

                    // The original list is sorted with the same three keys, so both lists follow
                    // the same ordering.
                    if(!LanguageUltility.isJa() && mOriginalTickets != null){
                        Collections.sort(mOriginalTickets, new Comparator<ViewTicket>() {
                            @Override
                            public int compare(ViewTicket t1, ViewTicket t2) {
                                int ret = 0;
                                String cid1 = t1.getCId();
                                String cid2 = t2.getCId();
                                if (cid1 != null && cid2 != null) {
                                    ret = cid1.compareTo(cid2);
                                }
                                if (ret == 0) {
                                    String orderNo1 = t1.getOrderNo();
                                    String orderNo2 = t2.getOrderNo();
                                    if (orderNo1 != null && orderNo2 != null) {
                                        ret = orderNo1.compareTo(orderNo2);
                                    }
                                }
                                if (ret == 0) {
                                    int branch1 = t1.getBranchNo();
                                    int branch2 = t2.getBranchNo();
                                    if (branch1 > branch2) {
                                        ret = 1;
                                    } else if (branch1 < branch2) {
                                        ret = -1;
                                    }
                                }
                                return ret;
                            }
                        });
                    }
                }
            } else if (!(mFacilityGroupTicketTypeId != null)) {
                // Reached only when the concert record was not found, since the per-performance
                // path has already returned.
                finish();
                return;
            }
        }

        // IDの指定間違いがあれば即処理終了
        if (mTour == null || mTickets == null || mTickets.size() < 1) {
            finish();
            return;
        }

        // The normal path creates its counter here; the per-performance path created its own
        // before returning.
        mProcessCount = new AtomicInteger(0);
        mIsFirstAccess = false;
        for (Concert concert : mConcerts) {
            if(!concert.getIsRead()){
                mIsFirstAccess = true;
                break;
            }
        }

        boolean isNetworkConnected = SystemInfo.isConnectInternet(this);
        // Becomes false as soon as any concert and ticket pair cannot be shown offline; the break
        // leaves only the inner loop, and the flag cannot turn back to true.
        boolean isAllOffline = true;
        for(Concert concert : mConcerts){
            for (Ticket ticket : mTickets) {
                if(!concert.canShowOfflineNow(ticket)) {
                    isAllOffline = false;
                    break;
                }
            }

        }
        if(isAllOffline){
            // When everything can be shown offline, the expiry is disabled only if no deadline was
            // computed yet, so a restored deadline still applies.
            if(mExpireTime == EXPIRATION_READY) mExpireTime = EXPIRATION_DISABLED;
        }else if(!isNetworkConnected) {
            // Not all tickets can be shown offline and there is no connection: the alert finishes
            // the screen, and no layout is set.
            showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }



        setContentView();

        bindData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sent on every start, including returns from other screens.
        Analytics.sendScreen(this, Analytics.Screen.TICKET);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Raised by the per-performance path when a listed ticket was missing.
        if (mIsTourApiUnfinished) {
            showAlert(R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // When the base class reports that sharing is required, sharing starts instead, and
        // neither the expiry timer nor the brightness change runs; onShared later finishes the
        // screen.
        if (isRequiredSharing()) {
            startShare();
        } else {
            startExpirationTimer();

            // Any ticket inside its imprint term for any concert keeps the screen on and raises
            // brightness; onPause repeats the same test to undo it.
            boolean isInImprintTerm = false;
            for(Concert concert : mConcerts) {
                for (Ticket currentTicket : mTickets) {
                    if (concert.isInImprintTerm(currentTicket)) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 260 is handled here; other results are left to the base class.
        if (requestCode == 260) {
            isNewStampViewed = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping the timers here keeps the expiry alert from firing in the background; onResume
        // restarts from the saved absolute mExpireTime, so time spent paused still counts.
        stopExpirationTimer();
        stopClockTimer();
        PasscodeDialogFragment.dismiss(getSupportFragmentManager());

        // 使用中のLoaderを破棄
        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);
        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);

        // Recomputed with the same test as onResume, so the keep-screen-on flag and brightness are
        // undone only when they were set.
        boolean isInImprintTerm = false;
        for(Concert concert : mConcerts) {
            for (Ticket currentTicket : mTickets) {
                if (concert.isInImprintTerm(currentTicket)) {
                    isInImprintTerm = true;
                    break;
                }
            }
        }

        if(isInImprintTerm){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            restoreBrightness();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The record id saved here is the one onCreate passes back to ConcertTable.get. The
        // starting concert always sits at index 0 of mConcerts, so it matches mOrderNo.
        outState.putLong(ARG_CONCERT_ID, mConcerts.get(0).getRecordId());
        outState.putString(ARG_ORDER_NO, mOrderNo);
        // Storing the absolute deadline lets onCreate finish a screen restored after its deadline
        // has passed.
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
        outState.putString(ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId);
    }

    @Override
    public void onNavigationBarRightButtonClick(View v) {
        // The detail page belongs to the first ticket's concert; the tkid parameter is joined with
        // & when the URL already has a query and with ? otherwise, so "detail?a=1" becomes
        // "detail?a=1&tkid=T1".
        final int index =  mTickets.get(0).mConcertIndex;
        final String url = mConcerts.get(index).getDetailUrl();
        final String tkid = getCurrentTicket().getItemId();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(tkid)) {
            TicketDetailActivity.start(GatepassActivity.this, url +
                            ((url.contains("?")) ? "&tkid=" : "?tkid=") + tkid,
                    mConcerts.get(index).isInSession(mTickets.get(0)));
        }
    }

    @Override
    public void onNavigationBarLeftButtonClick(View v) {
        super.onNavigationBarLeftButtonClick(v);
    }

    /**
     * Bundle does not override equals, so mCancelDistributionLoaderCallbacks tells the two actions
     * apart by instance: this exact Bundle selects cancel and any other argument selects return.
     */
    private final Bundle mLoaderArgCancelDistibute = new Bundle();
    private final Bundle mLoaderArgReturnDistibute = new Bundle();

    /**
     * Requests stamp information for the item ids of all shown tickets while holding one count on
     * mProcessCount.
     */
    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {
        @Override
        public Loader<StampInfoApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(+1);
            List<String> tkids = new ArrayList<String>();
            for(Ticket ticket : mTickets){
                tkids.add(ticket.getItemId());
            }
            return new StampInfoApiLoader(GatepassActivity.this, tkids);
        }

        @Override
        public void onLoadFinished(Loader<StampInfoApiResult> loader, StampInfoApiResult result) {
            // True when any concert and ticket pair can currently be shown offline.
            boolean canShowOffline = false;
            for(Concert concert : mConcerts){
                for (Ticket ticket : mTickets) {
                    if(concert.canShowOfflineNow(ticket)) {
                        canShowOffline = true;
                        break;
                    }
                }

            }
            // A null result, or a retry request while offline display is possible, asks the user
            // to reload or leave; reload calls initLoader again, which creates a new loader
            // because this one is destroyed just below.
            if(result == null || (result.needRetry() && canShowOffline)){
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
            }else {
                onFinishInitStamp();
            }
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        }

        @Override
        public void onLoaderReset(Loader<StampInfoApiResult> loader) {
            // Releases the count taken in onCreateLoader when the loader is reset without
            // finishing.
            updateProcessCount(-1);
        }
    };

    /**
     * Loads the face picture without an id; the result is not used here, only the process count
     * and loader lifetime are handled.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(+1);
            return new FacePictureLoader(GatepassActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult stampInfo) {
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    /**
     * Expects args holding ARG_FACE_PICTURE_ID and passes that id to the loader; the count is
     * taken before the id is checked.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallbacks = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(+1);
            if (args != null && args.containsKey(ARG_FACE_PICTURE_ID)) {
                return new FacePictureLoader(GatepassActivity.this, args.getString(ARG_FACE_PICTURE_ID));
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult stampInfo) {
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    /**
     * Shared by the cancel and return distribution actions; onCreateLoader picks the loader by
     * which Bundle instance was passed.
     */
    private LoaderManager.LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks = new LoaderManager.LoaderCallbacks<BaseApiResult>() {

        @Override
        public void onLoaderReset(Loader<BaseApiResult> loader) {
            updateProcessCount(-1);
        }

        @Override
        public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
            // Destroying first means the next restartLoader for this id starts a fresh request.
            getSupportLoaderManager().destroyLoader(loader.getId());
            try {
                // A null result is treated as a network error; a failed status shows the server
                // message or the network error if it is empty; success shows a dialog whose OK
                // button sets the force-reload preference and finishes.
                if (result == null) {
                    showAlert(R.string.alert_message_network_error, null);

                } else if (!result.getStatus()) {
                    final String message = result.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        showAlert(R.string.alert_message_network_error, null);
                    } else {
                        showAlert(message, null);
                    }
                } else {
                    showDialog(R.string.confirm_title_returned,
                            R.string.confirm_message_returned,
                            R.string.dialog_button_ok, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceHelper.setRequiredForceReload(GatepassActivity.this, true);
                                    finish();
                                }

                            });
                }

            } finally {
                // In finally, so the count taken in onCreateLoader is released even if showing a
                // dialog throws.
                updateProcessCount(-1);
            }
        }

        @Override
        public Loader<BaseApiResult> onCreateLoader(int id, Bundle args) {
            // The return action resolves the current ticket's item id when the loader is created,
            // not when the button was pressed.
            updateProcessCount(+1);
            if (mLoaderArgCancelDistibute.equals(args)) {
                return new CancelDistributeApiLoader(GatepassActivity.this, getDistributionSessionId());
            }
            return new ReturnDistributeApiLoader(GatepassActivity.this, getCurrentTicket().getItemId());
        }
    };
    /**
     * use true means mark as used and false means undo; when the first requested ticket is already
     * in that state nothing happens, so use=true with a stamped first ticket returns at once.
     */
    @Override
    public void onPasscodeInput(final String passcode, final boolean use) {
        if (use == mRequestList.get(0).isStamped()) {
            return;
        }

        // The passcode is checked against the concert of the first requested ticket only; a
        // mismatch shows a Japanese alert and nothing is written.
        final Concert concert = mRequestList.get(0).getConcert(this);
        if (!passcode.equals(concert.getPasscode())) {
            showJaAlert(R.string.alert_consumption_passcode_mismatch, null);
        } else {
            manualConsumeTicket(use);

            // Only a successful use clears the device-changed preference here; the undo path
            // clears it per ticket in onCancelStamp.
            if (use) {
                PreferenceHelper.setDeviceChanged(this, false);
            }
        }
    }

    /**
     * Applies the passcode-confirmed change to mRequestList, then clears the selection, redraws
     * the list and refreshes the count.
     */
    private void manualConsumeTicket(final boolean use) {
        if (use) {
            // onManualStamped forwards to mStampedListener, which writes all of mRequestList to
            // the tables with manual set.
            for(Ticket ticket : mRequestList) onManualStamped(ticket);
            SendLogsApiService.start(this.getApplicationContext(), true);
        } else {
            // Each ticket is unstamped in the tables, and applyTicketData(0) then re-evaluates
            // whether the auth button stays visible.
            for(Ticket ticket : mRequestList) onCancelStamp(ticket);
            applyTicketData(0);

            // Auction level 310 sends the logs through a loader with empty callbacks; any other
            // level goes through SendLogsApiService.
            if (getCurrentTicket().getAuctionLevel() == 310) {
                getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                    @Override
                    public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                        return new SendLogsApiLoader(GatepassActivity.this);
                    }

                    @Override
                    public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult data) {

                    }

                    @Override
                    public void onLoaderReset(Loader<SendLogsApiResult> loader) {
                    }
                });
            } else {
                SendLogsApiService.start(this.getApplicationContext(), true);
            }
        }

        mGatepassAdapter.releasSelected();
        mGatepassAdapter.notifyDataSetChanged();
        setUpTicketCount(mGatepassAdapter.getSelectedTickets().size());
    }

    /**
     * Marks the stamp as manual and leaves single-ticket mode on the list adapter.
     */
    void onManualStamped(Ticket ticket) {
        mStampedListener.onStamped(true);
        mGatepassAdapter.singleTicket = false;
    }

    void onStamped() {
    }

    /**
     * Runs when the slider is swiped away; the current selection becomes mRequestList, and an
     * empty selection returns before anything is stamped.
     */
    void onSwipeEnded() {
        mRequestList = new ArrayList<Ticket>();
        List<ViewTicket> tickets = mGatepassAdapter.getSelectedTickets();
        if (tickets.size() > 0) {
            for(Ticket ticket : tickets) mRequestList.add(ticket);
        }else {
            return;
        }
        // With three tickets selected the label reads "3枚使用しました" and then fades out.
        mFinishLabel.setText(String.valueOf(tickets.size()) + "枚使用しました");
        mFinishLabel.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this,R.anim.finish_label_fadeout);
        mSliderAdapter.notifyItemChanged(0);
        mFinishLabel.startAnimation(anim);
        onSwipedTickets();
        PreferenceHelper.setDeviceChanged(this, false);

    }

    /**
     * Stamps mRequestList with manual=false, then clears the selection, redraws the list and
     * resets the count and single-ticket mode.
     */
    void onSwipedTickets() {
        mStampedListener.onStamped(false);
        mGatepassAdapter.releasSelected();
        mGatepassAdapter.notifyDataSetChanged();
        setUpTicketCount(mGatepassAdapter.getSelectedTickets().size());
        mGatepassAdapter.singleTicket = false;
    }

    /**
     * Clears the stamp, writes both ticket tables with inbound errors ignored, and records the
     * undo in UsedTicketInfoTable with false where mStampedListener passes true and true where it
     * passes the manual flag.
     */
    void onCancelStamp(Ticket ticket) {
        long now = System.currentTimeMillis();
        ticket.setStamped(false);
        TicketTable ticketTable = new TicketTable();
        TicketInboundTable ticketInboundTable = new TicketInboundTable();
        ticketTable.updateConsumptionStatus(this, ticket);
        try {
        ticketInboundTable.updateConsumptionStatus(this, ticket);} catch (Exception e){}
        UsedTicketInfoTable table = new UsedTicketInfoTable();
        table.insertOrUpdate(this, ticket.getItemId(), now, false, true);
        PreferenceHelper.setDeviceChanged(this, false);
    }

    /**
     * For every ticket in mRequestList, sets the stamp and the consumed time, writes both ticket
     * tables and records the use; an inbound-table error is printed and skipped, so the other
     * writes still happen.
     */
    private StampView.StampedListener mStampedListener = new StampView.StampedListener() {
        @Override
        public void onStamped(boolean manual) {

            // チケットテーブルに情報を反映する
            // チケットの使用状態を変更
            for(Ticket ticket : mRequestList){
                long now = System.currentTimeMillis();
                ticket.setStamped(true);
                ticket.setConsumedAt(now);
                TicketTable ticketTable = new TicketTable();
                ticketTable.updateConsumptionStatus(GatepassActivity.this.getApplicationContext(), ticket);
                TicketInboundTable ticketInboundTable = new TicketInboundTable();
                try {
                    ticketInboundTable.updateConsumptionStatus(GatepassActivity.this.getApplicationContext(), ticket);
                } catch (Exception e){e.printStackTrace();}

                // チケットを使用した事をDBに記録しておく
                UsedTicketInfoTable table = new UsedTicketInfoTable();
                table.insertOrUpdate(GatepassActivity.this.getApplicationContext(), ticket.getItemId(), now, true, manual);
            }

            // 収集した情報を送信する
            if(manual) {
                // A manual stamp starts the log service with the extra true argument; a swipe
                // stamp uses the one-argument start.
                SendLogsApiService.start(GatepassActivity.this.getApplicationContext(), true);
            }else {
                SendLogsApiService.start(GatepassActivity.this.getApplicationContext());
            }

        }
    };
    @Override
    public void onPrivilegeButtonClick(View v) {
        // Proceeds only when the touch listener has recorded a release.
        if(isButtonActionUp == false) return;
        // restartLoader discards any earlier use-ticket request, and true keeps the overlay up
        // while this one runs.
        getSupportLoaderManager().restartLoader(LOADER_ID_USE_TICKET, null,
                new UseTicketLoaderCallbacks(true) {

                    @Override
                    void onLoadFinished(String json) {
                        // A null result opens the privilege page of the first ticket's concert;
                        // any other string is shown as an alert.
                        if (json == null) {
                            final int concertIndex = mTickets.get(0).mConcertIndex;

                            PrivilegeActivity.start(GatepassActivity.this, mConcerts.get(concertIndex).getPrivilegeUrl(),
                                    mConcerts.get(concertIndex).getItemId());

                        } else {
                            showAlert(json, null);
                        }
                    }

                });
    }

    /**
     * With a selection, the request is the selected tickets and the dialog opens in single mode;
     * with none, it is every stamped ticket, for undoing; an empty request opens no dialog.
     */
    public void onAuthButtonClick() {
        mRequestList = new ArrayList<Ticket>();
        List<ViewTicket> tickets = mGatepassAdapter.getSelectedTickets();
        boolean single = false;
        if (tickets.size() > 0) {
            for(Ticket ticket : tickets) mRequestList.add(ticket);
            single = true;
        }else {
            for(Ticket ticket : mTickets) {
                if (ticket.isStamped()) {
                    mRequestList.add(ticket);
                }
            }
        }
        if (mRequestList.size() == 0) {
            return;
        }
        // パスコード認証
        PasscodeDialogFragment.show(getSupportFragmentManager(), single,
                !TextUtils.isEmpty(mRequestList.get(0).getConcert(this).getPasscode()), this, this);

    }

    @Override
    protected void onShared() {
        finish();
    }

    /**
     * Starts the auth flow on ACTION_UP only and returns false, so the button still gets its
     * normal touch handling.
     */
    public class AuthTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {

            switch(motionEvent.getAction()){
                case MotionEvent.ACTION_UP:
                    onAuthButtonClick();
                    break;
            }

            return false;

        }
    }

    @Override
    public void onStartDistributeButtonClick(View v) {
        final Ticket ticket = getCurrentTicket();
        // Requires a recorded release and clears it afterwards, so a second launch needs a new
        // touch.
        if (ticket != null && isButtonActionUp == true) {
            DistributionActivity.start(this, ticket.getCId(), ticket.getOrderNo(), ticket.getItemId(), ticket.getAuctionLevel());
            Analytics.sendEvent(this, Analytics.EventWithLabel.DISTRIBUTE_START_FROM_TICKET, ticket.getCId());
            isButtonActionUp = false;
        }
    }

    @Override
    public void onCancelDistributeButtonClick(View v) {
        // Returns without asking when neither the current ticket nor the first ticket has a
        // session id.
        if (TextUtils.isEmpty(getDistributionSessionId())) {
            return;
        }

        showConfirm(R.string.confirm_message_cancel_distribution,
                R.string.dialog_button_ok, R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Passes the cancel Bundle instance so the shared callbacks create
                            // CancelDistributeApiLoader.
                            getSupportLoaderManager().restartLoader(LOADER_ID_CANCEL_DISTRIBUTION,
                                    mLoaderArgCancelDistibute, mCancelDistributionLoaderCallbacks);
                        }
                    }

                });
    }

    @Override
    public void onReturnTicketButtonClick(View v) {
        final Ticket ticket = getCurrentTicket();
        // The return action needs a current ticket; the return Bundle instance then selects
        // ReturnDistributeApiLoader.
        if (ticket == null){
            return;
        }

        showConfirm(R.string.confirm_title_return_distribution,
                R.string.dialog_button_ok, R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().restartLoader(LOADER_ID_CANCEL_DISTRIBUTION,
                                    mLoaderArgReturnDistibute, mCancelDistributionLoaderCallbacks);
                        }
                    }

                });
    }

    /**
     * Any selection enables the button; with none, it is enabled only if some ticket is
     * distribute-enabled, in its offline term now, not trade-returned and already stamped, that
     * is, a ticket that could be undone.
     */
    public boolean isAuthEnable() {
        int count = mGatepassAdapter.getSelectedTickets().size();
        if (count <= 0) {
            for (ViewTicket ticket : mTickets) {
                int concertIndex = ticket.mConcertIndex;
                boolean canOffline = mConcerts.get(concertIndex).isInOfflineTerm(System.currentTimeMillis(), ticket);
                if (ticket.isDistributeStatusEnable()
                        && canOffline
                        && !ticket.isTradeReturn()
                        && ticket.isStamped()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * mTour is null on the per-performance path, so the tour of the first ticket's concert is read
     * from the locale's tour table on every call.
     */
    Tour getTour() {
        if (mTour == null) {
            final int concertIndex = mTickets.get(0).mConcertIndex;
            if (LanguageUltility.isJa()) {
                return new TourTable().getByItemId(this, mConcerts.get(concertIndex).getTourId());
            } else {
                return new TourInboundTable().getByItemId(this, mConcerts.get(concertIndex).getTourId());
            }
        } else {
            return mTour;
        }
    }

    /**
     * On the per-performance path the Japanese tour table is read; otherwise the Japanese tour is
     * returned, falling back to mTour in a Japanese locale where mOriginalTour stays null.
     */
    Tour getOriginalTour() {
        if (mTour == null) {
            final int concertIndex = mTickets.get(0).mConcertIndex;
            return new TourTable().getByItemId(this, mConcerts.get(concertIndex).getTourId());
        } else {
            return mOriginalTour != null ? mOriginalTour : mTour;
        }
    }

    /**
     * Maps a position in mTickets to its concert through the stored concert index.
     */
    Concert getConcert(int pageIndex) {
        int concertIndex = mTickets.get(pageIndex).mConcertIndex;
        return mConcerts.get(concertIndex);
    }

    /**
     * Same mapping into mOriginalConcert, which is empty in a Japanese locale.
     */
    Concert getOriginalConcert(int pageIndex) {
        int concertIndex = mTickets.get(pageIndex).mConcertIndex;
        return mOriginalConcert.get(concertIndex);
    }
    Ticket getTicket(int pageIndex) {
        return mTickets.get(pageIndex);
    }

    Ticket getOriginalTicket(int pageIndex) {
        return mOriginalTickets.get(pageIndex);
    }

    boolean isStampInitialized() {
        return mStampInitialized;
    }

    boolean isFacePictureInitialized() {
        return mFacePictureInitialized;
    }

    /**
     * Always the first element of mTickets, which after sortTickets is the first unstamped ticket
     * if there is one.
     */
    Ticket getCurrentTicket() {
            return mTickets.get(0);
    }

    /**
     * sortTickets runs before the adapters are built, so the list, the header and getCurrentTicket
     * all see unstamped tickets first.
     */
    private void setContentView() {
        sortTickets();
        setContentView(R.layout.activity_gatepass);

        // Records press state in isButtonActionUp, false on ACTION_DOWN and true after ACTION_UP,
        // switching the text colour each time; returning false lets the view keep its own
        // handling.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isButtonActionUp = false;
                    ((Button)v).setTextColor(Color.parseColor("#e54e84"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    ((Button)v).setTextColor(Color.parseColor("#929292"));
                    isButtonActionUp = true;
                }
                return false;
            }
        };
        mAuthButton = findViewById(R.id.ticket_auth);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);


        mTicketBackground = (ImageView) findViewById(R.id.ticketBackground);

        final int concertIndex = mTickets.get(0).mConcertIndex;
        String url = mConcerts.get(concertIndex).getDetailUrl();

        // The title and bar colours are set for the gate screen before the header fields are
        // filled.
        setNavigationBarResource(R.string.title_enter_ticket, true, 0, false, true);
        setNavigationBarColorTheBackgroundTicketColor();
        setNavigationbarBlackColor();

        mAuthButton.setOnTouchListener(new AuthTouchListener());

        mHeaderView = findViewById(R.id.show_view);

        // The header describes the first ticket after sorting and its own concert.
        Ticket ticket = mTickets.get(0);
        Concert concert = ticket.getConcert(this);
        TextView textView1 = (TextView) findViewById(R.id.order_name);
        textView1.setText(ticket.getUserName() + " 様");
        TextView textView2 = (TextView) findViewById(R.id.airtist_name);
        textView2.setText(getTour().getArtistName());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TIME_ZONE_TOKYO);
        // The start date is in seconds and read in Tokyo time; the month is zero-based, so 2
        // becomes 3, and the "00" format pads it to 03, followed by the weekday label.
        calendar.setTimeInMillis(concert.getStartDate(ticket) * SEC_TO_MILLIS);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DecimalFormat df = new DecimalFormat("00");
        TextView textView3 = (TextView) findViewById(R.id.date);
        textView3.setText(String.valueOf(year + "/" + df.format(month) + "/" + String.valueOf(df.format(day) + JAPANESE_DAY_OF_WEEK1[calendar.get(Calendar.DAY_OF_WEEK)])));
        TextView textView4 = (TextView) findViewById(R.id.time);
        textView4.setText(concert.getOpTime() + "OPEN" + concert.getStTime() + "START");
        TextView textView5 = (TextView) findViewById(R.id.venue_name);
        textView5.setText(concert.getVenueName());

        ImageView imageView1 = (ImageView) findViewById(R.id.oval_left);
        ImageView imageView2 = (ImageView) findViewById(R.id.oval_right);
        // One Animation instance is shared by both oval images, so they rotate in step.
        Animation anim1 = AnimationUtils.loadAnimation(this,R.anim.rotate_animation);
        imageView1.startAnimation(anim1);
        imageView2.startAnimation(anim1);

        ImageView imageView3 = (ImageView) findViewById(R.id.special_event_view);
        if(mTickets.get(0).getTokuteiKougyoFlg()) {
            imageView3.setVisibility(View.VISIBLE);
        }else {
            imageView3.setVisibility(View.GONE);
        }

        mListView = (ListView) findViewById(R.id.gatepass_list);
        // Selection is tracked by the adapter's selected list; the item click handler below keeps
        // it in step with the row's look.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0){
                    ViewTicket ticket = (ViewTicket) mGatepassAdapter.getItem(position);
                    // When the first concert requires vaccination, a ticket whose vaccine check is
                    // missing cannot be selected.
                    boolean hasVaccine = mConcerts.get(0).getRequireVaccination() ? ticket.isNotCheckedVaccine(getApplicationContext()) : false;
                    // Only tickets that are not distributing, not sent, not stamped and stampable
                    // toggle; a toggle updates the count and the auth button.
                    if (!ticket.isDistributing() && !ticket.isSentTicket() && !ticket.isStamped() && ticket.canStamp() && !hasVaccine) {
                        if(mGatepassAdapter.isSelectTicket(ticket)) {
                            mGatepassAdapter.getSelectedTickets().remove(ticket);
                            mGatepassAdapter.setUnselected(view);
                        }else {
                            mGatepassAdapter.getSelectedTickets().add(ticket);
                            mGatepassAdapter.setSelected(view);
                        }
                        setUpTicketCount(mGatepassAdapter.getSelectedTickets().size());
                        applyTicketData(0);
                    }
                }

            }
        });

        mGatepassAdapter = new GatepassAdapter(this);
        mGatepassAdapter.setTicketList(mTickets);
        mListView.setAdapter(mGatepassAdapter);

        mRecycler = (RecyclerView) findViewById(R.id.gatepass_view);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        mSliderAdapter = new GatepassSliderAdapter(this);
        mRecycler.setAdapter(mSliderAdapter);

        mRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Two or more pointers, or a pointer-down action, with a selection shows the
                // slider item; any other event while not moving hides it; returning false lets the
                // RecyclerView and ItemTouchHelper still receive the event.
                int count = e.getPointerCount();
                if(!mMoving) {
                    if (mGatepassAdapter.getSelectedTickets().size() > 0 && (count >= 2 || e.getAction() == MotionEvent.ACTION_POINTER_DOWN)) {
                        mFinishLabel.setVisibility(View.GONE);
                        mSliderAdapter.viewItems(true);
                        mSliderAdapter.notifyItemInserted(0);
                        mSliderAdapter.notifyDataSetChanged();
                    }else {
                        mSliderAdapter.viewItems(false);
                        mSliderAdapter.notifyItemRemoved(0);
                        mSliderAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only horizontal swipes are allowed and no drag directions are given.
                final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // A completed swipe stamps the selection first, then hides the slider, clears
                // mMoving and updates the last-stamp time.
                onSwipeEnded();
                mSliderAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                mSliderAdapter.viewItems(false);
                mSliderAdapter.notifyItemRemoved(0);
                mSliderAdapter.notifyDataSetChanged();
                mMoving = false;
                updateLastStamped();
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                Paint p = new Paint();

                // A zero offset while mMoving means the item has settled back, so the slider is
                // hidden; any non-zero offset marks a swipe in progress.
                if(dX == 0f && mMoving) {
                    mSliderAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                    mSliderAdapter.viewItems(false);
                    mSliderAdapter.notifyItemRemoved(0);
                    mSliderAdapter.notifyDataSetChanged();
                    mMoving = false;
                }else if(dX != 0f){
                    mMoving = true;
                }
                // スワイプ量100pxごとに背景色を変える
                int num = (dX < 0 ? (int)(dX * -1f) : (int) dX) / 100;
                // The offset is taken as an absolute value and divided by 100, so dX -250 gives 2
                // and the third colour, and 600 px or more uses the default colour.
                int color;
                switch(num){
                    case 0:  color = Color.parseColor("#3689c2");break;
                    case 1:  color = Color.parseColor("#459ca7");break;
                    case 2:  color = Color.parseColor("#449f89");break;
                    case 3:  color = Color.parseColor("#95c47f");break;
                    case 4:  color = Color.parseColor("#f6ee73");break;
                    case 5:  color = Color.parseColor("#e75958");break;
                    default: color = Color.parseColor("#d94972");
                }

                canvas.drawColor(color);
                // The background colour is drawn first, so the item drawn by super appears above
                // it.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(mRecycler);

        mTicketCount = (TextView)findViewById(R.id.ticket_count);
        // Starts from the adapter's current selection size, which is 0 for a new adapter.
        setUpTicketCount(mGatepassAdapter.mSelected.size());

        mFinishLabel = (TextView)findViewById(R.id.finish_label);
        // Hidden until onSwipeEnded sets its text and starts the fade.
        mFinishLabel.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows the selected count over the total, so 2 selected of 5 reads "2/5枚選択中".
     */
    private void setUpTicketCount(int topArraySize){
        String selectCount  = topArraySize + "/" + mTickets.size() + "枚選択中";
        mTicketCount.setText(selectCount);
    }

    /**
     * Shows the forward-to-detail button only when the ticket's concert has a detail URL.
     */
    private void setContentView2(int pageIndex) {
        final int concertIndex = mTickets.get(pageIndex).mConcertIndex;


        final String url = mConcerts.get(concertIndex).getDetailUrl();
        if (TextUtils.isEmpty(url)) {
            setNavigationBarResource(R.string.title_ticket, true, 0, true, true);
        } else {
            setNavigationBarResource(R.string.title_ticket, true, R.string.nav_forward_detail, false, true);
        }
        setNavigationBarColorTheBackgroundTicketColor();
        setNavigationbarBlackColor();
    }

    /**
     * Layout for a per-performance type with no tickets: the auth button and the special-event
     * image are hidden.
     */
    private void setContentViewForNoneTicket() {
        setContentView(R.layout.activity_ticket);

        mAuthButton = findViewById(R.id.ticket_auth);
        mAuthButton.setVisibility(View.INVISIBLE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);


        ImageView imageView3 = (ImageView) findViewById(R.id.special_event_view);
        imageView3.setVisibility(View.INVISIBLE);

        setNavigationBarResource(R.string.title_ticket, true, 0, false, true);
    }

    /**
     * When offline display is possible, the user must confirm a reload that starts the stamp-info
     * loader; otherwise stamp setup finishes at once.
     */
    private void initStampView() {
        boolean canShowOffline = false;
        for(Concert concert : mConcerts){
            for (Ticket ticket : mTickets) {
                if(concert.canShowOfflineNow(ticket)) {
                    canShowOffline = true;
                    break;
                }
            }

        }
        if(canShowOffline){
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
        }else {
            onFinishInitStamp();
        }
    }

    /**
     * Returns true at the first missing piece; false only when every concert has a stamp group
     * with coordinates for its first group, every ticket has stamp relations, and every related
     * stamp exists with a stored image.
     */
    private boolean checkEachTicketNotHasStamps() {
        for (Concert concert : mConcerts) {
            final long configurationId = concert.getConfigurationId();
            final List<StampGroupRelations> relation = new StampGroupRelationsTable().getByConfigurationId(this, configurationId);
            final List<StampGroups> list = new StampGroupsTable().getByConfigurationId(this, relation);
            if (list == null || list.size() < 1) {
                return true;
            }

            List<StampCoordinates> coordinates = new StampCoordinatesTable().getByStampGroupId(this, list.get(0).getStampGroupId());
            if (coordinates == null || coordinates.size() < 1) {
                return true;
            }
        }

        final List<List<StampRelations>> relations = new ArrayList<List<StampRelations>>();
        for (Ticket ticket : mTickets) {
            final List<StampRelations> relation = new StampRelationsTable().getByTkid(this, ticket.getItemId());
            if (relation == null || relation.size() < 1) {
                return true;
            }
            relations.add(relation);
        }

        for (List<StampRelations> relation : relations) {
            for (StampRelations relations1 : relation) {
                List<Stamps> stamps = new StampsTable().getByStampId(this, relations1);
                if (stamps == null || stamps.size() < 1) {
                    return true;
                }
                for (Stamps stamp : stamps) {
                    if (StampImageManager.get(this, stamp) == null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Marks stamps ready, clears the new flag of each new ticket in the locale's table and records
     * it as viewed, with time in seconds and -1 as the first ViewedTicketInfo argument.
     */
    private void onFinishInitStamp() {
        mStampInitialized = true;

        for (int index = 0; index < mPageTags.size(); index++) {

        }

        final long now = System.currentTimeMillis() / 1000;
        TicketTable ticketTable = new TicketTable();
        TicketInboundTable ticketInboundTable = new TicketInboundTable();
        ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
        for (Ticket ticket : mTickets) {
            if (ticket.getIsNew()) {
                if (LanguageUltility.isJa()) {
                    ticketTable.updateNewFlagOff(this, ticket.getItemId());
                } else {
                    // The inbound-table update is wrapped so a failure there still lets the viewed
                    // record be saved.
                    try {
                        ticketInboundTable.updateNewFlagOff(this, ticket.getItemId());
                    } catch (Exception e){e.printStackTrace();}
                }
                viewedTicketInfoTable.save(this, new ViewedTicketInfo(-1, ticket.getItemId(), now));
            }
        }

        for (Concert concert : mConcerts) {
            for (Ticket ticket : mTickets) {
                if (concert.canShowUserImage(this, ticket)) {
                    break;
                }
            }
        }
    }

    /**
     * Holds one count for one second, so the overlay stays visible at least that long, and applies
     * the page index from the Intent, which defaults to 0.
     */
    private void bindData() {
        updateProcessCount(+1);

        final int concertIndex = mTickets.get(0).mConcertIndex;


        applyTicketData(getIntent().getIntExtra(ARG_PAGER_INDEX, 0));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                Point size = new Point();
                disp.getSize(size);

                updateProcessCount(-1);
            }
        }, 1000);
    }

    /**
     * The auth button is visible when isAuthEnable is true or the adapter is in single-ticket
     * mode, and hidden otherwise.
     */
    private void applyTicketData(int pageIndex) {
        Ticket ticket = mTickets.get(pageIndex);
        ticket.isReceivedTicket();

        if (!isAuthEnable() && !mGatepassAdapter.singleTicket) {
            mAuthButton.setVisibility(View.INVISIBLE);
        } else {
            mAuthButton.setVisibility(View.VISIBLE);
        }
    }



    /**
     * addAndGet is atomic, so counts from loaders and the delayed Runnable combine; +1 twice gives
     * 2 and the overlay hides only when both return it to 0.
     */
    void updateProcessCount(int delta) {
        int value = mProcessCount.addAndGet(delta);

        setProgressOverlayVisible(value > 0);
    }

    @Override
    public void dropLoginInformation() {
        super.dropLoginInformation();
    }

    /**
     * 有効期限タイマーを開始します。
     */
    private void startExpirationTimer() {
        // Any running timer is cancelled first, so repeated onResume calls never leave two timers.
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
        }

        if (mExpireTime == EXPIRATION_DISABLED) {
            // 有効期限が無効化されている場合はタイマーを起動しない
            return;
        }

        if (mExpireTime == EXPIRATION_READY) {
            // 現在時刻を基準に有効期限を算出
            mExpireTime = System.currentTimeMillis() + EXPIRE_DURATION;
        }

        // 有効期限をチェック
        if (System.currentTimeMillis() >= mExpireTime - EXPIRE_DURATION_BUFFER) {
            // 期限切れ状態の場合は終了
            finishWithExpirationAlert();
        } else {
            // 有効期限タイマーを開始
            mExpirationTimer = new Timer();
            // TimerTask runs on the timer's own thread, so the alert is posted to the UI thread;
            // the task fires at the absolute deadline.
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

    /**
     * 有効期限タイマーを停止します。
     */
    private void stopExpirationTimer() {
        // Clearing the field lets the next start schedule a new timer.
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
            mExpirationTimer = null;
        }
    }

    /**
     * クロック表示タイマーを停止します。
     */
    private void stopClockTimer() {
        // Cancels and clears the clock timer in the same way.
        if (mClockTimer != null) {
            mClockTimer.cancel();
            mClockTimer = null;
        }
    }


    /**
     * 有効期限切れの場合のアラート
     */
    private void finishWithExpirationAlert() {
        // The alert finishes the screen when its button is pressed.
        showAlert(R.string.alert_message_ticket_reload,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * For grouped or per-performance tickets, the branch-0 ticket with the same concert id and
     * order is read from the locale's table; an inbound read error or no match gives null;
     * otherwise the first shown ticket is returned.
     */
    public Ticket getFirstTicket(int pos) {
        ViewTicket ticket = mTickets.get(pos);
        if (ticket == null) {
            return null;
        }
        int concertIndex = ticket.mConcertIndex;

        if (mConcerts.get(concertIndex).isConcertGroup() || mFacilityGroupTicketTypeId != null) {
            TicketTable ticketTable = new TicketTable();
            TicketInboundTable ticketInboundTable = new TicketInboundTable();
            List<Ticket> tickets = null;
            if (LanguageUltility.isJa()) {
                tickets = ticketTable.getByCidAndOrderNoAndBranchNo(TicketApplication.getInstance().getApplicationContext(),
                        ticket.getCId(), ticket.getOrderNo(), 0);
            } else {
                try {
                tickets = ticketInboundTable.getByCidAndOrderNoAndBranchNo(TicketApplication.getInstance().getApplicationContext(),
                        ticket.getCId(), ticket.getOrderNo(), 0);} catch (Exception e) { e.printStackTrace(); }
            }
            if (tickets != null && tickets.size() > 0) {
                return tickets.get(0);
            } else {
                return null;
            }
        } else {
            return getTicket(0);
        }
    }

    /**
     * Steps back until branch 0 or the list start; branches [0, 1, 2] at position 2 go to 1 and
     * then 0, returning 0, with one call per step.
     */
    private int getFirstTicketPosition(int position) {
        int branchNo = mTickets.get(position).getBranchNo();
        if (position == 0 || branchNo == 0) {
            return position;
        } else {
            return getFirstTicketPosition(position-1);
        }
    }

    /**
     * Uses the current ticket's session id, falling back to the first ticket's; null when there is
     * no current ticket.
     */
    private String getDistributionSessionId() {
        final Ticket ticket = getCurrentTicket();
        if(ticket == null){
            return null;
        }
        String distributionSessionId = ticket.getDistributionSessionId();
        if (TextUtils.isEmpty(distributionSessionId)) {
            final Ticket parentTicket = mTickets.get(0);
            if (parentTicket != null) {
                distributionSessionId = parentTicket.getDistributionSessionId();
            }
        }
        return distributionSessionId;
    }

    @Override
    public void setProgressOverlayVisible(boolean visible) {
        super.setProgressOverlayVisible(visible);
    }

    @Override
    public void onImageButtonClick(View view) {
        super.onImageButtonClick(view);
        onBackPressed();
    }

    public void onTicketInfoClick(View view) {
        // The FAQ address comes from a string resource.
        DefaultWebActivity.start(this,
                getResources().getString(R.string.eplus_faq_url));
    }

    public void onVenuButtonClick(View view) {
        showDialog(R.string.venue_confirm_title,
                R.string.venue_confirm_message,
                R.string.venue_confirm_ok,
                R.string.venue_confirm_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The geo URI uses the first concert's latitude and longitude and is sent
                        // to the maps package named below.
                        String uri = "geo:" + mConcerts.get(0).getPlaceLat() + "," + mConcerts.get(0).getPlaceLng();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }
                });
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
    public void onDialogClose() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On those displays the margin is worked out once: 58 dp at density 3 gives 174 px, and
        // rounding 174.5 gives 175.
        if (SystemInfo.validateWqhdplusOrFullHdplus(this)){
            if (!mChangeLayout) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float px = 58 * (metrics.density);
                int newMargin = Math.round(px + 0.5f);
                mChangeLayout = true;
            }
        }
        // Layouts without the status-bar area view return here; otherwise its height is set to the
        // base class's mStatusBarHeight.
        View statusBarArea = findViewById(R.id.status_bar_margin_area);
        if (statusBarArea == null) {
            return;
        }
        statusBarArea.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, mStatusBarHeight));
    }

    /**
     * Puts unstamped tickets first and stamped ones after, each group in its earlier order;
     * mRootTicket keeps the first ticket from before the sort.
     */
    private void sortTickets(){
        List<ViewTicket> unstamped = new ArrayList<ViewTicket>();
        List<ViewTicket> stamped = new ArrayList<ViewTicket>();
        List<ViewTicket> tickets = new ArrayList<ViewTicket>();
        mRootTicket = mTickets.get(0);
        for(ViewTicket ticket : mTickets){
            if(ticket.isStamped()) {
                stamped.add(ticket);
            }else {
                unstamped.add(ticket);
            }
        }
        tickets.addAll(unstamped);
        tickets.addAll(stamped);
        for(int i=0; i<mTickets.size(); i++){
            if(mTickets.contains(mRootPosition)) mRootPosition = i;
        }
        mTickets = tickets;
    }
    private Ticket mRootTicket;
    private int mRootPosition;
    private Integer originalBrightness;
    private Integer originalBrightnessMode;
    private void setMaxbrightness(){
        // The original values are captured only while unset, so a second resume does not record
        // the raised brightness as the original.
        if(originalBrightness == null) {
            try {
                originalBrightness = Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
            }
        }
        if(originalBrightnessMode == null) {
            try {
                originalBrightnessMode = Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
            }catch (Exception e){}
        }
        // Mode 0 is manual brightness on the platform, needed before a fixed level of 255 takes
        // effect; writing system settings needs permission, and each failure is swallowed
        // separately.
        try {
            Settings.System.putInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    0);
        }catch (Exception e){}
        try{
            Settings.System.putInt(
                getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                255
            );
        }catch (Exception e) {}

    }
    private void restoreBrightness(){
        // Each value is written back only if it was captured and is then cleared, so the next
        // setMaxbrightness captures fresh values.
        if(originalBrightness != null) {
            try {
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        originalBrightness
                );
            } catch (Exception e) {
            }
            originalBrightness = null;
        }
        if(originalBrightnessMode != null) {
            try {
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        originalBrightnessMode
                );
            }catch (Exception e){}
            originalBrightnessMode = null;
        }
    }
    private void updateLastStamped(){
        // Saves the current time when nothing is stored or the stored time is 3 or more whole
        // hours old; integer division makes 2 h 59 min count as 2, so nothing is saved.
        String lastDate = PreferenceHelper.getLastStamp(this);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date today = new Date(System.currentTimeMillis());
        if(lastDate.length()>0){
            Date before = new Date();
            try {
                // If parsing fails, before keeps the current time, the difference is 0 hours and
                // the method returns without saving.
                before = format.parse(lastDate);
            }catch (ParseException e){
                e.printStackTrace();
            }
            long dateDiff = today.getTime() - before.getTime();
            long hourDiff = dateDiff / (60 * 60 * 1000);
            if(hourDiff < 3) return;
        }
        PreferenceHelper.saveLastStamp(this, format.format(today));
    }

    public void onVaccineStatusButtonClick(View v) {
        // The view's tag holds the row position; only status 2 opens the full-screen certificate
        // dialog.
        int position = (int) v.getTag();
        int status = mGatepassAdapter.mVaccineStatusIconList.get(position);
        if (status == 2) {
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_vaccine_certificate_dialog);   // レイアウトxmlを選択

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int deviceWidth = metrics.widthPixels;
            int deviceHeight = metrics.heightPixels;

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = deviceWidth;
            params.height = deviceHeight;
            dialog.getWindow().setAttributes(params);

            ImageView certificateImageView = dialog.findViewById(R.id.vaccine_certificate);
            certificateImageView.setImageBitmap(decodeBase64(PreferenceHelper.getVaccineImage(getApplicationContext())));

            TextView expiredAtTextView = dialog.findViewById(R.id.vaccine_expired_at);
            String expiredAt = PreferenceHelper.getVaccineExpiredAt(getApplicationContext());
            String inoculationDate = PreferenceHelper.getVaccineInoculationDate(getApplicationContext());
            // The stored date is cut at the first space and split on "-", so a value shaped
            // "YYYY-MM-DD hh:mm:ss" gives year, month and day for the label.
            String[] inoculationDateArray = inoculationDate.split(" ")[0].split("-");
            expiredAtTextView.setText("最終接種日：" + inoculationDateArray[0] + "年" + inoculationDateArray[1] + "月" + inoculationDateArray[2] + "日");
            // 閉じるボタンでダイアログを終了する
            ImageButton closeBtn = dialog.findViewById(R.id.close_btn);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();  // ダイアログを開く
        }
    }

    // base64をBitmapにdecode
    private static Bitmap decodeBase64(String base64Str) {
        // Flag 0 is Base64.DEFAULT; BitmapFactory returns null when the bytes are not a decodable
        // image.
        byte[] decodedBytes = Base64.decode(
                base64Str
                , 0
        );
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
