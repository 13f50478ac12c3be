/*
 * Base ListFragment that wraps its list in a custom swipe-refresh layout and registers itself as
 * the refresh listener, leaving onRefresh to subclasses. Once the activity exists, it sets the
 * spinner colours and list styling. It then shows either a text line or a frame inside the list's
 * empty view, depending on the empty string each subclass supplies. It also offers helpers to
 * toggle that frame, open a URL in a browser with an optional confirmation, and stop the spinner.
 */
package jp.quatedor.ticket.activity.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.widget.CustomSwipeRefreshLayout;

/**
 * スワイプ更新をサポートするListFragmentの抽象クラス
 *
 */
public abstract class AbstractRefreshableListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in onCreateView and null before it, which is why stopRefreshingView checks for
     * null.
     */
    private CustomSwipeRefreshLayout mRefreshableLayout;
    private boolean mIsHidden = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_refresh_list, null);
        mRefreshableLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already set mRefreshableLayout. setListFragment gives the
        // custom layout a reference to this fragment.
        mRefreshableLayout.setOnRefreshListener(this);
        mRefreshableLayout.setListFragment(this);

        mRefreshableLayout.setColorSchemeResources(R.color.loading_color1, R.color.loading_color2, R.color.loading_color3, R.color.loading_color4);
        final ListView listview = getListView();
        // The empty view must be a LinearLayout. Either child may be absent, hence the null checks
        // below.
        final LinearLayout descriptionLayout = (LinearLayout) listview.getEmptyView();
        final TextView descriptionText2 = (TextView) descriptionLayout.findViewById(R.id.list_empty_view_text2);
        final LinearLayout remoteConfigView = (LinearLayout) descriptionLayout.findViewById(R.id.list_empty_view_frame);

        final String msg = TicketApplication.getStringResource(getEmptyStringResId());
        // An empty or missing message hides the text and shows the frame; otherwise the text shows
        // the message and the frame is hidden, so at most one of the two is visible.
        if (msg == null || msg.equals("")) {
            if (descriptionText2 != null) {
                descriptionText2.setVisibility(View.GONE);
            }
            if (remoteConfigView != null) {
                remoteConfigView.setVisibility(View.VISIBLE);
            }
        } else {
            if (descriptionText2 != null) {
                descriptionText2.setVisibility(View.VISIBLE);
                descriptionText2.setText(msg);
            }
            if (remoteConfigView != null) {
                remoteConfigView.setVisibility(View.GONE);
            }
        }

        listview.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listview.setScrollingCacheEnabled(false);

        listview.setDividerHeight(0);

    }

    protected abstract int getEmptyStringResId();

    /**
     * Toggles only the frame; the text line keeps whatever visibility onActivityCreated gave it.
     */
    public void setMyTicketEmptyHidden(boolean hidden) {
        mIsHidden = hidden;

        final LinearLayout descriptionLayout = (LinearLayout) getListView().getEmptyView();
        final LinearLayout remoteConfigView = (LinearLayout) descriptionLayout.findViewById(R.id.list_empty_view_frame);

        if (!hidden) {
            if (remoteConfigView != null) {
                remoteConfigView.setVisibility(View.VISIBLE);
            }
        } else {
            if (remoteConfigView != null) {
                remoteConfigView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty URL does nothing. Without confirmation an ACTION_VIEW intent is started
     * directly. With confirmation, the positive button calls back in with needConfirm false, so
     * both routes open the URL the same way.
     */
    public void startBrowser(final String url, boolean needConfirm) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!needConfirm) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the browser; cancel just dismisses.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startBrowser(url, false);
                }
            }
        };

        IxvabexConfirmDialogFragment.show(getActivity().getSupportFragmentManager(), R.string.dialog_title_confirm, getResources().getString(R.string.dialog_message_open_browser),
                R.string.dialog_button_ok, R.string.dialog_button_cancel, listener, null);
    }

    /**
     * スワイプ更新の表示を停止する
     */
    protected void stopRefreshingView() {
        if (mRefreshableLayout != null) {
            mRefreshableLayout.setRefreshing(false);
        }
    }

}
