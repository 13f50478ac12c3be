/*
 * Lists the artists stored under ArtistTable's content URI, loaded in the background by a
 * CursorLoader and shown through a CursorAdapter whose rows are MyListCell views.
 * onActivityCreated adds the header and footer, builds the adapter with no cursor, attaches it and
 * restarts loader 0; onLoadFinished then swaps the query result into the adapter and onLoaderReset
 * swaps it out again. onDestroyView destroys the loader and detaches the adapter, and tapping a
 * row opens ArtistTopActivity for that artist.
 */
package jp.quatedor.ticket.activity.home.mylist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.ArtistTopActivity;
import jp.quatedor.ticket.activity.home.AbstractHomeFragment;
import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.model.Artist;
import jp.quatedor.ticket.util.LanguageUltility;

public class MyListFragment extends AbstractHomeFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID_CURSOR = 0;
    private static final ArtistTable TABLE = new ArtistTable();
    private static final ArtistInboundTable INBOUND_TABLE = new ArtistInboundTable();
    private CursorAdapter mAdapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupHeaderFooterView();
        // The adapter starts with a null cursor, so the list is empty until onLoadFinished swaps
        // one in.
        mAdapter = new CursorAdapter(getActivity(), null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                if (view instanceof MyListCell) {
                    Artist model;
                    // Which table turns the cursor row into an Artist depends on isJa; the cursor
                    // itself always comes from the loader's TABLE URI.
                    if (LanguageUltility.isJa()) {
                        model = TABLE.createModel(cursor);
                    } else {
                        model = INBOUND_TABLE.createModel(cursor);
                    }
                    // When no model can be built, the view is left as it was, keeping any text and
                    // click listener from an earlier bind.
                    if (model == null) {
                        return;
                    }
                    ((MyListCell)view).bind(model, cursor.isLast());
                    // The listener is set again on every bind because views are recycled; each one
                    // captures the model of the row it was bound to.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // アーティストトップに遷移する
                            Intent intent = new Intent(getActivity(), ArtistTopActivity.class);
                            intent.putExtra("arg_artistid", model.getItemId());
                            ((AbstractBaseActivity)getActivity()).startActivityForResult(intent, AbstractBaseActivity.ActivityMode.PUSHED, 258);
                        }
                    });
                }
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return MyListCell.inflate(context);
            }
        };
        setListAdapter(mAdapter);
        // restartLoader drops any existing loader with this id, so each creation of the activity
        // starts a fresh query.
        getLoaderManager().restartLoader(LOADER_ID_CURSOR, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(LOADER_ID_CURSOR);
        setListAdapter(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(TABLE.getUri());
        loader.setSortOrder(ArtistTable.SORT_ORDER);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        finishRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releasing the cursor here stops the adapter from reading one the loader is about to
        // close.
        mAdapter.swapCursor(null);
        finishRefreshing(false);
    }

    /**
     * リストの先頭用アイテムと、リストのfooterを設置、デフォルトのdividerの長さを0にします。
     */
    private void setupHeaderFooterView() {
        final ListView listView = getListView();

        // リストのヘッダを付ける
        final View header = new View(getActivity());
        // A blank, non-selectable 20-pixel spacer heads the list; the footer below is also added
        // as non-selectable.
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,20));
        listView.addHeaderView(header, null, false);
        final View footer = View.inflate(getActivity(), R.layout.view_list_footer, null);
        listView.addFooterView(footer, null, false);

        // The list's own divider is hidden because each MyListCell draws its own.
        listView.setDividerHeight(0);
    }

    @Override
    protected int getCallingPageIndex() {
        // 利用しません
        return 0;
    }

    @Override
    protected int getEmptyStringResId() {
        return R.string.empty_home_mylist;
    }

    @Override
    protected void onLoadMore() {
        // 利用しません
    }
}
