/*
 * Holds one concert's schedule, display flags, labels, colors and links, filled either by Gson
 * from server JSON through the serialized names or from stored values through the long
 * constructor. The date getters return epoch seconds. When they are given a ticket with flexible
 * expiration, they return that ticket's validity window instead of the concert's own.
 * Day-difference helpers turn those seconds into states such as days until start, today, in period
 * or finished, and into Japan-zone date strings or localized labels. Color strings are parsed into
 * Android color ints. Ticket lookup goes to one of two tables chosen by the app language, keyed by
 * the concert id.
 */
package jp.quatedor.ticket.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.util.DateUtil;
import jp.quatedor.ticket.util.LanguageUltility;

public class Concert extends AbstractModel {
    /**
     * Value of the type field that marks a stamp concert. isStamp compares against it with the
     * constant on the left, so a null type gives false.
     */
    private static final String TYPE_STAMP = "1";
    /**
     * Server dates are epoch seconds, and they are multiplied by SEC_MILLIS or by a literal 1000
     * before use as Date or millisecond values.
     */
    private static final long SEC_MILLIS = 1000;
    private static final long TIME_MILLIS = 60 * 60 * SEC_MILLIS;
    /**
     * Works out to 86,400,000 milliseconds, and TIME_MILLIS to 3,600,000.
     */
    private static final long DAY_MILLIS = 24 * TIME_MILLIS;

    @SerializedName("is_stamped_date_visible")
    private int mIsStampedDateVisible = 0; // スタンプ取得日表示

    @SerializedName("text_color_stamp")
    private String mTextColorStamp = "01a5ac"; // スタンプのテキスト色

    @SerializedName("cid")
    private String mCId; // 公演ID

    @SerializedName("tour_id")
    private String mTourId; // ツアーID

    @SerializedName("type")
    private String mType; // タイプ

    @SerializedName("start_date")
    private long mStartDate; // 開始日

    @SerializedName("end_date")
    private long mEndDate; // 終了日

    @SerializedName("op_time")
    private String mOpTime; // open

    @SerializedName("st_time")
    private String mStTime; // start

    @SerializedName("offline_start")
    private long mOfflineStart; // 有効開始日

    @SerializedName("offline_end")
    private long mOfflineEnd; // 有効終了日

    @SerializedName("detail_url")
    private String mDetailUrl; // 詳細情報URL

    @SerializedName("place_name")
    private String mPlaceName; // 会場名

    @SerializedName("seat_display_date")
    private long mSeatDisplayDate; // 座席表示日

    @SerializedName("privilege_name")
    private String mPrivilegeName; // 特典名

    @SerializedName("privilege_url")
    private String mPrivilegeUrl; // 特典URL

    @SerializedName("image_url")
    private String mImageUrl; // 画像のURL

    @SerializedName("stamp_contents_id")
    private String mStampContentId; // スタンプID

    @SerializedName("is_new")
    private int mIsNew; // 新着

    @SerializedName("passcode")
    private String mPasscode; // パスコード

    @SerializedName("is_concert_date_visible")
    private int mIsConcertDateVisible;// 公演日表示

    @SerializedName("is_concert_time_visible")
    private int mIsConcertTimeVisible;// open/start時間表示

    @SerializedName("is_seat_visible")
    private int mIsSeatVisible;// 座席表示

    @SerializedName("is_tour_name_visible")
    private int mIsTourNameVisible;// ツアー名表示

    @SerializedName("is_user_name_visible")
    private int mIsUserNameVisible;// 名前表示

    @SerializedName("is_read")
    private int mIsRead;// 既読

    @SerializedName("label_artist")
    private String mLabelArtist;// アーティストラベル

    @SerializedName("label_venue")
    private String mLabelVenue;// 会場ラベル

    @SerializedName("label_concert_date")
    private String mLabelConcertDate;// 公演日ラベル

    @SerializedName("label_open")
    private String mLabelOpen;// Open時間ラベル

    @SerializedName("label_start")
    private String mLabelStart;// Start時間ラベル

    @SerializedName("label_name")
    private String mLabelName;// 名前ラベル

    @SerializedName("label_seat")
    private String mLabelSeat;// 座席ラベル

    @SerializedName("label_color_concert")
    private String mLabelColorConcert;// 1行目の色

    @SerializedName("text_color_concert")
    private String mTextColorConcert;// 1行目の文字色

    @SerializedName("label_color_ticket")
    private String mLabelColorTicket;// 2行目以降の色

