/*
 * Home screen that shows the user's tickets and turns launch URIs, push extras and server contents
 * into screens. onCreate checks login, reads at most one pending action from the URI, builds the
 * three tab fragments and sets up the FAB. Each onResume waits for a version check, then a storage
 * permission request, then onVersionCheckeProcessed2. That method either starts a ticket-reception
 * loader or reloads contents through LOADER_ID_API. Loaded contents are written to the database in
 * one transaction by saveContents. onLoadFinished then opens any pending ticket, switches back to
 * the My Ticket tab, starts the face-picture loaders and shows any notice text.
 */
package jp.quatedor.ticket.activity.home;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import com.ixvabex.bootstrap.utils.SystemInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.feed.TopFragment;
import jp.quatedor.ticket.activity.home.mylist.MyListFragment;
import jp.quatedor.ticket.activity.home.tickets.TicketListFragment;
import jp.quatedor.ticket.activity.smartticket.SmartTicketActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity2;
import jp.quatedor.ticket.activity.web.InformationActivity;
import jp.quatedor.ticket.activity.web.InputNameWebActivity;
import jp.quatedor.ticket.activity.web.PiaCloakActivity;
import jp.quatedor.ticket.activity.web.SupportActivity;
import jp.quatedor.ticket.activity.web.TicketReceiveWebActivity;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.distribute.DistributeApi;
import jp.quatedor.ticket.api.distribute.DistributeApiResult;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
import jp.quatedor.ticket.api.vaccinecertificate.VaccineCertificateApiResult;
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
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.loader.ContentsApiLoader;
import jp.quatedor.ticket.loader.DistributeApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.loader.VaccineCertificateApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.GroupTickets;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.service.ContentsApiService;
import jp.quatedor.ticket.service.ImageDownloadService;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.service.StampImageDownloadService;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;
import jp.quatedor.ticket.v1.RHttpRequest;
import jp.quatedor.ticket.v1.doc.DocRHttpRequest;

/**
 * Serves as the callbacks for the contents loader (LOADER_ID_API) itself, and as the listener for
 * the FAB close animation, which hides the sub-buttons once the compass animator ends.
 */
