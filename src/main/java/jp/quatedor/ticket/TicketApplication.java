/*
 * Application subclass that exposes itself and its context through static accessors and holds
 * process-wide flags as public static fields. The constructor records the instance and creates a
 * Handler, and onCreate then records the context, so getContext returns null until onCreate has
 * run. The resource helpers read through the instance and are what AppConfig uses to build its
 * constants.
 */
package jp.quatedor.ticket;

import android.content.Context;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

public final class TicketApplication extends MultiDexApplication {

    private static Context mContext;
    public static Context getContext(){
        return mContext;
    }

  private static TicketApplication instance;

  public Handler handler;

  public static boolean mIsFirstRequest = false;

  /**
   * BLEの機能の制御
   */
  public static boolean mIsTicketCell2Bind = false;

  /**
   * TicketApplicationでstaticに制御されるお知らせモーダル表示中フラグ
   */
  public static boolean mNoticeDialogShowing = false;

  /**
   * TicketApplicationでstaticに制御されるloggedout表示中フラグ
   */
  public static boolean mLoggedOutDialogShowing = false;

  /**
   * 通知distribution制御用staticクエリ
   */
  public static String RegisterUserInfoActivity_mDistributionQuery = "";

  /**
   * DBの状態でcacheのグループを変える変数
   * デフォルトで設定をセットしたいので初期値もセットしとく
   */
  public static int mDefaultContentsApiMode = 1;

    /**
     * 書き込み権限周りの確認フラグ
     */
  public static boolean mIsCheckWriteSettings = false;

  public TicketApplication() {
    instance = this;
    // The no-argument Handler binds to the looper of the thread that constructs it, the main
    // thread for an Application; getMainHandler returns this handler.
    handler = new Handler();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    mContext = this;
  }

  public static TicketApplication getInstance() {
    return instance;
  }

  public static String getStringResource(int id) {
    // Fails if called before the constructor has set instance.
    return instance.getString(id);
  }

  public static int getIntegerResource(int id) {
    return instance.getResources().getInteger(id);
  }

  public static boolean getBooleanResource(int id) {
    return instance.getResources().getBoolean(id);
  }

  public Handler getMainHandler() {
    return handler;
  }
}
