/*
 * Base screen for the app's activities, which subclasses tune by overriding boolean hooks. The
 * launching intent carries an ActivityMode that picks the theme in onCreate, the exit animation in
 * finish and which right-side navigation buttons appear. Shared state is kept across calls:
 * distribution results stored in onActivityResult are read later by startShare or
 * startMirrorShare, and the slide-in menu views filled by setupLayout are used by the menu toggles
 * together with a blurred snapshot of the screen. When a subclass asks for it, a background login
 * check can end in finishByLoggedOut, which shows one alert and wipes local tables, cookies and
 * stored images.
 */
package jp.quatedor.ticket.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import com.ixvabex.bootstrap.sns.MirrorChooserDialogFragment;
import com.ixvabex.bootstrap.sns.MirrorChooserDialogFragment.MirrorTargetApp;
import com.ixvabex.bootstrap.sns.MirrorChooserDialogFragment.MirrorTargetSelectedListener;
import com.ixvabex.bootstrap.sns.ShareChooserDialogFragment;
import com.ixvabex.bootstrap.sns.ShareChooserDialogFragment.ShareTargetApp;
import com.ixvabex.bootstrap.sns.ShareChooserDialogFragment.ShareTargetSelectedListener;
import com.ixvabex.bootstrap.utils.SystemInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.web.NotesActivity;
import jp.quatedor.ticket.activity.web.PushNotificationWebActivity;
import jp.quatedor.ticket.activity.web.TicketReceiveWebActivity;
import jp.quatedor.ticket.activity.web.UserInfoActivity;
import jp.quatedor.ticket.api.logincheck.LoginCheckApi;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;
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
import jp.quatedor.ticket.db.TableATable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketListInboundTable;
import jp.quatedor.ticket.db.TicketListTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.file.TicketImageManager;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.BlurImageUtil;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.LinkUrlUtil;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * Subclasses must call setupLayout before any menu method, because the menu fields stay null until
 * then. They must also assign mButtonMenu before the menu is hidden.
 */
public abstract class AbstractBaseActivity extends FragmentActivity {
	
	/**
	 * Not assigned in this class. setMenuAppVisibility(false) resets its image, so a subclass must
	 * set it first.
	 */
	protected ImageButton	mButtonMenu;
	
	protected static final String	RESULT_PARAM_LOGIN_FINISH	= "LOGIN_RESULT";
	
	protected static final String	AT_LOGIN_CLOSE	= "Login_Close";
	
	protected static final String	AT_LOGIN_FINISH	= "Login_finish";
	
	/**
	 * Feed value that makes the detail button in showPushDialog open the info tab instead of a
	 * URL.
	 */
	public static final String PUSH_FEED_FLAG = "2";
	
	public static final String ARG_MESSAGE = "ARG_MESSAGE";
	public static final String ARG_MESSAGEID = "ARG_MESSAGEID";
	public static final String ARG_STATUS = "ARG_STATUS";
	public static final String ARG_TID = "ARG_TID";
	public static final String ARG_URL = "ARG_URL";
	public static final String ARG_UUID = "ARG_UUID";
	
	/**
	 * Intent extra that carries the ActivityMode from startActivity(intent, mode) to the new
	 * activity's onCreate.
	 */
	private static final String		ARGS_ACTIVITY_MODE				= "ARGS_ACTIVITY_MODE";

	/**
	 * Query key that append() joins to SystemInfo's language code, giving for example
	 * "langtype=ja" when the code is "ja".
	 */
	private static final String		X_EMTG_LANGUAGE_CODE 			= "langtype=";
	
	/**
	 * Stays DEFAULT unless the launching intent has the mode extra. DEFAULT keeps the manifest
	 * theme and the normal transitions.
	 */
	private ActivityMode			mActivityMode					= ActivityMode.DEFAULT;
	
	/**
	 * Inflated lazily and added to the content view only once, on the first
	 * setProgressOverlayVisible call. Later calls only change its visibility.
	 */
	private View mProgressOverlay									= null;
	
	/**
	 * True from onResume until onPause. It starts true so that a launch made during onCreate still
	 * passes its mode.
	 */
	private boolean mIsResume										= true;
	
	/**
	 * Set as soon as a show or hide is requested, even while the slide animation is still running.
	 */
	protected boolean				mIsMenuShow						= false;
	
	/**
	 * Static, so every activity instance shares it. It becomes true when any result for
	 * REQUEST_CODE_MYAPP_CALL arrives, whatever the result code, and nothing in this class resets
	 * it.
	 */
	protected static boolean mIsMyAppCall							= false;
	
	private FrameLayout				mLayoutMenuApp;

	private LinearLayout 			mLayoutContentMenuApp;
	
	private ImageView				mImgBackgroundBlur;
	
	/**
	 * MODAL and PUSHED each select a style in onCreate and a matching exit transition in finish.
	 * MODAL also hides the forward label in the navigation bar.
	 */
	public enum ActivityMode {
		DEFAULT,
		MODAL,
		PUSHED
	}
	
	/**
	 * True only while a menu slide animation is playing, set by the animation listeners.
	 */
	private boolean mIsClicked = false;
	
	/**
	 * Only one listener is kept, so a new call replaces the old one. It is called after the base
	 * class has handled the result.
	 */
	private OnActivityResultListener mOnActivityResultListener				= null;
	
