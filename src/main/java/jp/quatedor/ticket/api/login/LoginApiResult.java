/*
 * Maps the login reply into identifiers, display name, flags and named status codes. The getters
 * return the parsed fields, and two of them convert raw values. auth_status becomes a
 * device-changed boolean, and the memocolle link flag becomes 1 or 0.
 */
package jp.quatedor.ticket.api.login;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

public class LoginApiResult extends BaseApiResult {
	
	/**
	 * Named numeric status codes exposed for callers; this class itself does not compare against
	 * them.
	 */
	public static final int STATUS_CODE_ALREADY_OTHER = 841;
	public static final int STATUS_CODE_LOGIN_LIMIT = 842;
	public static final int STATUS_CODE_NUMBER_CHANGE = 844;
	public static final int STATUS_CODE_NUMBER_CHANGE_LIMIT = 843;
	public static final int STATUS_CODE_NUMBER_CHANGED_LIMIT = 846;

	public static final int STATUS_CODE_SMS_AUTH = 847;
	// e+IDとの連携エラー
	public static final int STATUS_CODE_FATAL_ERROR_BY_EPLUS = 3001;
	public static final int STATUS_CODE_UNKNOWN_USER_BY_EPLUS = 3002;
	public static final int STATUS_CODE_UNKOWN_COOP_BY_EPLUS = 3003;

	@SerializedName("uuid")
	private String mUuid;
	
	@SerializedName("tguard_id")
	private String mTguardId;
	@SerializedName("auth_status")
	private int mAuthStatus;
	@SerializedName("emtg_id")
	private String mEmtgId;
	
	@SerializedName("user_name")
	private String mUserName;

	@SerializedName("is_kana_fullname_ok")
	private boolean mRegitedName;
  //マイメモコレ登録リスト導線用フラグ
  @SerializedName("is_show_new_memocolle_link")
  private boolean mMemocolleListFlg;

	//-------------------------------------------------------------------------------- Getter/Setter
	public String getUuid() {
		return mUuid;
	}

	public String getTguardId() {
		return mTguardId;
	}

	/**
	 * True only when auth_status is exactly 1; 0, 2 or any other value reads as false.
	 */
	public boolean getDeviceChanged() {
		return mAuthStatus == 1;
	}

	public String getEmtgId() {
		return mEmtgId;
	}

	public String getUserName() {
		return mUserName;
	}

	public boolean getRegitedName(){
		return mRegitedName;
	}

  /**
   * Converted to an int, 1 for true and 0 for false, the same encoding LoginCheckApi stores from
   * its own result.
   */
  public int getMemocolleListFlg() {
    return mMemocolleListFlg ? 1 : 0;
  }

}
