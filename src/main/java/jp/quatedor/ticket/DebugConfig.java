/*
 * Fixed debug switches: CAN_LOGIN_LATTER follows BuildConfig.DEBUG, and the private constructor
 * blocks instantiation.
 */
package jp.quatedor.ticket;

public final class DebugConfig {

  /** 本番環境で、後で登録できる設定にさせるかどうか */
  public static final boolean CAN_LOGIN_LATTER = BuildConfig.DEBUG;

  /** 上位デバッグモード時の簡単ログイン用電話番号 */
  public static final String DUMMY_PHONE_NUMBER = null;

  private DebugConfig() {
  }

}
