/*
 * A FrameLayout row for a ticket list that picks its own layout file from position flags, caches
 * its child views and fills them from a TicketListRowData. There are two paired paths: inflate
 * then bind read the row's flat getters, while inflate2 then bind2 read the row's TableA, TableB
 * and TableC objects. A cell must come from one of the static factories, because only they call
 * findViews, and bind dereferences the cached views. bind's memocolle step also needs a cell built
 * by inflate, since only that factory creates mNewMemocolleCell. Both bind methods route taps to
 * an OnTicketCellClickListener and toggle an unread badge.
 */
package jp.quatedor.ticket.activity.home.tickets;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.db.ticketlist.TicketListRowData;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.TableC;

public class TicketSubCell extends FrameLayout {

    /**
     * Filled by findViews from whichever layout was inflated. A field is null when that layout
     * lacks the id; bind null-checks only the organizer, main title and row title views.
     */
    private TextView mDate, mEndDate, mTicketCount;
    private View mDivider;
    private TextView mTicketOrganizer;
    private TextView mTicketMainTitle;
    private TextView mTicketRowTitle;
    private TextView mYear, mEndYear;
    private ImageView mTicketCountImage, mSmartTicketImage;
    /**
     * Created only by findMemocolleViews, which inflate calls and inflate2 does not, so it stays
     * null for cells made by inflate2.
     */
    private NewMemocolleCell mNewMemocolleCell;

    /**
     * Set by inflate2 through setTableA and setTableC; they remain null for cells made by inflate.
     */
    private TableA mTableA = null;
    private TableC mTableC = null;

