/*
 * Shows the tickets of one order, or every ticket listed under a facility group ticket type, as a
 * list with a header and a footer of actions. onCreate reads concerts, the tour and tickets from
 * local tables. It uses the plain tables for Japanese and the inbound tables otherwise, keeping
 * the plain rows in the mOriginal lists, and each ViewTicket carries its index into mConcerts.
 * sortTickets must run before setContentView and bindData, because applyTicketData reads
 * mRootTicket and mRootPosition and the adapter takes the sorted list. Loader callbacks and
 * delayed handlers share mProcessCount through updateProcessCount, which keeps the progress
 * overlay up while the count is above zero.
 */
package jp.quatedor.ticket.activity.smartticket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.sns.LineShareIntentHelper;
import com.ixvabex.bootstrap.sns.MailShareIntentHelper;
import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.gatepass.GatepassActivity;
import jp.quatedor.ticket.activity.ticket.PasscodeDialogFragment;
import jp.quatedor.ticket.activity.ticket.QRShareActivity;
import jp.quatedor.ticket.activity.vaccine.VaccineLockActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.activity.web.DistributionActivity;
import jp.quatedor.ticket.activity.web.PrivilegeActivity;
import jp.quatedor.ticket.activity.web.TicketDetailActivity;
import jp.quatedor.ticket.activity.web.TradeActivity;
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
import jp.quatedor.ticket.file.TicketImageManager;
import jp.quatedor.ticket.loader.CancelDistributeApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.loader.ReturnDistributeApiLoader;
import jp.quatedor.ticket.loader.ReturnTicketApiLoader;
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
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Implements both passcode listeners so PasscodeDialogFragment reports back here: onPasscodeInput
 * receives the code together with the stamp or cancel choice that onAuthButtonClick made when it
 * opened the dialog.
 */
