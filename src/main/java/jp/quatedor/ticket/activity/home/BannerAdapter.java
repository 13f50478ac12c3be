/*
 * Builds one clickable image page for each row of a banner cursor, turning the row into a Banner
 * model and passing clicks to the listener. getItemPosition returns POSITION_NONE, so after
 * swapCursor calls notifyDataSetChanged every page is rebuilt from the new cursor.
 */
package jp.quatedor.ticket.activity.home;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.db.BannerTable;
import jp.quatedor.ticket.model.Banner;
import jp.quatedor.ticket.widget.urlimageview.UrlImageView;

class BannerAdapter extends PagerAdapter {
    private final BannerTable mTable = new BannerTable();
    private Cursor mCursor;
    private BannerPager.OnPagerActionListener mListener;

    @Override
    public int getCount() {
        // A null cursor gives zero pages.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCursor == null) {
            return null;
        }

        // The cursor is moved before createModel reads it. The resulting banner is captured by the
        // click listener, so a click reports that row even after the cursor moves on.
        mCursor.moveToPosition(position);
        final Banner banner = mTable.createModel(mCursor);

        //　ImageViewの生成
        final UrlImageView image = (UrlImageView) View.inflate(container.getContext(), R.layout.view_banner_cell, null);
        image.setUrl(banner.getImageUrl());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The listener is read at click time, so one set after the page was built still
                // receives clicks.
                if (mListener != null) {
                    mListener.onBannerClick(banner);
                }
            }
        });

        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void swapCursor(Cursor cursor) {
        // The same cursor is ignored, which avoids rebuilding every page for no change.
        if (cursor == mCursor) {
            return;
        }
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public void setOnPagerActionListener(BannerPager.OnPagerActionListener listener) {
        mListener = listener;
    }
}
