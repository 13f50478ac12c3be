/*
 * Shows one or more QR entry tickets in a swipeable pager. onCreate loads a concert, its tour and
 * its tickets from local tables, or every ticket listed under a facility group ticket type. The
 * regular tables are used when LanguageUltility.isJa() is true; otherwise the inbound tables are
 * shown and parallel "original" lists are filled from the regular tables. The filtered
 * QRViewTicket list drives TicketPagerAdapter, whose NewQRTicketFragment pages call back
 * getConcert, getTicket, getTour and the face-picture getters. onResume starts a one-hour
 * expiration timer and raises brightness during the imprint term, and onPause undoes both. The
 * face-picture status read from preferences picks alerts and page labels, and the passcode dialog
 * stamps or unstamps the current ticket while mProcessCount drives the progress overlay.
 */
package jp.quatedor.ticket.activity.NewQRTicket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.ticket.CustomPagerIndicator;
import jp.quatedor.ticket.activity.ticket.PasscodeDialogFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.api.stampinfo.StampInfoApiResult;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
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
import jp.quatedor.ticket.loader.CancelDistributeApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.loader.ReturnDistributeApiLoader;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.loader.StampInfoApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.ConcertGroup;
import jp.quatedor.ticket.model.ConcertGroups;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.TableC;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.model.ViewedTicketInfo;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.stamp.NewStampView;
import jp.quatedor.ticket.util.FacePicturePreferenceHelper;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * コンサートQRチケット表示用のActivity.
 *
 */
public class NewQRTicketActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener, PasscodeDialogFragment.DialogListener {
    // LoaderManager Loader ID.
    static final int LOADER_ID_USE_TICKET = 0x1001;
    /**
     * Loaders are restarted or destroyed by these IDs. onPause destroys USE_TICKET, FACE_PICTURE
     * and STAMPINFO_API but not LOADER_ID_SENDLOGS, so the log loader started when a stamp is
     * cancelled is not torn down by a pause.
     */
    private static final int LOADER_ID_FACE_PICTURE = 0x1004;
    private static final int LOADER_ID_STAMPINFO_API = 0x1005;
    private static final int LOADER_ID_SENDLOGS = 0x1006;

    // Intentパラメータ.
    private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID"; // Long
    /**
     * Each key serves as an Intent extra written by start() and as a key in the saved-instance
     * Bundle that onCreate reads back.
     */
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO"; // String
    private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX"; // Integer
    /**
     * When this extra is present, onCreate takes the facility-group path and the order number may
     * be empty.
     */
    private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID"; // String
    /**
     * This is a key inside the loader args Bundle given to mFacePictureWithIdLoaderCallbacks, not
     * an Intent extra.
     */
    private static final String ARG_FACE_PICTURE_ID = "ARG_FACE_PICTURE_ID";

    /**
     * On the first start, startExpirationTimer sets the deadline to now plus this hour.
     */
    private static final long EXPIRE_DURATION = 1_000 * 60 * 60; // 1h
    /**
     * Sentinel one below Long.MAX_VALUE, meaning no deadline has been fixed yet. Because it is
     * larger than any real clock value, the restore check in onCreate cannot close the screen for
     * it. startExpirationTimer replaces it with a real deadline.
     */
    private static final long EXPIRATION_READY = 9223372036854775806L;
    /**
     * Sentinel Long.MAX_VALUE, meaning the screen never expires. onCreate sets it when every
     * concert/ticket pair can be shown offline, and startExpirationTimer then schedules nothing.
     */
    private static final long EXPIRATION_DISABLED = 9223372036854775807L;

    /**
     * The deadline is saved across recreation, so a rotated or restored screen keeps the same
     * deadline instead of getting a fresh hour.
     */
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private static final int SEC_TO_MILLIS = 1000;
    /**
     * startExpirationTimer closes the screen at once when it is within this 5000 ms of the
     * deadline. Example: with a deadline of 10:00:00 and a resume at 09:59:56, the alert shows
     * immediately instead of a timer being scheduled four seconds out.
     */
    private static final long EXPIRE_DURATION_BUFFER = 5 * SEC_TO_MILLIS;

    /**
     * These hold the system brightness and mode captured before maximizing. null means nothing is
     * captured. setMaxbrightness only fills them while they are null, so a second resume does not
     * overwrite them with the raised value. restoreBrightness clears them.
     */
    private Integer originalBrightness;
    private Integer originalBrightnessMode;

    /**
     * Recreated by each startExpirationTimer and cancelled and cleared by stopExpirationTimer in
     * onPause.
     */
    private Timer mExpirationTimer;
    /**
     * Holds an epoch-millisecond deadline or one of the two sentinels above. It is saved in
     * onSaveInstanceState.
     */
    private long mExpireTime = EXPIRATION_READY;

    private String mOrderNo;

    /**
     * mCancelDistributionLoaderCallbacks.onCreateLoader compares its args against this exact
     * instance. Bundle keeps Object's identity equals, so only this object selects
     * CancelDistributeApiLoader and any other args select ReturnDistributeApiLoader.
     */
    private final Bundle mLoaderArgCancelDistribute = new Bundle();

    private CustomViewPager mPager;
    private CustomPagerIndicator mPageIndicator;
    private TextView mMessage;
    private ImageView mSpecialEvent;
    private ImageButton mAuthButton;
    /**
     * Set when the facility-group path finds no displayable ticket and a placeholder page is shown
     * instead.
     */
    private boolean mIsNoneTicket = false;
    /**
     * Created in onCreate just before the screen is built; updateProcessCount dereferences it. Any
     * positive count keeps the progress overlay visible.
     */
    private AtomicInteger mProcessCount;
    /**
     * Positions in this list are the targets of QRViewTicket.mConcertIndex, and getConcert
     * resolves a page's concert through it. Entries are only appended, so existing indices stay
     * valid.
     */
    private List<Concert> mConcerts;
    /**
     * コンサートグループで無い場合は要素数1となる.
     */
    private List<QRViewTicket> mTickets;
    /**
     * A non-null value selects the facility-group loading path in onCreate and makes
     * getFirstTicket look up the branch-0 ticket.
     */
    private String mFacilityGroupTicketTypeId;
    /**
     * Stays -1 until a matching TableC is found. It then takes the display type of the last TableB
     * containing a match.
     */
    private long mFacilityGroupDisplayType = -1;
    /**
     * Set when a listed ticket ID has no local ticket row. onResume then shows an alert that
     * closes the screen when dismissed.
     */
    private boolean mIsTourApiUnfinished = false;
    /**
     * Maps pager positions to fragment tags recorded in instantiateItem, so pages created by the
     * adapter can be found again through the FragmentManager.
     */
    private SparseArray<String> mPageTags = new SparseArray<>();
    /**
     * Caches one fragment per position, so getItem hands back the same instance when the adapter
     * asks again.
     */
    private final Map<Integer, NewQRTicketFragment> mTicketPages = new HashMap<>();
    private View mBottomBackground;
    private boolean mStampInitialized;
    /**
     * facePictureConditionDidCheck reaches only pages already recorded in mPageTags. This flag,
     * read through isFacePictureInitialized, records that the check has run.
     */
    private boolean mFacePictureInitialized;
    /**
     * True when any displayed concert still has its read flag false. It gates showRequiredAlert
     * for statuses 854 and 857.
     */
    private boolean mIsFirstAccess = false;
    /**
     * These hold the face-picture label and its Japanese counterpart, set by
     * checkFacePictureCondition for pages to read through the getters. Both stay empty until a
     * non-200 status is processed.
     */
    private String mEmtgMessage = "";
    private String mJaEmtgMessage = "";

    /**
     * These are regular-table versions of the displayed concerts and tickets. They are filled only
     * when isJa() is false, where the screen itself shows inbound-table data.
     */
    private List<Concert> mOriginalConcert;
    private List<QRViewTicket> mOriginalTickets;

    /**
     * Regular-table tour, filled only on the non-Ja single-concert path.
     */
    private Tour mOriginalTour;
    /**
     * Set on the single-concert path. It is null on the facility path, where getTour looks the
     * tour up per page instead.
     */
    private Tour mTour;

    /**
     * Blocks or allows pager swiping. The null check covers calls made before setContentView has
     * created the pager, or after onCreate finished early; such calls do nothing.
     */
    public void setPagerSwipeHold(boolean isSwipeHold) {
        if (mPager != null) {
            mPager.setSwipeHold(isSwipeHold);
        }
    }
    /**
     * Remembers, per order number, the last face-picture status whose alert was shown. It stores
     * one int per order in private preferences named after the package plus the suffix, so an
     * alert for the same order and status appears only once.
     */
    public static class ReadFacePictureAlertPreferenceHelper {
        private static final String PREFERENCES_SUFFIX = ".preferences.read_facepicture_alert";

        /**
         * Clears every stored order at once, synchronously, because commit is used rather than
         * apply.
         */
        public static void drop(Context context) {
            getPreferences(context).edit().clear().commit();
        }

