/*
 * Maps the login-check reply into identifiers, display name, a name-input flag, the memocolle link
 * flag and the contents API mode. isExpired folds three base-class status checks into one expiry
 * test.
 */
package jp.quatedor.ticket.api.logincheck;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.api.BaseApiResult;

public class LoginCheckApiResult extends BaseApiResult {

	@SerializedName("uuid")
	private String mUuid;
	
	@SerializedName("tguard_id")
	private String mTguardId;
	
	@SerializedName("emtg_id")
	private String mEmtgId;

  @SerializedName("is_show_new_memocolle_link")
  private boolean mMemocolleListFlg;
	
	@SerializedName("user_name")
	private String mUserName;

	@SerializedName("is_kana_fullname_ok")
	private boolean mInputNameStatus;

	// コンテンツAPIのmode
	@SerializedName("contents_api_mode")
	private int mContentsApiMode = TicketApplication.mDefaultContentsApiMode;

	//-------------------------------------------------------------------------------- Getter/Setter
	public String getUuid() {
		return mUuid;
	}
	
	public String getTguardId() {
		return mTguardId;
	}

	/**
	 * True only for a failed status that needs no retry but does need logout, so a failed status
	 * that needs a retry reads as not expired.
	 */
	public boolean isExpired() {
		return (!getStatus() && !needRetry() && needLogout());
	}

	public String getEmtgId() {
		return mEmtgId;
	}
	
	public String getUserName() {
		return mUserName;
	}

	public int getContentsApiMode() {
		return mContentsApiMode;
	}

	public boolean getInputNameStatus(){
		return mInputNameStatus;
	}

  /**
   * Same 1/0 encoding as in LoginApiResult; this is the value LoginCheckApi writes to preferences.
   */
  public int getMemocolleListFlg() {
    return mMemocolleListFlg ? 1 : 0;
  }
}