    @SerializedName("text_color_ticket")
    private String mTextColorTicket;// 2行目以降の文字色

    @SerializedName("text_color_guidance")
    private String mTextColorGuidance;// 特典ボタンの文字色

    @SerializedName("privilege_label")
    private String mPrivilegeLabel;// 特典文言

    @SerializedName("configuration_id")
    private long mConfigurationId;

    @SerializedName("is_facility_group")
    private int mIsConcertGroup; // 公演会場グループ

    @SerializedName("concert_id")
    private String mConcertGroupId; // 公演会場グループID

    @SerializedName("concert_group_list")
    private List<ConcertGroup> mConcertGroupList; // 公演会場グループリスト

    @SerializedName("sub_type_flag")
    private int mSubTypeFlag; // サブタイプ

    @SerializedName("place_lat")
    private String mPlaceLat; // 緯度
    @SerializedName("place_lng")
    private String mPlaceLng; // 経度
    @SerializedName("venue_name")
    private String mVenuName; // 正式会場名
    @SerializedName("warning_message")
    private String mWarningMessage; // お取り扱いに関するご案内
    @SerializedName("warning_message_showed")
    private int mWarningMessageShowed; // お取り扱いに関するご案内の既読状態（0：未読 1：既読）

    @SerializedName("is_new_memocolle")
    private Boolean mIsNewMemocolle; // memo-colle新着

    @SerializedName("privilege_url_lc")
    private String mPrivilegeUrlLc; // lettercolleURL

    @SerializedName("privilege_url_lc_gacha")
    private String mPrivilegeUrlLcGacha; // lettercolleURL(ガチャ)

    @SerializedName("concert_color")
    private String mConcertColor;// 公演色

    @SerializedName("require_vaccination")
    private Integer mRequireVaccination;// 証明書パスの要否

    @SerializedName("title")
    private String mTitle; // タイトル

    @SerializedName("seat_display_type")
    private int mSeatDisplayType = 0; // 座席表示設定

    /**
     * Gson uses this no-argument constructor when one is present, so any key missing from the JSON
     * keeps the empty string, zero or FALSE set here rather than null. The color getters and
     * getZeroSuppressedStartTime call string methods on these values. Only the concert group list
     * is left null.
     */
    public Concert() {
        super(-1, null);
        mCId = "";
        mTourId = "";
        mType = "";
        mStartDate = 0;
        mEndDate = 0;
        mOpTime = "";
        mStTime = "";
        mOfflineStart = 0;
        mOfflineEnd = 0;
        mDetailUrl = "";
        mPlaceName = "";
        mSeatDisplayDate = 0;
        mPrivilegeName = "";
        mPrivilegeUrl = "";
        mImageUrl = "";
        mStampContentId = "";
        mIsNew = 0;
        mPasscode = "";
        mIsConcertDateVisible = 0;
        mIsConcertTimeVisible = 0;
        mIsSeatVisible = 0;
        mIsTourNameVisible = 0;
        mIsUserNameVisible = 0;
        mIsRead = 0;
        mLabelArtist = "";
        mLabelVenue = "";
        mLabelConcertDate = "";
        mLabelOpen = "";
        mLabelStart = "";
        mLabelName = "";
        mLabelSeat = "";
        mLabelColorConcert = "";
        mTextColorConcert = "";
        mLabelColorTicket = "";
        mTextColorTicket = "";
        mTextColorGuidance = "";
        mPrivilegeLabel = "";
        mIsStampedDateVisible = 0;
        mTextColorStamp = "";
        mConfigurationId = 0;
        mIsConcertGroup = 0;
        mConcertGroupId = "";
        mConcertGroupList = null;
        mTextColorGuidance = "";
        mSubTypeFlag = 0;

        mPlaceLat = "";
        mPlaceLng = "";
        mVenuName = "";

        mWarningMessage = "";
        mWarningMessageShowed = 0;
        mIsNewMemocolle = Boolean.FALSE;
        mPrivilegeUrlLc = "";
        mPrivilegeUrlLcGacha = "";
        mConcertColor = "";
        mRequireVaccination = 0;
        mTitle = "";
    }