        private static
        @NonNull
        SharedPreferences getPreferences(@NonNull Context context) {
            String name = context.getPackageName() + PREFERENCES_SUFFIX;
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }


        /**
         * Overwrites any previous status for the order, so a later change of status makes that
         * status's alert eligible again.
         */
        private static void setFacePictureAlertShown(@NonNull Context context, @NonNull String orderNo, int status) {
            getPreferences(context).edit().putInt(orderNo, status).apply();
        }

        /**
         * Returns true only when the stored status equals the one asked about; -1 is read when
         * nothing is stored. Example: with 852 stored, asking for 855 returns false and the 855
         * alert is shown.
         */
        private static boolean getFacePictureAlertShown(@NonNull Context context, @NonNull String orderNo, int status) {
            int statusValue = getPreferences(context).getInt(orderNo, -1);
            return status == statusValue;
        }
    }


    /**
     * コンサートQRチケットActivityを起動する.
     *
     * @param baseActivity Activityの参照先.
     * @param concertId    コンサートID.
     * @param orderNo      発券番号.
     */
    public static void start(AbstractBaseActivity baseActivity, long concertId, String orderNo) {
        // Opens on the first page with no facility-group ticket.
        start(baseActivity, concertId, orderNo, 0);
    }

    /**
     * コンサートQRチケットActivityを起動する.
     *
     * @param baseActivity Activityの参照先.
     * @param concertId    コンサートID.
     * @param orderNo      発券番号.
     * @param pagerIndex   最初に表示するページ.
     */
    public static void start(AbstractBaseActivity baseActivity, long concertId, String orderNo, int pagerIndex) {
        start(baseActivity, concertId, orderNo, pagerIndex, null);
    }

    /**
     * コンサートQRチケットActivityを起動する.
     *
     * @param baseActivity        Activityの参照先.
     * @param concertId           コンサートID.
     * @param orderNo             発券番号.
     * @param facilityGroupTicket 施設グループチケット.
     */
    public static void start(AbstractBaseActivity baseActivity, long concertId, String orderNo, TableC facilityGroupTicket) {
        // Passes the facility ticket's item ID as the facility-group key, or null when no ticket
        // is given.
        String facilityGroupTicketTypeId = null;
        if (facilityGroupTicket != null) {
            facilityGroupTicketTypeId = facilityGroupTicket.getItemId();
        }
        start(baseActivity, concertId, orderNo, 0, facilityGroupTicketTypeId);
    }

