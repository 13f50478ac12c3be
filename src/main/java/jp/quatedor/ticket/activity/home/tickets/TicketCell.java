/*
 * Renders one tour card of the ticket list: artist name, tour title, thumbnail, a section band and
 * a nested list of TicketSubCell rows built from TicketListRowData. Create it with inflate, which
 * runs findViews, give it a listener, then call bind. With more than one row the nested list is
 * attached only while expanded and the card itself ignores taps; with a single row the list is
 * always attached and tapping the card opens that row's concert. mIsExpanded keeps the state
 * applied by the previous bind of the same view.
 */
package jp.quatedor.ticket.activity.home.tickets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.db.ticketlist.TicketListRowData;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.widget.AdaptableLinearLayout;
import jp.quatedor.ticket.widget.textview.AutoShrinkTextView;
import jp.quatedor.ticket.widget.urlimageview.UrlImageView2;

public class TicketCell extends FrameLayout {

    protected AutoShrinkTextView mArtistName;
    protected TextView mTourName;
    protected UrlImageView2 mThumbnail = null;
    protected AdaptableLinearLayout mConcertList;
    protected AutoShrinkTextView mTicketOrganizer;
    protected AutoShrinkTextView mTicketMainTitle;
    protected AutoShrinkTextView mTicketRowTitle;
    private LinearLayout mLinearLayout;

    /**
     * Rebuilt on each bind over the given rows.
     */
    protected ArrayAdapter<TicketListRowData> mAdapter;

    /**
     * Passed into every sub cell as well as used by the card's own click handler, so it must be
     * set before bind for taps to work.
     */
    protected OnTicketCellClickListener mListener;

    protected boolean mIsExpanded = false;

    /**
     * Set by enableNewGroupCell or by the TicketCell2 constructors, and read through
     * isNewGroupCell.
     */
    protected boolean mIsNewGroupCell = false;

    public static TicketCell inflate(Context context) {
        TicketCell instance = (TicketCell)View.inflate(context, R.layout.view_ticket_list_cell, null);
        instance.findViews();
        return instance;
    }

    public TicketCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTicketCellClickListener(OnTicketCellClickListener listener) {
        this.mListener = listener;
    }

    protected void findViews() {
        mArtistName = (AutoShrinkTextView) findViewById(R.id.cell_ticket_artist_name);
        mTourName = (TextView) findViewById(R.id.cell_ticket_tour_name);
        mThumbnail = (UrlImageView2) findViewById(R.id.cell_ticket_thumbnail);
        mConcertList = (AdaptableLinearLayout) findViewById(R.id.subcell_container);
        mTicketOrganizer = (AutoShrinkTextView) findViewById(R.id.cell_sub_ticket_organizer);
        mTicketMainTitle = (AutoShrinkTextView) findViewById(R.id.cell_sub_ticket_name);
        mTicketRowTitle = (AutoShrinkTextView) findViewById(R.id.cell_sub_ticket_row_name);
        mLinearLayout = (LinearLayout) findViewById(R.id.cell_ticket_LinearLayout);
    }

