/*
 * Static helpers that ask the Android framework about the device and this app: network state,
 * package and intent lookups, running processes and services, screen size and metrics, and the
 * default locale. Each method takes what it needs per call and keeps no state, so the methods can
 * be called in any order. The only internal link is that validateWqhdplusOrFullHdplus gets its
 * pixel size from getRealDisplaySize.
 */
package com.ixvabex.bootstrap.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

/**
 * システムに関わる情報取得
 */
public final class SystemInfo {
  /**
   * No instances: the class is used only through its static methods.
   */
  private SystemInfo() {}

  /**
   * インターネット接続を確認する
   * 
   * @param context
   * @return true: インターネットに繋がっている false:インターネットに繋がっていない
   */
  public static boolean isConnectInternet(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the result is false; otherwise it is whatever the active network
    // reports for isConnected, so a network that exists but is still connecting also gives false.
    if (connectivityManager.getActiveNetworkInfo()!= null) {
      return connectivityManager.getActiveNetworkInfo().isConnected();
    } else {
      return false;
    }
  }

  /**
   * アプリケーションのバージョン名を取得する
   * 
   * @param context
   * @return バージョン名
   */
  public static String getAppVersion(Context context) {
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionName;
    } catch (NameNotFoundException e) {
      // Callers must handle null, both here and when the manifest declares no version name.
      return null;
    }
  }

  /**
   * 指定したコンテキストのアプリがフォアグラウンドかどうかを取得する
   * 
   * @param context
   * @return true: フォアグラウンドで動作している場合、false: フォアグラウンドで動作していない場合
   */
  public static boolean isAppForeground(Context context) {
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Service.ACTIVITY_SERVICE);
    List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
    // getRunningAppProcesses can return null; that case is treated as not in the foreground.
    if (processes == null) {
      return false;
    }

    final String packageName = context.getPackageName();
    for (RunningAppProcessInfo process : processes) {
      // Only a process whose name equals the package name counts, so a component running in a
      // separately named process is not matched even when it is in the foreground.
      if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
          && process.processName.equals(packageName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * 指定した packageName のアプリケーションがインストールされているかどうかを取得する
   * 
   * @param context
   * @param packageName
   * @return true: 指定したパッケージがインストールされている場合, false: 指定したパッケージがインストールされていない場合
   */
  public static boolean isApplicationInstalled(Context context, String packageName) {
    try {
      // Whether the app is installed depends only on whether this lookup throws; the GET_META_DATA
      // flag only adds metadata to the returned info, which is discarded.
      context.getPackageManager()
             .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      return true;
    } catch (NameNotFoundException e) {
      return false;
    }
  }

  /**
   * 渡したインテントがサポートされているかどうかを取得する
   * 
   * @param context コンテキスト
   * @param intent サポートされているかを調べるインテント
   * @return true: サポートされている、false: サポートされていない
   */
  public static boolean isSupportedIntent(Context context, Intent intent) {
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> activities =
        packageManager.queryIntentActivities(intent, 0);
    // True when at least one activity resolves the intent; with flags 0 the query also counts
    // activities that lack the default category.
    return activities.size() > 0;
  }

  /**
   * タブレット端末かどうかを判定する
   *
   * @param context コンテキスト
   * @return true: タブレット端末、false: タブレット端末以外
   */
  public static boolean isTablet(Context context) {
    // The size bits of screenLayout are masked out and compared, so large and xlarge count as a
    // tablet and normal and small do not; the result follows the current configuration.
    boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
      Configuration.SCREENLAYOUT_SIZE_XLARGE;
    boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
      Configuration.SCREENLAYOUT_SIZE_LARGE;
  
    return (isXLarge || isLarge);
  }

  /**
   * dip から pixel への変換を行う
   *
   * @param context
   * @param dip
   */
  public static int dipToPixel(Context context, int dip) {
      // applyDimension multiplies by the display density, and the cast then truncates: 10 dip at
      // density 2.625 gives 26.25, which is returned as 26.
      return (int) TypedValue
          .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
              context.getResources().getDisplayMetrics());
  }

  /**
   * Compares each running service's fully qualified class name with serviceName, so a simple class
   * name never matches; Integer.MAX_VALUE asks for every running service rather than a limited
   * count.
   */
  public static boolean isServiceRunning(Context context, String serviceName)
  {
    // ActivityManager インスタンス取得
    ActivityManager activityManager = (ActivityManager) context.getSystemService(
        Service.ACTIVITY_SERVICE);
        // 取得数を設定
        final int MAX = Integer.MAX_VALUE;
        // ActivityManager からサービス一覧取得
        List<ActivityManager.RunningServiceInfo> serviceInfoList = activityManager
            .getRunningServices(MAX);
        // サービス一覧を順に確認する
        for (ActivityManager.RunningServiceInfo info : serviceInfoList) {
          // 引数に渡されたものと一致
          if (serviceName.equals(info.service.getClassName())) {
            // 存在確認できた
            return true;
          }
        }
      // 存在しない
      return false;
  }

  public static boolean is360dpWidthOrOver(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Width in dp for the current orientation: a screen 1080 pixels wide at density 3.0 gives
    // exactly 360 and returns true, and in landscape the longer side is used instead.
    float dp = metrics.widthPixels / metrics.density;
    return dp >= 360f;
  }

  // WQHD+かFullHD+だった場合true
  public static boolean validateWqhdplusOrFullHdplus(Context context) {
    // 端末の物理解像度を取得
    Point point = getRealDisplaySize(context);
    float scale;
    scale = (point.y / point.x);
    return scale >= 2.0;
  }

  // 端末の物理解像度を取得メソッド.
  private static Point getRealDisplaySize( Context context ){
    // Get display.
    WindowManager windowManager =
        (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    // size starts at (0, 0); from API 17 getRealSize fills it with the full display size,
    // including areas used by system bars, while older releases use the reflective branch.
    Point size = new Point();
    // JELLY_BEAN_MR1 以上か否かで分岐します.
    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ){
      // メソッドが存在しない場合は代替的なものを利用します.
      try {
        // Below API 17 the raw size is read by calling getRawWidth and getRawHeight through
        // reflection; on any exception the trace is printed and size stays at (0, 0).
        Class clazz = Display.class;
        size.set(
            ((Integer)clazz.getMethod("getRawWidth").invoke(display)).intValue(),
            ((Integer)clazz.getMethod("getRawHeight").invoke(display)).intValue() );
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // 物理解像度を取得して返します.
      display.getRealSize( size );
    }
    return size;
  }

  /**
   * 言語コード
   * 端末の言語環境に応じて言語コードを返す。
   *    ➢ 日本語環境 ⇒ 日本語
   *    ➢ 台湾＋香港　⇒　中国語（繁体）
   *    ➢ 韓国語環境 ⇒　韓国語
   *    ➢ その他の環境 ⇒　英語
   */
  public static String getLanguageCode() {

    // Each branch checks whether the default locale's string form contains the given text: ja_JP
    // gives ja, zh_TW or zh_HK gives zh-tw, any string containing ko (such as ko_KR) gives ko, and
    // anything else gives en, including a plain ja locale with no country.
    if (Locale.getDefault().toString().contains("ja_JP")) {
      return "ja";
    } else if (Locale.getDefault().toString().contains("zh_TW")
            || Locale.getDefault().toString().contains("zh_HK")) {
      return "zh-tw";
    } else if (Locale.getDefault().toString().contains("ko")) {
      return "ko";
    } else {
      return "en";
    }

  }
}
