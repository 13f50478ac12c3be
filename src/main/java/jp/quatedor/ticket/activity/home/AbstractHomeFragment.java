/*
 * Loads contents API results for the home list screens through one loader slot and applies each
 * result. A swipe refresh (onRefresh, onRefreshByEndTicketView) restarts the loader with no
 * arguments. startMoreContentLoader restarts it with a bundle of tour ids and an offset for
 * paging, and onCreateLoader reads that bundle back. onLoadFinished stores or clears the notice
 * text, handles forced logout and failure, then hands the result to HomeActivity. Its finally
 * block re-arms the scroll listener, destroys the loader and clears the busy flag. mIsRefreshing
 * is shared by every request path and by onScroll, which asks the subclass for more rows only when
 * nothing is loading and the last row is visible.
 */
package jp.quatedor.ticket.activity.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.loader.ContentsApiLoader;
import jp.quatedor.ticket.service.ContentsApiService;
import jp.quatedor.ticket.util.PreferenceHelper;

public abstract class AbstractHomeFragment extends AbstractRefreshableListFragment implements AbsListView.OnScrollListener {

    /**
     * Refresh, paging and onDestroyView all use this id, so restartLoader always replaces whatever
     * request is running in that slot.
     */
    private static final int LOADER_ID_API = 241;
    private static final int LOADER_ID_API_2 = 242;
    private static final String ARG_TOUR_LIST = "ARG_TOUR_LIST";
    private static final String ARG_TOUR_OFFSET = "ARG_TOUR_OFFSET";
    private static final TourTable TABLE = new TourTable();
    private static final TourInboundTable TABLEINBOUND = new TourInboundTable();

    /**
     * Set true when a request starts and false in finishRefreshing or finishMoreLoading. While
     * true, onScroll does not page and a new refresh gesture only stops the spinner.
     */
    private boolean mIsRefreshing = false;

