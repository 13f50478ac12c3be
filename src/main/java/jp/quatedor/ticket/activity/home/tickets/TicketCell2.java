/*
 * Shows a tour card built from a TableA record: its title and facility group name fill the two
 * text lines, its facility image fills the thumbnail, and every sub row is always listed through
 * TicketSubCell.inflate2 and bind2 with the row's TableA and TableC. The constructors mark each
 * instance as a new group cell. inflate also hooks a layout listener that hides the activity's
 * progress overlay once bind has set the shared TicketApplication.mIsTicketCell2Bind flag, unless
 * the activity was opened with display_frame set to myticket. Tapping the card opens the first
 * row's concert together with its TableC.
 */
package jp.quatedor.ticket.activity.home.tickets;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.db.ticketlist.TicketListRowData;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.PreferenceHelper;

public class TicketCell2 extends TicketCell {
    public TicketCell2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsNewGroupCell = true;
    }

    public TicketCell2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsNewGroupCell = true;
    }

    /**
     * Returns null if inflation, the cast or findViews throws, so callers must check the result.
     * The context must be an Activity, and an AbstractBaseActivity when the overlay is hidden,
     * because the listener casts it; exceptions there occur later and are not caught by this try.
     */
    public static TicketCell2 inflate(final Context context) {
        try {
            TicketCell2 instance = (TicketCell2)View.inflate(context, R.layout.view_ticket_list_cell2, null);
            instance.findViews();
            // The listener is not removed in this method, so it runs on every layout pass of the
            // cell.
            instance.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        Activity activity = (Activity)context;
                        String ticketDetailMode = activity.getIntent().getStringExtra("display_frame");
                        if (ticketDetailMode == null || !ticketDetailMode.equals("myticket")) { // マイチケを表示しているときでなければ
                            // The flag is static, so once any TicketCell2 has been bound, every
                            // such cell's layout pass hides the overlay.
                            if (TicketApplication.mIsTicketCell2Bind) {
                                ((AbstractBaseActivity)activity).setProgressOverlayVisible(false);
                            }
                        }
                    }
                }
            );
            return instance;
        }
        catch (Exception e) {
            return null;
        }
    }

    public void bind(final Tour tour, final TableA tableA, final List<TicketListRowData> rows, final boolean is2col, boolean isExpanded, final boolean isConcertGroup, final boolean isToday, final boolean isSectionTop, final boolean isSectionSingle) {
        String artistName = "";
        try {
            // Any failure, such as a null tableA, leaves the name empty.
            artistName = tableA.getTitle();
        }
        catch (Exception e) { // 取得できなければ空文字のまま
        }

        String facilityGroupName = "";
        try {
            // Only the first TableB counts; an empty or missing list leaves the name empty instead
            // of throwing.
            facilityGroupName = ((TableB) tableA.getTableBList().get(0)).getFacilityGroupName();
        }
        catch (Exception e) { // 取得できなければ空文字のまま
        }

        int apiMode = PreferenceHelper.getContentsApiMode(getContext());
        // Example: with api mode 2 and both names present, the artist line shows the title and the
        // tour line the facility group; otherwise the artist line is GONE and the tour line shows
        // the title, possibly empty.
        if (apiMode == 2 && !artistName.equals("") && !facilityGroupName.equals("")) {
            mArtistName.setVisibility(View.VISIBLE);
            mArtistName.setText(artistName);
            mTourName.setText(facilityGroupName);
        }
        else {
            mArtistName.setVisibility(View.GONE);
            mTourName.setText(artistName);
        }

        // Unlike the reads above this is not guarded, so tableA must be non-null here.
        String imageUrl = tableA.getFacilityImageUrl();
        if (imageUrl == null) {
            mThumbnail.setUrl("", R.drawable.blank_102);
        }
        else {
            mThumbnail.setUrl(imageUrl, R.drawable.blank_102);
        }
        // An empty or null facility URL is replaced by the first row's thumbnail, or an empty URL
        // with no rows, after the first setUrl call.
        if (TextUtils.isEmpty(imageUrl)) {
            mThumbnail.setUrl(rows.size() > 0 ? rows.get(0).getThumbnailUrl() : "", R.drawable.blank_102);
        }


        View cellSectionTop1 = findViewById(R.id.cell_ticket_section_top1); // セクション＝”本日”と”開催公演”の最初
        View cellSectionTop2 = findViewById(R.id.cell_ticket_section_top2); // セクション＝”開催公演”のセクションが複数あるのでそのセクションの最初
        View cellSectionTop3 = findViewById(R.id.cell_ticket_section_top3); // 一番後ろのセクション
        // Same band choice as TicketCell: band 1 for a today section top, band 2 for a non-single
        // non-today section top, band 3 otherwise.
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

        final boolean fIsConcertGroup = isConcertGroup;
        mAdapter = new ArrayAdapter<TicketListRowData>(getContext(), 0/*tv*/, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                boolean isConcertGroupTicket = false;
                boolean isConcertGroupTopTicket = false;
                boolean isConcertGroupLastTicket = false;
                boolean isFlexibleExpirationDate = false;
                if (fIsConcertGroup) { // サブセルがツアー開催一行の中で並びを持たせるかどうか
                    isConcertGroupTicket = getItem(position).isConcertGroupTicket();
                    isConcertGroupTopTicket = getItem(position).isConcertGroupTopTicket();
                    isConcertGroupLastTicket = getItem(position).isConcertGroupLastTicket();
                    isFlexibleExpirationDate = getItem(position).isFlexibleExpirationDate();
                }

                boolean isFirst = position == 0;
                boolean isLast = position == getCount() - 1;

                // 内側のセル
                TicketSubCell cell = TicketSubCell.inflate2(getContext(), isConcertGroupTicket, isConcertGroupTopTicket, isConcertGroupLastTicket, getItem(position).getTableA(), getItem(position).getTableC(), isFlexibleExpirationDate, isFirst, isLast, isToday, isSectionTop);
                cell.bind2(getItem(position), mListener, !is2col, isConcertGroupTicket, isConcertGroupTopTicket, isConcertGroupLastTicket, isToday, isSectionTop, isFlexibleExpirationDate);

                return cell;
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).getRecordId();
            }
        };

        // The adapter is attached whatever isExpanded says, so every sub row is listed.
        mConcertList.setAdapter(mAdapter);

        // セルのクリックで先頭のサブセルの公演を開く
        final List<TicketListRowData> fRows = rows;
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    // Does nothing when rows is empty at tap time. The first sub row's concert is
                    // opened together with its TableC.
                    if (fRows.isEmpty()) {
                        return;
                    }
                    TicketListRowData rowData = fRows.get(0);
                    mListener.onConcertClick(rowData.getRecordId(), rowData.getCid(), rowData.getOrderNo(), rowData.isStampTicket(), rowData.getTableC(), rowData.isSwipeTicket(), rowData.isFaceQRTicket(), rowData.isNewQRTicket());
                }
            }
        });
        // Set after every bind and never cleared in this class; the layout listener added in
        // inflate waits for it.
        TicketApplication.mIsTicketCell2Bind = true;
    }
}
