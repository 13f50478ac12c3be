/*
 * Merges rows from a cursor adapter with feed cells into one list. Cursor rows come first, then
 * the feeds of each group in order, then a footer view when more items exist. Changes in the
 * cursor adapter are forwarded through notifyDataSetChanged. Feed rows are drawn as information or
 * news cells chosen by category, and IDs of expanded feeds are kept here so recycled cells are
 * rebound in the expanded state.
 */
package jp.quatedor.ticket.activity.feed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.model.Feed;

public class TopAdapter extends ArrayAdapter<Object> {

    private CursorAdapter mCursorAdapter;
    private View mFooterView;

    /**
     * Groups of feeds; the first row of each group counts as a section top.
     */
    private ArrayList<List<Feed>> mFeedsList = new ArrayList<>();

    /**
     * Grows by one ID per expand click; contains scans the whole list.
     */
    private ArrayList<String> mExpandedList = new ArrayList<>();
    private boolean mIsArtistSpecified;
    private boolean mHasMore;
    private boolean mIsNoBanner;

    public TopAdapter(Context context, CursorAdapter cursorAdapter, boolean isArtistSpecified) {
        super(context, 0);
        mCursorAdapter = cursorAdapter;
        mIsArtistSpecified = isArtistSpecified;
        mFooterView = View.inflate(context, R.layout.view_listview_more, null);
        mCursorAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable; links and thumbnails inside the cells handle their own clicks.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The footer check comes first so the last position shows the footer even though getItem
        // would return null there. With 2 cursor rows, groups of 3 and 2 and more pending, there
        // are 8 rows and position 7 is the footer.
        if (mHasMore && position + 1 >= getCount()) {
            return mFooterView;
        }
        if (position < mCursorAdapter.getCount()) {
            return mCursorAdapter.getView(position, convertView, parent);
        }

        Object item = getItem(position);
        View view = convertView;
        // True only for the first feed row, directly after the cursor rows.
        boolean isTitled = (position - mCursorAdapter.getCount()) == 0;

        if (item instanceof Feed) {
            BaseFeedCell.OnExpandLabelClickedListener excpandLabelCilckedListener = new BaseFeedCell.OnExpandLabelClickedListener() {
                @Override
                public void onExcpandLabelClicked(Feed feed) {

                    // 「さらに表示」を押したfeedを管理
                    mExpandedList.add(feed.getItemId());
                }
            };

            // カテゴリによってセルを切り分け
            if (Feed.Category.INFORMATION.equals(((Feed) item).getCategory())) {
                // A recycled view is reused only when it is the same cell class; otherwise a new
                // cell is inflated.
                if (!(view instanceof FeedInfoCell)) {
                    view = FeedInfoCell.inflate(getContext());
                }
                ((FeedInfoCell) view).bind((Feed) item, isSectionTop(position), mExpandedList.contains(((Feed) item).getItemId()), mIsArtistSpecified, isTitled, excpandLabelCilckedListener);
            } else {
                if (!(view instanceof FeedNewsCell)) {
                    view = FeedNewsCell.inflate(getContext());
                }
                ((FeedNewsCell) view).bind((Feed) item, isSectionTop(position), mExpandedList.contains(((Feed) item).getItemId()), mIsArtistSpecified, isTitled, excpandLabelCilckedListener);
            }
        }
        // For an item that is not a Feed, convertView is returned unchanged.
        return view;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mHasMore) {
            count = 1;
        }
        for (List<Feed> feeds : mFeedsList) {
            count += feeds.size();
        }
        return count + mCursorAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the cursor rows are walked through the groups. With 2 cursor rows and
        // groups of 3 and 2, position 6 gives offset 4, which passes the first group and lands on
        // index 1 of the second; past all groups the result is null.
        int baseCount = mCursorAdapter.getCount();
        if (position < baseCount) {
            return mCursorAdapter.getItem(position);
        } else {
            int resPos = position - baseCount;
            for (List<Feed> feeds : mFeedsList) {
                if (resPos < feeds.size()) {
                    return feeds.get(resPos);
                }
                resPos -= feeds.size();
            }
            return null;
        }
    }

    @Override
    public boolean isEmpty() {
        // super.isEmpty is based on getCount, so the list counts as empty only when there are no
        // rows, no footer and no banner.
        return super.isEmpty() && mIsNoBanner;
    }

    public void setFeedList(ArrayList<List<Feed>> feedsList, boolean hasMore) {
        // The list is held by reference, and no change notification is sent here.
        mFeedsList = feedsList;
        mHasMore = hasMore;
    }

    void setIsNoBanner(boolean isNoBanner) {
        mIsNoBanner = isNoBanner;
    }

    /**
     * True at position 0 and at the first row of each feed group; with 2 cursor rows and groups of
     * 3 and 2, those are positions 0, 2 and 5.
     */
    private boolean isSectionTop(int position) {
        if (position == 0) {
            return true;
        }
        if (position + 1 > getCount()) {
            return false;
        }
        int count = mCursorAdapter.getCount();
        for (List<Feed> feeds : mFeedsList) {
            if (count == position) {
                return true;
            }
            if (count > position) {
                return false;
            }
            count += feeds.size();
        }
        return false;
    }
}
