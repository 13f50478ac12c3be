/*
 * Cell for information-category feeds: it adds a publication date and a title, hidden when empty,
 * to the base description cell.
 */
package jp.quatedor.ticket.activity.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.model.Feed;
import jp.quatedor.ticket.widget.textview.AutoShrinkTextView;

import org.apache.http.util.TextUtils;

public class FeedInfoCell extends BaseFeedCell {

    private TextView mDay;
    private AutoShrinkTextView mTitle;

    @SuppressWarnings("UnusedDeclaration")
    public FeedInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ご案内セルを生成
     */
    public static FeedInfoCell inflate(Context context) {
        // The cell is built by the layout inflater, so its views are looked up here, after
        // inflation, rather than in the constructor.
        FeedInfoCell cell = (FeedInfoCell) View.inflate(context, R.layout.view_feed_info_cell, null);
        cell.initViews();
        return cell;
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTitle = (AutoShrinkTextView) findViewById(R.id.cell_feed_info_name);
        mDay = (TextView) findViewById(R.id.cell_feed_info_day);
    }

    @Override
    public void bind(Feed feed, boolean topOfCategoryList, boolean isExpand, boolean isNormalUse, boolean isFirstFeed, OnExpandLabelClickedListener listener) {
        super.bind(feed, topOfCategoryList, isExpand, isNormalUse, isFirstFeed, listener);

        mDay.setText(feed.getPubDate());

        // タイトルが空なら表示しない
        if (TextUtils.isEmpty(feed.getTitle())) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setText(feed.getTitle());
            mTitle.setVisibility(View.VISIBLE);
        }

    }
}
