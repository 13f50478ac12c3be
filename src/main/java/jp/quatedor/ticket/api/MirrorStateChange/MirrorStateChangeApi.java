/*
 * Sends a POST whose parameters are uuid, passcode, order number and branch number, and maps the
 * JSON reply into MirrorStateChangeApiResult. The request flag given to the constructor only
 * chooses which endpoint string resource the call uses. It is not added to the parameters.
 */
package jp.quatedor.ticket.api.MirrorStateChange;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

public class MirrorStateChangeApi extends AbstractApi<MirrorStateChangeApiResult>
{
	private static final String KEY_UUID = "uuid";

	private static final String KEY_PASS_CODE = "passcode";

	private static final String KEY_ORDER_NO = "order_no";

	private static final String KEY_BRANCH_NO = "branch_no";

	private String mUUID;

	private String mPassCode;

	private String mOrderNo;

	private int mBranchNo;

	/**
	 * Read only by getApiNameStringId to pick the endpoint.
	 */
	private boolean mRequest;

	public MirrorStateChangeApi(String uuid, String passCode, String orderNo, int branchNo, boolean request)
	{
		mUUID = uuid;
		mPassCode = passCode;
		mOrderNo = orderNo;
		mBranchNo = branchNo;
		mRequest = request;
	}

	@Override
	protected MirrorStateChangeApiResult parse(String response)
	{
		return MirrorStateChangeApiResult.fromJSON(response, MirrorStateChangeApiResult.class);
	}

	@Override
	protected int getApiNameStringId()
	{
		// True selects api_mirror_active and false selects api_mirror_grayout. Both choices send
		// the same four parameters.
		if (mRequest)
		{
			return R.string.api_mirror_active;
		}
		else
		{
			return R.string.api_mirror_grayout;
		}
	}

	@Override
	protected CommonHttpClient.Method getMethod()
	{
		return CommonHttpClient.Method.POST;
	}

	@Override
	protected Map<String, Object> getParameters(Context context)
	{
		Map<String, Object> params = new HashMap<String, Object>();

		params.put(KEY_UUID, mUUID);
		params.put(KEY_PASS_CODE, mPassCode);
		params.put(KEY_ORDER_NO, mOrderNo);
		// The branch number is stored as a boxed Integer, while the other three values are the
		// Strings passed to the constructor.
		params.put(KEY_BRANCH_NO, mBranchNo);
		return params;
	}

}
