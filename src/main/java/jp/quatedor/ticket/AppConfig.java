/*
 * Environment constants read once from string and integer resources when the class is first
 * loaded. Every value goes through the static TicketApplication helpers, which use the application
 * instance, so this class must not be touched before that instance exists and has its context
 * attached. The resources chosen at build time decide the mode IDs and domains.
 */
package jp.quatedor.ticket;

/**
 * application config class
 */
public final class AppConfig {

  /** アプリのモードを決定するID */
  public static final int MODE_ID = getInteger(R.integer.mode_id);

  /** アプリのモードを決定するID(開発環境) */
  public static final int MODE_ID_EMTG_DEV = getInteger(R.integer.mode_id_emtg_dev);

  /** アプリのモードを決定するID(ステージング環境) */
  public static final int MODE_ID_EMTG_STG  = getInteger(R.integer.mode_id_emtg_stg);

  /** アプリのモードを決定するID(本番環境) */
  public static final int MODE_ID_EMTG_LIVE = getInteger(R.integer.mode_id_emtg_live);

  /** API通信先のドメイン */
  public static final String EMTG_API_DOMAIN = getString(R.string.emtg_api_domain);

  public static final String EMTG_DOMAIN_EXTERNAL = getString(R.string.emtg_domain);

  /** EMTG外部API通信先のドメイン (http) */
  public static final String EMTG_API_DOMAIN_HTTP = getString(R.string.emtg_api_domain_http);

  /** プッシュ通知の送信者ID */
  public static final String GCM_SENDER_ID = getString(R.string.gcm_push_sender_id);

  /** GoogleAnalytics Id */
  public static final String GA_ID = getString(R.string.googleanalytics_tracking_id);

  public static final String EMTG_API_VERSIONCHECK = getString(R.string.emtg_api_versioncheck);

  /**
   * リソースからstring値を取得
   * @param resId
     */
  private static String getString(int resId) {
    // Depends on TicketApplication.instance already being set.
    return TicketApplication.getStringResource(resId);
  }

  /**
   * リソースからinteger値を取得
   * @param resId
     */
  private static int getInteger(int resId) {
    return TicketApplication.getIntegerResource(resId);
  }

}
