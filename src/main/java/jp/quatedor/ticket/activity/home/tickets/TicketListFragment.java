/*
 * Shows the user's tickets as a list of tour cells, read from a database view through a cursor
 * loader. The Japanese or the inbound table set is chosen by LanguageUltility.isJa(). The adapter
 * binds each cursor row in one of two ways. One is a tour model plus per-tour rows from
 * TicketsHelper. The other is a TableA parsed from the row's table_a_json column, with its nested
 * TableB and TableC lists sorted by display order. The number of visible rows is capped by
 * mTourOffset: refreshes reset it from the stored tour count, and finishMoreLoading grows it by at
 * most LIMIT per page. onLoadMore then asks for the next page. Scroll position and offset are
 * saved on a ticket tap and in saved state, and reapplied when HomeActivity reports an offset
 * change.
 */
package jp.quatedor.ticket.activity.home.tickets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.home.AbstractHomeFragment;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.smartticket.SmartTicketActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.tutorial.TutorialTicketActivity;
import jp.quatedor.ticket.activity.web.DistributionActivity;
import jp.quatedor.ticket.activity.web.PrivilegeActivity;
import jp.quatedor.ticket.activity.web.QrTicketActivity;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketListInboundTable;
import jp.quatedor.ticket.db.TicketListTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.db.ticketlist.TicketListRowData;
import jp.quatedor.ticket.db.ticketlist.TicketsHelper;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.TableC;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;
import jp.quatedor.ticket.widget.AdaptableLinearLayout;

/**
 * Subclasses change its behaviour through the protected hooks at the end (sub-class call, ribbon,
 * group, immediate-only). The host activity is cast to AbstractBaseActivity in several places, so
 * it must be one.
 */
