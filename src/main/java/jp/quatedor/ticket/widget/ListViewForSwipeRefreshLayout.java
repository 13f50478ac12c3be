/*
 * List view that ignores every setVisibility call. Code that tries to show or hide it leaves its
 * visibility unchanged.
 */
package jp.quatedor.ticket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewForSwipeRefreshLayout extends ListView {

	public ListViewForSwipeRefreshLayout(Context context) {
		super(context);
	}
	
	public ListViewForSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public ListViewForSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}
	
	@Override
	public void setVisibility(int visibility) {
		// 表示状態の変更は無視する
	}
}
