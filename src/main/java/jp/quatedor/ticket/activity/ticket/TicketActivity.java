/*
 * Shows the tickets of one order, or of one facility group ticket type, as swipeable pages and
 * runs the actions on them. onCreate reads concert, tour and ticket rows from the local tables.
 * When LanguageUltility.isJa() is false it reads the inbound tables for display and keeps
 * base-table "original" copies. It then links each ViewTicket to mConcerts through mConcertIndex
 * and builds the layout, pager, stamp check and page data in that order. onResume rebuilds the
 * same lists after a stamp screen returns, and loader callbacks call server APIs for stamps, face
 * pictures, distribution, returns, sharing and contents, with a shared counter driving the
 * progress overlay. A one-hour expiration timer, full brightness and a keep-screen-on flag are set
 * on resume and undone on pause.
 */
package jp.quatedor.ticket.activity.ticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.ixvabex.bootstrap.sns.LineShareIntentHelper;
import com.ixvabex.bootstrap.sns.MailShareIntentHelper;
import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import jp.quatedor.ticket.activity.FaceRecognitionQR.FaceRecognitionQRActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.NewQRTicket.NewQRTicketActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.activity.web.DistributionActivity;
import jp.quatedor.ticket.activity.web.PrivilegeActivity;
import jp.quatedor.ticket.activity.web.TicketDetailActivity;
import jp.quatedor.ticket.activity.web.TradeActivity;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.MirrorStateChange.MirrorStateChangeApiResult;
import jp.quatedor.ticket.api.MirrorStateChange.MirrorStateChangeResultBody;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.api.shareCancel.shareCancelApiResult;
import jp.quatedor.ticket.api.stampinfo.StampInfoApiResult;
import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.db.BannerTable;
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
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.loader.CancelDistributeApiLoader;
import jp.quatedor.ticket.loader.ContentsApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.loader.MirrorStateChangeApiLoader;
import jp.quatedor.ticket.loader.ReturnDistributeApiLoader;
import jp.quatedor.ticket.loader.ReturnTicketApiLoader;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.loader.StampInfoApiLoader;
import jp.quatedor.ticket.loader.TicketUseApiLoader;
import jp.quatedor.ticket.loader.shareCancelApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.ConcertGroup;
import jp.quatedor.ticket.model.ConcertGroups;
import jp.quatedor.ticket.model.GroupTickets;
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
import jp.quatedor.ticket.service.ContentsApiService;
import jp.quatedor.ticket.service.ImageDownloadService;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.service.StampImageDownloadService;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.BlurImageUtil;
import jp.quatedor.ticket.util.FacePicturePreferenceHelper;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Also receives the passcode dialog callbacks: onPasscodeInput checks the entered code against the
 * current page, and onDialogClose resets the page view that the auth button changed.
 */
