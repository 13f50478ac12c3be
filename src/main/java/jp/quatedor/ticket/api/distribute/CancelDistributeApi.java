/*
 * Asks the server to cancel a distribution with a POST whose only parameter is the constructor's
 * session id, and reads the reply as a plain BaseApiResult with no extra fields.
 */
package jp.quatedor.ticket.api.distribute;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.CommonHttpClient;

/**
 * 配信をキャンセルするAPI
 *
 */
public final class CancelDistributeApi extends AbstractApi<BaseApiResult> {

	private String mSessionId;  // sessionID
	
	/**
	 * コンストラクタ
	 * 
	 * @param sessionId 配信時に取得したsessionID
	 */
	public CancelDistributeApi(String sessionId) {
		mSessionId = sessionId;
	}
	
	@Override
	protected BaseApiResult parse(String result) {
		// The reply carries only the common result fields, so the base class type is enough to
		// read it.
		return BaseApiResult.fromJSON(result, BaseApiResult.class);
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		final String KEY = "session_id";    // 設定するパラメータのキー
		Map<String, Object> params = new HashMap<>();
		params.put(KEY, mSessionId);
		return params;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_cancel_distribution;
	}

}
