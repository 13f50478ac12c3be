/*
 * Builds the POST request for the contents endpoint and parses its JSON reply into
 * ContentsApiResult. getParameters assembles the form from several values: the uuid, a fixed
 * device name, an image size chosen by screen width, the tour ids joined into one comma-separated
 * string, a banner flag and the caller's mode sent as function_switch.
 */
package jp.quatedor.ticket.api.contents;

import android.content.Context;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

public final class ContentsApi extends AbstractApi<ContentsApiResult>
{
	private static final String KEY_TOUR_IDS = "tour_ids";

	private static final String KEY_UUID = "uuid";

	private static final String KEY_DEVICE = "device";

	private static final String KEY_SIZE = "image_size";

	private static final String KEY_BANNER = "banner";

	private static final String KEY_FUNCTION_SWITCH = "function_switch";

	private static final String VALUE_DEVICE = "android";

	private static final String VALUE_SMALL = "small";

	private static final String VALUE_SIZE_XHDPI = "xhdpi";

	private String mUuid;

	private List<String> mTourIds;

	/**
	 * contents api mode
	 */
	private int mContentsApiMode;

	/**
	 * CONSTRUCTOR
	 * 
	 * @param uuid uuid
	 */
	public ContentsApi(String uuid, List<String> tourIds, int contentsApiMode)
	{
		mContentsApiMode = contentsApiMode;
		mUuid = uuid;
		// The list is kept by reference, not copied, so getParameters reads it as it stands when
		// the request is built.
		mTourIds = tourIds;
	}

	@Override
	protected ContentsApiResult parse(String response)
	{
		return ContentsApiResult.fromJSON(response, ContentsApiResult.class);
	}

	@Override
	protected int getApiNameStringId()
	{
		return R.string.api_contents;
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

		params.put(KEY_UUID, mUuid);
		params.put(KEY_DEVICE, VALUE_DEVICE);
		// Screens at least 360dp wide request xhdpi images, and narrower screens request small.
		params.put(KEY_SIZE, (SystemInfo.is360dpWidthOrOver(context)) ? VALUE_SIZE_XHDPI : VALUE_SMALL);

		StringBuilder builder = new StringBuilder("");
		if (mTourIds != null)
		{
			for (String tourId : mTourIds)
			{
				builder.append(tourId);
				// Every id gets a trailing comma, and the last comma is cut below. For example,
				// ["a","b"] builds "a,b," and sends "a,b".
				builder.append(",");
			}
		}
		String str = builder.toString();
		int strlength = str.length();
		// A null or empty list leaves the builder empty, so tour_ids is left out of the form
		// rather than sent blank.
		if (strlength > 0)
		{
			params.put(KEY_TOUR_IDS, str.substring(0, str.length() - 1));
		}

		// The flag is 1 when no tour ids were given (null or empty) and 0 otherwise.
		params.put(KEY_BANNER, mTourIds == null || mTourIds.size() < 1 ? 1 : 0);
		// The mode given to the constructor is passed through unchanged.
		params.put(KEY_FUNCTION_SWITCH, mContentsApiMode);

		return params;
	}

}
