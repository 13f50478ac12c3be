/*
 * Shows a ticket list with a banner pager as the list header and, beside it, a paged feed of items
 * grouped into runs that share a category. setupListView adds the header and starts the banner
 * loader. The banner load records whether any banners exist, then starts the feed loader, so
 * mIsNoBanner is set before each feed load. Each feed load requests from mOffset and merges the
 * new page into mItems. onRefresh restarts from offset 0. onLoadMore fetches the next page only
 * while the server reports more and no load is in flight. An optional artist id narrows the
 * banner, ticket and feed queries.
 */
package jp.quatedor.ticket.activity.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.home.BannerPager;
import jp.quatedor.ticket.activity.home.tickets.TicketListFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.api.feed.FeedApiResult;
import jp.quatedor.ticket.db.BannerTable;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.loader.FeedApiLoader;
import jp.quatedor.ticket.model.Banner;
import jp.quatedor.ticket.model.Feed;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.DateUtil;
import jp.quatedor.ticket.util.LanguageUltility;

public class TopFragment extends TicketListFragment {

  /**
   * One key serves both the fragment arguments and the saved instance state.
   */
  private static final String ARG_ARTISTID = "arg_artistid";

  private static final int LOADER_ID_FEED = 1;

  private static final int LOADER_ID_BANNER = 2;

  private String mArtistId;

  private BannerPager mBannerPager;

  /**
   * Each inner list is a run of consecutive feeds with the same category, and each run starts with
   * one feed, so no run is ever empty.
   */
  private ArrayList<List<Feed>> mItems = new ArrayList<>();

  /**
   * Item ids already placed in mItems, used to drop duplicates across pages; cleared only when a
   * load starts from offset 0.
   */
  private ArrayList<String> mReceivedIds = new ArrayList<>();

  /**
   * Count of feed items received so far, duplicates included; FeedApiLoader takes it as the paging
   * offset.
   */
  private int mOffset;

  /**
   * True from loader creation until delivery or reset; while set, onLoadMore does nothing.
   */
  private boolean mRefreshing;

  private boolean mHasMore;

  /**
   * Written by the banner loader before it restarts the feed loader, then passed to the adapter on
   * each feed delivery.
   */
  private boolean mIsNoBanner;

