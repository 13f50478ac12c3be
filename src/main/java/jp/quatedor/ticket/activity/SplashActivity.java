/*
 * Runs the launch sequence: it records whether the app was opened normally or from a notification,
 * resolves an incoming deep-link Uri, checks for an app update, verifies the stored login when
 * there is one, asks for runtime permissions and, once, for system write settings, then routes to
 * the walkthrough, login, home or a ticket screen and finishes. Control passes through
 * asynchronous callbacks in this order: the version check loader, processVersionCheckResult,
 * onVersionCheckeProcessed, the login check loader, onLoginCheckProcessed, then requestPermissions
 * or startDelayedTransition, and finally the startNextActivityAndFinish chain. The
 * requestPermission field and the static write-settings flag on TicketApplication decide which
 * steps run again and whether onPause finishes the screen. Without network the update, login and
 * permission steps are skipped and only the timed transition runs.
 */
package jp.quatedor.ticket.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.smartticket.SmartTicketActivity;
import jp.quatedor.ticket.activity.stampcheck.ResultFragment;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.walkthrough.WalkthroughActivity;
import jp.quatedor.ticket.activity.web.RegisterUserInfoActivity;
import jp.quatedor.ticket.activity.web.TicketReceiveDispNoActivity;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.loader.CheckLoginApiLoader;
import jp.quatedor.ticket.loader.VersionCheckLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * スプラッシュ画面.
 *
 */
public class SplashActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<LoginCheckApiResult> {

    /**
     * バージョンチェック
     */
    private static final int LOADER_ID_CHECK_VERSION = 0;

    /**
     * ログインチェック
     */
    private static final int LOADER_ID_CHECK_LOGIN = 1;

    /**
     * v1ログイン
     */
    private static final int LOADER_ID_V1_LOGIN = 2;

    /**
     * 起動時に渡されるUri
     */
    private static final String ARG_URI = "ARG_URI";

    /**
     * スプラッシュを表示するミリ秒数
     */
    private static final int SPLASH_DISPLAY_TIME_MILLIS = 500;
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult acts
     * only on results that carry this code.
     */
    private static final int REQUEST_PERMISSION_ID = 170;

    /**
     * Resolved once, when the class is initialised. parseUriForRegister and
     * parseUriForFingerprintAuth compare only the scheme and host of these URLs with the incoming
     * Uri, so path and query are ignored when matching.
     */
    private static final String URL_REGISTER = TicketApplication.getStringResource(R.string.url_fook_regist);
    private static final String URL_RECEPTION = TicketApplication.getStringResource(R.string.url_fook_home_reception);
    private static final String URL_FINGERPRINT_AUTH = TicketApplication.getStringResource(R.string.url_fook_fingerprint_auth);

    /**
     * タイマーオブジェクト
     */
    private Timer mTimer;

    /**
     * データURI
     */
    private Uri mUri = null;

    /**
     * プッシュ通知による起動の場合に渡される MESSAGE
     */
    private String mPushMessage = null;
    /**
     * プッシュ通知による起動の場合に渡される URL
     */
    private String mPushUrl = null;
    /**
     * プッシュ通知による起動の場合に渡される STATUS
     */
    private String mPushStatus = null;

