/*
 * Pull-to-refresh container that asks a ListFragment's list whether it can still scroll toward its
 * top. The refresh gesture starts only when that list is at its first row.
 */
package jp.quatedor.ticket.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
	
	private ListFragment mListFragment = null;
	
	public CustomSwipeRefreshLayout(Context context) {
		super(context);
	}

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListFragment(ListFragment listFragment) {
		mListFragment = listFragment;
	}
	
	@Override
	public boolean canChildScrollUp() {
		// With no fragment set this returns false, so any pull starts a refresh.
		if (mListFragment != null) {
			return mListFragment.getListView().canScrollVertically(-1);
		}
		return false;
	}
}
