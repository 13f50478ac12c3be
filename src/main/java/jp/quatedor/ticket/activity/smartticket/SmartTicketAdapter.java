/*
 * Builds one list cell per ticket for a smart-ticket list, filling in seat, price, position,
 * usage, detail text, distribution or trade overlays and a vaccination icon from each Ticket and
 * its Concert. setTicketList must run first: it stores the list and builds two lists indexed like
 * it, one holding per-row expanded flags (only the first row starts open) and one holding
 * vaccination status values. getView reads those flags to expand or collapse a row, and
 * onArrowClick flips a flag when the arrow tagged with that row's position is tapped, so a rebuilt
 * cell keeps its state. Seat texts that overflow the cell are shrunk by resize, which works out
 * the usable width from the screen width and fixed dp margins.
 */
package jp.quatedor.ticket.activity.smartticket;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public class SmartTicketAdapter extends BaseAdapter {

    LayoutInflater layoutInflater = null;
    Context context = null;
    /**
     * Row data; getView reads each ViewTicket through its Ticket type. Index i in the two lists
     * below refers to element i here.
     */
    List<SmartTicketActivity.ViewTicket> mTicketList ;
    /**
     * Per-row expanded state, built by setTicketList with the same length as the list; true shows
     * the detail, ticket number and use date.
     */
    List<Boolean> mOpenPositionList;
    /**
     * Vaccination status per row, first filled by setTicketList and then overwritten by
     * setVaccineIconVisible each time a row is drawn.
     */
    List<Integer> mVaccineStatusIconList;

    private static final int CELL_LEFT_DEFAULT_MARGINE = 79;    // Cell中に表示された席種/席番のデフォルトのマージン(dp)
    private static final int CELL_RIGHT_DEFAULT_MARGINE = 14;   // ( 〃 ) 右側
    private static final int LISTVIEW_DEFAULT_MARGINE = 17;     // ListViewのデフォルトのマージン(cell左右共) = デフォルトmargin(cell) + デフォルトmargin(collection)


    /**
     * Compared against TextView.getTextSize, so in resize it acts as a pixel size.
     */
    private static final float MIN_TEXT_SIZE = 10.0f;   // 席種/席番を溢れずに表示する最小の文字サイズ


    public SmartTicketAdapter(Context context) {

        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Replaces the data and resets both side lists: for three tickets the flags become [true,
     * false, false], so only the first row opens expanded. Must be called before the adapter is
     * shown, since getCount and getView read these lists.
     */
    public void setTicketList(List<SmartTicketActivity.ViewTicket> ticketList) {

        mTicketList = ticketList;
        mOpenPositionList = new ArrayList<>();
        mVaccineStatusIconList = new ArrayList<>();
        for (int index = 0; index < mTicketList.size(); index++) {
            if (index == 0) {
                mOpenPositionList.add(true);
            } else {
                mOpenPositionList.add(false);
            }

            mVaccineStatusIconList.add(checkRegisterStatus(mTicketList.get(index)));
        }

    }

    public void refreshAdapter(List<SmartTicketActivity.ViewTicket> ticketList) {

        // Copies the given list into a new ArrayList but keeps the expanded flags and status list
        // as they are, so rows keep their state by position.
        mTicketList = new ArrayList<SmartTicketActivity.ViewTicket>(ticketList);
    }
    
    @Override
    public int getCount() {
        return mTicketList.size();
    }

    @Override
    public Object getItem( int position ) {
        return mTicketList.get( position );
    }

    @Override
    public long getItemId( int position ) {
        // The position doubles as the row id.
        return position;
    }

    /**
     * Click handler for the arrow. Its tag holds the row position set in getView, and its parent
     * must be the view that holds the detail, number and use-date views.
     */
    public void onArrowClick(View v) {

        int position = (int)v.getTag();
        View content = (View)v.getParent();
        if (mOpenPositionList.get(position)) {
            content.findViewById(R.id.ticket_detail).setVisibility(View.GONE);
            content.findViewById(R.id.ticket_number).setVisibility(View.GONE);
            content.findViewById(R.id.use_date).setVisibility(View.GONE);
            ImageView arrowDown = content.findViewById(R.id.arrow_button);
            arrowDown.setImageResource(R.drawable.down);
        } else {
            content.findViewById(R.id.ticket_detail).setVisibility(View.VISIBLE);
            content.findViewById(R.id.ticket_number).setVisibility(View.VISIBLE);
            content.findViewById(R.id.use_date).setVisibility(View.VISIBLE);
            ImageView arrowDown = content.findViewById(R.id.arrow_button);
            arrowDown.setImageResource(R.drawable.up);
        }
        // The flag is flipped after the views change, so the stored flag matches what is shown and
        // getView rebuilds the same state.
        mOpenPositionList.set(position, !mOpenPositionList.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh cell is inflated on every call and convertView is not reused, so every
        // visibility below is set from scratch.
        View view = layoutInflater.inflate(R.layout.include_smartticket_cell, parent, false);

        final Ticket ticket = mTicketList.get(position);

        Concert concert = ticket.getConcert(context);
        // Seat info is shown only when the concert allows it; otherwise the mask stays visible
        // with its layout text and both seat fields are hidden.
        if(concert.isSeatVisible()) {
            // 席番の表示許可
            int dateInterval = concert.getSeatDisplayDateInterval(ticket);
            boolean isSeatFilled = !TextUtils.isEmpty(ticket.getSeat());
            // An interval of 0 with an empty seat falls through to the last branch and shows the
            // display-later message.
            if (dateInterval == 0 && isSeatFilled) {
                // 現在 > 表示日時 && 席番有り
                view.<TextView>findViewById(R.id.seat_display_mask).setVisibility(View.GONE);
                view.<TextView>findViewById(R.id.seat_type).setText(ticket.getSeatType());
                view.<TextView>findViewById(R.id.seat_info).setText(ticket.getSeat());

                // Each seat text is shrunk after it is set, because resize measures the text
                // currently in the view.
                resize((TextView)view.findViewById(R.id.seat_type));
                resize((TextView)view.findViewById(R.id.seat_info));

            }
            else if (dateInterval > 0) {
                // 現在 ≦ 表示日時
                Date date = new Date((long)concert.getSeatDisplayDate() * 1000);
                String seatDisplayDateString = new SimpleDateFormat(
                        this.context.getResources().getString(R.string.seating_info_date_format),
                        Locale.JAPAN).format(date);
                view.<TextView>findViewById(R.id.seat_display_mask).setText(
                        String.format(
                                this.context.getResources().getString(R.string.number_of_days_show_seating_info2),
                                seatDisplayDateString));
                view.<TextView>findViewById(R.id.seat_display_mask).setVisibility(View.VISIBLE);
                view.<TextView>findViewById(R.id.seat_type).setVisibility(View.INVISIBLE);
                view.<TextView>findViewById(R.id.seat_info).setVisibility(View.INVISIBLE);
            }
            else {
                // 現在 > 表示日時 && 席番なし
                view.<TextView>findViewById(R.id.seat_display_mask).setText(
                        context.getString(R.string.seating_info_display_later));
                view.<TextView>findViewById(R.id.seat_display_mask).setVisibility(View.VISIBLE);
                view.<TextView>findViewById(R.id.seat_type).setVisibility(View.INVISIBLE);
                view.<TextView>findViewById(R.id.seat_info).setVisibility(View.INVISIBLE);
            }
        }
        else {
            view.<TextView>findViewById(R.id.seat_display_mask).setVisibility(View.VISIBLE);
            view.<TextView>findViewById(R.id.seat_type).setVisibility(View.INVISIBLE);
            view.<TextView>findViewById(R.id.seat_info).setVisibility(View.INVISIBLE);
        }

        // "%,d" groups thousands, so a price of 12000 shows as ￥12,000(税込).
        view.<TextView>findViewById(R.id.price).setText("￥" + String.format("%,d", ticket.getPrice()) + "(税込)");
        String text = String.valueOf(position+1);
        // Shows the one-based row against the total; position 2 of 5 gives 3/5.
        view.<TextView>findViewById(R.id.ticket_count).setText( text + "/" + String.valueOf(mTicketList.size()));

        if(ticket.isStamped()) {
            view.<ImageView>findViewById(R.id.passed_image).setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            // The consumed time is stored in seconds and is scaled to milliseconds.
            calendar.setTimeInMillis((long)ticket.getConsumedAt() * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            String date = sdf.format(calendar.getTime());
            view.<TextView>findViewById(R.id.use_date).setText("使用日時：" + date);
        }
        else {
            view.<ImageView>findViewById(R.id.passed_image).setVisibility(View.INVISIBLE);
            view.<TextView>findViewById(R.id.use_date).setVisibility(View.INVISIBLE);
        }
        // With neither outline nor detail text there is nothing to expand, so the arrow is hidden
        // as well.
        if(ticket.getTxInfoDetailMain().length() == 0 && ticket.getTxInfoDetailCopy().length() == 0) {
            view.<TextView>findViewById(R.id.ticket_outline).setVisibility(View.GONE);
            view.<TextView>findViewById(R.id.ticket_detail).setVisibility(View.GONE);
            view.<ImageButton>findViewById(R.id.arrow_button).setVisibility(View.GONE);
        } else {
            view.<TextView>findViewById(R.id.ticket_outline).setText( ticket.getTxInfoDetailMain() );
            view.<TextView>findViewById(R.id.ticket_detail).setText( ticket.getTxInfoDetailCopy() );
            // Applies the same visibility rules as onArrowClick, plus the info button, so a
            // rebuilt cell matches the stored flag.
            if (!mOpenPositionList.get(position)) {
                view.findViewById(R.id.ticket_detail).setVisibility(View.GONE);
                view.findViewById(R.id.ticket_number).setVisibility(View.GONE);
                view.findViewById(R.id.use_date).setVisibility(View.GONE);
                view.findViewById(R.id.ticket_info_button).setVisibility(View.GONE);
                ImageView arrowDown = view.findViewById(R.id.arrow_button);
                arrowDown.setImageResource(R.drawable.down);
            } else {
                view.findViewById(R.id.ticket_detail).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ticket_number).setVisibility(View.VISIBLE);
                view.findViewById(R.id.use_date).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ticket_info_button).setVisibility(View.VISIBLE);
                ImageView arrowDown = view.findViewById(R.id.arrow_button);
                arrowDown.setImageResource(R.drawable.up);
            }
        }

        // onArrowClick reads this tag back to find the row's flag.
        view.<ImageView>findViewById(R.id.arrow_button).setTag(position);

        view.<TextView>findViewById(R.id.ticket_number).setText("チケット番号：" + ticket.getTicketId() );

        // The checks run in order, so a distributing ticket shows the first overlay even if it is
        // also sent or listed for trade. The overlay tags let its click handler find the row.
        if(ticket.isDistributing()){ // Show Distributing layout.
            ((ConstraintLayout)view.findViewById(R.id.main_cell_mask)).setVisibility(View.VISIBLE);
            ((ConstraintLayout)view.findViewById(R.id.main_cell_mask)).setTag(position);
            ((TextView)view.findViewById(R.id.message_label)).setText("分配中");
            ((ConstraintLayout)view.findViewById(R.id.main_cell_mask2)).setVisibility(View.GONE);
        }
        else if(ticket.isSentTicket()) { // Show distributed layout
            ((ConstraintLayout) view.findViewById(R.id.main_cell_mask)).setVisibility(View.GONE);
            ((ConstraintLayout) view.findViewById(R.id.main_cell_mask2)).setVisibility(View.VISIBLE);
            ((ConstraintLayout) view.findViewById(R.id.main_cell_mask2)).setTag(position);
            ((TextView) view.findViewById(R.id.message_label2)).setText("分配済");
        }
        else if(ticket.isTradeSelected()) { // Show trade layout
            ((ConstraintLayout) view.findViewById(R.id.main_cell_mask)).setVisibility(View.GONE);
            ((ConstraintLayout) view.findViewById(R.id.main_cell_mask2)).setVisibility(View.VISIBLE);
            ((ConstraintLayout) view.findViewById(R.id.main_cell_mask2)).setTag(position);
           ((ImageView)view.findViewById(R.id.imageView4_2)).setImageResource(R.drawable.invalid_name);
            ((TextView) view.findViewById(R.id.message_label2)).setText("トレード出品中");
        }
        else{       // Hide both layouts
            ((ConstraintLayout)view.findViewById(R.id.main_cell_mask)).setVisibility(View.GONE);
            ((ConstraintLayout)view.findViewById(R.id.main_cell_mask2)).setVisibility(View.GONE);
        }

        // プレイガイドがセットされている場合は、詳細説明ボタンを表示する
        if(!ticket.getPlayGuide().equals("")) {
            // This runs after the expand/collapse block, so the play guide alone decides the info
            // button's final visibility.
            view.<Button>findViewById(R.id.ticket_info_button).setVisibility(View.VISIBLE);
        }
        else {
            view.<Button>findViewById(R.id.ticket_info_button).setVisibility(View.GONE);
        }
        setVaccineIconVisible(position, view);

        // The whole cell is tagged with its position as well.
        view.setTag(position);
        return view;
    }

    /**
     * Multiplies by the display density; at density 3.0, 34 dp becomes 102 px.
     */
    public static float convertDp2Px(float dp,Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }


    /**
     * 画面サイズの取得
     */
    private Point getDisplaySize() {

        // Gets the default display's size in pixels; only x is used, to work out the cell width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize( size );

        return size;
    }


    /**
     * セルのサイズの計算
     */
    private int calcCellWidth() {

        int displaySize = getDisplaySize().x;  // 画面サイズの取得

        // Cellの幅 = 画面サイズ - ListViewのマージン(両サイド分)
        int cellWidth = displaySize - (int)convertDp2Px( LISTVIEW_DEFAULT_MARGINE * 2, context);

        // At density 3.0 on a screen 1080 px wide, the cell width is 1080 − 102 = 978 px.
        return cellWidth;
    }

    private void resize(TextView textView) {
        // The usable text width is the cell width minus both cell margins; continuing the example,
        // 978 − (int)(237 + 42) = 699 px.
        int preferableWidth = calcCellWidth() - (int)(convertDp2Px( CELL_LEFT_DEFAULT_MARGINE, this.context) + convertDp2Px( CELL_RIGHT_DEFAULT_MARGINE, this.context));

        float deltaSize = 1.0f;

        Paint p = new Paint();
        float baseTextSize = textView.getTextSize();
        p.setTextSize(baseTextSize);

        String text = textView.getText().toString();
        float textWidth = p.measureText(text);

        float defaultTextSize = baseTextSize;
        // Steps the size down by 1 px at a time and re-measures until the text fits; a 42 px text
        // that measures 800 px keeps shrinking until its width is at most 699.
        while (preferableWidth < textWidth)
        {
            // Before each step the floor is checked: once the size reaches 10 px it is clamped
            // there and the loop stops, even if the text still overflows.
            if (MIN_TEXT_SIZE >= defaultTextSize)
            {
                defaultTextSize = MIN_TEXT_SIZE;
                break;
            }
            defaultTextSize -= deltaSize;
            p.setTextSize(defaultTextSize);
            
            text = textView.getText().toString();
            textWidth = p.measureText(text);
        }
        // Applied in pixels, the unit getTextSize returned; a text that already fits gets its own
        // size back.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
    }

    /**
     * Returns the saved vaccination status only when the ticket's id matches the id stored in
     * preferences; every other ticket gets 0.
     */
    public int checkRegisterStatus(Ticket ticket) {
        String userId = PreferenceHelper.getTguardId(context);
        String targetId = ticket.getTguardId();

        if (userId.equals(targetId)) {
            return PreferenceHelper.getVaccineStatus(context);
        }
        else{
            return 0;
        }
    }

    /**
     * Recomputes the status on each draw instead of reading the cached list, then stores the new
     * value there.
     */
    public void setVaccineIconVisible(int position, View view) {
        Ticket ticket = mTicketList.get(position);
        Concert concert = ticket.getConcert(context);
        int status = checkRegisterStatus(ticket);
        ImageButton vaccineButton = (ImageButton)view.findViewById(R.id.vaccine_status);
        mVaccineStatusIconList.set(position, status);

            // The icon shows only for concerts that require vaccination. Status 2 shows green,
            // status 0 or 1 shows yellow when the ticket's check flag is set, and any other case
            // shows gray. The button is tagged with the row position.
            if (concert.getRequireVaccination()) {
                if (status == 2) {
                    vaccineButton.setImageResource(R.drawable.vaccine_green);
                } else if ((status == 0 || status == 1) && ticket.getVaccineCheckFlag()) {
                    vaccineButton.setImageResource(R.drawable.vaccine_yellow);

                } else {
                    vaccineButton.setImageResource(R.drawable.vaccine_gray);
                }
                vaccineButton.setVisibility(View.VISIBLE);
                vaccineButton.setTag(position);
            } else {
                vaccineButton.setVisibility(View.INVISIBLE);
            }

    }
}