	/**
	 * Filled from a successful distribution result. startShare and startMirrorShare clear the
	 * message and cid but leave the session id in place.
	 */
	private String mDistributionSessionID;
	private String mDistributionShareMessage;
	private String mDistributionCid;
	
	protected static final int REQUEST_CODE_LOGIN = 4096;
	protected static final String RESULT_SESSION_ID = "RESULT_SESSION_ID";
	protected static final String RESULT_MESSAGE = "RESULT_MESSAGE";
	protected static final String RESULT_CID = "RESULT_CID";
	protected static final int REQUEST_CODE_DISTRIBUTION = 0x101;
	
	public static final int REQUEST_CODE_MYAPP_CALL = 0x102;
	public static final int REQUEST_CODE_WRITE_SETTING_CALL = 0x103;
	protected static final int REQUEST_CODE_NEW_STAMP = 0x104;
	
	protected static final int REQUEST_CODE_GATEPASS = 0x105;
	protected static final int REQUEST_CODE_FACE_QR = 0x106;
	
	protected static final int REQUEST_CODE_TRADE = 0x107;
	protected static final int REQUEST_CODE_UNLOCK = 0x108;
	
	public static final int REQUEST_CODE_QR_SHARE = 0x109;
	protected static final int REQUEST_CODE_INPUT_NAME = 0x110;
	protected static final int REQUEST_CODE_TICKET_VIEW = 0x111;
	protected static final int REQUEST_CODE_NEW_QR = 0x120;

	/**
	 * A forwardText of 0 means there is no forward label. In non-modal screens the gate pass
	 * button is then shown or hidden by iSGatepassShow.
	 */
	protected static final int NAVIGATIONBAR_BUTTON_DEFAULT = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The mode must be read and setTheme called before super.onCreate so that the theme
		// applies to the window and the views created later.
		Intent intent = getIntent();
		if(intent.hasExtra(ARGS_ACTIVITY_MODE)) {
			mActivityMode = (ActivityMode) intent.getSerializableExtra(ARGS_ACTIVITY_MODE);
		}
		switch (mActivityMode) {
			case MODAL:    setTheme(R.style.ModalActivity);   break;
			case PUSHED:   setTheme(R.style.PushedActivity);  break;
			default: break;
		}
		super.onCreate(savedInstanceState);
		