public class TicketListFragment extends AbstractHomeFragment implements OnTicketCellClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String		ARG_PREV_OFFSET				  = "ARG_PREV_OFFSET";
    private static final String		ARG_PREV_POSITION			  = "ARG_PREV_POSITION";
    private static final String		ARG_PREV_SCROLL_Y			  = "ARG_PREV_SCROLL_Y";

    /**
     * The one loader this fragment uses. It is restarted in onActivityCreated and destroyed in
     * onDestroyView.
     */
    private static final int		LOADER_ID_CURSOR			  = 0;
    /**
     * Page size: each load-more step raises mTourOffset by at most this many rows, e.g. from 5 to
     * 10.
     */
    private static final int		LIMIT						  = 5;

    /**
     * Static table helpers shared by every instance. The plain ones serve Japanese, the inbound
     * ones other languages.
     */
    private static final TourTable  TABLE                = new TourTable();
    private static final TourInboundTable  INBOUNDTABLE       = new TourInboundTable();

    /**
     * Ticket-list tables used instead of the tour tables when the contents API mode is 2.
     */
    private static final TicketListTable TABLE2 = new TicketListTable();
    private static final TicketListInboundTable TABLE2INBOUND = new TicketListInboundTable();

    protected CursorAdapter				mAdapter				  = null;
    /**
     * Item ids of expanded tour cells. bindView passes membership into TicketCell.bind. It is
     * cleared in onLoadFinished while a refresh is running.
     */
    private List<String>				mExpandedCellIds		  = new ArrayList<>();
    /**
     * Passed unchanged to TicketsHelper when tour rows are fetched.
     */
    private long						mTargetDayMillis		  = -1;
    /**
     * Maximum number of data rows the adapter reports. getCount returns the smaller of this and
     * the cursor size.
     */
    private int						    mTourOffset				  = 0;
    /**
     * Values saved when a ticket is tapped and written to saved state. They restore offset, first
     * visible position and its top pixel offset when the list is rebuilt.
     */
    private int						    mPreviousOffset			  = 0;
    private int						    mPreviousPosition		  = 0;
    private int						    mPreviousScrollY		  = 0;

    /**
     * Number of leading list positions treated as header slots instead of cursor rows. Every
     * position-based adapter method subtracts it.
     */
    private int                         webbutton_count           = 0;


    private boolean                    isInputViewed             = false;
    private View                       mHeaderView;
    private View                       mHeaderViewEmpty;


    // 本日のチケットがあるか
    private boolean mWhetherToday = false;
    Cursor mCursor = null;
    Cursor mCursor2 = null;
    /**
     * Row count of the last loaded cursor. finishMoreLoading uses it as a lower bound for the next
     * offset.
     */
    int  mCursorCount = 0;

    public TicketListFragment() {
    }

    /**
     * Reads back the three values written by onSaveInstanceState. They are applied later, in
     * onActivityCreated and in the offset listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mPreviousOffset   = savedInstanceState.getInt(ARG_PREV_OFFSET);
            mPreviousPosition = savedInstanceState.getInt(ARG_PREV_POSITION);
            mPreviousScrollY  = savedInstanceState.getInt(ARG_PREV_SCROLL_Y);
        }
    }

    /**
     * Builds the list in a fixed order. The footer is added, then the adapter is set, then the
     * saved selection is applied and the loader is started. Last, finishRefreshing(true) sets the
     * first offset from the stored tours.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mHeaderView = View.inflate(getActivity() , R.layout.fragment_feed_button_empty2,null);
        mHeaderViewEmpty = View.inflate(getActivity() , R.layout.fragment_feed_button_empty,null);

        // The footer is added before setListAdapter, because ListView only takes footers added
        // before an adapter on older platform versions.
        setupListView();
        // The adapter keeps two caches. mConcertRowsMap holds filtered rows per tour and section,
        // and is cleared on every swapCursor. mImmediageTicketCursorPositions maps list positions
        // to cursor positions when only immediate tickets are shown.
        mAdapter = new CursorAdapter(getActivity(), null, 0) {

            Map<String, List<TicketListRowData>> mConcertRowsMap = new HashMap<>();
            List<Integer>                               mImmediageTicketCursorPositions = new ArrayList<>();


            // Header slots get mHeaderViewEmpty when webbutton_count is above zero and the
            // position is 0. Every other position is shifted by webbutton_count and mapped through
            // getRealPosition before the cursor is read. convertView is reused only if it is a
            // TicketCell, so the header view is never rebound as a ticket cell.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int realPosition = position - webbutton_count;

                View v;
                if ((position != 0) && (webbutton_count > 0) || (webbutton_count == 0)) {
                    v = super.getView(getRealPosition(realPosition), (!(convertView instanceof TicketCell) ? null : convertView), parent);
                } else {
                    v = mHeaderViewEmpty;
                }

                return v;
            }

            // Type 1 for rows carrying table_a_json and 0 otherwise. Header slots also give 0,
            // because getItem returns null for them.
            @Override
            public int getItemViewType(int position) {

                Cursor cursor = (Cursor)getItem(position);
                int index = 0;

                String tableA_json = null;
                try {
                    if (cursor != null) {
                        index = cursor.getColumnIndex("table_a_json");
                        // Any exception from the column read is swallowed and leaves tableA_json
                        // null, so such a row counts as type 0.
                        if (cursor.getColumnCount() >= index + 1) {
                            tableA_json = cursor.getString(index);
                        }
                    }
                } catch(Exception ex) {
                }

                return tableA_json == null ? 0 : 1;
            }

            // Must match the range of getItemViewType, 0 and 1, or ListView's view recycling
            // fails.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            // Reads table_a_json in the same way as getItemViewType. Both branches below build a
            // TicketCell2 with this fragment as click listener. A refresh callback from the cell
            // redraws the visible rows through invalidateViews.
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                int     index            = 0;
                String  tableA_json      = null;
                try {
                    if (cursor != null) {
                        index = cursor.getColumnIndex("table_a_json");
                        if (cursor.getColumnCount() >= index + 1) {
                            tableA_json = cursor.getString(index);
                        }
                    }
                } catch(Exception ex) {
                }

                TicketCell cell = null;

                if (tableA_json != null) {
                    cell = TicketCell2.inflate(getActivity());
                    cell.setOnTicketCellClickListener(TicketListFragment.this);
                    cell.setTicketCellListener(new TicketCell.TicketCellListener() {
                        @Override
                        public void onRefresh() {
                            getListView().invalidateViews();
                        }
                    });
                    return cell;

                } else {
                    cell = TicketCell2.inflate(getActivity());
                    cell.setOnTicketCellClickListener(TicketListFragment.this);
                    cell.setTicketCellListener(new TicketCell.TicketCellListener() {
                        @Override
                        public void onRefresh() {
                            getListView().invalidateViews();
                        }
                    });

                    return cell;
                }
            }


            // Three cases. A cursor with an isDummy column gets the fixed explanation cell. A
            // plain cell is bound from a tour model and its fetched rows. A group cell is bound
            // from the TableA JSON when that parses, and otherwise falls back to the tour path.
            @Override
            public void bindView(View view, final Context context, Cursor cursor) {

                // フラグ反映 bindViewのダミーのための
                TicketApplication.mIsTicketCell2Bind = true;

                // チケットを持ってない場合のダミー 電子チケットの説明
                int dummyIndex = cursor.getColumnIndex("isDummy");
                // getColumnIndex returns -1 when the column is absent. So only cursors that carry
                // an isDummy column show the dummy cell.
                if (dummyIndex != -1) {
                    bindDummyTicket(view, context);
                }

                else if (view instanceof TicketCell) {
                    int    is_today = 0;
                    int    index    = 0;
                    // 今日のチケットか
                    boolean is_today_ticket     = false;
                    // 本日以外のチケットの先頭か
                    boolean is_future_ticket    = false;
                    // 一覧の一番上のセルか
                    boolean is_first_ticket     = false;

                    // 本日のチケットか
                    if (cursor != null) {
                        // is_today stays 0 when the column cannot be read, so the row is then
                        // treated as not today.
                        try {
                            index = cursor.getColumnIndex("is_today");
                            if (cursor.getColumnCount() >= index + 1) {
                                is_today = cursor.getInt(index);
                            }
                        } catch (Exception ex) {
                        }
                        is_today_ticket = (is_today == 1) ? true : false;
                        if (is_today_ticket == true) {
                            // Latches to true once any bound row is a today ticket.
                            // getWhetherTodayTicket reports it.
                            mWhetherToday = true;
                        }
                    }

                    // 現在,未来のチケットの一番上に表示する場合
                    int itemPos = cursor.getPosition();

                    // 一番目
                    if (itemPos == 0) {
                        // The top row always opens a section and is also flagged as the list's
                        // first cell.
                        is_future_ticket = true;
                        is_first_ticket = true;
                    }
                    // 一番以外
                    else if (itemPos > 0) {
                        // Looks one row back to find the first non-today row after the today
                        // block. For rows today, today, future, future, positions 0 and 2 get
                        // is_future_ticket. The cursor is moved back to itemPos afterwards,
                        // because createModel below reads the current row.
                        cursor.moveToPosition(itemPos-1);
                        // 一つ前のチケットが本日のチケットか
                        if (cursor != null) {
                            is_today = 0;
                            try {
                                index = cursor.getColumnIndex("is_today");
                                if (cursor.getColumnCount() >= index + 1) {
                                    is_today = cursor.getInt(index);
                                }
                            } catch (Exception ex) {
                            }

                            is_future_ticket = ((is_today  == 1) && (is_today_ticket == false)) ? true : false;
                        }
                        cursor.moveToPosition(itemPos);
                    }

                    boolean              bIsTicketCell2 = view instanceof TicketCell2;
                    final TicketCell     ticketcell     = (TicketCell) view;
                    TableA               tableA;
                    Tour                 tour;
                    String               strTourItemId;

                    // Plain (non-group) cells are always built from the tour model, whatever the
                    // JSON column holds.
                    if (ticketcell.isNewGroupCell() == false) {
                        tour = LanguageUltility.isJa() ? TABLE.createModel(cursor) : INBOUNDTABLE.createModel(cursor);
                        // The boolean is appended as text, e.g. "T1true" and "T1false". So one
                        // tour keeps separate cached rows for its today and non-today sections.
                        strTourItemId = tour.getItemId() + is_today_ticket;
                        // The id is added just before the contains check in the bind call, so that
                        // check is true for every tour bound here.
                        mExpandedCellIds.add(tour.getItemId());

                        List<TicketListRowData> rows = mConcertRowsMap.get(strTourItemId);
                        // Rows are fetched and filtered once per key and then served from the
                        // cache until swapCursor clears it.
                        if (rows == null) {
                            rows = LanguageUltility.isJa() ?
                                    TicketsHelper.getRowsByTourId(context, tour.getItemId(), mTargetDayMillis, tour.getArtistName(), tour.getTitle()) :
                                    TicketsHelper.getRowsByTourIdInbound(context, tour.getItemId(), mTargetDayMillis, tour.getArtistName(), tour.getTitle());

                            // Keeps only rows whose isToday matches the cell's section. A tour
                            // with two today rows and one later row shows two rows in the today
                            // cell and one in the other.
                            List<TicketListRowData> filtered_rows = new ArrayList<>();
                            for (TicketListRowData r : rows) {
                                if (is_today_ticket) {
                                    if (r.isToday()) {
                                        filtered_rows.add(r);
                                    }
                                } else {
                                    if (!r.isToday()) {
                                        filtered_rows.add(r);
                                    }
                                }
                            }
                            mConcertRowsMap.put(strTourItemId, filtered_rows);
                            rows = filtered_rows;
                        }
                        ticketcell.bind(tour, rows, isTicketCellRibbonVisible(), mExpandedCellIds.contains(tour.getItemId()), isTicketCellGroupVisible(), is_today_ticket, is_future_ticket, is_first_ticket);
                    }

                    else {
                        String tableA_json = null;
                        if (cursor != null) {
                            try {
                                index = cursor.getColumnIndex("table_a_json");
                                if (cursor.getColumnCount() >= index + 1) {
                                    tableA_json = cursor.getString(index);
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // A null or unparsable JSON gives a null TableA here and sends the cell to
                        // the tour-model path below.
                        tableA = TableA.fromJson(tableA_json);

                        if (tableA == null) {
                            // Same tour-model binding as the plain-cell branch, with the same
                            // cache key and today/non-today filter.
                            tour = LanguageUltility.isJa() ? TABLE.createModel(cursor) : INBOUNDTABLE.createModel(cursor);
                            strTourItemId = tour.getItemId() + is_today_ticket;
                            mExpandedCellIds.add(tour.getItemId());

                            List<TicketListRowData> rows = mConcertRowsMap.get(strTourItemId);
                            if (rows == null) {
                                rows = LanguageUltility.isJa() ?
                                        TicketsHelper.getRowsByTourId(context, tour.getItemId(), mTargetDayMillis, tour.getArtistName(), tour.getTitle()) :
                                        TicketsHelper.getRowsByTourIdInbound(context, tour.getItemId(), mTargetDayMillis, tour.getArtistName(), tour.getTitle());

                                List<TicketListRowData> filtered_rows = new ArrayList<>();
                                for (TicketListRowData r : rows) {
                                    if (is_today_ticket) {
                                        if (r.isToday()) {
                                            filtered_rows.add(r);
                                        }
                                    } else {
                                        if (!r.isToday()) {
                                            filtered_rows.add(r);
                                        }
                                    }
                                }
                                mConcertRowsMap.put(strTourItemId, filtered_rows);
                                rows = filtered_rows;
                            }
                            ticketcell.bind(tour, rows, isTicketCellRibbonVisible(), mExpandedCellIds.contains(tour.getItemId()), isTicketCellGroupVisible(), is_today_ticket, is_future_ticket, is_first_ticket);
                        }

                        else {

                            // Flattens TableA into one row list. TableB groups go in display
                            // order, with the TableC entries of each group in display order inside
                            // them.
                            List<TicketListRowData> rows = new ArrayList<TicketListRowData>();
                            List<TableB> tableBs = tableA.getTableBList();

                            // TableB の order順 ソート
                            if (tableBs != null) {
                                // Compares the longs directly instead of subtracting, so large
                                // display orders cannot overflow an int result. Equal orders keep
                                // their list order, since Collections.sort is stable.
                                Collections.sort(tableBs, new Comparator<TableB>() {
                                    @Override
                                    public int compare(TableB lhs, TableB rhs) {
                                        long lval = lhs.getDisplayOrder();
                                        long rval = rhs.getDisplayOrder();

                                        if (lval > rval) {
                                            return 1;
                                        } else if (lval < rval) {
                                            return -1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                            }

                            // A null TableB list adds no rows. A TableB with a null TableC list
                            // adds none either.
                            for (TableB b : (tableBs != null ? tableBs : new ArrayList<TableB>())) {
                                // TableC の listOrder順にソート
                                List<TableC> cs = b.getTableCList() != null ? b.getTableCList() : new ArrayList<TableC>();
                                if (cs != null) {

                                    Collections.sort(cs, new Comparator<TableC>() {
                                        @Override
                                        public int compare(TableC lhs, TableC rhs) {
                                            long lval = lhs.getDisplayOrder();
                                            long rval = rhs.getDisplayOrder();

                                            if (lval > rval) {
                                                return 1;
                                            } else if (lval < rval) {
                                                return -1;
                                            } else {
                                                return 0;
                                            }
                                        }
                                    });
                                }
                                int size = cs.size();
                                // Marks the first and last row of each TableB group. With three
                                // TableC entries the flags are (top, not bottom), (neither), (not
                                // top, bottom). A single entry is both.
                                boolean isTicketTop = true;
                                for (TableC c : cs) {
                                    boolean isTicketBottom = (cs.indexOf(c) + 1 == size);
                                    rows.add(new TicketListRowData(tableA, b, c, isTicketTop, isTicketBottom));
                                    isTicketTop = false;
                                }
                            }

                            ((TicketCell2) view).bind(null, tableA, rows, isTicketCellRibbonVisible(), mExpandedCellIds.contains(""), isTicketCellGroupVisible(), is_today_ticket,  is_future_ticket, is_first_ticket);

                        }
                    }
                }
            }

            // Clears the row cache before the new cursor is installed, so no rows from the old
            // data are reused.
            @Override
            public Cursor swapCursor(final Cursor cursor) {
                mConcertRowsMap.clear();
                isRequiredOnlyImmediateTicket();
                return super.swapCursor(cursor);
            }

            // Example: a 12-row cursor, mTourOffset 5 and no header slots gives 5. After a
            // load-more step raises the offset to 10 it gives 10. In immediate-only mode the
            // mapped position count replaces the cursor size.
            @Override
            public final int getCount() {
                int cursorCount = super.getCount();
                if (isRequiredOnlyImmediateTicket()) {
                    cursorCount = mImmediageTicketCursorPositions.size();
                }
                int limitedCount = mTourOffset + webbutton_count;
                int datacount = cursorCount + webbutton_count;

                return Math.min(datacount, limitedCount);
            }



            // Header slots return null, which getItemViewType reads as type 0. Other positions are
            // shifted past the headers and mapped to a cursor position.
            @Override
            public final Object getItem(int position) {
                int realPosition = position - webbutton_count;


                if ((webbutton_count > position) && (position >= 0)) {
                    return null;
                } else {
                    return super.getItem(getRealPosition(realPosition));
                }
            }

            // Header slots report id 0, and data rows use the cursor's id at the mapped position.
            @Override
            public final long getItemId(int position) {
                int realPosition = position - webbutton_count;

                if ((webbutton_count > position) && (position >= 0)) {
                    return 0;
                } else {
                    return super.getItemId(getRealPosition(realPosition));
                }
            }

            // Fills the explanation cell with fixed artist and tour texts. It has a single sub-row
            // whose share button reads one ticket. Tapping the row container opens
            // TutorialTicketActivity.
            private void bindDummyTicket(View view, Context context) {
                TextView artistName = (TextView) view.findViewById(R.id.cell_ticket_artist_name);
                TextView tourName = (TextView) view.findViewById(R.id.cell_ticket_tour_name);
                AdaptableLinearLayout container = (AdaptableLinearLayout) view.findViewById(R.id.subcell_container);

                artistName.setText("EMTG" + "チケット");
                tourName.setText("電子チケットツアー");
                container.setAdapter(new ArrayAdapter<TicketListRowData>(context, 0) {
                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(context, R.layout.view_sub_ticket_list_cell, null);
                        }
                        ((Button) convertView.findViewById(R.id.cell_sub_ticket_share_button)).setText("1" + "枚");
                        return convertView;
                    }
                });

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), TutorialTicketActivity.class));
                    }
                });
            }

            // Identity mapping unless isRequiredOnlyImmediateTicket() is true. Then list position
            // n reads the cursor row stored at index n of mImmediageTicketCursorPositions.
            private int getRealPosition(int position) {
                int realPosition = position;
                if (isRequiredOnlyImmediateTicket()) {
                    realPosition = mImmediageTicketCursorPositions.get(position);
                }
                return realPosition;
            }

            // Orders tour rows by their nearest concert. Two rows compare as equal when either has
            // no concerts.
            final class TourRowInfo implements Comparable<TourRowInfo> {
                List<NearestConcert> mConcerts = null;
                NearestConcert       mFirstConcert = null;
                int mCursorPosition;
                TourRowInfo(int cursorPosition, List<Concert> concerts) {
                    mCursorPosition = cursorPosition;
                    mConcerts = new ArrayList<>();
                    for (Concert concert : concerts) {
                        mConcerts.add(new NearestConcert(concert));
                    }
                    Collections.sort(mConcerts);
                    if (mConcerts.size() > 0) {
                        mFirstConcert = mConcerts.get(0);
                    }
                }
                @Override
                public int compareTo(TourRowInfo another) {
                    if (mFirstConcert != null && another.mFirstConcert != null) {
                        return mFirstConcert.compareTo(another.mFirstConcert);
                    }
                    return 0;
                }
            }

            // Sorts a concert's tickets through NearestTicket and keeps the first as the concert's
            // sort key. compareTo compares those first tickets.
            final class NearestConcert implements Comparable<NearestConcert>{
                public List<NearestTicket> mTickets = null;
                NearestTicket mFirstTicket = null;
                public NearestConcert(Concert concert) {
                    if (concert != null) {
                        List<Ticket> tickets = concert.getTickets(TicketApplication.getInstance());
                        mTickets = new ArrayList<>();
                        for (Ticket ticket : tickets) {
                            mTickets.add(new NearestTicket(concert, ticket));
                        }
                        Collections.sort(mTickets);
                        mFirstTicket = mTickets.get(0);
                    }
                }
                @Override
                public int compareTo(NearestConcert another) {
                    return mFirstTicket.compareTo(another.mFirstTicket);
                }
            }

            // Pairs a ticket with its concert, so the ordering can call Concert.compareTo with
            // both tickets.
            final class NearestTicket implements Comparable<NearestTicket>{
                public Concert mConcert = null;
                public Ticket mTicket = null;
                public NearestTicket(Concert concert, Ticket ticket) {
                    mConcert = concert;
                    mTicket = ticket;
                }
                @Override
                public int compareTo(NearestTicket another) {
                    return mConcert.compareTo(another.mConcert, mTicket, another.mTicket);
                }
            }
        };
        // The saved first-visible position and top offset are reapplied here and again when the
        // offset listener fires, since the row count can change between the two.
        setListAdapter(mAdapter);
        getListView().setSelectionFromTop(mPreviousPosition, mPreviousScrollY);
        getLoaderManager().restartLoader(LOADER_ID_CURSOR, null, this);
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof HomeActivity)
            ((HomeActivity) hostActivity).setTicketListOffsetChangeListener(new HomeActivity.TicketListOffsetChangeListener() {
                @Override
                public void onTicketListOffsetChange(int offset, boolean reset) {

                    // The fragment itself becomes the list's scroll listener from the first offset
                    // change on.
                    getListView().setOnScrollListener(TicketListFragment.this);

                    if (reset) {
                        mPreviousOffset   = 0;
                        mPreviousPosition = 0;
                        mPreviousScrollY  = 0;
                    }
                    if (mPreviousOffset != 0) {
                        setTourOffset(mPreviousOffset, true);
                        mPreviousOffset = 0;
                    } else {
                        setTourOffset(offset, false);
                    }
                    getListView().setSelectionFromTop(mPreviousPosition, mPreviousScrollY);
                }
            });
        finishRefreshing(true);
    }

    /**
     * Saves the values that onCreate reads back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_PREV_OFFSET,   mPreviousOffset);
        outState.putInt(ARG_PREV_POSITION, mPreviousPosition);
        outState.putInt(ARG_PREV_SCROLL_Y, mPreviousScrollY);
    }

    /**
     * Destroys the loader and detaches the adapter along with the view. onActivityCreated builds
     * both again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(LOADER_ID_CURSOR);
        setListAdapter(null);
    }

    /**
     * No projection, selection or sort order is given, so all rows and columns of the view are
     * loaded in the view's own order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if(LanguageUltility.isJa())
            return new CursorLoader(getActivity(), DBProvider.getUri("view_ticket_list"), null, null, null, null);
        else
            return new CursorLoader(getActivity(), DBProvider.getUri("view_ticket_list_inbound"), null, null, null, null);
    }

    /**
     * Expanded ids are dropped only during a refresh, so load-more pages keep open cells. The
     * cursor count is stored before the swap for finishMoreLoading. Unless a subclass takes over,
     * the next page is requested right away.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isRefreshing()) {
            mExpandedCellIds.clear();
        }

        if (data != null) {
            mCursorCount = data.getCount();
        } else {
            mCursorCount = 0;
        }
        mAdapter.swapCursor(data);

        if (!isSubClassCall()) {
            onLoadMore();
        }
    }

    /**
     * Empties the adapter and hides the progress overlay, so no spinner stays up once the data is
     * gone.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);

        AbstractBaseActivity hostActivity = (AbstractBaseActivity) getActivity();
        hostActivity.setProgressOverlayVisible(false);
    }

    /**
     * Empties the list by swapping in a null cursor. The loader itself is left running.
     */
    @Override
    protected void clearMyTicketList() {
        mAdapter.swapCursor(null);
    }

    /**
     * Chooses the screen in priority order. A TableC opens the ticket screen with it. A ticket or
     * smart ticket opens the ticket screen, a today entry opens the smart-ticket screen, and a
     * normal ticket opens the ticket screen. Anything else is looked up as a QR ticket by item id
     * and order number, and nothing opens when no match is found.
     */
    @Override
    public void onConcertClick(long tourId, String itemId, String orderNumber, boolean isTicket, TableC tableC, boolean isToday, boolean is_smart_ticket, boolean is_normal_ticket) {
        AbstractBaseActivity hostActivity = (AbstractBaseActivity) getActivity();

        if (tableC != null) {
            TicketActivity.start(hostActivity, tourId, orderNumber, tableC);
        }
        else if ( (isTicket) || (is_smart_ticket == true) ) {
            TicketActivity.start(hostActivity, tourId, orderNumber, null);
        }
        else if (isToday) {
            SmartTicketActivity.start(hostActivity, tourId, orderNumber, null);
        }
        else if (is_normal_ticket) {
            TicketActivity.start(hostActivity, tourId, orderNumber, null);
        }
        // QRチケット
        else {
            List<Ticket> tickets = null;
            // Only the first matching ticket's item id is passed to the QR screen.
            tickets = new TicketInboundTable().getByCidAndOrderNo(hostActivity, itemId, orderNumber);
            if( (tickets != null) && ( tickets.size() > 0) ) {
                QrTicketActivity.start(hostActivity, tickets.get(0).getItemId());
            }
        }

        // Saves the scroll state and offset on every tap. The list reopens at the same row and
        // with the same number of loaded tours when the user comes back.
        ListView listView    = getListView();
        mPreviousPosition = listView.getFirstVisiblePosition();
        mPreviousScrollY  = listView.getChildAt(0).getTop();
        mPreviousOffset   = mTourOffset;
    }

    /**
     * Opens the distribution screen for the order with the given count and logs the start event,
     * keyed by item id.
     */
    @Override
    public void onCellDistributeButtonClick(String itemId, String orderNumber, int count) {
        DistributionActivity.start((AbstractBaseActivity) getActivity(), itemId, orderNumber, null, count);
        Analytics.sendEvent(getActivity(), Analytics.EventWithLabel.DISTRIBUTE_START_FROM_LIST, itemId);
    }

    /**
     * Keeps the expanded-id list in step with the cell. Closing removes one occurrence, and
     * opening adds the id only if it is absent.
     */
    @Override
    public void onCellExpandButtonClick(String itemId, boolean isOpen) {
        if (!isOpen) {
            mExpandedCellIds.remove(itemId);
        }
        else if(!mExpandedCellIds.contains(itemId)) {
            mExpandedCellIds.add(itemId);
        }
    }

    /**
     * Adds a 20-pixel blank footer that cannot be selected and has no divider, leaving space under
     * the last cell.
     */
    protected void setupListView() {
        ListView listView = getListView();

        View footer = new View(getActivity());
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 20));

        listView.addFooterView(footer, null, false);
        listView.setFooterDividersEnabled(false);
    }

    @Override
    protected void onLoadMore() {
        // No page is requested while a refresh is running, nor in contents mode 2, which has no
        // tour pages. Otherwise the tours between offset and offset + LIMIT are requested, e.g.
        // 10 and 15.
        if (isRefreshing() || PreferenceHelper.getContentsApiMode(getActivity()) == 2) return;

        List<Tour> tours = null;

        if(LanguageUltility.isJa()) {
            tours  = TABLE.getRequestTours(getActivity(), mTourOffset, mTourOffset + LIMIT);
        } else {
            tours  = INBOUNDTABLE.getRequestTours(getActivity(), mTourOffset, mTourOffset + LIMIT);
        }

        // A null tour list still starts the loader, with an empty id list at the current offset.
        ArrayList<String> itemIds = new ArrayList<String>();
        if (tours != null) {
            for (Tour tour : tours) {
                itemIds.add(tour.getItemId());
            }
        }
        startMoreContentLoader(itemIds, mTourOffset);
    }

    /**
     * Sets the visible count to the number of stored tours. In mode 2 that is the ticket-list
     * table size, otherwise the number of future tours. For example, 8 future tours show 8 rows. A
     * count of 0 leaves the current offset as it is, because setTourOffset ignores zero on a
     * refresh.
     */
    @Override
    public void finishRefreshing(boolean showNotice) {
        super.finishRefreshing(showNotice);
        int contentsApiMode = PreferenceHelper.getContentsApiMode(getActivity());

        int refreshOffset = 0;
        if (contentsApiMode == 2) {
            if(LanguageUltility.isJa()) {
                refreshOffset = TABLE2.get(getActivity()).size();
            } else {
                refreshOffset = TABLE2INBOUND.get(getActivity()).size();
            }
        } else {
            if(LanguageUltility.isJa()) {
                refreshOffset = TABLE.getFutureTours(getActivity()).size();
            } else {
                refreshOffset = INBOUNDTABLE.getFutureTours(getActivity()).size();
            }
        }
        setTourOffset(refreshOffset, true);

        // The notice dialog is shown only when this fragment's page, index 2, is the one on
        // screen. The shared mNoticeDialogShowing flag keeps a second dialog from stacking, and it
        // is cleared when OK is pressed.
        int tabIndex = getCallingPageIndex();
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof HomeActivity) {
            final HomeActivity activity = (HomeActivity) hostActivity;
            if (showNotice && activity.getCurrentPageIndex() == tabIndex) {
                String noticeMessage = PreferenceHelper.getNoticeText(getActivity());
                if (noticeMessage != null && !noticeMessage.equals("") && TicketApplication.mNoticeDialogShowing == false) {
                    TicketApplication.mNoticeDialogShowing = true;
                    IxvabexConfirmDialogFragment.show(
                            activity.getSupportFragmentManager(),
                            R.string.dialog_title_error, noticeMessage, R.string.dialog_button_ok, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TicketApplication.mNoticeDialogShowing = false;
                                }
                            }, null);
                }
            }
        }
    }

    /**
     * Same offset calculation as finishRefreshing, but it reads tables through the given context
     * and shows no notice. The mode is still read through getActivity().
     */
    public void finishRefreshingForActivity(Context context, boolean showNotice) {
        int contentsApiMode = PreferenceHelper.getContentsApiMode(getActivity());

        int refreshOffset = 0;
        if (contentsApiMode == 2) {
            if(LanguageUltility.isJa()) {
                refreshOffset = TABLE2.get(context).size();
            } else {
                refreshOffset = TABLE2INBOUND.get(context).size();
            }
        } else {
            if(LanguageUltility.isJa()) {
                refreshOffset = TABLE.getFutureTours(context).size();
            } else {
                refreshOffset = INBOUNDTABLE.getFutureTours(context).size();
            }
        }
        setTourOffset(refreshOffset, true);
    }

    /**
     * Next offset = min(mTourOffset + LIMIT, max(cursor rows, stored rows)). For example, offset
     * 5, cursor 12 and stored 9 give min(10, 12) = 10. A cursor of 7 with 3 stored gives min(10,
     * 7) = 7.
     */
    @Override
    protected void finishMoreLoading(boolean showNotice) {
        super.finishMoreLoading(showNotice);

        int contentApiMode = PreferenceHelper.getContentsApiMode(getActivity());
        int nextOffset = 0;
        if (contentApiMode == 2) {
            if(LanguageUltility.isJa()) {
                nextOffset = TABLE2.get(getActivity()).size();
            } else {
                nextOffset = TABLE2INBOUND.get(getActivity()).size();
            }
        } else {
            if(LanguageUltility.isJa()) {
                nextOffset = TABLE.get(getActivity()).size();
            } else {
                nextOffset = INBOUNDTABLE.get(getActivity()).size();
            }
        }
        nextOffset = Math.max(mCursorCount, nextOffset);
        nextOffset = Math.min(mTourOffset + LIMIT, nextOffset);
        // The list is notified only when the offset actually moves.
        if (mTourOffset != nextOffset) {
            setTourOffset(nextOffset, false);
        }
        // With no rows at all, setTourOffset may not run, so the progress overlay is hidden here
        // directly.
        if (nextOffset == 0) {
            AbstractBaseActivity hostActivity = (AbstractBaseActivity) getActivity();
            hostActivity.setProgressOverlayVisible(false);
        }

        // Same notice dialog as after a refresh, but without the page-index check.
        if (showNotice) {
            String noticeMessage = PreferenceHelper.getNoticeText(getActivity());
            if (noticeMessage != null && !noticeMessage.equals("") && TicketApplication.mNoticeDialogShowing == false) {
                TicketApplication.mNoticeDialogShowing = true;
                IxvabexConfirmDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        R.string.dialog_title_error, noticeMessage, R.string.dialog_button_ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TicketApplication.mNoticeDialogShowing = false;
                            }
                        }, null);
            }
        }
    }


    /**
     * A refresh or restore with offset 0 is ignored, so the list keeps its current size until real
     * data arrives. Paging applies any value. notifyDataSetChanged is needed because getCount
     * depends on mTourOffset.
     */
    private void setTourOffset(int offset, boolean isRefreshOrRestore) {
        if (!isRefreshOrRestore || offset != 0) {
            mTourOffset = offset;
            mAdapter.notifyDataSetChanged();

            AbstractBaseActivity hostActivity = (AbstractBaseActivity) getActivity();
            hostActivity.setProgressOverlayVisible(false);
        }
    }

    // 本日のチケット
    public boolean getWhetherTodayTicket(){
        return mWhetherToday;
    }

    /**
     * Opens the privilege screen for the tapped order and item.
     */
    @Override
    public void onNewMemocolleButtonClick(String itemId, String orderNumber) {
        PrivilegeActivity.start((AbstractBaseActivity) getActivity(), orderNumber, itemId);
    }

    /**
     * Compared with HomeActivity's current page index to decide whether a refresh notice may be
     * shown.
     */
    @Override
    protected int getCallingPageIndex() {
        return 2;
    }

    /**
     * Text resource shown when the list is empty.
     */
    @Override
    protected int getEmptyStringResId() {
        return R.string.empty_home_myticket;
    }

    /**
     * False here, so onLoadFinished requests the next page itself.
     */
    protected boolean isSubClassCall() {
        return false;
    }

    /**
     * Passed to every TicketCell.bind call as the ribbon flag.
     */
    protected boolean isTicketCellRibbonVisible() {
        return false;
    }

    /**
     * Passed to every TicketCell.bind call as the group flag.
     */
    protected boolean isTicketCellGroupVisible() {
        return true;
    }

    /**
     * False here, so getCount and getRealPosition use cursor positions directly, without the
     * immediate-ticket mapping.
     */
    protected boolean isRequiredOnlyImmediateTicket() {
        return false;
    }
}