    public void bind(final Tour tour, final List<TicketListRowData> rows, final boolean is2col, final boolean isExpanded, final boolean isConcertGroup, final boolean isToday, final boolean isSectionTop, final boolean isSectionSingle) {
        // Example: three rows gives true, so the rows collapse or expand and the card tap does
        // nothing; one row gives false, so the row is always listed.
        boolean useArrowButton = rows.size() > 1; // サブセルが複数個あるか

        // 開閉ボタン
        if (useArrowButton && mIsExpanded != isExpanded) {
            int expandResid = mIsExpanded ? R.anim.rotate_pi_ccw : R.anim.rotate_pi_cw;
            Animation expandAnim = AnimationUtils.loadAnimation(getContext(), expandResid);
            expandAnim.setDuration(0L);
        }

        mIsExpanded = isExpanded;

        tour.getItemId();

        mArtistName.setText(tour.getArtistName());
        mTourName.setText(tour.getTitle()); // <ツアータイトル
        // The thumbnail comes from the first row, or an empty URL when there are none; blank_102
        // is the fallback image.
        mThumbnail.setUrl(rows.size() > 0 ? rows.get(0).getThumbnailUrl() : "", R.drawable.blank_102);

        View cellSectionTop1 = findViewById(R.id.cell_ticket_section_top1); // セクション＝”本日”と”開催公演”の最初
        View cellSectionTop2 = findViewById(R.id.cell_ticket_section_top2); // セクション＝”開催公演”のセクションが複数あるのでそのセクションの最初
        View cellSectionTop3 = findViewById(R.id.cell_ticket_section_top3); // 一番後ろのセクション
        // Exactly one of the three section bands shows. Example: a today cell at its section top
        // shows band 1; a non-today section top in a section that is not single shows band 2;
        // every other cell, including non-top today cells, shows band 3.
        if (isToday && isSectionTop) { // セクション＝”本日”の一番最初
            cellSectionTop1.setVisibility(View.VISIBLE);
            cellSectionTop2.setVisibility(View.GONE);
            cellSectionTop3.setVisibility(View.GONE);
        } else if (!isToday && isSectionTop & !isSectionSingle) { // セクション＝”開催公演”の最初
            cellSectionTop1.setVisibility(View.GONE);
            cellSectionTop2.setVisibility(View.VISIBLE);
            cellSectionTop3.setVisibility(View.GONE);
        } else { // 他
            cellSectionTop1.setVisibility(View.GONE);
            cellSectionTop2.setVisibility(View.GONE);
            cellSectionTop3.setVisibility(View.VISIBLE);
        }

        // 新メモコレの行を含むならセル全体の背景を透明にする
        boolean hasNewMemocolle = false;
        for (TicketListRowData row : rows) {
            if (row.isNewMemocolle()) {
                hasNewMemocolle = true;
            }
        }
        // Color value 0 is fully transparent, letting the background behind a card that holds any
        // new memocolle row show through.
        mLinearLayout.setBackgroundColor(hasNewMemocolle ? 0 : Color.WHITE);

        mAdapter = new ArrayAdapter<TicketListRowData>(getContext(), 0/*tv*/, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Without isConcertGroup, all four grouping flags stay false whatever the row
                // holds.
                boolean isConcertGroupTicket = false;
                boolean isConcertGroupTopTicket = false;
                boolean isConcertGroupLastTicket = false;
                boolean isFlexibleExpirationDate = false;
                if (isConcertGroup) { // サブセルがツアー開催一行の中で並びを持たせるかどうか
                    isConcertGroupTicket = getItem(position).isConcertGroupTicket();
                    isConcertGroupTopTicket = getItem(position).isConcertGroupTopTicket();
                    isConcertGroupLastTicket = getItem(position).isConcertGroupLastTicket();
                    isFlexibleExpirationDate = getItem(position).isFlexibleExpirationDate();
                }

                // getView ignores convertView and inflates a fresh TicketSubCell for every
                // position, with isFirst and isLast marking the ends of this card's rows.
                boolean isFirst = position == 0;
                boolean isLast = position == getCount() - 1;

                // 内側のセル
                TicketSubCell cell = TicketSubCell.inflate(getContext(), isConcertGroupTicket, isConcertGroupTopTicket, isConcertGroupLastTicket, isFlexibleExpirationDate, isFirst, isLast, isToday, isSectionTop);
                cell.bind(getItem(position), mListener, !is2col, isConcertGroupTicket, isConcertGroupTopTicket, isConcertGroupLastTicket, isFlexibleExpirationDate, isToday, isSectionTop, getItem(position).getType() == 5);

                return cell;
            }

            @Override
            public long getItemId(int position) {
                // Row ids are the rows' record ids.
                return getItem(position).getRecordId();
            }
        };

        // Example: two rows not expanded get a null adapter, hiding the sub cells; expanding on a
        // later bind attaches them.
        mConcertList.setAdapter((useArrowButton && !mIsExpanded) ? null : mAdapter);

        final boolean fUseArrowButton = useArrowButton;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only single-row cards react; a card with no rows does nothing, and no TableC is
                // passed.
                if (!fUseArrowButton && rows.size() > 0) {
                    TicketListRowData rowData = rows.get(0);
                    mListener.onConcertClick(rowData.getRecordId(), rowData.getCid(), rowData.getOrderNo(), rowData.isStampTicket(), null, rowData.isSwipeTicket(), rowData.isFaceQRTicket(), rowData.isNewQRTicket());
                }
            }
        });
    }

    void enableNewGroupCell() {
        mIsNewGroupCell = true;
    }

    boolean isNewGroupCell() {
        return mIsNewGroupCell;
    }

    TicketCellListener mListener2 = null;
    public interface TicketCellListener {
        public void onRefresh();
    }

    public void setTicketCellListener(TicketCellListener listener) {
        mListener2 = listener;
    }

}