public class TicketActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener,
        PasscodeDialogFragment.DialogListener {

    /**
     * Keys shared by the launch intent and the saved instance state; start() writes the intent
     * extras as literal strings with the same text, so renaming a value here breaks that link.
     */
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";
    private static final String ARG_TOUR_LIST = "ARG_TOUR_LIST";
    private static final String ARG_TOUR_OFFSET = "ARG_TOUR_OFFSET";
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID";
    private static final String ARG_FACE_PICTURE_ID = "ARG_FACE_PICTURE_ID";
    /**
     * Bundle keys for a mirror request; startMirrorRequest writes them and
     * mMirrorStateChangeApiLoader.onCreateLoader reads them back.
     */
    private static final String ARG_MIRROR_PASSCODE = "passcode";
    private static final String ARG_MIRROR_STATE_CHANGE = "request";

    /**
     * Loader ids must stay distinct within this activity's loader manager, because restartLoader
     * with an id that is already in use replaces that load. This one is package-visible while the
     * others are private.
     */
    static final int LOADER_ID_USE_TICKET = 4097;
    private static final int LOADER_ID_API = 241;
    private static final int LOADER_ID_API_2 = 242;
    private static final int LOADER_ID_CANCEL_DISTRIBUTION = 4099;
    private static final int LOADER_ID_FACE_PICTURE = 4100;
    private static final int LOADER_ID_STAMPINFO_API = 4101;
    private static final int LOADER_ID_SENDLOGS = 4102;
    private static final int LOADER_ID_SHARE_CANCEL_API = 4104;
    /**
     * Id of the mirror state loader, despite its ARG_ prefix; only startMirrorRequest passes it to
     * restartLoader.
     */
    private static final int ARG_MIRROR_STATE_CHANGE_ID = 4103;
    private static final int LOADER_ID_PIA_RETURN_TICKET = 4105;

    /**
     * Empty bundles kept for their identity: mCancelDistributionLoaderCallbacks compares the
     * bundle it receives with mLoaderArgCancelDistibute to choose between the cancel loader and
     * the return loader. These must therefore stay separate objects.
     */
    private final Bundle mLoaderArgCancelDistibute = new Bundle();
    private final Bundle mLoaderArgReturnDistibute = new Bundle();
    /**
     * Bundle passed with the return-ticket loader id; mReturnTicketLoaderCallbacks does not read
     * its contents.
     */
    private final Bundle mLoaderArgPiaReturnTicket = new Bundle();

    /**
     * Pager pages in display order; each ViewTicket's mConcertIndex points into mConcerts. When
     * isJa() is false, mOriginalTickets holds base-table copies built by the same rules, and
     * getOriginalTicket reads it by page position.
     */
    private List<ViewTicket> mTickets;
    private List<ViewTicket> mOriginalTickets;
    /**
     * Concerts used by the pages. In the order path index 0 is the opened concert and group
     * concerts follow; in the facility path concerts appear in the order their first ticket was
     * read.
     */
    private List<Concert> mConcerts;
    private List<Concert> mOriginalConcert;
    /**
     * Tour of the opened concert; it stays null in the facility group path, where getTour reads
     * the tour of each page's concert instead.
     */
    private Tour mTour = null;
    private Tour mOriginalTour = null;
    private String mOrderNo;
    private String mFacilityGroupTicketTypeId;
    private boolean mFirstShow;
    /**
     * Set when the facility group resolves to no tickets; the screen then shows one empty
     * placeholder page.
     */
    private boolean mIsNoneTicket = false;
    /**
     * Set when a ticket id listed for the facility group has no row in the ticket table; onResume
     * then shows an alert that closes the screen.
     */
    private boolean mIsTourApiUnfinished = false;
    /**
     * Display type of the TableB that holds the requested facility ticket type; -1 until a match
     * is found.
     */
    private long mFacilityGroupDisplayType = -1;

    /**
     * Sentinels at the top of the long range, so no real epoch time reaches them:
     * EXPIRATION_DISABLED switches the timer off, EXPIRATION_READY means no deadline has been
     * fixed yet.
     */
    private static final long EXPIRATION_DISABLED = Long.MAX_VALUE;
    private static final long EXPIRATION_READY = Long.MAX_VALUE - 1;
    /**
     * One hour in milliseconds, added to the current time when the timer first starts.
     */
    private static final long EXPIRE_DURATION = 3600000L;
    /**
     * A deadline less than 5000 ms away counts as already reached, so the alert shows at once
     * instead of scheduling a task.
     */
    private static final long EXPIRE_DURATION_BUFFER = 5000L;
    /**
     * Absolute deadline in epoch milliseconds, or one of the two sentinels; onSaveInstanceState
     * saves it so a recreated screen keeps the same deadline.
     */
    private long mExpireTime = EXPIRATION_READY;

    /**
     * Both timers are cancelled and cleared in onPause.
     */
    private Timer mExpirationTimer;
    private Timer mClockTimer;

    /**
     * Clock display settings: milliseconds per second, an update period of 10 and 11 characters
     * shown.
     */
    private static final int SEC_TO_MILLIS = 1000;
    private static final int CLOCK_UPDATE_PERIOD = 10;
    private static final int CLOCK_DISPLAY_LETTER_NUM = 11;
    /**
     * Formats times as hours, minutes, seconds and milliseconds; the static block fixes it to the
     * Japan time zone, so the output does not follow the device zone.
     */
    private static final SimpleDateFormat CLOCK_FORMAT;
    static {
        CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        final TimeZone JP = TimeZone.getTimeZone("Japan");
        CLOCK_FORMAT.setTimeZone(JP);
    }

    private final static TourTable TABLE = new TourTable();
    private final static TourInboundTable TABLEINBOUND = new TourInboundTable();

    /**
     * Page fragments made by TicketPagerAdapter.getItem, cached by position, so each position
     * calls newInstance once for the life of this map.
     */
    private final Map<Integer, TicketPageFragment> mTicketPages = new HashMap<>();

    /**
     * Assigned by setContentView or setContentViewForNoneTicket; most methods below read it
     * without a null check.
     */
    private CustomViewPager mPager;

    private CustomPagerIndicator mPageIndicator;
    private View mTicketBg;
    private ImageButton mPrivilege;
    private ImageButton mDistribute;
    private ImageButton mReturnTicket;
    private ImageButton mPiaReturnTicket;
    private ImageButton mTradeTicket;
    private View mAuthButton;
    private View mFooter;
    private ImageButton mFriendTicketGroupTransfer;
    private ImageButton mReEnterDisplay;

    /**
     * Header row that holds the return-ticket button; hidden until applyTicketData finds that
     * every ticket allows that return.
     */
    private LinearLayout mHeaderContainer;

    private ImageView mTicketBackground;

    /**
     * Position to fragment tag, filled in TicketPagerAdapter.instantiateItem; getCurrentPage and
     * the loops that notify every page find fragments through these tags.
     */
    private SparseArray<String> mPageTags = new SparseArray<>();

    /**
     * Record that the face picture check and the stamp setup have finished; the package-visible
     * getters expose them.
     */
    private boolean mFacePictureInitialized;
    private boolean mStampInitialized;
    // 受付初回チェック用
    private boolean mIsFirstAccess = false;
    /**
     * Face picture message for the page and its Japanese counterpart, chosen by
     * checkFacePictureCondition; empty until that runs.
     */
    private String mEmtgMessage = "";
    private String mJaEmtgMessage = "";

    /**
     * Count of running background steps; the progress overlay shows while it is above zero. A new
     * counter is made each time the ticket lists are built, so updateProcessCount cannot be called
     * before that.
     */
    private AtomicInteger mProcessCount;

    /**
     * Brightness value and mode saved before setMaxbrightness changes them; null means nothing is
     * saved, so restoreBrightness has nothing to write back.
     */
    private Integer originalBrightness;
    private Integer originalBrightnessMode;
    /**
     * Whether the re-display control is shown; the page indicator reapplies it when the user jumps
     * to a page.
     */
    private boolean mEnterState;
    /**
     * URL picked through the qr share choice; onResume opens QRShareActivity with it and clears
     * it.
     */
    private String mQRShareURL;

    /**
     * Set when a stamp screen returns with request code 260, 262 or 288. onResume then rebuilds
     * the ticket lists, and onFinishInitStamp no longer runs checkNewStamp.
     */
    private boolean isNewStampViewed = false;
    /**
     * Last touch phase of a footer button: false on press, true on release.
     */
    private boolean isButtonActionUp = false;

    private boolean mChangeLayout = false;

    /**
     * Set by request 288 with the position of the ticket the returning screen had open; bindData
     * uses the flag once and otherwise takes the position from the launch intent.
     */
    private boolean mIsPageSelect = false;
    private int mPageSelectPosition = 0;

    private boolean mIsShownTradingPrepalationConfirm;

    /**
     * Request and result code of the last 264 result; onResume repeats the vaccine icon pass for
     * request 264 and resets both values to -100 once the result was -1.
     */
    private int mLockRequest;
    private int mLockResult;

    /**
     * Table helpers used by saveContents; the methods that take the transaction's database handle
     * write through it.
     */
    private TourTable mTourTable = new TourTable();
    private TourInboundTable mTourInboundTable = new TourInboundTable();
    private ConcertTable mConcertTable = new ConcertTable();
    private ConcertInboundTable mConcertInboundTable = new ConcertInboundTable();
    private TicketTable mTicketTable = new TicketTable();
    private TicketInboundTable mTicketInboundTable = new TicketInboundTable();
    private ArtistTable mArtistTable = new ArtistTable();
    private ArtistInboundTable mArtistInboundTable = new ArtistInboundTable();
    private BannerTable mBannerTable = new BannerTable();
    private TableATable mTableATable = new TableATable();
    private TableAInboundTable mTableAInboundTable = new TableAInboundTable();
    private TicketListTable mTicketListTable = new TicketListTable();
    private TicketListInboundTable mTicketListInboundTable = new TicketListInboundTable();
    private StampGroupRelationsTable mStampGroupRelationsTable = new StampGroupRelationsTable();
    private StampGroupsTable mStampGroupsTable = new StampGroupsTable();
    private StampCoordinatesTable mStampCoordinatesTable = new StampCoordinatesTable();
    private StampRelationsTable mStampRelationsTable = new StampRelationsTable();
    private StampsTable mStampsTable = new StampsTable();

    /**
     * No-op listener base, so the pager listeners below override only onPageSelected.
     */
    private class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {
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
     * Lets a page freeze swiping; it has no effect before the pager exists.
     */
    public void setPagerSwipeHold(boolean pagerSwipeHold){
        if(mPager != null){
            mPager.setSwipeHold(pagerSwipeHold);
        }
    }


    /**
     * ViewPager whose swiping can be switched off. With isSwipeHold set, both touch methods return
     * false, so the pager neither intercepts nor handles the gesture and it goes to the child
     * views.
     */
    public static class CustomViewPager extends ViewPager {
        boolean isSwipeHold = false;
        public CustomViewPager(Context context) {
            super(context);
        }
        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public void setSwipeHold(boolean isSwipeHold){
            this.isSwipeHold = isSwipeHold;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if(isSwipeHold){
                return false; // ViewPagerのswipeを無効にする
            }
            return super.onTouchEvent(ev);
        }
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if(isSwipeHold){
                return false; // ViewPagerのswipeを無効にする
            }
            return super.onInterceptTouchEvent(ev);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Opens an order at its first page, without a facility group type.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo, int pagerIndex) {
        start(activity, concertId, orderNo, pagerIndex, null);
    }

    /**
     * Launches this screen for a result with request code 273. It returns silently when there is
     * no facility type id and either the activity is null or the order number is empty. A non-null
     * facility type id sends onCreate down the facility group path, where the order number may be
     * empty.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo, int pagerIndex, String facilityTicketTypeId) {
        if ((activity == null || TextUtils.isEmpty(orderNo)) && facilityTicketTypeId == null) {
            return;
        }

        final Intent intent = new Intent(activity, TicketActivity.class);

        intent.putExtra("ARG_CONCERT_ID", concertId);
        intent.putExtra("ARG_ORDER_NO", orderNo);
        intent.putExtra("ARG_PAGER_INDEX", pagerIndex);
        if (facilityTicketTypeId != null) {
            intent.putExtra("ARG_FACILITY_GROUP_TICKET_TYPE_ID", facilityTicketTypeId);
        }
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.PUSHED, 273);
    }

    /**
     * Opens an order at page 0.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo) {
        start(activity, concertId, orderNo, 0);
    }

    /**
     * Uses the TableC item id as the facility ticket type id; a null detailPageParams gives the
     * plain order path.
     */
    public static void start(AbstractBaseActivity activity, long concertId, String orderNo, TableC detailPageParams) {
        String tableCId = (detailPageParams != null) ? detailPageParams.getItemId() : null;
        start(activity, concertId, orderNo, 0, tableCId);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEnterState = false;

        mQRShareURL = "";
        mFirstShow = false;
        boolean canShow = false;
        try {
            if (!isLoggedIn()) {
                return;
            }

            long concertId = -1;
            // A saved state takes priority over the intent and restores the deadline; once that
            // deadline has passed the screen closes instead of rebuilding.
            if (savedInstanceState != null) {
                concertId = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
                mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
                mFacilityGroupTicketTypeId = savedInstanceState.getString(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);
                if (System.currentTimeMillis() >= mExpireTime) {
                    return;
                }
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    concertId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }
            }
            // Needs an order number or a facility type id; with neither nothing is built and the
            // screen closes.
            if ((!TextUtils.isEmpty(mOrderNo) || mFacilityGroupTicketTypeId != null)) {
                mConcerts = new ArrayList<>();
                mOriginalConcert = new ArrayList<>();
                Concert concert = null;
                Concert originalConcert = null;
                // Japanese mode reads only the base concert; other modes read the inbound concert
                // for display and keep the base row as the original.
                if(LanguageUltility.isJa()){
                    concert = new ConcertTable().get(this, concertId);
                }else {
                    concert = new ConcertInboundTable().get(this, concertId);
                    originalConcert = new ConcertTable().get(this, concertId);
                }
                // Facility group path: tickets come from every TableC of the TableB that contains
                // the requested type id, and may span several concerts.
                if (mFacilityGroupTicketTypeId != null) {
                    mTour = null;
                    mTickets = new ArrayList<>();
                    mOriginalTour = null;
                    mOriginalTickets = new ArrayList<>();
                    final TableATable tableATable = new TableATable();
                    final TableAInboundTable tableAInboundTable = new TableAInboundTable();
                    final TicketListTable tableListTable = new TicketListTable();
                    final TicketListInboundTable ticketListInboundTable = new TicketListInboundTable();
                    TableB returnTableTypeB = null;
                    List<TableA> tableAList = null;
                    if (LanguageUltility.isJa()) {
                        // Contents API mode 2 keeps groups in the ticket list tables and other
                        // modes keep them in the TableA tables; saveContents writes with the same
                        // switch.
                        if (PreferenceHelper.getContentsApiMode(this) == 2) {
                            tableAList = tableListTable.get(this);
                        } else {
                            tableAList = tableATable.get(this);
                        }
                        if (tableAList != null) {
                            // Scans every TableA, TableB and TableC without stopping, so when the
                            // id occurs more than once the last match decides both the display
                            // type and the TableB.
                            for (TableA tableA : tableAList) {
                                final List<TableB> tableBList = tableA.getTableBList();
                                for (TableB tableB : tableBList) {
                                    List<TableC> tableCList = tableB.getTableCList();
                                    for (TableC tableC : tableCList) {
                                        if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                            mFacilityGroupDisplayType = tableB.getDisplayType();
                                            returnTableTypeB = tableB;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (PreferenceHelper.getContentsApiMode(this) == 2) {
                            tableAList = ticketListInboundTable.get(this);
                        } else {
                            tableAList = tableAInboundTable.get(this);
                        }
                        // Same scan over the inbound lists.
                        if (tableAList != null) {
                            for (TableA tableA : tableAList) {
                                final List<TableB> tableBList = tableA.getTableBList();
                                for (TableB tableB : tableBList) {
                                    List<TableC> tableCList = tableB.getTableCList();
                                    for (TableC tableC : tableCList) {
                                        if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                            mFacilityGroupDisplayType = tableB.getDisplayType();
                                            returnTableTypeB = tableB;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    TicketTable tickettable = new TicketTable();
                    TicketInboundTable ticketInboundTable = new TicketInboundTable();
                    Ticket tempTicket = null;
                    Ticket originalTicket = null;
                    //最後に追加したコンサートのインデックス
                    int viewPagerIndex = -1;
                    List<Integer> concertIndexList = new ArrayList<>();
                    //追加済みのコンサートIDリスト
                    List<String> tempCId = new ArrayList<>();
                    // With no match the list is empty, which leads to the no-ticket page below.
                    List<TableC> tempTableCList = returnTableTypeB != null ? returnTableTypeB.getTableCList() : new ArrayList<TableC>();
                    for (TableC tempTableC : tempTableCList) {
                        List<String> tempTkidList = tempTableC.getTkidList();
                        for (String tempTkid : tempTkidList) {
                            // Non-Japanese mode loads the inbound row for display and the base row
                            // as the original.
                            if(LanguageUltility.isJa()){
                                tempTicket = tickettable.getByItemId(this, tempTkid);
                            }else {
                                tempTicket = ticketInboundTable.getByItemId(this, tempTkid);
                                originalTicket = tickettable.getByItemId(this, tempTkid);
                            }
                            // A missing row marks the data as incomplete and stops reading this
                            // TableC's ids only; later TableC entries are still read.
                            if (tempTicket == null) {
                                mIsTourApiUnfinished = true;
                                break;
                            }
                            String tempTicketCId = tempTicket.getCId();
                            int beforePocketCId = -1;
                            int pocketCId = -1;
                            // Concerts get indices in the order they first appear. Example:
                            // tickets with cids A, B, A get indices 0, 1, 0, and mConcerts becomes
                            // A, B.
                            if (!tempCId.contains(tempTicketCId)) {
                                if(LanguageUltility.isJa()){
                                    mConcerts.add(new ConcertTable().getByItemId(this, tempTicketCId));
                                }else {
                                    mConcerts.add(new ConcertInboundTable().getByItemId(this, tempTicketCId));
                                    mOriginalConcert.add(new ConcertTable().getByItemId(this, tempTicketCId));
                                }
                                tempCId.add(tempTicketCId);
                                viewPagerIndex++;
                                pocketCId = viewPagerIndex;
                                beforePocketCId = viewPagerIndex;
                            } else {
                                beforePocketCId = tempCId.indexOf(tempTicketCId);
                                pocketCId = beforePocketCId;
                            }
                            concertIndexList.add(beforePocketCId);
                            final ViewTicket ticket = new ViewTicket(tempTicket, pocketCId);
                            mTickets.add(ticket);
                            // An original copy is added only when the base row exists, so
                            // mOriginalTickets can be shorter than mTickets.
                            if(!LanguageUltility.isJa()){
                                if(originalTicket != null){
                                    final ViewTicket ticket2 = new ViewTicket(originalTicket, pocketCId);
                                    mOriginalTickets.add(ticket2);
                                }
                            }
                        }
                    }
                    // The counter must exist before bindData and the loaders started below, which
                    // all call updateProcessCount.
                    mProcessCount = new AtomicInteger(0);
                    // No tickets: a blank Concert and a blank ViewTicket give the pager one
                    // placeholder page, the action buttons are hidden, and the stamp, data and
                    // vaccine steps are skipped.
                    if (1 > mTickets.size()) {
                        mIsNoneTicket = true;
                        concert = new Concert();
                        mConcerts.add(concert);
                        final ViewTicket ticket = new ViewTicket();
                        mTickets.add(ticket);
                        setContentViewForNoneTicket();
                        updateBackgroundColor();
                        setupPagesForNoneTicket();
                        canShow = true;
                        return;
                    }
                    // setContentView assigns the view fields that updateBackgroundColor,
                    // setupPages and bindData use, so it must come first; setupPages installs the
                    // adapter before bindData applies the start page.
                    setContentView();
                    updateBackgroundColor();
                    setupPages();
                    initStampView();
                    bindData();
                    showVaccineRegisterDialog();
                    canShow = true;
                } else {
                    // Order path: page 0 holds the opened concert's tickets. A null concert leaves
                    // mTickets unset, the setup below is skipped and the screen closes.
                    if (concert != null) {
                        final String cid = concert.getItemId();
                        final String orderNo = mOrderNo;
                        if (LanguageUltility.isJa()) {
                            mTour = new TourTable().getByItemId(this, concert.getTourId());
                        } else {
                            mTour = new TourInboundTable().getByItemId(this, concert.getTourId());
                            mOriginalTour = new TourTable().getByItemId(this, concert.getTourId());
                        }
                        TicketTable tickettable = new TicketTable();
                        TicketInboundTable ticketInboundTable = new TicketInboundTable();
                        List<Ticket> tickets = null;
                        List<Ticket> originalTickets = null;
                        if (LanguageUltility.isJa()) {
                            // Tickets of this concert and order number, in the order the table
                            // returns them.
                            tickets = tickettable.getByCidAndOrderNo(this, cid, orderNo);
                        } else {
                            tickets = ticketInboundTable.getByCidAndOrderNo(this, cid, orderNo);
                            originalTickets = tickettable.getByCidAndOrderNo(this, cid, orderNo);
                        }

                        mTickets = new ArrayList<>();
                        mOriginalTickets = new ArrayList<>();
                        //view表示するためのresult classを用意(ticket)
                        boolean isToday = false;
                        // isToday becomes true when any ticket of the opened order is for today by
                        // the concert's rule; group tickets are later kept only when they match
                        // it.
                        for (Ticket ticket : tickets) {
                            final ViewTicket viewTicket = new ViewTicket(ticket, 0);
                            mTickets.add(viewTicket);
                            if (concert.isToday(viewTicket)) {
                                isToday = true;
                            }
                        }
                        // The opened concert takes index 0, matching the concert index 0 given to
                        // its tickets.
                        mConcerts.add(concert);
                        if(!LanguageUltility.isJa()){
                            if(originalTickets != null) {
                                for (Ticket ticket : originalTickets) {
                                    final ViewTicket viewTicket = new ViewTicket(ticket, 0);
                                    mOriginalTickets.add(viewTicket);
                                    if (concert.isToday(viewTicket)) {
                                        isToday = true;
                                    }
                                }
                                mOriginalConcert.add(originalConcert);
                            }
                        }

                        // A concert group lists other concert and order pairs as JSON; their
                        // tickets join the pager after the opened order's tickets, and the
                        // combined list is then sorted.
                        if (concert.isConcertGroup()) {
                            //コンサートグループの処理
                            final String jsonString = concert.getConcertGroupListJsonString();
                            Gson gson = new Gson();
                            ConcertGroups concertGroups = gson
                                    .fromJson(
                                            jsonString,
                                            ConcertGroups.class);
                            //コンサートからチケットを取得
                            int index = 1;
                            // index counts the group entries that are kept, starting at 1, and
                            // each kept entry appends its concert to mConcerts, so the index given
                            // to its tickets is that concert's position.
                            for (ConcertGroup group : concertGroups.getConcertGroupList()) {

                                if (group == null) continue;
                                final String groupCid = group.getCid();
                                final String groupOrderNo = group.getOrderNo();
                                // Skips only the entry for the opened concert with the same order
                                // number; an entry for the same concert with another order number
                                // is kept.
                                if (groupCid.equals(cid) && (!groupCid.equals(cid) || groupOrderNo.equals(orderNo))) {
                                    continue;
                                }
                                // Both rows are read in every mode; masterConcert, the base row,
                                // decides the today test even when the inbound row is displayed.
                                final Concert masterConcert = new ConcertTable().getByItemId(TicketActivity.this, groupCid);
                                final Concert masterConcertInbound = new ConcertInboundTable().getByItemId(TicketActivity.this, groupCid);
                                final List<Ticket> ticketList = LanguageUltility.isJa()
                                        ? tickettable.getByCidAndOrderNo(this, groupCid, groupOrderNo)
                                        : ticketInboundTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                                List<Ticket> originalTicketList = null;
                                originalTicketList = tickettable.getByCidAndOrderNo(this, groupCid, groupOrderNo);

                                for (Ticket ticket : ticketList) {
                                    final ViewTicket viewTicket = new ViewTicket(ticket, index);
                                    // Keeps only tickets whose today result equals the opened
                                    // order's. Example: when the opened order has a ticket for
                                    // today, a group ticket for another day is dropped.
                                    if (isToday == masterConcert.isToday(viewTicket)) {
                                        mTickets.add(viewTicket);
                                    }
                                }
                                // The concert is appended even when all its tickets were dropped,
                                // so the later indices stay in step.
                                mConcerts.add(LanguageUltility.isJa() ? masterConcert : masterConcertInbound);
                                if(!LanguageUltility.isJa()){
                                    // Originals and the base concert are added only when both
                                    // ticket lists exist.
                                    if(originalTicketList != null && ticketList != null) {
                                        for (Ticket ticket : originalTicketList) {
                                            final ViewTicket viewTicket = new ViewTicket(ticket, index);
                                            if (isToday == masterConcert.isToday(viewTicket)) {
                                                mOriginalTickets.add(viewTicket);
                                            }
                                        }
                                        mOriginalConcert.add(masterConcert);
                                    }
                                }
                                index++;
                            }
                            // Sorts by cid, then order number, then branch number; a null cid or
                            // order number compares as equal at that level. Example: (C2,O1,0),
                            // (C1,O2,1), (C1,O1,3) sort to (C1,O1,3), (C1,O2,1), (C2,O1,0).
                            Collections.sort(mTickets, new Comparator<ViewTicket>() {
                                @Override
                                public int compare(ViewTicket ticket1, ViewTicket ticket2) {
                                    final String cid1 = ticket1.getCId();
                                    final String cid2 = ticket2.getCId();
                                    int compareResult = ((cid1 != null) && (cid2 != null))
                                            ? ticket1.getCId().compareTo(ticket2.getCId())
                                            : 0;
                                    if (compareResult == 0) {
                                        final String orderNo1 = ticket1.getOrderNo();
                                        final String orderNo2 = ticket2.getOrderNo();
                                        compareResult = ((orderNo1 != null) && (orderNo2 != null))
                                                ? orderNo1.compareTo(orderNo2)
                                                : 0;
                                    }
                                    if (compareResult == 0) {
                                        final int branchNo1 = ticket1.getBranchNo();
                                        final int branchNo2 = ticket2.getBranchNo();
                                        // Three-way compare of the branch numbers without
                                        // subtraction.
                                        compareResult = (branchNo1 > branchNo2) ? 1 : (branchNo1 < branchNo2) ? -1 : 0;
                                    }
                                    return compareResult;
                                }
                            });
                            if(!LanguageUltility.isJa()){
                                if(mOriginalTickets != null){
                                    // The originals get the same ordering rule as mTickets.
                                    Collections.sort(mOriginalTickets, new Comparator<ViewTicket>() {
                                        @Override
                                        public int compare(ViewTicket ticket1, ViewTicket ticket2) {
                                            final String cid1 = ticket1.getCId();
                                            final String cid2 = ticket2.getCId();
                                            int compareResult = ((cid1 != null) && (cid2 != null))
                                                    ? ticket1.getCId().compareTo(ticket2.getCId())
                                                    : 0;
                                            if (compareResult == 0) {
                                                final String orderNo1 = ticket1.getOrderNo();
                                                final String orderNo2 = ticket2.getOrderNo();
                                                compareResult = ((orderNo1 != null) && (orderNo2 != null))
                                                        ? orderNo1.compareTo(orderNo2)
                                                        : 0;
                                            }
                                            if (compareResult == 0) {
                                                final int branchNo1 = ticket1.getBranchNo();
                                                final int branchNo2 = ticket2.getBranchNo();
                                                compareResult = (branchNo1 > branchNo2) ? 1 : (branchNo1 < branchNo2) ? -1 : 0;
                                            }
                                            return compareResult;
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // The rest of the setup runs only for the order path with a tour and at least one
                // ticket; the facility path has already finished above with mTour null.
                if (mTour != null && mTickets != null && mTickets.size() >= 1) {
                    mProcessCount = new AtomicInteger(0);
                    boolean findNotRead = false;
                    // First access means some concert in the list has not been read yet.
                    for (Concert concertCheck : mConcerts) {
                        if (!concertCheck.getIsRead()) {
                            findNotRead = true;
                            break;
                        }
                    }
                    mIsFirstAccess = findNotRead;

                    final boolean isNetworkConnecting = SystemInfo.isConnectInternet(this);
                    // isOfflineTerm stays true only when every concert can show offline now for
                    // every ticket; then the deadline is switched off unless one was already
                    // fixed.
                    boolean isOfflineTerm = true;
                    for (Concert concertCheck : mConcerts) {
                        for (Ticket ticketCheck : mTickets) {
                            if (!concertCheck.canShowOfflineNow(ticketCheck)) {
                                isOfflineTerm = false;
                                break;
                            }
                        }
                    }
                    if (isOfflineTerm && mExpireTime == EXPIRATION_READY) {
                        mExpireTime = EXPIRATION_DISABLED;
                    }

                    // Same build order as the facility path.
                    setContentView();
                    updateBackgroundColor();
                    setupPages();

                    initStampView();
                    bindData();
                    showVaccineRegisterDialog();
                    canShow = true;
                    // Tickets that cannot all be shown offline need the network; without it the
                    // dialog offers the app settings page or closes the screen.
                    if (!isOfflineTerm && !isNetworkConnecting) {
                        showDialog(R.string.dialog_title_error, R.string.ticket_network_error,
                                R.string.dialog_button_app_settings_open, R.string.dialog_button_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // The settings screen is addressed by this app's
                                            // package name.
                                            String pkgName = "package:" + getPackageName();
                                            Intent i = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse(pkgName));
                                            startActivity(i);
                                        } else {
                                            finish();
                                        }

                                    }
                                });
                    }
                }
            }
        } finally {
            if (!canShow) {
                finish();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the ticket screen to analytics on every start.
        Analytics.sendScreen(this, Analytics.Screen.TICKET);
    }

    /**
     * Package-visible read access to flags set while the lists were built.
     */
    boolean isNoneTicket() {
        return mIsNoneTicket;
    }

    boolean isTourApiUnfinished() {
        return mIsTourApiUnfinished;
    }

    long getFacilityGroupDisplayType() {
        return mFacilityGroupDisplayType;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The alert closes the screen when dismissed, but the rest of onResume still runs first.
        if (mIsTourApiUnfinished) {
            showAlert(R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        // isRequiredSharing and startShare come from the base activity; the expiration timer and
        // brightness are not started while sharing.
        if (isRequiredSharing()) {
            startShare();
        } else {
            startExpirationTimer();
            // If any concert and ticket pair is in its imprint term, the screen is kept on at full
            // brightness, except when the current page is a new stamp ticket; onPause undoes this
            // under the same test.
            boolean isImptrintTerm = false;
            for (Concert concertCheck : mConcerts) {
                for (Ticket ticketCheck : mTickets) {
                        if (concertCheck.isInImprintTerm(ticketCheck)) {
                            isImptrintTerm = true;
                            break;    
                        }
                }
            }
            if (isImptrintTerm && !isNewStampTicket(mPager.getCurrentItem())) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setMaxbrightness();
            }
        }

        // onActivityResult stores the URL and it is opened here, then cleared so it opens only
        // once.
        if (!mQRShareURL.isEmpty()) {
            QRShareActivity.start(this, mQRShareURL);
            mQRShareURL = "";
        }

        // After a 264 result, visits every ticket whose vaccine is checked and shows its icon, so
        // the pager ends on the last such ticket.
        if (mLockRequest == 264) {
            for (int i = 0; i < mTickets.size(); i++) {
                if (!mTickets.get(i).isNotCheckedVaccine(getApplicationContext())) {
                    mPager.setCurrentItem(i);
                    getCurrentPage().setVaccineIconVisible(getTicket(mPager.getCurrentItem()));
                }
            }
            // -1 is Activity.RESULT_OK; resetting to -100 makes later resumes skip this block.
            if(mLockResult == -1) {
                mLockRequest = -100;
                mLockResult  = -100;
            }
        }

        // After a stamp screen returns, the lists are read again from the tables with the same
        // rules as onCreate.
        if (isNewStampViewed) {
            // A concert of type "2" anywhere in the list takes the QR path instead, which may
            // refresh contents before rebuilding.
            boolean isQRTicket = false;
            for (Concert concertCheck : mConcerts) {
                if (concertCheck.getType().equals("2")) {
                    isQRTicket = true;
                    break;
                }
            }
            if (isQRTicket) {
                onResume_QRTicket();
                return;
            }

            // Any return in this block without canShow set closes the screen through the finally
            // below.
            boolean canShow = false;
            try {
                if (isLoggedIn()) {
                    long concertId = -1;
                    final Intent intent = getIntent();
                    if (intent != null) {
                        concertId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                        mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                        mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                    }
                    // The intent is read again, so a saved state no longer applies here.
                    if ((!TextUtils.isEmpty(mOrderNo) || mFacilityGroupTicketTypeId != null)) {

                        mConcerts = new ArrayList<>();
                        mOriginalConcert = new ArrayList<>();
                        Concert concert = null;
                        Concert originalConcert = null;
                        if(LanguageUltility.isJa()){
                            concert = new ConcertTable().get(TicketActivity.this, concertId);
                        }else {
                            concert = new ConcertInboundTable().get(TicketActivity.this, concertId);
                            originalConcert = new ConcertTable().get(this, concertId);
                        }
                        // Facility path: same lookup, concert indexing and placeholder handling as
                        // in onCreate, and it inflates the layout again.
                        if (mFacilityGroupTicketTypeId != null) {
                            mTour = null;
                            mTickets = new ArrayList<>();
                            mOriginalTour = null;
                            mOriginalTickets = new ArrayList<>();
                            final TableATable tableATable = new TableATable();
                            final TableAInboundTable tableAInboundTable = new TableAInboundTable();
                            final TicketListTable tableListTable = new TicketListTable();
                            final TicketListInboundTable ticketListInboundTable = new TicketListInboundTable();
                            TableB returnTableTypeB = null;
                            List<TableA> tableAList = null;
                            if(LanguageUltility.isJa()){
                                if (PreferenceHelper.getContentsApiMode(this) == 2) {
                                    tableAList = tableListTable.get(this);
                                } else {
                                    tableAList = tableATable.get(this);
                                }
                                if (tableAList != null) {
                                    for (TableA tableA : tableAList) {
                                        final List<TableB> tableBList = tableA.getTableBList();
                                        for (TableB tableB : tableBList) {
                                            List<TableC> tableCList = tableB.getTableCList();
                                            for (TableC tableC : tableCList) {
                                                if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                                    mFacilityGroupDisplayType = tableB.getDisplayType();
                                                    returnTableTypeB = tableB;
                                                }
                                            }
                                        }
                                    }
                                }
                            }else {
                                if (PreferenceHelper.getContentsApiMode(this) == 2) {
                                    tableAList = ticketListInboundTable.get(this);
                                } else {
                                    tableAList = tableAInboundTable.get(this);
                                }
                                if (tableAList != null) {
                                    for (TableA tableA : tableAList) {
                                        final List<TableB> tableBList = tableA.getTableBList();
                                        for (TableB tableB : tableBList) {
                                            List<TableC> tableCList = tableB.getTableCList();
                                            for (TableC tableC : tableCList) {
                                                if (tableC.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                                    mFacilityGroupDisplayType = tableB.getDisplayType();
                                                    returnTableTypeB = tableB;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            TicketTable tickettable = new TicketTable();
                            TicketInboundTable ticketInboundTable = new TicketInboundTable();
                            Ticket tempTicket = null;
                            Ticket originalTicket = null;
                            //最後に追加したコンサートのインデックス
                            int viewPagerIndex = -1;
                            List<Integer> concertIndexList = new ArrayList<>();
                            //追加済みのコンサートIDリスト
                            List<String> tempCId = new ArrayList<>();
                            List<TableC> tempTableCList = returnTableTypeB != null ? returnTableTypeB.getTableCList() : new ArrayList<TableC>();
                            for (TableC tempTableC : tempTableCList) {
                                List<String> tempTkidList = tempTableC.getTkidList();
                                for (String tempTkid : tempTkidList) {
                                    if(LanguageUltility.isJa()){
                                        tempTicket = tickettable.getByItemId(this, tempTkid);
                                    }else {
                                        tempTicket = ticketInboundTable.getByItemId(this, tempTkid);
                                        originalTicket = tickettable.getByItemId(this, tempTkid);
                                    }
                                    // The flag is set again, but its alert appears only on a later
                                    // resume, because the check ran at the top of this method.
                                    if (tempTicket == null) {
                                        mIsTourApiUnfinished = true;
                                        break;
                                    }
                                    String tempTicketCId = tempTicket.getCId();
                                    int beforePocketCId = -1;
                                    int pocketCId = -1;
                                    if (!tempCId.contains(tempTicketCId)) {
                                        if(LanguageUltility.isJa()){
                                            mConcerts.add(new ConcertTable().getByItemId(this, tempTicketCId));
                                        }else {
                                            mConcerts.add(new ConcertInboundTable().getByItemId(this, tempTicketCId));
                                            mOriginalConcert.add(new ConcertTable().getByItemId(this, tempTicketCId));
                                        }
                                        tempCId.add(tempTicketCId);
                                        viewPagerIndex++;
                                        pocketCId = viewPagerIndex;
                                        beforePocketCId = viewPagerIndex;
                                    } else {
                                        beforePocketCId = tempCId.indexOf(tempTicketCId);
                                        pocketCId = beforePocketCId;
                                    }
                                    concertIndexList.add(beforePocketCId);
                                    final ViewTicket ticket = new ViewTicket(tempTicket, pocketCId);
                                    mTickets.add(ticket);
                                    if(!LanguageUltility.isJa()){
                                        if(originalTicket != null){
                                            final ViewTicket ticket2 = new ViewTicket(originalTicket, pocketCId);
                                            mOriginalTickets.add(ticket2);
                                        }
                                    }
                                }
                            }
                            mProcessCount = new AtomicInteger(0);
                            if (1 > mTickets.size()) {
                                mIsNoneTicket = true;
                                concert = new Concert();
                                mConcerts.add(concert);
                                final ViewTicket ticket = new ViewTicket();
                                mTickets.add(ticket);
                                setContentViewForNoneTicket();
                                updateBackgroundColor();
                                setupPagesForNoneTicket();
                                canShow = true;
                                // This return still runs the finally below, with canShow already
                                // set.
                                return;
                            }
                            setContentView();
                            updateBackgroundColor();
                            setupPages();
                            initStampView();
                            bindData();
                            showVaccineRegisterDialog();
                            canShow = true;
                        } else {
                            // Order path: the layout from onCreate is kept and only the lists and
                            // pages are replaced.
                            if (concert != null) {
                                final String cid = concert.getItemId();
                                final String orderNo = mOrderNo;
                                if (LanguageUltility.isJa()) {
                                    mTour = new TourTable().getByItemId(this, concert.getTourId());
                                } else {
                                    mTour = new TourInboundTable().getByItemId(this, concert.getTourId());
                                    mOriginalTour = new TourTable().getByItemId(this, concert.getTourId());
                                }
                                TicketTable tickettable = new TicketTable();
                                TicketInboundTable ticketInboundTable = new TicketInboundTable();
                                List<Ticket> tickets = null;
                                List<Ticket> originalTickets = null;
                                if (LanguageUltility.isJa()) {
                                    tickets = tickettable.getByCidAndOrderNo(this, cid, orderNo);
                                } else {
                                    tickets = ticketInboundTable.getByCidAndOrderNo(this, cid, orderNo);
                                    originalTickets = tickettable.getByCidAndOrderNo(this, cid, orderNo);
                                }

                                mTickets = new ArrayList<>();
                                mOriginalTickets = new ArrayList<>();
                                //view表示するためのresult classを用意(ticket)
                                boolean isToday = false;
                                for (Ticket ticket : tickets) {
                                    final ViewTicket viewTicket = new ViewTicket(ticket, 0);
                                    mTickets.add(viewTicket);
                                    if (concert.isToday(viewTicket)) {
                                        isToday = true;
                                    }
                                }
                                mConcerts.add(concert);
                                if(!LanguageUltility.isJa()){
                                    if(originalTickets != null) {
                                        for (Ticket ticket : originalTickets) {
                                            final ViewTicket viewTicket = new ViewTicket(ticket, 0);
                                            mOriginalTickets.add(viewTicket);
                                            if (concert.isToday(viewTicket)) {
                                                isToday = true;
                                            }
                                        }
                                        mOriginalConcert.add(originalConcert);
                                    }
                                }

                                if (concert.isConcertGroup()) {
                                    //コンサートグループの処理
                                    final String jsonString = concert.getConcertGroupListJsonString();
                                    Gson gson = new Gson();
                                    ConcertGroups concertGroups = gson
                                            .fromJson(
                                                    jsonString,
                                                    ConcertGroups.class);
                                    //コンサートからチケットを取得
                                    int index = 1;
                                    for (ConcertGroup concertGroup : concertGroups.getConcertGroupList()) {
                                        if (concertGroup == null) continue;
                                        final String groupCid = concertGroup.getCid();
                                        final String groupOrderNo = concertGroup.getOrderNo();
                                        // Same skip rule as in onCreate: only the opened concert
                                        // with the same order number is left out.
                                        if (groupCid.equals(cid) && (!groupCid.equals(cid) || groupOrderNo.equals(orderNo))) {
                                            continue;
                                        }
                                        final Concert masterConcert = new ConcertTable().getByItemId(this, groupCid);
                                        final Concert masterConcertInbound = new ConcertInboundTable().getByItemId(this, groupCid);
                                        final List<Ticket> ticketList = LanguageUltility.isJa()
                                                ? tickettable.getByCidAndOrderNo(this, groupCid, groupOrderNo)
                                                : ticketInboundTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                                        List<Ticket> originalTicketList = null;
                                        originalTicketList = tickettable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                                        for (Ticket ticket : ticketList) {
                                            final ViewTicket viewTicket = new ViewTicket(ticket, index);
                                            // Same today filter as in onCreate.
                                            if (isToday == masterConcert.isToday(viewTicket)) {
                                                mTickets.add(viewTicket);
                                            }
                                        }
                                        mConcerts.add(LanguageUltility.isJa() ? masterConcert : masterConcertInbound);
                                        if(!LanguageUltility.isJa()){
                                            if(originalTicketList != null && ticketList != null) {
                                                for (Ticket ticket : originalTicketList) {
                                                    final ViewTicket viewTicket = new ViewTicket(ticket, index);
                                                    if (isToday == masterConcert.isToday(viewTicket)) {
                                                        mOriginalTickets.add(viewTicket);
                                                    }
                                                }
                                                mOriginalConcert.add(masterConcert);
                                            }
                                        }
                                        index++;
                                    }
                                    // Same ordering as in onCreate: cid, order number, branch
                                    // number.
                                    Collections.sort(mTickets, new Comparator<ViewTicket>() {
                                        @Override
                                        public int compare(ViewTicket ticket1, ViewTicket ticket2) {
                                            final String cid1 = ticket1.getCId();
                                            final String cid2 = ticket2.getCId();
                                            int compareResult = ((cid1 != null) && (cid2 != null))
                                                    ? ticket1.getCId().compareTo(ticket2.getCId())
                                                    : 0;
                                            if (compareResult == 0) {
                                                final String orderNo1 = ticket1.getOrderNo();
                                                final String orderNo2 = ticket2.getOrderNo();
                                                compareResult = ((orderNo1 != null) && (orderNo2 != null))
                                                        ? orderNo1.compareTo(orderNo2)
                                                        : 0;
                                            }
                                            if (compareResult == 0) {
                                                final int branchNo1 = ticket1.getBranchNo();
                                                final int branchNo2 = ticket2.getBranchNo();
                                                compareResult = (branchNo1 > branchNo2) ? 1 : (branchNo1 < branchNo2) ? -1 : 0;
                                            }
                                            return compareResult;
                                        }
                                    });
                                    if(!LanguageUltility.isJa()){
                                        if(mOriginalTickets != null){
                                            Collections.sort(mOriginalTickets, new Comparator<ViewTicket>() {
                                                @Override
                                                public int compare(ViewTicket ticket1, ViewTicket ticket2) {
                                                    final String cid1 = ticket1.getCId();
                                                    final String cid2 = ticket2.getCId();
                                                    int compareResult = ((cid1 != null) && (cid2 != null))
                                                            ? ticket1.getCId().compareTo(ticket2.getCId())
                                                            : 0;
                                                    if (compareResult == 0) {
                                                        final String orderNo1 = ticket1.getOrderNo();
                                                        final String orderNo2 = ticket2.getOrderNo();
                                                        compareResult = ((orderNo1 != null) && (orderNo2 != null))
                                                                ? orderNo1.compareTo(orderNo2)
                                                                : 0;
                                                    }
                                                    if (compareResult == 0) {
                                                        final int branchNo1 = ticket1.getBranchNo();
                                                        final int branchNo2 = ticket2.getBranchNo();
                                                        compareResult = (branchNo1 > branchNo2) ? 1 : (branchNo1 < branchNo2) ? -1 : 0;
                                                    }
                                                    return compareResult;
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {
                                // No concert: the finally block closes the screen.
                                return;
                            }
                        }
                        // Only the order path rebuilds the pages here, because the facility path
                        // already did so above.
                        if (mFacilityGroupTicketTypeId == null) {
                            setupPages();
                            initStampView();
                            bindData();
                            showVaccineRegisterDialog();
                        }
                        canShow = true;
                        // Shows the re-display control when the current page is in its imprint
                        // term and can show a new stamp ticket.
                        if (getConcert(mPager.getCurrentItem()).isInImprintTerm(getTicket(mPager.getCurrentItem()))
                                       && getTicket(mPager.getCurrentItem()).canShowNewStampTicket()) {
                            getCurrentPage().setEnterReDisplayVisibility(true);
                        } else {
                            getCurrentPage().setEnterReDisplayVisibility(false);
                        }
                    }
                }
            } finally {
                if (!canShow) {
                    finish();
                }
            }
            // Skips the network check once the screen is closing.
            if (!canShow) {
                return;
            }
        }
        // One concert and ticket pair that can show offline is enough to skip the network dialog
        // here, while onCreate needs every pair.
        boolean isOfflineTerm = false;
        for (Concert concertCheck : mConcerts) {
            for (Ticket ticketCheck : mTickets) {
                if (concertCheck.canShowOfflineNow(ticketCheck)) {
                    isOfflineTerm = true;
                    break;
                }
            }
        }
        final boolean isNetworkConnecting = SystemInfo.isConnectInternet(this);
        if (!(isOfflineTerm || isNetworkConnecting)) {
            showDialog(R.string.dialog_title_error, R.string.ticket_network_error,
                    R.string.dialog_button_app_settings_open, R.string.dialog_button_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                String pkgName = "package:" + getPackageName();
                                Intent i = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse(pkgName));
                                startActivity(i);
                            } else {
                                finish();
                            }

                        }
                    });
        }
    }

    /**
     * Uses the first concert and ticket. When that QR ticket is in its offline term and a page was
     * selected by a returning screen, contents are refreshed for its tour and mContentAPICallbacks
     * then calls reset_QRTicket; otherwise the rebuild runs at once.
     */
    public void onResume_QRTicket() {
        Concert conc = mConcerts.get(0);
        Ticket ticket = mTickets.get(0);
        boolean isQRInTerm = conc.isInOfflineTerm(System.currentTimeMillis(), ticket);
        final boolean isShopy = mIsPageSelect ? true : false;
        if (isQRInTerm && isShopy) {
            final String itemId = conc.getTourId();
            final List<String> tourIds = new ArrayList<>();
            tourIds.add(itemId);
            if (1 <= tourIds.size()) {
                Bundle bookingLoaderArg = new Bundle();
                // The tour list and offset go to mContentAPICallbacks, which asks for only that
                // tour unless contents API mode 2 is on.
                bookingLoaderArg.putStringArrayList(ARG_TOUR_LIST, (ArrayList<String>) tourIds);
                bookingLoaderArg.putInt(ARG_TOUR_OFFSET, 0);
                getSupportLoaderManager().restartLoader(LOADER_ID_API, bookingLoaderArg, mContentAPICallbacks);
            } else {
                getSupportLoaderManager().restartLoader(LOADER_ID_API, null, mContentAPICallbacks);
            }
         } else {
             reset_QRTicket();
         }
    }

    /**
     * Same rebuild as the stamp-return branch of onResume, reading the intent again; runs after a
     * contents refresh and for QR tickets. Any exit before isCanShow is set closes the screen.
     */
    public void reset_QRTicket() {
        boolean isCanShow = false;
        try {
            if (isLoggedIn()) {
                long concertId = -1;
                final Intent intent = getIntent();
                if (intent != null) {
                    concertId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }
                if ((!TextUtils.isEmpty(mOrderNo) || mFacilityGroupTicketTypeId != null)) {

                    mConcerts = new ArrayList<>();
                    mOriginalConcert = new ArrayList<>();
                    Concert concert = null;
                    Concert originalConcert = null;
                    if (LanguageUltility.isJa()) {
                        concert = new ConcertTable().get(TicketActivity.this, concertId);
                    } else {
                        concert = new ConcertInboundTable().get(TicketActivity.this, concertId);
                        originalConcert = new ConcertTable().get(this, concertId);
                    }
                    // Facility path: same lookup and indexing as in onCreate.
                    if (mFacilityGroupTicketTypeId != null) {
                        mTour = null;
                        mTickets = new ArrayList<>();
                        mOriginalTour = null;
                        mOriginalTickets = new ArrayList<>();
                        final TableATable tableATable = new TableATable();
                        final TableAInboundTable tableAInboundTable = new TableAInboundTable();
                        final TicketListTable tableListTable = new TicketListTable();
                        final TicketListInboundTable ticketListInboundTable = new TicketListInboundTable();
                        TableB returnTableTypeB = null;
                        List<TableA> tableAList = null;
                        if(LanguageUltility.isJa()){
                            if(PreferenceHelper.getContentsApiMode(this) == 2){
                                tableAList = tableListTable.get(this);
                            }else{
                                tableAList = tableATable.get(this);
                            }
                            if(tableAList != null){
                                for(TableA tableA : tableAList){
                                    final List<TableB> tableBList = tableA.getTableBList();
                                    for (TableB tableB : tableBList){
                                        List<TableC> tableCList = tableB.getTableCList();
                                        for(TableC tableC : tableCList){
                                            if(tableC.getItemId().equals(mFacilityGroupTicketTypeId)){
                                                mFacilityGroupDisplayType = tableB.getDisplayType();
                                                returnTableTypeB = tableB;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            if(PreferenceHelper.getContentsApiMode(this) == 2){
                                tableAList = ticketListInboundTable.get(this);
                            }else{
                                tableAList = tableAInboundTable.get(this);
                            }
                            if(tableAList != null){
                                for(TableA tableA : tableAList){
                                    final List<TableB> tableBList = tableA.getTableBList();
                                    for (TableB tableB : tableBList){
                                        List<TableC> tableCList = tableB.getTableCList();
                                        for(TableC tableC : tableCList){
                                            if(tableC.getItemId().equals(mFacilityGroupTicketTypeId)){
                                                mFacilityGroupDisplayType = tableB.getDisplayType();
                                                returnTableTypeB = tableB;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        TicketTable tickettable = new TicketTable();
                        TicketInboundTable ticketInboundTable = new TicketInboundTable();
                        Ticket tempTicket = null;
                        Ticket originalTicket = null;
                        //最後に追加したコンサートのインデックス
                        int viewPagerIndex = -1;
                        List<Integer> concertIndexList = new ArrayList<>();
                        //追加済みのコンサートIDリスト
                        List<String> tempCId = new ArrayList<>();
                        List<TableC> tempTableCList = returnTableTypeB != null ? returnTableTypeB.getTableCList() : new ArrayList<TableC>();
                        for (TableC tempTableC : tempTableCList) {
                            List<String> tempTkidList = tempTableC.getTkidList();
                            for(String tempTkid : tempTkidList) {
                                if(LanguageUltility.isJa()){
                                    tempTicket = tickettable.getByItemId(this, tempTkid);
                                }else {
                                    tempTicket = ticketInboundTable.getByItemId(this, tempTkid);
                                    originalTicket = tickettable.getByItemId(this, tempTkid);
                                }
                                // A missing ticket row marks the data incomplete and stops reading
                                // this TableC's ids.
                                if (tempTicket == null) {
                                    mIsTourApiUnfinished = true;
                                    break;
                                }
                                String tempTicketCId = tempTicket.getCId();
                                int beforePocketCId = -1;
                                int pocketCId = -1;
                                if (!tempCId.contains(tempTicketCId)) {
                                    if(LanguageUltility.isJa()){
                                        mConcerts.add(new ConcertTable().getByItemId(this, tempTicketCId));
                                    }else {
                                        mConcerts.add(new ConcertInboundTable().getByItemId(this, tempTicketCId));
                                        mOriginalConcert.add(new ConcertTable().getByItemId(this, tempTicketCId));
                                    }
                                    tempCId.add(tempTicketCId);
                                    viewPagerIndex++;
                                    pocketCId = viewPagerIndex;
                                    beforePocketCId = viewPagerIndex;
                                } else {
                                    beforePocketCId = tempCId.indexOf(tempTicketCId);
                                    pocketCId = beforePocketCId;
                                }
                                concertIndexList.add(beforePocketCId);
                                final ViewTicket ticket = new ViewTicket(tempTicket, pocketCId);
                                mTickets.add(ticket);
                                if(!LanguageUltility.isJa()) {
                                    if (originalTicket != null) {
                                        final ViewTicket ticket2 = new ViewTicket(originalTicket, pocketCId);
                                        mOriginalTickets.add(ticket2);
                                    }
                                }
                            }
                        }
                        mProcessCount = new AtomicInteger(0);
                        // No tickets: shows the placeholder page and returns with isCanShow set.
                        if (1 > mTickets.size()) {
                            mIsNoneTicket = true;
                            concert = new Concert();
                            mConcerts.add(concert);
                            final ViewTicket ticket = new ViewTicket();
                            mTickets.add(ticket);
                            setContentViewForNoneTicket();
                            updateBackgroundColor();
                            setupPagesForNoneTicket();
                            isCanShow = true;
                            return;
                        }
                        setContentView();
                        updateBackgroundColor();
                        setupPages();
                        initStampView();
                        bindData();
                        showVaccineRegisterDialog();
                        isCanShow = true;
                    } else {
                        // Order path: reloads the opened order and, for a concert group, the
                        // group's orders.
                        if (concert != null) {
                            final String cid = concert.getItemId();
                            final String orderNo = mOrderNo;
                            if (LanguageUltility.isJa()) {
                                mTour = new TourTable().getByItemId(this, concert.getTourId());
                            } else {
                                mTour = new TourInboundTable().getByItemId(this, concert.getTourId());
                                mOriginalTour = new TourTable().getByItemId(this, concert.getTourId());
                            }
                            TicketTable tickettable = new TicketTable();
                            TicketInboundTable ticketInboundTable = new TicketInboundTable();
                            List<Ticket> tickets = null;
                            List<Ticket> originalTickets = null;
                            if (LanguageUltility.isJa()) {
                                tickets = tickettable.getByCidAndOrderNo(this, cid, orderNo);
                            } else {
                                tickets = ticketInboundTable.getByCidAndOrderNo(this, cid, orderNo);
                                originalTickets = tickettable.getByCidAndOrderNo(this, cid, orderNo);
                            }

                            mTickets = new ArrayList<>();
                            mOriginalTickets = new ArrayList<>();
                            //view表示するためのresult classを用意(ticket)
                            boolean isToday = false;
                            for (Ticket ticket : tickets) {
                                final ViewTicket viewTicket = new ViewTicket(ticket, 0);
                                mTickets.add(viewTicket);
                                if (concert.isToday(viewTicket)) {
                                    isToday = true;
                                }
                            }
                            mConcerts.add(concert);
                            if (!LanguageUltility.isJa()) {
                                if (originalTickets != null) {
                                    for (Ticket ticket : originalTickets) {
                                        final ViewTicket viewTicket = new ViewTicket(ticket, 0);
                                        mOriginalTickets.add(viewTicket);
                                        if (concert.isToday(viewTicket)) {
                                            isToday = true;
                                        }
                                    }
                                    mOriginalConcert.add(originalConcert);
                                }
                            }

                            if (concert.isConcertGroup()) {
                                //コンサートグループの処理
                                final String jsonString = concert.getConcertGroupListJsonString();
                                Gson gson = new Gson();
                                ConcertGroups concertGroups = gson
                                        .fromJson(
                                                jsonString,
                                                ConcertGroups.class);
                                //コンサートからチケットを取得
                                int index = 1;
                                for (ConcertGroup concertGroup : concertGroups.getConcertGroupList()) {
                                    if (concertGroup == null) continue;
                                    final String groupCid = concertGroup.getCid();
                                    final String groupOrderNo = concertGroup.getOrderNo();
                                    // Leaves out the group entry for the opened concert with the
                                    // same order number.
                                    if (groupCid.equals(cid) && (!groupCid.equals(cid) || groupOrderNo.equals(orderNo))) {
                                        continue;
                                    }
                                    final Concert masterConcert = new ConcertTable().getByItemId(this, groupCid);
                                    final Concert masterConcertInbound = new ConcertInboundTable().getByItemId(this, groupCid);
                                    final List<Ticket> ticketList = LanguageUltility.isJa()
                                            ? tickettable.getByCidAndOrderNo(this, groupCid, groupOrderNo)
                                            : ticketInboundTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                                    List<Ticket> originalTicketList = null;
                                    originalTicketList = tickettable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                                    for (Ticket ticket : ticketList) {
                                        final ViewTicket viewTicket = new ViewTicket(ticket, index);
                                        if (isToday == masterConcert.isToday(viewTicket)) {
                                            mTickets.add(viewTicket);
                                        }
                                    }
                                    mConcerts.add(LanguageUltility.isJa() ? masterConcert : masterConcertInbound);
                                    if (!LanguageUltility.isJa()) {
                                        if (originalTicketList != null && ticketList != null) {
                                            for (Ticket ticket : originalTicketList) {
                                                final ViewTicket viewTicket = new ViewTicket(ticket, index);
                                                if (isToday == masterConcert.isToday(viewTicket)) {
                                                    mOriginalTickets.add(viewTicket);
                                                }
                                            }
                                            mOriginalConcert.add(masterConcert);
                                        }
                                    }
                                    index++;
                                }
                                // Same ordering as in onCreate: cid, order number, branch number.
                                Collections.sort(mTickets, new Comparator<ViewTicket>() {
                                    @Override
                                    public int compare(ViewTicket ticket1, ViewTicket ticket2) {
                                        final String cid1 = ticket1.getCId();
                                        final String cid2 = ticket2.getCId();
                                        int compareResult = ((cid1 != null) && (cid2 != null))
                                                ? ticket1.getCId().compareTo(ticket2.getCId())
                                                : 0;
                                        if (compareResult == 0) {
                                            final String orderNo1 = ticket1.getOrderNo();
                                            final String orderNo2 = ticket2.getOrderNo();
                                            compareResult = ((orderNo1 != null) && (orderNo2 != null))
                                                    ? orderNo1.compareTo(orderNo2)
                                                    : 0;
                                        }
                                        if (compareResult == 0) {
                                            final int branchNo1 = ticket1.getBranchNo();
                                            final int branchNo2 = ticket2.getBranchNo();
                                            compareResult = (branchNo1 > branchNo2) ? 1 : (branchNo1 < branchNo2) ? -1 : 0;
                                        }
                                        return compareResult;
                                    }
                                });
                                if (!LanguageUltility.isJa()) {
                                    if (mOriginalTickets != null) {
                                        Collections.sort(mOriginalTickets, new Comparator<ViewTicket>() {
                                            @Override
                                            public int compare(ViewTicket ticket1, ViewTicket ticket2) {
                                                final String cid1 = ticket1.getCId();
                                                final String cid2 = ticket2.getCId();
                                                int compareResult = ((cid1 != null) && (cid2 != null))
                                                        ? ticket1.getCId().compareTo(ticket2.getCId())
                                                        : 0;
                                                if (compareResult == 0) {
                                                    final String orderNo1 = ticket1.getOrderNo();
                                                    final String orderNo2 = ticket2.getOrderNo();
                                                    compareResult = ((orderNo1 != null) && (orderNo2 != null))
                                                            ? orderNo1.compareTo(orderNo2)
                                                            : 0;
                                                }
                                                if (compareResult == 0) {
                                                    final int branchNo1 = ticket1.getBranchNo();
                                                    final int branchNo2 = ticket2.getBranchNo();
                                                    compareResult = (branchNo1 > branchNo2) ? 1 : (branchNo1 < branchNo2) ? -1 : 0;
                                                }
                                                return compareResult;
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // No concert: the finally block closes the screen.
                            return;
                        }
                    }
                    // Rebuilds the pages only for the order path; the facility path did it above.
                    if (mFacilityGroupTicketTypeId == null) {
                        setupPages();
                        initStampView();
                        bindData();
                        showVaccineRegisterDialog();
                    }
                    isCanShow = true;
                    // Same re-display rule as in onResume.
                    if (getConcert(mPager.getCurrentItem()).isInImprintTerm(getTicket(mPager.getCurrentItem()))
                            && getTicket(mPager.getCurrentItem()).canShowNewStampTicket()) {
                        getCurrentPage().setEnterReDisplayVisibility(true);
                    } else {
                        getCurrentPage().setEnterReDisplayVisibility(false);
                    }
                }
            }
        } finally {
            if (!isCanShow) {
                finish();
            }
        }
    }

    /**
     * Saves the result, then starts the image and stamp image download services with the
     * application context.
     */
    public void onContentsReceived(ContentsApiResult contentsApiResult, List<String> tourIds, boolean isFirst) {
        saveContents(contentsApiResult, tourIds, isFirst);
        final Context applicationContext = getApplicationContext();
        ImageDownloadService.start(applicationContext);
        StampImageDownloadService.start(applicationContext);
    }

    /**
     * Writes one contents result in a single transaction. With tour ids it updates only those
     * tours and their concerts and tickets; without them it refreshes artists, banners, tours,
     * future concerts and tickets. Stamp tables are saved in both cases, and an exception anywhere
     * leaves the transaction unmarked, so endTransaction rolls it back and no change is notified.
     */
    private void saveContents(final ContentsApiResult contentsApiResult, final List<String> tourIds,
                                     final boolean isFering) {

        DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();

        // The notice text is saved before and outside the transaction, so it stays even when the
        // save fails.
        PreferenceHelper.saveNoticeText(TicketActivity.this, contentsApiResult.getNoticeText());

        try {
            DBProvider.preClearExtraneousContents(db);
            if (tourIds != null && 1 <= tourIds.size()) {
                List<String> concertIds = null;
                if(LanguageUltility.isJa()){
                    // Concert ids are read before the new concerts are written, so tickets are
                    // saved against the concerts already stored for these tours.
                    concertIds = mConcertTable.getRequestedConsertIds(this, tourIds);
                }else {
                    concertIds = mConcertInboundTable.getRequestedConsertIds(this, tourIds);
                }
                // A targeted update passes true here; the full refresh passes whether contents
                // were ever loaded.
                final boolean preSynced = true;

                mTourTable.updateToursUpdateTime(this, db, tourIds);
                mConcertTable.saveBelongToTourIds(this, db, contentsApiResult.getConcerts(), tourIds);
                mTicketTable.saveBelongToConcertIds(this, db, contentsApiResult.getTickets(), concertIds, preSynced);

                mTourInboundTable.updateToursUpdateTime(this, db, tourIds);
                mConcertInboundTable.saveBelongToTourIds(this, db, contentsApiResult.getConcertsInbound(), tourIds);
                mTicketInboundTable.saveBelongToConcertIds(this, db, contentsApiResult.getTicketsInbound(), concertIds, preSynced);

                // Errors from the group tickets are printed and caught here, so they do not abort
                // the transaction.
                try{
                    GroupTickets groupTickets = contentsApiResult.getGroupTickets();
                    if(groupTickets != null){

                        List<TableA> tableAList = groupTickets.getTableAList();
                        if(tableAList != null){
                            // Mode 2 writes the ticket list tables and other modes the TableA
                            // tables, matching the reads in onCreate.
                            if (PreferenceHelper.getContentsApiMode(this) == 2) {
                                mTicketListTable.save(this, tableAList);
                            }else{
                                mTableATable.save(this, tableAList);
                            }
                        }

                        List<TableA> tableAListInbound = groupTickets.getTableAListInbound();
                        if(tableAListInbound != null){
                            if (PreferenceHelper.getContentsApiMode(this) == 2) {
                                mTicketListInboundTable.save(this, tableAListInbound);
                            }else{
                                mTableAInboundTable.save(this, tableAListInbound);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Banners are deleted and then saved again from the result.
                db.delete("app_banners", null, null);
                mArtistTable.saveWithRollback(this, db, contentsApiResult.getArtists());
                mArtistInboundTable.saveWithRollback(this, db, contentsApiResult.getArtistsInbound());
                mBannerTable.saveWithRollback(this, db, contentsApiResult.getBanners());
                // Tours are saved only when isFering is true, and not when the result has at least
                // one ticket together with a non-null, empty tour list.
                if ((contentsApiResult.getTickets() == null || contentsApiResult.getTickets().size() <= 0
                        || contentsApiResult.getTours() == null || contentsApiResult.getTours().size() != 0)
                        && isFering) {
                    mTourTable.saveAllTourList(this, db, contentsApiResult.getTours());
                    mTourInboundTable.saveAllTourList(this, db, contentsApiResult.getToursInbound());
                }
                // Concerts are saved only for tours the table reports as future, read after the
                // tour save above.
                List<String> futureTourIds = new ArrayList<>();
                List<Tour> futureTours = null;
                if(LanguageUltility.isJa()){
                    futureTours = mTourTable.getFutureTours(getApplicationContext());
                }else{
                    futureTours = mTourInboundTable.getFutureTours(getApplicationContext());
                }
                if (futureTours != null) {
                    for (Tour tour : futureTours) {
                        futureTourIds.add(tour.getItemId());
                    }
                }
                mConcertTable.saveBelongToTourIds(this, db, contentsApiResult.getConcerts(), futureTourIds);
                // Inbound concerts are saved only when the result has inbound concert ids.
                if(contentsApiResult.getConcertsInbound() != null
                        && contentsApiResult.getConcertInboundIds().size() > 0){
                    mConcertInboundTable.saveBelongToTourIds(this, db, contentsApiResult.getConcertsInbound(), futureTourIds);
                }

                List<String> concertIds = contentsApiResult.getConcertIds();
                mTicketTable.saveBelongToConcertIds(this, db, contentsApiResult.getTickets(),
                        concertIds, PreferenceHelper.hasLoadedContents(this));
                // Inbound tickets are saved only when the result has some.
                if(contentsApiResult.getTicketsInbound() != null
                        && contentsApiResult.getTicketsInbound().size() > 0){
                    mTicketInboundTable.saveBelongToConcertIds(this, db, contentsApiResult.getTicketsInbound(),
                            concertIds, PreferenceHelper.hasLoadedContents(this));
                }
                try{
                    GroupTickets groupTickets = contentsApiResult.getGroupTickets();
                    if(groupTickets != null){
                        List<TableA> tableAList = groupTickets.getTableAList();
                        if(tableAList != null){
                            if (PreferenceHelper.getContentsApiMode(this) == 2) {
                                mTicketListTable.save(this, tableAList);
                            }else{
                                mTableATable.save(this, tableAList);
                            }
                        }

                        List<TableA> tableAListInbound = groupTickets.getTableAListInbound();
                        if(tableAListInbound != null){
                            if (PreferenceHelper.getContentsApiMode(this) == 2) {
                                mTicketListInboundTable.save(this, tableAListInbound);
                            }else{
                                mTableAInboundTable.save(this, tableAListInbound);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stamp data is saved in both branches.
            mStampGroupRelationsTable.saveWithRollback(this, db, contentsApiResult.getStampGroupRelations());
            mStampGroupsTable.saveWithRollback(this, db, contentsApiResult.getStampGroups());
            mStampCoordinatesTable.saveWithRollback(this, db, contentsApiResult.getStampCoordinates());
            mStampRelationsTable.saveWithRollback(this, db, contentsApiResult.getStampRelations());
            mStampsTable.saveWithRollback(this, db, contentsApiResult.getStamps());

            // Marked successful only after every write above has returned.
            db.setTransactionSuccessful();
            PreferenceHelper.setHasLoadedContents(this);
            // Observers of these views and tables are told the data changed.
            getContentResolver().notifyChange(DBProvider.getUri("view_ticket_list"),
                    null);
            getContentResolver().notifyChange(DBProvider.getUri("view_ticket_list_inbound"),
                    null);
            getContentResolver().notifyChange(mArtistTable.getUri(), null);
            getContentResolver().notifyChange(mArtistInboundTable.getUri(), null);
            getContentResolver().notifyChange(mBannerTable.getUri(), null);
        } catch (Exception e) {

        } finally {
            // Commits when marked successful, otherwise rolls back.
            db.endTransaction();
        }
    }


    /*
     * 新チケット画面への遷移判定
     */
    private void checkNewStamp() {
        // Looks only at the first concert and the first ticket. A new ticket is one in its imprint
        // term whose concert type is 1, 6 or 2 with sub type flag 1; for it the screen asks once
        // about first use, then shows the concert warning, then opens the matching new ticket
        // screen after 2000 ms.
        boolean isNewTicket = false;
        final Concert concert = mConcerts.get(0);
        final Ticket ticket = mTickets.get(0);
        boolean isImpterm = concert.isInImprintTerm(ticket);
        boolean isType1Ticket = (concert.getType().equals("1")
                && concert.getSubTypeFlag() == 1);
        boolean isType6Ticket = (concert.getType().equals("6")
                && concert.getSubTypeFlag() == 1);
        boolean isQRTicket = (concert.getType().equals("2")
                && concert.getSubTypeFlag() == 1);
        if ((isImpterm && (isType1Ticket || isType6Ticket || isQRTicket))) {
            isNewTicket = true;
        }

        if (isNewTicket) {
            // The first-use alert stores "1" and calls this method again, so the alert keeps
            // showing until confirmed once.
            if (!PreferenceHelper.getNewTicketFirstViewed(this).equals(null) && PreferenceHelper.getNewTicketFirstViewed(this).equals("1")) {
                // Stops when no ticket can show the new stamp screen.
                if (!canShowNewStamp()) {
                    return;
                } else if (!concert.getWarningMessageShowed() && concert.getWarningMessage().length() > 0 && concert.getWarningMessage() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle(R.string.dialog_title_confirm); //ダイアログのタイトルを設定
                    builder.setMessage(concert.getWarningMessage()); //ダイアログのメッセージを設定
                    builder.setPositiveButton("はい", new DialogInterface.OnClickListener() { //ボタンを設定
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            concert.setWarningMessageShowed(true);
                            ConcertTable concertTable = new ConcertTable();
                            ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                            concertTable.updateWarningMessageShowed(TicketActivity.this.getApplicationContext(), concert);
                            concertInboundTable.updateWarningMessageShowed(TicketActivity.this.getApplicationContext(), concert);

                            TicketActivity.this.checkNewStamp();
                        }
                    });
                    builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mEnterState = true;
                            showDelayMessage(1000);
                        }
                    });
                    builder.show();
                } else {
                    // The overlay stays up during the wait; each type branch below lowers the
                    // counter after starting its screen.
                    updateProcessCount(1);
                    Handler waitingForCashingTicketImage = new Handler(Looper.getMainLooper());
                    waitingForCashingTicketImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // For type 1 the ticket background is captured, drawn over white at
                            // alpha 150 of 255, blurred and stored in preferences as a Base64 PNG
                            // before the new screen opens.
                            if(concert.getType().equals("1")){
                                View ticketData = findViewById(R.id.ticket_bg);
                                ticketData.setDrawingCacheEnabled(true);
                                ticketData.buildDrawingCache();
                                Bitmap bitmap = ticketData.getDrawingCache();
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                Bitmap originBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(originBitmap);
                                canvas.drawColor(Color.WHITE);
                                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                drawable.setAlpha(150);
                                drawable.setBounds(0, 0, width, height);
                                drawable.draw(canvas);
                                // Blur border ratio by screen width: 0.15 for 360dp or wider,
                                // otherwise 0.2.
                                float borderWidth = SystemInfo.is360dpWidthOrOver(getApplicationContext()) ? 0.15f : 0.2f;
                                Bitmap bitmap_blur = BlurImageUtil.fastblur(originBitmap, borderWidth, 50);
                                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                                bitmap_blur.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                // The PNG bytes are encoded with Base64.DEFAULT, which inserts
                                // line breaks.
                                String base64String= Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                PreferenceHelper.saveNewTicketBlur(TicketActivity.this, base64String);

                                NewTicketActivity.start(TicketActivity.this,
                                        concert.getRecordId(),
                                        ticket.getOrderNo(),
                                        0);

                                // Frees the intermediate bitmap and the drawing cache once the
                                // string has been saved.
                                originBitmap.recycle();
                                ticketData.destroyDrawingCache();
                                updateProcessCount(-1);
                            }
                            // Type 2 opens the new QR ticket screen without a capture.
                            if(concert.getType().equals("2")){
                                NewQRTicketActivity.start(TicketActivity.this,
                                        concert.getRecordId(),
                                        ticket.getOrderNo(),
                                        0);
                                updateProcessCount(-1);
                            }
                            // Type 6 opens the face recognition QR screen.
                            if(concert.getType().equals("6")){
                                FaceRecognitionQRActivity.start(TicketActivity.this,
                                        concert.getRecordId(),
                                        ticket.getOrderNo(),
                                        0);

                                updateProcessCount(-1);
                            }
                        }
                    }, 2000);
                }
            } else {
                showDialog(R.string.ticket_new_first_alert_title, R.string.ticket_new_first_alert, R.string.ticket_new_first_alert_ok, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceHelper.saveNewTicketFirstViewed(TicketActivity.this, "1");
                        TicketActivity.this.checkNewStamp();
                    }
                });
            }
        }
    }

    /**
     * True when at least one ticket can show the new stamp screen and, if the first concert
     * requires vaccination, that same ticket's vaccine is checked.
     */
    private boolean canShowNewStamp() {
        boolean isEnable = false;

        final Concert concert = mConcerts.get(0);
        boolean neededRegistration = concert.getRequireVaccination();

        int count = 0;
        for (Ticket ticket : mTickets) {
            if (ticket.canShowNewStampTicket()) {
                if(!neededRegistration || (!ticket.isNotCheckedVaccine(getApplicationContext()))) {
                    ++count;
                }
            }
        }

        if (0 < count) {
            isEnable = true;
        }

        return isEnable;
    }

    /**
     * Shows the re-display control on the current page and keeps the state for page jumps.
     */
    private void showDelayMessage(int deleyTime){
        mEnterState = true;
        getCurrentPage().setEnterReDisplayVisibility(mEnterState);
    }

    /**
     * Hides the re-display control and keeps the state for page jumps.
     */
    private void hideDelayMessage(int deleyTime){
        mEnterState = false;
        getCurrentPage().setEnterReDisplayVisibility(mEnterState);
    }

    /**
     * True when the page's concert is type 1, 2 or 6 with sub type flag 1 and in its offline term
     * now; onResume, onPause and the face picture check use it to skip brightness and overlay
     * changes for such pages.
     */
    public boolean isNewStampTicket(int pagerNum){
        final Ticket ticket = mTickets.get(pagerNum);
        int index = mTickets.get(pagerNum).mConcertIndex;
        boolean isOfflineTerm = mConcerts.get(index).isInOfflineTerm(System.currentTimeMillis(), ticket);
        final Concert concert = mConcerts.get(index);
        boolean isType1orQRTicket = (concert.getType().equals("1")
                || concert.getType().equals("2")
                || concert.getType().equals("6"))
                   && concert.getSubTypeFlag() == 1;
        boolean isNewStampTicket = isType1orQRTicket && isOfflineTerm;

        return isNewStampTicket;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks a returned stamp screen, so onResume rebuilds the lists.
        if (requestCode == 260) {
            isNewStampViewed = true;

            if (data != null) {
                final String tkid = data.getStringExtra("CURRENT_TICKET");
                // Walks the tickets up to the returned id; for each earlier ticket, the pager
                // moves to page 0 if the first ticket is stamped.
                for (int i = 0; i < mTickets.size(); i++) {
                    Ticket ticket = mTickets.get(i);
                    if (ticket.getTicketId().equals(tkid)) {
                        break;
                    }
                    if (mTickets.get(0).isStamped()) {
                        mPager.setCurrentItem(0);
                    }
                }
            }
        }
        // Share chooser result: the mail choice and the other helper choice share at once and
        // close with 258; the qr choice is left for onResume.
        if (requestCode == 257) {
            if(data != null){
                String selected = data.getStringExtra("selected");
                if (selected.equals("mail")) {
                    final MailShareIntentHelper helper = new MailShareIntentHelper();
                    helper.share(this, data.getStringExtra("subject"), data.getStringExtra("text"), null, null);
                    Intent shareCancelIntent = new Intent();
                    shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
                    setResult(258, shareCancelIntent);
                    finish();
                } else if (selected.equals("line")) {
                    final LineShareIntentHelper helper = new LineShareIntentHelper();
                    helper.share(this, data.getStringExtra("subject"), data.getStringExtra("text"), null, null);
                    Intent shareCancelIntent = new Intent();
                    shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
                    setResult(258, shareCancelIntent);
                    finish();
                } else if (selected.equals("qr")) {
                    mQRShareURL = data.getStringExtra("text");
                }
            }
        }
        // Result 263 closes with 258 only when data came back.
        if (requestCode == 263){
            if (data != null){
                Intent shareCancelIntent = new Intent();
                shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
                setResult(258, shareCancelIntent);
                finish();
            }
        }
        // Result 265 closes with 258 whatever came back.
        if (requestCode == 265){
            Intent shareCancelIntent = new Intent();
            shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
            setResult(258, shareCancelIntent);
            finish();
        }

        // Handled the same way as 260.
        if (requestCode == 262) {
            isNewStampViewed = true;

            if (data != null) {
                final String tkid = data.getStringExtra("CURRENT_TICKET");
                for (int i = 0; i < mTickets.size(); i++) {
                    Ticket ticket = mTickets.get(i);
                    if (ticket.getTicketId().equals(tkid)) {
                        break;
                    }
                    if (mTickets.get(0).isStamped()) {
                        mPager.setCurrentItem(0);
                    }
                }
            }
        }

        // Vaccine result: shows the icon on each ticket whose vaccine is checked, moving the pager
        // to it; a -1 result then goes on to afterUnLock.
        if (requestCode == 264) {
            if (data != null) {
                data.getStringExtra("CURRENT_TICKET");
                for (int i = 0; i < mTickets.size(); i++) {
                    if (mTickets.get(i).isNotCheckedVaccine(getApplicationContext())) {
                        continue;
                    }

                    mPager.setCurrentItem(i);
                    getCurrentPage().setVaccineIconVisible(getTicket(mPager.getCurrentItem()));
                }
                if (resultCode == -1) {
                    afterUnLock(data);
                }
            }
            // Kept for onResume, which repeats the icon pass.
            mLockRequest = requestCode;
            mLockResult  = resultCode;
        }

        // Page select result: finds the position of the returned ticket id, 0 when absent, and
        // hands it to bindData through mIsPageSelect.
        if (requestCode == 288) {
            isNewStampViewed = true;
            mIsPageSelect = false;
            mPageSelectPosition = 0;

            if (data != null) {
                final String tkid = data.getStringExtra("CURRENT_TICKET");
                int position = 0;
                for (int i = 0; i < mTickets.size(); i++) {
                    Ticket ticket = mTickets.get(i);
                    if (ticket.getTicketId().equals(tkid)) {
                        position = i;
                        break;
                    }
                }
                mIsPageSelect = true;
                mPageSelectPosition = position;
                mPager.setCurrentItem(mPageSelectPosition);
                return;
            }
        }

    }

    /**
     * Same test as checkNewStamp on the first concert and ticket, without the first-use and
     * warning dialogs or the image capture. When data is present, opens the matching new ticket
     * screen after 2000 ms; the counter goes up only when one of the three types matches.
     */
    public void afterUnLock(Intent data){
        boolean isImpterm = mConcerts.get(0).isInImprintTerm(mTickets.get(0));
        boolean isType1Ticket = (mConcerts.get(0).getType().equals("1")
                    && mConcerts.get(0).getSubTypeFlag() == 1);
        boolean isType6Ticket = (mConcerts.get(0).getType().equals("6")
                && mConcerts.get(0).getSubTypeFlag() == 1);
        boolean isQRTicket = (mConcerts.get(0).getType().equals("2")
                    && mConcerts.get(0).getSubTypeFlag() == 1);

        if (isImpterm && data != null) {
            if (isType1Ticket || isType6Ticket || isQRTicket) {
                updateProcessCount(1);
            }
            final boolean num1Ticket = isType1Ticket;
            final boolean num2Ticket = isType6Ticket;
            final boolean num3Ticket = isQRTicket;
            final Handler waitingForCashingTicketImage = new Handler(Looper.getMainLooper());
            waitingForCashingTicketImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (num1Ticket) {
                        NewTicketActivity.start(
                            TicketActivity.this,
                            mConcerts.get(0).getRecordId(),
                            mTickets.get(0).getOrderNo(),
                            0);
                            updateProcessCount(-1);
                    } else if (num2Ticket) {
                        FaceRecognitionQRActivity.start(
                            TicketActivity.this,
                            mConcerts.get(0).getRecordId(),
                            mTickets.get(0).getOrderNo(),
                            0);
                            updateProcessCount(-1);
                    } else if (num3Ticket) {
                        NewQRTicketActivity.start(
                            TicketActivity.this,
                            mConcerts.get(0).getRecordId(),
                            mTickets.get(0).getOrderNo(),
                            0);
                            updateProcessCount(-1);
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopExpirationTimer();
        stopClockTimer();
        PasscodeDialogFragment.dismiss(getSupportFragmentManager());
        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);
        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        getSupportLoaderManager().destroyLoader(LOADER_ID_API);
        // Undoes the keep-screen-on flag and brightness under the same test that onResume used.
        boolean isOfflineTerm = false;
        for (Concert concertCheck : mConcerts) {
            for (Ticket ticketCheck : mTickets) {
                if (concertCheck.isInImprintTerm(ticketCheck)) {
                    isOfflineTerm = true;
                    break;
                }
            }
        }

        if (isOfflineTerm && !isNewStampTicket(mPager.getCurrentItem())) {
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
        int current = (mPager != null) ? mPager.getCurrentItem() : 0;
        int concert = mTickets.get(current).mConcertIndex;
        outState.putLong(ARG_CONCERT_ID, mConcerts.get(concert).getRecordId());
        outState.putString(ARG_ORDER_NO, mTickets.get(current).getOrderNo());
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
        outState.putString(ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId);
    }

    @Override
    public void onNavigationBarRightButtonClick(View view) {
        int current = mPager.getCurrentItem();
        int concert = mTickets.get(current).mConcertIndex;
        String detailUrlString = mConcerts.get(concert).getDetailUrl();
        String ticketId = getCurrentTicket().getItemId();

        // Does nothing when either the detail URL or the ticket id is empty.
        if (!TextUtils.isEmpty(detailUrlString) && !TextUtils.isEmpty(ticketId)) {
            boolean isShowAuth = mConcerts.get(concert).isInSession(mTickets.get(current));
            detailUrlString += (detailUrlString.contains("?") ? "&" : "?") + "tkid=" + ticketId;
            TicketDetailActivity.start(this, detailUrlString, isShowAuth);
        }
    }

    @Override
    public void onNavigationBarLeftButtonClick(View view) {
        super.onNavigationBarLeftButtonClick(view);
    }

    @Override
    public void onPasscodeInput(final String passcode, final boolean isConsumed) {
        if (!passcode.equals(getCurrentPage().getPasscode())) {
            showJaAlert(R.string.alert_consumption_passcode_mismatch, null);
            return;
        }
        manualConsumeTicket(isConsumed);

        if (isConsumed) {
            PreferenceHelper.setDeviceChanged(this, false);
            applyTicketData(mPager.getCurrentItem());
        }
    }

    /**
     * Cancelling reapplies page data at once. Auction level 310 sends logs through a loader whose
     * callbacks ignore the result; other levels use SendLogsApiService.
     */
    private void manualConsumeTicket(final boolean isConsumed) {
        final TicketPageFragment page = getCurrentPage();
        if (isConsumed) {
            page.onManualStamped();
            SendLogsApiService.start(getApplicationContext(), true);
        } else {
            page.onCancelStamp();
            applyTicketData(mPager.getCurrentItem());
            if (getCurrentTicket().getAuctionLevel() == 310) {
                getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                    @Override
                    public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                        SendLogsApiLoader loader = new SendLogsApiLoader(TicketActivity.this);
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult result) {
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

    @Override
    public void onPrivilegeButtonClick(View view) {

        getSupportLoaderManager().restartLoader(
                LOADER_ID_USE_TICKET, null, new UseTicketLoaderCallbacks(true) {

                    @Override
                    void onLoadFinished(String errorStr) {
                        if (errorStr == null) {
                            int current = mPager.getCurrentItem();
                            int concert = mTickets.get(current).mConcertIndex;
                            PrivilegeActivity.start(TicketActivity.this,
                                    mConcerts.get(concert).getPrivilegeUrl(), mConcerts.get(concert).getItemId());
                        } else {
                            showAlert(errorStr, null);
                        }
                    }
                });

    }

    /**
     * The dialog is told whether the page is unstamped and whether it has a passcode; this
     * activity receives both the input and the close callbacks.
     */
    public void onAuthButtonClick() {
        TicketPageFragment currentPage = getCurrentPage();
        PasscodeDialogFragment.show(getSupportFragmentManager(), !currentPage.isStamped(), !TextUtils.isEmpty(getCurrentPage().getPasscode()), this, this);
    }

    /**
     * On press, switches an available stamp page to Japanese data when not in Japanese mode; on
     * release, opens the passcode dialog. Returning false leaves the event to other handlers, and
     * onDialogClose resets the page view afterwards.
     */
    public class AuthTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event){
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    TicketPageFragment currentPage = getCurrentPage();
                    if (currentPage.isStampAvailable()) {
                        if (!LanguageUltility.isJa()) {
                            currentPage.setJapaneseData();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    onAuthButtonClick();
                    break;
            }
            return false;
        }
    }

    @Override
    protected void onShared() {
        final Intent shareCancelIntent = new Intent();
        shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
        setResult(258, shareCancelIntent);
        finish();
    }


    @Override
    public void onStartDistributeButtonClick(View view) {
        final Ticket ticket = getCurrentTicket();
        if (ticket != null) {
            DistributionActivity.start(this, ticket.getCId(),
                    ticket.getOrderNo(), ticket.getItemId(), ticket.getAuctionLevel());
            Analytics.sendEvent(this,
                               Analytics.EventWithLabel.DISTRIBUTE_START_FROM_TICKET,
                                ticket.getCId());
        }
    }

    @Override
    public void onCancelDistributeButtonClick(View view) {

        if (TextUtils.isEmpty(getDistributionSessionId())) {
            return;
        }

        showConfirm(R.string.confirm_message_cancel_distribution, R.string.dialog_button_ok,
                R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().restartLoader(LOADER_ID_CANCEL_DISTRIBUTION,
                                    mLoaderArgCancelDistibute, mCancelDistributionLoaderCallbacks);
                        }
                    }
                });
    }

    @Override
    public void onReturnTicketButtonClick(View view) {

        if (getCurrentTicket() == null) {
            return;
        }

        showConfirm(R.string.confirm_title_return_distribution, R.string.dialog_button_ok,
                R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().restartLoader(LOADER_ID_CANCEL_DISTRIBUTION,
                                    mLoaderArgReturnDistibute, mCancelDistributionLoaderCallbacks);
                        }
                    }
                });
    }

    @Override
    public void onTradeButtonClick(View view) {
        final Ticket ticket = getCurrentTicket();
        if (ticket != null) {
            TradeActivity.start(this, ticket.getCId(), ticket.getOrderNo(), ticket.getItemId(), ticket.getAuctionLevel());
        }
    }

    @Override
    public void onPiaReturnTicketButtonClick(View view) {
        if (getCurrentTicket() == null) {
            return;
        }

        showConfirm(R.string.confirm_title_pia_return_ticket, R.string.dialog_button_ok,
                R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().restartLoader(LOADER_ID_PIA_RETURN_TICKET,
                                    mLoaderArgPiaReturnTicket, mReturnTicketLoaderCallbacks);
                        }
                    }
                });
    }

    /**
     * Uses the concert of the current pager page, not the concert linked to the given ticket. For
     * types 1 and 2 with sub type flag 1 it returns true, when the ticket is distributable, in the
     * offline term and not a trade return, only if the ticket cannot be stamped; other types need
     * just those three conditions.
     */
    public boolean isAuthEnable(Ticket ticket) {
        int current = mPager.getCurrentItem();
        int concert = mTickets.get(current).mConcertIndex;
        boolean isOfflineTerm = mConcerts.get(concert).isInOfflineTerm(System.currentTimeMillis(), ticket);
        final Concert Conc = mConcerts.get(concert);
        boolean isType1Ticket = (Conc.getType().equals("1")
                && Conc.getSubTypeFlag() == 1);
        boolean isQRTicket = (Conc.getType().equals("2")
                && Conc.getSubTypeFlag() == 1);
        if (isQRTicket
                && ticket.isDistributeStatusEnable()
                && isOfflineTerm && !ticket.isTradeReturn()) {
            return !(ticket.canStamp());
        } else if (isType1Ticket
                && ticket.isDistributeStatusEnable()
                && isOfflineTerm && !ticket.isTradeReturn()) {
            return !(ticket.canStamp());
        } else {
            return ((ticket.isDistributeStatusEnable()
                        && isOfflineTerm
                        && !ticket.isTradeReturn()));
        }
    }

    /**
     * True when the ticket is distributable, not a trade return, and either in its offline term or
     * on the calendar day when offline display starts. The offline start is in seconds and both
     * times are cut to local midnight, so a start at 18:00 today counts from 00:00 today.
     */
    public boolean isAuthEnableDate(Ticket ticket) {
        int current = mPager.getCurrentItem();
        int concert = mTickets.get(current).mConcertIndex;
        boolean isOfflineTerm = mConcerts.get(concert).isInOfflineTerm(System.currentTimeMillis(), ticket);

        Calendar offlineStartTime = Calendar.getInstance();
        // Seconds are turned into milliseconds before being set on the calendar.
        offlineStartTime.setTimeInMillis(mConcerts.get(concert).getOfflineStart(mTickets.get(current)) * 1000L);
        offlineStartTime.set(Calendar.HOUR_OF_DAY, 0);
        offlineStartTime.set(Calendar.MINUTE, 0);
        offlineStartTime.set(Calendar.SECOND, 0);
        offlineStartTime.set(Calendar.MILLISECOND, 0);

        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.HOUR_OF_DAY, 0);
        currentTime.set(Calendar.MINUTE, 0);
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
        boolean isTodayTime;
        int isTodayTimeValue = offlineStartTime.compareTo(currentTime);

        if (isTodayTimeValue == 0) {
            isTodayTime = true;
        } else {
            isTodayTime = false;
        }

        final Concert conc = mConcerts.get(concert);
        boolean isType1Ticket = (conc.getType().equals("1")
                && conc.getSubTypeFlag() == 1);

        if (ticket.isDistributeStatusEnable()
                && (isTodayTime || isOfflineTerm)
                && !ticket.isTradeReturn()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns mTour. When it is null, as in the facility path, reads the tour of the current
     * page's concert from the table for the current language mode on every call.
     */
    Tour getTour() {
        if(mTour == null){
            int current = mPager.getCurrentItem();
            int concert = mTickets.get(current).mConcertIndex;
            if (LanguageUltility.isJa()) {
                return new TourTable()
                        .getByItemId(this,
                                mConcerts.get(concert).getTourId());
            } else {
                return new TourInboundTable()
                .getByItemId(this,
                        mConcerts.get(concert).getTourId());
            }
        }
        return mTour;
    }

    /**
     * Base-table tour of the current page when mTour is null; otherwise the original tour, or
     * mTour when no original was loaded.
     */
    Tour getOriginalTour() {
        if(mTour == null){
            int current = mPager.getCurrentItem();
            int concert = mTickets.get(current).mConcertIndex;
            return new TourTable()
                    .getByItemId(this,
                            mConcerts.get(concert).getTourId());
        }
        return mOriginalTour != null ? mOriginalTour : mTour;
    }

    /**
     * Resolves a page position to its concert through mConcertIndex.
     */
    Concert getConcert(int index) {
        int concert = mTickets.get(index).mConcertIndex;
        return mConcerts.get(concert);
    }

    /**
     * Same lookup in the original concert list.
     */
    Concert getOriginalConcert(int index) {
        int concert = mTickets.get(index).mConcertIndex;
        return mOriginalConcert.get(concert);
    }

    Ticket getTicket(int index) {
        return mTickets.get(index);
    }

    Ticket getOriginalTicket(int index) {
        return mOriginalTickets.get(index);
    }

    /**
     * Copy of a Ticket plus the index of its concert in mConcerts; the no-argument form is the
     * placeholder page and keeps index 0.
     */
    class ViewTicket extends Ticket {

        public int mConcertIndex;

        public ViewTicket(Ticket ticket, int concertIndex) {
            super(ticket);
            this.mConcertIndex = concertIndex;
        }

        public ViewTicket() {
            super();
        }
    }

    /**
     * Moves to the next page after the current one whose ticket can still be stamped; when none
     * remains, reapplies the current page's data.
     */
    void onStamped() {
        final int current = mPager.getCurrentItem();
        for (int i = current + 1; i < mTickets.size(); i++) {
            if (getTicket(i).canStamp()) {
                mPager.setCurrentItem(i);
                return;
            }
        }
        applyTicketData(current);
    }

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
     * Finds the fragment through the tag saved in instantiateItem; null when the current position
     * has no recorded fragment.
     */
    TicketPageFragment getCurrentPage() {
        return (TicketPageFragment)getSupportFragmentManager().findFragmentByTag(mPageTags.get(mPager.getCurrentItem()));
    }
    /**
     * Notifies every recorded page, then sets the flag.
     */
    void facePictureConditionDidCheck() {
        for (int i = 0; i < mPageTags.size(); i++) {
            TicketPageFragment page = (TicketPageFragment)getSupportFragmentManager().findFragmentByTag(mPageTags.valueAt(i));
            if (page != null) {
                page.facePictureConditionDidCheck();
            }
        }
        mFacePictureInitialized = true;
    }
    String getEmtgMessage() {
        return mEmtgMessage;
    }

    String getJaEmtgMessage() {
        return mJaEmtgMessage;
    }

    /**
     * Keeps up to six pages on each side alive and links indicator taps with swipes. A swipe moves
     * the indicator, reapplies the buttons for the page and sets the re-display control and
     * vaccine icon.
     */
    private void setupPages() {
        mPager.setOffscreenPageLimit(6);
        mPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));

        mPageIndicator.setOnPageSelectionListener(new CustomPagerIndicator.OnPageSelectionListener() {
            @Override
            public void onPageSelected(int whichPage) {
                mPager.setCurrentItem(whichPage);
                getCurrentPage().setEnterReDisplayVisibility(mEnterState);
            }
        });
        mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPageIndicator.movePage(position);
                applyTicketData(position);
                // Re-display is offered only after a stamp screen has returned and the page is in
                // its imprint term with a new stamp ticket.
                if (isNewStampViewed && getConcert(position).isInImprintTerm(getTicket(position))
                    && getTicket(position).canShowNewStampTicket()) {
                    getCurrentPage().setEnterReDisplayVisibility(true);
                } else {
                    getCurrentPage().setEnterReDisplayVisibility(false);
                }
                // The vaccine icon is set only for concerts that require vaccination and tickets
                // whose vaccine is checked.
                if (getConcert(position).getRequireVaccination()) {
                    if (!getTicket(position).isNotCheckedVaccine(getApplicationContext())) {
                        getCurrentPage().setVaccineIconVisible(getTicket(mPager.getCurrentItem()));
                    }
                }
            }
        });
    }

    /**
     * Placeholder version: only keeps the indicator and the pager in step.
     */
    private void setupPagesForNoneTicket() {
        mPager.setOffscreenPageLimit(6);
        mPager.setAdapter(new TicketPagerAdapter(getSupportFragmentManager()));

        mPageIndicator.setOnPageSelectionListener(new CustomPagerIndicator.OnPageSelectionListener() {
            @Override
            public void onPageSelected(int whichPage) {
                mPager.setCurrentItem(whichPage);
            }
        });
        mPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPageIndicator.movePage(position);
            }
        });
    }

    /**
     * Inflates the ticket layout and binds the footer and header views; it must run before any
     * method that reads those fields.
     */
    private void setContentView() {
        setContentView(R.layout.activity_ticket);

        View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isButtonActionUp = false;
                    ((Button)v).setTextColor(Color.parseColor("#e54e84"));
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    ((Button)v).setTextColor(Color.parseColor("#929292"));
                    isButtonActionUp = true;
                }

                return false;
            }
        };

        mTicketBg = findViewById(R.id.ticket_bg);
        mPager = (CustomViewPager)findViewById(R.id.ticket_pager);
        mPrivilege = (ImageButton)findViewById(R.id.benefits_button);
        mDistribute = (ImageButton)findViewById(R.id.send_ticket_button);
        mReturnTicket = (ImageButton)findViewById(R.id.return_ticket_button);
        mTradeTicket = (ImageButton) findViewById(R.id.trade_ticket_button);
        mAuthButton = findViewById(R.id.ticket_auth_button);
        mFooter = findViewById(R.id.upper_row_menu);
        mFriendTicketGroupTransfer = (ImageButton) findViewById(R.id.send_frend_button);
        mHeaderContainer = (LinearLayout)findViewById(R.id.ticket_header_container);
        mHeaderContainer.setVisibility(View.GONE);
        mPiaReturnTicket = (ImageButton)findViewById(R.id.pia_return_ticket_button);

        // Narrow screens with the header return button get a 60dp footer, in pixels through the
        // display density (2.0 gives 120), and no vertical header margins.
        if (!SystemInfo.is360dpWidthOrOver(this) && canPiaReturnTicket()) {
            LinearLayout footerContainer = (LinearLayout)findViewById(R.id.ticket_footer_container);
            float density = getResources().getDisplayMetrics().density;
            int height = (int)(60 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            footerContainer.setLayoutParams(lp);
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)mHeaderContainer.getLayoutParams();
            margin.setMargins(margin.leftMargin, 0, margin.rightMargin, 0);
            mHeaderContainer.setLayoutParams(margin);
        }

        WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        Point size = new Point();
        d.getSize(size);

        mPageIndicator = (CustomPagerIndicator)findViewById(R.id.custom_pager);
        // The indicator is sized for the ticket count and the screen width in pixels.
        mPageIndicator.setTicketList(mTickets.size(), size.x, "ticketPage");
        mTicketBackground  = (ImageView)findViewById(R.id.ticketBackground);

        // The adapter is not set yet, so the current item is 0 and the navigation bar and alert
        // icon follow the first ticket's concert.
        int current = mPager.getCurrentItem();
        int concert = mTickets.get(current).mConcertIndex;
        if (TextUtils.isEmpty(mConcerts.get(concert).getDetailUrl())) {
            setNavigationBarResource(R.string.title_ticket, true, 0, false, true);
        } else {
            setNavigationBarResource(R.string.title_ticket, true, R.string.nav_forward_detail, false, true);
        }
        setNavigationBarColorTheBackgroundTicketColor();
        mAuthButton.setOnTouchListener(new AuthTouchListener());

        ImageView imageView = (ImageView)findViewById(R.id.ticket_alert);
        // The alert icon is hidden with INVISIBLE, so it keeps its space in the layout.
        if(mTickets.get(current).getTokuteiKougyoFlg()){
            imageView.setVisibility(View.VISIBLE);
        }else{
            imageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Per-page navigation bar update for grouped and facility pages, whose concerts can differ
     * from page to page.
     */
    private void setContentView2(int position){
        int concert = mTickets.get(position).mConcertIndex;
        if (TextUtils.isEmpty(mConcerts.get(concert).getDetailUrl())) {
            setNavigationBarResource(R.string.title_ticket, true, 0, true, true);
        } else {
            setNavigationBarResource(R.string.title_ticket, true, R.string.nav_forward_detail, false, true);
        }
        setNavigationBarColorTheBackgroundTicketColor();
    }

    /**
     * Layout for the placeholder page: every action button and the alert icon are hidden and the
     * navigation bar has no detail button.
     */
    private void setContentViewForNoneTicket() {
        setContentView(R.layout.activity_ticket);
        mTicketBg = findViewById(R.id.ticket_bg);
        mPager = (CustomViewPager)findViewById(R.id.ticket_pager);
        mPrivilege = (ImageButton)findViewById(R.id.benefits_button);
        mPrivilege.setVisibility(View.INVISIBLE);
        mDistribute = (ImageButton)findViewById(R.id.send_ticket_button);
        mDistribute.setVisibility(View.INVISIBLE);
        mReturnTicket = (ImageButton)findViewById(R.id.return_ticket_button);
        mReturnTicket.setVisibility(View.INVISIBLE);
        mAuthButton = findViewById(R.id.ticket_auth);
        mAuthButton.setVisibility(View.INVISIBLE);
        mTradeTicket = (ImageButton) findViewById(R.id.trade_ticket_button);
        mTradeTicket.setVisibility(View.INVISIBLE);
        mFooter = findViewById(R.id.upper_row_menu);
        mFriendTicketGroupTransfer = (ImageButton) findViewById(R.id.send_frend_button);
        mFriendTicketGroupTransfer.setVisibility(View.INVISIBLE);
        mHeaderContainer = (LinearLayout)findViewById(R.id.ticket_header_container);
        mHeaderContainer.setVisibility(View.GONE);
        mPiaReturnTicket = (ImageButton)findViewById(R.id.pia_return_ticket_button);
        mPiaReturnTicket.setVisibility(View.INVISIBLE);

        WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        Point size = new Point();
        d.getSize(size);

        mPageIndicator = (CustomPagerIndicator)findViewById(R.id.custom_pager);
        mPageIndicator.setTicketList(mTickets.size(), size.x, "ticketPage");

        ImageView imageView = (ImageView)findViewById(R.id.ticket_alert);
        imageView.setVisibility(View.INVISIBLE);
        setNavigationBarResource(R.string.title_ticket, true, 0, false, true);
    }

    /**
     * When any concert and ticket pair can show offline now and stamp data is incomplete, asks
     * whether to reload stamp info or leave; otherwise finishes stamp setup at once.
     */
    private void initStampView() {

        boolean isOfflineTerm = false;
        for (Concert concertCheck : mConcerts) {
            for (Ticket ticketCheck : mTickets) {
                if (concertCheck.canShowOfflineNow(ticketCheck)) {
                    isOfflineTerm = true;
                    break;
                }
            }
        }
        boolean isStampEmpty = false;
        if (isOfflineTerm) {
            if (checkEachTicketNotHasStamps()) {
                isStampEmpty = true;
            }
        }

        if (isStampEmpty) {
            showConfirm(R.string.confirm_message_ticket_information,
                    R.string.dialog_button_reload, R.string.dialog_button_back,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int which) {
                            // initLoader starts a new loader here, because the stamp info loader
                            // is destroyed after each result.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null,
                                        mStampInfoLoaderCallbacks);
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
     * Returns true at the first missing piece: a concert without stamp groups for its
     * configuration id, or without coordinates for its first group; a ticket without stamp
     * relations; a relation without stamps; or a stamp whose image StampImageManager cannot
     * return. Empty lists give false.
     */
    private boolean checkEachTicketNotHasStamps(){
        //コンサート単位でチェックしてなければ(true)を返す
        for(Concert concert : mConcerts){
            long groupId = concert.getConfigurationId();
            List<StampGroupRelations> stampGroupRelations =  new StampGroupRelationsTable().getByConfigurationId(this, groupId);
            List<StampGroups> stampGroups = new StampGroupsTable().getByConfigurationId(this,stampGroupRelations);
            if(stampGroups == null || stampGroups.size() < 1){
                return true;
            }
            List<StampCoordinates> stampCoordinates = new StampCoordinatesTable().getByStampGroupId(this,stampGroups.get(0).getStampGroupId());
            if(stampCoordinates == null || stampCoordinates.size() < 1){
                return true;
            }
        }

        //tk単位でチェックしてなければエラー
        List<List<StampRelations>> lists = new ArrayList<>();
        for(Ticket ticket : mTickets){
            List<StampRelations> stampRelations = new StampRelationsTable().getByTkid(this,ticket.getItemId());
            if(stampRelations == null || stampRelations.size() < 1){
                return true;
            }
            lists.add(stampRelations);
        }
        for(List<StampRelations> list : lists){
            for(StampRelations stampRelations : list){
                List<Stamps> stamp = new StampsTable().getByStampId(this,stampRelations);
                if(stamp != null && stamp.size() >= 1){
                    for(Stamps stamps : stamp){
                        if(StampImageManager.get(this, stamps) == null){
                            return true;
                        }
                    }
                }else{
                    return true;
                }

            }
        }
        return false;
    }
    /**
     * Activates stamping on every recorded page, clears the new flag of the tickets shown and
     * records when they were viewed, then runs the face picture check and the new ticket check.
     */
    private void onFinishInitStamp() {
        mStampInitialized = true;
        for (int i = 0; i < mPageTags.size(); i++) {
            TicketPageFragment page = (TicketPageFragment)getSupportFragmentManager().findFragmentByTag(mPageTags.valueAt(i));
            if (page != null) {
                page.activateStamp();
            }
        }

        // Viewed time is stored in epoch seconds.
        final long now = System.currentTimeMillis() / 1000;
        final TicketTable ticketTable = new TicketTable();
        final TicketInboundTable ticketInboundTable = new TicketInboundTable();
        final ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
        for (Ticket ticket : mTickets) {
            if (ticket.getIsNew()) {
                if(LanguageUltility.isJa()){
                    ticketTable.updateNewFlagOff(this, ticket.getItemId());
                }else {
                    // An inbound update error is printed and the viewed record is still saved.
                    try {
                        ticketInboundTable.updateNewFlagOff(this, ticket.getItemId());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                viewedTicketInfoTable.save(this, new ViewedTicketInfo(-1, ticket.getItemId(), now));
            }
        }

        // The face picture check is skipped when no pair can show the user image, or when the
        // current ticket is a simultaneous entry shown on its applicant's device; the pages are
        // still told the check is done.
        boolean canShowUserImage = false;
        for (Concert concertCheck : mConcerts) {
            for (Ticket ticketCheck : mTickets) {
                if (concertCheck.canShowUserImage(this, ticketCheck)) {
                    canShowUserImage = true;
                    break;
                }
            }
        }

        if (!canShowUserImage) {
            facePictureConditionDidCheck();
            if (!isNewStampViewed) {
                checkNewStamp();
            }
            return;
        }

        final Ticket current = getCurrentTicket();
        if (current.isSimultaneousEntering()
                && current.isApplicantsTicketOnApplicantsDevice(this)) {
            facePictureConditionDidCheck();
            if (!isNewStampViewed) {
                checkNewStamp();
            }
            return;
        }

        checkFacePictureCondition();
        if (!isNewStampViewed) {
            checkNewStamp();
        }
    }

    /**
     * Raises the overlay, applies the start page's data, and after 1000 ms redraws the indicator,
     * lowers the overlay and moves the pager there. The start page comes once from a page select
     * result, otherwise from ARG_PAGER_INDEX in the intent, default 0.
     */
    private void bindData() {
        updateProcessCount(1);
        int current = mPager.getCurrentItem();
        int concert = mTickets.get(current).mConcertIndex;
        if(mConcerts.get(concert).isShowPrivilegeButton()){
            mPrivilege.setVisibility(View.VISIBLE);
        }else{
            mPrivilege.setVisibility(View.INVISIBLE);
        }
        if (mIsPageSelect) {
            mIsPageSelect = false;
        } else {
            mPageSelectPosition = getIntent().getIntExtra(ARG_PAGER_INDEX, 0);
        }
        applyTicketData(mPageSelectPosition);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display d = w.getDefaultDisplay();

                Point size = new Point();
                d.getSize(size);

                mPageIndicator.setTicketList(mTickets.size(), size.x, "ticketPage");

                updateProcessCount(-1);
                mPager.setCurrentItem(mPageSelectPosition);
            }
        }, 1000);
    }

    /**
     * In the device-changed state, uses its own background color, hides the ticket background
     * image and gives the indicator and navigation bar text the matching style.
     */
    private void updateBackgroundColor() {
        int colorId = R.color.bg_ticket_default;
        if (PreferenceHelper.isDeviceChanged(this)) {
            colorId = R.color.bg_ticket_device_changed;
            mTicketBackground.setVisibility(View.INVISIBLE);
            mPageIndicator.setDeviceChangeStatus();
            setNavigationBarTextDeviceChangedStatus();
        }
        mTicketBg.setBackgroundColor(getResources().getColor(colorId));
    }

    /**
     * Sets the footer and header buttons for the ticket at this position; it runs on every page
     * change and after stamping.
     */
    private void applyTicketData(int position) {
        updateBackgroundColor();

        Ticket ticket = mTickets.get(position);

        boolean isReceivedTicket = ticket.isReceivedTicket();

        // The first branch runs unless the auction level is 110 or 130 and the ticket was
        // received; in that case only distribution is shown.
        if ((ticket.getAuctionLevel() != 110)
                && (ticket.getAuctionLevel() != 130)
                || isReceivedTicket == false) {
            // Group transfer replaces distribute and return: distribute needs a ticket that was
            // not received and can be distributed, return needs a received ticket that is not yet
            // stamped.
            mFriendTicketGroupTransfer.setVisibility((ticket.isTicketGroupTransferEnabled()) ? View.VISIBLE : View.INVISIBLE);
            mDistribute.setVisibility((!ticket.isTicketGroupTransferEnabled() && !isReceivedTicket) && ticket.canDistribute() ? View.VISIBLE : View.INVISIBLE);
            mReturnTicket.setVisibility((!ticket.isTicketGroupTransferEnabled() && isReceivedTicket && !ticket.isStamped()) ? View.VISIBLE : View.INVISIBLE);
        } else {
            mDistribute.setVisibility(View.VISIBLE);
            mReturnTicket.setVisibility(View.INVISIBLE);
            mFriendTicketGroupTransfer.setVisibility(View.INVISIBLE);
        }
        // Trading needs a trade ticket and a branch 0 ticket somewhere in the list.
        if (ticket.isTradeTicket() && hasBranch0()) {
            mTradeTicket.setVisibility(View.VISIBLE);
        } else {
            mTradeTicket.setVisibility(View.INVISIBLE);
        }
        mFooter.setVisibility(ticket.isEnable() ? View.VISIBLE : View.INVISIBLE);
        mAuthButton.setEnabled(isAuthEnableDate(ticket));
        mFooter.invalidate();

        int concert = mTickets.get(position).mConcertIndex;
        // Grouped and facility pages can belong to different concerts, so the privilege button and
        // the navigation bar are recomputed for each page.
        if (mConcerts.get(concert).isConcertGroup() || mFacilityGroupTicketTypeId != null) {
            if(mConcerts.get(concert).isShowPrivilegeButton()){
                mPrivilege.setVisibility(View.VISIBLE);
            }else{
                mPrivilege.setVisibility(View.INVISIBLE);
            }
            setContentView2(position);
        }
        // The header return button follows canPiaReturnTicket, which checks the whole list and not
        // just this page.
        if (canPiaReturnTicket()) {
            mHeaderContainer.setVisibility(View.VISIBLE);
            mPiaReturnTicket.setVisibility(View.VISIBLE);
        } else {
            mHeaderContainer.setVisibility(View.GONE);
            mPiaReturnTicket.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when the list is non-empty, has a branch 0 ticket, and every ticket is enabled and
     * carries exactly the trader id checked here; one failing ticket hides the return option.
     */
    private boolean canPiaReturnTicket() {
        if (mTickets == null) {
            return false;
        }

        if (mTickets.size() < 1) {
            return false;
        }

        if (hasBranch0() == false) {
            return false;
        }

        for (int i =0; i < mTickets.size(); i++) {
            final Ticket ticket = mTickets.get(i);
            boolean isEnable    = ticket.isEnable();
            String traderId    = ticket.getTraderId();
            boolean isPiaCloack = ((traderId != null) ? traderId.equals("pia_cloak") : false);
            if (isEnable == false || isPiaCloack == false) {
                return false;
            }
        }
        return true;
    }

    public boolean isNeedPiaReturnButton() {
        return canPiaReturnTicket();
    }

    /**
     * Adds to the shared counter and shows the overlay while it is positive. Example: +1, +1, -1
     * keeps it shown at 1, and a further -1 hides it at 0.
     */
    void updateProcessCount(int updateNum) {
        boolean isVisible = mProcessCount.addAndGet(updateNum) > 0;
        setProgressOverlayVisible(isVisible);
    }

    /**
     * Replaces any running timer. The first call fixes the deadline one hour ahead and later calls
     * reuse it, so the hour counts from the first resume. Example: with a deadline of 10:00:00, a
     * resume at 09:59:57 is inside the 5000 ms buffer and alerts at once.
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

        if (System.currentTimeMillis() >= mExpireTime - EXPIRE_DURATION_BUFFER) {
            finishWithExpirationAlert();
        } else {
            mExpirationTimer = new Timer();
            mExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the alert is posted to the UI
                    // thread.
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

    private void stopClockTimer() {
        if (mClockTimer != null) {
            mClockTimer.cancel();
            mClockTimer = null;
        }
    }

    private void finishWithExpirationAlert() {
        // Closes the screen when the alert is dismissed.
        showAlert(R.string.alert_message_ticket_reload, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Returns the branch 0 ticket of the given page's order: ticket 0 for a plain order, otherwise
     * a table lookup by cid and order number. Null when nothing is found; inbound lookup errors
     * are printed and give null.
     */
    public Ticket getFirstTicket(int index) {
        final ViewTicket currentItem = mTickets.get(index);
        if (currentItem == null) {
            return null;
        }
        final int concertIndex = currentItem.mConcertIndex;
        if (!mConcerts.get(concertIndex).isConcertGroup() && mFacilityGroupTicketTypeId == null) {
            return getTicket(0);
        } else {
            List<Ticket> tickets = null;
            if(LanguageUltility.isJa()){
                tickets = new TicketTable()
                        .getByCidAndOrderNoAndBranchNo(
                                TicketApplication.getInstance().getApplicationContext(),
                                currentItem.getCId(),
                                currentItem.getOrderNo(), 0);
            }else{
                try {
                    tickets = new TicketInboundTable()
                            .getByCidAndOrderNoAndBranchNo(
                                    TicketApplication.getInstance().getApplicationContext(),
                                    currentItem.getCId(),
                                    currentItem.getOrderNo(), 0);
                }catch (Exception e) {
                e.printStackTrace();
                }
            }
            if (tickets != null && tickets.size() > 0) {
                return tickets.get(0);
            }
        }

        return null;
    }

    /**
     * Walks back from the position while the branch number is not 0, stopping at position 0.
     * Example: branches 0, 1, 2 and position 2 give 0.
     */
    private int getFirstTicketPosition(int position) {
        int current = position;
        while (true) {
            final int branch = mTickets.get(current).getBranchNo();
            if (current != 0 && branch != 0) {
                current--;
            } else {
                break;
            }
        }
        return current;
    }

    /**
     * Uses the current ticket's session id, or the branch 0 ticket's when it is empty; null when
     * there is no current ticket.
     */
    private String getDistributionSessionId() {
        Ticket ticket = this.getCurrentTicket();
        if (ticket == null) {
            return null;
        }
        String sessionId = ticket.getDistributionSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            ticket = this.getFirstTicket(mPager.getCurrentItem());
            if (ticket != null) {
                sessionId = ticket.getDistributionSessionId();
            }
        }
        return sessionId;
    }

    @Override
    public void setProgressOverlayVisible(boolean visible) {
        super.setProgressOverlayVisible(visible);
    }

    /**
     * Fetches stamp info for all page tickets. It asks to reload when there is no result, when a
     * retry is needed during the offline term, or when stamp data is still incomplete; otherwise
     * it finishes stamp setup. The loader is destroyed in every case, so the reload button starts
     * a fresh one.
     */
    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {

                @Override
                public Loader<StampInfoApiResult> onCreateLoader(int id, Bundle parameter) {
                    updateProcessCount(1);


                    final List<String> ticketIds = new ArrayList<>();
                    for (Ticket ticket : mTickets) {
                        ticketIds.add(ticket.getItemId());
                    }
                    return new StampInfoApiLoader(TicketActivity.this, ticketIds);
                }

                @Override
                public void onLoadFinished(Loader<StampInfoApiResult> loader,
                        StampInfoApiResult result) {
                    boolean isOfflineTerm = false;
                    for (Concert concertCheck : mConcerts) {
                        for (Ticket ticketCheck : mTickets) {
                            if (concertCheck.canShowOfflineNow(ticketCheck)) {
                                isOfflineTerm = true;
                                break;
                            }
                        }
                    }

                    // checkEachTicketNotHasStamps reads the tables again, so stamps saved by this
                    // load count.
                    if (result == null || (result.needRetry() && isOfflineTerm) || checkEachTicketNotHasStamps()) {
                        showConfirm(R.string.confirm_message_ticket_information,
                                R.string.dialog_button_reload, R.string.dialog_button_back,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            getSupportLoaderManager().initLoader(
                                                    LOADER_ID_STAMPINFO_API, null,
                                                    mStampInfoLoaderCallbacks);
                                        } else {
                                            finish();
                                        }
                                    }
                                });

                    } else {
                        onFinishInitStamp();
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
     * Face picture status load without an id; when it finishes the condition is checked again.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {

                @Override
                public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle parameter) {
                    updateProcessCount(1);
                    return new FacePictureLoader(TicketActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<FacePictureApiResult> loader,
                        FacePictureApiResult result) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(loader.getId());
                    checkFacePictureCondition();
                }

                @Override
                public void onLoaderReset(Loader<FacePictureApiResult> loader) {
                    updateProcessCount(-1);
                }
            };

    /**
     * Same, for the tour's face picture id; with no id in the bundle no loader is made, though the
     * counter has already gone up.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {

                @Override
                public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle parameter) {
                    updateProcessCount(1);
                    if (parameter != null && parameter.containsKey(ARG_FACE_PICTURE_ID)) {
                        String facePictureId = parameter.getString(ARG_FACE_PICTURE_ID);
                        return new FacePictureLoader(TicketActivity.this, facePictureId);
                    }
                    return null;
                }

                @Override
                public void onLoadFinished(Loader<FacePictureApiResult> loader,
                        FacePictureApiResult result) {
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
     * Shared by cancel and return of a distribution. Success sets the force reload flag, returns
     * 258 and closes; a null result or a failure shows either the network message or the server
     * message. The counter is lowered in the finally block in every case.
     */
    private LoaderManager.LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<BaseApiResult>() {

                @Override
                public Loader<BaseApiResult> onCreateLoader(int id, Bundle parameter) {
                    updateProcessCount(1);
                    if (mLoaderArgCancelDistibute.equals(parameter)) {
                        return new CancelDistributeApiLoader(TicketActivity.this,
                                getDistributionSessionId());
                    }

                    return new ReturnDistributeApiLoader(TicketActivity.this,
                            getCurrentTicket().getItemId());
                }

                @Override
                public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
                    getSupportLoaderManager().destroyLoader(loader.getId());

                    try {
                        if (result == null) {
                            showAlert(R.string.alert_message_network_error, null);
                        } else if (!result.getStatus()) {
                            String errorMessage = result.getMessage();
                            if (TextUtils.isEmpty(errorMessage)) {
                                showAlert(R.string.alert_message_network_error,
                                        null);
                            } else {
                                showAlert(errorMessage, null);
                            }
                        } else {
                            showDialog(R.string.confirm_title_returned,
                                    R.string.confirm_message_returned, R.string.dialog_button_ok, 0,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferenceHelper.setRequiredForceReload(
                                                    TicketActivity.this, true);
                                            Intent shareCancelIntent = new Intent();
                                            shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
                                            setResult(258, shareCancelIntent);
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
     * Cancels sharing for the current order and branch number. Code 200 shows a notice whose close
     * button returns 258 and closes, other codes show the server message, and a null result shows
     * nothing.
     */
    private LoaderManager.LoaderCallbacks<shareCancelApiResult> mShareCancelApiLoader =
            new LoaderManager.LoaderCallbacks<shareCancelApiResult>() {

                @Override
                public Loader<shareCancelApiResult> onCreateLoader(int id, Bundle args) {
                    updateProcessCount(1);
                    return new shareCancelApiLoader(TicketActivity.this, getCurrentTicket().getOrderNo(), getCurrentTicket().getBranchNo());
                }

                @Override
                public void onLoadFinished(Loader<shareCancelApiResult> loader, shareCancelApiResult data) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(loader.getId());
                    if (data != null) {
                        if (data.getCode() == 200) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(TicketActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                            alertDialog.setTitle(R.string.dialog_title_confirm);
                            alertDialog.setMessage(R.string.share_cancel_message);
                            alertDialog.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Intent shareCancelIntent = new Intent();
                                    shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
                                    setResult(258, shareCancelIntent);
                                    finish();
                                }
                            });
                            alertDialog.show();
                        } else {
                            showAlert(data.getMessage(), null);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<shareCancelApiResult> loader) {
                    updateProcessCount(-1);
                }
            };

    /**
     * Sends the passcode and requested mirror state for the current order and branch. On code 200,
     * for each returned item whose branch number matches some page ticket, updates the mirror
     * status of the base-table row with the returned ticket id.
     */
    private LoaderManager.LoaderCallbacks<MirrorStateChangeApiResult> mMirrorStateChangeApiLoader =
            new LoaderManager.LoaderCallbacks<MirrorStateChangeApiResult>() {

                @Override
                public Loader<MirrorStateChangeApiResult> onCreateLoader(int id, Bundle args) {
                    updateProcessCount(1);
                    return new MirrorStateChangeApiLoader(TicketActivity.this, PreferenceHelper.getUuid(TicketActivity.this), args.getString(ARG_MIRROR_PASSCODE), getCurrentTicket().getOrderNo(), getCurrentTicket().getBranchNo(), args.getBoolean(ARG_MIRROR_STATE_CHANGE, false));
                }

                @Override
                public void onLoadFinished(Loader<MirrorStateChangeApiResult> loader, MirrorStateChangeApiResult data) {
                    updateProcessCount(-1);
                    getSupportLoaderManager().destroyLoader(loader.getId());
                    if (data != null) {
                        if (data.getCode() == 200) {
                            List<MirrorStateChangeResultBody> list = data.getList();
                            for (int i = 0; i < list.size(); i++) {
                                for (int j = 0; j < mTickets.size(); j++) {
                                    if (list.get(i).getBranhNo() == mTickets.get(j).getBranchNo()) {
                                        final TicketTable ticketTable = new TicketTable();
                                        Ticket ticket = ticketTable.getByItemId(TicketActivity.this, list.get(i).getTkId());
                                        ticketTable.updateMirrorStatus(TicketActivity.this, ticket, list.get(i).getMirrorStatus());
                                        break;
                                    }
                                }
                            }
                        } else {
                            showAlert(data.getMessage(), null);
                        }
                    }
                }


                @Override
                public void onLoaderReset(Loader<MirrorStateChangeApiResult> loader) {
                    updateProcessCount(-1);
                }
            };

    /**
     * Returns the current ticket; the result is handled like the distribution callbacks, but with
     * its own success text.
     */
    private LoaderManager.LoaderCallbacks<BaseApiResult> mReturnTicketLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<BaseApiResult>() {

                @Override
                public Loader<BaseApiResult> onCreateLoader(int id, Bundle parameter) {
                    updateProcessCount(1);
                    return new ReturnTicketApiLoader(TicketActivity.this,
                            getCurrentTicket().getItemId());
                }

                @Override
                public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
                    getSupportLoaderManager().destroyLoader(loader.getId());

                    try {
                        if (result == null) {
                            showAlert(R.string.alert_message_network_error, null);
                        } else if (!result.getStatus()) {
                            String errorMessage = result.getMessage();
                            if (TextUtils.isEmpty(errorMessage)) {
                                showAlert(R.string.alert_message_network_error,
                                        null);
                            } else {
                                showAlert(errorMessage, null);
                            }
                        } else {
                            showDialog(R.string.confirm_title_pia_return_ticket_succeeded,
                                    R.string.confirm_message_pia_return_ticket_succeeded, R.string.dialog_button_ok, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferenceHelper.setRequiredForceReload(
                                                    TicketActivity.this, true);
                                            Intent shareCancelIntent = new Intent();
                                            shareCancelIntent.putExtra("SHARE_CLOSE", "share_close");
                                            setResult(258, shareCancelIntent);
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
     * Requests contents, narrowed to the tour list in the bundle when one is given. In contents
     * API mode 2 it also starts ContentsApiService and asks for everything. When finished it saves
     * the notice text and the contents, and always rebuilds through reset_QRTicket.
     */
    private LoaderManager.LoaderCallbacks<ContentsApiResult> mContentAPICallbacks =
            new LoaderManager.LoaderCallbacks<ContentsApiResult>() {

                // Tours of the current request, reset in onCreateLoader and passed on to
                // saveContents.
                private List<String> mTourIds;
                private int mTourOffset;

                @Override
                public Loader<ContentsApiResult> onCreateLoader(int id, Bundle parameter) {
                    updateProcessCount(1);
                    mTourIds = null;
                    mTourOffset = 0;
                    if (parameter != null) {
                        mTourIds = parameter.getStringArrayList(ARG_TOUR_LIST);
                        mTourOffset = parameter.getInt(ARG_TOUR_OFFSET);
                    }
                    if (PreferenceHelper.getContentsApiMode(TicketActivity.this) == 2) {
                        Intent serviceIntent = new Intent(TicketActivity.this, ContentsApiService.class);
                        startService(serviceIntent);
                        return new ContentsApiLoader(TicketActivity.this, false);
                    }
                    if (mTourIds != null && 1 <= mTourIds.size()) {
                        return new ContentsApiLoader(TicketActivity.this, false, mTourIds);
                    }
                    return new ContentsApiLoader(TicketActivity.this, false);
                }

                @Override
                public void onLoadFinished(Loader<ContentsApiResult> loader, ContentsApiResult result) {
                    try {
                        // Code 901 with a message stores that message as notice text; any other
                        // result clears it first.
                        if (result != null && result.getCode() == 901 && result.getMessage() != null) {
                            PreferenceHelper.saveNoticeText(TicketActivity.this, result.getMessage());
                        } else {
                            PreferenceHelper.saveNoticeText(TicketActivity.this, "");
                        }
                        // A null or logout result saves nothing, but the finally block still runs.
                        if (result == null || result.needLogout()) {
                            return;
                        }
                        // A failed result with a message replaces the notice text and skips the
                        // save.
                        if (!result.getStatus() && result.getMessage() != null) {
                            PreferenceHelper.saveNoticeText(TicketActivity.this, result.getMessage());
                            return;
                        }
                        // Uses up the application-wide first request flag, so only the first
                        // contents result can save the tour list.
                        final boolean isFirstRequest = TicketApplication.mIsFirstRequest;
                        TicketApplication.mIsFirstRequest = false;
                        onContentsReceived(result, mTourIds, isFirstRequest);
                    } finally {
                        updateProcessCount(-1);
                        getLoaderManager().destroyLoader(loader.getId());
                        reset_QRTicket();
                    }
                }

                @Override
                public void onLoaderReset(Loader<ContentsApiResult> loader) {
                }
            };

    /**
     * Base for use-ticket loader callbacks. In synchronous mode the overlay is shown and hidden
     * directly, not through the counter, and subclasses get only the result string.
     */
    private abstract class UseTicketLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {

        private boolean mSynchronous = true;

        UseTicketLoaderCallbacks(boolean createSynchronous) {
            mSynchronous = createSynchronous;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle parameter) {
            if (mSynchronous) {
                setProgressOverlayVisible(true);
            }

            return new TicketUseApiLoader(TicketActivity.this);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String result) {

            if (mSynchronous) {
                setProgressOverlayVisible(false);
            }

            onLoadFinished(result);
        }

        abstract void onLoadFinished(String result);

    }

    @Override
    public void dropLoginInformation() {
        super.dropLoginInformation();
    }

    /**
     * Saves the current brightness and mode the first time only, then switches to manual mode at
     * 255, the top of the setting's range. Each setting call has its own try, so a failure in one
     * does not stop the others.
     */
    private void setMaxbrightness(){
        if (originalBrightness == null) {
            try {
                originalBrightness = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            }catch (Exception e){

            }
        }
        if (originalBrightnessMode == null) {
            try {
                originalBrightnessMode = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE);
            }catch (Exception e){

            }
        }

        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }catch (Exception e) {

        }
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        }catch (Exception e) {

        }
    }

    /**
     * Writes back the saved values and clears them, so the next setMaxbrightness saves fresh ones.
     */
    private void restoreBrightness(){
        if (originalBrightness != null) {
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            }catch (Exception e) {

            }
                originalBrightness = null;
        }
        if (originalBrightnessMode != null) {
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, originalBrightnessMode);
            }catch(Exception e) {

            }
                originalBrightnessMode = null;
        }
    }

    /**
     * Reads the face picture status code and message, from per-tour preferences when the tour has
     * a face picture id, otherwise from global ones. Code 200 ends the check. Other codes show an
     * alert at most once per order number and code and set the page message, and the finally block
     * marks the concert read in both tables.
     */
    private void checkFacePictureCondition() {

        String tourFacePictureId = getTour().getFacePictureId();
        int code;
        String message;

        if (TextUtils.isEmpty(tourFacePictureId)) {
            code = PreferenceHelper.getFacePictureStatus(this);
            message = PreferenceHelper.getFacePictureApiResultMessage(this);
        } else {
            code = FacePicturePreferenceHelper.getFacePictureStatusById(this, tourFacePictureId);
            message = FacePicturePreferenceHelper.getFacePictureApiResultMessageById(this, tourFacePictureId);
        }

        Ticket ticket = getCurrentTicket();
        // The overlay is raised here and lowered in finally under the same test; new stamp tickets
        // skip both.
        if (!isNewStampTicket(mPager.getCurrentItem())) {
            updateProcessCount(1);
        }
        try {
            if (code == 200) {
                facePictureConditionDidCheck();
                return;
            }
            // Codes 851 and 853 and unknown codes are not recorded, so their alerts come back each
            // time; other codes are recorded after their alert.
            if (!ReadFacePictureAlertPreferenceHelper.getFacePictureAlertShown(this, ticket.getOrderNo(), code)) {
                boolean didntShow = false;
                switch (code) {
                    case 804:
                        showNotLoginAlert();
                        break;
                    case 851:
                    case 853:
                        showNotRegisteredAlert(message);
                        didntShow = true;
                        break;
                    case 852:
                        showProcessingAlert(message);
                        break;
                    case 854:
                    case 857:
                        facePictureConditionDidCheck();
                        // Codes 854 and 857 mark the check done and alert only on a first access.
                        if (mIsFirstAccess) {
                            showRequiredAlert(message);
                        }
                        break;
                    case 855:
                        showCheckStatusAlert(message);
                        break;
                    case 856:
                        showProcessingAlert(message);
                        break;
                    default:
                        showNoFacePictureAlert();
                        didntShow = true;
                        break;
                }
                if (!didntShow) {
                    ReadFacePictureAlertPreferenceHelper.setFacePictureAlertShown(
                            this, ticket.getOrderNo(), code);
                }
            }


            // Page messages by code: 852 and 856 keep the default Japanese text and unknown codes
            // clear it.
            String jaMessage = "表示までしばらくお待ちください";
            String emtgMessage = "";
            switch (code) {
                case 854:
                    jaMessage = "EMTGカードをご提示ください";
                    emtgMessage = getString(R.string.ticket_page_label_face_require_card);
                    break;
                case 851:
                    jaMessage = "顔写真をご登録ください";
                    emtgMessage = getString(R.string.ticket_page_label_face_not_registered);
                    break;
                case 853:
                    jaMessage = "再度顔写真の登録が必要です";
                    emtgMessage = getString(R.string.ticket_page_label_face_ng);
                    break;
                case 852:
                    emtgMessage = getString(R.string.ticket_page_label_face_under_concerning);
                    break;
                case 856:
                    emtgMessage = getString(R.string.ticket_page_label_face_wait);
                    break;
                case 855:
                    jaMessage = "ご入場時に申込者確認が必要です";
                    emtgMessage = getString(R.string.ticket_page_label_face_check);
                    break;
                case 857:
                    jaMessage = "身分証明書をご提示ください";
                    emtgMessage = getString(R.string.ticket_page_label_face_require_id);
                    break;
                default:
                    jaMessage = "";
                    break;
            }

            facePictureConditionDidCheck();
            TicketPageFragment currentPage = getCurrentPage();
            if (currentPage != null) {
                currentPage.setFacePictureMessage(emtgMessage);
            }
            mEmtgMessage = emtgMessage;
            mJaEmtgMessage = jaMessage;
        } finally {
            // Runs even after the early return for code 200.
            final ConcertTable concertTable = new ConcertTable();
            final ConcertInboundTable concertInboundTable = new ConcertInboundTable();
            concertTable.updateReadFlag(this, concertTable.getByItemId(this, ticket.getCId()));
            try {
                // An inbound update error is printed and ignored.
                concertInboundTable.updateReadFlag(this, concertInboundTable.getByItemId(this, ticket.getCId()));
            }catch (Exception e){
                e.printStackTrace();
            }
            if (!isNewStampTicket(mPager.getCurrentItem())) {
                updateProcessCount(-1);
            }
        }
    }

    /**
     * Retry reloads the face picture status when online, with or without the tour's id; offline it
     * offers the app settings page; back closes the screen.
     */
    private void showNoFacePictureAlert() {
        showDialog(R.string.dialog_title_reload, R.string.dialog_message_reload,
                R.string.dialog_button_reload, R.string.dialog_button_back,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (!SystemInfo.isConnectInternet(getApplicationContext())) {
                                showDialog(R.string.dialog_title_error, R.string.ticket_network_error,
                                        R.string.dialog_button_app_settings_open, R.string.dialog_button_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    String pkgName = "package:" + getPackageName();
                                                    Intent i = new Intent(
                                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                            Uri.parse(pkgName));
                                                    startActivity(i);
                                                }
                                            }
                                        });
                            } else {
                                String tourFacePictureId = getTour().getFacePictureId();
                                if (TextUtils.isEmpty(tourFacePictureId)) {
                                    getSupportLoaderManager().restartLoader(LOADER_ID_FACE_PICTURE, null,
                                            mFacePictureLoaderCallbacks);
                                } else {
                                    Bundle args = new Bundle();
                                    args.putString(ARG_FACE_PICTURE_ID, tourFacePictureId);
                                    getSupportLoaderManager().restartLoader(LOADER_ID_FACE_PICTURE, args,
                                            mFacePictureWithIdLoaderCallbacks);
                                }
                            }
                        } else {
                            finish();
                        }
                    }
                });
    }

    private void showRequiredAlert(String message){
        showAlert(message, null);
    }

    private void showProcessingAlert(String message) {
        showAlert(message, null);
    }

    private void showCheckStatusAlert(String message) {
        showAlert(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DefaultWebActivity.start(TicketActivity.this,
                            TicketApplication.getStringResource(R.string.url_mypage_home));
                }
            }
        });
    }

    /**
     * An application-wide flag keeps a second logout dialog from showing; login information is
     * dropped whether or not the dialog shows.
     */
    private void showNotLoginAlert() {
        if (!TicketApplication.mLoggedOutDialogShowing) {
            // Show logout dialog.
            TicketApplication.mLoggedOutDialogShowing = true;
            showAlert(R.string.dialog_message_loggedout,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int which) {
                            TicketApplication.mLoggedOutDialogShowing = false;
                            startActivity(new Intent(TicketActivity.this, LoginActivity.class));
                            finish();
                        }
                    });

        }
        dropLoginInformation();
    }

    /**
     * Opens the upload page with the stored id appended when the user chooses to register.
     */
    private void showNotRegisteredAlert(String message) {
        final String emtgId =  PreferenceHelper.getShowEmtgId(getApplicationContext());
        showDialog(R.string.dialog_title_confirm, message,
                R.string.dialog_button_registor_picture, R.string.dialog_button_after,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startBrowser(getString(R.string.link_face_upload) + emtgId, false);
                        }
                    }
                });
    }
    /**
     * Stores, per key, the last face picture code whose alert was shown; the caller passes the
     * order number as the key. A stored code equal to the given one means shown, and the default
     * -1 means none. Example: stored 852 with new code 855 gives false, so the alert shows and 855
     * replaces it.
     */
    public static class ReadFacePictureAlertPreferenceHelper {
        private static final String PREFERENCES_SUFFIX = ".preferences.read_facepicture_alert";

        /**
         * Clears every stored code at once.
         */
        public static void drop(Context context) {
            getPreferences(context).edit().clear().commit();
        }

        private static void setFacePictureAlertShown(Context context, String ticketTypeId, int code) {
            getPreferences(context).edit()
                    .putInt(ticketTypeId, code)
                    .apply();
        }

        private static boolean getFacePictureAlertShown(Context context, String ticketTypeId, int code) {
            return code == getPreferences(context).getInt(ticketTypeId, -1);
        }

        /**
         * Preference file named after the package plus a fixed suffix, private to this app.
         */
        private static SharedPreferences getPreferences(Context context) {
            return context.getSharedPreferences(
                    context.getPackageName() + PREFERENCES_SUFFIX,
                    Context.MODE_PRIVATE);
        }
    }

    @Override
    public void onImageButtonClick(View v) {
        // Runs the back action after the base handler.
        super.onImageButtonClick(v);
        onBackPressed();
    }

    @Override
    public void onDialogClose() {
        TicketPageFragment currentPage = getCurrentPage();
        if (currentPage != null && currentPage.isStampAvailable()) {
            if (!LanguageUltility.isJa()) {
                currentPage.resetView();
            }
        }
    }


    /**
     * Page count follows mTickets, and getItem reuses cached fragments by position; the rebuild
     * paths install a new adapter through setupPages after replacing the list.
     */
    private class TicketPagerAdapter extends FragmentPagerAdapter {

        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment)super.instantiateItem(container, position);
            mPageTags.put(position, page.getTag());
            return page;
        }

        @Override
        public Fragment getItem(int position) {
            if (!mTicketPages.containsKey(position)) {
                mTicketPages.put(position, TicketPageFragment.newInstance(position));
            }
            return mTicketPages.get(position);
        }

        @Override
        public int getCount() {
            return mTickets.size();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View statusBarMargin = findViewById(R.id.status_bar_margin_area);
        LinearLayout.LayoutParams statusBarMarginParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                mStatusBarHeight);
        statusBarMargin.setLayoutParams(statusBarMarginParams);
    }

    /**
     * Starts mirror sharing of the current ticket with mTour, which is null in the facility path.
     */
    public void startMirror() {
        startMirrorShare(getCurrentTicket(), mTour);
    }

    /**
     * restartLoader replaces any mirror request that is still running.
     */
    public void startMirrorRequest(String passcode, boolean mirror) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_MIRROR_PASSCODE, passcode);
        bundle.putBoolean(ARG_MIRROR_STATE_CHANGE, mirror);
        getSupportLoaderManager().restartLoader(ARG_MIRROR_STATE_CHANGE_ID, bundle, mMirrorStateChangeApiLoader);
    }

    /**
     * The re-display control runs the new ticket check again.
     */
    public void enterReDisplay(){
        checkNewStamp();
    }

    /**
     * Confirming cancels the share through mShareCancelApiLoader; the close button does nothing.
     */
    public void shareCancel(View view) {
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        showConfirm(R.string.confirm_message_cancel_distribution, R.string.ticket_distibutings_cancel,
                R.string.push_dialog_button_close2, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getSupportLoaderManager().restartLoader(LOADER_ID_SHARE_CANCEL_API, null, mShareCancelApiLoader);
                        }
                    }
                });
    }

    @Override
    protected boolean isAndroidBackButtonEnable() {
        return true;
    }

    /**
     * True when any page ticket has branch number 0.
     */
    private boolean hasBranch0() {
        for (int i = 0; i < mTickets.size(); i++) {
            if (mTickets.get(i).getBranchNo() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    /**
     * Uses the first concert and ticket. Before the offline start (both in epoch seconds), when
     * vaccination is required and the stored vaccine status is not 2, shows a dialog that cannot
     * be cancelled. Its later button closes it through onDialogClose, and its register button
     * opens the page in the browser and leaves the dialog open.
     */
    public void showVaccineRegisterDialog(){
        final Concert conc = mConcerts.get(0);
        final Ticket ticket = mTickets.get(0);

        long now = System.currentTimeMillis() / 1000;
        long offlineStart = conc.getOfflineStart(ticket);
        boolean requireVaccination = conc.getRequireVaccination();
        if (now < offlineStart && requireVaccination
                && PreferenceHelper.getVaccineStatus(getApplicationContext())
                           != 2) {

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.view_vaccine_register_dialog, null);
            final AlertDialog.Builder alert
                    = new AlertDialog.Builder(TicketActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setView(view);
            alert.setCancelable(false);
            alert.create();

            final AlertDialog alDialog = alert.show();
            ImageButton afterwardsBtn = (ImageButton)view.findViewById(R.id.afterwards_btn);
            ImageButton vaccineRegister = (ImageButton)view.findViewById(R.id.vaccine_register);
            afterwardsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogClose();
                    alDialog.dismiss();
                }
            });
            vaccineRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBrowser(getString(R.string.url_mypage_home), false);
                }
            });
        }
    }
}
