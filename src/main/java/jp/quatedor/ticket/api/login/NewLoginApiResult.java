/*
 * Maps the login reply's refreshUrl and returns "" instead of null when it is absent, so callers
 * can test it with isEmpty and need no null check.
 */
package jp.quatedor.ticket.api.login;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

public class NewLoginApiResult extends BaseApiResult {

	@SerializedName("refreshUrl")
	private String mRefreshUrl;

	//-------------------------------------------------------------------------------- Getter/Setter

	public String getRefreshUrl() {
		return mRefreshUrl == null ? "" :  mRefreshUrl;
	}

}
