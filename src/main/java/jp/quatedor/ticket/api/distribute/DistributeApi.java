/*
 * Builds a POST request for one of four distribution actions chosen by Type. Each Type flags
 * whether the stored device uuid and tid are added to the parameters. The caller's query string is
 * then split into extra key=value pairs. The reply is parsed as DistributeApiResult, which exposes
 * the session id, ticket id and share message.
 */
package jp.quatedor.ticket.api.distribute;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

public final class DistributeApi extends AbstractApi<DistributeApiResult> {

	public static enum Type {

		DISTRIBUTE(true, false),	// 配信

		TRANSFER(true, false),		// 譲渡

		RECEIVE(true, true),		// 譲渡 & 配信(受け取り)

		RECEIVE_TICKET_GROUP_TRANSFER(true, true), // ticketgroup 一括譲渡/ticketgroup 横断譲渡の受信

		;

		/**
		 * All four types set uuid to required; DISTRIBUTE and TRANSFER leave tid out, while both
		 * receive types send it.
		 */
		private boolean mRequiredUuid;
		private boolean mRequiredTid;

		private Type(boolean requiredUuid, boolean requiredTid) {
			mRequiredUuid = requiredUuid;
			mRequiredTid = requiredTid;
		}

	}

	private static final String KEY_UUID = "uuid";
	private static final String KEY_TID = "tid";

	private Type mType;

	private String mQuery;

	public DistributeApi(Type type, String query) {
		mType = type;
		mQuery = query;
	}

	@Override
	protected int getApiNameStringId() {
		switch (mType) {
		case DISTRIBUTE:
			return R.string.api_distribute;
		case TRANSFER:
			return R.string.api_transfer;
		case RECEIVE:
			return R.string.api_receive_distribution;
		case RECEIVE_TICKET_GROUP_TRANSFER:
			return R.string.api_receive_ticket_grup_transfer_distribution;
		default:
			return 0;
		}
	}

	@Override
	protected CommonHttpClient.Method getMethod() {
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context) {
		Map<String, Object> params = new HashMap<>();

		if (mType.mRequiredUuid) {
			params.put(KEY_UUID, PreferenceHelper.getUuid(context));
		}

		if (mType.mRequiredTid) {
			params.put(KEY_TID, PreferenceHelper.getTguardId(context));
		}

		if (!TextUtils.isEmpty(mQuery)) {
			// The query is split on & and then on =, so "a=1&b=2" gives a→1 and b→2. A part with
			// no = or with more than one, such as "c" or "d=1=2", is skipped. Query keys are put
			// last, so a key named uuid or tid overrides the stored value.
			for (String query : mQuery.split("&")) {
				String[] keyValue = query.split("=");
				if (keyValue.length == 2) {
					params.put(keyValue[0], keyValue[1]);
				}
			}
		}

		return params;
	}

	@Override
	protected DistributeApiResult parse(String result) {
		return DistributeApiResult.fromJSON(result, DistributeApiResult.class);
	}

}