    /**
     * Relaunches the splash with a Uri in the ARG_URI extra; onCreate and onNewIntent read this
     * extra only when the intent has no data Uri.
     */
    public static void start(AbstractBaseActivity activity, Uri uri) {
        Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class);
        intent.putExtra(ARG_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. Push extras are not read
        // again here, so the mPush fields keep the values set in onCreate.
        setIntent(intent);
        mUri = getIntent().getData();
        if (mUri == null && intent != null) {
            mUri = intent.getParcelableExtra(ARG_URI);
        }

        // When offline, the update, login and permission steps are skipped and the flow goes
        // straight to the timed transition.
        if (!SystemInfo.isConnectInternet(this)) {
            startDelayedTransition();
            return;
        }

        // restartLoader rather than initLoader, so a new version check runs every time, even if a
        // finished loader with this id still exists.
        getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_VERSION, null, new LoaderManager.LoaderCallbacks<String>() {

            @Override
            public Loader<String> onCreateLoader(int id, Bundle args) {
                return new VersionCheckLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String result) {
                // A false result means an update dialog is on screen, and its buttons decide
                // whether the flow continues.
                if (processVersionCheckResult(result)) {
                    onVersionCheckeProcessed();
                }
            }

            @Override
            public void onLoaderReset(Loader<String> loader) {
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureUserAgent();

        // For a normal launch, the message id, message and url extras are all null. If any of them
        // is non-null, analytics counts the launch as a notification launch; the status extra is
        // not part of this test.
        String messageId = getIntent().getStringExtra("ARG_MESSAGEID");
        mPushMessage = getIntent().getStringExtra("ARG_MESSAGE");
        mPushUrl = getIntent().getStringExtra("ARG_URL");
        mPushStatus = getIntent().getStringExtra("ARG_STATUS");

        if (messageId == null && mPushMessage == null && mPushUrl == null) {
            // 通常起動
            Analytics.sendEvent(this, Analytics.Event.LAUNCH_DEFAULT);
        } else {
            // プッシュ通知からの起動
            Analytics.sendEvent(this, Analytics.EventWithLabel.LAUNCH_NOTIFICATION, messageId);
        }

        mUri = getIntent().getData();
        if (mUri == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mUri = intent.getParcelableExtra(ARG_URI);
            }
        }

        // Created before the early returns below so that every launch path reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists does not create a second channel, so
            // this can run on every launch.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // When the splash is not the task root, the layout, the update and login checks and the
        // permission request are all skipped. Routing starts at once, through the write-settings
        // prompt.
        if (!isTaskRoot()) {
            startNextActivityAndFinish();
            return;
        }

        try {
            // スプラッシュ画面のレイアウトを表示
            setContentView(R.layout.activity_splash);
        } catch(Exception e) {

        }
        
        if (!SystemInfo.isConnectInternet(this)) {
            startDelayedTransition();
            return;
        }

        // The check runs asynchronously and the flow continues in onLoadFinished with the status
        // string. If the screen pauses first, onPause destroys this loader and its result is not
        // delivered.
        getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_VERSION, null, new LoaderManager.LoaderCallbacks<String>() {

            @Override
            public Loader<String> onCreateLoader(int id, Bundle args) {
                return new VersionCheckLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String result) {
                if (processVersionCheckResult(result)) {
                    onVersionCheckeProcessed();
                }
            }

            @Override
            public void onLoaderReset(Loader<String> loader) {
            }
        });
    }