  /**
   * A null or empty artist id gives unfiltered banner and ticket queries and passes false to
   * TopAdapter.
   */
  public static TopFragment createInstance(String artistId) {
    TopFragment fragment = new TopFragment();
    Bundle args = new Bundle();
    args.putString(ARG_ARTISTID, artistId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved state wins over arguments, so a recreated fragment keeps the id it last saved.
    if (savedInstanceState != null) {
      mArtistId = savedInstanceState.getString(ARG_ARTISTID);
    } else if (getArguments() != null) {
      mArtistId = getArguments().getString(ARG_ARTISTID);
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(ARG_ARTISTID, mArtistId);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // mAdapter comes from TicketListFragment and is wrapped by TopAdapter; the flag is true when
    // the screen is limited to one artist.
    setListAdapter(new TopAdapter(getActivity(), mAdapter, !TextUtils.isEmpty(mArtistId)));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Both loaders are dropped with the view, so no result arrives at a list view that no longer
    // exists.
    getLoaderManager().destroyLoader(LOADER_ID_FEED);
    getLoaderManager().destroyLoader(LOADER_ID_BANNER);
  }

  @Override
  public void onRefresh() {
    // With offset 0, the next onLoadFinished clears mItems and mReceivedIds, so the fresh page
    // replaces the list instead of extending it.
    mOffset = 0;
    getLoaderManager().restartLoader(LOADER_ID_FEED, null, mFeedLoaderCallbacks);
  }

  @Override
  protected void onLoadMore() {
    if (mHasMore && !mRefreshing) {
      // restartLoader is used because onCreateLoader reads mOffset only when it builds the loader;
      // the previous loader is also destroyed after each delivery.
      getLoaderManager().restartLoader(LOADER_ID_FEED, null, mFeedLoaderCallbacks);
    }
  }

  private LoaderManager.LoaderCallbacks<FeedApiResult> mFeedLoaderCallbacks = new LoaderManager.LoaderCallbacks<FeedApiResult>() {

    @Override
    public Loader<FeedApiResult> onCreateLoader(int id, Bundle args) {
      mRefreshing = true;
      // The offset is captured now, so later changes to mOffset do not affect a load already
      // running.
      return new FeedApiLoader(getActivity(), mArtistId, mOffset);
    }

    @Override
    public void onLoadFinished(Loader<FeedApiResult> loader, FeedApiResult result) {
      try {
        // A null or failed result leaves the current items as they are; the finally block still
        // ends the refresh.
        if (result == null || !result.getStatus()) {
          return;
        }
        
        if (mOffset == 0) {
          mItems.clear();
          mReceivedIds.clear();
        }

        List<Feed> receivedItems = result.getFeeds();

        // The last run is taken off the list and reopened so a new page can continue it. Example:
        // [[A1,A2]] plus page A3,B1 becomes [[A1,A2,A3],[B1]], not [[A1,A2],[A3],[B1]].
        List<Feed> currentItems = null;
        Feed.Category category = null;
        if (mItems.size() > 0) {
          currentItems = mItems.get(mItems.size() - 1);
          mItems.remove(mItems.size()-1);
        }

        if(currentItems != null) {
          // Runs are never empty, so get(0) is safe and gives the category of the whole run.
          category = currentItems.get(0).getCategory();
        }

        for (Feed feed : receivedItems) {
          // Duplicates are skipped here but still counted in mOffset below.
          if (!mReceivedIds.contains(feed.getItemId())) {
            // A change of category closes the open run and starts a new one with this feed.
            if (category == null || !category.equals(feed.getCategory())) {
              if(currentItems != null) {
                mItems.add(currentItems);
              }
              currentItems = new ArrayList<>();
              currentItems.add(feed);
              category = feed.getCategory();
            } else {
              currentItems.add(feed);
            }

            mReceivedIds.add(feed.getItemId());
          }
        }

        if (currentItems != null) {
          mItems.add(currentItems);
        }

        // The offset grows by the size of the raw page, not by the number of feeds kept. Example:
        // offset 20 plus a page of 10 with 2 duplicates gives 30.
        mOffset += receivedItems.size();

        // The cast relies on onActivityCreated having installed a TopAdapter.
        TopAdapter adapter = (TopAdapter) getListAdapter();

        mHasMore = result.hasMore();

        adapter.setFeedList(mItems, mHasMore);

        adapter.setIsNoBanner(mIsNoBanner);

        // The fragment listens to scrolling only while more pages exist, so no scroll can ask for
        // a page past the end.
        getListView().setOnScrollListener(mHasMore ? TopFragment.this : null);
        adapter.notifyDataSetChanged();
      } finally {
        // The loader is destroyed on every path, so the next restart always builds a new
        // FeedApiLoader with the current offset.
        getLoaderManager().destroyLoader(loader.getId());
        finishRefreshing(false);
        mRefreshing = false;
      }
    }

    @Override
    public void onLoaderReset(Loader<FeedApiResult> loader) {
      finishRefreshing(false);
      mRefreshing = false;
    }
  };

  @Override
  protected void setupListView() {
    super.setupListView();

    mBannerPager = (BannerPager) View.inflate(getActivity(), R.layout.view_home_banners, null);
    mBannerPager.setOnPagerActionListener(new BannerPager.OnPagerActionListener() {
      @Override
      public void onSwipe() {
        // While the banner is swiped, the list view is told not to take the touch stream.
        getListView().requestDisallowInterceptTouchEvent(true);
      }

      @Override
      public void onBannerClick(Banner banner) {
        String url = banner.getLinkUrl();

        AbstractBaseActivity activity = (AbstractBaseActivity) getActivity();

        // The URL is opened here only when it is non-empty and startBrowerIfNeed returns false;
        // the banner type then picks the in-app web screen or a browser.
        if (!TextUtils.isEmpty(url) && !activity.startBrowerIfNeed(url)) {
          if (banner.isInternalBrowserType()) {
            DefaultWebActivity.start(activity, url);
          } else {
            activity.startBrowser(url, true);
          }
        }

        // The click is logged even when the URL is empty or was handled by startBrowerIfNeed.
        Analytics.sendEvent(activity, Analytics.EventWithLabel.HOME_BANNER, banner.getItemId());
      }

      @Override
      public void onInterceptingTouchEvent() {
        ((AbstractBaseActivity) getActivity()).requestPagerDisallowInterceptTouchEvent();
      }
    });
    // The header is added as not selectable, so list clicks do not treat it as an item.
    getListView().addHeaderView(mBannerPager, null, false);

    // The feed does not load from here; it starts only after the banner query delivers.
    getLoaderManager().restartLoader(LOADER_ID_BANNER, null, mBannerLoaderCallbacks);
  }

  private LoaderManager.LoaderCallbacks<Cursor> mBannerLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      String selection = null;
      String[] selectionArgs = null;

      // Without an artist id the query has no selection, so every banner row is returned.
      if (!TextUtils.isEmpty(mArtistId)) {
        selection = "artist_id = ?";
        selectionArgs = new String[] { mArtistId };
      }

      return new CursorLoader(getActivity(), new BannerTable().getUri(), null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      int count = data.getCount();
      mIsNoBanner = (count == 0);
      mBannerPager.swapCursor(data);
      // Each banner delivery restarts the feed loader from whatever mOffset currently holds.
      getLoaderManager().restartLoader(LOADER_ID_FEED, null, mFeedLoaderCallbacks);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // Releases the cursor held by the pager when the loader is reset.
      mBannerPager.swapCursor(null);
    }
  };

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String selection;
    String[] selectionArgs;
    if(TextUtils.isEmpty(mArtistId)){
      selection = "? <= end_date";
      // The current time is adjusted by DateUtil.zeroAdjust and divided by 1000 to go from
      // milliseconds to seconds.
      selectionArgs = new String[]{String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000)};
    }else{
      selection = "t.artist_id = ? AND (? <= end_date)";
      selectionArgs = new String[]{mArtistId, String.valueOf(DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000)};
    }
    // The language picks which database view supplies the rows; the selection is the same for
    // both.
    if(LanguageUltility.isJa()) {
      return new CursorLoader(getActivity(), DBProvider.getUri("view_ticket_list"), null, selection, selectionArgs, null);
    }else{
      return new CursorLoader(getActivity(), DBProvider.getUri("view_ticket_list_inbound"), null, selection, selectionArgs, null);
    }
  }

  @Override
  protected boolean isRequiredOnlyImmediateTicket() {
    return true;
  }

  @Override
  protected boolean isSubClassCall() {
    return true;
  }

  @Override
  protected boolean isTicketCellRibbonVisible() {
    return true;
  }

  @Override
  protected boolean isTicketCellGroupVisible() {
    return true;
  }

  /**
   * Page index that TicketListFragment receives for this screen.
   */
  @Override
  protected int getCallingPageIndex() {
    return 1;
  }

  @Override
  protected int getEmptyStringResId() {
    return R.string.empty_home_top;
  }

}