public class HomeActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<ContentsApiResult>,
		Animator.AnimatorListener {

	// Bundle
	private static final String ARG_CID = "ARG_CID";
	/**
	 * Keys shared by savedInstanceState, intent extras and loader args: the cid, both reception
	 * queries and the fingerprint flag survive recreation; ARG_NEED_CHECKLOGIN and ARG_URI come in
	 * on the start intent; ARG_SHOULD_FULL_REFRESH and ARG_FACE_PICTURE_IDS travel in loader
	 * Bundles.
	 */
	private static final String ARG_TICKET_RECEPTION_QUERY = "ARG_TICKET_RECEPTION_QUERY";
	private static final String ARG_TICKET_GRUP_TRANSFER_RECEPTION_QUERY = "ARG_TICKET_GRUP_TRANSFER_RECEPTION_QUERY";
	private static final String ARG_NEED_CHECKLOGIN = "ARG_NEED_CHECKLOGIN";
	private static final String ARG_SHOULD_FULL_REFRESH = "ARG_SHOULD_FULL_REFRESH";
	private static final String ARG_URI = "ARG_URI";
	private static final String ARG_FACE_PICTURE_IDS = "ARG_FACE_PICTURE_IDS";
	private static final String ARG_FINGERPRINT_AUTH_FLUG = "ARG_FINGERPRINT_AUTH_FLUG";

	private static final String REQUEST_INPUT_VIEW = "REQUEST_INPUT_VIEW";
	/**
	 * Matched in onRequestPermissionsResult so only the storage or media request made by
	 * requestPermissions changes requestPermission.
	 */
	private static final int REQUEST_PERMISSION_ID = 170;

	// Loader ID
	private static final int LOADER_ID_API = 0;
	/**
	 * IDs 1 and 4 share mTicketReceptionLoaderCallbacks, which picks the API type and query by id,
	 * so the two values must stay distinct from each other and from 0, 2, 3 and 5.
	 */
	private static final int LOADER_ID_TICKET_RECEPTION = 1;
	private static final int LOADER_ID_FACE_PICTURE = 2;
	private static final int LOADER_ID_FACE_PICTURE_WITH_ID = 3;
	private static final int LOADER_ID_TICKET_GROUP_TRANSFER_RECEPTION = 4;
	private static final int LOADER_ID_VACCINE_CERTIFICATE = 5;

	// FOOK PATH
	private static final String URL_TICKET_PATTERN = TicketApplication.getStringResource(R.string
			.url_fook_home_ticket_pattern);
	/**
	 * parseUri matches this against scheme + "://" + host + path, so query and port never take
	 * part, and a full match takes the path without its leading slash as the cid.
	 */
	private static final Pattern URL_TICKET_PATTERN_REGEXP = Pattern.compile(URL_TICKET_PATTERN);
	/**
	 * The reception URIs must match scheme, host and path exactly; the fingerprint URI compares
	 * only scheme and host, so any path under that host sets the flag.
	 */
	private static final String URL_RECEPTION = TicketApplication.getStringResource(R.string
			.url_fook_home_reception);
	private static final String URL_TICKET_GROUP_TRANSFER_RECEPTION = TicketApplication.getStringResource(R.string
			.url_fook_home_ticket_group_transfer_reception);
	private static final String URL_FINGERPRINT_AUTH = TicketApplication.getStringResource(R.string
			.url_fook_fingerprint_auth);

	/**
	 * Converts minutes to milliseconds; with THRESHOLD_AUTO_FULL_REFRESH of 60 the full-refresh
	 * window is 60 * 60,000 = 3,600,000 ms.
	 */
	private static final int MILLIS_TO_MIN = 1000 * 60;
	// 自動リロードの周期（分）
	private static final int AUTO_RELOAD_PERIOD_MINUTE = 5;
	/**
	 * Once the last saved refresh is more than this many minutes old, onLoadFinished treats the
	 * load as a full reload, tells the list listener so and stores the new refresh time.
	 */
	private static final int THRESHOLD_AUTO_FULL_REFRESH = 60; // minutes

	// Screen
	private static final int PAGE_COUNT = 3;

	/**
	 * Created once in onCreate and swapped into main_frame by replace from the menu handlers, so
	 * each tab keeps a single instance for the life of the activity.
	 */
	private Fragment mTicketListFragment = null;
	private Fragment mTopPageFragment = null;
	private Fragment mMyListFragment = null;

	/**
	 * Pending deep-link ticket cid; onLoadFinished resolves it to the first matching ticket and
	 * clears it after one attempt, and a cancelled reload dialog also clears it.
	 */
	private String mCid;
	/**
	 * Set when the contents loader is created and reset to 0 in the finally of onLoadFinished, so
	 * the timing event is sent only for a load this activity started.
	 */
	private long mLoadStartTime;
	/**
	 * Filled from a reception result and, when set, overrides the cid lookup in onLoadFinished;
	 * cleared together with mCid.
	 */
	private String mTicketId;
	private String mTicketReceptionQuery;
	private String mTicketGroupTranferReceptionQuery;
	// 次回にHOMEを開いた時に自動リロードするタイミング。これを越えたら開くときにコンテンツを更新する
	private long mNextAutoReloadTimeMillis = Long.MIN_VALUE;
	/**
	 * Passed to ContentsApiLoader; starts true, becomes false after a successful load and is set
	 * true again before each forced or periodic reload in onVersionCheckeProcessed2.
	 */
	private boolean mNeedCheckLogin = true;
	/**
	 * Read from loader args only when they are given; the finally in onLoadFinished resets it, so
	 * a null-args restart never inherits a forced refresh.
	 */
	private boolean mShouldFullRefresh = false;
	private TicketListOffsetChangeListener mTicketListOffsetChangeListener;
	/**
	 * Set by a fingerprint deep link or saved state; onResume consumes it once by opening
	 * SupportActivity and resetting it to false.
	 */
	private Boolean mIsFingerprintAuth = false;

	/**
	 * Each data set has a Japanese table and an Inbound twin; reads pick one by
	 * LanguageUltility.isJa(), while full saves write both.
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

	/**
	 * The stamp tables are rewritten on both the full and the per-tour path of saveContents,
	 * inside the same transaction.
	 */
	private StampGroupRelationsTable mStampGroupRelationsTable = new StampGroupRelationsTable();
	private StampGroupsTable mStampGroupsTable = new StampGroupsTable();
	private StampCoordinatesTable mStampCoordinatesTable = new StampCoordinatesTable();
	private StampRelationsTable mStampRelationsTable = new StampRelationsTable();
	private StampsTable mStampsTable = new StampsTable();

	/**
	 * The offset passed is the number of future tours plus the number of rows in the grouped
	 * ticket table; isUpdated tells whether the load counted as a full reload.
	 */
	public interface TicketListOffsetChangeListener {
		void onTicketListOffsetChange(int ticketListOffset, boolean isUpdated);
	}

	/**
	 * Set from the "display_frame" extra in onNewIntent and consumed once by
	 * onVersionCheckeProcessed2, where "myticket" and "info" select a tab.
	 */
	private String mDisplayFrame = null;
	/**
	 * Blocks the input-name screen only on the very next resume: a resume that skips the prompt
	 * resets it to false, and request code 273 sets it true.
	 */
	private boolean isInputView = false;

	/**
	 * Set in onActivityResult when the result carries SHARE_CLOSE, then consumed in onResume to
	 * make the ticket list refresh once.
	 */
	private boolean isFromTicketsView = false;
	private boolean needCSWeb = false;
	private boolean isFeedShowd = false;

	/**
	 * URIを指定してHOMEを起動する
	 */
	public static void start(AbstractBaseActivity activity, Uri uri, boolean needCheckLogin) {
		// The URI is optional; without it parseUri returns early and no pending action is
		// recorded.
		Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
		if (uri != null) {
			intent.putExtra(ARG_URI, uri);
		}
		intent.putExtra(ARG_NEED_CHECKLOGIN, needCheckLogin);

		activity.startActivity(intent, ActivityMode.PUSHED);
	}

	/**
	 * Unlike the overload above, this always passes needCheckLogin as false and sets
	 * FLAG_ACTIVITY_CLEAR_TASK on the intent.
	 */
	public static void start(AbstractBaseActivity activity, Uri uri) {
		Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
		if (uri != null) {
			intent.putExtra(ARG_URI, uri);
		}
		intent.putExtra(ARG_NEED_CHECKLOGIN, false);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		activity.startActivity(intent, ActivityMode.PUSHED);
	}

	/**
	 * プッシュ通知から来る場合に使う
	 */
	public static void startWithUrlFromPush(AbstractBaseActivity activity, String message, String url, String status) {
		// Each extra is added only when non-null; onResume shows the push dialog only when
		// ARG_MESSAGE is non-empty.
		Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);

		if (message != null) {
			intent.putExtra("ARG_MESSAGE", message);
		}
		if (url != null) {
			intent.putExtra("ARG_URL", url);
		}
		if (status != null) {
			intent.putExtra("ARG_STATUS", status);
		}

		activity.startActivity(intent, ActivityMode.PUSHED);
	}

	/**
	 * 強制的にコンテンツをリロードする場合に使う
	 */
	public static void startWithContentsReload(AbstractBaseActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);

		// The static flag is read and cleared by the next onResume, which then restarts the
		// contents loader even if the auto-reload time has not passed.
		ContentReloadFlag.contentReloadFlag = true;

		activity.startActivity(intent, ActivityMode.PUSHED);
	}

	public HomeActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a login, nothing below runs: the login screen is started and this activity
		// finishes before any layout or loader is set up.
		if (!this.isLoggedIn()) {
			startActivity(new Intent(this.getApplicationContext(), LoginActivity.class));
			finish();
			return;
		}

		String tguardId = PreferenceHelper.getTguardId(this);

		if (tguardId != null) {
			int num = tguardId.length();
		}

		// After recreation only the four saved values come back; mNeedCheckLogin keeps its default
		// of true and the intent URI is not parsed again, so a deep link is acted on once.
		if (savedInstanceState != null) {
			mCid = savedInstanceState.getString(ARG_CID);
			mTicketReceptionQuery = savedInstanceState.getString(ARG_TICKET_RECEPTION_QUERY);
			mTicketGroupTranferReceptionQuery = savedInstanceState.getString
					(ARG_TICKET_GRUP_TRANSFER_RECEPTION_QUERY);
			mIsFingerprintAuth = savedInstanceState.getBoolean(ARG_FINGERPRINT_AUTH_FLUG);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				mNeedCheckLogin = intent.getBooleanExtra(ARG_NEED_CHECKLOGIN, true);
				// parseUri records at most one of cid, reception query, group transfer query or
				// fingerprint flag, because its branches are exclusive.
				parseUri((Uri) intent.getParcelableExtra(ARG_URI));
			}
		}

		SendLogsApiService.start(this.getApplicationContext(), false);

		// The vaccine certificate loader runs once per creation; its finish callback only destroys
		// the loader.
		this.getSupportLoaderManager().initLoader(LOADER_ID_VACCINE_CERTIFICATE, null,
				mVaccineCertificateLoaderCallback);

		//-------------------------------------------------------------------------
		// 共通レイアウトの作成
		try {
			this.setContentView(R.layout.activity_home);
		} catch (Exception e) {

		}
		this.setNavigationBarResource(R.string.title_myticket);
		// The FAB views are looked up below, after setContentView, and fabClose reads them, so no
		// menu handler that calls fabClose may run before onCreate reaches this point.
		this.setupLayout(); // グループメニューSETUP

		//-------------------------------------------------------------------------
		// View生成

		// マイチケットタブ
		mTicketListFragment = new TicketListFragment();
		// TOPタブ
		mTopPageFragment = new TopFragment();
		// マイリスト
		mMyListFragment = new MyListFragment();

		// Stored in fields used by fabOpen, fabClose and onAnimationEnd; only mFabAdd is checked
		// for null before use.
		mFabCameraLayout = (RelativeLayout) findViewById(R.id.fab_camera_layout);
		mFabCompassLayout = (RelativeLayout) findViewById(R.id.fab_compass_layout);
		mFabAdd = (ImageButton) findViewById(R.id.fab_add);
		mFabBackground = findViewById(R.id.fab_background);

		if (mFabAdd != null) {
			mFabAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TicketReceiveWebActivity.start(HomeActivity.this,
							PreferenceHelper.getUuid(HomeActivity.this));
				}
			});
		}

		View fab = findViewById(R.id.fab_frame);
		// マイチケのときだけFABを表示
		if (isFabShow()) {
			fab.setVisibility(View.VISIBLE);
		} else {
			fab.setVisibility(View.INVISIBLE);
		}

		mButtonState = ButtonState.CLOSE;

		// Raising the flag here makes the first onResume restart LOADER_ID_API in addition to any
		// routing done after the version check.
		ContentReloadFlag.contentReloadFlag = true;

		// Content API mode 2 also selects the ticket list tables in saveContents and
		// onLoadFinished and disables the face-picture loader.
		if (PreferenceHelper.getContentsApiMode(this) == 2) {
			startService(new Intent(this, ContentsApiService.class));
		}

		checkNetworkStatus();
	}

	@Override
	public void onResume() {
		super.onResume();

		TicketApplication.RegisterUserInfoActivity_mDistributionQuery = "";

		// mIsMyAppCall is set when a version dialog is raised and cleared by onPause; while it is
		// true the check is skipped and routing runs directly.
		if (!mIsMyAppCall) {
			Context mContext = this.getBaseContext();
			mVersionCheckResult = null;
			// The check runs on a background thread while this thread sleeps in 10 ms steps until
			// the task stores a non-null result, so onResume does not return before the request
			// ends.
			VersionCheckAsyncTask task = new VersionCheckAsyncTask(mContext);
			task.execute();
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			} while (task.result == null);
			mVersionCheckResult = task.result;

			// True means no version dialog was raised, so permissions and routing go ahead and
			// requestPermission is reset to 0 for the next cycle.
			if (processVersionCheckResult2(mVersionCheckResult)) {
				onVersionCheckeProcessed();

				// パーミッション確認状態をリセット
				requestPermission = 0;
			}

		} else {
			onVersionCheckeProcessed2();
		}

		// Raised by onCreate or startWithContentsReload, and cleared here before the restart so
		// one request leads to one reload.
		if (ContentReloadFlag.contentReloadFlag) {
			ContentReloadFlag.contentReloadFlag = false;
			getSupportLoaderManager().restartLoader(LOADER_ID_API, null, this);
		}

		// 閲覧画面を閉じて戻ってきた場合に、フラグをtrueにしている
		if (isFromTicketsView) {
			// Cleared first so the refresh runs only once after the viewer closes with
			// SHARE_CLOSE.
			isFromTicketsView = false;
			((AbstractHomeFragment) mTicketListFragment).onRefreshByEndTicketView();
		}

		//-------------------
		// メニュー
		setMenuAppVisibility(mIsMenuShow, false);

		// プッシュ通知ダイアログの表示
		String message = getIntent().getStringExtra("ARG_MESSAGE");
		// Both keys are read before any removal; only the message and URL are removed below, and
		// the dialog depends on the message alone.
		String url = getIntent().getStringExtra("ARG_URL");
		String status = getIntent().getStringExtra("ARG_STATUS");
		if (!TextUtils.isEmpty(message)) {
			// Removing the message stops the same push dialog from appearing again on later
			// resumes of this intent.
			getIntent().removeExtra("ARG_MESSAGE");
			getIntent().removeExtra("ARG_URL");
			showPushDialog(message, url, status);
		}

		// Reuses request code 258 and a zero transition, then closes the FAB in case it was open.
		if (mIsFingerprintAuth) {
			mIsFingerprintAuth = false;
			Intent intent = new Intent(this, SupportActivity.class);
			startActivityForResult(intent, ActivityMode.PUSHED, 258);
			overridePendingTransition(0, 0);
			fabClose();
		}

		// The input-name screen opens only when the name is not yet entered, it was not just
		// skipped, there is no ticket for today, the device is online and no deep-link action is
		// pending.
		if (PreferenceHelper.getInputNameStatus(this) == false
				&& !isInputView
				&& !((TicketListFragment) mTicketListFragment).getWhetherTodayTicket()
				&& SystemInfo.isConnectInternet(this)
				&& !hasScheme()) {
			isInputView = true;
			InputNameWebActivity.start(this, PreferenceHelper.getUuid(this), PreferenceHelper.getTguardId(this));

		} else {
			isInputView = false;
		}

		//レビューダイアログの表示
		String lastStamp = PreferenceHelper.getLastStamp(this);
		// Review prompt: the last stamp must be at least 3 hours old by integer division, so 2 h
		// 59 min gives 2 and does nothing; the stamp is then removed whether or not the dialog
		// shows.
		if (0 < lastStamp.length()) {
			if (3 <= calcDiffDate(lastStamp) / (1000 * 60 * 60)) {
				String openReview = PreferenceHelper.getOpenReview(this);
				// 1000 * 60 * 60 * 24 is 86,400,000 ms per day, within int range; the dialog shows
				// if it was never opened or was last opened 180 or more whole days ago.
				if (openReview.length() == 0 || 180 <= calcDiffDate(openReview) / (1000 * 60 * 60 * 24)) {
					//dialog表示
					this.showReviewDialog();
				}
				PreferenceHelper.removeLastStamp(this);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// WebActivityからの戻り
		if (requestCode == 272 && resultCode == 1) {
			// Request code 272 with result code 1 marks the name as entered, which stops onResume
			// from opening the input-name screen again.
			PreferenceHelper.setInputNameStatus(this, true);

			Toast toast = new Toast(this);
			LayoutInflater inflater =
					(LayoutInflater) this.getLayoutInflater();
			int layoutId = R.layout.notice_input_success;
			View view = inflater.inflate(layoutId, null);

			toast.setView(view);
			toast.setDuration(Toast.LENGTH_LONG);
			// The custom toast sits at the bottom, offset 60 pixels upward.
			toast.setGravity(
					Gravity.BOTTOM,
					0,
					60);

			toast.show();
		}

		// Any return under request code 273 sets the flag, so the following resume skips the
		// input-name check once.
		if (requestCode == 273) {
			isInputView = true;
		}

		// 閲覧画面を終了させる場合はtrueにして一覧画面でリロードさせる
		if (data != null && data.getStringExtra("SHARE_CLOSE") != null) {
			isFromTicketsView = true;


		}

		// The superclass sees the result after this activity has updated its own flags.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 　権限許可
	 */
	protected void requestPermissions() {
		// Builds the list of storage permissions still missing: READ_MEDIA_IMAGES from API 33,
		// READ_EXTERNAL_STORAGE below that.
		final List<String> requiredPermissions = new ArrayList<>();

		if (Build.VERSION.SDK_INT >= 33) {
			int checkSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
				if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
					requiredPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
				}

		} else {
			int storagePermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);

			// ここでパーミッション問い合わせ（のThread起動）を行う必要があるかをチェック
			if (storagePermission != PackageManager.PERMISSION_GRANTED) {
				requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		}

		// 問い合わせの必要があるパーミッションがあるか
		if (requiredPermissions.size() > 0) {
			// パーミッション問い合わせが完了してないときだけ問い合わせる
			final String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
			try {
				// The answer arrives in onRequestPermissionsResult; exceptions here are swallowed,
				// which leaves requestPermission unchanged.
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_ID);
			} catch (Exception e) {

			}
		} else {
			// 必要な権限は許可済み
			onVersionCheckeProcessed2();
		}
	}

	// パーミッション許可
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		// requestPermission uses 0 for not yet asked this cycle, 1 for granted and 2 for denied.
		if (requestCode == REQUEST_PERMISSION_ID) {
			// パーミッション確認済み
			requestPermission = 1;

			if (grantResults != null) {
				// The first denied entry stops the loop, shows the settings dialog and returns
				// before the superclass call; an empty or null result array counts as granted.
				for (int i = 0; grantResults.length > i; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						// パーミッションが許可されてない
						requestPermission = 2;

						// パーミッションが付与されるまで停止
						finishWithConfirmInsufficientPrivileges();
						return;
					}
				}
			}

			// 権限付与完了によるリトライ
			onVersionCheckeProcessed2();
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 持っておくべき権限が許可されていない場合に表示するダイアログ
	 */
	public void finishWithConfirmInsufficientPrivileges() {
		// Only the positive button opens the app settings page and finishes this activity; any
		// other button value asks for the permissions again.
		showConfirm(
				R.string.dialog_title_finish_insufficient_privileges,
				R.string.dialog_button_app_settings_open,
				0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which != DialogInterface.BUTTON_POSITIVE) {
							requestPermissions();
						} else {
							//通常の設定アプリを起動する
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							// The settings screen opens in its own task, so finishing this
							// activity right after does not close it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
							finish();
						}
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Destroying the contents loader on pause drops any in-flight result; onResume restarts it
		// only when the flag or the routing rules call for it.
		getSupportLoaderManager().destroyLoader(LOADER_ID_API);
		// Clearing this lets the next onResume run the version check again.
		mIsMyAppCall = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Empty or false values are not stored, so on restore they come back as null or false.
		if (!TextUtils.isEmpty(mCid)) {
			outState.putString(ARG_CID, mCid);
		}
		if (!TextUtils.isEmpty(mTicketReceptionQuery)) {
			outState.putString(ARG_TICKET_RECEPTION_QUERY, mTicketReceptionQuery);
		}
		if (!TextUtils.isEmpty(mTicketGroupTranferReceptionQuery)) {
			outState.putString(ARG_TICKET_GRUP_TRANSFER_RECEPTION_QUERY, mTicketGroupTranferReceptionQuery);
		}
		if (mIsFingerprintAuth) {
			outState.putBoolean(ARG_FINGERPRINT_AUTH_FLUG, mIsFingerprintAuth);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Kept until onVersionCheckeProcessed2 consumes it on a later resume.
		mDisplayFrame = intent.getStringExtra("display_frame");

		parseUri((Uri) intent.getParcelableExtra(ARG_URI));

		// "myticket" shows the progress overlay at once; any other value clears mIsMyAppCall so
		// the next resume runs the version check.
		if (mDisplayFrame != null && mDisplayFrame.equals("myticket")) {
			this.setProgressOverlayVisible(true);
		} else {
			mIsMyAppCall = false;
		}

		intent.getData();

		// Replacing the intent lets onResume read push extras from this new intent instead of the
		// first one.
		setIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Back never pops directly; the confirm dialog decides whether to finish.
		this.finishWithConfirm();
	}

	/**
	 * These four getters return the flags the menu handlers set just before they call
	 * setNavigationBarResource, which reads them back.
	 */
	@Override
	public boolean isRightInfoButtonShow() {
		return mIsRightInfoButtonShow;
	}

	@Override
	protected boolean isBackButtonShow() {
		return mIsBackButtonShow;
	}

	@Override
	protected boolean isLeftMenuEnable() {
		return mIsLeftMenuEnable;
	}

	@Override
	protected boolean isFabShow() {
		return mIsFabShow;
	}

	@Override
	public void onImageButtonClick(View view) {
		// While the back button is shown the image button acts as the left button and returns to
		// My Ticket; otherwise the base handling applies.
		if (this.isBackButtonShow()) {
			this.onNavigationBarLeftButtonClick(view);
		} else {
			super.onImageButtonClick(view);
		}
	}

	@Override
	public void onNavigationBarLeftButtonClick(View view) {
		// The flags are set before setNavigationBarResource because it reads the back and
		// right-button state to choose which buttons to show.
		LinearLayout top_ticket_image_frame = (LinearLayout)findViewById(R.id.top_ticket_image_frame);

		((RadioButton) findViewById(R.id.btnMyticket)).setChecked(true);

		mIsLeftMenuEnable = true;
		mIsBackButtonShow = false;
		mIsFabShow = true;
		mIsRightInfoButtonShow = true;
		this.setNavigationBarResource(R.string.title_myticket);

		Handler handler = new Handler();
		// The fragment swap and FAB visibility run in a posted runnable after the current event,
		// and the FAB state is read from mIsFabShow at that time.
		handler.post(new Runnable() {
			public void run() {
				FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);

				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, mTicketListFragment)
						.commit();

				View fab = findViewById(R.id.fab_frame);

				// マイチケのときだけFABを表示
				if (isFabShow()) {

					fab.setVisibility(View.VISIBLE);
				} else {
					fab.setVisibility(View.INVISIBLE);
				}
			}
		});

		fabClose();
	}

	/**
	 * ナビゲーションバーの設定
	 *
	 * @param titleId
	 */
	@Override
	protected void setNavigationBarResource(int titleId) {
		// Returns early when the layout has no navigation bar, leaving mButtonMenu as it was.
		View navigation_bar = findViewById(R.id.navigation_bar);
		if (navigation_bar == null) {
			return;
		}

		TextView nav_title = (TextView) navigation_bar.findViewById(R.id.nav_bar_title);
		nav_title.setText(titleId);

		navigation_bar.findViewById(R.id.nav_bar_button_info).setVisibility(View.GONE);

		mButtonMenu = (ImageButton) navigation_bar.findViewById(R.id.nav_bar_Image_button);

		if (titleId == R.string.title_my_list) {
			navigation_bar.findViewById(R.id.nav_bar_Image_button_frame).setVisibility(View.GONE);
		} else {
			navigation_bar.findViewById(R.id.nav_bar_Image_button_frame).setVisibility(View.VISIBLE);
		}

		// The left button and the image-button frame are shown in opposite states, picked by
		// isWebView or the back-button flag.
		if (isWebView() || isBackButtonShow()) {
			navigation_bar.findViewById(R.id.nav_bar_left_button).setVisibility(View.VISIBLE);
			navigation_bar.findViewById(R.id.nav_bar_Image_button_frame).setVisibility(View.INVISIBLE);
		} else {
			navigation_bar.findViewById(R.id.nav_bar_left_button).setVisibility(View.INVISIBLE);
			navigation_bar.findViewById(R.id.nav_bar_Image_button_frame).setVisibility(View.VISIBLE);
		}

		// メニュー画面は右を表示させない
		LinearLayout nav_bar_right_button_menu_frame = (LinearLayout) navigation_bar.findViewById(R.id.nav_bar_right_button_menu_frame);
		ImageButton nav_bar_right_button_menu = (ImageButton) navigation_bar.findViewById(R.id.nav_bar_right_button_menu);

		// The right menu button is shown only when right buttons are allowed and the preference
		// flag is 1; with any other flag its visibility is left as it was.
		int feedEffectFlg = PreferenceHelper.getMemocolleListFlg(this);
		if (isRightInfoButtonShow()) {

			if (feedEffectFlg == 1) {
				nav_bar_right_button_menu_frame.setVisibility(View.VISIBLE);
				nav_bar_right_button_menu.setVisibility(View.VISIBLE);
			}

		} else {
			nav_bar_right_button_menu_frame.setVisibility(View.GONE);
			nav_bar_right_button_menu.setVisibility(View.GONE);
		}

		// The forward button and the new-info badge are hidden on every call.
		navigation_bar.findViewById(R.id.nav_bar_right_button_forward).setVisibility(View.GONE);
		TextView badge_newinfo = (TextView) navigation_bar.findViewById(R.id.nav_bar_badge_newinfo);
		badge_newinfo.setVisibility(View.GONE);
	}

	/**
	 * Same steps as the left navigation button; onVersionCheckeProcessed2 calls it with a null
	 * view for the "myticket" frame.
	 */
	public void onMenuMyticketClick(View view) {
		LinearLayout top_ticket_image_frame = (LinearLayout)findViewById(R.id.top_ticket_image_frame);
		RadioButton menu = (RadioButton) findViewById(R.id.btnMyticket);

		menu.setChecked(true);

		mIsLeftMenuEnable = true;
		mIsBackButtonShow = false;
		mIsFabShow = true;
		mIsRightInfoButtonShow = true;
		this.setNavigationBarResource(R.string.title_myticket);

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, mTicketListFragment)
						.commit();
				View fab = findViewById(R.id.fab_frame);

				// マイチケのときだけFABを表示
				if (isFabShow()) {
					fab.setVisibility(View.VISIBLE);
				} else {
					fab.setVisibility(View.INVISIBLE);
				}
			}
		});

		fabClose();


	}

	/**
	 * Same steps again; the finally of onLoadFinished calls it with a null view so every contents
	 * load ends on the My Ticket tab.
	 */
	public void onMenuMyticketClick2(View view) {

		LinearLayout top_ticket_image_frame = (LinearLayout)findViewById(R.id.top_ticket_image_frame);
		RadioButton menu = (RadioButton) findViewById(R.id.btnMyticket);

		menu.setChecked(true);

		mIsLeftMenuEnable = true;
		mIsBackButtonShow = false;
		mIsFabShow = true;
		mIsRightInfoButtonShow = true;
		this.setNavigationBarResource(R.string.title_myticket);

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, mTicketListFragment)
						.commit();
				View fab = findViewById(R.id.fab_frame);

				// マイチケのときだけFABを表示
				if (isFabShow()) {
					fab.setVisibility(View.VISIBLE);
				} else {
					fab.setVisibility(View.INVISIBLE);
				}
			}
		});

		fabClose();
	}

	/**
	 * Checks the Home radio and opens the ticket receive web screen; the main frame fragment is
	 * not changed.
	 */
	public void onMenuHomeClick(View view) {
		RadioButton menu = (RadioButton) findViewById(R.id.btnHome);
		menu.setChecked(true);
		TicketReceiveWebActivity.start(this, PreferenceHelper.getUuid(this));

		fabClose();
	}

	/**
	 * Hides the top ticket image frame, shows a back button and no FAB, then swaps in the
	 * TopFragment.
	 */
	public void onMenuInformationClick(View view) {
		LinearLayout top_ticket_image_frame = (LinearLayout)findViewById(R.id.top_ticket_image_frame);
		top_ticket_image_frame.setVisibility(View.GONE);
		RadioButton menu = (RadioButton) findViewById(R.id.btnInfo);

		menu.setChecked(true);

		mIsLeftMenuEnable = false;
		mIsBackButtonShow = true;
		mIsFabShow = false;
		mIsRightInfoButtonShow = false;
		this.setNavigationBarResource(R.string.title_info);

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, mTopPageFragment)
						.commit();

				View fab = findViewById(R.id.fab_frame);

				// マイチケのときだけFABを表示
				if (isFabShow()) {
					fab.setVisibility(View.VISIBLE);
				} else {
					fab.setVisibility(View.INVISIBLE);
				}
			}
		});

		fabClose();
	}

	/**
	 * Unlike the other tabs it does not check a radio button, and it closes the app menu as well.
	 */
	public void onMenuMyListClick(View view) {
		mIsLeftMenuEnable = false;
		mIsBackButtonShow = true;
		mIsFabShow = false;
		mIsRightInfoButtonShow = false;
		this.setNavigationBarResource(R.string.title_my_list);

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, mMyListFragment)
						.commit();
				findViewById(R.id.fab_frame).setVisibility(View.INVISIBLE);
			}
		});

		fabClose();
		setMenuAppVisibility(false);
	}

	/**
	 * Opens SupportActivity as a modal with request code 258 and no transition animation.
	 */
	public void onMenuSettingsClick(View view) {
		RadioButton menu = (RadioButton) findViewById(R.id.btnSettings);
		menu.setChecked(true);

		Intent intent = new Intent(this, SupportActivity.class);
		startActivityForResult(intent, ActivityMode.MODAL, 258);
		overridePendingTransition(0, 0);
		fabClose();
	}

	@Override
	public Loader<ContentsApiResult> onCreateLoader(int id, Bundle args) {
		// Args come only from the forced or periodic path in onVersionCheckeProcessed2; the other
		// restarts pass null and leave the flag as the last finish reset it.
		if (args != null) {
			mShouldFullRefresh = args.getBoolean(ARG_SHOULD_FULL_REFRESH);
		}

		this.setProgressOverlayVisible(true);
		mLoadStartTime = System.currentTimeMillis();
		// mLoadStartTime is taken just before the loader is built, so the timing covers the whole
		// request.
		return new ContentsApiLoader(this, mNeedCheckLogin);
	}

	@Override
	public void onLoadFinished(final Loader<ContentsApiResult> loader,
	                           final ContentsApiResult result) {
		try {
			// The network error text is the default message for the failure dialogs below; it is
			// replaced only by a failed status's own message.
			final String okMsg = this.getApplicationContext().getString(R.string.alert_message_network_error);
			String checkmsg = okMsg;

			long currentTime = System.currentTimeMillis();
			long lastRefresh = PreferenceHelper.getLastContentsApiRefreshTime(this);

			boolean contentReloaded = false;
			// Example: a refresh stored 61 minutes ago gives 3,660,000 ms, above 3,600,000, so
			// contentReloaded is true; a forced refresh sets it at any age.
			if ((currentTime - lastRefresh) > THRESHOLD_AUTO_FULL_REFRESH * MILLIS_TO_MIN || mShouldFullRefresh) {
				contentReloaded = true;
			}

			// Get notice web
			if (result != null && result.getCode() == 901 && result.getMessage() != null) {
				PreferenceHelper.saveNoticeText(this, result.getMessage());
			} else {
				PreferenceHelper.saveNoticeText(this, "");
			}

			boolean isSuccess = false;
			if (result != null) {
				// A logout or expiry returns at once, but the finally still destroys the loader,
				// switches to My Ticket and shows any notice.
				if (result.needLogout()) {
					this.onLoggedOut();
					return;
				}
				if (result.isExpired()) {
					this.onLoggedOut();
					return;
				}

				isSuccess = result.getStatus();

				if (isSuccess) {
					if (mLoadStartTime != 0) {
						Analytics.sendTiming(this, Analytics.Timing.HOME, System.currentTimeMillis() - mLoadStartTime);
					}
					mNeedCheckLogin = false;

					// A failed database save turns the result back to failure, so the refresh
					// time, reload time and force-reload flag below stay unchanged.
					isSuccess = onContentsReceived(result, null, true);
				}
				if (isSuccess) {
					if (contentReloaded) {
						PreferenceHelper.setLastContentsApiRefreshTime(this, currentTime);
					}

					// Only successful saves push the next automatic reload to the next 5-minute
					// boundary.
					updateNextAutoReloadTime();

					PreferenceHelper.setRequiredForceReload(this, false);

					if (SystemInfo.isConnectInternet(this)) {
						// The face-picture chain runs only when online; offline, the message set
						// below is not shown, because the dialogs read it only on failure.
						startFacePictureLorder();
					} else {
						checkmsg = this.getApplicationContext().getString(R.string.confirm_message_ticket_information);
					}
				} else if (!result.getStatus()) {
					checkmsg = result.getMessage();
				}
			}

			// コンテンツの件数を受け渡す
			List<TableA> list_ticket = null;
			// Counts the grouped ticket rows from the table the current API mode and language
			// select; a null list counts as 0.
			int table_ary_len = 0;
			if (PreferenceHelper.getContentsApiMode(this) == 2) {
				if (mTicketListTable != null) {
					if (LanguageUltility.isJa()) {
						list_ticket = mTicketListTable.get(this);
					} else {
						list_ticket = mTicketListInboundTable.get(this);
					}
				}
			} else {
				if (mTableATable != null) {
					if (LanguageUltility.isJa()) {
						list_ticket = mTableATable.get(this);
					} else {
						list_ticket = mTableAInboundTable.get(this);
					}
				}
			}

			if (list_ticket != null) {
				table_ary_len = list_ticket.size();
			}

			// Both branches add the number of future tours from the language's tour table to the
			// grouped ticket count.
			if (mTicketListOffsetChangeListener != null) {
				if (LanguageUltility.isJa()) {
					mTicketListOffsetChangeListener
							.onTicketListOffsetChange(
									mTourTable.getFutureTours(this).size() + table_ary_len,
									contentReloaded);
				} else {
					mTicketListOffsetChangeListener
							.onTicketListOffsetChange(
									mTourInboundTable.getFutureTours(this).size() + table_ary_len,
									contentReloaded);
				}
			}

			// On failure with a pending forced reload the only choice is to retry the same loader;
			// otherwise, with no offline concert to show, the user may retry or cancel.
			if (!isSuccess && PreferenceHelper.isRequiredForceReload(this)) {
				showAlert(checkmsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						HomeActivity.this.getSupportLoaderManager()
								.restartLoader(loader.getId(), null, HomeActivity.this);
					}
				});
			} else if (!isSuccess && !canShowOffline()) {
				showConfirm(checkmsg,
						R.string.dialog_button_reload, R.string.dialog_button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// -1 is DialogInterface.BUTTON_POSITIVE; cancelling drops the
								// pending cid so it is not opened by a later load.
								if (which == -1) {
									HomeActivity.this.getSupportLoaderManager()
											.restartLoader(loader.getId(), null, HomeActivity.this);
								} else {
									mCid = null;
								}
							}
						});
			} else if (isRequiredSharing()) {
				// Posting lets this callback and its finally finish before the share starts.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						startShare();
					}
				});
			} else {
				// The cid gives the first ticket that matches it; a ticket id from a reception
				// result, when present, replaces that choice.
				Ticket ticket = null;
				if (!TextUtils.isEmpty(mCid)) {
					if (LanguageUltility.isJa()) {
						List<Ticket> tickets = mTicketTable.getByCid(this, mCid);
						if (tickets != null && tickets.size() > 0) {
							ticket = tickets.get(0);
						}
					} else {
						List<Ticket> tickets = mTicketInboundTable.getByCid(this, mCid);
						if (tickets != null && tickets.size() > 0) {
							ticket = tickets.get(0);
						}
					}
				}

				if (!TextUtils.isEmpty(mTicketId)) {

					if (LanguageUltility.isJa()) {
						ticket = mTicketTable.getByItemId(this, mTicketId);
					} else {
						ticket = mTicketInboundTable.getByItemId(this, mTicketId);
					}
				}

				if (ticket != null) {
					if (LanguageUltility.isJa()) {
						Concert concert = mConcertTable.getByItemId(this, ticket.getCId());
						if (concert != null) {
							// Concert type "5" opens the smart ticket screen, any other type the
							// normal ticket screen; without a concert row nothing opens.
							if (concert.getType().equals("5")) {
								SmartTicketActivity.start(this, concert.getRecordId(), ticket.getOrderNo());
							} else {
								TicketActivity.start(this, concert.getRecordId(), ticket.getOrderNo());
							}
						}
					} else {
						Concert concert = mConcertInboundTable.getByItemId(this, ticket.getCId());
						if (concert != null) {
							if (concert.getType().equals("5")) {
								SmartTicketActivity.start(this, concert.getRecordId(), ticket.getOrderNo());
							} else {
								TicketActivity.start(this, concert.getRecordId(), ticket.getOrderNo());
							}
						}
					}
				}
				// Both pending keys are cleared once this branch has run, so a ticket opens at
				// most once per deep link or reception.
				mCid = null;
				mTicketId = null;
			}
		} finally {
			// Runs on every path, early returns included: it resets the refresh and timing state,
			// destroys the loader so the next restart loads anew, and switches to My Ticket.
			mShouldFullRefresh = false;
			mLoadStartTime = 0;
			this.getSupportLoaderManager().destroyLoader(loader.getId());

			// マイチケット画面へ切り替える
			onMenuMyticketClick2(null);

			// お知らせテキストがあればダイアログ表示
			String message = PreferenceHelper.getNoticeText(this);
			// The static flag keeps one notice dialog at a time across activities; it is cleared
			// only when OK is pressed.
			if (message != null && !message.equals("")) {
				if (!TicketApplication.mNoticeDialogShowing) {
					TicketApplication.mNoticeDialogShowing = true;
					IxvabexConfirmDialogFragment.show(
							getSupportFragmentManager(),
							R.string.dialog_title_error,
							message,
							R.string.dialog_button_ok,
							0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TicketApplication.mNoticeDialogShowing = false;
								}
							}
							, null);
				}
			}

		}

	}

	@Override
	public void onLoaderReset(Loader<ContentsApiResult> loader) {
	}

	/**
	 * Fragmentを必要とするが、必要としないので実装しません
	 */
	@Override
	public void requestPagerDisallowInterceptTouchEvent() {
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one, and null stops the offset
	 * updates.
	 */
	public void setTicketListOffsetChangeListener(TicketListOffsetChangeListener listener) {
		mTicketListOffsetChangeListener = listener;
	}

	String mVersionCheckResult = null;
	/**
	 * Shared between the version check, the permission request and its result; see
	 * onRequestPermissionsResult for the meaning of 0, 1 and 2.
	 */
	int requestPermission = 0;

	/**
	 * Defaults match the My Ticket tab; each menu handler rewrites all four before updating the
	 * navigation bar.
	 */
	boolean mIsRightInfoButtonShow = true;
	boolean mIsBackButtonShow = false;
	boolean mIsLeftMenuEnable = true;
	boolean mIsFabShow = true;

	/**
	 * バージョンチェック後の処理実行
	 */
	private void onVersionCheckeProcessed() {
		// Permission is asked only once per cycle and only from API 23; in any other state the
		// value is reset to 0 and routing runs directly.
		if (requestPermission == 0 && Build.VERSION.SDK_INT >= 23) {
			// パーミッション確認
			this.requestPermissions();
		} else {
			requestPermission = 0;
			onVersionCheckeProcessed2();
		}
	}

	/**
	 * パーミッション通過後の通常ルート
	 */
	private void onVersionCheckeProcessed2() {
		// ログインチェック
		if (!this.isLoggedIn()) {
			// Login is checked again because this runs on every resume and after permission
			// results, not only at creation.
			startActivity(new Intent(this.getApplicationContext(), LoginActivity.class));
			finish();
			return;
		}

		// The display frame is consumed once, and an unknown value is dropped without changing the
		// tab.
		if (mDisplayFrame != null) {
			if (mDisplayFrame.equals("myticket")) {
				this.setProgressOverlayVisible(true);
				onMenuMyticketClick(null);
			} else if (mDisplayFrame.equals("info")) {
				onMenuInformationClick(null);
			}

			mDisplayFrame = null;
		}
		// Order of precedence: a reception query, then a group transfer query, then a contents
		// reload when forced, when sharing is pending or when the reload time has passed.
		if (mTicketReceptionQuery != null) {
			getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_RECEPTION, null, mTicketReceptionLoaderCallbacks);
		} else if (mTicketGroupTranferReceptionQuery != null) {
			getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_GROUP_TRANSFER_RECEPTION, null,
					mTicketReceptionLoaderCallbacks);
		} else if (PreferenceHelper.isRequiredForceReload(this)
				|| isRequiredSharing() || System.currentTimeMillis() > mNextAutoReloadTimeMillis) {
			// mNextAutoReloadTimeMillis starts at Long.MIN_VALUE, so the first call in each
			// instance always reloads.
			mNeedCheckLogin = true;
			Bundle args = new Bundle();
			args.putBoolean(ARG_SHOULD_FULL_REFRESH, PreferenceHelper.isRequiredForceReload(this));
			getSupportLoaderManager().restartLoader(LOADER_ID_API, args, this);
		}
	}

	/**
	 * バージョンチェック
	 *
	 * @param result
	 * @return
	 */
	private boolean processVersionCheckResult2(String result) {
		// A null or empty result, or a denied permission, skips the dialogs; "2" demands an
		// update, "1" offers one, and any other value lets the flow go on.
		if (result == null || result.equals("") || requestPermission == 2) {
			return true;
		}
		if (result.compareTo("2") == 0) {
			// Marks a version dialog as raised so onResume skips the check until onPause clears
			// the flag; the mandatory dialog has only the update button, which opens the store URL
			// and finishes.
			mIsMyAppCall = true;

			showConfirm(R.string.message_get_newversion,
					R.string.button_get_new_version, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_googleplay))));

							finish();
						}
					});

			return false;
		}
		if (result.compareTo("1") == 0) {
			mIsMyAppCall = true;

			IxvabexConfirmDialogFragment.show(getSupportFragmentManager(),
					R.string.dialog_title_confirm,
					getString(R.string.message_get_newversion),
					R.string.button_get_new_version, R.string.button_later,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse(getString(R.string.url_googleplay))));
								finish();
								return;
							}

							// "Later" goes on with the permission step and routing as on the
							// normal path, then resets requestPermission to 0.
							onVersionCheckeProcessed();
							requestPermission = 0;
						}
					}, null);

			return false;
		}

		return true;
	}

	public class VersionCheckAsyncTask extends AsyncTask<Void, Void, Void> {
		Context context;
		/**
		 * Volatile because the worker thread writes it and onResume polls it from the UI thread.
		 */
		public volatile String result = null;

		public VersionCheckAsyncTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			String urlVersion = "";
			urlVersion = AppConfig.EMTG_API_VERSIONCHECK;
			String result2 = "";
			String version = "";
			// With an empty version-check URL no request is made and the result stays "", which
			// processVersionCheckResult2 treats as proceed.
			if (!urlVersion.equals("")) {
				version = SystemInfo.getAppVersion(context);

				// Sends the app version under the parameter "v" to the version-check endpoint and
				// keeps the response body as a string.
				DocRHttpRequest Request = new DocRHttpRequest(context, AppConfig.EMTG_API_VERSIONCHECK, null, null, "v", version);
				RHttpRequest mRhr = new RHttpRequest();
				result2 = mRhr.GetStringFromResponseInfo(mRhr.RHttpRequestExecute(Request, 1));
			}

			this.result = result2;

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Opens the information screen as a modal under request code 258.
	 */
	public void onInformationButtonClick(View view) {
		Intent intent = new Intent(this, InformationActivity.class);
		startActivityForResult(intent, ActivityMode.MODAL, 258);
	}

	/**
	 * Same switch to the TopFragment as the information menu, and it also closes the app menu.
	 */
	public void onRightButtonClick(View view) {
		LinearLayout top_ticket_image_frame = (LinearLayout)findViewById(R.id.top_ticket_image_frame);
		top_ticket_image_frame.setVisibility(View.GONE);
		RadioButton menu = (RadioButton) findViewById(R.id.btnInfo);

		menu.setChecked(true);

		mIsLeftMenuEnable = false;
		mIsBackButtonShow = true;
		mIsFabShow = false;
		mIsRightInfoButtonShow = false;
		this.setNavigationBarResource(R.string.title_info);

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_frame, mTopPageFragment)
						.commit();

				View fab = findViewById(R.id.fab_frame);

				// マイチケのときだけFABを表示
				if (isFabShow()) {
					fab.setVisibility(View.VISIBLE);
				} else {
					fab.setVisibility(View.INVISIBLE);
				}
			}
		});

		fabClose();
		setMenuAppVisibility(false);
	}

	/**
	 * Opens its screen as a modal with request code 258 and no transition, then closes the app
	 * menu.
	 */
	public void onMenuPiaCloakClick(View view) {
		Intent intent = new Intent(this, PiaCloakActivity.class);
		startActivityForResult(intent, ActivityMode.MODAL, 258);
		overridePendingTransition(0, 0);
		setMenuAppVisibility(false);
	}

	public void onFeedButtonClick(View view) {
		TicketReceiveWebActivity.start(this, PreferenceHelper.getUuid(this));
	}

	/**
	 * Saves first, then starts the image downloads, so they run against the new contents.
	 * Returns whether the contents were saved.
	 */
	public boolean onContentsReceived(ContentsApiResult result, List<String> tourIds, boolean isDeletingUnused) {
		// The image download services start even when the save returned false.
		boolean saved = saveContents(result, tourIds, isDeletingUnused);

		ImageDownloadService.start(getApplicationContext());

		StampImageDownloadService.start(getApplicationContext());
		return saved;
	}

	public void startFacePictureLorder() {
		// Face pictures are not loaded in API mode 2; initLoader also reuses a loader of the same
		// id that is still alive instead of starting a new one.
		if (PreferenceHelper.getContentsApiMode(this) == 2) {
			return;
		}
		this.getSupportLoaderManager().initLoader(LOADER_ID_FACE_PICTURE, null, mFacePictureLoaderCallback);
	}

	/**
	 * 取得したコンテンツをDBへ保存する
	 *
	 * @param result
	 * @param tourIds
	 * @param isDeletingUnused
	 */
	private boolean saveContents(final ContentsApiResult result, final List<String> tourIds, final boolean isDeletingUnused) {
		// All table writes share one transaction. setTransactionSuccessful is reached only when
		// nothing threw, and any exception is swallowed so endTransaction rolls the batch back
		// and false is returned.
		// The notice text is saved before the transaction and is kept either way.
		DBOpenHelper helper = DBOpenHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();

		PreferenceHelper.saveNoticeText(this, result.getNoticeText());

		try {

			// Clearing stray rows is the first write in the transaction, so it is rolled back
			// together with the rest on failure.
			DBProvider.preClearExtraneousContents(db);

			// 差分更新以外の場合、
			if (tourIds == null || tourIds.size() < 1) {

				// Full path: banners are deleted and refilled, artists and banners are saved in
				// both languages.
				db.delete("app_banners", null, null);
				mArtistTable.saveWithRollback(this, db, result.getArtists());
				mArtistInboundTable.saveWithRollback(this, db, result.getArtistsInbound());
				mBannerTable.saveWithRollback(this, db, result.getBanners());
				// チケットがありツアーが空の場合はツアー一覧を上書きしない
				if (result.getTickets() == null
						|| result.getTickets().size() <= 0
						|| result.getTours() == null
						|| result.getTours().size() != 0) {
					// Tours are replaced only when unused rows may be deleted and not when tickets
					// exist but the tour list is empty; example: 3 tickets and 0 tours keep the
					// old tours, 3 tickets and a null list replace them.
					if (isDeletingUnused) {
						mTourTable.saveAllTourList(this, db, result.getTours());
						mTourInboundTable.saveAllTourList(this, db, result.getToursInbound());
					}
				}

				// Concerts are then kept only for the future tours read back here, so tour saving
				// must run first.
				List<Tour> currentTours = null;
				if (LanguageUltility.isJa()) {
					currentTours = mTourTable
							.getFutureTours(this.getApplicationContext());
				} else {
					currentTours = mTourInboundTable
							.getFutureTours(this.getApplicationContext());
				}

				List<String> ids = new ArrayList<>();
				if (currentTours != null) {
					for (Tour tour : currentTours) {
						ids.add(tour.getItemId());
					}
				}

				mConcertTable.saveBelongToTourIds(this, db, result.getConcerts(), ids);
				// Inbound concerts are written only when their list is non-null and the inbound
				// concert id list is non-empty.
				if (result.getConcertsInbound() != null && result.getConcertInboundIds().size() > 0) {
					mConcertInboundTable.saveBelongToTourIds(this, db, result.getConcertsInbound(), ids);
				}

				// Japanese concert ids key the ticket save in both languages; the last argument
				// tells whether contents were loaded before.
				List<String> allConcertIds = result.getConcertIds();
				mTicketTable.saveBelongToConcertIds(this, db, result.getTickets(), allConcertIds, PreferenceHelper
						.hasLoadedContents(this));
				if (result.getTicketsInbound() != null && result.getTicketsInbound().size() > 0) {
					mTicketInboundTable.saveBelongToConcertIds(this, db, result.getTicketsInbound(), allConcertIds,
							PreferenceHelper.hasLoadedContents(this));
				}
				// Errors in the grouped ticket save are printed and not rethrown, so they leave
				// the other writes in the transaction standing.
				try {
					GroupTickets g_tickets = result.getGroupTickets();
					if (g_tickets != null) {
						List<TableA> tableAList = g_tickets.getTableAList();
						if (tableAList != null) {
							// API mode 2 writes to the ticket list tables, which are the same
							// tables onLoadFinished reads from in that mode.
							if (PreferenceHelper.getContentsApiMode(this) == 2) {
								mTicketListTable.save(this, tableAList);
							} else {
								mTableATable.save(this, tableAList);
							}
						}

						List<TableA> tableAListInbound = g_tickets.getTableAListInbound();
						if (tableAListInbound != null) {
							if (PreferenceHelper.getContentsApiMode(this) == 2) {
								mTicketListInboundTable.save(this, tableAListInbound);
							} else {
								mTableAInboundTable.save(this, tableAListInbound);
							}
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {

				// 差分更新: 指定されたツアー分のみ更新する
				List<String> cIds = null;
				// Per-tour path: concert ids for the requested tours are read before writing, then
				// tours, concerts and tickets are refreshed in both languages.
				if (LanguageUltility.isJa()) {
					cIds = mConcertTable.getRequestedConsertIds(this,
							tourIds);
				} else {
					cIds = mConcertInboundTable.getRequestedConsertIds(this,
							tourIds);
				}
				mTourTable.updateToursUpdateTime(this, db,
						tourIds);
				mConcertTable.saveBelongToTourIds(this, db,
						result.getConcerts(), tourIds);

				mTicketTable.saveBelongToConcertIds(this, db,
						result.getTickets(), cIds, true);

				mTourInboundTable.updateToursUpdateTime(this, db,
						tourIds);
				mConcertInboundTable
						.saveBelongToTourIds(this, db,
								result.getConcertsInbound(), tourIds);

				mTicketInboundTable.saveBelongToConcertIds(this, db,
						result.getTicketsInbound(), cIds, true);
				try {
					GroupTickets g_tickets = result.getGroupTickets();
					if (g_tickets != null) {
						List<TableA> tableAList = g_tickets.getTableAList();
						if (tableAList != null) {
							if (PreferenceHelper.getContentsApiMode(this) == 2) {
								mTicketListTable.save(this, tableAList);
							} else {
								mTableATable.save(this, tableAList);
							}

						}

						List<TableA> tableAListInbound = g_tickets.getTableAListInbound();
						if (tableAListInbound != null) {
							if (PreferenceHelper.getContentsApiMode(this) == 2) {
								mTicketListInboundTable.save(this, tableAListInbound);
							} else {
								mTableAInboundTable.save(this, tableAListInbound);
							}

						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Stamps are saved after either path and before the transaction is marked successful.
			mStampGroupRelationsTable.saveWithRollback(this, db, result.getStampGroupRelations());
			mStampGroupsTable.saveWithRollback(this, db, result.getStampGroups());
			mStampCoordinatesTable.saveWithRollback(this, db, result.getStampCoordinates());
			mStampRelationsTable.saveWithRollback(this, db, result.getStampRelations());
			mStampsTable.saveWithRollback(this, db, result.getStamps());

			// Reached only when no write threw; endTransaction in the finally then commits, while
			// an exception skips this and rolls everything back.
			db.setTransactionSuccessful();

			// From now on later ticket saves on the full path pass true for the loaded-before
			// argument.
			PreferenceHelper.setHasLoadedContents(this);

			// Observers of both ticket list views and the artist and banner tables are told to
			// reload.
			this.getContentResolver().notifyChange(DBProvider.getUri("view_ticket_list"), null);
			this.getContentResolver().notifyChange(DBProvider.getUri("view_ticket_list_inbound"), null);
			this.getContentResolver().notifyChange(mArtistTable.getUri(), null);
			this.getContentResolver().notifyChange(mArtistInboundTable.getUri(), null);
			this.getContentResolver().notifyChange(mBannerTable.getUri(), null);
			return true;
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void initNewInfoBadge(TextView appMenu) {
		// A count of 0 hides the badge; any other count is shown as its decimal text.
		int count = PreferenceHelper.getNewInfoCount(this);

		if (count != 0) {
			appMenu.setVisibility(View.VISIBLE);
			appMenu.setText(Integer.toString(count));
		} else {
			appMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Offline display is allowed when the language's concert table reports an item for now;
	 * onLoadFinished then skips the retry dialog.
	 */
	private boolean canShowOffline() {
		if (LanguageUltility.isJa()) {
			return mConcertTable.hasOfflineItemNow(this);
		} else {
			return mConcertInboundTable.hasOfflineItemNow(this);
		}
	}

	private void updateNextAutoReloadTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Rounds up to the next 5-minute mark: at 10:23:41 seconds are zeroed, then 5 - 23 % 5 = 2
		// minutes gives 10:25:00; at 10:25:30 it gives 10:30:00.
		c.add(Calendar.MINUTE, AUTO_RELOAD_PERIOD_MINUTE - c.get(Calendar.MINUTE) % AUTO_RELOAD_PERIOD_MINUTE);
		mNextAutoReloadTimeMillis = c.getTimeInMillis();
	}

	/**
	 * Loader
	 */
	private LoaderManager.LoaderCallbacks<DistributeApiResult> mTicketReceptionLoaderCallbacks =
			new LoaderManager.LoaderCallbacks<DistributeApiResult>() {
				// One callback object serves both reception loaders, and the loader id decides
				// which query and API type apply.
				@Override
				public Loader<DistributeApiResult> onCreateLoader(int id, Bundle args) {

					setProgressOverlayVisible(true);

					// チケット一覧のリフレッシュ
					try {
						// The list refresh runs before the loader exists; any exception from it is
						// ignored so the reception still starts.
						if (mTicketListFragment != null)
							((AbstractHomeFragment) mTicketListFragment).onRefresh2();
					} catch (Exception ex) {
					}

					if (id == LOADER_ID_TICKET_GROUP_TRANSFER_RECEPTION) {
						return new DistributeApiLoader(HomeActivity.this, DistributeApi.Type.RECEIVE_TICKET_GROUP_TRANSFER, mTicketGroupTranferReceptionQuery);
					} else {
						return new DistributeApiLoader(HomeActivity.this, DistributeApi.Type.RECEIVE, mTicketReceptionQuery);
					}
				}

				@Override
				public void onLoadFinished(final Loader<DistributeApiResult> loader, final DistributeApiResult result) {
					getSupportLoaderManager().destroyLoader(loader.getId());
					// Both queries are cleared below, so Reload puts back the one it retries.
					final String groupTransferQuery = mTicketGroupTranferReceptionQuery;
					// Both queries are read before any clearing so the dialog listeners can
					// restore them for a retry.
					final String receptionQuery = mTicketReceptionQuery;

					DialogInterface.OnClickListener ticketGroupTransferReceptionLoader = new
							DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the positive button restores the query and restarts the
									// same loader; any other button leaves it null.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										mTicketGroupTranferReceptionQuery = groupTransferQuery;
										getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_GROUP_TRANSFER_RECEPTION,
												null, mTicketReceptionLoaderCallbacks);
									} else {
										mTicketGroupTranferReceptionQuery = null;
									}
								}
							};

					DialogInterface.OnClickListener ticketReceptionLoader = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								mTicketReceptionQuery = receptionQuery;
								getSupportLoaderManager().restartLoader(LOADER_ID_TICKET_RECEPTION, null,
										mTicketReceptionLoaderCallbacks);
							} else {
								mTicketReceptionQuery = null;
							}
						}
					};

					if (loader.getId() == LOADER_ID_TICKET_GROUP_TRANSFER_RECEPTION) {
						// A null result means no response, so the network error confirm is shown
						// with reload and cancel.
						if (result == null) {
							HomeActivity.this.setProgressOverlayVisible(false);
							HomeActivity.this.showConfirm(R.string.alert_message_network_error,
									R.string.dialog_button_reload, R.string.dialog_button_cancel,
									ticketGroupTransferReceptionLoader);

						} else if (!result.getStatus()) {
							HomeActivity.this.setProgressOverlayVisible(false);

							if (result.isLoggdOut()) {
								onLoggedOut();
								return;
							} else if (result.getCode() == 923) {
								// Code 923 opens the auth page with the query, where "session_id="
								// becomes "s=", plus the tguard id; example: "a=1&session_id=abc"
								// becomes "a=1&s=abc". It returns before the contents reload.
								Uri baseUrl = Uri.withAppendedPath
										(Uri.parse(AppConfig.EMTG_API_DOMAIN), TicketApplication.getStringResource
												(R.string.api_fc_auth));
								mTicketGroupTranferReceptionQuery = mTicketGroupTranferReceptionQuery.replace
										("session_id=", "s=");
								DefaultWebActivity2.start(HomeActivity.this,
										baseUrl.toString() +
												"?" + mTicketGroupTranferReceptionQuery +
												"&tid=" + PreferenceHelper.getTguardId(HomeActivity.this));
								mTicketGroupTranferReceptionQuery = null;
								return;
							}

							// An empty server message falls back to the network error text; both
							// cases offer reload and cancel.
							String message = result.getMessage();
							if (TextUtils.isEmpty(message)) {
								HomeActivity.this.showConfirm(R.string.alert_message_network_error,
										R.string.dialog_button_reload, R.string.dialog_button_cancel,
										ticketGroupTransferReceptionLoader);
							} else {
								HomeActivity.this.showConfirm(message,
										R.string.dialog_button_reload, R.string.dialog_button_cancel,
										ticketGroupTransferReceptionLoader);
							}
						}
					} else if (loader.getId() == LOADER_ID_TICKET_RECEPTION) {
						if (result == null) {
							HomeActivity.this.setProgressOverlayVisible(false);
							HomeActivity.this.showConfirm(R.string.alert_message_network_error,
									R.string.dialog_button_reload, R.string.dialog_button_cancel,
									ticketReceptionLoader);

						} else if (!result.getStatus()) {
							HomeActivity.this.setProgressOverlayVisible(false);

							if (result.isLoggdOut()) {

								onLoggedOut();
								return;
							}

							String message = result.getMessage();
							if (TextUtils.isEmpty(message)) {
								HomeActivity.this.showConfirm(R.string.alert_message_network_error,
										R.string.dialog_button_reload, R.string.dialog_button_cancel,
										ticketReceptionLoader);
							} else {
								HomeActivity.this.showConfirm(message,
										R.string.dialog_button_reload, R.string.dialog_button_cancel,
										ticketReceptionLoader);
							}
						}
					}

					// Paths that do not return end here: both queries are cleared, a non-null
					// result's ticket id is kept for onLoadFinished to open, and contents are
					// reloaded.
					mTicketReceptionQuery = null;
					mTicketGroupTranferReceptionQuery = null;
					if (null != result) {
						mTicketId = result.getTicketId();
					}

					// Null args leave the previous mShouldFullRefresh value, which the last finish
					// already reset to false.
					getSupportLoaderManager().restartLoader(LOADER_ID_API, null, HomeActivity.this);
				}

				@Override
				public void onLoaderReset(Loader<DistributeApiResult> loader) {
				}
			};

	/**
	 * 顔写真ロード
	 */
	private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallback =
			new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {
				@Override
				public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
					return new FacePictureLoader(HomeActivity.this);
				}

				@Override
				public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult result) {
					getSupportLoaderManager().destroyLoader(loader.getId());

					// Ids always come from the Japanese tour table, whatever the display language.
					List<String> ids = new TourTable().getUniqueFacePictureIds(HomeActivity.this);

					if (ids != null && !ids.isEmpty()) {
						Bundle args = new Bundle();

						args.putStringArrayList(ARG_FACE_PICTURE_IDS, new ArrayList<>(ids));
						// The ids are copied into a new list inside the Bundle; each later load
						// removes one from it.
						getSupportLoaderManager()
								.initLoader(LOADER_ID_FACE_PICTURE_WITH_ID, args, mFacePictureWithIdLoaderCallback);
					}
				}

				@Override
				public void onLoaderReset(Loader<FacePictureApiResult> loader) {
				}
			};

	private LoaderManager.LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallback =
			new LoaderManager.LoaderCallbacks<FacePictureApiResult>() {

				// Kept between restarts, because restartLoader below passes null args and
				// onCreateLoader then takes the next id from this same list.
				private List<String> mFacePictureIds;

				@Override
				public Loader<FacePictureApiResult> onCreateLoader(int id, Bundle args) {
					if (args != null && args.containsKey(ARG_FACE_PICTURE_IDS)) {
						mFacePictureIds = args.getStringArrayList(ARG_FACE_PICTURE_IDS);
					}
					if (mFacePictureIds != null && !mFacePictureIds.isEmpty()) {
						// Works as a queue: with [a, b, c] the first load fetches a, each finish
						// restarts for b and then c, and the empty list leads to destroyLoader.
						final String ticketId = mFacePictureIds.remove(0);
						return new FacePictureLoader(HomeActivity.this, ticketId);
					}
					// may not be here
					return null;
				}

				@Override
				public void onLoadFinished(Loader<FacePictureApiResult> loader, FacePictureApiResult result) {
					if (mFacePictureIds != null && !mFacePictureIds.isEmpty()) {
						getSupportLoaderManager().restartLoader(LOADER_ID_FACE_PICTURE_WITH_ID, null, this);
					} else {
						getSupportLoaderManager().destroyLoader(loader.getId());
					}
				}

				@Override
				public void onLoaderReset(Loader<FacePictureApiResult> loader) {
				}
			};

	/**
	 * ワクチン接種証明書の取得Loader
	 */
	private LoaderManager.LoaderCallbacks<VaccineCertificateApiResult> mVaccineCertificateLoaderCallback =
			new LoaderManager.LoaderCallbacks<VaccineCertificateApiResult>() {
				@Override
				public Loader<VaccineCertificateApiResult> onCreateLoader(int id, Bundle args) {
					// The result is not used; the finish callback only destroys the loader.
					return new VaccineCertificateApiLoader(HomeActivity.this);
				}

				@Override
				public void onLoadFinished(Loader<VaccineCertificateApiResult> loader, VaccineCertificateApiResult
						result) {
					getSupportLoaderManager().destroyLoader(loader.getId());
				}

				@Override
				public void onLoaderReset(Loader<VaccineCertificateApiResult> loader) {
				}
			};

	/**
	 * Tracks whether the FAB is open so onAnimationEnd hides the sub-buttons only after a close.
	 */
	enum ButtonState {OPEN, CLOSE}

	@Override
	protected boolean isAndroidBackButtonEnable() {
		return true;
	}

	private void parseUri(Uri uri) {
		// A null URI leaves all pending actions as they were.
		if (uri == null) {
			return;
		}

		Uri deeplinkFpUri = Uri.parse(URL_FINGERPRINT_AUTH);
		String deeplinkFpScheme = deeplinkFpUri.getScheme();
		String deeplinkFpHost = deeplinkFpUri.getHost();

		Uri deeplinkRecUri = Uri.parse(URL_RECEPTION);
		Uri deeplinkTguardRecUri = Uri.parse(URL_TICKET_GROUP_TRANSFER_RECEPTION);
		String deeplinkScheme = deeplinkRecUri.getScheme();
		String deeplinkHost = deeplinkRecUri.getHost();
		String deeplinkPath = deeplinkRecUri.getPath();
		String deeplinkTguardScheme = deeplinkTguardRecUri.getScheme();
		String deeplinkTguardHost = deeplinkTguardRecUri.getHost();
		String deeplinkTguardPath = deeplinkTguardRecUri.getPath();
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();

		// The first match wins: the ticket pattern, then reception, then group transfer, then
		// fingerprint; a URI matching none changes nothing.
		String uriStr = scheme + "://" + host + path;
		Matcher match = URL_TICKET_PATTERN_REGEXP.matcher(uriStr);
		if (match.matches()) {
			// Example: a matching path "/ABC" gives the cid "ABC".
			mCid = path.substring(1);
		} else if (deeplinkScheme.equals(scheme)
				&& deeplinkHost.equals(host)
				&& deeplinkPath.equals(path)) {
			mTicketReceptionQuery = uri.getQuery();
		} else if (deeplinkTguardScheme.equals(scheme)
				&& deeplinkTguardHost.equals(host)
				&& deeplinkTguardPath.equals(path)) {
			mTicketGroupTranferReceptionQuery = uri.getQuery();
		} else if (deeplinkFpScheme.equals(scheme) && deeplinkFpHost.equals(host)) {
			// Only the flag is set; onResume opens SupportActivity on the next resume.
			mIsFingerprintAuth = true;
		}
	}

	private void onLoggedOut() {
		// The static flag keeps one logout alert at a time; its button clears the flag, opens
		// login and finishes this activity.
		if (!TicketApplication.mLoggedOutDialogShowing) {
			TicketApplication.mLoggedOutDialogShowing = true;
			this.showAlert(R.string.dialog_message_loggedout,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TicketApplication.mLoggedOutDialogShowing = false;
							startActivity(new Intent(HomeActivity.this.getApplicationContext(), LoginActivity.class));
							finish();
						}
					});

		}
		// Login information is dropped on every call, even when an alert is already showing.
		dropLoginInformation();
	}

	/**
	 * FABボタン処理
	 */

	ImageButton mFabAdd;
	/**
	 * These belong to each instance and are set from its own views in onCreate.
	 */
	RelativeLayout mFabCameraLayout, mFabCompassLayout;
	/**
	 * Covers the screen behind the open FAB; shown by fabOpen and hidden only in onAnimationEnd
	 * after a close.
	 */
	View mFabBackground;
	ButtonState mButtonState;

	private void fabOpen(int status) {
		float dpi = getResources().getDisplayMetrics().density;
		// A density of 2.75 gives (int) (2.75 * -8) = -22 px.
		int tuning = (int) (dpi * -8);

		mFabCameraLayout.setVisibility(View.VISIBLE);
		// The camera button moves up by tuning - status and the compass button by tuning - 2 *
		// status, so the two stack above the add button.
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(mFabCameraLayout, "translationY", (tuning - status));
		animator1.setDuration(200);
		animator1.start();

		mFabCompassLayout.setVisibility(View.VISIBLE);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(mFabCompassLayout, "translationY", tuning -
				(status * 2));
		animator2.setDuration(200);
		animator2.start();

		ObjectAnimator animator = ObjectAnimator.ofFloat(mFabAdd, "rotation", 45f);
		animator.setDuration(200);
		animator.start();

		mButtonState = ButtonState.OPEN;
		mFabBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the compass animator gets the listener, so onAnimationEnd fires once per close and
	 * hides the views after the 200 ms slide.
	 */
	private void fabClose() {

		ObjectAnimator animator1 = ObjectAnimator.ofFloat(mFabCameraLayout, "translationY", 0f);
		animator1.setDuration(200);
		animator1.start();

		ObjectAnimator animator2 = ObjectAnimator.ofFloat(mFabCompassLayout, "translationY", 0f);
		animator2.setDuration(200);
		animator2.addListener(this);
		animator2.start();

		ObjectAnimator animator = ObjectAnimator.ofFloat(mFabAdd, "rotation", 0f);
		animator.setDuration(200);
		animator.start();

		mButtonState = ButtonState.CLOSE;
	}

	@Override
	public void onAnimationEnd(final Animator animation) {
		// If fabOpen ran before the close animation ended, the state is OPEN and the views stay
		// visible.
		if (mButtonState == ButtonState.CLOSE) {
			mFabCameraLayout.setVisibility(View.GONE);
			mFabCompassLayout.setVisibility(View.GONE);

			mFabBackground.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationStart(final Animator animation) {

	}

	@Override
	public void onAnimationCancel(final Animator animation) {

	}

	@Override
	public void onAnimationRepeat(final Animator animation) {

	}

	/**
	 * Only cid, ticket id and the reception query count; a group transfer query or fingerprint
	 * flag does not block the input-name screen.
	 */
	private boolean hasScheme() {
		if ((mCid == null || mCid.isEmpty())
				&& (mTicketId == null || mTicketId.isEmpty())
				&& (mTicketReceptionQuery == null || mTicketReceptionQuery.isEmpty())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Always 0 in this activity.
	 */
	public int getCurrentPageIndex() {
		return 0;
	}

	/**
	 * 開始日時を引数とし、現在からの差分を算出する
	 *
	 * @param date 開始日時（yyyy/MM/dd HH:mm:ss形式）
	 * @return 差分
	 */
	private long calcDiffDate(String date) {
		// If parsing fails, startDate keeps the time it was created, just after nowDate, so the
		// difference is zero or slightly negative and the review thresholds in onResume are not
		// met.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		Date nowDate = new Date(System.currentTimeMillis());

		Date startDate = new Date();

		try {
			startDate = df.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return nowDate.getTime() - startDate.getTime();
	}

	/**
	 * レビューダイアログの表示
	 */
	private void showReviewDialog() {
		//dialog表示
		//そのときの時間を保存
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		Date nowDate = new Date(System.currentTimeMillis());

		String nowDateStr = df.format(nowDate);

		// The open time is saved before the dialog shows, so the 180-day wait counts from display
		// whichever button is pressed.
		PreferenceHelper.saveOpenReview(this.getApplicationContext(), nowDateStr);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.review_dialog_title);
		ad.setMessage(R.string.review_dialog_message);
		// Positive opens the store page with ACTION_VIEW, negative only closes, and neutral opens
		// the customer support web page.
		ad.setPositiveButton(R.string.review_dialog_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String marketUrl = "https://play.google.com/store/apps/details?id=jp.quatedor.ticket";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
				startActivity(intent);
			}
		});
		ad.setNegativeButton(R.string.review_dialog_after, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ad.setNeutralButton(R.string.review_dialog_cs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showCSWebView();
			}
		});

		ad.create().show();
	}

	/**
	 * お問い合わせWEB表示
	 */
	private void showCSWebView() {
		DefaultWebActivity.start(this, getString(R.string.for_cs_url));
	}

	/**
	 * 特典（メモリアルコレクション）画面に遷移
	 */
	@Override
	public void onPrivilegeButtonClick(View view) {
		// Opens a fixed privilege list path under AppConfig.EMTG_API_DOMAIN in the default web
		// screen.
		DefaultWebActivity.start(this, AppConfig.EMTG_API_DOMAIN + "/appli/v2/privilege/memorial_collection_lc_list.php");
	}

	public void checkNetworkStatus() {
		// Runs only when offline; the positive button opens this app's settings details page, and
		// the other button just closes the dialog.
		if (SystemInfo.isConnectInternet(this) == false) {
			final String packageUri = "package:" + this.getPackageName();

			this.showDialog(R.string.alert_message_please_confirm_cellular_title, R.string.alert_message_please_confirm_cellular,
					R.string.dialog_button_app_settings_open, R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (which == DialogInterface.BUTTON_POSITIVE) {
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageUri));
								HomeActivity.this.startActivity(intent);
							}
						}
					});
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View statusMarginArea = findViewById(R.id.status_bar_margin_area);
		// Runs on every focus change and sizes the margin view to the full width and the status
		// bar height from the base class.
		LinearLayout.LayoutParams statusLayoutMarging = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
				.MATCH_PARENT, super.mStatusBarHeight);
		statusMarginArea.setLayoutParams(statusLayoutMarging);
	}

}
