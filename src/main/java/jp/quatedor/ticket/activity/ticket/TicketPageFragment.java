/*
 * Renders one ticket page inside the hosting TicketActivity. That activity owns the ticket,
 * concert and tour lists, and this page reads its entries through getParent() using the position
 * stored in its arguments. onCreateView picks a layout by screen size and, for multi-day concerts,
 * swaps in a two-date term frame. onActivityCreated then looks up the views, wires the click
 * handlers and calls bindData, which puts the page into its distributing, trading-confirm, sent,
 * group-transfer or normal ticket state. Stamping flows from the StampView through
 * mStampedListener into the in-memory ticket, three local tables and the consumed-at text;
 * onCancelStamp reverses the flag. The mirror, re-display and vaccine controls read the
 * visibilities bindData leaves behind, and a parallel set of methods ending in 1 or 2 rebinds the
 * page with fixed Japanese text from the parent's original data.
 */
package jp.quatedor.ticket.activity.ticket;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.vaccine.VaccineLockActivity;
import jp.quatedor.ticket.activity.web.TradeActivity;
import jp.quatedor.ticket.api.trade.ExhibitionApprovalApiResult;
import jp.quatedor.ticket.api.trade.ExhibitionApprovalCancelApiResult;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.file.TicketImageManager;
import jp.quatedor.ticket.loader.ExhibitionApprovalApiLoader;
import jp.quatedor.ticket.loader.ExhibitionApprovalCancelApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.stamp.StampView;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.DateUtil;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Also serves as the passcode listener for PasscodeDialogFragment, so the dialogs opened by the
 * mirror buttons report back through onMirrorPasscodeInput.
 */
public class TicketPageFragment extends Fragment implements PasscodeDialogFragment.MirrorPasscodeListener {

    /**
     * Bundle key shared by the newInstance arguments and onSaveInstanceState, so onCreate reads
     * the position back the same way from either source.
     */
    private static final String ARG_POSITION = "ARG_POSITION";

    /**
     * Index of this page's ticket in the parent's lists. A value of -1 means no position was
     * supplied, and onCreateView, setJapaneseData and resetView then skip fetching data from the
     * parent.
     */
    private int mPosition;

    /**
     * Ticket, concert and tour for this page. They are fetched from the parent in onCreateView and
     * replaced by the parent's original copies in setJapaneseData.
     */
    private Ticket mTicket;

    private Concert mConcert;

    private Tour mTour;

    /**
     * Main ticket area. It performs the stamping, keeps the passcode and contains the
     * deactivate-mirror button.
     */
    private StampView mTicketMainView;

    private View mTicketContentsArea;

    private ImageView mTicketImage;

    private TextView mGuidance;

    private TextView mTitle;

    private TextView mLabelArtist;

    private TextView mArtist;

    private TextView mLabelPlace;

    private TextView mPlace;

    private TextView mLabelDate;

    /**
     * After onCreateView swaps in the term layout, this id resolves to the inserted term frame
     * rather than the single-date one.
     */
    private View mDateFrame;

    private View mDate;

    private TextView mYear;

    private TextView mLabelYear;

    private TextView mMonth;

    private TextView mLabelMonth;

    private TextView mDay;

    private TextView mLabelDay;

    private TextView mDayOfWeek;

    private TextView mLabelDayOfWeek;

    /**
     * The second-date views exist only in the term layout, so findViews fills them only for
     * multi-day concerts and they stay null otherwise.
     */
    private TextView mYear2;

    private TextView mLabelYear2;

    private TextView mMonth2;

    private TextView mLabelMonth2;

    private TextView mDay2;

    private TextView mLabelDay2;

    private TextView mDayOfWeek2;

    private TextView mLabelDateSeparator;


    private TextView mLabelOpen;

    private TextView mOpenTime;

    private TextView mLabelStart;

    private TextView mStartTime;

    private TextView mLabelName;

    private TextView mName;

    /**
     * mName1 and mSeat1 are the targets of the fixed-Japanese binding in showTicket1 and
     * setSeatText1.
     */
    private TextView mName1;

    private TextView mLabelSeat;

    private TextView mSeat;

    private TextView mSeat1;
    
    /**
     * Stamp time row, filled and shown only by trySetConsumedAtText.
     */
    private LinearLayout mConsumedAtLayout;

    private TextView mConsumedAtYear;

    private TextView mConsumedAtMonthDay;

    private TextView mConsumedAtTime;