    private LoaderManager.LoaderCallbacks<ContentsApiResult> mContentAPICallbacks = new LoaderManager.LoaderCallbacks<ContentsApiResult>() {

        // Carried from onCreateLoader to onLoadFinished. Null or empty tour ids mean a full
        // refresh; a non-empty list means a paging request.
        private int mTourOffset;
        private List<String> mTourIds;

        @Override
        public void onLoaderReset(final Loader<ContentsApiResult> loader) {
            finishRefreshing(true);
        }

        @Override
        public void onLoadFinished(final Loader<ContentsApiResult> loader, final ContentsApiResult result) {
            try {
                // お知らせを保持
                if (result != null && result.getCode() == 901 && result.getMessage() != null) {
                    PreferenceHelper.saveNoticeText(AbstractHomeFragment.this.getActivity(), result.getMessage());
                } else {
                    PreferenceHelper.saveNoticeText(AbstractHomeFragment.this.getActivity(), "");
                }

                // A null result returns here, but the finally block still runs, so the loader is
                // destroyed and the refresh state ends.
                if (result == null) {
                    return;
                }

                // ログアウトが必要な場合
                if (result.needLogout()) {
                    // The session is gone: show the logged-out dialog, then let the subclass clear
                    // its ticket list, and skip all further handling.
                    onLoggedOut();
                    clearMyTicketList();
                    return;
                }
                // 処理が失敗の場合
                if (!result.getStatus() && result.getMessage() != null) {
                    PreferenceHelper.saveNoticeText(AbstractHomeFragment.this.getActivity(), result.getMessage());
                    return;
                }
                // The flag is read and reset before the hand-off, so only the first result after a
                // refresh is reported as first. Paging already set it to false in
                // startMoreContentLoader.
                final boolean isFirstRequest = TicketApplication.mIsFirstRequest; // 最初のリクエストだったか
                TicketApplication.mIsFirstRequest = false;
                // If HomeActivity rejects the result, the refresh time is not recorded and the
                // face picture loader is not started.
                if (!((HomeActivity) getActivity()).onContentsReceived(result, mTourIds, isFirstRequest)) {
                    return;
                }

                // Only a full refresh, with no tour ids, records the last refresh time.
                if (mTourIds == null || mTourIds.size() < 1) {
                    PreferenceHelper.setLastContentsApiRefreshTime(getActivity(), System.currentTimeMillis());
                }
                ((HomeActivity) getActivity()).startFacePictureLorder();

            }finally {

                // The scroll listener was removed in onCreateLoader and is re-attached only while
                // the offset is below the inbound row count. For example, offset 20 with 35 rows
                // re-enables paging; offset 40 with 35 rows leaves it off.
                final int size = TABLEINBOUND.get(getActivity()).size();
                if (mTourOffset < size) {
                    getListView().setOnScrollListener(AbstractHomeFragment.this);
                }

                // Destroying the finished loader stops its result from being delivered to these
                // callbacks again.
                getLoaderManager().destroyLoader(loader.getId());

                // A full refresh ends through finishRefreshing, which also stops the spinner.
                // Paging ends through finishMoreLoading and drops the ids so the next load starts
                // clean.
                if (mTourIds == null || mTourIds.size() < 1) {
                    finishRefreshing(true);
                } else {
                    finishMoreLoading(true);
                    mTourIds = null;
                }
            }

        }

        @Override
        public Loader<ContentsApiResult> onCreateLoader(final int id, Bundle args) {

            // Detached while a request runs so scroll events cannot start another load in the
            // middle of this one.
            getListView().setOnScrollListener(null);

            // Reset first so a refresh without arguments never reuses the previous page's ids.
            mTourIds = null;
            mTourOffset = 0;
            if (args != null) {
                mTourIds = args.getStringArrayList(ARG_TOUR_LIST);
                mTourOffset = args.getInt(ARG_TOUR_OFFSET);
            }

            final int contentsApiMode = PreferenceHelper.getContentsApiMode(getActivity());
            // In mode 2 the service is started and the loader is built without tour ids, so any
            // paging ids in the bundle are ignored.
            if (contentsApiMode == 2) {
                // ContentsApiServiceを開始するIntent
                final Intent intent = new Intent(getActivity(), ContentsApiService.class);
                getActivity().startService(intent);
                return new ContentsApiLoader(getActivity(), false);
            } else {
                if (mTourIds != null && mTourIds.size() >= 1) {
                    return new ContentsApiLoader(getActivity(), false, mTourIds);
                }
                return new ContentsApiLoader(getActivity(), false);
            }

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The callbacks use getListView, so the loader is dropped together with the view.
        getLoaderManager().destroyLoader(LOADER_ID_API);
    }

    @Override
    public void onRefresh() {
        // A second gesture while busy only hides the spinner; the running request keeps going.
        if (mIsRefreshing) {
            stopRefreshingView();
            return;
        }
        ((AbstractBaseActivity) getActivity()).setProgressOverlayVisible(true);

        mIsRefreshing = true;
        // The next result is marked as the first request and the cell-bind flag is reset before
        // the loader restarts.
        TicketApplication.mIsFirstRequest = true;
        TicketApplication.mIsTicketCell2Bind = false;
        getLoaderManager().restartLoader(LOADER_ID_API, null, mContentAPICallbacks);
    }

    /**
     * Enters the same busy state and overlay as onRefresh but restarts no loader. mIsRefreshing
     * stays true, blocking onScroll paging, until finishRefreshing or finishMoreLoading runs.
     */
    public void onRefresh2() {
        if (mIsRefreshing) {
            stopRefreshingView();
            return;
        }
        ((AbstractBaseActivity) getActivity()).setProgressOverlayVisible(true);

        mIsRefreshing = true;
        TicketApplication.mIsFirstRequest = true;
        TicketApplication.mIsTicketCell2Bind = false;
    }

    public void onRefreshByEndTicketView() {
        if (mIsRefreshing) {
            stopRefreshingView();
            return;
        }
        ((AbstractBaseActivity) getActivity()).setProgressOverlayVisible(true);

        mIsRefreshing = true;
        TicketApplication.mIsFirstRequest = true;
        TicketApplication.mIsTicketCell2Bind = false;
        getLoaderManager().restartLoader(LOADER_ID_API, null, mContentAPICallbacks);
    }

    /**
     * The static flag allows only one logged-out dialog at a time. Its OK button clears the flag,
     * opens LoginActivity and finishes the current activity. The stored uuid is cleared on every
     * call, even when a dialog is already showing.
     */
    private void onLoggedOut() {
        if (!TicketApplication.mLoggedOutDialogShowing) {
            TicketApplication.mLoggedOutDialogShowing = true;
            // ログアウトが必要な場合、ログイン画面に遷移させる
            final String message = TicketApplication.getStringResource(R.string.dialog_message_loggedout);
            IxvabexConfirmDialogFragment.show(getActivity().getSupportFragmentManager(), R.string.dialog_title_error, message, R.string.dialog_button_ok, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TicketApplication.mLoggedOutDialogShowing = false;
                    LoginActivity.start(getActivity());
                    getActivity().finish();
                }
            }, null);
        }
        PreferenceHelper.saveUuid(getActivity(), "");
    }

    protected abstract int getCallingPageIndex();

    /**
     * Called on forced logout; the default does nothing.
     */
    protected void clearMyTicketList() {
    }

    /**
     * Also reached from onLoaderReset, so a reset loader ends the refresh as well.
     */
    protected void finishRefreshing(boolean result) {
        mIsRefreshing = false;
        stopRefreshingView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible, e.g. first 22 plus visible 8 equals total 30. It
        // keeps firing on scroll events until mIsRefreshing turns true.
        if (!mIsRefreshing && (totalItemCount == firstVisibleItem + visibleItemCount)) {
            onLoadMore();
        }

        if (mPreviousFirstVisibleItem != firstVisibleItem) {
            mPreviousFirstVisibleItem = firstVisibleItem;
        }
    }

    private int mPreviousFirstVisibleItem = 0;

    /**
     * スクロールしきったら次を読み込む
     */
    protected abstract void onLoadMore();

    protected boolean isRefreshing() {
        return mIsRefreshing;
    }

    /**
     * Paging never shows the swipe spinner, so this only clears the busy flag.
     */
    protected void finishMoreLoading(boolean result) {
        mIsRefreshing = false;
    }

    /**
     * Sets the busy state first. With a null or empty id list it finishes at once; otherwise the
     * ids and offset travel in the bundle to onCreateLoader.
     */
    protected void startMoreContentLoader(ArrayList<String> tourIds, int offset) {
        mIsRefreshing = true;
        TicketApplication.mIsFirstRequest = false;
        TicketApplication.mIsTicketCell2Bind = false;
        if (tourIds == null || tourIds.size() < 1) {
            finishMoreLoading(false);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList(ARG_TOUR_LIST, tourIds);
        bundle.putInt(ARG_TOUR_OFFSET, offset);
        getLoaderManager().restartLoader(LOADER_ID_API, bundle, mContentAPICallbacks);
    }
}