		IxvabexConfirmDialogFragment.dismiss(getSupportFragmentManager());
		// CookieSyncManager must be created before getInstance is used. Sync starts here and stops
		// in onDestroy.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		
		// Lets the content lay out under the status bar. Layouts make room with
		// status_bar_margin_area, which onResume hides below API 19.
		findViewById(android.R.id.content).setSystemUiVisibility(
				
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		
		// On API 21 and later the window paints its own tinted status bar. API 19 and 20 use the
		// translucent flag instead. Older versions get neither.
		if ( Build.VERSION.SDK_INT >= 21 ){
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        getWindow().addFlags(
	        		
	        		WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        getWindow().setStatusBarColor(Color.parseColor("#80000000"));
		}
		else if(Build.VERSION.SDK_INT >= 19) {
			
		     getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		
		
		// The check runs only for subclasses that return true from isCheckLogin. The network call
		// happens off the UI thread.
		if ( this.isCheckLogin() == true ) {
			new LoginCheckAsyncTask(getApplicationContext()).execute();
		}
	}
	
	/**
	 * Measured once, on the first focus change, because the window frame is not known earlier. It
	 * reads 0 until then.
	 */
	public int mStatusBarHeight;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (mStatusBarHeight == 0) {
			mStatusBarHeight = getStatusBarHeight();
		}
	}
	
	/**
	 * The top of the visible display frame is the height taken by the status bar. For example, a
	 * 72px bar gives rect.top = 72.
	 */
	public int getStatusBarHeight() {

	    Rect rect = new Rect();
		getWindow().getDecorView()
			.getWindowVisibleDisplayFrame(rect);
	    return rect.top;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
		
		// Below API 19 the content does not extend under the status bar, so the margin strips
		// would leave an empty gap. Each id is null-checked because not every layout has both.
		if(19 > Build.VERSION.SDK_INT) {
			
			View somearea = findViewById(R.id.status_bar_margin_area);
			
			if(somearea != null) {
				
				somearea.setVisibility(View.GONE);
			}
			
			View someareaMenu = findViewById(R.id.app_menu_status_bar_margin_area);
			
			if(someareaMenu != null) {
				
				someareaMenu.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// From here on, startActivity no longer adds the mode, and startActivityForResult starts
		// nothing.
		mIsResume = false;
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Pairs with startSync in onCreate. It runs for every instance that is destroyed.
		CookieSyncManager.getInstance().stopSync();
	}

	public void setActivityResultListener(OnActivityResultListener  onActivityResultListener) {
		mOnActivityResultListener = onActivityResultListener;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// With RESULT_OK, data is read without a null check. The stored fields make
		// isRequiredSharing true until startShare runs.
		if (requestCode == REQUEST_CODE_DISTRIBUTION && resultCode == RESULT_OK) {
			PreferenceHelper.setRequiredForceReload(this, true);
			mDistributionCid = data.getStringExtra(RESULT_CID);
			mDistributionShareMessage = data.getStringExtra(RESULT_MESSAGE);
			mDistributionSessionID = data.getStringExtra(RESULT_SESSION_ID);
		} else if (requestCode == REQUEST_CODE_MYAPP_CALL) {
			mIsMyAppCall = true;
		}
		
		// The listener sees every result, including the two handled above, after the fields are
		// already updated.
		if( null != mOnActivityResultListener ){
			mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public interface OnActivityResultListener{
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Empty hook. Nothing in this class calls it.
	 */
	protected void onActivityResultCore(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void finish() {
		// overridePendingTransition has to follow finish directly so that it replaces the default
		// exit animation. Each mode reverses the entry style chosen in onCreate.
		super.finish();
		switch (mActivityMode) {
			case MODAL:
				overridePendingTransition(R.anim.glpgslib_ios_slide_dont_move, R.anim.glpgslib_ios_slide_out_down);
				break;
				
			case PUSHED:
				overridePendingTransition(R.anim.glpgslib_ios_slide_in_left, R.anim.glpgslib_ios_slide_out_right);
				break;
				
			default:
				break;
		}
	}
	/**
	 * When the activity is not resumed, the intent still starts but without a mode, so the target
	 * opens as DEFAULT.
	 */
	public final void startActivity(Intent intent, ActivityMode mode) {
		if (mIsResume) {
			intent.putExtra(ARGS_ACTIVITY_MODE, mode);
		}
		super.startActivity(intent);
	}
	/**
	 * Unlike startActivity, nothing is launched while the activity is not resumed, so no result
	 * will come back.
	 */
	public final void startActivityForResult(Intent intent, ActivityMode mode, int requestCode) {
		if (mIsResume) {
			intent.putExtra(ARGS_ACTIVITY_MODE, mode);
			super.startActivityForResult(intent, requestCode);
		}
	}
	/**
	 * Only the positive button finishes. The confirm overload passes the title string as the
	 * dialog message.
	 */
	public void finishWithConfirm() {
		showConfirm(
				R.string.dialog_title_finish,
				R.string.dialog_button_yes,
				R.string.dialog_button_no,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							finish();
						}
					}
				});
	}
	
	/**
	 * A null or empty url does nothing. With confirm set, the OK button calls this method again
	 * with confirm false, so the language check and the launch happen only once.
	 */
	public void startBrowser(final String url, final boolean confirm) {
		if(TextUtils.isEmpty(url)) return;
		
		if (confirm) {
			
			IxvabexConfirmDialogFragment.show(
					getSupportFragmentManager(),
					R.string.dialog_title_confirm,
					getResources().getString(R.string.dialog_message_open_browser),
					R.string.dialog_button_ok,
					R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								startBrowser(url, false);
							}
						}
					},
					null);
			
		} else {
			String openUrl = url;
			
			// These pages are opened without the language parameter
			if (!url.contains("https://service.example/login/forgot.php") &&
					!url.contains("http://service.example/feature/dticket/") &&
					!url.contains("faq") &&
					!url.contains("langtype")){
				
				// The checks are substring matches, so any URL containing "faq" anywhere, or one
				// that already has "langtype", is opened unchanged.
				openUrl = appendLanguageCode(openUrl);
			}
			
			// Opens through ACTION_VIEW, so whichever app handles the scheme receives the URL.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)));
		}
	}
	
	/**
	 * Any "?" counts, even one after a fragment. For example, "a/b" becomes "a/b?langtype=ja" and
	 * "a?x=1" becomes "a?x=1&langtype=ja".
	 */
	public String appendLanguageCode(String url) {
		
		if (url.contains("?")) {
			
			return append(url, false);
			
		} else {
			
			return append(url, true);
		}
	}
	
	/**
	 * isQuestioned true means the URL has no query yet, so "?" is added. Otherwise "&" is added.
	 */
	public String append(String url, boolean isQuestioned) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		if (isQuestioned) {
			sb.append("?");
		} else {
			sb.append("&");
		}
		sb.append(X_EMTG_LANGUAGE_CODE + SystemInfo.getLanguageCode());
		return sb.toString();
	}
	
