/*
 * Requests one page of feed entries over POST and marks whether another page probably exists. The
 * caller fixes the artist and offset in the constructor. getParameters sends them with the uuid
 * from preferences and a fixed page size. parse turns the reply into a FeedApiResult and derives
 * its hasMore flag from that same page size.
 */
package jp.quatedor.ticket.api.feed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public final class FeedApi extends AbstractApi<FeedApiResult> {

  private static final String KEY_UUID = "uuid";
  private static final String KEY_OFFSET = "offset";
  private static final String KEY_LIMIT = "limit";
  private static final String KEY_ARTIST_ID = "artist_id";

  // 1回の取得件数
  private static final int LIMIT_DEFAULT = 10;

  // 取得開始位置
  private int mOffset;
  // アーティストID
  private String mArtistId;

  public FeedApi(String artistId, int offset) {
    mArtistId = artistId;
    mOffset = offset;
  }

  //-------------------------------------------------------------------------------------- Override
  @Override
  protected FeedApiResult parse(String response) {
    FeedApiResult result = FeedApiResult.fromJSON(response, FeedApiResult.class);
    if(result != null && result.getFeeds() != null) {
      // A page with 10 items gives true and 7 gives false; a missing body yields an empty list, so
      // hasMore ends up false.
      result.setHasMore(result.getFeeds().size() >= LIMIT_DEFAULT);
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
    params.put(KEY_UUID, PreferenceHelper.getUuid(context));
    params.put(KEY_OFFSET, mOffset);
    params.put(KEY_LIMIT, LIMIT_DEFAULT);
    // A null or empty artist ID leaves the key out entirely instead of sending it blank.
    if(!TextUtils.isEmpty(mArtistId)) {
      params.put(KEY_ARTIST_ID, mArtistId);
    }
    return params;
  }

  @Override
  protected int getApiNameStringId() {
    return R.string.api_feed;
  }
}