    /**
     * Day-of-week names indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to
     * 7 for Saturday, so index 0 is an unused empty slot. For example, a Wednesday gives 4 and
     * selects "(Wed)". onCreate replaces these two arrays with Japanese or Chinese names for those
     * languages and keeps English otherwise.
     */
    private String[] JAPANESE_DAY_OF_WEEK = {"", "Sun","Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private String[] JAPANESE_DAY_OF_WEEK_FOR_TERM = {"", "(Sun)","(Mon)", "(Tue)", "(Wed)", "(Thu)", "(Fri)", "(Sat)"};

    /**
     * Always-Japanese variants with the same 1-based indexing, which onCreate leaves untouched.
     * showTicket1 reads the parenthesised one.
     */
    private String[] JAPANESE_DAY_OF_WEEK1 = {"", "日", "月", "火", "水", "木", "金", "土"};

    private String[] JAPANESE_DAY_OF_WEEK_FOR_TERM1 = {"", "(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};

    /**
     * Built once, lazily, in showDistributingArea and then shared by every instance because it is
     * static. Its pattern comes from a string resource and it formats in Tokyo time.
     */
    private static SimpleDateFormat sDistributionPeriodFormat;

    private View mDisabledView;

    private TextView mDisabledMessage;

    private TextView mEmtgLabel;

    private ImageView mUserImageView;

    private View mTradingConfirmView;

    private Button mTradingConfirmApprovalCancelButton;

    private Button mTradingConfirmTradeStatusButton;

    private View mTicketGroupTransferDisabledView;

    private TextView mTicketGroupTransferDisabledMessage;

    private TextView mTicketGroupTransferDisabledMessage1;

    private Button mTicketGroupTransferHomeButton;

    private View mDistributingTicketFrame;

    private TextView mDistributingTicketDescription;

    private TextView mDistributingTicketPeriod;

    private View mFacePictureBase;

    private View mContactCompanion;

    private ImageButton mSendCompanion;

    private ImageButton mActivateMirror;

    private View mAlreadyReceived;

    private ImageButton mDisableMirror;

    private View mEnterReDisplayView;

    private ImageButton mEnterRedisplayButton;

    private ImageButton mCovidVaccinationState;

    /**
     * Size in dp of the last two characters drawn by getSuffixizedText; it is converted to pixels
     * with the display density.
     */
    private static final int SAFIX_SPANNABLE_PIXEL_SIZE = 16;

    // 東京タイムゾーン
    private static final TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * Loader 2 is only destroyed here, in onDestroy. Loaders 4 and 5 are started by
     * loadExhibitionApploval and loadExhibitionApplovalCancel.
     */
    private static final int LOADER_ID_BG_UPDATE = 2;

    private static final int LOADER_ID_EXHIBITION_APPROVAL = 4;

    private static final int LOADER_ID_EXHIBITION_APPROVAL_CANCEL = 5;

    /**
     * Handles the approval request. On completion the progress overlay is hidden before any
     * outcome is shown.
     */
    private final LoaderManager.LoaderCallbacks<ExhibitionApprovalApiResult> mExhibitionApprovalApiLoaderCallbacks = new LoaderManager.LoaderCallbacks<ExhibitionApprovalApiResult>() {
        @Override
        public Loader<ExhibitionApprovalApiResult> onCreateLoader(int id, Bundle args) {
            // Reads mTicket at creation time, so the loader must be restarted only after the
            // ticket has been bound.
            return new ExhibitionApprovalApiLoader(getActivity(), mTicket.getItemId());
        }

        @Override
        public void onLoadFinished(Loader<ExhibitionApprovalApiResult> loader, ExhibitionApprovalApiResult data) {
            getParent().setProgressOverlayVisible(false);

            // A null result is treated as a network failure, and a non-SUCCESS status shows the
            // server's message. Success reloads the home screen contents and closes the ticket
            // screen.
            if (data == null) {
                getParent().showAlert(R.string.alert_message_network_error, null);
            } else if (data.getCodeStatus() != ExhibitionApprovalApiResult.CodeStatus.SUCCESS) {
                getParent().showAlert(data.getMessage(), null);
            } else {
                HomeActivity.startWithContentsReload((AbstractBaseActivity) getActivity());
                getActivity().finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<ExhibitionApprovalApiResult> loader) {

        }
    };

    /**
     * Same flow as the approval callbacks, but for the cancel request under loader id 5.
     */
    private final LoaderManager.LoaderCallbacks<ExhibitionApprovalCancelApiResult> mExhibitionApprovalCancelApiLoaderCallbacks = new LoaderManager.LoaderCallbacks<ExhibitionApprovalCancelApiResult>() {
        @Override
        public Loader<ExhibitionApprovalCancelApiResult> onCreateLoader(int id, Bundle args) {
            return new ExhibitionApprovalCancelApiLoader(getActivity(), mTicket.getItemId());
        }

        @Override
        public void onLoadFinished(Loader<ExhibitionApprovalCancelApiResult> loader, ExhibitionApprovalCancelApiResult data) {
            getParent().setProgressOverlayVisible(false);

            if (data == null) {
                getParent().showAlert(R.string.alert_message_network_error, null);
            } else if (data.getCodeStatus() != ExhibitionApprovalCancelApiResult.CodeStatus.SUCCESS) {
                getParent().showAlert(data.getMessage(), null);
            } else {
                HomeActivity.startWithContentsReload((AbstractBaseActivity) getActivity());
                getActivity().finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<ExhibitionApprovalCancelApiResult> loader) {

        }
    };

    /**
     * Factory that stores the page position in the arguments bundle, where onCreate reads it; the
     * framework keeps these arguments when it recreates the fragment.
     */
    public static TicketPageFragment newInstance(int position) {
        TicketPageFragment frag = new TicketPageFragment();
        Bundle args = new Bundle();
        args.putInt(TicketPageFragment.ARG_POSITION, position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at -1, then prefers the saved state over the arguments, so a restored fragment
        // keeps the position it saved.
        mPosition = -1;
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(ARG_POSITION, -1);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mPosition = args.getInt(ARG_POSITION, -1);
            }
        }
        // Overrides the instance arrays for Japanese and Chinese; any other language keeps the
        // English values from the field initializers.
        if (LanguageUltility.isJa()){
            JAPANESE_DAY_OF_WEEK = new String[] {"", "日", "月", "火", "水", "木", "金", "土"};
            JAPANESE_DAY_OF_WEEK_FOR_TERM = new String[] {"", "(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
        } else if (LanguageUltility.isZh()) {
            JAPANESE_DAY_OF_WEEK = new String[] {"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
            JAPANESE_DAY_OF_WEEK_FOR_TERM = new String[] {"", "（星期日）", "（星期一）", "（星期二）", "（星期三）", "（星期四）", "（星期五）", "（星期六）"};
        }

    }
    /**
     * Refetches the parent's original ticket, concert and tour and rebinds them with bindData1 and
     * the fixed Japanese strings. An exception during the fetch is printed and the earlier fields
     * are kept. The face area and its message are refreshed only after the parent reports the face
     * picture as initialized.
     */
    public void setJapaneseData() {
        if(mPosition > -1) {
            try {
                mTicket = getParent().getOriginalTicket(mPosition);
                mConcert = getParent().getOriginalConcert(mPosition);
                mTour = getParent().getOriginalTour();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bindData1(mTicket);
        if(getParent().isFacePictureInitialized()) {
            syncFacePictureArea2();
            setFacePictureMessage2(getParent().getJaEmtgMessage());
        }
    }
    /**
     * Rebinds the current fields through the resource-based bindData without refetching from the
     * parent. It does nothing when no position was given.
     */
    public void resetView() {
        if (mPosition <= -1 ) {
            return;
        }
        bindData(mTicket);
        if(getParent().isFacePictureInitialized()) {
            syncFacePictureArea();
            setFacePictureMessage(getParent().getEmtgMessage());
        }
    }

    /**
     * Chooses the base layout by screen width and lets the WQHD+/FHD+ check replace it with a
     * third layout. It then loads this page's data and, for multi-day concerts, replaces the
     * single-date frame with a term frame.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // インフレート
        View root;
        // Screens narrower than 360dp get the 320 variant.
        if (SystemInfo.is360dpWidthOrOver(getActivity())) {
            root = inflater.inflate(R.layout.fragment_ticket_page, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_ticket_page_320, container, false);
        }

        // This second inflate discards the root chosen above, so on these displays the width check
        // has no effect on the page layout.
        if (SystemInfo.validateWqhdplusOrFullHdplus(getActivity())) {
            root = inflater.inflate(R.layout.fragment_ticket_page_wqhdplus, container, false);
        }

        // チケットデータを取得
        if (mPosition > -1) {
            // Exceptions while fetching are swallowed, leaving whatever fields were set before.
            try {
                mTicket = getParent().getTicket(mPosition);
                mConcert = getParent().getConcert(mPosition);
                mTour = getParent().getTour();
            } catch (Exception e) {
            }
        }

        // Multi-day concerts need two dates. The term layout is inflated against the same parent,
        // and its frame is inserted at the removed frame's index so the sibling order is kept. The
        // inserted frame carries the include_ticket_page_date_frame id, which findViews then
        // resolves.
        if (!mConcert.isOneDay(mTicket)) {

            View dateFrame = root.findViewById(R.id.include_ticket_page_date_frame);
            ViewGroup viewGroup = (ViewGroup) dateFrame.getParent();
            int dateIndex = viewGroup.indexOfChild(dateFrame);
            viewGroup.removeView(dateFrame);

            View inflated;
            if (SystemInfo.is360dpWidthOrOver(getActivity())) {
                inflated = getActivity().getLayoutInflater().inflate(R.layout.include_ticket_page_date_term, viewGroup, false);
            } else {
                inflated = getActivity().getLayoutInflater().inflate(R.layout.include_ticket_page_date_term_320, viewGroup, false);
            }

            View term = inflated.findViewById(R.id.include_ticket_page_date_frame);
            viewGroup.addView(term, dateIndex);
        }
        // On WQHD+/FHD+ displays, when the parent's isNeedPiaReturnButton() returns true, the main
        // ticket view's top and bottom margins are zeroed while left and right are kept.
        if (SystemInfo.validateWqhdplusOrFullHdplus(getActivity())) {
            if (getParent().isNeedPiaReturnButton()) {
                View ticketPageMain = root.findViewById(R.id.ticket_page_main);
                if (ticketPageMain != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ticketPageMain.getLayoutParams();
                    marginLayoutParams.setMargins(marginLayoutParams.leftMargin, 0, marginLayoutParams.rightMargin, 0);
                    ticketPageMain.setLayoutParams(marginLayoutParams);
                }
            }
        }

        return root;
    }

    /**
     * findViews must run first, because every listener and state change below uses the fields it
     * fills. getView is only available once onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViews();

        // Opens the trade screen with the ticket's CId, order number, item id and auction level.
        mTradingConfirmApprovalCancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
                TradeActivity.start(
                        (AbstractBaseActivity) getActivity(),
                        mTicket.getCId(),
                        mTicket.getOrderNo(),
                        mTicket.getItemId(),
                        mTicket.getAuctionLevel()
                );
          }
        });

        // This button is made visible only for the group transfer owner, in
        // setTicketGroupTransferMode.
        mTicketGroupTransferHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareCancelButtonClick(view);
            }
        });

        // Opens the trade status page through an ACTION_VIEW intent. The URI is assembled from the
        // scheme, authority and path string resources.
        mTradingConfirmTradeStatusButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(getResources().getString(R.string.trade_scheme));
            uriBuilder.encodedAuthority(getResources().getString(R.string.trade_host));
            uriBuilder.appendEncodedPath(getResources().getString(R.string.path_trade_status));
            Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
            startActivity(intent);
          }
        });

        // The three mirror buttons either start the parent's mirror flow or open the passcode
        // dialog for activation or deactivation.
        mSendCompanion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactCompanionOnClick();
            }
        });

        mActivateMirror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateMirrirOnClcik();
            }
        });

        mDisableMirror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactiveMirrorOnClick();
            }
        });

        // With no ticket, the disabled overlay is shown with one of three messages, most ticket
        // decorations are hidden, and the stamp view switches to its none-ticket mode. The vaccine
        // button listener is not attached on this path.
        if (getParent().isNoneTicket()) {
            mDisabledView.setVisibility(View.VISIBLE);
            mTradingConfirmView.setVisibility(View.GONE);
            mDistributingTicketFrame.setVisibility(View.INVISIBLE);
            mEmtgLabel.setVisibility(View.INVISIBLE);
            mLabelYear.setVisibility(View.INVISIBLE);
            mLabelMonth.setVisibility(View.INVISIBLE);
            mLabelDay.setVisibility(View.INVISIBLE);
            mLabelDayOfWeek.setVisibility(View.INVISIBLE);
            mFacePictureBase.setVisibility(View.INVISIBLE);
            if(getParent().isTourApiUnfinished()) {
                mDisabledMessage.setText(R.string.ticket_disabled_for_unfinished);
            } else if (getParent().getFacilityGroupDisplayType() == 1) {
                mDisabledMessage.setText(R.string.ticket_disabled_for_used);
            } else {
                mDisabledMessage.setText(R.string.ticket_disabled_for_unused);
            }
            mTicketMainView.setNoneTicketEnable();
        } else {
            // Normal path: bind the ticket first, then layer the stamp and face picture state on
            // top, each only if the parent has finished initialising it.
            bindData(mTicket);
            if (getParent().isStampInitialized()) {
                activateStamp();
            }
            if (getParent().isFacePictureInitialized()) {
                syncFacePictureArea();
                setFacePictureMessage(getParent().getEmtgMessage());
            }


            // The mirror controls are considered only when bindData left no overlay visible;
            // checkMaskVisible reads the visibilities bindData has just set.
            if(checkMaskVisible() ){
                // Only tickets with auction level 400 look at the mirror status, and each status
                // value shows at most one of the three mirror views.
                boolean isExhibitionTicket = mTicket.getAuctionLevel() == 400;
                if (isExhibitionTicket) {
                    switch (mTicket.getMirrorStatus()) {
                        case 3:
                            mContactCompanion.setVisibility(View.INVISIBLE);
                            mAlreadyReceived.setVisibility(View.INVISIBLE);
                            mDisableMirror.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            mContactCompanion.setVisibility(View.INVISIBLE);
                            mAlreadyReceived.setVisibility(View.VISIBLE);
                            mDisableMirror.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            mContactCompanion.setVisibility(View.VISIBLE);
                            mAlreadyReceived.setVisibility(View.INVISIBLE);
                            mDisableMirror.setVisibility(View.INVISIBLE);
                            break;
                        case 0:
                        default:
                            mContactCompanion.setVisibility(View.INVISIBLE);
                            mAlreadyReceived.setVisibility(View.INVISIBLE);
                            mDisableMirror.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // For any other auction level, all three mirror views are hidden.
                    mContactCompanion.setVisibility(View.INVISIBLE);
                    mAlreadyReceived.setVisibility(View.INVISIBLE);
                    mDisableMirror.setVisibility(View.INVISIBLE);
                }
            }else {
                // When an overlay is shown the mirror views are hidden too. They use INVISIBLE
                // because checkMaskViewVisibke tests for exactly that value.
                mContactCompanion.setVisibility(View.INVISIBLE);
                mAlreadyReceived.setVisibility(View.INVISIBLE);
                mDisableMirror.setVisibility(View.INVISIBLE);
            }



            // The vaccine button is wired only for real tickets. Its handler chooses between the
            // certificate dialog and the lock screen.
            mCovidVaccinationState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVaccineStatusButtonClick();
                }
            });

        }
    }

    /**
     * Called once the face picture condition has been checked: refreshes the face area first, then
     * the stamp state.
     */
    void facePictureConditionDidCheck() {
        syncFacePictureArea();
        activateStamp();
    }

    /**
     * Feeds a manual stamp through the same listener the stamp view calls. Passing true persists
     * the stamp but skips the analytics event, the device-changed reset and the activity's
     * onStamped callback; the stamp view is then re-activated.
     */
    void onManualStamped() {
        mStampedListener.onStamped(true);
        activateStamp();
    }

    /**
     * Loader 4097 is destroyed on every pause, so it never carries over into a resumed page.
     */
    @Override
    public void onPause() {
        super.onPause();
        getLoaderManager().destroyLoader(4097);
    }

    /**
     * Loader 2 is released only when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LOADER_ID_BG_UPDATE);
    }

    /**
     * Saves the position under the argument key, so onCreate restores it the same way from either
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(ARG_POSITION, mPosition);
    }

    //stamp処理--------------------------------
    private StampView.StampedListener mStampedListener = new StampView.StampedListener() {
        // Registered on the stamp view by findViews and also called by onManualStamped. It
        // persists the stamp and refreshes the page.
        @Override
        public void onStamped(boolean isManual) {
            // 消費時刻を生成
            long consumedAt = System.currentTimeMillis(); // 変動しないようにローカル変数に

            // The model is updated before the text refresh because setSeatText reads
            // mTicket.isStamped(); for seat display type 1, that flag decides whether the seat
            // replaces the gate text.
            mTicket.setStamped(true);
            mTicket.setConsumedAt(consumedAt);

            setSeatText(mTicket);
            trySetConsumedAtText(mTicket.isStamped(), consumedAt);

            // ticket tbl
            TicketTable ticketInfo = new TicketTable();
            ticketInfo.updateConsumptionStatus(getActivity(), mTicket);
            // ticket_inboundtbl
            TicketInboundTable ticketInboundInfo = new TicketInboundTable();
            // A failure on the inbound table is printed and ignored, so the stamp table below is
            // still written.
            try {
                ticketInboundInfo.updateConsumptionStatus(getActivity(), mTicket);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // stamp tbl
            UsedTicketInfoTable stampInfo = new UsedTicketInfoTable();
            // Records the item id, this millisecond timestamp, a stamped flag of true and whether
            // the stamp was manual.
            stampInfo.insertOrUpdate(getActivity(), mTicket.getItemId(), consumedAt, true, isManual);

            // Automatic stamps also send an analytics event keyed by the CId, clear the
            // device-changed preference and notify the hosting TicketActivity; manual stamps skip
            // all three.
            if (!isManual) {
                // アナリティクスの送信
                Analytics.sendEvent(
                        getActivity(),
                        Analytics.EventWithLabel.TICKET_STAMP,
                        mTicket.getCId()
                );

                PreferenceHelper.setDeviceChanged(
                        getActivity(),
                        false
                );

                ((TicketActivity) getActivity()).onStamped();
            }

            // Every stamp, manual or not, starts the log upload service with the application
            // context.
            SendLogsApiService.start(
                    getActivity().getApplicationContext(),
                    true
            );

        }
    };

    /**
     * Re-arms the stamp view for the current ticket and concert, then redraws the consumed-at and
     * seat text. The stored consumed-at value is in seconds, hence the factor of 1000: 1700000000
     * becomes 1700000000000 ms. Does nothing until both the ticket and the concert are set.
     */
    public void activateStamp() {
        if (mTicket != null && mConcert != null) {
            mTicketMainView.activateStamp(mTicket, mConcert);
            trySetConsumedAtText(mTicket.isStamped(), mTicket.getConsumedAt()*1000L);
            setSeatText(mTicket);
        }
    }

    /**
     * Reads through to the ticket, so mTicket must already be set.
     */
    boolean isStamped(){
        return mTicket.isStamped();
    }
    /**
     * These read through to the stamp view, so findViews must already have run.
     */
    boolean isStampAvailable() {
        return mTicketMainView.isStampAvailable();
    }

    String getPasscode(){ return mTicketMainView.getPasscode(); }

    /**
     * Decides what the face picture area shows. It changes nothing when the ticket is a trade
     * return or is distributing, so the GONE set by showTicket stays. The stored picture is shown
     * only if it exists and the image type is ORIGINAL. Otherwise a default image is shown, with a
     * label that depends on isApplicantsTicketOnOwnedDevice and
     * isApplicantsTicketOnApplicantsDevice.
     */
    void syncFacePictureArea() {
        if (mTicket != null) {
            if (!mTicket.isTradeReturn() && !mTicket.isDistributing()){
                if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {
                    // 顔写真エリアを表示
                    String facePictureId = mTour.getFacePictureId();
                    Bitmap b;

                    // Both null and empty tour ids are passed on as null.
                    if (TextUtils.isEmpty(facePictureId)) {
                        b = FacePictureManager.get(getActivity(), mTicket, null);
                    } else {
                        b = FacePictureManager.get(getActivity(), mTicket, facePictureId);
                    }

                    Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());

                    if (b != null && imageType == Ticket.ImageType.ORIGINAL) {
                        mUserImageView.setImageBitmap(b);
                        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mEmtgLabel.setVisibility(View.INVISIBLE);
                    } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())){
                        // 申込者チケット && 同行者端末
                        mUserImageView.setImageResource(R.drawable.user_default);
                        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
                        mEmtgLabel.setVisibility(View.VISIBLE);
                    } else {
                        mUserImageView.setImageResource(R.drawable.user_default);
                        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                            // 申込者チケット && 申込者端末
                            mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
                        }
                        mEmtgLabel.setVisibility(View.VISIBLE);
                    }
                    mFacePictureBase.setVisibility(View.VISIBLE);
                } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                    mUserImageView.setImageResource(R.drawable.user_default);
                    mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
                    mEmtgLabel.setVisibility(View.VISIBLE);

                    mFacePictureBase.setVisibility(View.VISIBLE);
                } else {
                    // Tickets that may not show a user image remove the face area from the layout.
                    mFacePictureBase.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same decision tree as syncFacePictureArea, but with fixed Japanese label text, and it is
     * used by setJapaneseData. On the applicant's device, auction level 310 picks the companion
     * label instead of the applicant-check label.
     */
    void syncFacePictureArea2() {
        if (mTicket != null) {
            if (!mTicket.isTradeReturn() && !mTicket.isDistributing()){
                if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {
                    // 顔写真エリアを表示
                    String facePictureId = mTour.getFacePictureId();
                    Bitmap b;

                    if (TextUtils.isEmpty(facePictureId)) {
                        b = FacePictureManager.get(getActivity(), mTicket, null);
                    } else {
                        b = FacePictureManager.get(getActivity(), mTicket, facePictureId);
                    }

                    Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());

                    if (b != null && imageType == Ticket.ImageType.ORIGINAL) {
                        mUserImageView.setImageBitmap(b);
                        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mEmtgLabel.setVisibility(View.INVISIBLE);
                    } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())){
                        // 申込者チケット && 同行者端末
                        mUserImageView.setImageResource(R.drawable.user_default);
                        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mEmtgLabel.setText("同行者様チケット");
                        mEmtgLabel.setVisibility(View.VISIBLE);
                    } else {
                        mUserImageView.setImageResource(R.drawable.user_default);
                        mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                            // 申込者チケット && 申込者端末
                            if (mTicket.getAuctionLevel() == 310){
                                mEmtgLabel.setText("同行者様チケット");
                            } else {
                                mEmtgLabel.setText("ご入場時に申込者確認が必要です");
                            }
                        }
                        mEmtgLabel.setVisibility(View.VISIBLE);
                    }
                    mFacePictureBase.setVisibility(View.VISIBLE);
                } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                    mUserImageView.setImageResource(R.drawable.user_default);
                    mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mEmtgLabel.setText("ご入場時に申込者確認が必要です");
                    mEmtgLabel.setVisibility(View.VISIBLE);

                    mFacePictureBase.setVisibility(View.VISIBLE);
                } else {
                    mFacePictureBase.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Chooses the face label. On the applicant's device without simultaneous entering, auction
     * level 310 selects the applicant label and any other level the owner-check label. On the
     * owned device with simultaneous entering, the applicant label is used. In every other case
     * the parent's message is shown.
     */
    void setFacePictureMessage(String message) {
        if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && !mTicket.isSimultaneousEntering()) {
            if (mTicket.getAuctionLevel() == 310){
                mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
            } else {
                mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
            }
        } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()){
            mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
        } else {
            mEmtgLabel.setText(message);
        }

    }

    /**
     * Fixed-Japanese counterpart used by setJapaneseData. Unlike setFacePictureMessage, it leaves
     * the label unchanged when the message or the ticket is null, and it tests for simultaneous
     * entering on the applicant's device.
     */
    void setFacePictureMessage2(String message) {
        if (message != null && mTicket != null) {
            if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
                mEmtgLabel.setText("ご入場時に申込者確認が必要です");
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
                mEmtgLabel.setText("同行者様チケット");
            } else {
                mEmtgLabel.setText(message);
            }
        }
    }

    /**
     * 対象チケットのスタンプを取り消す
     */
    void onCancelStamp() {
        // スタンプ解除状態をローカルDB(stamp, ticket)へ反映
        long consumedAt = System.currentTimeMillis(); // 変動しないようにローカル変数に

        // Only the stamped flag is cleared; the ticket's consumed-at value is left as it is, and
        // the cancel time goes to the stamp table instead.
        mTicket.setStamped(false);

        // ticket tbl
        TicketTable ticketInfo = new TicketTable();
        TicketInboundTable ticketInboundInfo = new TicketInboundTable();
        ticketInfo.updateConsumptionStatus(getActivity(), mTicket);
        // ticket inbound tbl
        try {
            // Inbound table failures are ignored, so the stamp table is still updated.
            ticketInboundInfo.updateConsumptionStatus(getActivity(), mTicket);
        } catch (Exception ex) {
        }

        // stamp tbl
        UsedTicketInfoTable stampInfo = new UsedTicketInfoTable();
        // A stamped flag of false with the manual flag true records the cancellation at the
        // current time.
        stampInfo.insertOrUpdate(getActivity(), mTicket.getItemId(), consumedAt, false, true);

        // Clears the device-changed preference, just as an automatic stamp does.
        PreferenceHelper.setDeviceChanged(
                getActivity(),
                false
        );

        // Refreshes the stamp view. trySetConsumedAtText hides the stamp time because the ticket
        // is no longer stamped, and for display type 1 setSeatText falls back to the gate or
        // later-display text.
        activateStamp();
    }

    //private --------------------------------
    private void findViews() {
        // Requires getView, so it can only run after onCreateView. It also registers the stamp
        // history image and mStampedListener on the stamp view, which is how stamp events reach
        // this fragment.
        View root = getView();
        mTicketMainView = (StampView)root.findViewById(R.id.ticket_page_main);
        ImageView stampHistoryView = (ImageView)root.findViewById(R.id.ticket_page_stamp_history);
        mTicketMainView.setStampImageSetting(stampHistoryView, null);
        mTicketMainView.setStampedListener(mStampedListener);

        mTicketContentsArea = root.findViewById(R.id.ticket_page_ticket_contents);
        mTicketImage = (ImageView)root.findViewById(R.id.ticket_page_ticketImage);
        mGuidance = (TextView)root.findViewById(R.id.ticket_page_guidance);
        mTitle = (TextView)root.findViewById(R.id.ticket_page_title);
        mLabelArtist = (TextView)root.findViewById(R.id.ticket_page_label_artist);
        mArtist = (TextView)root.findViewById(R.id.ticket_page_artist);
        mLabelPlace = (TextView)root.findViewById(R.id.ticket_page_label_place);
        mPlace = (TextView)root.findViewById(R.id.ticket_page_place);
        mLabelDate = (TextView)root.findViewById(R.id.ticket_page_label_date);
        mDateFrame = root.findViewById(R.id.include_ticket_page_date_frame);
        mDate = root.findViewById(R.id.ticket_page_date);
        mYear = (TextView)root.findViewById(R.id.ticket_page_year);
        mLabelYear = (TextView)root.findViewById(R.id.ticket_page_label_year);
        mMonth = (TextView)root.findViewById(R.id.ticket_page_month);
        mLabelMonth = (TextView)root.findViewById(R.id.ticket_page_label_month);
        mDay = (TextView)root.findViewById(R.id.ticket_page_day);
        mLabelDay = (TextView)root.findViewById(R.id.ticket_page_label_day);
        mDayOfWeek = (TextView)root.findViewById(R.id.ticket_page_dayOfWeek);
        mLabelDayOfWeek = (TextView)root.findViewById(R.id.ticket_page_label_dayOfWeek);
        // The second-date ids exist only in the term layout inserted by onCreateView, so they are
        // looked up only for multi-day concerts.
        if(!mConcert.isOneDay(mTicket)) {
            mYear2 = (TextView)root.findViewById(R.id.ticket_page_year2);
            mLabelYear2 = (TextView)root.findViewById(R.id.ticket_page_label_year2);
            mMonth2 = (TextView)root.findViewById(R.id.ticket_page_month2);
            mLabelMonth2 = (TextView)root.findViewById(R.id.ticket_page_label_month2);
            mDay2 = (TextView)root.findViewById(R.id.ticket_page_day2);
            mLabelDay2 = (TextView)root.findViewById(R.id.ticket_page_label_day2);
            mDayOfWeek2 = (TextView)root.findViewById(R.id.ticket_page_dayOfWeek2);
            mLabelDateSeparator = (TextView)root.findViewById(R.id.ticket_page_label_date_separator);
        }
        mLabelOpen = (TextView)root.findViewById(R.id.ticket_page_label_open);
        mOpenTime = (TextView)root.findViewById(R.id.ticket_page_openTime);
        mLabelStart = (TextView)root.findViewById(R.id.ticket_page_label_start);
        mStartTime = (TextView)root.findViewById(R.id.ticket_page_startTime);
        mLabelName = (TextView)root.findViewById(R.id.ticket_page_label_name);
        mName = (TextView)root.findViewById(R.id.ticket_page_name);
        mName1 = (TextView)root.findViewById(R.id.ticket_page_name1);
        mLabelSeat = (TextView)root.findViewById(R.id.ticket_page_label_seat);
        mSeat = (TextView)root.findViewById(R.id.ticket_page_seat);
        mSeat1 = (TextView)root.findViewById(R.id.ticket_page_seat1);
        mConsumedAtLayout = (LinearLayout) root.findViewById(R.id.ticket_consumed_at_layout);
        mConsumedAtYear = (TextView) root.findViewById(R.id.ticket_consumed_at_year);
        mConsumedAtMonthDay = (TextView) root.findViewById(R.id.ticket_consumed_at_month_day);
        mConsumedAtTime = (TextView) root.findViewById(R.id.ticket_consumed_at_time);
        mDistributingTicketFrame = root.findViewById(R.id.view_distributing_ticket);
        // The distributing, disabled, transfer, contact and redisplay children are searched inside
        // their containers. Each container id therefore has to be found in the inflated layout, or
        // these lookups throw.
        mDistributingTicketDescription = (TextView) mDistributingTicketFrame.findViewById(R.id.distributing_ticket_description);
        mDistributingTicketPeriod = (TextView) mDistributingTicketFrame.findViewById(R.id.distributing_ticket_period);
        mFacePictureBase = root.findViewById(R.id.ticket_face_base);
        mDisabledView = root.findViewById(R.id.ticket_disabled);
        mDisabledMessage = (TextView)mDisabledView.findViewById(R.id.ticket_disabled_message);
        mEmtgLabel = (TextView)root.findViewById(R.id.ticket_emtg_label);
        mUserImageView = (ImageView)root.findViewById(R.id.ticket_user_image);
        mTradingConfirmView = root.findViewById(R.id.ticket_trading_confirm);
        mTradingConfirmApprovalCancelButton = (Button)root.findViewById(R.id.ticket_trading_confirm_approval_cancel_button);
        mTradingConfirmTradeStatusButton = (Button)root.findViewById(R.id.ticket_trading_confirm_trade_status_button);
        mTicketGroupTransferDisabledView = root.findViewById(R.id.ticket_group_transfer_disabled);
        mTicketGroupTransferDisabledMessage = (TextView)mTicketGroupTransferDisabledView.findViewById(R.id.ticket_group_transfer_disabled_message);
        mTicketGroupTransferDisabledMessage1 = (TextView)mTicketGroupTransferDisabledView.findViewById(R.id.ticket_group_transfer_disabled_message1);
        mTicketGroupTransferHomeButton = (Button)root.findViewById(R.id.ticket_group_transfer_home_button);
        mContactCompanion = root.findViewById(R.id.contact_companion);
        mSendCompanion = (ImageButton)mContactCompanion.findViewById(R.id.send_companion);
        mActivateMirror = (ImageButton)mContactCompanion.findViewById(R.id.activate_mirror);
        mAlreadyReceived = root.findViewById(R.id.already_recieved);
        // The deactivate-mirror button is found inside the stamp view rather than inside the
        // contact container.
        mDisableMirror = (ImageButton)mTicketMainView.findViewById(R.id.deactive_mirror);
        mEnterReDisplayView = root.findViewById(R.id.enter_redisplay);
        mEnterRedisplayButton = (ImageButton) mEnterReDisplayView.findViewById(R.id.btn_enter_redisplay);

        //コンポーネントのタップ処理
        mEnterRedisplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().enterReDisplay();
            }
        });
        mCovidVaccinationState = (ImageButton)root.findViewById(R.id.vaccine_status);
    }

    /**
     * Resets every overlay, then picks one state in priority order. A distributing ticket is
     * hidden behind the distributing panel, and a PREPARATION or DOING trade shows the confirm
     * view. Otherwise the ticket is drawn, with the disabled overlay added for a sent ticket or
     * the transfer overlay for a group transfer. A null ticket leaves the views untouched.
     */
    private void bindData(Ticket ticket) {
        if (ticket != null) {
            mDisabledView.setVisibility(View.GONE);
            mTradingConfirmView.setVisibility(View.GONE);
            mTicketGroupTransferDisabledView.setVisibility(View.GONE);
            hideDistributingArea();

            if (ticket.isDistributing()) {
                hideTicket();
                showDistributingArea(ticket);
            } else if (ticket.getTradingState() == Ticket.TradingState.PREPARATION || ticket.getTradingState() == Ticket.TradingState.DOING) {
                setTradingConfirmMode();
            } else {
                showTicket(ticket);
                if (ticket.isSentTicket()) {
                    setDisableMode();
                } else if (ticket.isTicketGroupTransferring()) {
                    setTicketGroupTransferMode();
                }
            }

            // The trade status button stays hidden in every state.
            mTradingConfirmTradeStatusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same as bindData, except that only the DOING trade state opens the confirm view and the
     * ticket is drawn by the fixed-Japanese showTicket1.
     */
    private void bindData1(Ticket ticket) {
        if (ticket != null) {
            mDisabledView.setVisibility(View.GONE);
            mTradingConfirmView.setVisibility(View.GONE);
            mTicketGroupTransferDisabledView.setVisibility(View.GONE);
            hideDistributingArea();

            if (ticket.isDistributing()) {
                hideTicket();
                showDistributingArea(ticket);
            } else if (ticket.getTradingState() == Ticket.TradingState.DOING) {
                setTradingConfirmMode();
            } else {
                showTicket1(ticket);
                if (ticket.isSentTicket()) {
                    setDisableMode();
                } else if (ticket.isTicketGroupTransferring()) {
                    setTicketGroupTransferMode();
                }
            }

            mTradingConfirmTradeStatusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lays the disabled overlay over the drawn ticket; checkMaskVisible then returns false.
     */
    private void setDisableMode() {
        mDisabledView.setVisibility(View.VISIBLE);
        mTradingConfirmView.setVisibility(View.GONE);
    }

    /**
     * Hides the stamp view while keeping its space, and hides the approval-cancel button on the
     * applicant's own device.
     */
    private void setTradingConfirmMode() {
        mDisabledView.setVisibility(View.GONE);
        mTicketMainView.setVisibility(View.INVISIBLE);
        mTradingConfirmView.setVisibility(View.VISIBLE);

        if (mTicket.isApplicantsTicketOnApplicantsDevice(getContext())) {
            mTradingConfirmApprovalCancelButton.setVisibility(View.INVISIBLE);
        } else {
            mTradingConfirmApprovalCancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The owner gets the owner messages and the home button, whose click runs
     * onShareCancelButtonClick; everyone else gets the general messages without the button.
     */
    private void setTicketGroupTransferMode() {
        mTicketGroupTransferDisabledView.setVisibility(View.VISIBLE);
        mTradingConfirmView.setVisibility(View.GONE);

        if (mTicket.isTicketGroupTransferOwner()) {
            mTicketGroupTransferDisabledMessage.setText(
                    getResources().getString(R.string.ticket_group_transferring_title_owner)
            );
            mTicketGroupTransferDisabledMessage1.setText(
                    getResources().getString(R.string.ticket_group_transferring_sub_title_owner)
            );
            mTicketGroupTransferHomeButton.setVisibility(View.VISIBLE);
        } else {
            mTicketGroupTransferDisabledMessage.setText(
                    getResources().getString(R.string.ticket_group_transferring_title)
            );
            mTicketGroupTransferDisabledMessage1.setText(
                    getResources().getString(R.string.ticket_group_transferring_sub_title)
            );
            mTicketGroupTransferHomeButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null text or color means the concert supplied none, so the layout's default is kept.
     */
    private void trySetText(TextView view, CharSequence text) {
        if (text == null) {
            return;
        }

        view.setText(text);
    }

    private void trySetTextColor(TextView view, Integer color) {
        if (color == null) {
            return;
        }

        view.setTextColor(color);
    }

    /**
     * Draws the normal ticket from resource strings: concert labels and colors, background image,
     * title, artist, place, guidance, dates, times, name and seat. It then resets the face area
     * and the date unit labels and updates the vaccine icon.
     */
    private void showTicket(Ticket ticket) {
        Concert concert = mConcert;

        trySetText(mLabelArtist, concert.getLabelArtist());
        trySetText(mLabelPlace, concert.getLabelVenue());
        trySetText(mLabelDate, concert.getLabelConcertDate());
        trySetText(mLabelOpen, concert.getLabelOpen());
        trySetText(mLabelStart, concert.getLabelStart());
        trySetText(mLabelName, concert.getLabelName());
        trySetText(mLabelSeat, concert.getLabelSeat());

        trySetTextColor(mLabelArtist, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelPlace, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelDate, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelYear, concert.getTextColorConcertInt());
        trySetTextColor(mLabelMonth, concert.getTextColorConcertInt());
        trySetTextColor(mLabelDay, concert.getTextColorConcertInt());
        trySetTextColor(mLabelDayOfWeek, concert.getTextColorConcertInt());
        trySetTextColor(mLabelDate, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelOpen, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelStart, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelName, concert.getLabelColorTicketInt());
        trySetTextColor(mLabelSeat, concert.getLabelColorTicketInt());
        trySetTextColor(mGuidance, concert.getTextColorGuidanceInt());
        trySetTextColor(mTitle, concert.getTextColorConcertInt());
        trySetTextColor(mArtist, concert.getTextColorConcertInt());
        trySetTextColor(mPlace, concert.getTextColorConcertInt());
        trySetTextColor(mYear, concert.getTextColorConcertInt());
        trySetTextColor(mMonth, concert.getTextColorConcertInt());
        trySetTextColor(mDay, concert.getTextColorConcertInt());
        trySetTextColor(mDayOfWeek, concert.getTextColorConcertInt());

        // The second-date views are non-null here because findViews looked them up under the same
        // condition.
        if (!mConcert.isOneDay(mTicket)) {
            trySetTextColor(mLabelYear2, mConcert.getTextColorConcertInt());
            trySetTextColor(mYear2, mConcert.getTextColorConcertInt());
            trySetTextColor(mLabelMonth2, mConcert.getTextColorConcertInt());
            trySetTextColor(mMonth2, mConcert.getTextColorConcertInt());
            trySetTextColor(mLabelDay2, mConcert.getTextColorConcertInt());
            trySetTextColor(mDay2, mConcert.getTextColorConcertInt());
            trySetTextColor(mDayOfWeek2, mConcert.getTextColorConcertInt());
            trySetTextColor(mLabelDateSeparator, mConcert.getTextColorConcertInt());
        }

        trySetTextColor(mOpenTime, concert.getTextColorConcertInt());
        trySetTextColor(mStartTime, concert.getTextColorConcertInt());
        trySetTextColor(mName, concert.getTextColorTicketInt());
        // findViewById returns null for ids missing from the inflated layout, so mName1 and mSeat1
        // are checked before use.
        if (mName1!=null) {
            trySetTextColor(mName1, concert.getTextColorTicketInt());
        }
        trySetTextColor(mSeat, concert.getTextColorTicketInt());
        if (mSeat1!=null) {
            trySetTextColor(mSeat1, concert.getTextColorTicketInt());
        }
        trySetTextColor(mConsumedAtYear, concert.getTextColorStampInt());
        trySetTextColor(mConsumedAtMonthDay, concert.getTextColorStampInt());
        trySetTextColor(mConsumedAtTime, concert.getTextColorStampInt());

        mTicketContentsArea.setVisibility(View.VISIBLE);
        mTicketImage.setVisibility(View.VISIBLE);

        // A stored ticket image becomes the background; without one, the bundled ticket drawable
        // is set as the image instead.
        Bitmap b = TicketImageManager.get(getActivity(), mTicket);
        if (b != null) {
            mTicketImage.setBackground(new BitmapDrawable(getResources(), b));
        } else {
            mTicketImage.setImageDrawable(getResources().getDrawable(jp.quatedor.ticket.R.drawable.ticket));
        }
        mTicketImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // 公演名
        if (concert.isTourNameVisible()) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mTour.getTitle());
        } else {
            mTitle.setVisibility(View.INVISIBLE);
        }

        // アーティスト名
        mArtist.setText(mTour.getArtistName());

        // 場所 + 座席種類
        if (ticket.isDifferentSeatType()) {
            // With a different seat type, the concert title and the seat type are joined by a
            // space; a title "Hall A" with type "S" gives "Hall A S".
            mPlace.setText(String.format("%s %s", concert.getTitle(), ticket.getSeatType()));
        } else {
            mPlace.setText(concert.getPlaceName());
        }



        // 注意事項紹介
        mGuidance.setText(ticket.getGuidance());

        // 公演日
        if (concert.isConcertDateVisible()) {
            // A flexible-expiration ticket with a zero start date has no date to show.
            if ( ticket.isFlexibleExpirationDate() && concert.getStartDate(ticket) == 0L ) {
                mDate.setVisibility(View.INVISIBLE);
            } else if ( concert.isOneDay(ticket) ) {
                // "yyyy年 MM月 dd日 (EE)"

                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeZone(TIME_ZONE_TOKYO);
                // Start and end dates are stored in seconds. Calendar.MONTH is 0-based, so a month
                // index of 2 is shown as "03" through the two-digit formatter, while DAY_OF_WEEK
                // indexes the 1-based name array.
                startCalendar.setTimeInMillis(concert.getStartDate(ticket) * 1000L);

                NumberFormat formatter = new DecimalFormat("00");

                mYear.setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
                mMonth.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.MONTH) + 1)));
                mDay.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.DATE))));
                mDayOfWeek.setText(JAPANESE_DAY_OF_WEEK_FOR_TERM[startCalendar.get(Calendar.DAY_OF_WEEK)]);

                mDate.setVisibility(View.VISIBLE);
            } else {
                // startDateの書式: "yyyy/MM/dd (EE)"
                // endDateの書式:   "yyyy/MM/dd (EE)"

                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeZone(TIME_ZONE_TOKYO);
                startCalendar.setTimeInMillis(concert.getStartDate(ticket) * 1000L);

                NumberFormat formatter = new DecimalFormat("00");

                mYear.setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
                mMonth.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.MONTH) + 1)));
                mDay.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.DATE))));
                mDayOfWeek.setText(JAPANESE_DAY_OF_WEEK_FOR_TERM[startCalendar.get(Calendar.DAY_OF_WEEK)]);

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeZone(TIME_ZONE_TOKYO);
                // The end date fills the second-date views that only the term layout provides.
                endCalendar.setTimeInMillis(concert.getEndDate(ticket) * 1000L);

                mYear2.setText(String.valueOf(endCalendar.get(Calendar.YEAR)));
                mMonth2.setText(String.valueOf(formatter.format(endCalendar.get(Calendar.MONTH) + 1)));
                mDay2.setText(String.valueOf(formatter.format(endCalendar.get(Calendar.DATE))));
                mDayOfWeek2.setText(JAPANESE_DAY_OF_WEEK_FOR_TERM[endCalendar.get(Calendar.DAY_OF_WEEK)]);

                mDate.setVisibility(View.VISIBLE);
            }
        } else {
            mDate.setVisibility(View.INVISIBLE);
        }

        // The same zero-start rule also hides the open and start times.
        if (ticket.isFlexibleExpirationDate() && concert.getStartDate(ticket) == 0L ) {
            mOpenTime.setVisibility(View.INVISIBLE);
            mStartTime.setVisibility(View.INVISIBLE);
        } else {
            // 開演時間と開場時間の表示状況
            if (concert.isConcertTimeVisible()) {
                mOpenTime.setText(concert.getOpTime());
                mStartTime.setText(concert.getStTime());
                mOpenTime.setVisibility(View.VISIBLE);
                mStartTime.setVisibility(View.VISIBLE);
            } else {
                mOpenTime.setVisibility(View.INVISIBLE);
                mStartTime.setVisibility(View.INVISIBLE);
            }
        }

        // 名前の表示状況
        if (concert.isUserNameVisible() && !ticket.getUserName().equals("")) {
            // The name goes through getSuffixizedText, so the last two characters of the formatted
            // string are drawn at 16dp.
            mName.setText(getSuffixizedText(getResources().getString(R.string.name_prefix), ticket.getUserName()));
            mName.setVisibility(View.VISIBLE);
        } else {
            mName.setVisibility(View.INVISIBLE);
        }

        if (mName1 !=null) {
            mName1.setVisibility(View.GONE);
        }

        // 座席の表示状況
        if (concert.isSeatVisible()) {

            // An interval of 0 with a seat string shows the seat, and a positive interval shows
            // when the seat will be revealed, formatted with the Japan locale from the display
            // date in seconds. Any other case shows the later-display message. isBlankSeat holds
            // true when the seat string has text.
            int dateInterval = mConcert.getSeatDisplayDateInterval(ticket);
            String seat = ticket.getSeat();
            boolean isBlankSeat = !TextUtils.isEmpty(seat);

            if (dateInterval == 0 && isBlankSeat) {
                // 座席表示期間
                mSeat.setText(seat);
            } else if ( dateInterval > 0 ) {
                Date date = new Date(mConcert.getSeatDisplayDate() * 1000L);
                String dateFormat = getResources().getString(R.string.seating_info_date_format);
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.JAPAN);
                String dateString = format.format(date);

                String scheduledYear = String.format("%d", date.getYear());
                String scheduledMonth = String.format("%d", date.getMonth());
                String scheduledDay = String.format("%d", date.getDay());
                String scheduledHour = String.format("%d", date.getHours());
                String scheduledMinutes = String.format("%d", date.getMinutes());

                mSeat.setText(String.format(
                        getResources().getString(R.string.number_of_days_show_seating_info2),
                        dateString
                ));
            } else {
                // 座席表示は後日
                mSeat.setText(getResources().getString(R.string.seating_info_display_later));
            }
            mSeat.setVisibility(View.VISIBLE);
        } else {
            // 座席事態を表示しない
            mSeat.setVisibility(View.INVISIBLE);
        }


        if (mSeat1!=null) {
            mSeat1.setVisibility(View.GONE);
        }

        // setSeatText runs afterwards and recomputes mSeat's text and visibility, including the
        // gate rule for display type 1, so its result is what remains.
        setSeatText(ticket);

        // The face area starts hidden; syncFacePictureArea shows it again when it applies.
        mFacePictureBase.setVisibility(View.GONE);
        mLabelDay.setText(getResources().getString(R.string.ticket_page_label_day));
        mLabelMonth.setText(getResources().getString(R.string.ticket_page_label_month));
        mLabelYear.setText(getResources().getString(R.string.ticket_page_label_year));

        if (mLabelDay2!=null) {
            mLabelDay2.setText(getResources().getString(R.string.ticket_page_label_day));
        }
        if (mLabelMonth2!=null) {
            mLabelMonth2.setText(getResources().getString(R.string.ticket_page_label_month));
        }
        if (mLabelYear2!=null) {
            mLabelYear2.setText(getResources().getString(R.string.ticket_page_label_year));
        }

        setVaccineIconVisible(mTicket);

    }
    /**
     * Fixed-Japanese variant of showTicket, used by bindData1. It uses the same colors and image
     * but null-guards the text fields and wraps the date blocks in try. The name and seat go to
     * mName1 and mSeat1 with hardcoded Japanese text, and the date units become Japanese.
     */
    private void showTicket1(Ticket ticket) {
        Concert concert = mConcert;

        trySetText(mLabelArtist, concert.getLabelArtist());
        trySetText(mLabelPlace, concert.getLabelVenue());
        trySetText(mLabelDate, concert.getLabelConcertDate());
        trySetText(mLabelOpen, concert.getLabelOpen());
        trySetText(mLabelStart, concert.getLabelStart());
        trySetText(mLabelName, concert.getLabelName());
        trySetText(mLabelSeat, concert.getLabelSeat());

        trySetTextColor(mLabelArtist, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelPlace, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelDate, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelYear, concert.getTextColorConcertInt());
        trySetTextColor(mLabelMonth, concert.getTextColorConcertInt());
        trySetTextColor(mLabelDay, concert.getTextColorConcertInt());
        trySetTextColor(mLabelDayOfWeek, concert.getTextColorConcertInt());
        trySetTextColor(mLabelDate, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelOpen, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelStart, concert.getLabelColorConcertInt());
        trySetTextColor(mLabelName, concert.getLabelColorTicketInt());
        trySetTextColor(mLabelSeat, concert.getLabelColorTicketInt());
        trySetTextColor(mGuidance, concert.getTextColorGuidanceInt());
        trySetTextColor(mTitle, concert.getTextColorConcertInt());
        trySetTextColor(mArtist, concert.getTextColorConcertInt());
        trySetTextColor(mPlace, concert.getTextColorConcertInt());
        trySetTextColor(mYear, concert.getTextColorConcertInt());
        trySetTextColor(mMonth, concert.getTextColorConcertInt());
        trySetTextColor(mDay, concert.getTextColorConcertInt());
        trySetTextColor(mDayOfWeek, concert.getTextColorConcertInt());

        if (!mConcert.isOneDay(mTicket)) {
            trySetTextColor(mLabelYear2, mConcert.getTextColorConcertInt());
            trySetTextColor(mYear2, mConcert.getTextColorConcertInt());
            trySetTextColor(mLabelMonth2, mConcert.getTextColorConcertInt());
            trySetTextColor(mMonth2, mConcert.getTextColorConcertInt());
            trySetTextColor(mLabelDay2, mConcert.getTextColorConcertInt());
            trySetTextColor(mDay2, mConcert.getTextColorConcertInt());
            trySetTextColor(mDayOfWeek2, mConcert.getTextColorConcertInt());
            trySetTextColor(mLabelDateSeparator, mConcert.getTextColorConcertInt());
        }

        trySetTextColor(mOpenTime, concert.getTextColorConcertInt());
        trySetTextColor(mStartTime, concert.getTextColorConcertInt());
        trySetTextColor(mName, concert.getTextColorTicketInt());
        if (mName1!=null) {
            trySetTextColor(mName1, concert.getTextColorTicketInt());
        }
        trySetTextColor(mSeat, concert.getTextColorTicketInt());
        if (mSeat1!=null) {
            trySetTextColor(mSeat1, concert.getTextColorTicketInt());
        }
        trySetTextColor(mConsumedAtYear, concert.getTextColorStampInt());
        trySetTextColor(mConsumedAtMonthDay, concert.getTextColorStampInt());
        trySetTextColor(mConsumedAtTime, concert.getTextColorStampInt());

        mTicketContentsArea.setVisibility(View.VISIBLE);
        mTicketImage.setVisibility(View.VISIBLE);

        Bitmap b = TicketImageManager.get(getActivity(), mTicket);
        if (b != null) {
            mTicketImage.setBackground(new BitmapDrawable(getResources(), b));
        } else {
            mTicketImage.setImageDrawable(getResources().getDrawable(jp.quatedor.ticket.R.drawable.ticket));
        }
        mTicketImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // 公演名
        if (concert.isTourNameVisible() && mTour.getTitle() != null) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mTour.getTitle());
        } else {
            mTitle.setVisibility(View.INVISIBLE);
        }

        // アーティスト名
        if (mTour.getArtistName() != null && mArtist != null) {
            mArtist.setText(mTour.getArtistName());
        }

        // 場所
        if (mPlace != null && concert.getPlaceName() != null) {
            mPlace.setText(concert.getPlaceName());
        }

        // 注意事項紹介
        if (mGuidance != null && ticket.getGuidance() != null){
            mGuidance.setText(ticket.getGuidance());
        }

        // 公演日
        if (concert.isConcertDateVisible()) {
            if ( ticket.isFlexibleExpirationDate() && concert.getStartDate(ticket) == 0L ) {
                mDate.setVisibility(View.INVISIBLE);
            } else if ( concert.isOneDay(ticket) ) {
                // Any exception while filling the date leaves the earlier text and visibility in
                // place.
                try {
                    // "yyyy年 MM月 dd日 (EE)"

                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeZone(TIME_ZONE_TOKYO);
                    startCalendar.setTimeInMillis(1000L * concert.getStartDate(ticket));

                    NumberFormat formatter = new DecimalFormat("00");

                    mYear.setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
                    mMonth.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.MONTH) + 1)));
                    mDay.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.DATE))));
                    mDayOfWeek.setText(JAPANESE_DAY_OF_WEEK_FOR_TERM1[startCalendar.get(Calendar.DAY_OF_WEEK)]);

                    mDate.setVisibility(View.VISIBLE);
                } catch (Exception ex) {

                }
            } else {
                try {
                    // startDateの書式: "yyyy/MM/dd (EE)"
                    // endDateの書式:   "yyyy/MM/dd (EE)"

                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeZone(TIME_ZONE_TOKYO);
                    startCalendar.setTimeInMillis(concert.getStartDate(ticket) * 1000L);

                    NumberFormat formatter = new DecimalFormat("00");

                    mYear.setText(String.valueOf(startCalendar.get(Calendar.YEAR)));
                    mMonth.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.MONTH) + 1)));
                    mDay.setText(String.valueOf(formatter.format(startCalendar.get(Calendar.DATE))));
                    mDayOfWeek.setText(JAPANESE_DAY_OF_WEEK_FOR_TERM1[startCalendar.get(Calendar.DAY_OF_WEEK)]);

                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTimeZone(TIME_ZONE_TOKYO);
                    endCalendar.setTimeInMillis(concert.getEndDate(ticket) * 1000L);

                    mYear2.setText(String.valueOf(endCalendar.get(Calendar.YEAR)));
                    mMonth2.setText(String.valueOf(formatter.format(endCalendar.get(Calendar.MONTH) + 1)));
                    mDay2.setText(String.valueOf(formatter.format(endCalendar.get(Calendar.DATE))));
                    mDayOfWeek2.setText(JAPANESE_DAY_OF_WEEK_FOR_TERM1[endCalendar.get(Calendar.DAY_OF_WEEK)]);

                    mDate.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }
        } else {
            mDate.setVisibility(View.INVISIBLE);
        }

        if (ticket.isFlexibleExpirationDate() && concert.getStartDate(ticket) == 0L ) {
            mOpenTime.setVisibility(View.INVISIBLE);
            mStartTime.setVisibility(View.INVISIBLE);
        } else {
            // 開演時間と開場時間の表示状況
            if (concert.isConcertTimeVisible()) {
                mOpenTime.setText(concert.getOpTime());
                mStartTime.setText(concert.getStTime());
                mOpenTime.setVisibility(View.VISIBLE);
                mStartTime.setVisibility(View.VISIBLE);
            } else {
                mOpenTime.setVisibility(View.INVISIBLE);
                mStartTime.setVisibility(View.INVISIBLE);
            }
        }

        // 名前の表示状況
        if (concert.isUserNameVisible() && !ticket.getUserName().equals("")) {
            // When the name is shown, mName is removed and mName1 shows it with the 様 suffix. When
            // it is not shown, both views keep their earlier visibility.
            mName.setVisibility(View.GONE);
            if (mName1 != null) {
                mName1.setText(getSuffixizedText("%1$s 様", ticket.getUserName()));
                mName1.setVisibility(View.VISIBLE);
            }
        }

        // 座席の表示状況
        if (concert.isSeatVisible()) {

            int dateInterval = mConcert.getSeatDisplayDateInterval(ticket);
            String seat = ticket.getSeat();
            boolean isBlankSeat = !TextUtils.isEmpty(seat);

            if (dateInterval == 0 && isBlankSeat) {
                // 座席表示期間
                if (mSeat1 != null) mSeat1.setText(seat);
            } else if ( dateInterval > 0 ) {
                // With an interval of 3 and a reveal time of 18:05, this produces "座席情報は公演3日前
                // 18時5分に表示予定です。"; the minutes are not zero-padded.
                if (mSeat1 != null) {
                    Calendar calendar = DateUtil.getCalendarWithUnixTimeStamp(mConcert.getSeatDisplayDate());
                    long hour = calendar.get(Calendar.HOUR_OF_DAY);
                    long min = calendar.get(Calendar.MINUTE);
                    mSeat1.setText(String.format("座席情報は公演%1$d日前 %2$d時%3$d分に表示予定です。", dateInterval, hour, min));
                }
            } else {
                // 座席表示は後日
                if (mSeat1 != null) mSeat1.setText("座席情報は後日表示されます");
            }
            // Whenever seats are visible, mSeat is removed, leaving mSeat1 as the only seat text.
            mSeat.setVisibility(View.GONE);
            if (mSeat1!=null) mSeat1.setVisibility(View.VISIBLE);
        } else {
            // 座席事態を表示しない
            if (mSeat1!=null){
                mSeat1.setVisibility(View.INVISIBLE);
            }
        }

        // setSeatText1 then recomputes the same text and adds the gate rule for display type 1.
        setSeatText1(ticket);
        mFacePictureBase.setVisibility(View.GONE);

        mLabelDay.setText("日");
        mLabelMonth.setText("月");
        mLabelYear.setText("年");
        if (mLabelDay2!=null) {
            mLabelDay2.setText("日");
        }
        if (mLabelMonth2!=null) {
            mLabelMonth2.setText("月");
        }
        if (mLabelYear2!=null) {
            mLabelYear2.setText("年");
        }

        setVaccineIconVisible(mTicket);

    }

    /**
     * Writes the seat line for the current stamp state. Display type 1 hides the seat until the
     * ticket is stamped, showing the gate through a format resource or, with no gate, the
     * later-display message. Other types use the display-date interval rule. Called from
     * showTicket, the stamp listener and activateStamp, so stamping switches the line to the seat.
     */
    private void setSeatText(Ticket ticket) {
        if (mConcert.isSeatVisible()) {
            String seat = ticket.getSeat();
            String gate = ticket.getGate();

            if (mConcert.getSeatDisplayType() == 1) {
                // Reads mTicket rather than the argument; every caller passes mTicket.
                if (mTicket.isStamped()) {
                    mSeat.setText(seat);
                } else if (!android.text.TextUtils.isEmpty(gate)) {
                    mSeat.setText(String.format(
                            getResources().getString(R.string.seating_info_gate),
                            gate
                    ));
                } else {
                    mSeat.setText(
                            getResources().getString(R.string.seating_info_display_later)
                    );
                }
            } else {
                int dateInterval = mConcert.getSeatDisplayDateInterval(ticket);
                boolean isBlankSeat = !TextUtils.isEmpty(seat);

                if (dateInterval == 0 && isBlankSeat) {
                    mSeat.setText(seat);
                } else if ( dateInterval > 0 ) {
                    // The display date is stored in seconds and is formatted with the pattern from
                    // the seating_info_date_format resource.
                    Date date = new Date(mConcert.getSeatDisplayDate() * 1000L);
                    String dateFormat = getResources().getString(R.string.seating_info_date_format);
                    SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.JAPAN);
                    String dateString = format.format(date);

                    String scheduledYear = String.format("%d", date.getYear());
                    String scheduledMonth = String.format("%d", date.getMonth());
                    String scheduledDay = String.format("%d", date.getDay());
                    String scheduledHour = String.format("%d", date.getHours());
                    String scheduledMinutes = String.format("%d", date.getMinutes());

                    mSeat.setText(String.format(
                            getResources().getString(R.string.number_of_days_show_seating_info2),
                            dateString
                    ));
                } else {
                    mSeat.setText(getResources().getString(R.string.seating_info_display_later));
                }
            }
            mSeat.setVisibility(View.VISIBLE);
        } else {
            mSeat.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Fixed-Japanese counterpart that writes mSeat1 and removes mSeat. The gate text is built by
     * concatenation, so gate "East" yields "入場ゲート：East" followed by the lottery note.
     */
    private void setSeatText1(Ticket ticket) {
        if (mConcert.isSeatVisible()) {
            String seat = ticket.getSeat();
            String gate = ticket.getGate();

            if (mConcert.getSeatDisplayType() == 1) {
                if (mTicket.isStamped()) {
                    mSeat1.setText(seat);
                } else if (!android.text.TextUtils.isEmpty(gate)) {
                    mSeat1.setText("入場ゲート："+gate+"　※座席は表示されたゲートにて当日抽選となります。");
                } else {
                    mSeat1.setText("座席情報は後日表示されます");
                }
            } else {
                int dateInterval = mConcert.getSeatDisplayDateInterval(ticket);
                boolean isBlankSeat = !TextUtils.isEmpty(seat);

                if (dateInterval == 0 && isBlankSeat) {
                    mSeat1.setText(seat);
                } else if ( dateInterval > 0 ) {
                    Calendar calendar = DateUtil.getCalendarWithUnixTimeStamp(mConcert.getSeatDisplayDate());
                    long hour = calendar.get(Calendar.HOUR_OF_DAY);
                    long min = calendar.get(Calendar.MINUTE);
                    mSeat1.setText(String.format("座席情報は公演%1$d日前 %2$d時%3$d分に表示予定です。", dateInterval, hour, min));
                } else {
                    mSeat1.setText("座席情報は後日表示されます");
                }
            }
            mSeat.setVisibility(View.GONE);
            mSeat1.setVisibility(View.VISIBLE);
        } else {
            mSeat1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the contents and the image with INVISIBLE, so the page keeps its size, and removes the
     * face area.
     */
    private void hideTicket() {
        mTicketContentsArea.setVisibility(View.INVISIBLE);
        mTicketImage.setVisibility(View.INVISIBLE);
        mFacePictureBase.setVisibility(View.GONE);
    }

    /**
     * Shows the distributing panel with an HTML description chosen by language and the expiry time
     * formatted in Tokyo time.
     */
    private void showDistributingArea(Ticket ticket) {
        String description = "";

        if (LanguageUltility.isJa()) {
            description = "送信先の端末で<font color='#FF0000'>有効期限まで</font>に受け取り手続きを行ってください。<br>受け取りが有効期限までに完了しなかった場合、チケットの送信は取り消されます。<br/><br/>今すぐ送信を取り消す場合は以下のボタンから取り消しができます。";
        } else if (LanguageUltility.isZh()){
            description = "請使用收件人的裝置<font color='#FF0000'>在有效期限內</font>進行接收手續。<br/>未在有效期限內完成接收，將取消傳送票券。<br/><br/>若欲立即取消傳送，請使用下方按鈕進行取消。";
        } else {
            description = "Please collect the ticket on the receiving device by <font color='#FF0000'>the expiration date</font><br/>If the ticket is not collected by the expiration date, the submission will be canceled. <br/><br/> To immediately cancel sending, please tap the button below.";
        }

        mDistributingTicketFrame.setVisibility(View.VISIBLE);
        // Html.fromHtml turns the font tag into red text and the br tags into line breaks.
        mDistributingTicketDescription.setText(Html.fromHtml(description));

        // Built on first use only; later pages and later fragments reuse the same formatter.
        if (sDistributionPeriodFormat == null) {
            String format = getActivity().getString(R.string.ticket_distibutings_period_format);
            sDistributionPeriodFormat = new SimpleDateFormat(format, Locale.JAPAN);
            sDistributionPeriodFormat.setTimeZone(TIME_ZONE_TOKYO);
        }

        long distibutionExpiredAt = ticket.getDistributionExpiredAt();
        // An expiry below 1 falls back to the expiry of the parent's first ticket at this
        // position.
        if (distibutionExpiredAt < 1L) {
            Ticket firstTicket = getParent().getFirstTicket(mPosition);
            if (firstTicket != null) {
                distibutionExpiredAt = firstTicket.getDistributionExpiredAt();
            }
        }




        // The expiry is in seconds and is multiplied by 1000 for Date.
        mDistributingTicketPeriod.setText(
                sDistributionPeriodFormat.format(
                        new Date(distibutionExpiredAt * 1000)
                )
        );
    }

    private void hideDistributingArea() {
        mDistributingTicketFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Formats the name with the given pattern and sets the last two characters to an absolute size
     * of 16dp in pixels; at density 3.0 that is 48 px. With the pattern "%1$s 様" the span covers
     * the space and 様. The formatted text must be at least two characters long, or setSpan
     * receives a negative start.
     */
    private SpannableString getSuffixizedText(String format, String userName) {
        // dp -> pixel変換
        float fontScale = getResources().getDisplayMetrics().density;
        int pixel = (int)(SAFIX_SPANNABLE_PIXEL_SIZE * fontScale);

        String fullName = String.format(format, userName);
        SpannableString text = new SpannableString(fullName);
        text.setSpan(
                new AbsoluteSizeSpan(pixel),
                text.length() - 2,
                text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
        return text;
    }

    /**
     * Shows the stamp time only for a stamped, non-distributing ticket whose concert shows stamped
     * dates and whose time is positive. consumedAt must be in milliseconds. The year, month-day
     * and time each come from their own resource pattern and are formatted in Tokyo time.
     */
    private void trySetConsumedAtText(boolean isStamped, long consumedAt) {
        if (mTicket.isDistributing()) {
            mConsumedAtLayout.setVisibility(View.GONE);
        } else if (isStamped && mConcert.isStampedDateVisible() && consumedAt > 0) {
            String yearFormat = getActivity().getString(R.string.ticket_page_consumed_at_year);
            String monthDayFormat = getActivity().getString(R.string.ticket_page_consumed_at_month_day);
            String timeFormat = getActivity().getString(R.string.ticket_page_consumed_at_time);
            SimpleDateFormat yearFormatter = new SimpleDateFormat(yearFormat, Locale.JAPAN);
            yearFormatter.setTimeZone(TIME_ZONE_TOKYO);
            trySetText(mConsumedAtYear, yearFormatter.format(consumedAt));
            SimpleDateFormat monthDayFormatter = new SimpleDateFormat(monthDayFormat, Locale.JAPAN);
            monthDayFormatter.setTimeZone(TIME_ZONE_TOKYO);
            trySetText(mConsumedAtMonthDay, monthDayFormatter.format(consumedAt));
            SimpleDateFormat hhmmFormatter  = new SimpleDateFormat(timeFormat, Locale.JAPAN);
            hhmmFormatter.setTimeZone(TIME_ZONE_TOKYO);
            trySetText(mConsumedAtTime, hhmmFormatter.format(consumedAt));
            mConsumedAtLayout.setVisibility(View.VISIBLE);
        } else {
            mConsumedAtLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every parent call assumes the host activity is a TicketActivity; any other host makes this
     * cast throw ClassCastException.
     */
    private TicketActivity getParent() {
        return (TicketActivity) getActivity();
    }

    /**
     * Shows the progress overlay and restarts the approval loader. forceLoad starts the request
     * immediately, and the callbacks hide the overlay when it finishes.
     */
    public void loadExhibitionApploval() {
        getParent().setProgressOverlayVisible(true);
        getLoaderManager().restartLoader(LOADER_ID_EXHIBITION_APPROVAL, null, mExhibitionApprovalApiLoaderCallbacks).forceLoad();
    }

    /**
     * Same sequence for the cancel request under its own loader id.
     */
    public void loadExhibitionApplovalCancel() {
        getParent().setProgressOverlayVisible(true);
        getLoaderManager().restartLoader(LOADER_ID_EXHIBITION_APPROVAL_CANCEL, null, mExhibitionApprovalCancelApiLoaderCallbacks).forceLoad();
    }

    /**
     * Builds the external my-page URL by appending the link resource to the configured domain. The
     * ticket item id and the stored id are then added as the tkid and id query parameters; item
     * "A1" with id "B2" gives a URL ending "?tkid=A1&id=B2".
     */
    public void onStartMyPage() {
        AbstractBaseActivity activity = (AbstractBaseActivity) getContext();

        Uri uri = Uri.withAppendedPath(
                Uri.parse(AppConfig.EMTG_DOMAIN_EXTERNAL),
                getResources().getString(R.string.link_emtg_mypage)
        );

        String itemId = mTicket.getItemId();
        String emtgId = PreferenceHelper.getShowEmtgId(getParent());

        String url = uri.toString() + "?tkid=" + itemId + "&id=" + emtgId;
        activity.startBrowser(url, true);
    }

    /**
     * Replaces the ticket background only when given a non-null drawable.
     */
    public void updateBackGroudImageTest(Drawable drawable) {
        if (drawable != null) {
            mTicketImage.setBackground(drawable);
        }
    }

    /**
     * True when no overlay is up, matching the exact values that bindData and hideDistributingArea
     * set. These are GONE for the disabled, transfer and trading views and INVISIBLE for the
     * distributing panel, so changing any of those values elsewhere changes this result.
     */
    public boolean checkMaskVisible() {
        return (mDisabledView.getVisibility() == View.GONE
                && mTicketGroupTransferDisabledView.getVisibility() == View.GONE
                && mDistributingTicketFrame.getVisibility() == View.INVISIBLE
                && mTradingConfirmView.getVisibility() == View.GONE);
    }

    private void contactCompanionOnClick(){
        getParent().startMirror();
    }

    /**
     * Opens the passcode dialog only when the device is online. The first flag, true, requests
     * activation, and the second says whether the stamp view already holds a passcode; this
     * fragment receives the input.
     */
    private void activateMirrirOnClcik(){
        if(SystemInfo.isConnectInternet(getContext())) {
            PasscodeDialogFragment.show(getParent().getSupportFragmentManager(), true,
                    !TextUtils.isEmpty(getPasscode()), this, getParent());
        }
    }

    /**
     * Same dialog with false, used for deactivation.
     */
    private void deactiveMirrorOnClick(){
        if(SystemInfo.isConnectInternet(getContext())) {
            PasscodeDialogFragment.show(getParent().getSupportFragmentManager(), false,
                    !TextUtils.isEmpty(getPasscode()), this, getParent());
        }
    }

    /**
     * Forwards the entered passcode, and whether activation was requested, to the parent.
     */
    @Override
    public void onMirrorPasscodeInput(String passcode, boolean isActivatedTarget) {
        getParent().startMirrorRequest(passcode, isActivatedTarget);
    }
    /**
     * 入場再表示ボタンの表示非表示
     */
    public void setEnterReDisplayVisibility(boolean isVisible) {
        // Shows the redisplay button only when it is requested, no overlay is up and all mirror
        // views are hidden. For concerts requiring vaccination, isNotCheckedVaccine must also
        // return false.
        if(isVisible && checkMaskVisible() && checkMaskViewVisibke()) {
            if(mConcert.getRequireVaccination()) {
                if (!mTicket.isNotCheckedVaccine(getContext())) {
                    mEnterReDisplayView.setVisibility(View.VISIBLE);
                } else {
                    mEnterReDisplayView.setVisibility(View.GONE);
                }
            } else {
                mEnterReDisplayView.setVisibility(View.VISIBLE);
            }
        } else {
            mEnterReDisplayView.setVisibility(View.GONE);
        }
    }

    /**
     * True only while all three mirror views are INVISIBLE, the value onActivityCreated uses to
     * hide them.
     */
    public boolean checkMaskViewVisibke(){
        return (mContactCompanion.getVisibility() == View.INVISIBLE
                && mAlreadyReceived.getVisibility() == View.INVISIBLE
                && mDisableMirror.getVisibility() == View.INVISIBLE);
    }

    /**
     * Delegates share cancellation to the parent, passing the clicked view along.
     */
    public void onShareCancelButtonClick(View view) {
        getParent().shareCancel(view);
    }

    public void enterReDisplayOnClick(View view) {
        getParent().enterReDisplay();
    }

    /**
     * TguardIdが一致する場合にワクチン登録状況を返す（不一致の場合は0）
     */
    public int checkRegisterStatus() {
        // Any mismatch reports status 0, which the vaccine methods treat the same as status 1.
        if(PreferenceHelper.getTguardId(getContext()).equals(mTicket.getTguardId())) {
            return PreferenceHelper.getVaccineStatus(getContext());
        } else {
            return 0;
        }
    }

    /**
     * ワクチン接種状況の表示
     */
    public void setVaccineIconVisible(Ticket ticket) {
        int status = checkRegisterStatus();

        // Without the concert's vaccination requirement the icon is hidden. Otherwise status 2
        // shows green. Status 0 or 1 shows yellow when the ticket's vaccine check flag is set and
        // gray when it is not, and any other value shows gray.
        if(mConcert.getRequireVaccination()) {
            if (status == 2) {
                mCovidVaccinationState.setImageDrawable(
                        getResources().getDrawable(R.drawable.vaccine_green)
                );
            } else if (status == 0 || status == 1){
                if(ticket.getVaccineCheckFlag()) {
                    mCovidVaccinationState.setImageDrawable(
                            getResources().getDrawable(R.drawable.vaccine_yellow)
                    );
                } else {
                    mCovidVaccinationState.setImageDrawable(
                            getResources().getDrawable(R.drawable.vaccine_gray)
                    );
                }
            }  else {
                mCovidVaccinationState.setImageDrawable(
                        getResources().getDrawable(R.drawable.vaccine_gray)
                );
            }
            mCovidVaccinationState.setVisibility(View.VISIBLE);
        } else {
            mCovidVaccinationState.setVisibility(View.INVISIBLE);
        }
    }

    public void onVaccineStatusButtonClick() {
        int status = checkRegisterStatus();
        // Status 2 opens a full-screen dialog with the stored certificate image and the last
        // inoculation date. The window feature has to be requested before setContentView.
        if(status == 2) {
            final Dialog dialog;
            dialog = new Dialog((TicketActivity) getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_vaccine_certificate_dialog);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = width;
            params.height = height;
            dialog.getWindow().setAttributes(params);

            ImageView imageView = (ImageView) dialog.findViewById(R.id.vaccine_certificate);
            imageView.setImageBitmap(decodeBase64(PreferenceHelper.getVaccineImage(getContext())));

            TextView vaccineExpiredAt = (TextView) dialog.findViewById(R.id.vaccine_expired_at);
            // Keeps the part before the first space and splits it on '-', so a stored value shaped
            // "YYYY-MM-DD hh:mm:ss" yields the year, month and day in that order.
            String date = PreferenceHelper.getVaccineInoculationDate(getContext()).split(" ")[0];
            String[] date_convert = date.split("-");
            vaccineExpiredAt.setText("最終接種日：" + date_convert[0] + "年" + date_convert[1] + "月" + date_convert[2] + "日");

            ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if(mTicket.isEnable() && (status == 0 || status == 1) && !mTicket.getVaccineCheckFlag()){
            VaccineLockActivity.start(getParent(), mConcert.getRecordId(), mTicket.getOrderNo(), 0);
        }
    }

    /**
     * Decodes with flag 0, which is Base64.DEFAULT, and then into a bitmap. BitmapFactory returns
     * null when the bytes do not form an image.
     */
    private static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
