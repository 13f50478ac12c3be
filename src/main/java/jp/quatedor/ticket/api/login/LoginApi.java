/*
 * Sends the credentials-based login request over POST and records display values from the reply.
 * The constructor captures the ID, password, phone data, device token and playguide. getParameters
 * adds the app version, the stamp-check status and fixed switches. parse stores the emtg ID and
 * user name in preferences before handing back the LoginApiResult, and this call opts into cookie
 * override.
 */
package jp.quatedor.ticket.api.login;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.DebugConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

public final class LoginApi extends AbstractApi<LoginApiResult> {

	private static final String ID = "id";
	private static final String PASSWORD = "password";
	private static final String DEVICE_ID = "device_id";
	private static final String VERSION = "v";
	private static final String MODE = "mode";
	private static final String KEY_FUNCTION_SWITCH = "function_switch";
	private static final String STAMP_CHECK_STATUS = "stamp_check_status";
	private static final String PHONE_COUNTRY_NUMBER = "phone_country_number";
	private static final String PLAYGUIDE = "playguide";
	private static final String PHONE_NUMBER = "phone_number";

	private String mId;
	private String mPassword;
	private String mDeviceToken;
	private String mPhoneNumber;
	private String mPhoneCountryNumber;
	private String mPlayGuide;

	public LoginApi(String id, String password, String phoneNumber, String deviceToken, String phoneCountryNum, String playguide) {
		mId = id;
		mPassword = password;
		mPhoneNumber = phoneNumber;
		mDeviceToken = deviceToken;
		mPhoneCountryNumber = phoneCountryNum;

		// Normalises a null or empty playguide to "", so the parameter is always sent as a
		// non-null string.
		if(playguide == null || playguide.isEmpty()){
			mPlayGuide = "";
		} else {
			mPlayGuide = playguide;
		}
	}
	//-------------------------------------------------------------------------------------- Override
	@Override
	protected LoginApiResult parse(String response) {
		LoginApiResult result = LoginApiResult.fromJSON(response, LoginApiResult.class);

		// Each value is saved only when present, so a reply without it leaves the previously
		// stored value in place.
		String emtgId = result.getEmtgId();
		if(emtgId != null) {
			PreferenceHelper.saveShowEmtgId(TicketApplication.getInstance(), emtgId);
		}

		String showUserName = result.getUserName();
		if(showUserName != null) {
			PreferenceHelper.saveShowUserName(TicketApplication.getInstance(), showUserName);
		}

		return result;
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ID, mId);
		params.put(PASSWORD, mPassword);
		params.put(DEVICE_ID, mDeviceToken);
		// The version is read from the device when the request is built, not at construction.
		params.put(VERSION, SystemInfo.getAppVersion(context));
		// Unlike the login check, the stamp-check status is sent on every login.
		params.put(STAMP_CHECK_STATUS, getStampCheckStatus(context));
		params.put(PHONE_NUMBER, mPhoneNumber);
		params.put(KEY_FUNCTION_SWITCH, 1);
		params.put(PHONE_COUNTRY_NUMBER, mPhoneCountryNumber);
		params.put(PLAYGUIDE, mPlayGuide);
		// The dev mode flag is added only in builds where DebugConfig.CAN_LOGIN_LATTER is true.
		if(DebugConfig.CAN_LOGIN_LATTER) {
			params.put(MODE, "dev");
		}

		return params;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_login;
	}

	@Override
	protected boolean shouldOverrideCookie() {
		return true;
	}

}
