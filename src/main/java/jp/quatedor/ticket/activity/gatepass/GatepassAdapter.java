/*
 * A list adapter for gate-pass ticket cells that tracks which tickets the user has selected in
 * mSelected. setTicketList must run before the list asks for a count; it also preselects the one
 * usable ticket when exactly one is unstamped. getView builds a new cell for each position. It
 * sets the seat area from the concert's display rules, then the state: admitted, distributing,
 * sent, vaccine unchecked, selected or unselected. Last it sets the vaccine icon. The cell's
 * concert color is kept in the field mConcertColor, so setSelected, setUnselected and setDisabled
 * use the color of the cell most recently built.
 */
package jp.quatedor.ticket.activity.gatepass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public class GatepassAdapter extends BaseAdapter {

  /**
   * Margins are in dp and converted with convertDp2Px; MIN_TEXT_SIZE is in pixels, since resize
   * applies it with COMPLEX_UNIT_PX.
   */
  private static final int CELL_LEFT_DEFAULT_MARGINE = 79;
  private static final int CELL_RIGHT_DEFAULT_MARGINE = 14;
  private static final int LISTVIEW_DEFAULT_MARGINE = 17;
  private static final float MIN_TEXT_SIZE = 10;

  Context context = null;
  LayoutInflater layoutInflater = null;

  /**
   * Null until setTicketList runs, so getCount and getView need that call first.
   */
  List<GatepassActivity.ViewTicket> mTicketList;
  /**
   * Membership is checked with List.contains, so it follows the equals of ViewTicket.
   */
  List<GatepassActivity.ViewTicket> mSelected;
  /**
   * One vaccine status per ticket position, filled in setTicketList and refreshed in
   * setVaccineIconVisible.
   */
  List<Integer> mVaccineStatusIconList;

  // コンサートによって背景が変わるので、コンサートカラーを利用する
  String mConcertColor = "";

  /**
   * Consumed by the first selectable cell getView builds, after which selection display follows
   * mSelected alone.
   */
  boolean singleTicket;

  public GatepassAdapter(Context context) {
    this.context = context;

    mSelected = new ArrayList<>();

    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void setTicketList(List<GatepassActivity.ViewTicket> list){
    mTicketList = list;
    // True only when exactly one ticket is unstamped. That ticket is then preselected unless it is
    // distributing, already sent or waiting for its vaccination check.
    this.singleTicket = (1 == canSwipeCount());
    if(this.singleTicket){
      // 有効なチケットを選択済みとする。
      for(int cnt = 0 ; cnt < mTicketList.size() ; cnt++){
        GatepassActivity.ViewTicket ticket = mTicketList.get(cnt);
        // These tests match getView's disabled checks, so a disabled ticket is never preselected.
        // The break adds at most one ticket, and mSelected is not cleared here.
        if(!ticket.isStamped() && !ticket.isDistributing() && !ticket.isSentTicket()
            && !(ticket.getConcert(context).getRequireVaccination() && ticket.isNotCheckedVaccine(context))){
          // 有効なチケットを選択済みとして登録
          mSelected.add(mTicketList.get(cnt));
          break;
        }
      }
    }

    // ワクチンの対応状況のリスト化
    mVaccineStatusIconList = new ArrayList<>();
    for(int cnt = 0 ; cnt < mTicketList.size() ; cnt++){
      // Filled in list order so each index matches a ticket position.
      mVaccineStatusIconList.add(checkRegisterStatus(mTicketList.get(cnt)));
    }

  }

  public List<GatepassActivity.ViewTicket> getSelectedTickets(){
    return mSelected;
  }

  boolean isSelectTicket(GatepassActivity.ViewTicket ticket){
    return mSelected.contains(ticket);
  }

  void releasSelected(){
    // A new list replaces the old one, so a list got earlier from getSelectedTickets keeps its old
    // entries.
    mSelected = new ArrayList<GatepassActivity.ViewTicket>();
  }

  @Override
  public int getCount() {
    return mTicketList.size();
  }

  @Override
  public Object getItem(int position) {
    return mTicketList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position serves as the id, so ids are not stable across calls to setTicketList.
    return position;
  }

  /**
   * A new cell is inflated on every call and convertView is ignored, so no visibility or color
   * carries over from a recycled row.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {    
    // Viewの設定
    View v = layoutInflater.inflate(R.layout.include_gatepass_cell, parent, false);

    // チケットを取得
    Ticket ticket = mTicketList.get(position);

    // コンサート情報を取得
    Concert concert = ticket.getConcert(context);

    // コンサートカラーを取得
    mConcertColor = concert.getConcertColor();

    // 座席情報非表示区分に応じた表示調整
    if(concert.isSeatVisible()){
      // An interval of 0 with seat text shows the seat. A positive interval announces the display
      // date. Anything else, including 0 without seat text, shows the later-display message.
      int nDisplayInterval = concert.getSeatDisplayDateInterval(ticket);
      boolean bSeatInfo = !TextUtils.isEmpty(ticket.getSeat());
      if(0 ==  nDisplayInterval && bSeatInfo) {
        // 座席情報の表示日に達している場合、座席情報表示
        ((TextView) v.findViewById(R.id.seat_type)).setText(ticket.getSeatType());
        ((TextView) v.findViewById(R.id.seat_info)).setText(ticket.getSeat());
        // Each seat line is shrunk separately until it fits the cell width.
        this.resize(((TextView) v.findViewById(R.id.seat_type)));
        this.resize(((TextView) v.findViewById(R.id.seat_info)));
      } else if(0 <  nDisplayInterval) {
        // 座席情報公表日メッセージ表示
        Date d = new Date(concert.getSeatDisplayDate() * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.seating_info_date_format), Locale.JAPAN);
        String dateFormat = sdf.format(d);
        ((TextView) v.findViewById(R.id.seat_display_mask)).setText(String.format(context.getResources().getString(R.string.number_of_days_show_seating_info2), dateFormat));
        ((TextView) v.findViewById(R.id.seat_display_mask)).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.seat_type)).setVisibility(View.INVISIBLE);
        ((TextView) v.findViewById(R.id.seat_info)).setVisibility(View.INVISIBLE);
      } else {
        // すぐに表示しないメッセージ表示
        ((TextView) v.findViewById(R.id.seat_display_mask)).setText(context.getString(R.string.seating_info_display_later));
        ((TextView) v.findViewById(R.id.seat_display_mask)).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.seat_type)).setVisibility(View.INVISIBLE);
        ((TextView) v.findViewById(R.id.seat_info)).setVisibility(View.INVISIBLE);
      }
    } else {
      // 座席情報非表示区分がONの場合は、公表日が設定されていても表示しない。
      ((TextView) v.findViewById(R.id.seat_display_mask)).setVisibility(View.VISIBLE);
      ((TextView) v.findViewById(R.id.seat_type)).setVisibility(View.INVISIBLE);
      ((TextView) v.findViewById(R.id.seat_info)).setVisibility(View.INVISIBLE);
    }
    // 氏名が未入力の場合は同行者を表示する
    String userName = ticket.getUserName();
    // getUserName must not be null, since its length is read directly.
    userName = (0 == userName.length())? "同行者" : userName;
    ((TextView) v.findViewById(R.id.user_name)).setText(userName + " 様");

    // 使用済みなら非活性とする
    if(ticket.isStamped()) {
      // The checks run in order and the first match wins; only the admitted state shows the check
      // mark.
      setDisabled(v, "入場済", true);
    } else if (ticket.isDistributing()) {
      // チケット分配中の場合は無効状態とする
      setDisabled(v, "分配中", false);
    } else if(ticket.isSentTicket()) {
      setDisabled(v, "分配済", false);
    } else if(concert.getRequireVaccination() &&
        ticket.isNotCheckedVaccine(context)){
      setDisabled(v, "ワクチン\n未確認", false);
    } else {
      // The first selectable cell is forced into the selected look once, matching the ticket
      // setTicketList preselected.
      if(this.singleTicket) {
        // 一枚物のチケットの場合は是が非でも選択状態にする
        setSelected(v);
        this.singleTicket = false;
      }else if(0 < mSelected.size() && mSelected.contains(mTicketList.get(position))) {
        // 選択済になっているものは選択状態にする
        setSelected(v);
      }else{
        // 未選択状態
        setUnselected(v);
      }
    }

    // ワクチンステータスアイコンの表示
    setVaccineIconVisible(position, v);

    // The tag carries the position, so the cell can be mapped back to mTicketList.
    v.setTag(position);

    return v;
  }

  public void setUnselected(View v){
    // 未選択状態に設定
    ((ImageView)v.findViewById(R.id.state_image)).setImageResource(R.drawable.gatepass_unselect);
    ((ImageView)v.findViewById(R.id.passed_image)).setVisibility(View.INVISIBLE);
    ((TextView)v.findViewById(R.id.already_enter)).setVisibility(View.INVISIBLE);
    ((ConstraintLayout) v.findViewById(R.id.ticket_background)).setBackgroundResource(R.drawable.shape_style_ticket_background_white);
    ((TextView) v.findViewById(R.id.seat_display_mask)).setTextColor(Color.BLACK);
    ((TextView) v.findViewById(R.id.seat_type)).setTextColor(ContextCompat.getColor(context, R.color.smartticket_seat_type));
    ((TextView) v.findViewById(R.id.seat_info)).setTextColor(Color.BLACK);
    ((TextView) v.findViewById(R.id.user_name)).setTextColor(Color.BLACK);
    // When a concert color is present, it replaces the seat text colors set just above.
    setConcertColor(v);
  }

  public void setSelected(View v){
    // 選択状態に設定
    ((ImageView)v.findViewById(R.id.state_image)).setImageResource(R.drawable.gatepass_selected);
    ((ImageView)v.findViewById(R.id.passed_image)).setVisibility(View.INVISIBLE);
    ((TextView)v.findViewById(R.id.already_enter)).setVisibility(View.INVISIBLE);
    ((TextView)v.findViewById(R.id.seat_display_mask)).setTextColor(Color.WHITE);
    ((TextView)v.findViewById(R.id.seat_type)).setTextColor(Color.WHITE);
    ((TextView)v.findViewById(R.id.seat_info)).setTextColor(Color.WHITE);
    ((TextView)v.findViewById(R.id.user_name)).setTextColor(Color.WHITE);
    setSelectedColor(v);
  }

  /**
   * The cell gets the gray background and shows the message; admittedFlag decides whether the
   * check mark shows.
   */
  public void setDisabled(View v, String message, boolean admittedFlag){
    ((ImageView)v.findViewById(R.id.state_image)).setImageResource(R.drawable.gatepass_used);
    // 使用済のメッセージを設定
    ((TextView)v.findViewById(R.id.already_enter)).setText(message);
    ((TextView)v.findViewById(R.id.already_enter)).setVisibility(View.VISIBLE);
    ((ConstraintLayout) v.findViewById(R.id.ticket_background)).setBackgroundResource(R.drawable.shape_style_ticket_background_gray);
    if(admittedFlag){
      // 入場済みであればチェックを入れる
      ((ImageView)v.findViewById(R.id.passed_image)).setVisibility(View.VISIBLE);
    }else{
      ((ImageView)v.findViewById(R.id.passed_image)).setVisibility(View.INVISIBLE);
    }
    ((TextView)v.findViewById(R.id.seat_type)).setTextColor(Color.BLACK);
    ((TextView)v.findViewById(R.id.seat_info)).setTextColor(Color.BLACK);
    ((TextView)v.findViewById(R.id.user_name)).setTextColor(Color.BLACK);
    setConcertColor(v);
  }

  /**
   * Only stamped tickets are left out; distributing, sent and vaccine-unchecked tickets still
   * count.
   */
  private int canSwipeCount(){
    int swipeCount = 0;
    for (int cnt = 0 ; cnt < mTicketList.size() ; cnt++){
      if(!mTicketList.get(cnt).isStamped()){
        swipeCount++;
      }
    }
    return swipeCount;
  }

  public static float convertDp2Px(float dp, Context context){
    // Example: at density 3.0, 17dp gives 51px.
    return dp * context.getResources().getDisplayMetrics().density;
  }

  private Point getDisplaySize(){
    Display disp = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point sizeDefineLayout = new Point();
    disp.getSize(sizeDefineLayout);
    return sizeDefineLayout;
  }

  /**
   * Example: a 1080px-wide display at density 3.0 gives 1080 - 2*51 = 978px.
   */
  private int calcCellWidth(){
    // 画面の横幅を取得
    Point sizeDefineLayout = getDisplaySize();

    // リストの基準となるLayoutの幅を取得（Pixel）
    int nListWidth = sizeDefineLayout.x;

    // 基準となる領域からリストと左右のマージン 17dpx2計算 をマイナスした幅をセルの幅とする。
    return nListWidth - (int) (convertDp2Px(LISTVIEW_DEFAULT_MARGINE, context) * 2);
  }

  private void resize(TextView textView) {
    int maxTextWidth = calcCellWidth();

    // その領域から左側調整領域79dp、右側調整領域14dpを引く
    int textWidth = maxTextWidth - (int) (convertDp2Px(CELL_LEFT_DEFAULT_MARGINE, context) + convertDp2Px(CELL_RIGHT_DEFAULT_MARGINE, context));

    Paint textPaint = new Paint();

    float textSize = (float) textView.getTextSize();

    textPaint.setTextSize(textSize);

    float fitTextSize = textPaint.measureText(textView.getText().toString());

    // The size drops 1px at a time until the text fits or reaches MIN_TEXT_SIZE. Too-wide text at
    // or below that size is set to exactly MIN_TEXT_SIZE.
    while(textWidth < fitTextSize) {
      if(MIN_TEXT_SIZE >= textSize){
        textSize = MIN_TEXT_SIZE;
        break;
      }
      textSize--;
      textPaint.setTextSize(textSize);
      fitTextSize = textPaint.measureText(textView.getText().toString());
    }
    // getTextSize returns pixels, so the pixel unit keeps the measured size as it is.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }

  /**
   * コンサートカラーを座席情報の文字色にセットする
   */
  private void setConcertColor(View view){
    // The color is stored without '#', which is added here; Color.parseColor throws
    // IllegalArgumentException if the text is not a valid color.
    if(null != mConcertColor && 0 < mConcertColor.length()){
      ((TextView) view.findViewById(R.id.seat_type)).setTextColor(android.graphics.Color.parseColor("#" + mConcertColor));
      ((TextView) view.findViewById(R.id.seat_info)).setTextColor(android.graphics.Color.parseColor("#" + mConcertColor));
    }
  }

  /**
   * チケットセルを選択状態にセットする。
   */
  private void setSelectedColor(View view){
    // コンサートカラーで背景を作成
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.mutate();
    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
    // The corner radius is in pixels, so it does not scale with density.
    gradientDrawable.setCornerRadius(28f);
    // コンサートカラーが未設定の場合は既定色を設定
    if(null != mConcertColor && 0 < mConcertColor.length()){
      gradientDrawable.setColor(Color.parseColor("#" + mConcertColor));
    }else{
      // The fallback used when the concert has no color.
      gradientDrawable.setColor(Color.parseColor("#FF7C60"));
    }
    // チケット背景にセット
    ((ConstraintLayout) view.findViewById(R.id.ticket_background)).setBackground(gradientDrawable);
  }

  public int checkRegisterStatus(Ticket ticket) {
    // Only the ticket whose guard id matches the one in preferences gets the stored vaccine
    // status; all others get 0.
    if(PreferenceHelper.getTguardId(context).equals(ticket.getTguardId())){
      return PreferenceHelper.getVaccineStatus(context);
    } else {
      return 0;
    }
  }

  public void setVaccineIconVisible(int position, View v){
    Ticket ticket = mTicketList.get(position);
    Concert c = ticket.getConcert(context);
    // ワクチンの登録のステータス取得
    int vaccineStatus = checkRegisterStatus(ticket);
    ImageButton vaccineButton = (ImageButton) v.findViewById(R.id.vaccine_status);
    // ワクチンステータスを格納
    mVaccineStatusIconList.set(position, vaccineStatus);
    if(c.getRequireVaccination()){
      // Status 2 shows green. Status 0 or 1 with the ticket's check flag shows yellow. Everything
      // else shows gray.
      if(vaccineStatus == 2){
        vaccineButton.setImageResource(R.drawable.vaccine_green);
      } else if((vaccineStatus == 0 || vaccineStatus == 1) && ticket.getVaccineCheckFlag()){
        vaccineButton.setImageResource(R.drawable.vaccine_yellow);
      } else {
        vaccineButton.setImageResource(R.drawable.vaccine_gray);
      }
      vaccineButton.setVisibility(View.VISIBLE);
      // The position tag lets a press on the icon be mapped to its ticket.
      vaccineButton.setTag(position);
    } else {
      // アイコンを非表示にする
      vaccineButton.setVisibility(View.GONE);
    }
  }
}