    /**
     * Rebuilds a concert from stored values in this exact parameter order. Most neighbouring
     * parameters share a type, so a positional swap would still compile. The group list arrives as
     * JSON text.
     */
    public Concert(long id, String cid, String tourId, String type, long startDate, long endDate, String opTime,
                   String stTime, long offlineStart, long offlineEnd, String detailUrl,
                   String palceName, long seatDisplayDate, String privilegeName, String privilegeUrl,
                   String imageUrl, String stampContentId, int isNew, String passcode, int isConcertDateVisible, int isConcertTimeVisible, int isSeatVisible,
                   int isTourNameVisible, int isUserNameVisible, int isRead, String labelArtist, String labelVenue, String labelConcertDate,
                   String labelOpen, String labelStart, String labelName, String labelSeat, String labelColorConcert,
                   String textColorConcert, String labelColorTicket, String textColorTicket, String privilegeLabel,
                   int isStampedDateVisible, String textColorStamp, long configurationId, int isConcertGroup,
                   String concertGroupId, String concertGroupList, String textColorGuidance, int subTypeFlag,
                   int seatDisplayType, String placeLat, String placeLng, String venueName, String warningMessage,
                   int warningMessageShowed, boolean isNewMemocolle, String privilegeUrlLc, String privilegeUrlLcGacha,
                   String concertColor, int requireVaccination, String title)
    {
        super(id, null);
        mCId = cid;
        mTourId = tourId;
        mType = type;
        mStartDate = startDate;
        mEndDate = endDate;
        mOpTime = opTime;
        mStTime = stTime;
        mOfflineStart = offlineStart;
        mOfflineEnd = offlineEnd;
        mDetailUrl = detailUrl;
        mPlaceName = palceName;
        mSeatDisplayDate = seatDisplayDate;
        mPrivilegeName = privilegeName;
        mPrivilegeUrl = privilegeUrl;
        mImageUrl = imageUrl;
        mStampContentId = stampContentId;
        mIsNew = isNew;
        mPasscode = passcode;
        mIsConcertDateVisible = isConcertDateVisible;
        mIsConcertTimeVisible = isConcertTimeVisible;
        mIsSeatVisible = isSeatVisible;
        mIsTourNameVisible = isTourNameVisible;
        mIsUserNameVisible = isUserNameVisible;
        mIsRead = isRead;
        mLabelArtist = labelArtist;
        mLabelVenue = labelVenue;
        mLabelConcertDate = labelConcertDate;
        mLabelOpen = labelOpen;
        mLabelStart = labelStart;
        mLabelName = labelName;
        mLabelSeat = labelSeat;
        mLabelColorConcert = labelColorConcert;
        mTextColorConcert = textColorConcert;
        mLabelColorTicket = labelColorTicket;
        mTextColorTicket = textColorTicket;
        mPrivilegeLabel = privilegeLabel;
        mIsStampedDateVisible = isStampedDateVisible;
        mTextColorStamp = textColorStamp;
        mConfigurationId = configurationId;
        mIsConcertGroup = isConcertGroup;
        mConcertGroupId = concertGroupId;
        // Any flag value other than 1 leaves mConcertGroupList null, and so does any parse
        // failure. Null text also ends here: fromJson returns null for it, and the following call
        // throws into the same catch.
        if(mIsConcertGroup == 1) {
            try {
                Gson gson = new Gson();
                ConcertGroups data = gson.fromJson(concertGroupList, ConcertGroups.class);
                mConcertGroupList = data.getConcertGroupList();
            } catch (Exception ignored) {
                // ignored
            }
        }
        mTextColorGuidance = textColorGuidance;
        mSubTypeFlag = subTypeFlag;
        mSeatDisplayType = seatDisplayType;
        mPlaceLat = placeLat;
        mPlaceLng = placeLng;
        mVenuName = venueName;

        mWarningMessage = warningMessage;
        mWarningMessageShowed = warningMessageShowed;
        mIsNewMemocolle = isNewMemocolle;
        mPrivilegeUrlLc = privilegeUrlLc;
        mPrivilegeUrlLcGacha = privilegeUrlLcGacha;
        mConcertColor = concertColor;
        mRequireVaccination = requireVaccination;
        mTitle = title;
    }

    public String getTourId() {
        return mTourId;
    }

    public String getType() {
        return mType;
    }

    /**
     * Returns epoch seconds. With no ticket, or a ticket without flexible expiration, the
     * concert's own start date is used; otherwise the ticket's validity start replaces it. The
     * same concert can therefore report different dates per ticket, and getEndDate follows the
     * same rule.
     */
    public long getStartDate(Ticket ticket) {
        long defaultValue = mStartDate;
        if (ticket == null) {
            return defaultValue;
        }
        return ticket.isFlexibleExpirationDate() ? ticket.getConcertValidityStartDate() : defaultValue;
    }