    /**
     * The layout XML roots are TicketSubCell, so View.inflate builds cells through this
     * constructor, which is what lets the factories cast the inflated view.
     */
    public TicketSubCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketSubCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Chooses one of seven layouts from the group and position flags. For example, group type,
     * top, not bottom and first cell gives group_type_top_mosttop. isExpandedFavoritePlace and the
     * two ribbon flags play no part in the choice.
     */
    public static TicketSubCell inflate(
            Context context,
            boolean isTicketGroupType,
            boolean isTopCell,
            boolean isBottomCell,
            boolean isExpandedFavoritePlace,
            boolean isFirstCell,
            boolean isLastCell,
            boolean isRibbonEveryTickets,
            boolean isRibbonLastTicket
    ) {
        TicketSubCell cell;
        // A group made of a single cell is both its top and its bottom, so it gets the single
        // layout.
        if (isTicketGroupType && isTopCell && isBottomCell) {

            cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_single, null);
        }
        else if (isTicketGroupType && isTopCell && !isBottomCell) {
            if (isFirstCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_top_mosttop, null);
            } else {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_top, null);
            }
        }
        else if (isTicketGroupType && !isTopCell && isBottomCell) {
            if (isLastCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_last_mostlast, null);
            } else {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_last, null);
            }
        }
        else if (isTicketGroupType && !isTopCell && !isBottomCell) {
            cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type, null);
        }
        else {
            // Outside a group, any first cell gets the mosttop layout and every other cell gets
            // the plain one; isLastCell does not change the result.
            if (isFirstCell && isLastCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_mosttop, null);
            } else if (isFirstCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_mosttop, null);
            } else if (isLastCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell, null);
            } else {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell, null);
            }
        }
        // Has to run before bind, because bind writes into the cached views.
        cell.findViews();

        // 新メモコレ
        cell.findMemocolleViews(context, cell);

        return cell;
    }

    /**
     * Uses only the group-type layout family and ignores isTicketGroupType. tableC must be
     * non-null, because its display type is read first. For example, display type 1 with isTopCell
     * true and isBottomCell false still yields the single layout.
     */
    public static TicketSubCell inflate2(
            Context context,
            boolean isTicketGroupType,
            boolean isTopCell,
            boolean isBottomCell,
            TableA tableA,
            TableC tableC,
            boolean isFirstCell,
            boolean isLastCell,
            boolean isRibbonEveryTickets,
            boolean isRibbonLastTicket,
            boolean isExpandedFavoritePlace
    ) {
        TicketSubCell cell;

        // 単独表示の場合は常にsingleレイアウト
        if (tableC.getDisplayType() == 1L) {
            cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_single, null);
        } else if (isTopCell && isBottomCell) {
            cell = (TicketSubCell) View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_single, null);
        }
        else if (isTopCell) {
            if (isFirstCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_top_mosttop, null);
            } else {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_top, null);
            }
        }
        else if (isBottomCell) {
            if (isLastCell) {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_last_mostlast, null);
            } else {
                cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type_last, null);
            }
        }
        else {
            cell = (TicketSubCell)View.inflate(context, R.layout.view_sub_ticket_list_cell_group_type, null);
        }
        // No memocolle lookup is done here, so cells from this factory must not reach the
        // memocolle step in bind.
        cell.findViews();

        cell.setTableA(tableA);
        cell.setTableC(tableC);

        return cell;
    }


    /**
     * findViewById returns null for ids the chosen layout does not contain.
     */
    private void findViews() {
        mDate = (TextView)findViewById(R.id.cell_sub_ticket_date);
        mEndDate = (TextView)findViewById(R.id.cell_sub_ticket_end_date);
        mYear = (TextView)findViewById(R.id.cell_sub_ticket_date_year);
        mEndYear = (TextView)findViewById(R.id.cell_sub_ticket_date_end_year);
        mTicketCount = (TextView)findViewById(R.id.cell_sub_ticket_count);
        mDivider = findViewById(R.id.cell_sub_ticket_divider);
        mTicketOrganizer = (TextView)findViewById(R.id.cell_sub_ticket_organizer);
        mTicketMainTitle = (TextView)findViewById(R.id.cell_sub_ticket_name);
        mTicketRowTitle = (TextView)findViewById(R.id.cell_sub_ticket_row_name);
        mTicketCountImage = (ImageView)findViewById(R.id.cell_ticket_count_icon);
        mSmartTicketImage = (ImageView)findViewById(R.id.smart_ticket_image);
    }

    void findMemocolleViews(Context context, TicketSubCell mainCell) {
        mNewMemocolleCell = new NewMemocolleCell(context);
        mNewMemocolleCell.findViews(mainCell);
    }

    /**
     * Gives ids, in order, to at most three ribbons; setupRibbonArea can build at most three (New,
     * distributing and date), so IDS[i] stays in range.
     */
    private static final int[] IDS = {R.id.ribbon1, R.id.ribbon2, R.id.ribbon3};
    /**
     * Applied in dip units by getRibbonTextView.
     */
    private static final int RIBBON_TEXTSIZE = 10;
    /**
     * Overlap between neighbouring ribbons in dp. At a density of 2.0 the left margin becomes -14
     * px.
     */
    private static final int LAP_DEGREE = 7;

    /**
     * Fills the texts from the row's flat getters, switches the smart-ticket and count icons,
     * updates the badge and installs the click handler.
     */
    public void bind(final TicketListRowData row, final OnTicketCellClickListener listener, boolean isTicketGroupType, boolean isTopCell, boolean isBottomCell, boolean isFirstCell, boolean isLastCell,
                     boolean isRibbonEveryTickets,
                     boolean isRibbonLastTicket,
                     boolean isSmartTicket) {

        if (mTicketOrganizer != null) {
            mTicketOrganizer.setText(row.getArtistName());
        }
        if (mTicketMainTitle != null) {
            mTicketMainTitle.setText(row.getTourName());
        }
        if (mTicketRowTitle != null) {
            mTicketRowTitle.setText(row.getPlace());
        }
        // If any call throws, the remaining lines of this block are skipped. For example, if
        // getDate throws, the end date and the year views keep their earlier text. Html.fromHtml
        // renders markup inside the date strings.
        try {
            mDate.setText(Html.fromHtml(row.getDate()));
            mEndDate.setText(Html.fromHtml(row.getEndDate()));
            mYear.setText(row.getYear());
            mEndYear.setText(row.getEndYear());
        } catch (Exception e) {
        }

        try {
            mTicketCount.setText(String.valueOf(row.getTicketCount()));
        } catch (Exception e) {
        }

        // INVISIBLE rather than GONE keeps both icons' space, so the surrounding layout does not
        // shift between smart and ordinary tickets.
        if (isSmartTicket) {
            mSmartTicketImage.setVisibility(View.VISIBLE);
            mTicketCountImage.setVisibility(View.INVISIBLE);
        }
        else {
            mSmartTicketImage.setVisibility(View.INVISIBLE);
            mTicketCountImage.setVisibility(View.VISIBLE);
        }

        setClickable(true);

        setupRibbonArea2(row);

        // The row and listener are captured final; null is passed in the TableC slot, unlike in
        // bind2.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onConcertClick(row.getRecordId(), row.getCid(), row.getOrderNo(), row.isStampTicket(), null, row.isSwipeTicket(), row.isFaceQRTicket(), row.isNewQRTicket());
            }
        });

        // Relies on mNewMemocolleCell, which exists only for cells built by inflate.
        if (row.isNewMemocolle()) {
            mNewMemocolleCell.setButton(listener, row.getCid(), row.getPrivilegeUrlLc(), row.getPrivilegeUrlLcGacha());
        }

    }

    /**
     * Reads text from TableA, TableB and TableC, so each must be non-null wherever its target view
     * exists. The icons and memocolle are left untouched; setOnClickListener makes the view
     * clickable on its own.
     */
    public void bind2(final TicketListRowData row, final OnTicketCellClickListener listener, boolean isTicketGroupType, boolean isTopCell, boolean isBottomCell, boolean isFirstCell, boolean isLastCell,
                      boolean isRibbonEveryTickets,
                      boolean isRibbonLastTicket) {

        final TableA tableA = row.getTableA();
        final TableB tableB = row.getTableB();
        final TableC tableC = row.getTableC();


        if (mTicketOrganizer != null) {
            mTicketOrganizer.setText(tableA.getTitle());
        }
        if (mTicketMainTitle != null) {
            mTicketMainTitle.setText(tableB.getFacilityGroupName());
        }
        if (mTicketRowTitle != null) {
            mTicketRowTitle.setText(tableC.getName());
        }
        try {
            // Both labels are derived from the same start and end pair, through separate Concert
            // helpers.
            String date = Concert.getStartDateString(tableC.getConcertStartDate(), tableC.getConcertEndDate());
            mDate.setText(Html.fromHtml(date));
            date = Concert.getEndDateString(tableC.getConcertStartDate(), tableC.getConcertEndDate());
            mEndDate.setText(Html.fromHtml(date));
            // The years still come from the row's flat getters rather than from tableC.
            mYear.setText(row.getYear());
            mEndYear.setText(row.getEndYear());
        } catch (Exception e) {
        }
        try {
            mTicketCount.setText(String.valueOf(tableC.getTicketCount()));
        } catch (Exception e) {
        }

        setupRibbonArea2(row);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands tableC to the listener, so the receiver gets the table the cell was bound
                // with.
                listener.onConcertClick(row.getRecordId(), row.getCid(), row.getOrderNo(), row.isStampTicket(), tableC, row.isSwipeTicket(), row.isFaceQRTicket(), row.isNewQRTicket());
            }
        });
    }

    /**
     * Returns early when the layout has no badge view; otherwise the badge shows only when the row
     * has a new ticket, and INVISIBLE keeps its space.
     */
    private void setupRibbonArea2(TicketListRowData row) {
        View ribbon = findViewById(R.id.unread_badge_icon);
        if (ribbon == null) return;

        if (row.hasNewTicket()) {
            ribbon.setVisibility(View.VISIBLE);
        }
        else {
            ribbon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds ribbon TextViews in a fixed order (New, sending, then a date ribbon), gives each an
     * id from IDS and chains each one to the right of the previous one.
     */
    private void setupRibbonArea(TicketListRowData row) {
        List<TextView> ribbonList = new ArrayList<TextView>();

        // New
        if (row.hasNewTicket()) {
            TextView ribbon = getRibbonTextView("New");
            ribbon.setBackgroundResource(R.drawable.tag_new);
            ribbonList.add(ribbon);
        }

        // チケット送信中
        if (row.isDistributing()) {
            TextView ribbon = getRibbonTextView("チケット送信中");
            ribbon.setBackgroundResource(R.drawable.tag_ticket);
            ribbonList.add(ribbon);
        }

        // 期限/終了
        final String dateRibbonString = row.getDateRibbonString();
        // Built before the flexibility check, but only added to the list when the expiration date
        // is not flexible.
        final TextView ribbon = getRibbonTextView(dateRibbonString);
        // フレキシブルな日付指定は日付を表示しない
        if (!row.isFlexibleExpirationDate()) {
            // The background is chosen by comparing the text with the finished label: a match gets
            // tag_close, and any other date text gets tag_count.
            if (getResources().getString(R.string.day_label_finished).equals(dateRibbonString)) {
                ribbon.setBackgroundResource(R.drawable.tag_close);
                ribbonList.add(ribbon);
            }
            else {
                ribbon.setBackgroundResource(R.drawable.tag_count);
                ribbonList.add(ribbon);
            }
        }

        // Converts LAP_DEGREE from dp to pixels.
        final float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < ribbonList.size(); i++) {
            final TextView ribbonView = ribbonList.get(i);
            // Each ribbon needs an id so that the next ribbon's RIGHT_OF rule can refer to it.
            ribbonView.setId(IDS[i]);

            // 2つ目以降のリボンは前のリボンの右に少し重ねて配置
            if (i > 0) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The negative left margin pulls this ribbon back over the previous one by
                // LAP_DEGREE dp.
                params.setMargins((int) (-LAP_DEGREE * dp), 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, IDS[i - 1]);
                ribbonView.setLayoutParams(params);
            }
        }
    }

    /**
     * Makes an unattached white TextView with RIBBON_TEXTSIZE dip text; the caller sets the
     * background.
     */
    private TextView getRibbonTextView(String ribbonStr) {
        TextView ribbon = new TextView(getContext());
        ribbon.setText(ribbonStr);
        ribbon.setTextColor(Color.WHITE);
        ribbon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, RIBBON_TEXTSIZE);
        return ribbon;
    }

    private void setTableA(TableA tableA) {
        mTableA = tableA;
    }

    private void setTableC(TableC tableC) {
        mTableC = tableC;
    }

}