	/**
	 * A null feed shows nothing. The detail button is wired as the negative button, so every
	 * listener here checks BUTTON_NEGATIVE.
	 */
	public void showPushDialog(String message, final String url,String feed) {
		
		if(feed == null) return;
		
		if (feed.equals(PUSH_FEED_FLAG)) {

			showDialog(
				R.string.push_dialog_title_confirm,
				message,
				R.string.push_dialog_button_close2,
				R.string.push_dialog_button_detail,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_NEGATIVE){
							// The current layout must contain btnInfo. Clicking it switches to the
							// info tab instead of opening a URL.
							RadioButton btnInfo = ((RadioButton)findViewById(R.id.btnInfo));
							btnInfo.performClick();
											}
					}
				});
		} else {
				// Without a URL only a close button is shown, and no listener is attached.
				if (TextUtils.isEmpty(url)) {
					showDialog(
						R.string.push_dialog_title_confirm,
						message,
						R.string.push_dialog_button_close,
						0,
						null);
								} else {
					showDialog(
						R.string.push_dialog_title_confirm,
						message,
						R.string.push_dialog_button_close2,
						R.string.push_dialog_button_detail,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_NEGATIVE) {
									// Flagged links have the flag removed and open in an external
									// browser without a confirm dialog. Other links open in the
									// in-app push web screen.
									if (LinkUrlUtil.hasExternalLinkFlag(url)) {
										startBrowser(LinkUrlUtil.removeExternalLinkFlag(url), false);
									} else {
										PushNotificationWebActivity.start(AbstractBaseActivity.this, url);
									}
								}
							}
						});
				}
		}
	}
	
	/**
	 * Returns true only when the URL carries the external flag, so the caller can skip its own
	 * handling. The confirm dialog is still shown before leaving the app.
	 */
	public boolean startBrowerIfNeed(String url) {
		
		if (LinkUrlUtil.hasExternalLinkFlag(url)) {
			startBrowser(LinkUrlUtil.removeExternalLinkFlag(url), true);
			return true;
		}
		return false;
	}
	
	/**
	 * The static overloads let any FragmentActivity use these dialogs. The title string is sent as
	 * the message, under the fixed confirm title.
	 */
	public static void showConfirm(FragmentActivity activity, int titleId, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		showConfirm(activity, activity.getResources().getString(titleId), positiveId, negativeId, listener);
	}
	
	public static void showConfirm(FragmentActivity activity, String message, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		showDialog(activity, R.string.dialog_title_confirm, message, positiveId, negativeId, listener);
	}
	
	public void showConfirm(int titleId, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		showConfirm(this, titleId, positiveId, negativeId, listener);
	}
	
	public void showConfirm(String message, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		showDialog(R.string.dialog_title_confirm, message, positiveId, negativeId, listener);
	}
	
	/**
	 * Error alerts pass 0 for the negative button, as the other single-button calls in this class
	 * do.
	 */
	public void showAlert(int messageId, DialogInterface.OnClickListener listener) {
		showDialog(R.string.dialog_title_error,
				getResources().getString(messageId),
				R.string.dialog_button_ok,
				0,
				listener);
	}
	
	public void showJaAlert(int messageId, DialogInterface.OnClickListener listener) {
		showDialog(R.string.dialog_title_error_ja,
				getResources().getString(messageId),
				R.string.dialog_button_ok,
				0,
				listener);
	}
	
	public void showAlert(String message, DialogInterface.OnClickListener listener) {
		showDialog(R.string.dialog_title_error, message, R.string.dialog_button_ok, 0, listener);
	}
	
	/**
	 * A messageId of 0 or less shows nothing, with no error.
	 */
	public void showDialog(int titleId, int messageId, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		if (messageId > 0) {
			showDialog(titleId, getResources().getString(messageId), positiveId, negativeId, listener);
		}
	}
	
	/**
	 * Every dialog overload ends here. An empty or null message shows nothing.
	 */
	public static void showDialog(FragmentActivity activity, int titleId, String message, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		if (!TextUtils.isEmpty(message)) {
			IxvabexConfirmDialogFragment.show(
					activity.getSupportFragmentManager(),
					titleId,
					message,
					positiveId,
					negativeId,
					listener,
					null);
		}
	}


	public void showDialog(int titleId, String message, int positiveId, int negativeId, DialogInterface.OnClickListener listener) {
		showDialog(this, titleId, message, positiveId, negativeId, listener);
	}
	
	/**
	 * Default hooks like this one return fixed values. Subclasses override them to change the
	 * navigation bar, the menu and the back key.
	 */
	protected boolean isRightInfoButtonShow(){
		return false;
	}
	
	protected boolean iSGatepassShow(){
		return false;
	}
	
	protected boolean isBackButtonShow() {
		return false;
	}
	
	protected void setNavigationBarResource(int titleId) {
		this.setNavigationBarResource(titleId, false, NAVIGATIONBAR_BUTTON_DEFAULT);
	}
	
	protected boolean isCheckLogin() {
		return false;
	}
	protected void setNavigationBarResource(int titleId, boolean isCloseText, int forwardText) {
		this.setNavigationBarResource(titleId, isCloseText, forwardText, false);
	}
	
	protected boolean isLeftMenuEnable() {
		return true;
	}
	
	protected boolean isWebView() {
		return false;
	}
	
	/**
	 * By default the Android back key works only when the navigation back button is shown.
	 * dispatchKeyEvent enforces this.
	 */
	protected boolean isAndroidBackButtonEnable() {
		return this.isBackButtonShow();
	}
	
	/**
	 * Assumes the layout has navigation_bar with the gate pass button. The image and the enabled
	 * state change together.
	 */
	protected void setGatepassEnabled(boolean enabled){
		ImageButton button =
				(ImageButton)findViewById(R.id.navigation_bar).
				findViewById(R.id.gatepass_enter_button);
		
		if(enabled){
			button.setImageResource(R.drawable.gatepass_enter_on);
		}else{
			button.setImageResource(R.drawable.gatepass_enter_off);
		}
		
		button.setEnabled(enabled);
	}

	protected void setNavigationBarResource(
			int titleId,
			boolean isCloseText,
			int forwardText,
			boolean isForwardInvisible) {
		this.setNavigationBarResource(
				titleId, isCloseText, forwardText, isForwardInvisible, false);
	}
	
	/**
	 * Every shorter overload ends here. Screens without navigation_bar are skipped.
	 */
	protected void setNavigationBarResource(
			int titleId,
			boolean isCloseText,
			int forwardText,
			boolean isForwardInvisible,
			boolean isTitleCenter) {
		View navigationBar = findViewById(R.id.navigation_bar);
		if (navigationBar == null) return;
		
		((TextView) navigationBar.findViewById(R.id.nav_bar_title)).setText(titleId);
		if(isTitleCenter){
			
			((TextView) navigationBar.findViewById(R.id.nav_bar_title)).setGravity(Gravity.CENTER);
		}else{
			
			((TextView) navigationBar.findViewById(R.id.nav_bar_title)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		
		ImageButton closeButton = (ImageButton) navigationBar.findViewById(R.id.nav_bar_left_button);
		
		// The left button is shown when either close text is asked for or isBackButtonShow returns
		// true.
		if(!isCloseText && !isBackButtonShow()){
			closeButton.setVisibility(View.GONE);
		}else{
			closeButton.setVisibility(View.VISIBLE);
			
		}
		ImageButton rightButtonClose = (ImageButton) navigationBar.findViewById(R.id.nav_bar_right_button_close);
		LinearLayout rightButtonMenu = (LinearLayout) navigationBar.findViewById(R.id.nav_bar_right_button_menu_frame);
		LinearLayout imageButton = (LinearLayout) navigationBar.findViewById(R.id.nav_bar_Image_button_frame);
		TextView rightButtonforward =(TextView) navigationBar.findViewById(R.id.nav_bar_right_button_forward);
		ImageButton gatePassButton = (ImageButton)navigationBar.findViewById(R.id.gatepass_enter_button);
		
		// Modal and web screens never show the forward label, and the gate pass button is left in
		// whatever state it had.
		if(mActivityMode == ActivityMode.MODAL || isWebView()){
			
			if(isRightInfoButtonShow()){
				
				rightButtonMenu.setVisibility(View.VISIBLE);
			}else{
				
				rightButtonMenu.setVisibility(View.GONE);
			}
			rightButtonforward.setVisibility(View.GONE);
			
		}else{
			// A non-zero forwardText shows the label and leaves the gate pass button unchanged.
			// Only the else branch applies iSGatepassShow.
			if(forwardText != 0){
				
				if(isRightInfoButtonShow()){
					
					rightButtonMenu.setVisibility(View.VISIBLE);
				}else{
					
					rightButtonMenu.setVisibility(View.GONE);
				}
				rightButtonforward.setVisibility(View.VISIBLE);
				rightButtonforward.setText(forwardText);
					
			}else{
				
				if(isRightInfoButtonShow()){
					
					rightButtonMenu.setVisibility(View.VISIBLE);
				}else{
					
					rightButtonMenu.setVisibility(View.GONE);
				}
				
				if(iSGatepassShow()){
					
					gatePassButton.setVisibility(View.VISIBLE);
				}else{
					
					gatePassButton.setVisibility(View.GONE);
				}
			}
		}
		
		if(isLeftMenuEnable()){
			
			imageButton.setVisibility(View.VISIBLE);
		}else{
			
			imageButton.setVisibility(View.GONE);
		}
		
		// Applied last, so it overrides the VISIBLE set above. INVISIBLE keeps the label's space
		// in the layout.
		if(isForwardInvisible){
			rightButtonforward.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A fully transparent bar lets the ticket background show through. Screens without a
	 * navigation bar are skipped.
	 */
	protected void setNavigationBarColorTheBackgroundTicketColor(){
		View navigationBar = findViewById(R.id.navigation_bar);
		if (navigationBar == null) return;
		
		navigationBar.setBackgroundColor(Color.parseColor("#00000000"));
	}
	
	/**
	 * Changes the title to black and swaps the left arrow image.
	 */
	protected void setNavigationbarBlackColor() {
		
		View navigationBar = findViewById(R.id.navigation_bar);
		((TextView) navigationBar.findViewById(R.id.nav_bar_title)).setTextColor(
				Color.BLACK);
		((ImageButton) navigationBar.findViewById(R.id.nav_bar_left_button)).setImageResource(
				R.drawable.icon_arrow_left_on); 
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Both the down and the up BACK events are consumed while the key is disabled, so the
		// activity is not closed.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && (!isAndroidBackButtonEnable())){
			
				
				return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Both navigation buttons finish by default, which plays the mode's exit transition.
	 */
	public void onNavigationBarLeftButtonClick(View v) {
		this.finish();
	}
	
	public void onNavigationBarRightButtonClick(View v) {
		this.finish();
	}
	/**
	 * Empty click handlers that subclasses override.
	 */
	public void onTradeButtonClick(View v) {
	}
	
	public void onPrivilegeButtonClick(View v){		
		
	}
	
	public void onShareCancelButtonClick(View v){}
	
	public void onPiaReturnTicketButtonClick(View v){}
	
	public void onStartDistributeButtonClick(View v) {
	}
	
	public void onCancelDistributeButtonClick(View v) {
	}
	
	public void onReturnTicketButtonClick(View v){}
	
	public void requestPagerDisallowInterceptTouchEvent() {}
	
	/**
	 * True while a distribution result has left a share message that startShare has not yet used.
	 */
	protected boolean isRequiredSharing() {
		return ! TextUtils.isEmpty(mDistributionShareMessage);
	}
	
	protected void startShare() {
		if (TextUtils.isEmpty(mDistributionShareMessage)) return;
		// cid is copied to a final local because the fields are cleared right after show, before
		// the user picks a target.
		final String cid = mDistributionCid;
			
		ShareChooserDialogFragment dialog = ShareChooserDialogFragment.createInstance(getString(R.string.share_dialog_title), getString(R.string.app_name),
				mDistributionShareMessage, mDistributionSessionID, "",
				EnumSet.allOf(ShareTargetApp.class));
		// The dialog cannot be cancelled, so it closes only through a choice. Every choice ends in
		// onShared.
		dialog.setCancelable(false);
		dialog.setShareTargetSelectedListener(new ShareTargetSelectedListener() {
			@Override
			public void onTargetSelected(ShareTargetApp targetApp) {
				switch (targetApp) {
				case Line:
					Analytics.sendEvent(AbstractBaseActivity.this, Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_LINE, cid);
					break;
				case Mail:
					Analytics.sendEvent(AbstractBaseActivity.this, Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_MAIL, cid);
					break;
				case QRCode:
					
					Analytics.sendEvent(AbstractBaseActivity.this, Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_MAIL,
							cid);
					break;
				default:
					break;
				}
				onShared();
			}
			
			@Override
			public void onOtherSelected() {
				
				onShared();
			}
		});
		dialog.show(getSupportFragmentManager(), AbstractBaseActivity.class.getName());
		mDistributionShareMessage = null;
		mDistributionCid = null;
	}
	
	protected void startMirrorShare(Ticket ticket, Tour tour) {
		
		// The start date is read in seconds and multiplied by 1000 for Calendar's milliseconds. It
		// is then formatted with a fixed pattern in the Japanese locale.
		long longStartData = ticket.getConcert(this).getStartDate(ticket);
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTimeInMillis(longStartData * 1000L);
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm",
				Locale.JAPAN);
		
		String strCalendar = format.format(calendar.getTime());
		final String cid = mDistributionCid;
		
		// The message is built from the sent_companion_message template in this order: artist,
		// title, venue, then the formatted date.
		MirrorChooserDialogFragment dialog = MirrorChooserDialogFragment
				.createInstance(
						getString(R.string.share_dialog_title),
						getString(R.string.app_name),
						String.format(getString(R.string.sent_companion_message),
								tour.getArtistName(),
								tour.getTitle(),
								ticket.getConcert(this).getPlaceName(),
								strCalendar),
						mDistributionSessionID,
						"",
						EnumSet.allOf(MirrorTargetApp.class));
		dialog.setCancelable(false);
		dialog.setMirrorTargetSelectedListener(new MirrorTargetSelectedListener() {
			@Override
			public void onMirrorTargetSelected(MirrorTargetApp targetApp) {
				switch (targetApp) {
				case Line:
					Analytics.sendEvent(AbstractBaseActivity.this,
							Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_LINE,
							cid);
					break;
				case Mail:
					Analytics.sendEvent(AbstractBaseActivity.this,
							Analytics.EventWithLabel.DISTRIBUTE_SEND_WITH_MAIL,
							cid);
					break;
				default:
					break;
				}
				onShared();
			}
			
			// Unlike startShare, choosing "other" here does not call onShared.
			@Override
			public void onOtherSelected() {
				
			}
		});
		dialog.show(getSupportFragmentManager(), AbstractBaseActivity.class.getName());
		mDistributionShareMessage = null;
		mDistributionCid = null;
	}

	protected void onShared() {}
	
	public void setProgressOverlayVisible(boolean isVisible) {
		if (mProgressOverlay == null) {
			// If inflation gives null, nothing is added and a later call tries again. Otherwise
			// the overlay is added on top of the content view.
			mProgressOverlay = View.inflate(this, R.layout.view_progress_overlay, null);
			if (mProgressOverlay == null) return;
			((ViewGroup) findViewById(android.R.id.content)).addView(mProgressOverlay);
		}
		mProgressOverlay.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The user counts as logged in whenever a non-empty uuid is stored.
	 */
	protected boolean isLoggedIn() {
		String uid = PreferenceHelper.getUuid(this);
		return !TextUtils.isEmpty(uid);
	}
	
	/**
	 * A WebView is created only when no user agent is stored yet, so the cost is paid once. As
	 * with any WebView, it has to run on the UI thread.
	 */
	protected void ensureUserAgent() {
		if (TextUtils.isEmpty(PreferenceHelper.getUserAgent(this))) {
			String savedUserAgent = new WebView(this)
					.getSettings().getUserAgentString();
			PreferenceHelper.saveUserAgent(this, savedUserAgent);	
		}
	}
	
	/**
	 * The flag lives on TicketApplication, so only one logged-out alert shows across all
	 * activities. Tapping OK clears it and finishes this activity.
	 */
	protected void finishByLoggedOut() {
		
		if(!TicketApplication.mLoggedOutDialogShowing ) {
			
			
			TicketApplication.mLoggedOutDialogShowing = true;
			showAlert(R.string.dialog_message_loggedout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					TicketApplication.mLoggedOutDialogShowing = false;
					
					finish();
				}
			});
		}
		
		// Runs on every call, even when the alert was already showing.
		dropLoginInformation();
	}
	
	protected void dropLoginInformation() {
		// The tutorial flag is saved before the preferences are dropped and restored at the end,
		// so the tutorial is not shown again.
		boolean isTutorialViewed = PreferenceHelper.getTutorialViewed(this);
		PreferenceHelper.dropWithoutStampStatusAndToken(this);
		TicketActivity.ReadFacePictureAlertPreferenceHelper.drop(this);
		new TourTable().truncate(this);
		// Only the inbound tables and the ticket list inbound table are wrapped in try blocks. An
		// exception from any other truncate stops the remaining steps, including restoring the
		// tutorial flag.
		try {
			new TourInboundTable().truncate(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new ConcertTable().truncate(this);
		try {
			new ConcertInboundTable().truncate(this);
		} catch (Exception e) {
		}
		new TicketTable().truncate(this);
		try {
			new TicketInboundTable().truncate(this);
		} catch (Exception e) {
		}
		new ArtistTable().truncate(this);
		try {
			new ArtistInboundTable().truncate(this);
		} catch (Exception e) {
		}
		new BannerTable().truncate(this);
		new UsedTicketInfoTable().truncate(this);
		new StampRelationsTable().truncate(this);
		new StampsTable().truncate(this);
		new StampGroupRelationsTable().truncate(this);
		new StampGroupsTable().truncate(this);
		new StampCoordinatesTable().truncate(this);
		
		new TableATable().truncate(this);
		
		new TicketListTable().truncate(this);
		
		try {
			new TicketListInboundTable().truncate(this);
		} catch (Exception e) {
		}
		
		// After the tables are cleared, the cookies, face picture, ticket images and stamp images
		// go too.
		CookieManager.getInstance().removeAllCookie();
		FacePictureManager.delete(this);
		TicketImageManager.deleteAll(this);
		StampImageManager.deleteAll(this);
		PreferenceHelper.saveTutorialViewed(this, isTutorialViewed);
	}
	
	protected boolean isFinishAnimation() {
		return false;
	}
	
	
	protected boolean isFabShow(){
		return true;
	}
	
	
	/**
	 * Must run after the content view is set. Until then the menu fields stay null.
	 */
	protected void setupLayout() {
		
				mLayoutMenuApp = (FrameLayout) findViewById(R.id.layoutMenuApp);
				mImgBackgroundBlur = (ImageView) findViewById(R.id.imgBackgroundBlur);
				mLayoutContentMenuApp = (LinearLayout) findViewById(R.id.layoutContentMenu);
					
		
	}
	
	protected void setMenuAppVisibility(boolean visibility){
		
		setMenuAppVisibility(visibility, true);
	}
	
	protected void setMenuAppVisibility(boolean visibility, boolean isPlayAnimation){
		
		// The blur is captured before the menu views become visible, so the snapshot shows the
		// screen without the menu.
		setBacgroundBlurVisibility(visibility);
		
	
		TextView emtgId = (TextView) findViewById(R.id.show_emtg_id);
		// The stored ID is assumed non-null. A non-empty ID gets the "ID: " prefix, and an empty
		// one clears the text.
		String showEmiteId = PreferenceHelper.getShowEmtgId(this);
		if(!showEmiteId.equals(""))	showEmiteId = "ID: " + showEmiteId;
		emtgId.setText(showEmiteId);

		TextView name = (TextView) findViewById(R.id.show_user_name);
		String username = PreferenceHelper.getShowUserName(this);
		// A name that is empty or a single space hides the name view. Nothing here makes it
		// visible again once hidden.
		if(!username.equals(" ") && !username.isEmpty()){
			name.setText(String.format(getResources().getString(R.string.name_prefix), username));
		}else{
			name.setVisibility(View.GONE);
		}

		LinearLayout userGuide = (LinearLayout)findViewById(R.id.user_guide);
		LinearLayout tixTop = (LinearLayout) findViewById(R.id.tix_top);

		// Korean locale hides the user guide and top entries. Every other language shows them.
		if(LanguageUltility.isKo()) {
			userGuide.setVisibility(View.GONE);
			tixTop.setVisibility(View.GONE);
		} else {
			userGuide.setVisibility(View.VISIBLE);
			tixTop.setVisibility(View.VISIBLE);
		}

		if (visibility){
			
			Animation appear = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
			appear.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mIsClicked = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsClicked = false;
				}
			});
			
			// When showing, the views become visible at once, and the slide-in is added only when
			// isPlayAnimation is true.
			mLayoutMenuApp.setVisibility(View.VISIBLE);
			mLayoutContentMenuApp.setVisibility(View.VISIBLE);
			
			if(isPlayAnimation){
				
				mLayoutContentMenuApp.startAnimation(appear);
			}
			mIsMenuShow = true;
			
		}else{
			
			mButtonMenu.setImageResource(R.drawable.navigation_bar_btn_menu);
			
			// When hiding, the views are set GONE only in onAnimationEnd, so they stay visible
			// while sliding out.
			Animation transfarent = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			transfarent.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mIsClicked = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsClicked = false;
					mLayoutMenuApp.setVisibility(View.GONE);
					mLayoutContentMenuApp.setVisibility(View.GONE);
				}
			});
			
			if(isPlayAnimation){
				mLayoutContentMenuApp.startAnimation(transfarent);
			}
			mIsMenuShow = false;
		}                             				
	}
	
	/**
	 * Does nothing when the blur view is missing or the API level is 16 or lower.
	 */
	public void setBacgroundBlurVisibility(boolean isShow) {
	    
		try{
	        
	    	if (mImgBackgroundBlur == null) return;
	        
	    	
	    	if(Build.VERSION.SDK_INT <= 16) return;
	    	
	    	if(isShow == true) {
	    		
				View root = findViewById(R.id.homeContainer);
				
				root.setDrawingCacheEnabled(true);
				// The drawing cache is copied because it is released once caching is disabled. The
				// copy is recycled after the blur at radius 24 is made.
				Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());
				root.setDrawingCacheEnabled(false);
				
				
				Bitmap fastblur = BlurImageUtil.fastblur(this,bitmap,24);
				
				bitmap.recycle();
				
				mImgBackgroundBlur.setImageBitmap(fastblur);
				mImgBackgroundBlur.setVisibility(View.VISIBLE);
				
	    	}else {
	    		
				((BitmapDrawable) mImgBackgroundBlur.getDrawable()).getBitmap().recycle();
				mImgBackgroundBlur.setImageBitmap(null);
				mImgBackgroundBlur.setVisibility(View.GONE);
	    	}
	    	
		} catch (Exception e) {
			// Only a failure while building the blur resets the view
			if (isShow) {
				mImgBackgroundBlur.setImageBitmap(null);
				mImgBackgroundBlur.setVisibility(View.GONE);
			}
	    } catch (OutOfMemoryError e) {
	    	mImgBackgroundBlur.setImageBitmap(null);
			mImgBackgroundBlur.setVisibility(View.GONE);
	    }
    }

	/**
	 * Toggles the menu, but only when the left menu is enabled.
	 */
	public void onImageButtonClick(View v) {
		
		
		if(!isLeftMenuEnable()) return;
		
		boolean isMenuVisible = !(mLayoutMenuApp.getVisibility() == View.VISIBLE);
		setMenuAppVisibility(isMenuVisible);
	}
	
	public void onMenuButtonClick(View v) {
		
		// Closing an open menu is allowed even when the left menu is disabled. Opening is not.
		if(isLeftMenuEnable() || (mLayoutMenuApp.getVisibility() == View.VISIBLE)){
			
			boolean isMenuVisible = !(mLayoutMenuApp.getVisibility() == View.VISIBLE);
			
			setMenuAppVisibility(isMenuVisible);
		}
	}
	
	public void onMenuButton0Click(View v) {
		startBrowser(this.getResources().getString(R.string.link_emtg_main), true);

	}
	
	public void onMenuButton1Click(View v) {
		TicketReceiveWebActivity.start(this, PreferenceHelper.getUuid(this));
		this.setMenuAppVisibility(false);
	}
	

	public void onMenuButton2Click(View v) {
		// Opens as MODAL, and overridePendingTransition(0, 0) then removes the entry animation.
		// The result code marks mIsMyAppCall when it comes back.
		startActivityForResult(new Intent(this, UserInfoActivity.class), ActivityMode.MODAL, REQUEST_CODE_MYAPP_CALL);
		this.overridePendingTransition(0, 0);

		setMenuAppVisibility(false);
	}
	
	public void onMenuButton3Click(View v) {
		startActivity(new Intent(this, VersionActivity.class), ActivityMode.MODAL);
		this.overridePendingTransition(0, 0);
		setMenuAppVisibility(false);
	}

	public void onMenuButton4Click(View v) {
		// Browser menu items leave the menu open. The screen items above close it.
		startBrowser(this.getResources().getString(R.string.link_guide_menu), true);
	}
	
	public void onMenuButton5Click(View v) {
		startBrowser(getString(R.string.link_faq_menu), true);
	}
	
	public void onMenuButton6Click(View v) {
		startBrowser(getString(R.string.link_emtg_main), true);
	}
	
	public void onMenuNotesClick(View v){
		
		Intent intent = new Intent(this, NotesActivity.class);
		
		this.startActivityForResult(intent, ActivityMode.MODAL, REQUEST_CODE_MYAPP_CALL);
		this.overridePendingTransition(0, 0);
		this.setMenuAppVisibility(false);
	}
	
	/**
	 * Sets a grey title and swaps the left arrow image. Screens without a navigation bar are
	 * skipped.
	 */
	protected void setNavigationBarTextDeviceChangedStatus() {

		View navigationBar = findViewById(R.id.navigation_bar);
		
		if (navigationBar == null) return;
		
		((TextView) navigationBar.findViewById(R.id.nav_bar_title)).setTextColor(Color.parseColor("#6E6E6E"));
		
		((ImageButton) navigationBar.findViewById(R.id.nav_bar_left_button)).setImageResource(R.drawable.icon_arrow_left_on);
	}
	/**
	 * An inner class that holds the activity, so finishByLoggedOut runs on that instance. The
	 * given context is only used for preferences and the request.
	 */
	public class LoginCheckAsyncTask extends AsyncTask<Void, Void, LoginCheckApiResult> {
		Context context;
		
		public LoginCheckAsyncTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected LoginCheckApiResult doInBackground(Void... params) {
			String uuid = PreferenceHelper.getUuid(context);
			// May register for a device token if none is stored, which is why it runs in
			// doInBackground.
			String deviceToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(context);
			LoginCheckApi api = new LoginCheckApi(uuid, deviceToken);
			return api.request(context);
		}
		
		@Override
		protected void onPostExecute(LoginCheckApiResult result) {
			// Runs on the UI thread and assumes request never returns null.
			if (result.needLogout()) {
				finishByLoggedOut();
			}
		}
	}
	
}