    /**
     * On Android 13 and later the list always contains POST_NOTIFICATIONS, so a request is always
     * made. On older versions the list is empty once storage read access is granted, and routing
     * then starts directly.
     */
    protected void requestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 通知権限
            listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);

            // 画像ストレージ
            int imagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            if(imagePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }

        } else {
            //　ストレージ
            int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        // When a request is made, the flow continues in onRequestPermissionsResult instead of
        // here.
        if (listPermissionsNeeded.size() > 0) {
            String[] permisions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            try {
                ActivityCompat.requestPermissions
                        (this, permisions, REQUEST_PERMISSION_ID);
            } catch(Exception e) {

            }
            return;
        }

        // Nothing is left to grant, so routing starts without the result callback, beginning with
        // the write-settings prompt.
        startNextActivityAndFinish();
    }

    /**
     * Starts as true. It is cleared only after a permission result in which every permission other
     * than notifications was granted. onLoginCheckProcessed and onPause read it to tell whether
     * permissions are still pending.
     */
    boolean requestPermission = true;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == REQUEST_PERMISSION_ID) {
            // An empty result, as for a cancelled request, runs no iterations and counts as
            // granted. Example: POST_NOTIFICATIONS denied and READ_MEDIA_IMAGES granted still
            // continues, because a notification denial is skipped.
            if (grantResults != null) {
                for(int i = 0; grantResults.length > i; i++) {
                    if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                        // 通知権限は not granted 依存させない
                    } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // Any other denial stops the flow here and leaves requestPermission true;
                        // the dialog then either opens settings or asks again.
                        finishWithConfirmInsufficientPrivileges();
                        return;
                    }
                }
            }

            // Clearing the flag lets onPause finish the screen, and later login results then go
            // straight to the timed transition.
            requestPermission = false;
            startDelayedTransition();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The positive button opens this app's details page in system settings in a new task and
     * finishes the splash. Any other button runs requestPermissions again, which can lead back
     * here after another denial.
     */
    public void finishWithConfirmInsufficientPrivileges() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {

                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    finish();

                } else {
                    requestPermissions();
                }
            }
        };

        showConfirm(R.string.dialog_title_finish_insufficient_privileges, R.string.dialog_button_app_settings_open, 0, listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Destroying the loaders drops any pending version or login result, so no callback
            // arrives while the screen is paused.
            getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_VERSION);
            getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);
            getSupportLoaderManager().destroyLoader(LOADER_ID_V1_LOGIN);
        } catch(Exception e) {

        }

        // Cancels a pending 500 ms transition so routing does not start while the screen is
        // paused.
        stopDelayedTransition();

        // && binds tighter than ||. The screen finishes when permissions are done and the
        // write-settings check has happened, or always below Android 6. While the permission
        // dialog or the write-settings page is open, one of these flags is still unset, so the
        // pause they cause keeps the splash alive.
        if (!requestPermission && TicketApplication.mIsCheckWriteSettings
                || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            finish();
            return;
        }
    }

    @Override
    public Loader<LoginCheckApiResult> onCreateLoader(int id, Bundle args) {
        // The id is ignored, so every loader started with these callbacks is a login check.
        return new CheckLoginApiLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<LoginCheckApiResult> loader, LoginCheckApiResult result) {
        // A null result skips all handling and the flow still continues.
        if (result != null) {
            if (!result.getStatus()) {
                if (result.needRetry()) {
                    // ネットワークエラーの時はリトライ
                    showAlert(result.getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onCreateLoader returns a CheckLoginApiLoader for any id, so this
                            // retry runs the login check again under the version-check loader id.
                            getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_VERSION, null, SplashActivity.this);
                        }
                    });
                    return;
                } else if (result.needLogout()) {
                    // ログアウト必須の時は代表uuidをクリアする
                    PreferenceHelper.saveUuid(this, "");
                }
            } else {
                //入力名string変更
                PreferenceHelper.setInputNameStatus(this, result.getInputNameStatus());
                //reset chage stamp status
                PreferenceHelper.clearStampStatusChanged(this);
            }
        }

        // Reached after success, logout, other failures and a null result; only the retry case
        // returns earlier.
        onLoginCheckProcessed();
    }

    @Override
    public void onLoaderReset(Loader<LoginCheckApiResult> loader) {
    }

    /**
     * バージョンチェック後の処理
     */
    private void onVersionCheckeProcessed() {

        // With no stored login the login check is skipped and permissions are requested at once;
        // otherwise the permission request waits for the login result.
        if (isLoggedIn()) {
            // ログイン済みなのでユーザーの状態を確認
            getSupportLoaderManager().restartLoader(LOADER_ID_CHECK_LOGIN, null, this);
        } else {
            requestPermissions();
        }
    }

    /**
     * ログイン可否のチェック後の処理
     */
    private void onLoginCheckProcessed() {
        // Permissions are requested only while still pending and on Android 6 or later; otherwise
        // the timed transition runs, as it does after a granted result.
        if (requestPermission && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            startDelayedTransition();
        }
    }

    /**
     * アップデートチェックの結果を元に処理する
     *
     * @param status
     * @return true アップデートが必要ない場合
     *         false アップデートのダイアログを表示した場合
     */
    private boolean processVersionCheckResult(String status) {
        // Only the exact strings "2" and "1" show a dialog; any other status is treated as needing
        // no update.
        if (status.compareTo("2") == 0) {
            // 【強制】ダイアログを表示して、ストアに遷移させる
            mIsMyAppCall = true;
            // The forced dialog has a single action, which opens the store page and finishes, so
            // the launch flow does not continue from here.
            showConfirm(R.string.message_get_newversion, R.string.button_get_new_version, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_googleplay))));
                    finish();
                }
            });

            return false;
        } else if (status.compareTo("1") == 0) {
            // 【任意】ダイアログを表示して、アクションによってストアに遷移させるか / 次の処理に進む
            mIsMyAppCall = true;
            IxvabexConfirmDialogFragment.show(getSupportFragmentManager(),
                    R.string.dialog_title_confirm,
                    getString(R.string.message_get_newversion),
                    R.string.button_get_new_version,
                    R.string.button_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_googleplay))));
                                finish();
                            } else {
                                // Declining resumes the flow exactly as a status needing no update
                                // would.
                                onVersionCheckeProcessed();
                            }
                        }
                    },
                    null
            );

            return false;
        }

        return true;
    }

    /**
     * 次の処理を行う
     */
    private void startNextActivityAndFinish() {

        // The prompt appears only while the static flag is false, on Android 6 or later, and only
        // if the app cannot yet write system settings. Every dialog outcome sets the flag before
        // calling this method again, so the second call always takes the else branch.
        if (!TicketApplication.mIsCheckWriteSettings && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(this)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {

                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            setActivityResultListener(new OnActivityResultListener() {
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    TicketApplication.mIsCheckWriteSettings = true;
                                    startNextActivityAndFinish();
                                }
                            });
                            // The result listener runs whatever the user chose on the settings
                            // page. canWrite is not checked again, because the flag is already set
                            // and short-circuits the test.
                            startActivityForResult(intent, 259);
                        } catch (Exception e) {
                            TicketApplication.mIsCheckWriteSettings = true;
                            startNextActivityAndFinish();
                        }

                    } else {
                        TicketApplication.mIsCheckWriteSettings = true;
                        startNextActivityAndFinish();
                    }
                }
            };

            showConfirm(R.string.dialog_title_finish_insufficient_privileges2, R.string.dialog_button_app_settings_open2, 0, listener);
        } else {
            startNextActivityAndFinish2();
        }
    }
    private void startNextActivityAndFinish2() {
        // Any stored uuid marks the walkthrough as viewed, so a user with a uuid never sees it.
        if(!PreferenceHelper.getUuid(this).equals("")) {
            PreferenceHelper.saveTutorialViewed(this, true);
        }

        // The walkthrough is shown only for a launch without a Uri; a deep link skips it. This
        // branch does not call finish.
        if (!PreferenceHelper.getTutorialViewed(this) && mUri == null) {
            // チュートリアル未表示の場合はチュートリアルを表示する
            WalkthroughActivity.start(this, mUri);
        } else {
            startNextActivityAndFinish3();
        }
    }
    private void startNextActivityAndFinish3() {
        // Resets the stored stamp result to SUCCESS on every routing pass, before any screen
        // starts.
        PreferenceHelper.saveStampResult(this, ResultFragment.ResultType.SUCCESS);

        // Push data takes priority: when it is present, any Uri is ignored.
        if (!TextUtils.isEmpty(mPushMessage) || !TextUtils.isEmpty(mPushUrl)) {
            // プッシュ通知による起動の場合は、ホーム画面へ遷移して次画面へ遷移
            HomeActivity.startWithUrlFromPush(this, mPushMessage, mPushUrl, mPushStatus);
        } else {
            // For every launch without push data, parseUriForRegister also sets or clears the
            // shared distribution query as a side effect.
            if (parseUriForRegister(mUri)) {
                // 無料登録遷移の場合は、URIをホーム画面へ渡さない
                finish();
                return;
            }

            if (!isLoggedIn()) {
                // ログインしてない場合は、ログイン画面へ
                LoginActivity.start(this, mUri);

            } else if (mUri != null) {

                // Hosts must match exactly; a host that matches none of them falls through to the
                // home screen with the Uri.
                if (mUri.getHost().equals("ticket")) {
                    // The path after its leading slash is split on dots into a concert id and an
                    // optional ticket item id. For /123.456 the array is [123, 456]; for /123 it
                    // is [123].
                    String[] mCIdArr = mUri.getPath().substring(1).split("\\.");

                    Concert mConcert = null;
                    List<Ticket> mTickets = null;
                    // The Japanese locale reads ConcertTable and TicketTable; any other locale
                    // reads the inbound tables.
                    if(LanguageUltility.isJa()) {
                        mConcert = new ConcertTable().getByItemId(this, mCIdArr[0]);
                        mTickets = new TicketTable().getByCid(this, mCIdArr[0]);
                    } else {
                        mConcert = new ConcertInboundTable().getByItemId(this, mCIdArr[0]);
                        mTickets = new TicketInboundTable().getByCid(this, mCIdArr[0]);
                    }
                    // Sorted by ascending branch number, so both the selected index and get(0)
                    // refer to this order.
                    Collections.sort(mTickets, new Comparator<Ticket>() {
                        @Override
                        public int compare(Ticket o1, Ticket o2) {
                            return o1.getBranchNo() - o2.getBranchNo();
                        }
                    });

                    if (mTickets.size() == 0 || mCIdArr.length == 0 || mCIdArr[0].isEmpty()) {
                        // ticketリンクはあるけどチケットがない場合
                        HomeActivity.start(this, mUri, false);
                    } else {
                        if (mCIdArr.length > 1) {
                            int mTKidSelect = 0;

                            Ticket ticket = null;
                            // Keeps the last matching index and stays 0 when nothing matches.
                            // Example: sorted item ids [7, 9] with link item 9 give index 1.
                            for (int i = 0; i < mTickets.size(); i++) {
                                ticket = mTickets.get(i);
                                if (String.valueOf(ticket.getItemId()).equals(mCIdArr[1])) {
                                    mTKidSelect = i;
                                }
                            }

                            if (mConcert != null && mTickets != null) {
                                // Type "5" concerts open SmartTicketActivity, which receives no
                                // ticket index; all other types open TicketActivity at the
                                // selected index.
                                if (mConcert.getType().equals("5")) {
                                    SmartTicketActivity.start(this, mConcert.getRecordId(), mTickets.get(0).getOrderNo());
                                } else {
                                    TicketActivity.start(this, mConcert.getRecordId(), mTickets.get(0).getOrderNo(), mTKidSelect);
                                }
                            }
                        } else {
                            if (!mCIdArr[0].isEmpty() && mConcert != null) {
                                if (mConcert.getType().equals("5")) {
                                    SmartTicketActivity.start(this, mConcert.getRecordId(), mTickets.get(0).getOrderNo());
                                } else {
                                    // When the link has no item id, TicketActivity is opened
                                    // without an index.
                                    TicketActivity.start(this, mConcert.getRecordId(), mTickets.get(0).getOrderNo());
                                }
                            }
                        }
                    }

                } else if (mUri.getHost().equals("ticket_tkid")) {
                    // For ticket_tkid the whole path after the slash is one ticket item id. It is
                    // always looked up in TicketTable whatever the locale; only the concert lookup
                    // depends on the locale.
                    String mId = mUri.getPath().substring(1);
                    Ticket mSelected = null;
                    Concert mConcert = null;

                    mSelected = new TicketTable().getByItemId(this, mId);

                    if (mSelected == null) {
                        // ticket_tkidリンクはあるけどチケットがない場合
                        HomeActivity.start(this, mUri, false);
                    } else {
                        if(LanguageUltility.isJa()) {
                            mConcert = new ConcertTable().getByItemId(this, mSelected.getCId());
                        } else {
                            mConcert = new ConcertInboundTable().getByItemId(this, mSelected.getCId());
                        }
                        // This list is not sorted, so the index is a position in the order the
                        // table returns.
                        List<Ticket> mTickets = new TicketTable().getByCid(this, mSelected.getCId());

                        int mTKidSelect = 0;
                        for (int i = 0; i < mTickets.size(); i++) {
                            if (String.valueOf(mTickets.get(i).getItemId()).equals(mSelected.getItemId())) {
                                mTKidSelect = i;
                            }
                        }

                        if (mConcert != null && mSelected != null) {
                            TicketActivity.start(this, mConcert.getRecordId(), mSelected.getOrderNo(), mTKidSelect);
                        }
                    }

                } else if (mUri.getHost().equals("receiveticket")) {
                    // チケット一括受取連携
                    String mDispNo = mUri.getPath().substring(1);
                    // A receiveticket link with an empty path falls back to home; otherwise the
                    // stored uuid and TguardId values are passed along with the number.
                    if (mDispNo.isEmpty()) {
                        HomeActivity.start(this, mUri, false);
                    } else {
                        TicketReceiveDispNoActivity.start(this, PreferenceHelper.getUuid(this), PreferenceHelper.getTguardId(this), mDispNo);
                    }
                } else if (parseUriForFingerprintAuth(mUri)) {
                    HomeActivity.start(this, mUri, false);
                } else {
                    HomeActivity.start(this, mUri, false);
                }

            } else {
                // URIがない場合は、ホーム画面へ
                HomeActivity.start(this, mUri, false);
            }
        }

        // Push, login, ticket and home routes all finish here; the registration case has already
        // finished above.
        finish();
    }

    /**
     * Returns true only when the Uri matches the registration URL's scheme and host, after
     * starting RegisterUserInfoActivity. Every call overwrites the static distribution query: with
     * the Uri's query, which may be null, on a reception match, and with an empty string
     * otherwise.
     */
    private boolean parseUriForRegister(Uri uri) {
        if (uri == null) {
            TicketApplication.RegisterUserInfoActivity_mDistributionQuery = "";
            return false;
        }

        Uri regist = Uri.parse(URL_REGISTER);
        Uri reception = Uri.parse(URL_RECEPTION);

        String rscheme = regist.getScheme();
        String rhost = regist.getHost();
        String dscheme = reception.getScheme();
        String dhost = reception.getHost();
        String uscheme = uri.getScheme();
        String uhost = uri.getHost();
        String url = AppConfig.EMTG_API_DOMAIN + getString(R.string.link_input_password);

        if (rscheme.equals(uscheme) && rhost.equals(uhost)) {
            // 無料会員登録時にパスワード設定画面に遷移する場合に QueryString を WebView のURLに付与する
            String query = uri.getQuery();
            // Example: a registration link with query a=1 opens the configured domain plus the
            // password-input link with ?a=1 appended; a link with no query uses the bare link.
            RegisterUserInfoActivity.start(this, TextUtils.isEmpty(query) ? url : url + "?" + query);
            return true;
        } else if (dscheme.equals(uscheme) && dhost.equals(uhost)) {
            // 配布要求と判別し、ホーム画面に遷移するため QueryString を保存するが、WebViewでのLoadは行わない
            TicketApplication.RegisterUserInfoActivity_mDistributionQuery = uri.getQuery();
        } else {
            // 配布要求以外の場合に、念のため不要な QueryString を破棄する
            TicketApplication.RegisterUserInfoActivity_mDistributionQuery = "";
        }

        return false;
    }

    private boolean parseUriForFingerprintAuth(Uri uri) {

        // A null Uri never matches; otherwise only the scheme and host are compared.
        if (uri == null) {
            return false;
        }

        Uri fooksite = Uri.parse(URL_FINGERPRINT_AUTH);

        String rscheme = fooksite.getScheme();
        String rhost = fooksite.getHost();
        String uscheme = uri.getScheme();
        String uhost = uri.getHost();

        if (rscheme.equals(uscheme) && rhost.equals(uhost)) {
            return true;
        }
        return false;
    }

    private void startDelayedTransition() {

        // Uses the same once-only write-settings prompt as startNextActivityAndFinish and
        // re-enters itself, so the timer starts once the flag is set.
        if (!TicketApplication.mIsCheckWriteSettings && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(this)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {

                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            setActivityResultListener(new OnActivityResultListener() {
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    TicketApplication.mIsCheckWriteSettings = true;

                                    startDelayedTransition();
                                }
                            });
                            startActivityForResult(intent, 259);
                        } catch (Exception e) {
                            TicketApplication.mIsCheckWriteSettings = true;
                            startDelayedTransition();
                        }

                    } else {
                        TicketApplication.mIsCheckWriteSettings = true;
                        startDelayedTransition();
                    }
                }
            };

            showConfirm(R.string.dialog_title_finish_insufficient_privileges2, R.string.dialog_button_app_settings_open2, 0, listener);
        } else {
            // 一定時間待って次画面を起動する
            mTimer = new Timer();
            // The task runs on the Timer's own thread after 500 ms. It enters the chain at
            // startNextActivityAndFinish2, because the write-settings prompt has already been
            // passed here.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // With the field cleared, a later onPause finds no timer to cancel.
                    mTimer = null;
                    startNextActivityAndFinish2();
                }
            }, SPLASH_DISPLAY_TIME_MILLIS);
        }
    }

    private void stopDelayedTransition() {
        // Copying the field to a local means the null check and the cancel use the same Timer,
        // even if the task clears the field in between.
        Timer timer = mTimer;
        if (timer != null) {
            timer.cancel();
        }
    }
}
