/*
 * Holds a feed reply whose items sit under body.rss.channel.item and exposes them as a list plus a
 * paging flag. getFeeds walks that nesting and falls back to an empty list when any level is
 * missing. The owning request sets the flag through the package-private setter after parsing.
 */
package jp.quatedor.ticket.api.feed;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.model.Feed;

public class FeedApiResult extends BaseApiResult {

  @SerializedName("body")
  private Body mBody;

  /**
   * Not mapped from JSON; set by setHasMore and cleared by getFeeds when the item list is missing.
   */
  private boolean mHasMore;

  /**
   * Never returns null, and each missing level also resets mHasMore to false, so calling this can
   * change what hasMore reports.
   */
  public List<Feed> getFeeds() {
    if(mBody == null) {
      mHasMore = false;
      return new ArrayList<Feed>();
    }

    if(mBody.mRss == null) {
      mHasMore = false;
      return new ArrayList<Feed>();
    }

    if(mBody.mRss.mChannel == null) {
      mHasMore = false;
      return new ArrayList<Feed>();
    }

    if(mBody.mRss.mChannel.mFeeds == null) {
      mHasMore = false;
      return new ArrayList<Feed>();
    }

    return mBody.mRss.mChannel.mFeeds;
  }

  public boolean hasMore() {
    return mHasMore;
  }

  void setHasMore(boolean more) {
    mHasMore = more;
  }

  //------------------------------------------------------------------- RSSなのでBODYの中にRSSがある
  private class Body {
    @SerializedName("rss")
    Rss mRss;

    private class Rss {

      @SerializedName("channel")
      Channel mChannel;

      private class Channel {
        @SerializedName("item")
        List<Feed> mFeeds;
      }
    }
  }
}