public class SmartTicketActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener, PasscodeDialogFragment.DialogListener {
    /**
     * These key strings serve as intent extras in the start methods, as saved-state keys in
     * onSaveInstanceState and as lookup keys in onCreate, so a recreated activity reads the same
     * names it was launched with. ARG_FACE_PICTURE_ID is instead read from loader args.
     */
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID";
    private static final String ARG_FACE_PICTURE_ID = "ARG_FACE_PICTURE_ID";
    /**
     * Each id names one LoaderManager slot, so restartLoader with the same id replaces whatever
     * load is still running there. onPause destroys the use ticket, face picture and stamp info
     * slots.
     */
    static final int LOADER_ID_USE_TICKET = 4097;
    /**
     * Shared by the cancel and the return distribution actions. mCancelDistributionLoaderCallbacks
     * tells them apart by which args bundle it receives.
     */
    private static final int LOADER_ID_CANCEL_DISTRIBUTION = 4099;
    private static final int LOADER_ID_FACE_PICTURE = 4100;
    private static final int LOADER_ID_STAMPINFO_API = 4101;
    private static final int LOADER_ID_SENDLOGS = 4102;
    private static final int LOADER_ID_PIA_RETURN_TICKET = 4105;
    /**
     * Used for the header calendar, so the concert date and weekday do not shift with the device
     * time zone.
     */
    private static final TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    private static final long EXPIRE_DURATION = 60 * 60 * 1000;  // 60分
    private static final long EXPIRE_DURATION_BUFFER = 5 * 1000;  // 5秒
    /**
     * Both sentinels sit at the top of the long range, so onCreate's currentTimeMillis >=
     * mExpireTime test never passes for them. READY means no decision has been made yet. DISABLED
     * is set when every concert and ticket pair can be shown offline.
     */
    private static final long EXPIRATION_DISABLED = Long.MAX_VALUE;
    private static final long EXPIRATION_READY = Long.MAX_VALUE - 1;
    private static final int CLOCK_UPDATE_PERIOD = 10;
    private static final int CLOCK_DISPLAY_LETTER_NUM = 11;
    private static final int SEC_TO_MILLIS = 1000;
    /**
     * The static block builds the formatter once and sets its zone, so it prints hours, minutes,
     * seconds and milliseconds in the Japan zone whatever zone the device uses.
     */
    private static final SimpleDateFormat CLOCK_FORMAT;
    static {
        CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
        CLOCK_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so
     * slot 0 is padding. Example: a Wednesday gives 4, which maps to 水.
     */
    private String[] JAPANESE_DAY_OF_WEEK1 = new String[] { "", "日", "月", "火", "水", "木", "金", "土" };

    private View mHeaderView;
    private View mAuthButton, mFooter;
    private ImageButton mPrivilege;
    private ImageButton mDistribute;
    private ImageButton mFriendTicketGroupTransfer;
    private ImageButton mReturnTicket;
    private ImageButton mTradeTicket;
    private ImageButton mPiaReturnTicket;
    private LinearLayout mHeaderContainer;
    private ImageView mTicketBackground;
    private ListView mListView;
    private SmartTicketAdapter mAdapter;

    /**
     * These are the display data in the current language. On the facility group path mTour stays
     * null, and getTour then looks the tour up from the first ticket's concert.
     */
    private Tour mTour;
    private List<Concert> mConcerts;
    private List<ViewTicket> mTickets;

    /**
     * Plain-table copies, filled only when the language is not Japanese. They are built in
     * parallel with the display lists and use the same concert indexes.
     */
    private Tour mOriginalTour;
    private List<Concert> mOriginalConcert;
    private List<ViewTicket> mOriginalTickets;

    private String mOrderNo;
    private String mFacilityGroupTicketTypeId;
    private Timer mExpirationTimer;
    private Timer mClockTimer;
    /**
     * These bundles are never filled here. They serve only as markers passed as loader args, so
     * onCreateLoader can tell which action started the shared distribution loader id by comparing
     * references.
     */
    private final Bundle mLoaderArgCancelDistibute = new Bundle();
    private final Bundle mLoaderArgReturnDistibute = new Bundle();
    private final Bundle mLoaderArgPiaReturnTicket = new Bundle();
    /**
     * Counts running background steps, and updateProcessCount shows the overlay while it is above
     * zero. onCreate creates it only after the tickets are read, so nothing may call
     * updateProcessCount before that point.
     */
    private AtomicInteger mProcessCount;

    private boolean mFirstShow;
    private boolean mStampInitialized;
    private boolean mIsShownTradingPrepalationConfirm;
    private boolean mIsNoneTicket = false;
    private boolean mIsTourApiUnfinished = false;
    /**
     * Holds the display type of the last TableB whose TableC list contains the requested item id.
     * It stays -1 when no entry matches.
     */
    private long mFacilityGroupDisplayType = -1;
    /**
     * Starts as READY. onCreate replaces it with the saved value on recreation, and sets it to
     * DISABLED when all tickets can be shown offline.
     */
    private long mExpireTime = EXPIRATION_READY;
    private List<Ticket> mCancelList;
    private SparseArray<String> mPageTags = new SparseArray<>();
    private Ticket mDistCancelTicket;
    private boolean mIsFirstAccess = false;
    private String mQRShareURL;
    private String mEmtgMessage = "";
    private String mJaEmtgMessage = "";
    /**
     * mRootTicket is the first ticket before sortTickets reorders the list, and mRootPosition is
     * its index afterwards. applyTicketData sets the footer buttons from this ticket.
     */
    private Ticket mRootTicket;
    private int mRootPosition;
    /**
     * Set by onActivityResult for request codes 261 and 264. It makes onResume reload all data,
     * and it keeps onFinishInitStamp from calling checkNewStamp.
     */
    private boolean isNewStampViewed = false;
    private boolean isButtonActionUp = false;
    /**
     * Makes the size check in onWindowFocusChanged run only once for the lifetime of the activity.
     */
    private boolean mChangeLayout = false;


    /**
     * Same as the five-argument form, with no facility group id, so the screen lists one order's
     * tickets.
     */
    public static void start(AbstractBaseActivity activity, long cid, String orderNo, int pagerIndex) {
        start(activity, cid, orderNo, pagerIndex, null);
    }

    /**
     * Returns without launching only when the facility group id is null and either the activity is
     * null or the order number is empty. With a facility group id the intent is built even when
     * the order number is empty. Request code 273 is passed so the caller can recognise the
     * result.
     */
    public static void start(AbstractBaseActivity activity, long cid, String orderNo, int pagerIndex, String facilityGroupTicketTypeId) {
        if((activity == null || TextUtils.isEmpty(orderNo)) && facilityGroupTicketTypeId == null) {
            return;
        }
        Intent intent = new Intent(activity, SmartTicketActivity.class);
        intent.putExtra(ARG_CONCERT_ID, cid);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, pagerIndex);
        // When the id is null the extra is left out, so onCreate's getStringExtra returns null and
        // takes the order path.
        if(facilityGroupTicketTypeId != null) {
            intent.putExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID, facilityGroupTicketTypeId);
        }
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.PUSHED, 273);
    }

    public static void start(AbstractBaseActivity activity, long cid, String orderNo) {
        start(activity, cid, orderNo, 0, null);
    }

    /**
     * Passes the TableC item id as the facility group id, so onCreate builds the list from the
     * tkid lists under the matching TableB instead of from the order. A null tableC falls back to
     * the order path.
     */
    public static void start(AbstractBaseActivity activity, long cid, String orderNo, TableC tableC) {
        start(activity, cid, orderNo, 0, tableC != null ? tableC.getItemId() : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stays true until the screen is built. The finally block finishes the activity whenever a
        // return leaves it true, so a missing login, an expired saved state, a missing order or a
        // missing concert all close the screen.
        boolean isFailedInitialize = true;
        try {
            super.onCreate(savedInstanceState);
            mQRShareURL = "";
            mFirstShow = false;


            if(!isLoggedIn()) {
                return;
            }

            long cid = -1;
            // Saved state takes priority over the intent. The saved expire time is kept so that a
            // recreated screen closes once that time has passed.
            if (savedInstanceState != null) {
                cid = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
                mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
                mFacilityGroupTicketTypeId = savedInstanceState.getString(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);

                if(System.currentTimeMillis() >= mExpireTime) {
                    // チケット情報失効時間を過ぎていたらSmartTicketActivityを終了する
                    return;
                }

            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    cid = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }
            }

            // Either an order number or a facility group id is needed. Without both, the return
            // reaches finally with the flag still true, and the activity finishes.
            if(TextUtils.isEmpty(mOrderNo) && mFacilityGroupTicketTypeId == null) return;

            mConcerts = new ArrayList<>();
            mOriginalConcert = new ArrayList<>();
            Concert concert;
            Concert originalConcert = null;
            // For Japanese the plain ConcertTable row is shown. Otherwise the inbound row is shown
            // and the plain row is kept in originalConcert for the mOriginal lists. Both lookups
            // use the record id cid.
            if (LanguageUltility.isJa()) {
                ConcertTable concertTable = new ConcertTable();
                concert = concertTable.get(this, cid);
            } else {
                ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                Concert tmpConcert = concertInboundTable.get(this, cid);
                concert = tmpConcert;

                ConcertTable concertTable = new ConcertTable();
                originalConcert = concertTable.get(this, cid);
            }

            // Facility group path. It walks every TableA, TableB and TableC and keeps the last
            // TableB that holds a TableC whose item id equals mFacilityGroupTicketTypeId, so when
            // duplicates exist the later match wins.
            if (mFacilityGroupTicketTypeId != null) {
                mTour = null;
                mTickets = new ArrayList<>();
                mOriginalTour = null;
                mOriginalTickets = new ArrayList<>();
                TableB tableB = null;
                TableATable tableATable = new TableATable();
                TableAInboundTable tableAInboundTable = new TableAInboundTable();
                TicketListTable ticketListTable= new TicketListTable();
                TicketListInboundTable ticketListInboundTable= new TicketListInboundTable();

                List<TableA> tableAList = null;
                if (LanguageUltility.isJa()) {
                    // Contents API mode 2 reads TicketListTable and any other mode reads
                    // TableATable. The inbound branch below makes the same choice between the
                    // inbound tables.
                    if (PreferenceHelper.getContentsApiMode(this) == 2) {
                        tableAList = ticketListTable.get(this);
                    } else {
                        tableAList = tableATable.get(this);
                    }
                    if (tableAList != null) {
                        for (TableA tableA : tableAList) {
                            List<TableB> tableBList = tableA.getTableBList();
                            for (TableB b : tableBList) {
                                for (TableC c : b.getTableCList()) {
                                    if (c.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                        mFacilityGroupDisplayType = b.getDisplayType();
                                        tableB = b;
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
                    if (tableAList != null) {
                        for (TableA tableA : tableAList) {
                            List<TableB> tableBList = tableA.getTableBList();
                            for (TableB b : tableBList) {
                                for (TableC c : b.getTableCList()) {
                                    if (c.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                        mFacilityGroupDisplayType = b.getDisplayType();
                                        tableB = b;
                                    }
                                }
                            }
                        }
                    }

                }

                TicketTable ticketTable = new TicketTable();
                TicketInboundTable ticketInboundTable = new TicketInboundTable();
                Ticket ticket;
                Ticket tmpOriginalTicket;
                // Starts at -1 so the first new concert id gets index 0. cidList and mConcerts
                // grow in step, so cidList.indexOf returns the same index as the concert's slot in
                // mConcerts. Example: tickets whose concert ids run X, Y, X get indexes 0, 1, 0.
                int offset = -1;
                List<String> cidList = new ArrayList<>();
                List<Integer> offsetList = new ArrayList<>();
                // A null TableB turns into an empty loop. mTickets then stays empty, and the
                // no-ticket screen below is shown.
                for (TableC tableC : tableB != null ? tableB.getTableCList() : new ArrayList<TableC>()) {
                    List<String> tkidList = tableC.getTkidList();
                    for (String tkid : tkidList) {
                        if (LanguageUltility.isJa()) {
                            // Japanese reads only the plain ticket. Other languages show the
                            // inbound row and also fetch the plain row for mOriginalTickets.
                            ticket = ticketTable.getByItemId(this, tkid);
                            tmpOriginalTicket = null;
                        } else {
                            ticket = ticketInboundTable.getByItemId(this, tkid);
                            tmpOriginalTicket = ticketTable.getByItemId(this, tkid);
                        }
                        if (ticket != null) {
                            String tmpCid  = ticket.getCId();
                            int concertIndex;
                            if (!cidList.contains(tmpCid)) {
                                Concert tmpConcert;
                                if (LanguageUltility.isJa()) {
                                    ConcertTable concertTable = new ConcertTable();
                                    tmpConcert = concertTable.getByItemId(this, tmpCid);
                                } else {
                                    ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                                    tmpConcert = concertInboundTable.getByItemId(this, tmpCid);
                                    ConcertTable concertTable = new ConcertTable();
                                    Concert tmpOriginalConcert = concertTable.getByItemId(this, tmpCid);
                                    mOriginalConcert.add(tmpOriginalConcert);
                                }
                                mConcerts.add(tmpConcert);
                                cidList.add(tmpCid);
                                offset++;
                                concertIndex = offset;
                            } else {
                                // 既出の公演は最初に追加した位置を使う
                                concertIndex = cidList.indexOf(tmpCid);
                            }
                            offsetList.add(concertIndex);
                            ViewTicket viewTicket = new ViewTicket(ticket, concertIndex);
                            mTickets.add(viewTicket);
                            // An original ticket is added only when its plain row exists, so
                            // mOriginalTickets can be shorter than mTickets.
                            if (!LanguageUltility.isJa() && tmpOriginalTicket != null) {
                                ViewTicket viewOriginalTicket = new ViewTicket(tmpOriginalTicket, concertIndex);
                                mOriginalTickets.add(viewOriginalTicket);
                            }
                        } else {
                            // グループのTicket情報が未取得の場合はフラグを立てて読み込みを中断する
                            mIsTourApiUnfinished = true;
                            // This break leaves only the current TableC's tkid loop, and later
                            // TableC entries are still read. onResume shows the alert for the flag
                            // set just above.
                            break;
                        }
                    }
                }
                // The counter is created before either exit below, because bindData and
                // checkNewStamp both call updateProcessCount.
                mProcessCount = new AtomicInteger(0);

                if(1 > mTickets.size()) {
                    // チケットが0の場合
                    mIsNoneTicket = true;
                    // A blank Concert and a blank ViewTicket are added so that code reading index
                    // 0 of mConcerts and mTickets still finds an element. sortTickets and bindData
                    // are skipped on this path, and clearing the flag keeps the empty screen open.
                    concert = new Concert();
                    mConcerts.add(concert);
                    ViewTicket viewTicket = new ViewTicket();
                    mTickets.add(viewTicket);

                    setContentViewForNoneTicket();
                    setupPagesForNoneTicket();
                    onFinishInitStamp();
                    isFailedInitialize = false;
                    return;
                }
                // チケットのソートを行う
                sortTickets();

                setContentView();
                setupPages();
                onFinishInitStamp();
                bindData();
                showVaccineRegisterDialog();
                isFailedInitialize = false;
            } else {
                // Order path. A missing concert row ends here, and finally then finishes the
                // activity.
                if (concert == null) return;
                String tmpCid = concert.getItemId();
                String tmpOrderNo = mOrderNo;

                if (LanguageUltility.isJa()) {
                    TourTable tourTable = new TourTable();
                    mTour = tourTable.getByItemId(this, concert.getTourId());
                } else {
                    TourInboundTable tourInboundTable = new TourInboundTable();
                    mTour = tourInboundTable.getByItemId(this, concert.getTourId());

                    TourTable tourTable = new TourTable();
                    mOriginalTour = tourTable.getByItemId(this, concert.getTourId());
                }

                TicketTable ticketTable = new TicketTable();
                TicketInboundTable ticketInboundTable = new TicketInboundTable();

                List<Ticket> tickets;
                List<Ticket> originalTickets = null;
                if (LanguageUltility.isJa()) {
                    // Reads every ticket that matches both the concert item id and the order
                    // number. On the inbound side, the plain rows go to originalTickets.
                    tickets = ticketTable.getByCidAndOrderNo(this, tmpCid, tmpOrderNo);
                } else {
                    tickets = ticketInboundTable.getByCidAndOrderNo(this, tmpCid, tmpOrderNo);
                    originalTickets = ticketTable.getByCidAndOrderNo(this, tmpCid, tmpOrderNo);
                }

                mTickets = new ArrayList<>();
                mOriginalTickets = new ArrayList<>();
                // isToday becomes true when any ticket of the primary order falls on today
                // according to Concert.isToday. Group members below are kept only when their own
                // answer matches this value, so today's tickets are never mixed with tickets of
                // other days.
                boolean isToday = false;
                for (Ticket ticket : tickets) {
                    ViewTicket viewTicket = new ViewTicket(ticket, 0);
                    mTickets.add(viewTicket);

                    if (concert.isToday(viewTicket)) isToday = true;
                }

                // The primary concert is added after its tickets got index 0, so it occupies slot
                // 0 of mConcerts.
                mConcerts.add(concert);

                if (!LanguageUltility.isJa() && originalTickets != null) {
                    for (Ticket ticket : originalTickets) {
                        ViewTicket viewTicket = new ViewTicket(ticket, 0);
                        mOriginalTickets.add(viewTicket);

                        if (concert.isToday(viewTicket)) isToday = true;
                    }

                    mOriginalConcert.add(originalConcert);
                }

                // The group list is JSON stored on the concert and is parsed with Gson. Each added
                // member gets the next index, starting at 1, which matches its position in
                // mConcerts because the primary concert holds slot 0.
                if (concert.isConcertGroup()) {
                    String json = concert.getConcertGroupListJsonString();
                    ConcertGroups concertGroups = new Gson().fromJson(json, ConcertGroups.class);
                    int offset = 1;
                    for (ConcertGroup concertGroup : concertGroups.getConcertGroupList()) {
                        if(concertGroup == null) {
                            continue;
                        }
                        String groupCid = concertGroup.getCid();
                        String groupOrderNo = concertGroup.getOrderNo();
                        // Skips an entry only when both its concert id and its order number match
                        // the primary order. Another order for the same concert is still added.
                        if (groupCid.equals(tmpCid)) {
                            if (!groupCid.equals(tmpCid) || groupOrderNo.equals(tmpOrderNo)) {
                                continue;
                            }
                        }
                        ConcertTable concertTable = new ConcertTable();
                        // This isToday check always uses the ConcertTable row, even when the
                        // inbound row concertEn is the one shown.
                        concert = concertTable.getByItemId(this, groupCid);

                        ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                        Concert concertEn = concertInboundTable.getByItemId(this, groupCid);

                        // tickets follows the display language, while originalTickets always reads
                        // the plain table.
                        tickets = LanguageUltility.isJa() ? ticketTable.getByCidAndOrderNo(this, groupCid, groupOrderNo) : ticketInboundTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                        originalTickets = ticketTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                        for (Ticket ticket : tickets) {
                            ViewTicket viewTicket = new ViewTicket(ticket, offset);
                            if (isToday == concert.isToday(viewTicket)) {
                                mTickets.add(viewTicket);
                            }
                        }


                        // A member concert takes a slot even when none of its tickets passes the
                        // isToday filter, which keeps later offsets in line with mConcerts.
                        mConcerts.add(LanguageUltility.isJa() ? concert : concertEn);

                        if (!LanguageUltility.isJa() && originalTickets != null && tickets != null) {
                            for (Ticket ticket : originalTickets) {
                                ViewTicket viewTicket = new ViewTicket(ticket, offset);
                                if (isToday == concert.isToday(viewTicket)) {
                                    mOriginalTickets.add(viewTicket);
                                }
                            }

                            // Mirrors index 0, which holds the plain originalConcert, by adding
                            // the plain ConcertTable row for this member.
                            mOriginalConcert.add(concert);
                        }

                        offset++;
                    }
                    // Orders tickets by concert id, then order number, then branch number. Ids and
                    // order numbers compare as strings, and a null on either side counts as equal
                    // at that level. Example: order numbers 10 and 9 sort with 10 first, because
                    // the character 1 is less than 9.
                    Collections.sort(mTickets, new Comparator<ViewTicket>() {
                        @Override
                        public int compare(ViewTicket o1, ViewTicket o2) {
                            int result = 0;
                            String cidFirst = o1.getCId();
                            String cidSecond = o2.getCId();
                            if (cidFirst != null && cidSecond != null) {
                                result = cidFirst.compareTo(cidSecond);
                            }
                            if (result == 0) {
                                String orderNoFirst = o1.getOrderNo();
                                String orderNoSecond = o2.getOrderNo();
                                if (orderNoFirst != null && orderNoSecond != null) {
                                    result = orderNoFirst.compareTo(orderNoSecond);
                                }
                                if (result == 0) {
                                    int branchNoFirst = o1.getBranchNo();
                                    int branchNoSecond = o2.getBranchNo();
                                    if (branchNoFirst > branchNoSecond) {
                                        result = 1;
                                    } else if (branchNoFirst < branchNoSecond) {
                                        result = -1;
                                    } else {
                                        result = 0;
                                    }
                                }
                            }
                            return result;
                        }
                    });
                    // mOriginalTickets was created just above, so this condition only depends on
                    // the language. Japanese leaves the list empty.
                    if (!LanguageUltility.isJa() && mOriginalTickets != null) {
                        Collections.sort(mOriginalTickets, new Comparator<ViewTicket>() {
                            @Override
                            public int compare(ViewTicket o1, ViewTicket o2) {
                                int result = 0;
                                String cidFirst = o1.getCId();
                                String cidSecond = o2.getCId();
                                if (cidFirst != null && cidSecond != null) {
                                    result = cidFirst.compareTo(cidSecond);
                                }
                                if (result == 0) {
                                    String orderNoFirst = o1.getOrderNo();
                                    String orderNoSecond = o2.getOrderNo();
                                    if (orderNoFirst != null && orderNoSecond != null) {
                                        result = orderNoFirst.compareTo(orderNoSecond);
                                    }
                                    if (result == 0) {
                                        int branchNoFirst = o1.getBranchNo();
                                        int branchNoSecond = o2.getBranchNo();
                                        if (branchNoFirst > branchNoSecond) {
                                            result = 1;
                                        } else if (branchNoFirst < branchNoSecond) {
                                            result = -1;
                                        } else {
                                            result = 0;
                                        }
                                    }
                                }
                                return result;
                            }
                        });
                    }
                }
            }

            // The facility group path leaves mTour null, so this block runs only for the order
            // path. That path ends in the else branch when the tour row or the tickets are
            // missing; the return keeps isFailedInitialize true, and finally finishes the
            // activity.
            if (mTour != null && mTickets != null && mTickets.size() >= 1) {
                mProcessCount = new AtomicInteger(0);

                Iterator<Concert> concertIterator = mConcerts.iterator();
                boolean isFirstAccess = false;
                while (concertIterator.hasNext()){
                    // Any concert that has not been read yet marks this visit as a first access.
                    if (!concertIterator.next().getIsRead()) {
                        isFirstAccess = true;
                        break;
                    }
                }
                mIsFirstAccess = isFirstAccess;

                boolean connectInternet = SystemInfo.isConnectInternet(this);

                // Each concert is tested against every ticket, not only the tickets that carry its
                // index. The break leaves only the inner loop, but once the flag is false it stays
                // false.
                boolean isOfflineAllShow = true;
                for (Concert offmineConcert : mConcerts
                ) {
                    for (Ticket offminetTicket : mTickets) {
                        if (!offmineConcert.canShowOfflineNow(offminetTicket)) {
                            isOfflineAllShow = false;
                            break;
                        }
                    }
                }
                // When every pair can be shown offline and no expire time was restored, expiry is
                // switched off. A restored time is kept as it is.
                if(isOfflineAllShow){
                    if(mExpireTime == EXPIRATION_READY){
                        mExpireTime = EXPIRATION_DISABLED;
                    }
                } else {
                    // Without a connection, and with some pair not showable offline, the screen is
                    // not built. The alert's button finishes the activity. The flag is cleared so
                    // finally does not close the activity before the user sees the alert.
                    if(!connectInternet) {
                    showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    isFailedInitialize = false;
                    return;
                }
                }
                sortTickets();

                setContentView();
                setupPages();
                onFinishInitStamp();

                bindData();
                showVaccineRegisterDialog();
                isFailedInitialize = false;
            }else{
                if(isFailedInitialize){
                    return;
                }
            }
        } finally {
            if(isFailedInitialize){
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendScreen(this, Analytics.Screen.TICKET);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag comes from onCreate, which found a group ticket id with no stored ticket row.
        // Dismissing the alert closes the screen.
        if (mIsTourApiUnfinished) {
            showAlert(R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // When the base activity reports a pending share, that share starts instead of the
        // expiration timer.
        if(isRequiredSharing()) {
            startShare();
        } else {
            startExpirationTimer();

            for (Concert concert : mConcerts) {
                for (ViewTicket ticket : mTickets) {
                    if (concert.isInImprintTerm(ticket)) {
                        break;
                    }
                }
            }
        }

        // onActivityResult stores a QR share URL, and it is opened here and then cleared so it
        // fires only once.
        if(!mQRShareURL.isEmpty()){
            QRShareActivity.start(this, mQRShareURL);
            mQRShareURL = "";
        }

        boolean isFailedInitialize = true;
        // Reload after returning from request codes 261 or 264. It repeats onCreate's loading but
        // reads only the intent, never saved state, and it skips the offline and connectivity
        // checks.
        if (isNewStampViewed) {

            try {
                if (!isLoggedIn()) {
                    return;
                }

                long cid = -1;
                Intent intent = getIntent();
                if (intent != null) {
                    cid = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }

                if(TextUtils.isEmpty(mOrderNo) && mFacilityGroupTicketTypeId == null) return;

                // New concert lists replace the old ones, so every index stored in the rebuilt
                // ViewTickets refers to these lists.
                mConcerts = new ArrayList<Concert>();
                mOriginalConcert = new ArrayList<Concert>();
                Concert concert;
                Concert originalConcert = null;
                if (LanguageUltility.isJa()) {
                    ConcertTable concertTable = new ConcertTable();
                    concert = concertTable.get(this, cid);
                } else {
                    ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                    Concert tmpConcert = concertInboundTable.get(this, cid);
                    concert = tmpConcert;

                    ConcertTable concertTable = new ConcertTable();
                    originalConcert = concertTable.get(this, cid);
                }

                // Same facility group matching as in onCreate: the last TableB whose TableC item
                // id matches wins, and it yields the tkid lists to read.
                if (mFacilityGroupTicketTypeId != null) {
                    mTour = null;
                    mTickets = new ArrayList<>();
                    mOriginalTour = null;
                    mOriginalTickets = new ArrayList<>();
                    TableB tableB = null;
                    TableATable tableATable = new TableATable();
                    TableAInboundTable tableAInboundTable = new TableAInboundTable();
                    TicketListTable ticketListTable= new TicketListTable();
                    TicketListInboundTable ticketListInboundTable= new TicketListInboundTable();

                    List<TableA> tableAList = null;
                    if (LanguageUltility.isJa()) {
                        if (PreferenceHelper.getContentsApiMode(this) == 2) {
                            tableAList = ticketListTable.get(this);
                        } else {
                            tableAList = tableATable.get(this);
                        }
                        if (tableAList != null) {
                            for (TableA tableA : tableAList) {
                                List<TableB> tableBList = tableA.getTableBList();
                                for (TableB b : tableBList) {
                                    for (TableC c : b.getTableCList()) {
                                        if (c.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                            mFacilityGroupDisplayType = b.getDisplayType();
                                            tableB = b;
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
                        if (tableAList != null) {
                            for (TableA tableA : tableAList) {
                                List<TableB> tableBList = tableA.getTableBList();
                                for (TableB b : tableBList) {
                                    for (TableC c : b.getTableCList()) {
                                        if (c.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                            mFacilityGroupDisplayType = b.getDisplayType();
                                            tableB = b;
                                        }
                                    }
                                }
                            }
                        }

                    }

                    TicketTable ticketTable = new TicketTable();
                    TicketInboundTable ticketInboundTable = new TicketInboundTable();
                    Ticket ticket;
                    Ticket tmpOriginalTicket;
                    int offset = -1;
                    List<String> cidList = new ArrayList<>();
                    List<Integer> offsetList = new ArrayList<>();
                    for (TableC tableC : tableB != null ? tableB.getTableCList() : new ArrayList<TableC>()) {
                        List<String> tkidList = tableC.getTkidList();
                        for (String tkid : tkidList) {
                            if (LanguageUltility.isJa()) {
                                ticket = ticketTable.getByItemId(this, tkid);
                                tmpOriginalTicket = null;
                            } else {
                                ticket = ticketInboundTable.getByItemId(this, tkid);
                                tmpOriginalTicket = ticketTable.getByItemId(this, tkid);
                            }
                            if (ticket != null) {
                                String tmpCid  = ticket.getCId();
                                int concertIndex;
                                if (!cidList.contains(tmpCid)) {
                                    if (LanguageUltility.isJa()) {
                                        ConcertTable concertTable = new ConcertTable();
                                        concert = concertTable.getByItemId(this, tmpCid);
                                    } else {
                                        ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                                        concert = concertInboundTable.getByItemId(this, tmpCid);
                                        ConcertTable concertTable = new ConcertTable();
                                        Concert tmpOriginalConcert = concertTable.getByItemId(this, tmpCid);
                                        mOriginalConcert.add(tmpOriginalConcert);
                                    }
                                    mConcerts.add(concert);
                                    cidList.add(tmpCid);
                                    offset++;
                                    concertIndex = offset;
                                } else {
                                    // 既出の公演は最初に追加した位置を使う
                                    concertIndex = cidList.indexOf(tmpCid);
                                }
                                offsetList.add(concertIndex);
                                ViewTicket viewTicket = new ViewTicket(ticket, concertIndex);
                                mTickets.add(viewTicket);
                                if (!LanguageUltility.isJa() && tmpOriginalTicket != null) {
                                    ViewTicket viewOriginalTicket = new ViewTicket(tmpOriginalTicket, concertIndex);
                                    mOriginalTickets.add(viewOriginalTicket);
                                }
                            } else {
                                // グループのTicket情報が未取得の場合はフラグを立てて読み込みを中断する
                                mIsTourApiUnfinished = true;
                                break;
                            }
                        }
                    }
                    mProcessCount = new AtomicInteger(0);

                    // A reload that finds no tickets switches to the single-ticket layout with a
                    // blank placeholder. Clearing the flag keeps the screen open.
                    if(1 > mTickets.size()) {
                        // チケットが0の場合
                        mIsNoneTicket = true;
                        concert = new Concert();
                        mConcerts.add(concert);
                        ViewTicket viewTicket = new ViewTicket();
                        mTickets.add(viewTicket);

                        setContentViewForNoneTicket();
                        setupPagesForNoneTicket();
                        isFailedInitialize = false;
                        return;
                    }
                    // チケットのソートを行う
                    sortTickets();
                    // Refreshes the existing adapter first. setContentView then inflates the
                    // layout again and creates a new adapter from the same sorted list.
                    mAdapter.refreshAdapter(mTickets);

                    mAdapter.notifyDataSetChanged();

                    setContentView();
                    setupPages();
                    onFinishInitStamp();
                    bindData();
                    isFailedInitialize = false;
                } else {
                    // Order reload. A missing concert returns with the flag still true, so finally
                    // finishes the activity.
                    if (concert == null) return;
                    String tmpCid = concert.getItemId();
                    String tmpOrderNo = mOrderNo;

                    if (LanguageUltility.isJa()) {
                        TourTable tourTable = new TourTable();
                        mTour = tourTable.getByItemId(this, concert.getTourId());
                    } else {
                        TourInboundTable tourInboundTable = new TourInboundTable();
                        mTour = tourInboundTable.getByItemId(this, concert.getTourId());

                        TourTable tourTable = new TourTable();
                        mOriginalTour = tourTable.getByItemId(this, concert.getTourId());
                    }

                    TicketTable ticketTable = new TicketTable();
                    TicketInboundTable ticketInboundTable = new TicketInboundTable();

                    List<Ticket> tickets;
                    List<Ticket> originalTickets = null;
                    if (LanguageUltility.isJa()) {
                        tickets = ticketTable.getByCidAndOrderNo(this, tmpCid, tmpOrderNo);
                    } else {
                        tickets = ticketInboundTable.getByCidAndOrderNo(this, tmpCid, tmpOrderNo);
                        originalTickets = ticketTable.getByCidAndOrderNo(this, tmpCid, tmpOrderNo);
                    }

                    mTickets = new ArrayList<ViewTicket>();
                    mOriginalTickets = new ArrayList<ViewTicket>();
                    boolean isToday = false;
                    for (Ticket ticket : tickets) {
                        ViewTicket viewTicket = new ViewTicket(ticket, 0);
                        mTickets.add(viewTicket);

                        if (concert.isToday(viewTicket)) isToday = true;
                    }

                    mConcerts.add(concert);

                    if (!LanguageUltility.isJa() && originalTickets != null) {
                        for (Ticket ticket : originalTickets) {
                            ViewTicket viewTicket = new ViewTicket(ticket, 0);
                            mOriginalTickets.add(viewTicket);

                            if (concert.isToday(viewTicket)) isToday = true;
                        }

                        mOriginalConcert.add(originalConcert);
                    }

                    // Same group expansion as onCreate: member tickets get offsets starting at 1
                    // and are kept only when their isToday answer matches the primary order.
                    if (concert.isConcertGroup()) {
                        String json = concert.getConcertGroupListJsonString();
                        ConcertGroups concertGroups = new Gson().fromJson(json, ConcertGroups.class);
                        int offset = 1;
                        for (ConcertGroup concertGroup : concertGroups.getConcertGroupList()) {
                            if(concertGroup == null) {
                                continue;
                            }
                            String groupCid = concertGroup.getCid();
                            String groupOrderNo = concertGroup.getOrderNo();
                            // Only the entry that repeats the primary concert id and order number
                            // is skipped.
                            if (groupCid.equals(tmpCid)) {
                                if (!groupCid.equals(tmpCid) || groupOrderNo.equals(tmpOrderNo)) {
                                    continue;
                                }
                            }
                            ConcertTable concertTable = new ConcertTable();

                            concert = concertTable.getByItemId(this, groupCid);

                            ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                            Concert concertEn = concertInboundTable.getByItemId(this, groupCid);

                            tickets = LanguageUltility.isJa() ? ticketTable.getByCidAndOrderNo(this, groupCid, groupOrderNo) : ticketInboundTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                            originalTickets = ticketTable.getByCidAndOrderNo(this, groupCid, groupOrderNo);
                            for (Ticket ticket : tickets) {
                                ViewTicket viewTicket = new ViewTicket(ticket, offset);
                                if (isToday == concert.isToday(viewTicket)) {
                                    mTickets.add(viewTicket);
                                }
                            }


                            mConcerts.add(LanguageUltility.isJa() ? concert : concertEn);

                            if (!LanguageUltility.isJa() && originalTickets != null && tickets != null) {
                                for (Ticket ticket : originalTickets) {
                                    ViewTicket viewTicket = new ViewTicket(ticket, offset);
                                    if (isToday == concert.isToday(viewTicket)) {
                                        mOriginalTickets.add(viewTicket);
                                    }
                                }

                                mOriginalConcert.add(concert);
                            }

                            offset++;
                        }
                        Collections.sort(mTickets, new Comparator<ViewTicket>() {
                            @Override
                            public int compare(ViewTicket o1, ViewTicket o2) {
                                int result = 0;
                                String cidFirst = o1.getCId();
                                String cidSecond = o2.getCId();
                                if (cidFirst != null && cidSecond != null) {
                                    result = cidFirst.compareTo(cidSecond);
                                }
                                if (result == 0) {
                                    String orderNoFirst = o1.getOrderNo();
                                    String orderNoSecond = o2.getOrderNo();
                                    if (orderNoFirst != null && orderNoSecond != null) {
                                        result = orderNoFirst.compareTo(orderNoSecond);
                                    }
                                    if (result == 0) {
                                        int branchNoFirst = o1.getBranchNo();
                                        int branchNoSecond = o2.getBranchNo();
                                        if (branchNoFirst > branchNoSecond) {
                                            result = 1;
                                        } else if (branchNoFirst < branchNoSecond) {
                                            result = -1;
                                        } else {
                                            result = 0;
                                        }
                                    }
                                }
                                return result;
                            }
                        });
                        if (!LanguageUltility.isJa() && mOriginalTickets != null) {
                            Collections.sort(mOriginalTickets, new Comparator<ViewTicket>() {
                                @Override
                                public int compare(ViewTicket o1, ViewTicket o2) {
                                    int result = 0;
                                    String cidFirst = o1.getCId();
                                    String cidSecond = o2.getCId();
                                    if (cidFirst != null && cidSecond != null) {
                                        result = cidFirst.compareTo(cidSecond);
                                    }
                                    if (result == 0) {
                                        String orderNoFirst = o1.getOrderNo();
                                        String orderNoSecond = o2.getOrderNo();
                                        if (orderNoFirst != null && orderNoSecond != null) {
                                            result = orderNoFirst.compareTo(orderNoSecond);
                                        }
                                        if (result == 0) {
                                            int branchNoFirst = o1.getBranchNo();
                                            int branchNoSecond = o2.getBranchNo();
                                            if (branchNoFirst > branchNoSecond) {
                                                result = 1;
                                            } else if (branchNoFirst < branchNoSecond) {
                                                result = -1;
                                            } else {
                                                result = 0;
                                            }
                                        }
                                    }
                                    return result;
                                }
                            });
                        }
                    }
                }

                // チケットのソートを行う
                sortTickets();
                mAdapter.refreshAdapter(mTickets);

                mAdapter.notifyDataSetChanged();

                setupPages();
                onFinishInitStamp();
                bindData();
                isFailedInitialize = false;

            } finally {
                // A failed reload closes the activity, just as a failed onCreate does.
                if(isFailedInitialize){
                    finish();
                }
            }

            // Reached only on the reload path.
            if(canShowNewStamp()){
                showDelayMessage(1000);
            }
        }

        mTickets.get(0).getConcert(getApplicationContext());
        // mFirstShow limits the automatic gatepass opening to the first resume that finds a
        // stampable ticket. The one second delay posts openGatepass on the main looper.
        if (!mFirstShow) {
            if (checkCanStamp()) {
                mFirstShow = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        openGatepass();
                    }
                }, 1000);
            }
        }

    }

    /**
     * Returns true when at least one ticket is inside the first concert's imprint term and not
     * stamped, and either that concert needs no vaccination or the ticket's isNotCheckedVaccine
     * returns false. Every ticket is tested against mConcerts.get(0), even a ticket that belongs
     * to another group concert.
     */
    private boolean checkCanStamp() {
        Concert concert = mConcerts.get(0);

        boolean requireVaccination = concert.getRequireVaccination();
        boolean canStamp = false;
        for (int i = 0; i < mTickets.size(); i++){
            if ( concert.isInImprintTerm(mTickets.get(i))
                    && !mTickets.get(i).isStamped()
                    && (!requireVaccination
                    || !mTickets.get(i).isNotCheckedVaccine(getApplicationContext()))
            ){
                canStamp = true;
                break;
            }
        }
        return canStamp;
    }


    /**
     * Acts only when the first ticket is within the first concert's imprint term and that concert
     * has type "1" with sub type flag 1. The first time, a dialog appears; its OK stores "1" and
     * calls checkNewStamp again, which then takes the else branch.
     */
    private void checkNewStamp(){
        Concert concert = mConcerts.get(0);

        boolean inImprintTerm = concert.isInImprintTerm(mTickets.get(0));
        boolean canShowStamp = false;
        if ((concert.getType().equals("1")
                && concert.getSubTypeFlag() == 1
        )) {
            canShowStamp = true;
        }
        if (!inImprintTerm || !canShowStamp) return;

        // Any stored value other than "1" shows the first-view dialog.
        if(PreferenceHelper.getNewTicketFirstViewed(this).equals(null)
                || !PreferenceHelper.getNewTicketFirstViewed(this).equals("1")){
            showDialog(R.string.ticket_new_first_alert_title, R.string.ticket_new_first_alert, R.string.ticket_new_first_alert_ok, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceHelper.saveNewTicketFirstViewed(SmartTicketActivity.this, "1");
                    checkNewStamp();
                }
            });
        }else {
            if(canShowNewStamp()){
                // The raise and the delayed drop are paired, so the overlay shows for about one
                // second and mProcessCount returns to its earlier value.
                updateProcessCount(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProcessCount(-1);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Counts the tickets that canShowNewStampTicket and pass the same vaccine rule as
     * checkCanStamp, and returns true for any count above zero. The vaccination requirement is
     * read from the first concert for every ticket.
     */
    private boolean canShowNewStamp(){
        Concert concert = mConcerts.get(0);

        boolean requireVaccination = concert.getRequireVaccination();
        int checkCount = 0;
        for (Ticket ticket: mTickets
                ) {
            if (ticket.canShowNewStampTicket()
                    && (!requireVaccination
                    || !ticket.isNotCheckedVaccine(getApplicationContext()))) {
                checkCount++;
            }
        }
        return checkCount > 0;
    }

    private void showDelayMessage(int delayMillisecond){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                alpha.setDuration(800);
            }
        }, delayMillisecond);
    }

    private void hideDelayMessage(int delayMillisecond){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                alpha.setDuration(800);
            }
        }, delayMillisecond);
    }

    /**
     * Unlike checkCanStamp, this uses the ticket's own concert through mConcertIndex. It returns
     * true when that concert has type "1" with sub type flag 1 and the current time falls within
     * its offline term for the ticket.
     */
    public boolean isNewStampTicket(int position){
        Ticket ticket = mTickets.get(position);
        int offset = mTickets.get(position).mConcertIndex;
        long currentTime = System.currentTimeMillis();
        boolean isInOfflineTerm = mConcerts.get(offset).isInOfflineTerm(currentTime, ticket);
        Concert concert = mConcerts.get(offset);
        boolean canShowStamp = false;
        if ((concert.getType().equals("1")
                && concert.getSubTypeFlag() == 1
        )) {
            canShowStamp = true;
        }
        return canShowStamp && isInOfflineTerm;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are told apart by code. Requests 261 and 264 mark that stamps may have changed,
        // so onResume reloads. Request 257 carries a share choice. Result code 263 and request 265
        // both close this screen with result 258 and the SHARE_CLOSE extra.
        if (requestCode == 261) {
            isNewStampViewed = true;
        }
        if(requestCode == 257 && data != null) {
            String type = data.getStringExtra("selected");
            // The "selected" extra picks mail, line or qr. Mail and line share the text right away
            // and close with result 258. qr only stores the URL, which onResume opens, since
            // onResume runs after this callback.
            if(type.equals("mail")) {
                final String subject = data.getStringExtra("subject");
                final String text = data.getStringExtra("text");
                MailShareIntentHelper mailShareIntentHelper = new MailShareIntentHelper();
                // A null image path and a null image name are passed, so the share carries only
                // the subject and the text.
                final String imagePath = null;
                final String imageName = null;
                mailShareIntentHelper.share(SmartTicketActivity.this, subject, text, imagePath, imageName);

                Intent intentEmail = new Intent();
                intentEmail.putExtra("SHARE_CLOSE", "share_close");
                setResult(258, intentEmail);
                finish();

            } else if (type.equals("line")) {
                final String subject = data.getStringExtra("subject");
                final String text = data.getStringExtra("text");
                final String imagePath = null;
                final String imageName = null;
                LineShareIntentHelper lineShareIntentHelper = new LineShareIntentHelper();
                lineShareIntentHelper.share(SmartTicketActivity.this, subject, text,imagePath, imageName);

                Intent intentLine = new Intent();
                intentLine.putExtra("SHARE_CLOSE", "share_close");
                setResult(258, intentLine);
                finish();

            } else if (type.equals("qr")) {
                mQRShareURL = data.getStringExtra("text");

            }
        }

        if(resultCode == 263) {
            Intent intentClose = new Intent();
            intentClose.putExtra("SHARE_CLOSE", "share_close");
            setResult(258, intentClose);

            finish();
        }

        if(requestCode == 265) {
            Intent intentClose = new Intent();
            intentClose.putExtra("SHARE_CLOSE", "share_close");
            setResult(258, intentClose);

            finish();
        }
        // On RESULT_OK, if a ticket can still be stamped, the gatepass opens after two seconds.
        // The flag set above also makes onResume reload the data first.
        if (requestCode == 264){
            isNewStampViewed = true;
            if(resultCode == RESULT_OK){
                if(checkCanStamp()){
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Starts the gatepass with the first concert's record id and the first
                            // ticket's order number, just as openGatepass does.
                            GatepassActivity.start(SmartTicketActivity.this, mConcerts.get(0).getRecordId(), mTickets.get(0).getOrderNo(), null);
                        }
                    }, 2000);
                }
                }
            }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the timers, dismisses any open passcode dialog and destroys three loaders so their
        // callbacks do not arrive while the screen is paused. The distribution, return and
        // send-logs loaders are left running.
        stopExpirationTimer();
        stopClockTimer();
        PasscodeDialogFragment.dismiss(getSupportFragmentManager());

        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);
        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);

        for (Concert concert : mConcerts) {
            for (ViewTicket ticket : mTickets) {
                if (concert.isInImprintTerm(ticket)) {
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mConcerts.get(0) is the concert that mOrderNo belongs to; the first ticket's concert
        // can be a group member with another order.
        // Saves the record id because onCreate looks the concert up with get(cid), not by item id.
        outState.putLong(ARG_CONCERT_ID, mConcerts.get(0).getRecordId());
        // The order number and the facility id are saved unchanged. onCreate takes the facility
        // path whenever the restored id is non-null.
        outState.putString(ARG_ORDER_NO, mOrderNo);
        // A sentinel value is saved as it is, so a restored screen with expiry switched off never
        // passes the time check.
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
        outState.putString(ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId);
    }


    public void onSubcellArrowClick(View view) {
        mAdapter.onArrowClick(view);
    }

    @Override
    public void onNavigationBarRightButtonClick(View view) {
        // Appends tkid with ? or & depending on whether the detail URL already has a query.
        // Example: a URL ending in page?x=1 becomes page?x=1&tkid=ID, and one ending in page
        // becomes page?tkid=ID. The concert comes from the first ticket's index, and
        // getCurrentTicket returns that same ticket.
        int offset = mTickets.get(0).mConcertIndex;
        String urlString = mConcerts.get(offset).getDetailUrl();
        String tkid = getCurrentTicket().getItemId();
        if(TextUtils.isEmpty(urlString) || TextUtils.isEmpty(tkid)) {
            return;
        }
        urlString += (urlString.contains("?") ? "&" : "?") + "tkid=" + tkid;
        TicketDetailActivity.start(this, urlString, mConcerts.get(offset).isInSession(mTickets.get(0)));
    }

    @Override
    public void onNavigationBarLeftButtonClick(View view) {
        super.onNavigationBarLeftButtonClick(view);
    }

    @Override
    public void onImageButtonClick(View view) {
        super.onImageButtonClick(view);

        onBackPressed();
    }

    public void onVaccineStatusButtonClick(View view) {
        // The view tag is a ticket position. It indexes both the adapter's mVaccineStatusIconList
        // and mTickets, so the two must stay in the same order.
        int tag = (int)view.getTag();
        int vaccineStatus = mAdapter.mVaccineStatusIconList.get(tag);

        // Status 2 opens a full-screen dialog with the stored certificate image and the last
        // inoculation date. Status 0 or 1 opens VaccineLockActivity, but only for an enabled
        // ticket whose vaccine check flag is not set.
        if (vaccineStatus == 2) {
            final Dialog vaccineCertificateDialog = new Dialog(this);
            vaccineCertificateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            vaccineCertificateDialog.setContentView(R.layout.view_vaccine_certificate_dialog);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // The window takes the display metrics' full width and height, so the dialog covers
            // the screen.
            WindowManager.LayoutParams params = vaccineCertificateDialog.getWindow().getAttributes();
            params.width = width;
            params.height = height;
            vaccineCertificateDialog.getWindow().setAttributes(params);

            ImageView imageView = (ImageView)vaccineCertificateDialog.findViewById(R.id.vaccine_certificate);
            imageView.setImageBitmap(decodeBase64(PreferenceHelper.getVaccineImage(getApplicationContext())));
            TextView vaccineExpiredAt = (TextView)vaccineCertificateDialog.findViewById(R.id.vaccine_expired_at);
            // Takes the part before the first space and splits it at hyphens. A stored value
            // shaped like yyyy-MM-dd HH:mm:ss gives year, month and day in slots 0 to 2, which
            // fill the 年, 月 and 日 fields.
            String[] vaccineDateList = PreferenceHelper.getVaccineInoculationDate(getApplicationContext()).split(" ")[0].split("-");
            vaccineExpiredAt.setText("最終接種日：" + vaccineDateList[0] + "年" + vaccineDateList[1] + "月" + vaccineDateList[2] + "日");

            // Exit
            ImageButton closeButton = (ImageButton) vaccineCertificateDialog.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    vaccineCertificateDialog.dismiss();
                }
            });
            vaccineCertificateDialog.show();
        } else if (mTickets.get(tag).isEnable() && (vaccineStatus == 0 || vaccineStatus == 1) && !mTickets.get(tag).getVaccineCheckFlag()){
            VaccineLockActivity.start(this, mConcerts.get(0).getRecordId(), mTickets.get(tag).getOrderNo(), 0);
        }
    }

    @Override
    public void onPasscodeInput(String passcode, boolean onStamp) {
        // Input is ignored when the requested action matches the first listed ticket's current
        // stamp state. For example, a stamp request is ignored when mCancelList holds tickets that
        // are already stamped.
        if(onStamp == mCancelList.get(0).isStamped()){
            return;
        }

        // The code must equal the passcode of the first listed ticket's concert. A mismatch shows
        // an alert and changes nothing. After a successful stamp the device-changed flag is also
        // cleared.
        if (!passcode.equals(mCancelList.get(0).getConcert(this).getPasscode())) {
            showJaAlert(R.string.alert_consumption_passcode_mismatch, null);
            return;
        }else{
            manualConsumeTicket(onStamp);
        }
        if(onStamp == true){
            PreferenceHelper.setDeviceChanged(this, false);
        }
    }

    @Override
    public void onDialogClose() {
    }

    /**
     * Stamping marks every listed ticket through onManualStamped, which starts the send-logs
     * service for each ticket, and then starts it once more. Cancelling clears the stamps and
     * refreshes the footer. A current ticket with auction level 310 then sends logs through a
     * loader instead of the service. Both branches end by redrawing the list.
     */
    private void manualConsumeTicket(boolean onStamp){
        if (onStamp) {
            for (Ticket ticket : mCancelList) {
                onManualStamped(ticket);
            }
            SendLogsApiService.start(getApplicationContext(), true);
        }else{
            onCancelStamp();
            applyTicketData();
            if(getCurrentTicket().getAuctionLevel() == 310) {
                getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                    @Override
                    public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                        SendLogsApiLoader loader = new SendLogsApiLoader(SmartTicketActivity.this);
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult data) {
                    }

                    @Override
                    public void onLoaderReset(Loader<SendLogsApiResult> loader) {
                    }
                });
            }else{
                SendLogsApiService.start(getApplicationContext(), true);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    void onManualStamped(Ticket ticket) {
        // One timestamp is written to the ticket, to both ticket tables and to
        // UsedTicketInfoTable, so all the records agree.
        long currentTime = System.currentTimeMillis();

        ticket.setStamped(true);
        ticket.setConsumedAt(currentTime);

        TicketTable ticketTable = new TicketTable();
        ticketTable.updateConsumptionStatus(getApplicationContext(), ticket);

        TicketInboundTable ticketInboundTable = new TicketInboundTable();
        // A failure on the inbound table is printed and ignored, so the used-ticket record is
        // still written. An exception from the plain table is not caught here.
        try {
            ticketInboundTable.updateConsumptionStatus(getApplicationContext(), ticket);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
        usedTicketInfoTable.insertOrUpdate(getApplicationContext(), ticket.getItemId(), currentTime, true, true);
        SendLogsApiService.start(getApplicationContext(), true);
    }

    /**
     * Reverts each ticket in mCancelList. Only the stamp flag changes, and consumedAt keeps its
     * value. Inbound update failures are swallowed, and the device-changed flag is cleared once
     * for each ticket.
     */
    void onCancelStamp() {
        for (Ticket ticket : mCancelList) {
            long currentTime = System.currentTimeMillis();

            ticket.setStamped(false);

            TicketTable ticketTable = new TicketTable();
            TicketInboundTable ticketInboundTable = new TicketInboundTable();

            ticketTable.updateConsumptionStatus(getApplicationContext(), ticket);

            try {
                ticketInboundTable.updateConsumptionStatus(getApplicationContext(), ticket);
            } catch (Exception e) {
            }

            UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            usedTicketInfoTable.insertOrUpdate(getApplicationContext(), ticket.getItemId(), currentTime, false, true);
            PreferenceHelper.setDeviceChanged(getApplicationContext(), false);
        }
    }

    @Override
    public void onPrivilegeButtonClick(View view) {
        // Runs the use-ticket API with the overlay shown. A null result string means success and
        // opens the privilege page of the first ticket's concert; any other string is shown as the
        // error.
        getSupportLoaderManager().restartLoader(LOADER_ID_USE_TICKET, null, new UseTicketLoaderCallbacks(true) {
            @Override
            void onLoadFinished(String errorMessage) {
                if(errorMessage == null) {
                    int offset = mTickets.get(0).mConcertIndex;
                    PrivilegeActivity.start(SmartTicketActivity.this, mConcerts.get(offset).getPrivilegeUrl(), mConcerts.get(offset).getItemId());
                } else {
                    showAlert(errorMessage, null);
                }
            }
        });
    }

    public void onAuthButtonClick() {

            // When any ticket is stamped, the stamped tickets form mCancelList and the dialog will
            // cancel. Only when none is stamped does the list switch to stamping.
            mCancelList = new ArrayList<>();
            for (Ticket ticket : mTickets) {
                if (ticket.isStamped()) {
                    mCancelList.add(ticket);
                }
        }
        boolean onStamp = false;
        if (mCancelList.size() == 0) {
            onStamp = true;

            // Stampable tickets are listed by canStamp. When the first ticket's concert requires
            // vaccination, a ticket is listed only if isNotCheckedVaccine returns false.
            Concert concert = mTickets.get(0).getConcert(this.getApplicationContext());

            // 消化可能なチケットを対象にする
            for (Ticket ticket : mTickets) {
                if (ticket.canStamp()) {
                    if (concert.getRequireVaccination()) {
                        if(!ticket.isNotCheckedVaccine(getApplicationContext())) {
                            mCancelList.add(ticket);
                        }
                    } else {
                        mCancelList.add(ticket);

                    }
                }

            }
        }

        // The passcode field is shown only when the first listed ticket's concert has a passcode.
        // Nothing is shown when mCancelList is empty.
        if (mCancelList.size() == 0) {
            return;
        }
        PasscodeDialogFragment.show(
                getSupportFragmentManager(),
                onStamp,
                !TextUtils.isEmpty(mCancelList.get(0).getConcert(SmartTicketActivity.this).getPasscode()),
                this,
                SmartTicketActivity.this);

    }

    @Override
    protected void onShared() {

        // Closes with result 258 and the SHARE_CLOSE extra, the same result the mail, line and
        // return paths set.
        Intent intent = new Intent();
        intent.putExtra("SHARE_CLOSE", "share_close");
        setResult(258, intent);
        finish();
    }

    @Override
    public void onStartDistributeButtonClick(View view) {
        // Opens distribution for the first ticket with its concert id, order number, item id and
        // auction level, and records the start in analytics.
        Ticket ticket = getCurrentTicket();
        if(ticket != null) {
            DistributionActivity.start(SmartTicketActivity.this, ticket.getCId(), ticket.getOrderNo(), ticket.getItemId(), ticket.getAuctionLevel());
            Analytics.sendEvent(this, Analytics.EventWithLabel.DISTRIBUTE_START_FROM_TICKET, ticket.getCId());
            isButtonActionUp = false;
        }
    }

    @Override
    public void onCancelDistributeButtonClick(View view) {
        // The tag picks the ticket whose distribution is cancelled. getDistributionSessionId falls
        // back to the first ticket's session when that ticket has none, and without any session
        // nothing happens.
        int tag = (int)view.getTag();
        mDistCancelTicket = mTickets.get(tag);

        // セッションIDが無い場合は何もしない
        if(TextUtils.isEmpty(getDistributionSessionId())) {
            return;
        }

        showConfirm(R.string.confirm_message_cancel_distribution, R.string.dialog_button_ok, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    getSupportLoaderManager().restartLoader(LOADER_ID_CANCEL_DISTRIBUTION, mLoaderArgCancelDistibute, mCancelDistributionLoaderCallbacks);
                }
            }
        });
    }

    @Override
    public void onReturnTicketButtonClick(View view) {
        Ticket mReturnTicket = getCurrentTicket();
        if(mReturnTicket == null) return;

        showConfirm(R.string.confirm_title_return_distribution, R.string.dialog_button_ok, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Uses the distribution loader id with mLoaderArgReturnDistibute, so
                    // onCreateLoader builds a ReturnDistributeApiLoader for the current ticket.
                    getSupportLoaderManager().restartLoader(LOADER_ID_CANCEL_DISTRIBUTION, mLoaderArgReturnDistibute, mCancelDistributionLoaderCallbacks);
                }
            }
        });
    }

    @Override
    public void onTradeButtonClick(View view) {

        Ticket ticket = getCurrentTicket();
        if(ticket != null) {
            // Opens trading for the first ticket, passing the same four values as distribution.
            TradeActivity.start(SmartTicketActivity.this, ticket.getCId(), ticket.getOrderNo(), ticket.getItemId(), ticket.getAuctionLevel());

        }
    }

    @Override
    public void onPiaReturnTicketButtonClick(View view) {
        Ticket mReturnTicket = getCurrentTicket();
        if(mReturnTicket == null) return;

        showConfirm(R.string.confirm_title_pia_return_ticket, R.string.dialog_button_ok, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Has its own loader id, so a return can run alongside a distribution request
                    // without replacing it.
                    getSupportLoaderManager().restartLoader(LOADER_ID_PIA_RETURN_TICKET, mLoaderArgPiaReturnTicket, mReturnTicketLoaderCallbacks);
                }
            }
        });
    }

    /**
     * Returns true only when the list is non-empty, some ticket has branch number 0, and every
     * ticket is enabled with trader id "pia_cloak"; a null trader id counts as a mismatch.
     * Example: three enabled "pia_cloak" tickets with branches 0, 1 and 2 pass, but a single
     * disabled ticket fails the whole set.
     */
    private boolean canPiaReturnTicket() {
        if (mTickets == null) {
            return false;
        }
        if (mTickets.size() < 1) {
            return false;
        }
        if (!hasBranch0()) {
            return false;
        }
        for (int i = 0; i < mTickets.size(); i++) {
            Ticket ticket = mTickets.get(i);
            boolean tmpIsEnable = ticket.isEnable();
            String tmpTradeId = ticket.getTraderId();
            boolean tmpIsLaurelTraderId = false;
            if (tmpTradeId != null) {
                tmpIsLaurelTraderId = tmpTradeId.equals("pia_cloak");
            }
            if (!tmpIsEnable || !tmpIsLaurelTraderId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when at least one ticket has an enabled distribute status, lies within its own
     * concert's offline term at this moment, and is not a trade return.
     */
    public boolean isAuthEnable() {
        for (ViewTicket ticket : mTickets) {
            int offset = ticket.mConcertIndex;
            boolean inOfflineTerm = mConcerts.get(offset).isInOfflineTerm(System.currentTimeMillis(), ticket);

            if (ticket.isDistributeStatusEnable() && inOfflineTerm && !ticket.isTradeReturn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When mTour is null, as on the facility group path, the tour is looked up from the first
     * ticket's concert. The result is not stored, so each call reads the table again.
     */
    Tour getTour() {
        Tour tour = mTour;
        if(tour == null) {
            int offset = mTickets.get(0).mConcertIndex;
            if (LanguageUltility.isJa()) {
                TourTable tourTable = new TourTable();
                tour = tourTable.getByItemId(this, mConcerts.get(offset).getTourId());
            } else {
                TourInboundTable tourInboundTable = new TourInboundTable();
                tour = tourInboundTable.getByItemId(this, mConcerts.get(offset).getTourId());
            }
        }
        return tour;
    }

    /**
     * After sortTickets this is the first unstamped ticket when any exists, otherwise the first
     * stamped one.
     */
    Ticket getCurrentTicket() {
        return mTickets.get(0);
    }

    private void setContentView() {
        // Inflates the list layout and binds the footer views. The header container starts hidden,
        // and applyTicketData shows it only when a pia return is possible.
        setContentView(R.layout.activity_smartticket_list);
        View.OnTouchListener handleTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isButtonActionUp = false;
                    ((Button) v).setTextColor(Color.parseColor("#e54e84"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    ((Button) v).setTextColor(Color.parseColor("#929292"));
                    isButtonActionUp = true;
                }

                return false;
            }
        };

        mPrivilege = (ImageButton) findViewById(R.id.benefits_button);
        mDistribute = (ImageButton) findViewById(R.id.send_ticket_button);
        mReturnTicket = (ImageButton) findViewById(R.id.return_ticket_button);
        mTradeTicket= (ImageButton) findViewById(R.id.trade_ticket_button);
        mAuthButton = findViewById(R.id.ticket_auth_button);
        mFooter = findViewById(R.id.upper_row_menu);
        mFriendTicketGroupTransfer = (ImageButton) findViewById(R.id.send_frend_button);
        mHeaderContainer = (LinearLayout) findViewById(R.id.ticket_header_container);
        mHeaderContainer.setVisibility(View.GONE);
        mPiaReturnTicket = (ImageButton) findViewById(R.id.pia_return_ticket_button);


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point ss = new Point();
        disp.getSize(ss);

        mTicketBackground = (ImageView) findViewById(R.id.ticketBackground);
        int offset = mTickets.get(0).mConcertIndex;
        String detailUrl = mConcerts.get(offset).getDetailUrl();

        setNavigationBarResource(R.string.title_ticket, true, 0, false, true);
        setNavigationBarColorTheBackgroundTicketColor();
        // The auth button reacts on ACTION_UP through AuthTouchListener rather than through a
        // click listener.
        mAuthButton.setOnTouchListener(new AuthTouchListener());

        ImageView alert = (ImageView) findViewById(R.id.ticket_alert);
        if (mTickets.get(0).getTokuteiKougyoFlg()) {
            // 特定興行フラグがある場合は注意アイコンを表示
            alert.setVisibility(View.VISIBLE);
        } else {
            // 上記以外の場合は非表示にする
            alert.setVisibility(View.INVISIBLE);
        }


        mListView = (ListView) findViewById(R.id.smarttikcet_list);
        mAdapter = new SmartTicketAdapter(this);
        mAdapter.setTicketList(mTickets);
        // The header is added before setAdapter. The returned view is stored in mHeaderView, so
        // later calls to createHeaderView reuse it instead of inflating a new one.
        mListView.addHeaderView(mHeaderView = createHeaderView(LayoutInflater.from(this)));
        mListView.setAdapter(mAdapter);

        // The gatepass entry is enabled by the same rule that onResume uses to open the gatepass
        // automatically.
        setGatepassEnabled(checkCanStamp());


    }

    /**
     * The navigation bar setup depends on whether the concert of the ticket at this position has a
     * detail URL. With one, the nav_forward_detail label is set as the right item.
     */
    private void setContentView2(int position) {
        int offset = mTickets.get(position).mConcertIndex;
        if (TextUtils.isEmpty(mConcerts.get(offset).getDetailUrl())) {
            setNavigationBarResource(R.string.title_ticket, true, 0, true, true);
        } else {
            setNavigationBarResource(R.string.title_ticket, true, R.string.nav_forward_detail, false, true);
        }
        setNavigationBarColorTheBackgroundTicketColor();
    }

    private void setContentViewForNoneTicket() {

        // The no-ticket screen uses the single-ticket layout and hides every action button and the
        // special event view, so only the navigation bar stays active.
        setContentView(R.layout.activity_ticket);

        mPrivilege = (ImageButton) findViewById(R.id.benefits_button);
        mPrivilege.setVisibility(View.INVISIBLE);

        mDistribute = (ImageButton) findViewById(R.id.send_ticket_button);
        mDistribute.setVisibility(View.INVISIBLE);

        mReturnTicket = (ImageButton) findViewById(R.id.return_ticket_button);
        mReturnTicket.setVisibility(View.INVISIBLE);

        mTradeTicket= (ImageButton) findViewById(R.id.trade_ticket_button);
        mTradeTicket.setVisibility(View.INVISIBLE);

        mAuthButton = findViewById(R.id.ticket_auth_button);
        mAuthButton.setVisibility(View.INVISIBLE);

        mFooter = findViewById(R.id.upper_row_menu);

        mFriendTicketGroupTransfer = (ImageButton) findViewById(R.id.send_frend_button);
        mFriendTicketGroupTransfer.setVisibility(View.INVISIBLE);

        mHeaderContainer = (LinearLayout) findViewById(R.id.ticket_header_container);
        mHeaderContainer.setVisibility(View.GONE);

        mPiaReturnTicket = (ImageButton) findViewById(R.id.pia_return_ticket_button);
        mPiaReturnTicket.setVisibility(View.INVISIBLE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point ss = new Point();
        disp.getSize(ss);

        ImageView mSpecialEventView = (ImageView) findViewById(R.id.special_event_view);
        mSpecialEventView.setVisibility(View.INVISIBLE);

        setNavigationBarResource(R.string.title_ticket, true, 0, false, true);


    }

    private View createHeaderView(LayoutInflater inflater) {
        // Takes the tour through getTour, which also covers the facility group path.
        final View headerView = mHeaderView != null ? mHeaderView : inflater.inflate(R.layout.include_smartticket_header, null);
        // Everything in the header comes from the first ticket and its concert, even when the list
        // mixes group concerts.
        Ticket firstTicket = mTickets.get(0);
        Concert concert = firstTicket.getConcert(this);
        ((TextView) headerView.findViewById(R.id.order_name)).setText(firstTicket.getUserName() + " 様");
        ((TextView) headerView.findViewById(R.id.airtist_name)).setText(getTour().getArtistName());
        ((TextView) headerView.findViewById(R.id.event_name)).setText(concert.getPlaceName());
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeZone(TIME_ZONE_TOKYO);
        // The start date is stored in seconds, so it is multiplied by 1000 for Calendar. MONTH is
        // zero based: January gives 0, which prints as 01 with the 00 pattern.
        startCalendar.setTimeInMillis(concert.getStartDate(firstTicket) * 1000L);
        final NumberFormat format  = new DecimalFormat("00");
        ((TextView) headerView.findViewById(R.id.year)).setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
        ((TextView) headerView.findViewById(R.id.date)).setText(format.format(startCalendar.get(Calendar.MONTH) + 1) + "." + format.format(startCalendar.get(Calendar.DAY_OF_MONTH)));
        ((TextView) headerView.findViewById(R.id.day_of_weak)).setText(JAPANESE_DAY_OF_WEEK1[startCalendar.get(Calendar.DAY_OF_WEEK)]);
        ((TextView) headerView.findViewById(R.id.open_time)).setText(concert.getOpTime());
        ((TextView) headerView.findViewById(R.id.start_time)).setText(concert.getStTime());
        ((TextView) headerView.findViewById(R.id.venue_name)).setText((concert).getVenueName());

        final ImageView artistImageView = (ImageView) headerView.findViewById(R.id.airtist_image);
        // Without a cached image the view is made INVISIBLE, so it keeps its space in the header.
        Bitmap bitmap = TicketImageManager.get(this, firstTicket);
        if(bitmap != null) {
            artistImageView.setImageBitmap(bitmap);
            artistImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            artistImageView.setVisibility(View.INVISIBLE);
        }


        return headerView;
    }

    /**
     * Shows a reload-or-back confirmation when any concert can show any ticket offline at this
     * moment. Reload starts the stamp info loader and back finishes; otherwise the stamp setup
     * completes directly.
     */
    private void initStampView() {
        boolean isNotCacheFinished = false;

        for (Concert concert : mConcerts) {
            for (ViewTicket ticket : mTickets) {
                if (concert.canShowOfflineNow(ticket)) {
                    isNotCacheFinished = true;
                    break;
                }
            }

        }

        if (isNotCacheFinished) {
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
     * Subclasses implement only onLoadFinished(String). When built with synchronous set to true,
     * the overlay shows from loader creation until the load finishes or resets.
     */
    private abstract class UseTicketLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
        private boolean mSynchronous;

        UseTicketLoaderCallbacks(boolean synchronous) {
            mSynchronous = synchronous;
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            if(mSynchronous) {
                setProgressOverlayVisible(true);
            }

            TicketUseApiLoader loader = new TicketUseApiLoader(SmartTicketActivity.this);
            return loader;
        }

        abstract void onLoadFinished(String errorMessage);

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            if(mSynchronous) {
                setProgressOverlayVisible(false);
            }

            onLoadFinished(data);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            if(mSynchronous) {
                setProgressOverlayVisible(false);
            }
        }
    }


    /**
     * Returns true at the first missing piece: a concert whose configuration has no stamp groups
     * or whose first group has no coordinates, a ticket without stamp relations, a relation
     * without stamps, or a stamp without a cached image. It returns false only when every piece is
     * present.
     */
    private boolean checkEachTicketNotHasStamps() {

        for (Concert concert : mConcerts) {
            long configurationId = concert.getConfigurationId();
            StampGroupRelationsTable stampGroupRelationsTable = new StampGroupRelationsTable();
            List<StampGroupRelations> stampGroupRelationsList = stampGroupRelationsTable.getByConfigurationId(this, configurationId);

            StampGroupsTable stampGroupsTable = new StampGroupsTable();
            List<StampGroups> stampGroupsList = stampGroupsTable.getByConfigurationId(this, stampGroupRelationsList);
            if (stampGroupsList == null || stampGroupsList.size() < 1) {
                return true;
            }

            StampCoordinatesTable stampCoordinatesTable = new StampCoordinatesTable();
            List<StampCoordinates> stampCoordinatesList = stampCoordinatesTable.getByStampGroupId(this, stampGroupsList.get(0).getStampGroupId());
            if (stampCoordinatesList == null || stampCoordinatesList.size() < 1) {
                return true;
            }

        }


        List<List<StampRelations>> stampRelationsLists = new ArrayList<>();
        StampRelationsTable stampRelationsTable = new StampRelationsTable();
        for (Ticket ticket : mTickets) {
            List<StampRelations> stampRelationsList = stampRelationsTable.getByTkid(this, ticket.getItemId());
            if (stampRelationsList == null || stampRelationsList.size() < 1) {
                return true;
            }

            stampRelationsLists.add(stampRelationsList);
        }


        for (List<StampRelations> stampRelationsList : stampRelationsLists) {
            for (StampRelations stampRelations : stampRelationsList) {
                StampsTable stampsTable = new StampsTable();
                List<Stamps> stampsList = stampsTable.getByStampId(this, stampRelations);
                if (stampsList == null || stampsList.size() < 1) {
                    return true;
                } else {
                    for (Stamps stamps : stampsList) {
                        Bitmap bitmap = StampImageManager.get(this, stamps);
                        if (bitmap == null) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    private void onFinishInitStamp() {
        mStampInitialized = true;
        for (int i = 0; i < mPageTags.size(); i++) {
        }

        // 新着表示をOFFにする
        long viewedAt = System.currentTimeMillis() / 1000;
        TicketTable ticketTable = new TicketTable();
        TicketInboundTable ticketInboundTable = new TicketInboundTable();
        ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
        for (Ticket ticket : mTickets) {
            // Only tickets marked new are touched. The flag is cleared in the table for the
            // current language, and the view time is saved with -1 as the id.
            if(ticket.getIsNew()) {
                if (LanguageUltility.isJa()) {
                    ticketTable.updateNewFlagOff(this, ticket.getItemId());
                } else {
                    try {
                        ticketInboundTable.updateNewFlagOff(this, ticket.getItemId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                viewedTicketInfoTable.save(this, new ViewedTicketInfo(-1, ticket.getItemId(), viewedAt));
            }
        }

        for (Concert concert : mConcerts) {
            for (ViewTicket ticket : mTickets) {
                if (concert.canShowUserImage(this, ticket)) {
                    break;
                }
            }
        }

        // Once a stamp result has come back from requests 261 or 264, the new-stamp prompt is not
        // shown again.
        if(!isNewStampViewed) {
            checkNewStamp();
        }
    }

    private void bindData() {
        // The count goes up before the footer is applied and comes down after one second, so the
        // overlay stays for about a second unless other work keeps the count above zero.
        updateProcessCount(1);


        int offset = mTickets.get(0).mConcertIndex;
        // Sets the privilege button from the first ticket's concert. For group screens,
        // applyTicketData then overrides it from the root ticket's concert.
        if (mConcerts.get(offset).isShowPrivilegeButton()) {
            mPrivilege.setVisibility(View.VISIBLE);
        } else {
            mPrivilege.setVisibility(View.INVISIBLE);
        }
        applyTicketData();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                Point ss = new Point();
                disp.getSize(ss);
                updateProcessCount(-1);

            }
        }, 1000);
    }

    private void applyTicketData() {

        setGatepassEnabled(checkCanStamp());

        // Footer state comes from mRootTicket. Auction level 110 or 130 on a received ticket shows
        // only distribute. Otherwise group transfer, distribute and return exclude each other
        // through isTicketGroupTransferEnabled and isReceivedTicket.
        boolean onOwerChain = mRootTicket.isReceivedTicket();
        if ((mRootTicket.getAuctionLevel() == 110
                || mRootTicket.getAuctionLevel() == 130)
                && onOwerChain) {
            mDistribute.setVisibility(View.VISIBLE);
            mReturnTicket.setVisibility(View.INVISIBLE);
            mFriendTicketGroupTransfer.setVisibility(View.INVISIBLE);
        } else {
            mFriendTicketGroupTransfer.setVisibility(mRootTicket.isTicketGroupTransferEnabled() ? View.VISIBLE : View.INVISIBLE);
            mDistribute.setVisibility(!mRootTicket.isTicketGroupTransferEnabled() && !onOwerChain && mRootTicket.canDistribute() ? View.VISIBLE : View.INVISIBLE);
            mReturnTicket.setVisibility(!mRootTicket.isTicketGroupTransferEnabled() && onOwerChain && !mRootTicket.isStamped() ? View.VISIBLE : View.INVISIBLE);
        }
        // A disabled root ticket hides the whole footer row, while the auth button's enabled state
        // still follows isAuthEnable.
        mFooter.setVisibility(!mRootTicket.isEnable() ? View.INVISIBLE : View.VISIBLE);
        mAuthButton.setEnabled(isAuthEnable());
        mFooter.invalidate();

        int position = mRootPosition;
        int offset = mTickets.get(position).mConcertIndex;
        // For concert groups and facility groups, the privilege button and the navigation bar
        // follow the root ticket's concert, overriding what bindData set from the first ticket.
        if (mConcerts.get(offset).isConcertGroup() || mFacilityGroupTicketTypeId != null) {
            if (mConcerts.get(offset).isShowPrivilegeButton()) {
                mPrivilege.setVisibility(View.VISIBLE);
            } else {
                mPrivilege.setVisibility(View.INVISIBLE);
            }

            setContentView2(mRootPosition);
        }

        // トレードボタンは非表示
        mTradeTicket.setVisibility(View.INVISIBLE);

        // 返却可能な場合は取り消しボタンを表示する
        boolean canPiaReturnTicket = canPiaReturnTicket();
        if (canPiaReturnTicket) {
            mHeaderContainer.setVisibility(View.VISIBLE);
            mPiaReturnTicket.setVisibility(View.VISIBLE);
        } else {
            mHeaderContainer.setVisibility(View.GONE);
            mPiaReturnTicket.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * addAndGet makes each change atomic. Example: two loaders raise the count to 2, the first to
     * finish brings it to 1 and the overlay stays, and the second brings it to 0, which hides the
     * overlay.
     */
    void updateProcessCount(int diff) {
        setProgressOverlayVisible(mProcessCount.addAndGet(diff) > 0);
    }

    private void setupPages() {
    }

    private void setupPagesForNoneTicket() {
    }

    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {
        @Override
        public Loader<StampInfoApiResult> onCreateLoader(int id, Bundle args) {
            // Raises the count and sends the item id of every listed ticket to StampInfoApiLoader.
            updateProcessCount(1);

            List<String> tkidList = new ArrayList<>();
            for (Ticket ticket : mTickets) {
                tkidList.add(ticket.getItemId());
            }

            StampInfoApiLoader loader = new StampInfoApiLoader(SmartTicketActivity.this, tkidList);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<StampInfoApiResult> loader, StampInfoApiResult result) {
            boolean isNotCacheFinished = false;

            for (Concert concert : mConcerts) {
                for (Ticket ticket : mTickets) {
                    if (concert.canShowOfflineNow(ticket)) {
                        isNotCacheFinished = true;
                        break;
                    }
                }
            }


            // && binds tighter than ||, so a null result always asks to reload. A non-null result
            // asks only when it needs a retry and some ticket can be shown offline at this moment.
            if (result == null || result.needRetry() && isNotCacheFinished) {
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
            updateProcessCount(-1);
            // Destroying the loader lets a later initLoader from the reload dialog create a fresh
            // loader instead of redelivering this result.
            getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        }

        @Override
        public void onLoaderReset(Loader<StampInfoApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    private void startExpirationTimer() {
    }

    /**
     * Cancels the timer and drops the reference so the next start builds a new Timer, since a
     * cancelled java.util.Timer cannot schedule tasks again.
     */
    private void stopExpirationTimer() {
        if(mExpirationTimer != null) {
            mExpirationTimer.cancel();
            mExpirationTimer = null;
        }
    }

    private void stopClockTimer() {
        if(mClockTimer != null) {
            mClockTimer.cancel();
            mClockTimer = null;
        }
    }

    private void finishWithExpirationAlert() {
        // Shows the reload alert, and its button finishes the activity.
        showAlert(R.string.alert_message_ticket_reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            // Raises the count when the loader is created. Finish and reset each lower it, and
            // finish also destroys the loader by its own id.
            updateProcessCount(1);

            FacePictureLoader loader = new FacePictureLoader(SmartTicketActivity.this);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult result) {
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallbacks = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(1);

            FacePictureLoader loader = null;
            // A loader is built only when the args carry ARG_FACE_PICTURE_ID; otherwise
            // onCreateLoader returns null.
            if( args != null && args.containsKey(ARG_FACE_PICTURE_ID) ) {
                loader = new FacePictureLoader(SmartTicketActivity.this, args.getString(ARG_FACE_PICTURE_ID));
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult result) {
            updateProcessCount(-1);
            getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
            updateProcessCount(-1);
        }
    };

    /**
     * Prefers the session id of the ticket chosen in onCancelDistributeButtonClick and falls back
     * to the first ticket. Returns null when no ticket has been chosen.
     */
    private String getDistributionSessionId() {
        if(mDistCancelTicket == null) return null;

        String session = mDistCancelTicket.getDistributionSessionId();
        if (TextUtils.isEmpty(session)) {
            Ticket ticket = mTickets.get(0);
            if(ticket != null) {
                session = ticket.getDistributionSessionId();
            }
        }
        return session;
    }

    private LoaderManager.LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks = new LoaderManager.LoaderCallbacks<BaseApiResult>() {
        @Override
        public Loader<BaseApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(1);

            // Bundle does not override equals, so this is a reference test against the cancel
            // bundle. Any other args, including the return bundle, build a
            // ReturnDistributeApiLoader for the current ticket.
            if (mLoaderArgCancelDistibute.equals(args)) {

                CancelDistributeApiLoader loader;
                loader = new CancelDistributeApiLoader(SmartTicketActivity.this, getDistributionSessionId());

                return loader;
            } else {
                ReturnDistributeApiLoader loader;
                loader = new ReturnDistributeApiLoader(SmartTicketActivity.this, getCurrentTicket().getItemId());

                return loader;
            }
        }

        @Override
        public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
            // The loader is destroyed first so that a retry builds a new one. The finally block
            // lowers the count even if a dialog call throws.
            getSupportLoaderManager().destroyLoader(loader.getId());

            try {

                if (result == null) {
                    showAlert(R.string.alert_message_network_error, null);
                } else if (!result.getStatus()) {
                    String messageFromServer = result.getMessage();
                    // サーバーからのメッセージがあれば表示する
                    if (TextUtils.isEmpty(messageFromServer)) {
                        showAlert(R.string.alert_message_network_error, null);
                    } else {
                        showAlert(messageFromServer, null);
                    }
                } else {
                    // On success the dialog's OK sets the force-reload preference and closes with
                    // result 258, so the caller sees a closed share along with the reload request.
                    showDialog(R.string.confirm_title_returned, R.string.confirm_message_returned, R.string.dialog_button_ok, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceHelper.setRequiredForceReload(SmartTicketActivity.this, true);
                            Intent intent = new Intent();
                            intent.putExtra("SHARE_CLOSE", "share_close");
                            setResult(258, intent);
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

    private LoaderManager.LoaderCallbacks<BaseApiResult> mReturnTicketLoaderCallbacks = new LoaderManager.LoaderCallbacks<BaseApiResult>() {
        @Override
        public Loader<BaseApiResult> onCreateLoader(int id, Bundle args) {
            updateProcessCount(1);

            ReturnTicketApiLoader loader;
            // Returns the current ticket, the first in the sorted list, by its item id.
            loader = new ReturnTicketApiLoader(SmartTicketActivity.this, getCurrentTicket().getItemId());

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
            // Result handling matches the distribution callbacks: a null result or a failed status
            // shows the server message or the network error, and a success shows the pia return
            // texts and then closes with result 258.
            getSupportLoaderManager().destroyLoader(loader.getId());

            try {

                if (result == null) {
                    showAlert(R.string.alert_message_network_error, null);
                } else if (!result.getStatus()) {
                    String messageFromServer = result.getMessage();
                    // サーバーからのメッセージがあれば表示する
                    if (TextUtils.isEmpty(messageFromServer)) {
                        showAlert(R.string.alert_message_network_error, null);
                    } else {
                        showAlert(messageFromServer, null);
                    }
                } else {
                    showDialog(R.string.confirm_title_pia_return_ticket_succeeded, R.string.confirm_message_pia_return_ticket_succeeded, R.string.dialog_button_ok, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceHelper.setRequiredForceReload(SmartTicketActivity.this, true);
                            Intent intent = new Intent();
                            intent.putExtra("SHARE_CLOSE", "share_close");
                            setResult(258, intent);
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

    @Override
    public void dropLoginInformation() {
        super.dropLoginInformation();
    }


    @Override
    protected boolean isLeftMenuEnable() {
        // These hooks give fixed answers to the base activity: no left menu, the system back
        // button enabled, and the gatepass entry shown.
        return false;
    }

    @Override
    protected boolean isAndroidBackButtonEnable() {
        return true;
    }

    @Override
    protected boolean iSGatepassShow() {
        return true;
    }

    @Override
    public void setProgressOverlayVisible(boolean visible) {
        super.setProgressOverlayVisible(visible);
    }

    /**
     * Returns true as soon as any ticket has branch number 0, and false for an empty list.
     */
    private boolean hasBranch0() {
        for (int i = 0; i < mTickets.size(); i++) {
            if (mTickets.get(i).getBranchNo() == 0) {
                return true;
            }
        }
        return false;
    }

    public void onGatepassEnterClick(View view) {
        openGatepass();
    }

    public void openGatepass() {
        Ticket ticket = mTickets.get(0);
        Concert concert = ticket.getConcert(getApplicationContext());
        // When the first ticket's concert has a non-empty warning that has not been shown yet, a
        // confirmation appears first. はい marks the warning as shown in both concert tables and
        // calls openGatepass again, which then starts the gatepass. いいえ leaves the gatepass
        // closed.
        if (!concert.getWarningMessageShowed() && concert.getWarningMessage() != null && concert.getWarningMessage().length() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(R.string.dialog_title_confirm);
            builder.setMessage(ticket.getConcert(getApplicationContext()).getWarningMessage());
            builder.setPositiveButton("はい", new AlertDialog.OnClickListener() {//肯定ボタンの処理
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkNewStamp();
                    Concert concert = mTickets.get(0).getConcert(getApplicationContext());
                    concert.setWarningMessageShowed(true);

                    ConcertTable concertTable = new ConcertTable();
                    ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                    concertTable.updateWarningMessageShowed(getApplicationContext(), concert);
                    concertInboundTable.updateWarningMessageShowed(getApplicationContext(), concert);
                    openGatepass();
                }
            });
            builder.setNegativeButton("いいえ", new AlertDialog.OnClickListener() {//否定ボタンの処理
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }else {
            // The gatepass starts with the first concert's record id and the first ticket's order
            // number.
            GatepassActivity.start(this, mConcerts.get(0).getRecordId(), mTickets.get(0).getOrderNo(), null);
        }
    }

    public void onVenuButtonClick(View view) {
        showDialog(R.string.venue_confirm_title, R.string.venue_confirm_message, R.string.venue_confirm_ok, R.string.venue_confirm_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Builds a geo: URI from the first concert's latitude and longitude and
                    // directs it to the Google Maps app package.
                    Uri mapUri = Uri.parse("geo:" + mConcerts.get(0).getPlaceLat() + "," + mConcerts.get(0).getPlaceLng());
                    Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                }
            }
        });
    }

    public void onTicketInfoClick(View view) {
        // Opens the FAQ page whose address comes from string resources.
        DefaultWebActivity.start(this, getResources().getString(R.string.eplus_faq_url));
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (SystemInfo.validateWqhdplusOrFullHdplus(this) && !mChangeLayout) {
            Math.round(58 * getResources().getDisplayMetrics().density + 0.5f);
            mChangeLayout = true;
        }
        // Layouts without the status bar spacer return early. Otherwise the spacer is set to full
        // width and to the base activity's mStatusBarHeight.
        View statusBarMarginArea = findViewById(R.id.status_bar_margin_area);
        if (statusBarMarginArea == null) {
            return;
        }
        statusBarMarginArea.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, mStatusBarHeight));
    }

    /**
     * Returning false leaves the touch unconsumed, so the view's own press handling still runs
     * after onAuthButtonClick.
     */
    public class AuthTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                onAuthButtonClick();
            }
            return false;
        }
    }

    /**
     * Copies a Ticket through Ticket's copy constructor and adds mConcertIndex, the slot in
     * mConcerts that holds that ticket's concert. The no-argument form builds the blank
     * placeholder for the no-ticket screen, and its index stays at the default 0.
     */
    class ViewTicket extends Ticket {
        public int mConcertIndex;

        public ViewTicket(Ticket ticket, int offset) {
            super(ticket);
            mConcertIndex = offset;
        }

        public ViewTicket() {

        }
    }

        /**
         * A stable partition: unstamped tickets come first and stamped ones after, each group in
         * its existing order. mRootPosition is found by reference. Example: stamped A, unstamped B
         * and unstamped C become B, C, A, with mRootTicket A and mRootPosition 2.
         */
        private void sortTickets() {

            ArrayList<ViewTicket> itemsNotStamped;
            itemsNotStamped = new ArrayList<ViewTicket>();
            ArrayList<ViewTicket> itemsStamped;

            itemsStamped = new ArrayList<ViewTicket>();
            ArrayList<ViewTicket> itemsSorted;
            itemsSorted = new ArrayList<ViewTicket>();

            mRootTicket = mTickets.get(0);
            for (ViewTicket ticket : mTickets) {
                if (ticket.isStamped()) {
                    itemsStamped.add(ticket);
                } else {
                    itemsNotStamped.add(ticket);
                }
            }
            itemsSorted.addAll(itemsNotStamped);
            itemsSorted.addAll(itemsStamped);

            for (int i = 0; i < itemsSorted.size(); i++) {
                if (itemsSorted.get(i) == mRootTicket) {
                    mRootPosition = i;
                }
            }
            mTickets = itemsSorted;
        }

        /**
         * The dialog appears when the offline period has not started yet, compared in seconds, the
         * first concert requires vaccination, and the stored vaccine status is not 2. It cannot be
         * cancelled; the afterwards button closes it, while the register button opens the my page
         * URL in a browser and leaves the dialog open.
         */
        public void showVaccineRegisterDialog() {
            Concert concert = mConcerts.get(0);
            Ticket ticket = mTickets.get(0);
            if(System.currentTimeMillis() / 1000 < concert.getOfflineStart(ticket)
                    && concert.getRequireVaccination()
                    && PreferenceHelper.getVaccineStatus(getApplicationContext()) != 2
            ) {
                View layout = getLayoutInflater().inflate(R.layout.view_vaccine_register_dialog,null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setView(layout);
                builder.setCancelable(false);
                builder.create();
                AlertDialog dialog = builder.show();

            ImageButton afterwardsButton = (ImageButton)layout.findViewById(R.id.afterwards_btn);
            afterwardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ImageButton goToRegister = (ImageButton)layout.findViewById(R.id.vaccine_register);
            goToRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBrowser(getString(R.string.url_mypage_home), false);
                }
            });
          }
        }

    /**
     * Flag 0 is Base64.DEFAULT. BitmapFactory.decodeByteArray returns null when the bytes do not
     * form a decodable image.
     */
    private static Bitmap decodeBase64(String input)
        {
            byte[] decodedBytes = Base64.decode(input, 0);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
    }