    public long getEndDate(Ticket ticket) {
        long defaultValue = mEndDate;
        if (ticket == null) {
            return defaultValue;
        }
        return ticket.isFlexibleExpirationDate() ? ticket.getConcertValidityEndDate() : defaultValue;
    }

    public String getOpTime() {
        return mOpTime;
    }

    public String getStTime() {
        return mStTime;
    }

    /**
     * Offline window in epoch seconds, chosen between concert and ticket the same way as
     * getStartDate. canShowOfflineNow and isInOfflineTerm compare the current time against it.
     */
    public long getOfflineStart(Ticket ticket) {
        long defaultValue = mOfflineStart;
        if (ticket == null) {
            return defaultValue;
        }
        return ticket.isFlexibleExpirationDate() ? ticket.getOfflineValidityStartDate() : defaultValue;
    }

    public long getOfflineEnd(Ticket ticket) {
        long defaultValue = mOfflineEnd;
        if (ticket == null) {
            return defaultValue;
        }
        return ticket.isFlexibleExpirationDate() ? ticket.getOfflineValidityEndDate() : defaultValue;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public long getSeatDisplayDate() {
        return mSeatDisplayDate;
    }

    public String getPrivilegeName() {
        return mPrivilegeName;
    }

    public String getPrivilegeUrl() {
        return mPrivilegeUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getStampContentId() {
        return mStampContentId;
    }

    /**
     * Null or empty gives 0, and text that is not a decimal int also gives 0 through the swallowed
     * NumberFormatException, so "12" yields 12 while "12a" yields 0.
     */
    public int getStampContentIdInt() {
        String id = getStampContentId();
        if (TextUtils.isEmpty(id))
            return 0;
        int s = 0;
        try {
            s = Integer.valueOf(id);
        }
        catch (NumberFormatException ignored) {
            // ignored
        }
        return s;
    }

    /**
     * Flags arrive as ints and only 1 counts as true, so 0, 2 or -1 all read as false.
     */
    public boolean getIsNew() {
        return mIsNew == 1;
    }

    public String getPasscode() {
        return mPasscode;
    }

    public boolean isStamp() {
        return TYPE_STAMP.equals(mType);
    }

    /**
     * Raw flag values. The is...Visible methods further down give the boolean view, true only for
     * 1.
     */
    public int getConcertDateVisible(){
        return mIsConcertDateVisible;
    }

    public int getConcertTimeVisible(){
        return mIsConcertTimeVisible;
    }

    public int getSeatVisible(){
        return mIsSeatVisible;
    }

    public int getTourNameVisible(){
        return mIsTourNameVisible;
    }

    public int getUserNameVisible(){
        return mIsUserNameVisible;
    }

    public boolean getIsRead(){
        return mIsRead == 1;
    }

    /**
     * One-way: nothing in this class clears the read flag again.
     */
    public void setIsRead(){
        mIsRead = 1;
    }

    public String getLabelArtist(){
        return mLabelArtist;

    }

    public String getLabelVenue(){
        return mLabelVenue;

    }

    public String getLabelConcertDate(){
        return mLabelConcertDate;
    }

    public String getLabelOpen(){
        return mLabelOpen;
    }

    public String getLabelStart(){
        return mLabelStart;
    }

    public String getLabelName(){
        return mLabelName;
    }

    public String getLabelSeat(){
        return mLabelSeat;
    }

    public String getLabelColorConcert(){
        return mLabelColorConcert;
    }

    /**
     * Adds a leading # when it is missing and parses with Color.parseColor, so "01a5ac" and
     * "#01a5ac" give the same int. Any format parseColor rejects returns null instead of throwing,
     * and this getter alone also prints the stack trace.
     */
    public Integer getLabelColorConcertInt(){
        try {
            return Color.parseColor(insertColorLiteralPrefix(getLabelColorConcert()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTextColorConcert(){
        return mTextColorConcert;
    }

    /**
     * Same parsing as getLabelColorConcertInt; callers must handle a null result.
     */
    public Integer getTextColorConcertInt(){
        try {
            return Color.parseColor(insertColorLiteralPrefix(getTextColorConcert()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getLabelColorTicket(){
        return mLabelColorTicket;
    }

    public Integer getLabelColorTicketInt(){
        try {
            return Color.parseColor(insertColorLiteralPrefix(getLabelColorTicket()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getTextColorTicket(){
        return mTextColorTicket;
    }

    public Integer getTextColorTicketInt(){
        try {
            return Color.parseColor(insertColorLiteralPrefix(getTextColorTicket()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getTextColorGuidance(){ return mTextColorGuidance; };

    public Integer getTextColorGuidanceInt(){
        try {
            return Color.parseColor(insertColorLiteralPrefix(getTextColorGuidance()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isConcertGroup() {
        return (mIsConcertGroup == 1);
    }

    public String getConcertGroupId() {
        return mConcertGroupId;
    }

    public List<ConcertGroup> getConcertGroupList() {
        return mConcertGroupList;
    }

    /**
     * Builds the wrapper shape the long constructor parses, embedding the list's toString output
     * as is. A null list becomes an empty array, and the text parses back only if that output is
     * valid JSON.
     */
    public String getConcertGroupListJsonString() {
        return "{\"concert_group_list\":" + (mConcertGroupList != null ? mConcertGroupList.toString() : "[]") + "}";
    }

    public String getPrivilegeLabel(){
        return mPrivilegeLabel;
    }

    public long getConfigurationId(){
        return mConfigurationId;
    }

    /**
     * Shared formatter for year, month and day plus a Japanese weekday. The static block pins it
     * to the Japan zone so the printed day does not follow the device's zone.
     */
    private static final SimpleDateFormat CONCERT_DATE_FORMAT = new SimpleDateFormat("yyyy/M/d(E)", Locale.JAPAN);
    
    static {
        CONCERT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * Uses the ticket-aware start and end, so a flexible-expiration ticket prints its own validity
     * range.
     */
    public String getDateString(Ticket ticket) {
        return getDateString(getStartDate(ticket), getEndDate(ticket));
    }

    /**
     * Inputs are epoch seconds. When end is not after start, as for a one-day concert, only the
     * start date is printed; otherwise a wave dash and the end date follow.
     */
    public static String getDateString(long startDate, long endDate) {
        final SimpleDateFormat format = CONCERT_DATE_FORMAT;
        String text = format.format(new Date(startDate * SEC_MILLIS));
        if (endDate > startDate) {
            text += "\u301c" + format.format(new Date(endDate * SEC_MILLIS));
        }
        return text;
    }

    public int getSubTypeFlag() {
        return mSubTypeFlag;
    }
    
    /**
     * Creates a fresh formatter on each call and returns the four-digit year, in the Japan zone,
     * for a seconds value.
     */
    public static String getDateYearString(long date) {
        final Date d = new Date(date * SEC_MILLIS);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.JAPAN);
        format.setTimeZone(TimeZone.getTimeZone("Japan"));
        return format.format(d);
    }
    
    /**
     * Start part of a split range: the marked-up start date, plus a wave dash and a space when end
     * is later than start. A one-day concert gets no dash.
     */
    public static String getStartDateString(long startDate, long endDate) {
        String text = getDateString(startDate);
        if (endDate > startDate) {
            text += "\u301c ";
        }
        return text;
    }

    /**
     * End part of a split range. It is empty when end is not later than start, so pairing it with
     * getStartDateString never prints a single date twice.
     */
    public static String getEndDateString(long startDate, long endDate) {
        String text = "";
        if (endDate > startDate) {
            text = getDateString(endDate);
        }
        return text;
    }

    private static final SimpleDateFormat CONCERT_DATE_FORMAT2_1 = new SimpleDateFormat("M.d", Locale.JAPAN);

    static {
        CONCERT_DATE_FORMAT2_1.setTimeZone(TimeZone.getTimeZone("Japan"));
    }

    /**
     * Formats one seconds value as month.day followed by the weekday wrapped in font and small
     * tags, so the result is markup rather than plain text. The weekday name follows the app
     * language (Japanese, Chinese, otherwise English), while the day itself is computed in the
     * Tokyo zone.
     */
    private static String getDateString(long date) {
        final TimeZone timezone = TimeZone.getTimeZone("Asia/Tokyo");

        final Date d = new Date(date * SEC_MILLIS);
        SimpleDateFormat format;
        if(LanguageUltility.isJa())
            format = new SimpleDateFormat("(E)", Locale.JAPAN);
        else if(LanguageUltility.isZh())
            format = new SimpleDateFormat("(E)", Locale.CHINA);
        else
            format = new SimpleDateFormat("(E)", Locale.ENGLISH);
        format.setTimeZone(timezone);

        // A separate Calendar in the same zone gives the weekday number that picks the color,
        // independent of the language used for the weekday's name.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timezone);

        final String dateString = CONCERT_DATE_FORMAT2_1.format(d);
        final String dayString = format.format(d);

        calendar.setTime(d);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String colorCode;

        // Sunday and Saturday each get their own color code and every other day gets the default.
        // All branches build the same string apart from the code, ending with a trailing space.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                colorCode = "#D0021B";
                return dateString + " <font color=\"" + colorCode + "\"><small>" + dayString + "</small></font> ";
            case Calendar.SATURDAY:
                colorCode = "#005BD1";
                return dateString + " <font color=\"" + colorCode + "\"><small>" + dayString + "</small></font> ";
            default:
                colorCode = "#000000";
                return dateString + " <font color=\"" + colorCode + "\"><small>" + dayString + "</small></font> ";
        }
    }

    /**
     * Sentinels returned by getDayIntervalSinceDate. They are zero or negative, so they cannot
     * clash with its positive days-until-start counts.
     */
    public static int CONCERT_DATE_STATE_TODAY = 0;
    public static int CONCERT_DATE_STATE_WITHIN_PERIOD = -1;
    public static int CONCERT_DATE_STATE_END = -2;

    /**
     * Returns -1 when no seat display date is set and 0 once that date has passed. Otherwise it
     * returns dayBetween2 from the seat display date to the concert start. That count is measured
     * against the start rather than against now, and it is in hours when both fall on the same
     * adjusted day.
     */
    public int getSeatDisplayDateInterval(Ticket ticket) {
        // 座席日付が指定されていない場合
        if(getSeatDisplayDate() <= 0) {
            return -1;
        }

        // 座席表示日を過ぎている場合
        if(getSeatDisplayDate() * 1000 <= System.currentTimeMillis()) {
            return 0;
        }
        return dayBetween2(getSeatDisplayDate() * 1000, getStartDate(ticket) * 1000);

    }
    
    /**
     * True when today lies between the start day and the end day inclusive, judged by the signs of
     * dayBetween. The time of day within those days is dropped by its integer division.
     */
    public boolean isInSession(Ticket ticket) {
        final long nowMillis = System.currentTimeMillis();
        final long start = getStartDate(ticket) * 1000;
        final long end = getEndDate(ticket) * 1000;
        
        final int startCompare = dayBetween(nowMillis, start);
        final int endCompare = dayBetween(nowMillis, end);

        return startCompare <= 0 && endCompare >= 0;
    }

    public String getDayIntervalStringSinceToday(Ticket ticket) {
        return getDayIntervalStringSinceToday(getStartDate(ticket), getEndDate(ticket));
    }

    /**
     * Returns days until start when the start lies ahead, e.g. 3 for three days out. Otherwise it
     * returns -2 once the end has passed, and -1 while a multi-day run is on. That includes the
     * run's first day, where the start difference is 0 and the end one positive. It returns 0 when
     * both differences are equal, as on the day of a one-day concert.
     */
    public int getDayIntervalSinceDate(final Date nowDate, Ticket ticket) {

        final long startDate = getStartDate(ticket);
        final long endDate = getEndDate(ticket);

        final int toStartDate = dayBetween(nowDate.getTime(), startDate * 1000);
        if (toStartDate > 0) {
            return toStartDate;
        }

        // 公演終了後
        final int toEndDate = dayBetween(nowDate.getTime(), endDate * 1000);
        if (toEndDate < 0) {
            return CONCERT_DATE_STATE_END;
        }

        // 公演期間中の場合 
        if (toStartDate != toEndDate) {
            return CONCERT_DATE_STATE_WITHIN_PERIOD;

        } else {
            return CONCERT_DATE_STATE_TODAY;
        }
    }

    /**
     * Same decision order as getDayIntervalSinceDate but against the current time, returning
     * localized text from the application resources. The branches give the formatted day count,
     * then the finished, in-season or today label.
     */
    public static String getDayIntervalStringSinceToday(long startDate, long endDate) {
        final long nowMillis = System.currentTimeMillis();
        final Context context = TicketApplication.getInstance();
        
        final int toStartDate = dayBetween(nowMillis, startDate * 1000);
        if (toStartDate > 0) {
            return String.format(context.getResources().getString(R.string.day_format_interval), toStartDate);
        }
        final int toEndDate = dayBetween(nowMillis, endDate * 1000);
        if (toEndDate < 0) {
            return context.getResources().getString(R.string.day_label_finished);
        } else {
            if (toStartDate != toEndDate) {
                return context.getResources().getString(R.string.day_label_in_season); 
            } else {
                return context.getResources().getString(R.string.day_label_today);
            }
            
        }
    }

    /**
     * Start is inclusive and end exclusive, in seconds. isInOfflineTerm below excludes the start
     * instant as well, so the two differ only at exactly offlineStart.
     */
    public boolean canShowOfflineNow(Ticket ticket) {
        final long now = System.currentTimeMillis() / 1000;
        final long offlineStart = getOfflineStart(ticket);
        final long offlineEnd = getOfflineEnd(ticket);
        return offlineStart <= now && now < offlineEnd;
    }

    /**
     * Null and empty URLs both hide the button through TextUtils.isEmpty.
     */
    public boolean isShowPrivilegeButton() {
        return !TextUtils.isEmpty(mPrivilegeUrl);
    }

    public boolean isTourNameVisible() {
        return mIsTourNameVisible == 1;
    }

    public boolean isConcertDateVisible() {
        return mIsConcertDateVisible == 1;
    }

    public boolean isConcertTimeVisible() {
        return mIsConcertTimeVisible == 1;
    }

    public boolean isUserNameVisible() {
        return mIsUserNameVisible == 1;
    }

    public boolean isSeatVisible() {
        return mIsSeatVisible == 1;
    }

    public int getIsStampedDateVisible() {
        return mIsStampedDateVisible;
    }

    public boolean isStampedDateVisible() {
        return mIsStampedDateVisible == 1;
    }

    public String getTextColorStamp(){
        return mTextColorStamp;
    }

    public Integer getTextColorStampInt(){
        try {
            return Color.parseColor(insertColorLiteralPrefix(mTextColorStamp));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getSeatDisplayType() {
        return mSeatDisplayType;
    }

    /**
     * The concert id is the item key: getTickets queries by it and compareTo uses it as the final
     * tie-break.
     */
    @Override
    public String getItemId() {
        return mCId;
    }

    /**
     * Orders by ticket-aware end date, ascending. On equal end dates a multi-day concert sorts
     * before a one-day one, and two one-day concerts are ordered by padded start time. Any
     * remaining tie is broken by concert id, so the result is 0 only when the ids are equal.
     */
    public int compareTo(final Concert another, final Ticket ticket, final Ticket anotherTicket) {
        final long thisEndDate = getEndDate(ticket);
        final long anotherEndDate = another.getEndDate(anotherTicket);
        if (thisEndDate < anotherEndDate) {
            return -1;
        }
        if (thisEndDate > anotherEndDate) {
            return 1;
        }
        if (isOneDay(ticket) && !another.isOneDay(anotherTicket)) {
            return 1;
        }
        if (!isOneDay(ticket) && another.isOneDay(anotherTicket)) {
            return -1;
        }
        if (isOneDay(ticket)) {
            // Plain string comparison, so padding matters: "9:30" becomes "09:30" and sorts before
            // "10:00", whereas unpadded "9:30" would sort after it.
            final int startTimeCompare = getZeroSuppressedStartTime().compareTo(another.getZeroSuppressedStartTime());
            if (startTimeCompare != 0) {
                return startTimeCompare;
            }
        }
        return getItemId().compareTo(another.getItemId());
    }
    
    /**
     * Checks the offline window against the current time, with both ends exclusive.
     */
    public boolean isInImprintTerm(Ticket ticket) {
        return isInOfflineTerm(System.currentTimeMillis(), ticket);
    }

    /**
     * Takes milliseconds and divides down to seconds before comparing. time must not be null,
     * since it is unboxed for the division.
     */
    public boolean isInOfflineTerm(final Long time, Ticket ticket) {
        final long now = time  / 1000;
        final long offlineStart = getOfflineStart(ticket);
        final long offlineEnd = getOfflineEnd(ticket);
        return offlineStart < now && now < offlineEnd;
    }

    /**
     * dateTimeからdateTimeToまで何日かを返します。
     */
    private static int dayBetween(final long dateTime, final long dateTimeTo) {
        // Both instants go through DateUtil.zeroAdjust before subtracting. Positive results are
        // used as day counts by callers; elsewhere callers look only at the sign or compare two
        // results for equality.
        long date = DateUtil.zeroAdjust(dateTimeTo);
        long dateGet = DateUtil.zeroAdjust(dateTime);
        // Division between longs, so any partial day is truncated before the value reaches the
        // float.
        float daySpan = (date - dateGet)/ DAY_MILLIS;
        if (daySpan < 0) {
            daySpan = daySpan - DAY_MILLIS + 1;
        }
        int result = (int) daySpan;
        return result;
    }

    /**
     * dateTimeからdateTimeToまで何日かを返します。
     * 同日で時刻が異なる場合は時間差を返します。
     */
    private static int dayBetween2(final long dateTime, final long dateTimeTo) {
        long date = DateUtil.zeroAdjust(dateTimeTo);
        long dateGet = DateUtil.zeroAdjust(dateTime);
        float daySpan = (date - dateGet)/ DAY_MILLIS;
        // When the raw instants differ but their adjusted difference is under a full day, the
        // result switches to whole hours between the raw instants, e.g. 5 for five and a half
        // hours later.
        if((dateTime != dateTimeTo) && (daySpan == 0)){
            float hourSpan = (dateTimeTo - dateTime)/TIME_MILLIS;
            return (int) hourSpan;
        }
        if (daySpan < 0) {
            daySpan = daySpan - DAY_MILLIS + 1;
        }
        int result = (int) daySpan;
        return result;
    }

    /**
     * Exact equality of the ticket-aware start and end seconds; a concert whose end is later the
     * same day does not count as one day.
     */
    public boolean isOneDay(Ticket ticket) {
        return getStartDate(ticket) == getEndDate(ticket);
    }

    public boolean isToday(Ticket ticket) {
        long now = System.currentTimeMillis() / SEC_MILLIS;
        long start = getStartDate(ticket);
        long end = getEndDate(ticket);
        // One day minus a second is added to end, so now counts as today from the start instant
        // through end + 86,399 seconds. At end + 86,400 it is false.
        return ((end + 24 * 60 * 60 - 1) >= now) && (now >= start);
    }

    /**
     * Pads four-character times with a leading zero so that lexical order matches time order in
     * compareTo.
     */
    private String getZeroSuppressedStartTime() {
        return (mStTime.length() == 4 ? "0" : "") + mStTime;
    }
    /**
     * Values that already start with # pass through unchanged.
     */
    private String insertColorLiteralPrefix(String color){
        return color.startsWith("#") ? color : "#" + color;
    }

    /**
     * 共有画像ができる公演かの判定
     */
    public boolean canShowUserImage(Context context, Ticket ticket) {
        // The ticket only decides whether the concert has ended. After that the result is true as
        // soon as any stored ticket for this concert has isChecksAppImage set, and an empty list
        // gives false.
        if (getDayIntervalSinceDate(new Date(), ticket) == CONCERT_DATE_STATE_END) {
            return false;
        }
        List<Ticket> tickets = getTickets(context);
        for(Ticket t : tickets) {
            if (t.isChecksAppImage()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 公演に紐づくチケットを取得します
     */
    public List<Ticket> getTickets(Context context) {
        // Japanese app language reads from TicketTable and any other language from
        // TicketInboundTable, both keyed by the concert id.
        if (LanguageUltility.isJa()) {
            TicketTable table = new TicketTable();
            return table.getByCid(context, getItemId());
        } else {
            TicketInboundTable table = new TicketInboundTable();
            return table.getByCid(context, getItemId());
        }
    }

    public String getPlaceLat(){
        return mPlaceLat;
    }
    public String getPlaceLng(){
        return mPlaceLng;
    }

    public String getVenueName() {
        return mVenuName;
    }

    public String getWarningMessage() {
        return mWarningMessage;
    }

    /**
     * Stored as 1 or 0, and getWarningMessageShowed treats only 1 as shown.
     */
    public void setWarningMessageShowed(boolean warningMessageShowed) {
        this.mWarningMessageShowed = warningMessageShowed ? 1 : 0;
    }

    public boolean getWarningMessageShowed() {
        return mWarningMessageShowed == 1;
    }

    /**
     * Reports the boolean as 1 or 0, matching the int form the other flags use.
     */
    public int getIsNewMemocolle() { return mIsNewMemocolle ? 1 : 0; }

    public String getPrivilegeUrlLc() {
        return mPrivilegeUrlLc;
    }

    public String getPrivilegeUrlLcGacha() {
        return mPrivilegeUrlLcGacha;
    }

    public String getConcertColor() { return mConcertColor; }

    /**
     * The Integer is compared with an int literal, so it is unboxed, and only 1 gives true.
     */
    public Boolean getRequireVaccination() {
        return mRequireVaccination == 1;
    }

    public String getTitle() { return mTitle; }
}
