/*
 * Sends a POST with two parameters, tid and tkid. tid is the tid read from preferences, and tkid
 * is the ticket id fixed at construction. The reply is parsed as a plain BaseApiResult with no
 * extra fields.
 */
package jp.quatedor.ticket.api.distribute;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * 配信後、キャンセルすることなく、譲渡可能な状態に戻すAPI
 *
 */
public final class ReturnDistributeApi extends AbstractApi<BaseApiResult> {

	private static final String KEY_TID = "tid";
	private static final String KEY_TKID = "tkid";

	private String mTicketId;

	public ReturnDistributeApi(String ticketId) {
		mTicketId = ticketId;
	}

	@Override
	protected int getApiNameStringId() {
		return R.string.api_return_distribution;
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<>();
		// tid is read from preferences when the parameters are built, not in the constructor, so
		// it reflects the value stored at that moment.
		params.put(KEY_TID, PreferenceHelper.getTguardId(context));
		params.put(KEY_TKID, mTicketId);
		return params;
	}

	@Override
	protected BaseApiResult parse(String result) {
		return BaseApiResult.fromJSON(result, BaseApiResult.class);
	}

}
