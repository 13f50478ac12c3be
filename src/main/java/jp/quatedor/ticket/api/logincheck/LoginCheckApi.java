/*
 * Checks an existing login over POST and copies reply values into preferences. The constructor
 * takes the uuid and device ID. getParameters adds a fixed function switch, plus the current
 * stamp-check status only when preferences flag it as changed. parse stores the emtg ID and user
 * name when present, always stores the contents API mode and memocolle flag, and then returns the
 * result.
 */
package jp.quatedor.ticket.api.logincheck;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

public final class LoginCheckApi extends AbstractApi<LoginCheckApiResult> {

	private static final String KEY_UUID = "uuid";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_FUNCTION_SWITCH = "function_switch";
	private static final String KEY_STAMP_CHECK_STATUS = "stamp_check_status";

	private String mUuid;
	private String mDeviceId;

	public LoginCheckApi(String uuid, String deviceId) {
		mUuid = uuid;
		mDeviceId = deviceId;
	}

	//-------------------------------------------------------------------------------------- Override
	@Override
	protected LoginCheckApiResult parse(String response) {
		LoginCheckApiResult result = LoginCheckApiResult.fromJSON(response, LoginCheckApiResult.class);

		// A null result skips every preference write and is returned as is.
		if(result != null) {
			String emtgId = result.getEmtgId();
			if(emtgId != null) {
				PreferenceHelper.saveShowEmtgId(TicketApplication.getInstance(), emtgId);
			}

			String showUserName = result.getUserName();
			if(showUserName != null) {
				PreferenceHelper.saveShowUserName(TicketApplication.getInstance(), showUserName);
			}

			// Saved unconditionally, unlike the two string values above which are saved only when
			// non-null.
			int contentsApiMode = result.getContentsApiMode();
			PreferenceHelper.saveContentsApiMode(TicketApplication.getInstance(), contentsApiMode);

      //メモコレ表示フラグ
      int memocolleListFlg = result.getMemocolleListFlg();
      PreferenceHelper.saveMemocolleListFlg(TicketApplication.getInstance(), memocolleListFlg);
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
		params.put(KEY_UUID, mUuid);
		params.put(KEY_DEVICE_ID, mDeviceId);

		params.put(KEY_FUNCTION_SWITCH, 1);
		// The stamp status is sent only when preferences mark it changed; otherwise the key is
		// absent from the request.
		if(PreferenceHelper.isStampStatusChanged(context)) {
			params.put(KEY_STAMP_CHECK_STATUS, getStampCheckStatus(context));
		}
		return params;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_login_check;
	}

	@Override
	protected boolean shouldOverrideCookie() {
		return true;
	}

}