    /**
     * コンサートQRチケットActivityを起動する.
     *
     * @param baseActivity                 Activityの参照先.
     * @param concertId                    コンサートID.
     * @param orderNo                      発券番号.
     * @param facilityGroupTicketTypeAPIId コンサートグループ用の施設チケット主キー.
     */
    public static void start(AbstractBaseActivity baseActivity, long concertId, String orderNo, int pagerIndex, String facilityGroupTicketTypeAPIId) {
        // Nothing is launched when the activity or order number is missing and there is also no
        // facility ID. With a facility ID, an empty order number is accepted.
        if ((baseActivity == null || TextUtils.isEmpty(orderNo)) && facilityGroupTicketTypeAPIId == null) {
            return;
        }
        Intent intent = new Intent(baseActivity, NewQRTicketActivity.class);
        intent.putExtra(ARG_CONCERT_ID, concertId);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        intent.putExtra(ARG_PAGER_INDEX, pagerIndex);
        if (facilityGroupTicketTypeAPIId != null) {
            intent.putExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID, facilityGroupTicketTypeAPIId);
        }
        // The screen is started for a result; the overridden finish() fills the result Intent.
        baseActivity.startActivityForResult(intent, ActivityMode.MODAL, 288);
    }

    /**
     * Builds the ticket list in one of two ways, then sets up the views. The single-concert path
     * expands the concert group and applies the offline/expiry check. The facility-group path
     * collects tickets from facility lists and returns early. Every early exit calls finish()
     * before any views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any throwable during setup closes the screen and is rethrown, so a half-built screen is
        // not left open.
        try {
            // Without a login the screen closes before any data is read.
            if (!isLoggedIn()) {
                finish();
                return;
            }

            // インテントから値を取得.
            long concertId = -1;
            // On recreation, the IDs and deadline come from saved state, not the Intent. A real
            // deadline already passed closes the screen. Example: deadline 10:00 restored at 10:05
            // makes 10:05 >= 10:00, so finish.
            if (savedInstanceState != null) {
                concertId = savedInstanceState.getLong(ARG_CONCERT_ID, -1);
                mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
                mFacilityGroupTicketTypeId = savedInstanceState.getString(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                mExpireTime = savedInstanceState.getLong(ARG_EXPIRE_TIME, EXPIRATION_READY);
                if (System.currentTimeMillis() >= mExpireTime) {
                    finish();
                    return;
                }
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    concertId = intent.getLongExtra(ARG_CONCERT_ID, -1);
                    mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                    mFacilityGroupTicketTypeId = intent.getStringExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID);
                }
            }

            // Either an order number or a facility ID must be present; the facility path does not
            // need an order number.
            if (TextUtils.isEmpty(mOrderNo) && mFacilityGroupTicketTypeId == null) {
                // orderNoも施設グループチケットIDも無い場合は表示できない.
                finish();
                return;
            }

            //ConcertIdをつけて、mConcertsとmTicketsの2種類のデータを用意する
            mConcerts = new ArrayList<>();
            // Filled only on the non-Ja paths, alongside mConcerts.
            mOriginalConcert = new ArrayList<>();
            {
                // 画面表示に使用するデータ取得.
                //日本の場合はconcertTableだがその他ではconcertInboundTableを利用してデータを取得する
                Concert concert;
                // Stays null when isJa() is true, since only the regular table is read then.
                Concert originalConcert = null;
                if (!LanguageUltility.isJa()) {
                    ConcertInboundTable concertInboundTable = new ConcertInboundTable();
                    concert = concertInboundTable.get(this, concertId);
                    ConcertTable concertTable = new ConcertTable();
                    originalConcert = concertTable.get(this, concertId);
                } else {
                    ConcertTable concertTable = new ConcertTable();
                    concert = concertTable.get(this, concertId);
                }

                // Single-concert path: the concert plus any concert-group members.
                if (mFacilityGroupTicketTypeId == null) {
                    if (concert != null) {
                        // cid and orderNo identify the opened order. They are used both to load
                        // its tickets and to skip this same order among the group entries below.
                        String cid = concert.getItemId();
                        String orderNo = mOrderNo;

                        //日本の場合はtourTableだがその他ではtourInboundTableを利用してデータを取得する
                        if (!LanguageUltility.isJa()) {
                            TourInboundTable tourInboundTable = new TourInboundTable();
                            mTour = tourInboundTable.getByItemId(this, concert.getTourId());
                            TourTable tourTable = new TourTable();
                            mOriginalTour = tourTable.getByItemId(this, concert.getTourId());
                        } else {
                            TourTable tourTable = new TourTable();
                            mTour = tourTable.getByItemId(this, concert.getTourId());
                        }

                        TicketTable ticketTable = new TicketTable();
                        TicketInboundTable ticketInboundTable = new TicketInboundTable();

                        List<Ticket> tickets,originalTickets;
                        //日本の場合はTicketTableだがその他ではTicketInboundTableを利用してデータを取得する
                        if (!LanguageUltility.isJa()) {
                            tickets = ticketInboundTable.getByCidAndOrderNo(this, cid, orderNo);
                            originalTickets = ticketTable.getByCidAndOrderNo(this, cid, orderNo);
                        } else {
                            tickets = ticketTable.getByCidAndOrderNo(this, cid, orderNo);
                            originalTickets = null;
                        }

                        // Group members take concert indices from 1, because the opened concert is
                        // appended at mConcerts position 0. Each member that is added appends
                        // exactly one concert and then increments index, so each ticket's
                        // mConcertIndex matches its concert's position.
                        int index = 1;

                        // Becomes true if any ticket of the opened order is for today according to
                        // concert.isToday. Group tickets are later kept only when their own today
                        // result equals this value. Example: the opened order has a ticket today,
                        // so only today's group tickets are kept.
                        boolean isAllTodayTickets = false;
                        mTickets = new ArrayList<>();
                        mOriginalTickets = new ArrayList<>();
                        // Tickets failing the show check, or that are mirrors, are dropped. A
                        // concert requiring vaccination uses the vaccine-aware check with the
                        // application context.
                        for (Ticket ticket : tickets) {
                            QRViewTicket qrViewTicket = new QRViewTicket(ticket, 0);
                            if(concert.getRequireVaccination()) {
                                if (!ticket.canShowNewStampTicketWithVaccine(getApplicationContext()) || qrViewTicket.isMirror() ) {
                                    continue;
                                }
                                mTickets.add(qrViewTicket);
                                if (concert.isToday(qrViewTicket)) {
                                    isAllTodayTickets = true;
                                }

                            }
                            else
                            {
                                if (!ticket.canShowNewStampTicket() || qrViewTicket.isMirror()) {
                                     continue;
                                }
                                mTickets.add(qrViewTicket);
                                if (concert.isToday(qrViewTicket)) {
                                    isAllTodayTickets = true;
                                }

                            }
                        }
                        // The opened concert is appended even if all its tickets were filtered
                        // out, which keeps it at index 0.
                        mConcerts.add(concert);

                        // Non-Ja: the regular-table tickets go through the same filters into
                        // mOriginalTickets, and a today ticket found here also sets
                        // isAllTodayTickets.
                        if (!LanguageUltility.isJa()&& originalTickets != null) {

                            for (Ticket originalTicket : originalTickets) {
                                QRViewTicket qrViewTicket = new QRViewTicket(originalTicket, 0);
                                if(concert.getRequireVaccination()) {
                                    if (! originalTicket.canShowNewStampTicketWithVaccine(getApplicationContext()) || qrViewTicket.isMirror()) {
                                        continue;
                                    }
                                    mOriginalTickets.add(qrViewTicket);
                                    if (concert.isToday(qrViewTicket)) {
                                        isAllTodayTickets = true;
                                    }

                                }
                                else
                                {
                                    if (!originalTicket.canShowNewStampTicket() || qrViewTicket.isMirror()) {
                                        continue;
                                    }

                                    mOriginalTickets.add(qrViewTicket);
                                    if (concert.isToday(qrViewTicket)) {
                                        isAllTodayTickets = true;
                                    }
                                }


                            }
                            mOriginalConcert.add(originalConcert);
                        }


                        // コンサートグループ関連処理
                        if (concert.isConcertGroup()) {

                            // The group member list is stored on the concert as JSON and parsed
                            // with Gson. null entries are skipped.
                            String concertGroupListJson = concert.getConcertGroupListJsonString();
                            Gson gson = new Gson();
                            ConcertGroups concertGroups = gson.fromJson(concertGroupListJson, ConcertGroups.class);
                            List<ConcertGroup> concertGroupList = concertGroups.getConcertGroupList();

                            for (ConcertGroup settings : concertGroupList) {
                                if (settings == null) continue;
                                String mCID = settings.getCid();
                                // The local mCID and mOrderNo hold the member's values. This
                                // mOrderNo shadows the field, which is left unchanged.
                                String mOrderNo = settings.getOrderNo();
                                // 表示中のコンサート自身以外を追加する.
                                if (!mCID.equals(cid) || !mOrderNo.equals(orderNo)) {

                                    // The member concert comes from the language-appropriate
                                    // table. originalConcert is reloaded from the regular table
                                    // for the non-Ja parallel list.
                                    Concert groupConcert = LanguageUltility.isJa() ? new ConcertTable().getByItemId(this, mCID) : new ConcertInboundTable().getByItemId(this, mCID);
                                    originalConcert = new ConcertTable().getByItemId(this, mCID);

                                    tickets = LanguageUltility.isJa() ? ticketTable.getByCidAndOrderNo(this, mCID, mOrderNo) : ticketInboundTable.getByCidAndOrderNo(this, mCID, mOrderNo);
                                    originalTickets = ticketTable.getByCidAndOrderNo(this, mCID, mOrderNo);
                                    for (Ticket inTicket : tickets) {
                                        QRViewTicket qrViewTicket = new QRViewTicket(inTicket, index);
                                        // Drops a member ticket whose today-ness differs from the
                                        // opened order's.
                                        if (isAllTodayTickets != groupConcert.isToday(qrViewTicket)) {
                                            continue;
                                        }
                                        // The opened concert's vaccination flag, not the member's,
                                        // chooses which check applies to member tickets.
                                        if(concert.getRequireVaccination()) {
                                            if (!inTicket.canShowNewStampTicketWithVaccine(getApplicationContext()) || qrViewTicket.isMirror() ) {
                                                continue;
                                            }
                                            mTickets.add(qrViewTicket);

                                        }
                                        else
                                        {
                                            if (!inTicket.canShowNewStampTicket() || qrViewTicket.isMirror()) {
                                                continue;
                                            }
                                            mTickets.add(qrViewTicket);

                                        }
                                    }
                                    // The member concert is appended even when none of its tickets
                                    // survived, so the index stays aligned with mConcerts.
                                    mConcerts.add(groupConcert);

                                    // Non-Ja only: the regular-table member tickets are filtered
                                    // the same way into mOriginalTickets.
                                    if (!LanguageUltility.isJa() && originalTickets != null && tickets != null) {
                                        for (Ticket originalTicket : originalTickets) {
                                            QRViewTicket qrViewTicket = new QRViewTicket(originalTicket, index);
                                            if (isAllTodayTickets != groupConcert.isToday(qrViewTicket)) {
                                                continue;
                                            }
                                            if(concert.getRequireVaccination()) {
                                                if (!originalTicket.canShowNewStampTicketWithVaccine(getApplicationContext())|| qrViewTicket.isMirror() ) {
                                                    continue;
                                                }
                                                mOriginalTickets.add(qrViewTicket);

                                            }
                                            else
                                            {
                                                if (!originalTicket.canShowNewStampTicket() || qrViewTicket.isMirror()) {
                                                    continue;
                                                }
                                                mOriginalTickets.add(qrViewTicket);
                                            }
                                        }


                                        mOriginalConcert.add(originalConcert);
                                    }

                                    // Advances the index only after a member concert was appended.
                                    index = index + 1;

                                }
                            }
                            // Orders pages by cid, then order number, then branch number. When
                            // either cid or either order number is null, that level counts as
                            // equal. Example: (A,1,2) and (A,1,0) compare by branch, so branch 0
                            // comes first. Each ticket carries its own mConcertIndex, so sorting
                            // does not break getConcert.
                            Collections.sort(mTickets, new Comparator<QRViewTicket>() {
                                @Override
                                public int compare(QRViewTicket ticket1, QRViewTicket ticket2) {
                                    String cid1 = ticket1.getCId();
                                    String cid2 = ticket2.getCId();

                                    int retval = 0;
                                    if (cid1 != null && cid2 != null) {
                                        retval = cid1.compareTo(cid2);
                                    }
                                    if (retval == 0) {
                                        String order1 = ticket1.getOrderNo();
                                        String order2 = ticket2.getOrderNo();

                                        if (order1 != null && order2 != null) {
                                            retval = order1.compareTo(order2);
                                        }
                                        if (retval == 0) {

                                            int branch1 = ticket1.getBranchNo();
                                            int branch2 = ticket2.getBranchNo();

                                            if (branch1 > branch2) {
                                                retval = 1;
                                            } else if (branch1 < branch2) {
                                                retval = -1;
                                            }
                                        }
                                    }
                                    return retval;
                                }
                            });
                            // Sorts the parallel regular-table list with the same rule, so
                            // positions correspond between the two lists.
                            if (!LanguageUltility.isJa() && mOriginalTickets != null) {
                                Collections.sort(mOriginalTickets, new Comparator<QRViewTicket>() {
                                    @Override
                                    public int compare(QRViewTicket ticket1, QRViewTicket ticket2) {
                                        String cid1 = ticket1.getCId();
                                        String cid2 = ticket2.getCId();

                                        int retval = 0;
                                        if (cid1 != null && cid2 != null) {
                                            retval = cid1.compareTo(cid2);
                                        }
                                        if (retval == 0) {
                                            String order1 = ticket1.getOrderNo();
                                            String order2 = ticket2.getOrderNo();

                                            if (order1 != null && order2 != null) {
                                                retval = order1.compareTo(order2);
                                            }
                                            if (retval == 0) {

                                                int branch1 = ticket1.getBranchNo();
                                                int branch2 = ticket2.getBranchNo();

                                                if (branch1 > branch2) {
                                                    retval = 1;
                                                } else if (branch1 < branch2) {
                                                    retval = -1;
                                                }
                                            }
                                        }
                                        return retval;
                                    }
                                });
                            }
                        }

                    } else {
                        // An unknown concert ID closes the screen.
                        finish();
                        return;
                    }

                } else {
                    // Facility-group path: no single tour applies, so getTour resolves a tour per
                    // page.
                    mTour = null;
                    mTickets = new ArrayList<>();
                    mOriginalTour = null;
                    mOriginalTickets = new ArrayList<>();

                    TableATable tableATable = new TableATable();

                    TableAInboundTable tableAInboundTable = new TableAInboundTable();
                    TicketListTable ticketListTable = new TicketListTable();

                    TicketListInboundTable ticketListInboundTable = new TicketListInboundTable();
                    TableB facilityGroup = null;
                    List<TableA> tableAList;

                    if (LanguageUltility.isJa()) {
                        // Contents API mode 2 reads group lists from the ticket list table; any
                        // other mode reads the TableA table.
                        if (PreferenceHelper.getContentsApiMode(this) == 2) {
                            tableAList = ticketListTable.get(this);
                        } else {
                            tableAList = tableATable.get(this);
                        }
                        if (tableAList != null) {
                            // Searches every TableA, TableB and TableC for the facility ID. A
                            // later match overwrites an earlier one, so the last matching group
                            // wins.
                            for (TableA t : tableAList) {
                                for (TableB g : t.getTableBList()) {
                                    for (TableC c : g.getTableCList()) {
                                        if (c.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                            mFacilityGroupDisplayType = g.getDisplayType();
                                            facilityGroup = g;
                                        }
                                    }
                                }
                            }
                        }


                    } else {
                        //日本以外の場合はinbound向けのテーブルからtableAListを取得する
                        if (PreferenceHelper.getContentsApiMode(this) == 2) {
                            tableAList = ticketListInboundTable.get(this);
                        } else {
                            tableAList = tableAInboundTable.get(this);
                        }
                        // The inbound search follows the same rule: the last matching group wins.
                        if (tableAList != null) {
                            for (TableA t : tableAList) {
                                for (TableB g : t.getTableBList()) {
                                    for (TableC c : g.getTableCList()) {
                                        if (c.getItemId().equals(mFacilityGroupTicketTypeId)) {
                                            mFacilityGroupDisplayType = g.getDisplayType();
                                            facilityGroup = g;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    TicketTable ticketTable = new TicketTable();

                    TicketInboundTable ticketInboundTable = new TicketInboundTable();
                    List<String> cidList = new ArrayList<>();
                    List<Integer> idIndexList = new ArrayList<>();
                    // Starts at -1, so the first new cid gets concert index 0.
                    int index = -1;
                    Ticket ticket;
                    Ticket originalTicket;
                    // When no group matched, an empty list is iterated, no ticket is collected,
                    // and the placeholder branch below runs.
                    for (TableC c : facilityGroup != null ? facilityGroup.getTableCList() : new ArrayList<TableC>()) {
                        for (String tkid : c.getTkidList()) {
                            if (LanguageUltility.isJa()) {
                                ticket = ticketTable.getByItemId(this, tkid);
                                originalTicket = null;
                            } else {
                                ticket = ticketInboundTable.getByItemId(this, tkid);
                                originalTicket = ticketTable.getByItemId(this, tkid);
                            }

                            // A listed ticket with no local row sets the alert flag for onResume.
                            // The break leaves only this TableC's ticket loop; later TableC
                            // entries are still read.
                            if (ticket == null) {
                                mIsTourApiUnfinished = true;
                                break;
                            }
                            String cid = ticket.getCId();
                            int idx;
                            // Each new cid loads its concert once and appends it to mConcerts,
                            // plus its regular-table version on non-Ja. Repeated cids reuse the
                            // indexOf position, which equals the mConcerts position because both
                            // lists grow together. Example: cids X, Y, X give indices 0, 1, 0.
                            if (!cidList.contains(cid)) {
                                //日本の場合はconcertTableだがその他ではconcertInboundTableを利用してデータを取得する
                                Concert ticketConcert;
                                if (LanguageUltility.isJa()) {
                                    ticketConcert = new ConcertTable().getByItemId(this, cid);
                                } else {
                                    ticketConcert = new ConcertInboundTable().getByItemId(this, cid);
                                    originalConcert = new ConcertTable().getByItemId(this, cid);
                                    mOriginalConcert.add(originalConcert);
                                }

                                mConcerts.add(ticketConcert);
                                cidList.add(cid);
                                index = index + 1;
                                idx = index;
                                idIndexList.add(idx);
                            } else {
                                idx = cidList.indexOf(cid);
                            }

                            idIndexList.add(idx);

                            QRViewTicket qrViewTicket = new QRViewTicket(ticket, idx);
                            // Here each ticket's own concert decides whether the vaccine-aware
                            // check applies.
                            if (mConcerts.get(idx).getRequireVaccination())
                            {
                                // The regular-table ticket is kept only when the displayed inbound
                                // ticket passed, so mOriginalTickets never gets an entry whose
                                // ticket was filtered out.
                                if (ticket.canShowNewStampTicketWithVaccine(getApplicationContext()) && !qrViewTicket.isMirror()) {
                                    mTickets.add(qrViewTicket);
                                    //日本は常にnullだが、それ以外の場合はoriginalTicketが存在する可能性がある
                                    if (!LanguageUltility.isJa() && originalTicket != null) {
                                        QRViewTicket originalQrViewTicket = new QRViewTicket(originalTicket, idx);
                                        mOriginalTickets.add(originalQrViewTicket);
                                    }

                                }
                            }
                            else if (ticket.canShowNewStampTicket() && !qrViewTicket.isMirror()) {
                                mTickets.add(qrViewTicket);
                                //日本は常にnullだが、それ以外の場合はoriginalTicketが存在する可能性がある
                                if (!LanguageUltility.isJa() && originalTicket != null) {
                                    QRViewTicket originalQrViewTicket = new QRViewTicket(originalTicket, idx);
                                    mOriginalTickets.add(originalQrViewTicket);
                                }
                            }
                        }
                    }

                    // Created here because this path returns before the shared creation further
                    // down.
                    mProcessCount = new AtomicInteger(0);

                    int ticketNum = mTickets.size();
                    // With nothing to show, a blank Concert and an empty QRViewTicket (concert
                    // index 0) are appended. The pager then has one page, and setContentView's
                    // mTickets.get(0) succeeds. initTicketView and bindData are skipped.
                    if (ticketNum < 1) {
                        mIsNoneTicket = true;

                        Concert concert_null = new Concert();
                        mConcerts.add(concert_null);

                        QRViewTicket ticket_null = new QRViewTicket();

                        mTickets.add(ticket_null);

                        setContentView();
                        setupPages();

                        return;
                    }

                    // This path skips the offline check. Unless a deadline was restored,
                    // mExpireTime stays READY, so onResume starts the one-hour timer.
                    setContentView();
                    setupPages();

                    initTicketView();
                    bindData();

                    return;

                }

                // The single-concert path needs a tour and at least one displayable ticket.
                if (mTour == null || mTickets == null || mTickets.size() < 1) {
                    finish();
                    return;
                }

                mProcessCount = new AtomicInteger(0);

                // Concertを読み込み回数で判断
                boolean isNotFirstAccess = false;
                // Becomes true as soon as any concert's read flag is false;
                // checkFacePictureCondition sets that flag later.
                for (Concert con : mConcerts) {
                    if (!con.getIsRead()) {
                        isNotFirstAccess = true;
                        break;
                    }
                }
                mIsFirstAccess = isNotFirstAccess;

                // Stays true only if every concert can be shown offline now with every ticket. If
                // so, the screen gets no expiry. Otherwise a network connection is required, and
                // without one an error closes the screen.
                boolean isNoProblem = true;
                boolean isConnectInternet = SystemInfo.isConnectInternet(this);
                for (Concert con : mConcerts) {
                    for(Ticket ticket : mTickets) {
                        if (!con.canShowOfflineNow(ticket)) {
                            isNoProblem = false;
                            break;
                        }
                    }
                }


                if (isNoProblem) {
                    // Only READY is upgraded, so a real deadline restored from saved state is
                    // kept.
                    if (mExpireTime == EXPIRATION_READY) {
                        mExpireTime = EXPIRATION_DISABLED;
                    }
                } else if (!isConnectInternet) {
                    showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }

                // The views are built only after mTickets and mConcerts are final, because
                // setContentView and the adapter read them.
                setContentView();
                setupPages();

                initTicketView();
                bindData();

            }
        } catch (Throwable e) {
            // 初期化に失敗した場合は画面を閉じる.
            finish();
            throw e;
        }

    }

    /**
     * Saves what onCreate needs to rebuild the screen with the same deadline. The concert ID is
     * taken from the launching Intent because no field keeps it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ARG_CONCERT_ID, getIntent().getLongExtra(ARG_CONCERT_ID, -1));
        outState.putString(ARG_ORDER_NO, mOrderNo);
        outState.putString(ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId);
        outState.putLong(ARG_EXPIRE_TIME, mExpireTime);
    }

    /**
     * Re-arms the expiry timer and screen brightness on every resume, unless sharing is required.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 画面表示.
        if (mIsTourApiUnfinished) {
            // Shows the unfinished-data alert and then continues with the steps below, so the
            // screen stays usable until the alert is dismissed.
            showAlert(R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // When sharing is required, startShare runs in place of the timer and brightness steps.
        if (isRequiredSharing()) {
            startShare();
        } else {
            // 画面表示.
            startExpirationTimer();

            // True when any concert/ticket pair is in its imprint term. Only then is the screen
            // kept on and brightness maximized. onPause repeats the same test to undo this.
            boolean flag = false;
            for (Concert con : mConcerts) {
                for(Ticket ticket : mTickets) {
                    if (con.isInImprintTerm(ticket)) {
                        flag = true;
                        break;
                    }
                }
            }

            if (flag) {
                // 明るさを最大にする
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setMaxbrightness();
            }
        }

    }


    /**
     * Sizes the status-bar spacer to mStatusBarHeight on each focus change. Layouts without the
     * spacer are left alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View statusBarArea = findViewById(R.id.status_bar_margin_area);
        if (statusBarArea == null) {
            return;
        }
        ConstraintLayout.LayoutParams statusBarParam = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mStatusBarHeight
        );
        statusBarArea.setLayoutParams(statusBarParam);
    }

    /**
     * Undoes what onResume set up. Stopping the timer keeps the expiry alert from firing while
     * paused. mExpireTime is unchanged, so the next resume schedules against the same deadline.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopExpirationTimer();

        PasscodeDialogFragment.dismiss(getSupportFragmentManager());

        getSupportLoaderManager().destroyLoader(LOADER_ID_USE_TICKET);

        getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        // Restoring happens only when the same imprint-term test as in onResume is true, so
        // brightness that was never raised is left as is.
        boolean flag = false;
        for (Concert con : mConcerts) {
            for(Ticket ticket : mTickets) {
                if (con.isInImprintTerm(ticket)) {
                    flag = true;
                    break;
                }
            }
        }

        if (flag) {
            // 明るさを変更前に戻す
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            restoreBrightness();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the layout and wires the views. It must run after mTickets is filled and before
     * setupPages, which uses mPager and mPageIndicator.
     */
    private void setContentView() {

        setContentView(R.layout.activity_new_qr_ticket);

        mPager = (CustomViewPager) findViewById(R.id.view_pager);

        // ナビゲーションバー設定.
        setNavigationBarResource();

        // 表示.
        mMessage = (TextView) findViewById(R.id.notice_message);
        mMessage.setText(getResources().getString(
                R.string.ticket_top_notice));

        mSpecialEvent = (ImageView) findViewById(R.id.special_event_ticket_img);

        // The pager has no adapter yet, so this is position 0. The special-event icon therefore
        // reflects the first ticket.
        int pos = mPager.getCurrentItem();
        QRViewTicket ticket = mTickets.get(pos);
        boolean flag = ticket.getTokuteiKougyoFlg();
        if (flag) {
            mSpecialEvent.setVisibility(View.VISIBLE);
        } else {
            mSpecialEvent.setVisibility(View.INVISIBLE);
        }

        mAuthButton = (ImageButton) findViewById(R.id.auth_button);

        //画面サイズを取得
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Reads the screen size used for the indicator width and the background position.
        Display driverDisplay = windowManager.getDefaultDisplay();
        Point realDisplaySize = new Point();
        driverDisplay.getSize(realDisplaySize);

        mPageIndicator = (CustomPagerIndicator) findViewById(R.id.pager_indicator);
        // The indicator gets the page count and the screen width, with "faceQR" as its mode
        // string.
        mPageIndicator.setTicketList(mTickets.size(), realDisplaySize.x, "faceQR");


        mBottomBackground = findViewById(R.id.bottom_background);
        // Places the bottom background at 46% of screen height. Example: a 2000 px tall screen
        // gives y = 920.
        mBottomBackground.setY((float)(realDisplaySize.y * 0.46));


    }

    /**
     * Makes the bar transparent with a centered title, hides the menu and left buttons, and shows
     * both close buttons. A layout without a navigation bar is skipped.
     */
    private void setNavigationBarResource() {
        View root = findViewById(R.id.navigation_bar);
        if (root == null) return;

        // View.findViewById returns the view itself when its own ID matches, so this is root.
        RelativeLayout title = (RelativeLayout)root.findViewById(R.id.navigation_bar);
        title.setBackgroundColor(Color.TRANSPARENT);

        TextView textView = (TextView) root.findViewById(R.id.nav_bar_title);
        textView.setText(R.string.title_enter_ticket);
        ((TextView) root.findViewById(R.id.nav_bar_title)).setGravity(Gravity.CENTER);
        // 削除(差し替え)するもの.
        ((ImageButton) root.findViewById(R.id.nav_bar_right_button_menu)).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.nav_bar_right_button_menu_text)).setVisibility(View.GONE);
        ((LinearLayout) root.findViewById(R.id.nav_bar_Image_button_frame)).setVisibility(View.GONE);
        ((ImageButton) root.findViewById(R.id.nav_bar_left_button)).setVisibility(View.GONE);
        root.findViewById(R.id.nav_bar_Image_button2).setVisibility(View.GONE);

        // 表示するもの.
        ((ImageButton) root.findViewById(R.id.nav_bar_right_button_close)).setVisibility(View.VISIBLE);
        ((ImageButton) root.findViewById(R.id.nav_bar_right_button_close2)).setVisibility(View.VISIBLE);

        return;
    }


    /**
     * Jumps to the page requested by the Intent, default 0. The index refers to mTickets after the
     * group sort.
     */
    private void bindData() {
        int index = getIntent().getIntExtra(ARG_PAGER_INDEX, 0);
        mPager.setCurrentItem(index);
    }

    private void setupPages() {
        // ViewPager設定.
        mPager.setOffscreenPageLimit(6);
        // Keeping up to six pages alive on each side keeps their fragments in mPageTags, so
        // facePictureConditionDidCheck can reach them.
        TicketPagerAdapter adapter = new TicketPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
        // Syncs both ways: tapping the indicator moves the pager, and swiping the pager moves the
        // indicator.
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
     * Returns the tour loaded in onCreate when present. Otherwise, on the facility path, it looks
     * up the tour of the current page's concert in the language-appropriate table, and that lookup
     * may yield null.
     */
    Tour getTour() {
        if (mTour != null) {
            return mTour;
        }

        int position = mPager.getCurrentItem();
        QRViewTicket ticket = mTickets.get(position);
        int concertIndex = ticket.mConcertIndex;

        Tour tour;
        if (LanguageUltility.isJa()) {
              tour = (new TourTable()).getByItemId(this, mConcerts.get(concertIndex).getTourId());
        } else {
              tour = (new TourInboundTable()).getByItemId(this, mConcerts.get(concertIndex).getTourId());
        }

        return tour;
    }

    /**
     * Resolves a page to its concert through the ticket's mConcertIndex.
     */
    Concert getConcert(int position) {
        QRViewTicket ticket = mTickets.get(position);
        int concertIndex = ticket.mConcertIndex;
        return mConcerts.get(concertIndex);
    }

    Ticket getTicket(int position) {
        return mTickets.get(position);
    }

    /**
     * Uses the pager's current position directly, so it requires the pager to exist.
     */
    Ticket getCurrentTicket() {
        return mTickets.get(mPager.getCurrentItem());
    }

    /**
     * Finds the live fragment for the current position through the tag recorded by the adapter.
     */
    NewQRTicketFragment getCurrentPage() {
        FragmentManager fm = getSupportFragmentManager();
        String tag = mPageTags.get(mPager.getCurrentItem());
        return (NewQRTicketFragment) fm.findFragmentByTag(tag);
    }

    /**
     * For a group or facility ticket, returns the first ticket with the same cid and order number
     * and branch 0, or null. Example: page ticket (C1, O9, branch 2) yields (C1, O9, branch 0).
     * Otherwise it returns the ticket at page 0. An inbound query failure is logged and gives
     * null.
     */
    public Ticket getFirstTicket(int index) {
        QRViewTicket initialTicket = mTickets.get(index);
        if (initialTicket == null) {
            return null;
        }
        Ticket firstTicket = null;

        int concertIndex = initialTicket.mConcertIndex;

        Concert concert = mConcerts.get(concertIndex);
        // コンサートグループ・施設グループではない場合は先頭のチケットを返す.
        if (concert.isConcertGroup() || mFacilityGroupTicketTypeId != null) {
            //日本はTicketTableだがそれ以外の国はTicketInboundTableを利用してチケット情報を取得する

            List<Ticket> tickets;
            if (LanguageUltility.isJa()) {
                tickets = (new TicketTable()).getByCidAndOrderNoAndBranchNo(
                        TicketApplication.getInstance().getApplicationContext(),
                        initialTicket.getCId(), initialTicket.getOrderNo(), 0);
            } else {
                try {
                    tickets = (new TicketInboundTable()).getByCidAndOrderNoAndBranchNo(
                            TicketApplication.getInstance().getApplicationContext(),
                            initialTicket.getCId(), initialTicket.getOrderNo(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    tickets = null;
                }
            }


            if (tickets != null && tickets.size() > 0) {
                firstTicket = tickets.get(0);
            }
        } else {
            firstTicket = getTicket(0);

        }

        return firstTicket;
    }

    /**
     * Prefers the current ticket's distribution session ID. When that is empty, it falls back to
     * the branch-0 ticket of the same order through getFirstTicket. The result can be null.
     */
    private String getDistributionSessionId() {
        String distributionSessionId = null;
        Ticket ticket = getCurrentTicket();
        if (ticket == null) {
            return distributionSessionId;
        }

        distributionSessionId = ticket.getDistributionSessionId();
        if (!TextUtils.isEmpty(distributionSessionId)) {
            return distributionSessionId;
        }

        int index = mPager.getCurrentItem();
        ticket = getFirstTicket(index);
        if (ticket != null) {
            distributionSessionId = ticket.getDistributionSessionId();
        }

        return distributionSessionId;
    }

    //region 有効期限に関して

    private void startExpirationTimer() {
        // Cancels a timer left from an earlier start, so two timers cannot both fire the alert.
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
        }

        if (mExpireTime == EXPIRATION_DISABLED) {
            return;
        } else if (mExpireTime == EXPIRATION_READY) {
            // The first start fixes the deadline. Example: now = 1,000,000 ms gives 4,600,000 ms.
            // Later resumes reuse it.
            mExpireTime = System.currentTimeMillis() + EXPIRE_DURATION;
        }

        if (System.currentTimeMillis() >= mExpireTime - EXPIRE_DURATION_BUFFER) {
            finishWithExpirationAlert();
            return;
        }

        mExpirationTimer = new Timer();
        // The TimerTask runs on the Timer's own thread, so the alert is posted to the UI thread.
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

    /**
     * Cancels and drops the timer; the deadline itself is kept.
     */
    private void stopExpirationTimer() {
        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
            mExpirationTimer = null;
        }
    }

    /**
     * Shows the reload alert and closes the screen when it is dismissed.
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
     * Captures the current brightness and mode once, then switches to manual mode and writes 255,
     * the top of the setting's 0–255 range. Each settings call can throw, for example without
     * permission to write system settings. Each failure is swallowed on its own, so the ticket
     * still shows at normal brightness.
     */
    private void setMaxbrightness(){

        if (originalBrightness == null) {
            try {
                originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
            }
        }
        if (originalBrightnessMode == null) {
            try {
                originalBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Exception e) {
            }
        }

        try {
            // 最大にするには手動設定のときのみ
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }catch (Exception e) {
        }

        try {
            // 輝度値を設定
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        } catch (Exception e) {
        }

        return;

    }

    /**
     * Writes back only the values that were captured, then clears them so the next
     * setMaxbrightness captures afresh.
     */
    private void restoreBrightness() {
        if (originalBrightness != null) {
            try {
                // 輝度値を元に戻す
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, originalBrightness);
            } catch (Exception e) {
            }
            originalBrightness = null;
        }
        if (originalBrightnessMode != null) {
            try {
                // モードを元に戻す
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, originalBrightnessMode);
            } catch (Exception e) {
            }
            originalBrightnessMode = null;
        }
    }

    //endregion

    //region 顔写真処理関連

    private void initTicketView() {
        // Clears the NEW flag and records a view time for new tickets. It then either tells the
        // pages the face-picture check is done, or runs the check. It is called from onCreate and
        // after stamp info loads.
        mStampInitialized = true;

        // View times are stored in seconds, not milliseconds.
        long currentSecond = System.currentTimeMillis() / 1000;
        TicketTable ticketTable = new TicketTable();
        TicketInboundTable ticketInboundTable = new TicketInboundTable();

        ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
        for (Ticket ticket : mTickets) {
            // NEWフラグ=offに更新
            if (ticket.getIsNew()) {
                // The inbound update is best-effort and a failure is only logged; the
                // regular-table update is not guarded.
                if (LanguageUltility.isJa()) {
                    ticketTable.updateNewFlagOff(this, ticket.getItemId());
                } else {
                    try {
                        ticketInboundTable.updateNewFlagOff(this, ticket.getItemId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 表示日時記録を更新
                long id = -1;
                long baseTime = currentSecond;
                ViewedTicketInfo viewedTicketInfo = new ViewedTicketInfo(id, ticket.getItemId(), baseTime);

                // 表示日時記録を保存
                viewedTicketInfoTable.save(this, viewedTicketInfo);
            }
        }


        // Becomes true when any concert may show a user image for any ticket. Without that, no
        // face-picture check is needed.
        boolean isWaitConcertInformation = false;
        for (Concert con : mConcerts) {
            for(Ticket ticket : mTickets) {
                if (con.canShowUserImage(this, ticket)) {
                    isWaitConcertInformation = true;
                    break;
                }

            }
        }

        if (!isWaitConcertInformation) {
            facePictureConditionDidCheck();
            return;
        }

        // 同時入場かつ申込者端末での申込者チケットの場合は顔写真確認を行わない
        Ticket ticket = getCurrentTicket();
        // Called from onCreate before bindData, so the current ticket here is the one at position
        // 0.
        if (ticket.isSimultaneousEntering() && ticket.isApplicantsTicketOnApplicantsDevice(this)) {
            facePictureConditionDidCheck();
            return;
        }

        checkFacePictureCondition();
    }

    /**
     * Lets pages ask whether the face-picture check has already completed.
     */
    boolean isFacePictureInitialized() {
        return mFacePictureInitialized;
    }

    /**
     * Notifies every page recorded in mPageTags that still exists, then sets the flag.
     * checkFacePictureCondition may call this more than once in one pass.
     */
    void facePictureConditionDidCheck() {
        for (int i = 0; i < mPageTags.size(); i++) {
            FragmentManager fm = getSupportFragmentManager();
            String tag = mPageTags.valueAt(i);
            NewQRTicketFragment page = (NewQRTicketFragment) fm.findFragmentByTag(tag);
            if (page != null) {
                page.facePictureConditionDidCheck();
            }
        }
        mFacePictureInitialized = true;
    }

    /**
     * Label text set by checkFacePictureCondition; empty until then or for status 200.
     */
    String getEmtgMessage(){
        return mEmtgMessage;
    }

    String getJaEmtgMessage(){
        return mJaEmtgMessage;
    }

    /**
     * Reads the cached face-picture status and message: a tour with a face picture ID uses the
     * per-ID helper, otherwise the global preference. Status 200 ends the check at once. Other
     * statuses show an alert at most once per order and status, then set the page label and stored
     * messages. The finally block always marks the concert read and ends the progress count.
     */
    private void checkFacePictureCondition() {
        // 顔写真登録確認処理.
        int statusCode;
        String message;
        String facePictureId = getTour().getFacePictureId();
        if (TextUtils.isEmpty(facePictureId)) {
            statusCode = PreferenceHelper.getFacePictureStatus(NewQRTicketActivity.this);
            message = PreferenceHelper.getFacePictureApiResultMessage(NewQRTicketActivity.this);
        } else {
            statusCode = FacePicturePreferenceHelper.getFacePictureStatusById(NewQRTicketActivity.this, facePictureId);
            message = FacePicturePreferenceHelper.getFacePictureApiResultMessageById(NewQRTicketActivity.this,facePictureId);
        }
        Ticket ticket = getCurrentTicket();
        // Paired with the decrement in finally, so the overlay count stays balanced even on the
        // early 200 return.
        updateProcessCount(1);
        try {
            if (statusCode == 200) {
                // OK.
                facePictureConditionDidCheck();
                return;
            }

            // 同じ注文・状態のアラートは一度だけ表示する.
            if (!ReadFacePictureAlertPreferenceHelper.getFacePictureAlertShown(this, ticket.getOrderNo(), statusCode)) {
                // For 851, 853 and unrecognized statuses the status is not recorded, so those
                // alerts come back on every visit. Other statuses are recorded and shown once.
                // Example: 851 repeats, 852 shows once.
                boolean keepUnread = false;
                // Status 804 leads to the logged-out flow instead of a face-picture alert.
                if (statusCode != 804) {
                    switch (statusCode) {
                        case 851:
                        case 853:
                            // エラー表示.
                            showNotRegisteredAlert(message);
                            keepUnread = true;
                            break;

                        case 852:
                        case 856:
                            // エラー表示.
                            showProcessingAlert(message);
                            break;

                        case 854:
                        case 857:
                            // 警告表示.
                            facePictureConditionDidCheck();
                            // Pages are released first; the 854/857 alert is shown only while some
                            // concert is unread.
                            if (mIsFirstAccess) {
                                showRequiredAlert(message);
                            }
                            break;

                        case 855:
                            // エラー表示.
                            showCheckStatusAlert(message);
                            break;

                        // Any unlisted status offers to reload the face picture or leave the
                        // screen.
                        default:
                            showNoFacePictureAlert();
                            keepUnread = true;
                            break;
                    }
                } else {
                    showNotLoginAlert();
                }

                if (!keepUnread) {
                    ReadFacePictureAlertPreferenceHelper.setFacePictureAlertShown(this, ticket.getOrderNo(), statusCode);
                }
            }

            // チケット画面に表示する顔写真状態メッセージ.
            String jaMessage = "表示までしばらくお待ちください";
            // Each known status gets a localized label. The Japanese message keeps the default
            // waiting text for 852 and 856. Unknown statuses clear both messages.
            String labelMessage = "";
            switch (statusCode) {
                case 851:
                    labelMessage = getString(R.string.ticket_page_label_face_not_registered);
                    jaMessage = "顔写真をご登録ください";
                    break;
                case 852:
                    labelMessage = getString(R.string.ticket_page_label_face_under_concerning);
                    break;
                case 853:
                    labelMessage = getString(R.string.ticket_page_label_face_ng);
                    jaMessage = "再度顔写真の登録が必要です";
                    break;
                case 854:
                    labelMessage = getString(R.string.ticket_page_label_face_require_card);
                    jaMessage = "EMTGカードをご提示ください";
                    break;
                case 855:
                    labelMessage = getString(R.string.ticket_page_label_face_check);
                    jaMessage = "ご入場時に申込者確認が必要です";
                    break;
                case 856:
                    labelMessage = getString(R.string.ticket_page_label_face_wait);
                    break;
                case 857:
                    labelMessage = getString(R.string.ticket_page_label_face_require_id);
                    jaMessage = "身分証明書をご提示ください";
                    break;
                default:
                    jaMessage = "";
                    break;
            }

            // Pages are released again here, in case no branch above did. The current page
            // receives the label directly, and the fields keep it for pages that ask later.
            facePictureConditionDidCheck();
            NewQRTicketFragment page = getCurrentPage();
            if (page != null) {
                page.setFacePictureMessage(labelMessage);
            }
            mEmtgMessage = labelMessage;
            mJaEmtgMessage = jaMessage;

        } finally {
            // Marks the concert read in the regular table and then, best-effort, in the inbound
            // table. This affects mIsFirstAccess on the next open.
            ConcertTable table = new ConcertTable();
            ConcertInboundTable concertInboundTable = new ConcertInboundTable();
            Concert concert = table.getByItemId(this, ticket.getCId());
            table.updateReadFlag(this, concert);
            try {
                concert = concertInboundTable.getByItemId(this, ticket.getCId());
                concertInboundTable.updateReadFlag(this, concert);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 処理終了.
            updateProcessCount(-1);
        }
    }

    /**
     * The positive button reloads the face picture when online, or offers the app settings page
     * when offline. The negative button closes the screen.
     */
    private void showNoFacePictureAlert() {

        showDialog(R.string.dialog_title_reload, R.string.dialog_message_reload,
                R.string.dialog_button_reload, R.string.dialog_button_back, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // 顔写真取得.

                            if (!SystemInfo.isConnectInternet(getApplicationContext())) {
                                // 通信できない場合はアプリ設定画面への導線を表示する
                                showDialog(R.string.dialog_title_error, R.string.ticket_network_error,
                                        R.string.dialog_button_app_settings_open, R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                                    // A "package:" URI with
                                                    // ACTION_APPLICATION_DETAILS_SETTINGS opens this
                                                    // app's system settings page.
                                                    String currentApp = "package:" + getPackageName();
                                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(currentApp));
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                            } else {
                                String facePictureId = getTour().getFacePictureId();
                                if (TextUtils.isEmpty(facePictureId)) {
                                    // restartLoader starts a fresh load even if a loader with this
                                    // ID exists. A tour without a face picture ID uses the general
                                    // loader; otherwise the ID goes in the args.
                                    getSupportLoaderManager().restartLoader(LOADER_ID_FACE_PICTURE, null, mFacePictureLoaderCallbacks);
                                } else {
                                    Bundle args = new Bundle();
                                    args.putString(ARG_FACE_PICTURE_ID, facePictureId);
                                    getSupportLoaderManager().restartLoader(LOADER_ID_FACE_PICTURE, args, mFacePictureWithIdLoaderCallbacks);
                                }
                            }
                        } else {
                            // 「戻る」の場合は画面を閉じる.
                            finish();
                        }
                    }
                });
    }

    /**
     * Plain alert; dismissing it does nothing further.
     */
    private void showRequiredAlert(String message) {
        showAlert(message, null);
    }

    private void showProcessingAlert(String message) {
        showAlert(message, null);
    }

    /**
     * The positive button opens the my-page URL in DefaultWebActivity; other buttons only dismiss.
     */
    private void showCheckStatusAlert(String message) {
        showAlert(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DefaultWebActivity.start(NewQRTicketActivity.this, TicketApplication.getStringResource(R.string.url_mypage_home));
                }
            }
        });
    }

    /**
     * The application-wide flag keeps several logged-out dialogs from stacking. The flag resets
     * when one is dismissed, which also opens login and closes this screen. Login information is
     * dropped whether or not a dialog was shown.
     */
    private void showNotLoginAlert() {
        if (!TicketApplication.mLoggedOutDialogShowing) {
            TicketApplication.mLoggedOutDialogShowing = true;

            showAlert(R.string.dialog_message_loggedout, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TicketApplication.mLoggedOutDialogShowing = false;
                    startActivity(new Intent(NewQRTicketActivity.this, LoginActivity.class));
                    finish();
                }
            });
        }
        dropLoginInformation();

    }


    /**
     * The ID is read before the dialog opens and appended to the upload link when the register
     * button is tapped.
     */
    private void showNotRegisteredAlert(String message) {
        final String emtgId = PreferenceHelper.getShowEmtgId(getApplicationContext());
        showDialog(R.string.dialog_title_confirm, message, R.string.dialog_button_registor_picture, R.string.dialog_button_after, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 写真登録ボタン押下.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String url = getString(R.string.link_face_upload) + emtgId;
                    startBrowser(url, false);
                }
            }
        });
    }

    /**
     * Counts the load into the progress overlay. When it finishes, it destroys the loader and
     * re-runs checkFacePictureCondition, which reads the status from preferences again.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            // 処理開始.
            updateProcessCount(+1);
            return new FacePictureLoader(NewQRTicketActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult data) {
            // 処理終了.
            updateProcessCount(-1);

            // Loader破棄.
            getSupportLoaderManager().destroyLoader(loader.getId());

            // 顔写真登録チェック.
            checkFacePictureCondition();
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
            // 処理終了.
            updateProcessCount(-1);
        }
    };

    /**
     * Same flow as the callbacks above, but passes the face picture ID from the args to the
     * loader. Without that key no loader is created.
     */
    private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallbacks = new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
        @Override
        public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
            // 処理開始.
            updateProcessCount(1);

            String facePictureId = null;
            if (args != null && args.containsKey(ARG_FACE_PICTURE_ID)) {
                facePictureId = args.getString(ARG_FACE_PICTURE_ID);
                return new FacePictureLoader(NewQRTicketActivity.this, facePictureId);
            }

            return null;
        }

        @Override
        public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult data) {
            // 処理終了.
            updateProcessCount(-1);

            // Loader破棄.
            getSupportLoaderManager().destroyLoader(LOADER_ID_FACE_PICTURE);


            // 顔写真登録チェック.
            checkFacePictureCondition();
        }

        @Override
        public void onLoaderReset(Loader<FacePictureApiResult> loader) {
            // 処理終了.
            updateProcessCount(-1);
        }
    };

    //endregion

    public void onAuthButtonClick(View v) {
        // The dialog opens in stamp mode when the current ticket is unstamped, and in cancel mode
        // otherwise. It asks for a passcode only when the concert has one. Results come back
        // through onPasscodeInput.
        boolean stampMode = !getCurrentTicket().isStamped();
        boolean hasPasscode = !TextUtils.isEmpty(getCurrentTicket().getConcert(this).getPasscode());
        PasscodeDialogFragment.show(getSupportFragmentManager(),
                stampMode, hasPasscode, this, this);
    }

    /**
     * Does nothing when the page already has the requested stamp state. A wrong passcode shows a
     * mismatch alert. Otherwise the ticket is stamped or unstamped, and stamping also clears the
     * device-changed flag.
     */
    @Override
    public void onPasscodeInput(String passcode, boolean stampOn) {
        if (stampOn == getCurrentPage().isStamped()) {
            return;
        }

        if (!passcode.equals(getCurrentTicket().getConcert(this).getPasscode())) {
            showJaAlert(R.string.alert_consumption_passcode_mismatch, null);

            return;
        }

        manualConsumeTicket(stampOn);

        if (stampOn) {
            // 押印時に端末移行フラグを倒す
            PreferenceHelper.setDeviceChanged(this, false);
        }
    }

    /**
     * Stamping runs the shared stamp listener as manual. Unstamping reverts the ticket, then sends
     * logs: through a loader for auction level 310, otherwise through SendLogsApiService.
     */
    private void manualConsumeTicket(boolean stampOn) {
        NewQRTicketFragment page = getCurrentPage();

        if (stampOn) {
            mStampedListener.onStamped(true);
            SendLogsApiService.start(getApplicationContext(), true);
        } else {
            onCancelStamp();
            // AuctionLevelが310のチケットはLoaderでログを送信する
            if (getCurrentTicket().getAuctionLevel() == 310) {
                // The callbacks ignore the result; the loader only triggers the upload.
                getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                    @Override
                    public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                        return new SendLogsApiLoader(NewQRTicketActivity.this);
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
     * Marks the current ticket stamped with the current time and persists it to the regular table
     * and, best-effort, the inbound table. It then records the use with the manual flag and starts
     * the log upload.
     */
    private NewStampView.NewStampedListener mStampedListener = new NewStampView.NewStampedListener() {
        @Override
        public void onStamped(boolean manual) {
            long now = System.currentTimeMillis();
            getCurrentTicket().setStamped(true);
            getCurrentTicket().setConsumedAt(now);

            TicketTable table = new TicketTable();
            TicketInboundTable ticketInboundTable = new TicketInboundTable();
            table.updateConsumptionStatus(
                    NewQRTicketActivity.this.getApplicationContext(),
                    getCurrentTicket());
            try {
                ticketInboundTable.updateConsumptionStatus(NewQRTicketActivity.this.getApplicationContext(),
                        getCurrentTicket());
            } catch (Exception e) {
                e.printStackTrace();
            }

            UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            usedTicketInfoTable.insertOrUpdate(NewQRTicketActivity.this.getApplicationContext(),
                    getCurrentTicket().getItemId(), now, true, manual);

            SendLogsApiService.start(getApplicationContext().getApplicationContext(), true);
        }
    };

    /**
     * Reverts the current ticket to unstamped in both tables and records a manual unstamp in
     * UsedTicketInfoTable. The consumed time set when stamping is left on the ticket. The
     * device-changed flag is cleared here as well.
     */
    void onCancelStamp() {
        long now = System.currentTimeMillis();
        getCurrentTicket().setStamped(false);

        TicketTable table = new TicketTable();
        TicketInboundTable ticketInboundTable = new TicketInboundTable();
        table.updateConsumptionStatus(
                NewQRTicketActivity.this,
                getCurrentTicket());
        try {
            ticketInboundTable.updateConsumptionStatus(
                    NewQRTicketActivity.this,
                    getCurrentTicket());
        } catch (Exception e) {
        }

        UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
        usedTicketInfoTable.insertOrUpdate(NewQRTicketActivity.this,
                getCurrentTicket().getItemId(), now, false, true);
        PreferenceHelper.setDeviceChanged(this, false);
    }

    /**
     * One callback set serves two requests: the exact mLoaderArgCancelDistribute Bundle selects a
     * distribution cancel by session ID, and any other args select a return of the current ticket.
     * The result is null on network failure and false with an optional message on refusal. On
     * success a confirm dialog requests a forced reload and closes the screen.
     */
    private LoaderManager.LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks = new LoaderManager.LoaderCallbacks<BaseApiResult>() {
        @Override
        public void onLoaderReset(Loader<BaseApiResult> loader) {
            // 処理終了.
            updateProcessCount(-1);
        }

        @Override
        public void onLoadFinished(Loader<BaseApiResult> loader, BaseApiResult result) {
            // Loader破棄.
            getSupportLoaderManager().destroyLoader(loader.getId());

            try {
                // null, false, trueの3状態あり.
                if (result == null) {
                    // 通信失敗.
                    showAlert(R.string.alert_message_network_error, null);
                } else if (!result.getStatus()) {
                    // An empty server message falls back to the generic network error text.
                    String message = result.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        showAlert(R.string.alert_message_network_error, null);
                    } else {
                        showAlert(message, null);
                    }
                } else {

                    // The forced-reload flag is set only after the user acknowledges the dialog,
                    // right before closing.
                    showDialog(R.string.confirm_title_returned, R.string.confirm_message_returned,
                            R.string.dialog_button_ok, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PreferenceHelper.setRequiredForceReload(NewQRTicketActivity.this, true);
                                    finish();
                                }
                            });
                }
            } finally {
                // 処理終了.
                updateProcessCount(-1);
            }
        }

        @Override
        public Loader<BaseApiResult> onCreateLoader(int id, Bundle args) {
            // 処理開始.
            updateProcessCount(1);

            Loader<BaseApiResult> loader = null;
            // Bundle.equals is reference identity here, so only the shared instance matches.
            if (mLoaderArgCancelDistribute.equals(args)) {
                loader = new CancelDistributeApiLoader(NewQRTicketActivity.this, getDistributionSessionId());
            } else {
                loader = new ReturnDistributeApiLoader(NewQRTicketActivity.this, getCurrentTicket().getItemId());
            }
            return loader;
        }
    };
    /**
     * Sends the item IDs of every displayed ticket. A null result, or a retry request while some
     * concert/ticket pair can show offline, offers a retry or closes the screen. Any other result
     * runs initTicketView.
     */
    private LoaderManager.LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<StampInfoApiResult>() {
        @Override
        public Loader<StampInfoApiResult> onCreateLoader(int id, Bundle bundle) {
            // 処理開始.
            updateProcessCount(1);

            List<String> cids = new ArrayList<>();
            for (Ticket ticket : mTickets) {
                cids.add(ticket.getItemId());
            }
            return new StampInfoApiLoader(NewQRTicketActivity.this, cids);
        }

        @Override
        public void onLoadFinished(Loader<StampInfoApiResult> loader, StampInfoApiResult data) {

            boolean duplicated = false;
            for (Concert concert : mConcerts) {
                for (Ticket ticket : mTickets) {
                    if (concert.canShowOfflineNow(ticket)) {
                        duplicated = true;
                        break;
                    }
                }

            }

            // The loader is destroyed below before the user can answer, so the retry's initLoader
            // builds a new loader instead of reusing the finished one.
            if (data == null || (data.needRetry() && duplicated)) {
                showConfirm(R.string.confirm_message_ticket_information, R.string.dialog_button_reload, R.string.dialog_button_back,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // 再トライ.

                                    getSupportLoaderManager().initLoader(LOADER_ID_STAMPINFO_API, null, mStampInfoLoaderCallbacks);
                                } else {
                                    finish();
                                }
                            }
                        });
            } else {
                initTicketView();
            }

            // 処理終了.
            updateProcessCount(-1);

            // Loader破棄.
            getSupportLoaderManager().destroyLoader(LOADER_ID_STAMPINFO_API);
        }

        @Override
        public void onLoaderReset(Loader<StampInfoApiResult> loader) {
            // 処理終了.
            updateProcessCount(-1);
        }
    };

    /**
     * While swipe hold is on, both touch handlers return false, so the pager neither pages nor
     * takes touches from its children. The (Context, AttributeSet) constructor lets the layout
     * inflate it as R.id.view_pager.
     */
    public static class CustomViewPager extends ViewPager {
        boolean isSwipeHold = false;
        public CustomViewPager(Context context) {
            super(context);
        }
        public CustomViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public void setSwipeHold(boolean flag){
            this.isSwipeHold = flag;
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isSwipeHold) {
                return false;
            } else {
                return super.onTouchEvent(event);
            }
        }
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (isSwipeHold)
                return false;
            else {
                return super.onInterceptTouchEvent(event);
            }
        }
        /**
         * Measurement is left to ViewPager unchanged.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Adds the delta atomically and shows the overlay while the total is above zero. Example: a
     * loader +1 and a check +1 give 2; two -1 calls return it to 0 and hide the overlay.
     */
    void updateProcessCount(int value) {
        int newValue = mProcessCount.addAndGet(value);
        setProgressOverlayVisible((newValue > 0));
    }

    /**
     * Always returns RESULT_OK with a marker extra. The current ticket's ID is added only once the
     * pager and ticket list exist, since finishes from early in onCreate have neither.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("NEW_QR_TICKET_RESULT", "NEW_QR_TICKET_RESULT");
        // 画面構築前に閉じる場合は表示中のチケットが無い.
        if (mPager != null && mTickets != null && !mTickets.isEmpty()) {
            intent.putExtra("CURRENT_TICKET", getCurrentTicket().getTicketId());
        }
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Closing the passcode dialog needs no cleanup here.
     */
    @Override
    public void onDialogClose() {

    }

    /**
     * A Ticket built through Ticket's Ticket-taking constructor, plus the position of its concert
     * in mConcerts. The no-argument form is the empty placeholder, with index 0.
     */
    class QRViewTicket extends Ticket {
        public int mConcertIndex;

        public QRViewTicket(Ticket ticket, int concertIndex) {
            super(ticket);

            mConcertIndex = concertIndex;
        }

        public QRViewTicket() {
            super();
        }
    }

    /**
     * getItem caches one NewQRTicketFragment per position, given its position and the total count.
     * instantiateItem records each fragment's tag, including fragments FragmentPagerAdapter finds
     * already attached after recreation, so mPageTags matches the live pages.
     */
    private class TicketPagerAdapter extends FragmentPagerAdapter {
        public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            String tag = fragment.getTag();
            mPageTags.put(position, tag);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (!mTicketPages.containsKey(position)) {

                int count = mTickets.size();

                mTicketPages.put(position, NewQRTicketFragment.newInstance(position, count));
            }
            return mTicketPages.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows mTickets, which holds at least the placeholder once the
            // screen is built.
            return mTickets.size();
        }
    }
}
