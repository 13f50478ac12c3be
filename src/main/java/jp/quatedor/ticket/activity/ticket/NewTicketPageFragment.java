/*
 * Shows one ticket page: the ticket, concert and tour that the hosting NewTicketActivity holds for
 * this page's position. onCreateView reads that data from the activity. onActivityCreated finds
 * the views, binds the data and starts the stamp view, whose listener writes the stamp to three
 * local tables and starts a log upload. Holding the auth button switches the page to the
 * activity's original (Japanese) data in a second set of views, and resetView switches back. The
 * page also shows a per-concert colour label, the face-picture area, and a vaccine icon that can
 * open a certificate dialog.
 */
package jp.quatedor.ticket.activity.ticket;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.api.trade.ExhibitionApprovalApiResult;
import jp.quatedor.ticket.api.trade.ExhibitionApprovalCancelApiResult;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.loader.ExhibitionApprovalApiLoader;
import jp.quatedor.ticket.loader.ExhibitionApprovalCancelApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.stamp.NewStampView;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public class NewTicketPageFragment extends Fragment 
{
    /**
     * Each key is used twice: for the arguments set in newInstance and for the saved-state bundle
     * written in onSaveInstanceState, so onCreate reads both sources the same way.
     */
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_COUNT = "ARG_COUNT";

    /**
     * Index of this page, counted from 0; -1 means no usable index, and the data-loading blocks
     * are skipped.
     */
    private int mPosition;
    private int mMaxCount;

    private NewStampView mTicketMainView;
    private View mTicketContentsArea;
    private ImageView mTicketImage;
    private ImageView mHaveAGoodTimeView;
    private TextView mNewTicketCount;
    private TextView mName;
    private TextView mName1;
    private View mFacePictureBase;
    private TextView mEmtgLabel;
    private TextView mColorLabel;
    private ImageView mUserImageView;
    private TextView mPhoneNumberView;
    private TextView mSeatTypeTitle;
    private TextView mSeatTypeTitle1;
    private TextView mSeatTypeDetail;
    private TextView mSeatTypeDetail1;
    private ImageButton mAuthButton;
    private ImageButton mVaccineStatus;
    private ImageView mSpecialEvent;
    private ImageView mOvalImageView;

    /**
     * These three are shared by every bind and sync method below; resetView and setJapaneseData
     * replace them with the translated or the original data before binding again.
     */
    private Ticket mTicket;
    private Tour mTour;
    private Concert mConcert;

    /**
     * Loader ids for this fragment's LoaderManager; onDestroy destroys LOADER_ID_BG_UPDATE.
     */
    private static final int LOADER_ID_BG_UPDATE = 2;
    private static final int LOADER_ID_EXHIBITION_APPROVAL = 4;
    private static final int LOADER_ID_EXHIBITION_APPROVAL_CANCEL = 5;
    /**
     * Multiplied by the screen density in getSuffixizedText, so this value acts in dp and not in
     * raw pixels.
     */
    private static final int SAFIX_SPANNABLE_PIXEL_SIZE = 16;

    /**
     * Calls the exhibition-approval API for the current ticket's item id; the loader is built from
     * mTicket, so mTicket must be set before the loader starts.
     */
    private final LoaderManager.LoaderCallbacks<ExhibitionApprovalApiResult> mExhibitionApprovalApiLoaderCallbacks = new LoaderManager.LoaderCallbacks<ExhibitionApprovalApiResult>() {
        @Override
        public Loader<ExhibitionApprovalApiResult> onCreateLoader(int id, Bundle args) {
            return new ExhibitionApprovalApiLoader(getActivity(), mTicket.getItemId());
        }

        @Override
        public void onLoaderReset(Loader<ExhibitionApprovalApiResult> loader) {
        }

        @Override
        public void onLoadFinished(Loader<ExhibitionApprovalApiResult> loader, ExhibitionApprovalApiResult result) {
            // The overlay is hidden first so that it is cleared on every outcome: network failure,
            // server rejection or success.
            getParent().setProgressOverlayVisible(false);

            // A null result is reported as a network error; a non-SUCCESS code shows the server's
            // own message instead.
            if (result == null) {
                getParent().showAlert(R.string.alert_message_network_error, null);
                return;
            }

            if (result.getCodeStatus() != ExhibitionApprovalApiResult.CodeStatus.SUCCESS) {
                getParent().showAlert(result.getMessage(), null);
                return;
            }

            // On success the home screen is restarted with a content reload and this activity is
            // finished, so the page does not stay on screen with outdated ticket state.
            HomeActivity.startWithContentsReload((AbstractBaseActivity) getActivity());
            getActivity().finish();
        }
    };

    /**
     * Same flow as the approval callbacks above, but it calls the cancel API for the same item id.
     */
    private final LoaderManager.LoaderCallbacks<ExhibitionApprovalCancelApiResult> mExhibitionApprovalCancelApiLoaderCallbacks = new LoaderManager.LoaderCallbacks<ExhibitionApprovalCancelApiResult>() {
        @Override
        public Loader<ExhibitionApprovalCancelApiResult> onCreateLoader(int id, Bundle args) {
            return new ExhibitionApprovalCancelApiLoader(getActivity(), mTicket.getItemId());
        }

        @Override
        public void onLoaderReset(Loader<ExhibitionApprovalCancelApiResult> loader) {
        }

        @Override
        public void onLoadFinished(Loader<ExhibitionApprovalCancelApiResult> loader, ExhibitionApprovalCancelApiResult result) {
            getParent().setProgressOverlayVisible(false);

            if (result == null) {
                getParent().showAlert(R.string.alert_message_network_error, null);
                return;
            }

            if (result.getCodeStatus() != ExhibitionApprovalCancelApiResult.CodeStatus.SUCCESS) {
                getParent().showAlert(result.getMessage(), null);
                return;
            }

            HomeActivity.startWithContentsReload((AbstractBaseActivity) getActivity());
            getActivity().finish();
        }
    };

    /** スタンプ処理が完了した通知 */
    private NewStampView.NewStampedListener mStampedListener = new NewStampView.NewStampedListener() {
        @Override
        public void onStamped(boolean isManual) {
            // スタンプ時間
            long stampTime = System.currentTimeMillis();

            // スタンプ済に変更
            mTicket.setStamped(true);
            // The same timestamp goes to the ticket and to UsedTicketInfoTable, so both records
            // agree on when the stamp happened.
            mTicket.setConsumedAt(stampTime);

            // ティケットDB更新
            new TicketTable().updateConsumptionStatus(getActivity(), mTicket);
            // A failure in the inbound table is only printed, so the main table and the
            // used-ticket table are still updated.
            TicketInboundTable ticketInboundTable = new TicketInboundTable();
            try {
                ticketInboundTable.updateConsumptionStatus(getActivity(), mTicket);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 使用済チケット情報DB更新
            new UsedTicketInfoTable().insertOrUpdate(getActivity(), mTicket.getItemId(), stampTime, true, isManual);

            // 手動スタンプでない場合の処理
            if(!isManual){
                // Analytics
                Analytics.sendEvent(getActivity(),
                        Analytics.EventWithLabel.TICKET_STAMP,
                        mTicket.getCId());

                // 他機種チェック前チェック解除
                PreferenceHelper.setDeviceChanged(getActivity(), false);

                // スタンプ後処理
                ((NewTicketActivity)getActivity()).onStamped();
            }

            // 即時ログ送信
            SendLogsApiService.start(getActivity().getApplicationContext(), true);
        }
    };

    /**
     * Position and count go into the arguments bundle, so the fragment can be re-created from them
     * after the system destroys it.
     */
    public static NewTicketPageFragment newInstance(int position, int chirdCount) {
        NewTicketPageFragment f = new NewTicketPageFragment();
        
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putInt(ARG_COUNT, chirdCount);
        f.setArguments(b);
        
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reset first, so that with no saved state and no arguments the page keeps -1 and skips
        // data loading; mMaxCount then stays at its field default of 0.
        mPosition = -1;

        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(ARG_POSITION, -1);
            mMaxCount = savedInstanceState.getInt(ARG_COUNT,-1);
        } else {
            Bundle b = getArguments();
            if (b != null) {
                mPosition = b.getInt(ARG_POSITION, -1);
                mMaxCount = b.getInt(ARG_COUNT, -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v;

        // Screens narrower than 360dp get the 320 layout; some optional views (the *1 variants)
        // may be missing there, which is why they are null-checked later.
        if (SystemInfo.is360dpWidthOrOver(getActivity())) {
            v = inflater.inflate(R.layout.fragment_new_ticket_page, container, false);
        } else {
            // SmallSize
            v = inflater.inflate(R.layout.fragment_new_ticket_page_320, container, false);
        }

        if (mPosition > -1) {
            // Any failure in the parent's lookup is swallowed, so the data fields can remain null;
            // bindData and activateStamp check for null before using them.
            try {
                mTicket = getParent().getTicket(mPosition);
                mConcert = getParent().getConcert(mPosition);
                mTour = getParent().getTour();
            } catch (Exception e) {
            }
        }
 
        return v;
    }
    /**
     * 英語→日本語に戻す
     */
     public void setJapaneseData()
     {
         // 日本語データ取得
         if (mPosition > -1) {
             try {
                 // The getOriginal* getters are used here in place of getTicket, getConcert and
                 // getTour, which resetView uses to switch back.
                 mTicket = getParent().getOriginalTicket(mPosition);
                 mConcert = getParent().getOriginalConcert(mPosition);
                 mTour = getParent().getOriginalTour();
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

         // 各 View に データを設定.
         bindData1(mTicket);

         // 顔写真エリアの同期
         if(getParent().isFacePictureInitialized()) {
             // Runs only after the parent reports that the face picture is initialized, because
             // the sync reads the stored picture and the device and owner state.
             syncFacePictureArea2();
             setFacePictureMessage2(getParent().getJaEmtgMessage());
         }
     }

     /**
      * VIEW初期化
      **/
    public void resetView() {

        if (mPosition > -1) {
            try {
                mTicket = getParent().getTicket(mPosition);
                mConcert = getParent().getConcert(mPosition);
                mTour = getParent().getTour();
            } catch (Exception e) {
            }
        }

        // 各 View に データを設定.
        bindData(mTicket);

        // 顔写真エリアの同期
        if(getParent().isFacePictureInitialized()) {
            // Order matters: showTicket always sets the face area to GONE, so the sync must run
            // after bindData to show the area again when allowed.
            syncFacePictureArea();
            setFacePictureMessage(getParent().getEmtgMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 各 View を取得.
        findViews();

        // 英語,日本語切替ボタン設定
        AuthTouchListener textButtonTouchListener = new AuthTouchListener();
        mAuthButton.setOnTouchListener(textButtonTouchListener);

        // 各 View に データを設定.
        bindData(mTicket);

        // スタンプ表示
        if(getParent().isStampInitialized()) {
            // The stamp is activated only once the parent reports it is ready; otherwise the
            // parent is expected to call activateStamp later, as facePictureConditionDidCheck
            // does.
            activateStamp();
        }

        // 顔写真エリアの同期
        if(getParent().isFacePictureInitialized()) {
            syncFacePictureArea();
            setFacePictureMessage(getParent().getEmtgMessage());
        }

        // 特定興業か
        if (mTicket.getTokuteiKougyoFlg()) {
            mSpecialEvent.setVisibility(View.VISIBLE);
        } else
            mSpecialEvent.setVisibility(View.INVISIBLE);

        // 商品カラーラベル表示アニメーション
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
        mOvalImageView.startAnimation(rotation);

        // 商品カラーラベル表示
        if(mColorLabel.getVisibility() == View.VISIBLE) {
            // Margins can only be computed from real positions after layout, so the work is
            // deferred to the first pre-draw.
            mColorLabel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the margin is set once and not on every
                    // frame.
                    mColorLabel.getViewTreeObserver().removeOnPreDrawListener(this);

                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    int[] starLocation = new int[2];
                    mSpecialEvent.getLocationInWindow(starLocation);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mColorLabel.getLayoutParams();
                    // The bottom margin places the label 20px above the top of the special-event
                    // view. For example, a 1920px-tall display with the marker at y=1500 gives a
                    // margin of 1920-1500+20=440.
                    layoutParams.setMargins(0, 0, 0, size.y - starLocation[1] + 20);
                    mColorLabel.setLayoutParams(layoutParams);

                    // Returning false cancels this draw pass, so the next frame is drawn with the
                    // new margin and not the old one.
                    return false;
                }
            });

        }
    }

    /**
     * The dialog is shown only while the stamp view allows stamping; the flags tell it whether the
     * ticket is still unstamped and whether a passcode exists, and the parent activity is passed
     * for the last two arguments.
     */
    public void onAuthButtonClick() {
        if (isStampAvailable()) {
            PasscodeDialogFragment.show(
                    getParent().getSupportFragmentManager(),
                    isStamped() == false ,
                    TextUtils.isEmpty(getPasscode()) == false,
                    getParent(),
                    getParent()
            );
        }
    }

    /**
     * The face area is synced before the stamp is activated, so the stamp view starts with the
     * face area already in its final state.
     */
    void facePictureConditionDidCheck() {
        syncFacePictureArea();
        activateStamp();
    }

    /**
     * Passes true, so the listener skips the analytics, device-flag and parent onStamped steps and
     * only persists the stamp and uploads logs; activateStamp then redraws the stamp from the
     * updated ticket.
     */
    void onManualStamped() {
        mStampedListener.onStamped(true);

        // 状態を再反映.
        activateStamp();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        getLoaderManager().destroyLoader(4097);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        getLoaderManager().destroyLoader(LOADER_ID_BG_UPDATE);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {        
        super.onSaveInstanceState(outState);
        
        // Both values are written under the same keys as the arguments, so onCreate restores them
        // the same way after re-creation.
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_COUNT, mMaxCount);
    }

    /**
     * Needs both the ticket and the concert; if the parent lookup failed in onCreateView, nothing
     * happens.
     */
    public void activateStamp() {
        if (mTicket != null && mConcert != null) {
            mTicketMainView.activateStamp(mTicket, mConcert);
        }
    }

    boolean isStamped() {
        return mTicket.isStamped();
    }

    boolean isStampAvailable() {
        return mTicketMainView.isStampAvailable();
    }

    String getPasscode() {
        return mTicketMainView.getPasscode();
    }

    /**
     * Leaves the face views untouched for trade-return or distributing tickets. Otherwise it shows
     * the stored photo only when one exists and its type is ORIGINAL; in every other case it shows
     * the default image with a label that depends on whose ticket is on which device.
     */
    void syncFacePictureArea() {
        if (mTicket == null) {
            return;
        }
        
        // トレード返却・分配中のチケットは何もしない
        if (mTicket.isTradeReturn() || mTicket.isDistributing()) {
            return;
        }
        
        if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {
            Bitmap image = null;

            // ツアーに顔写真IDがあればそれを使って取得する
            String facePictureId = mTour.getFacePictureId();
            // An empty or null face-picture id on the tour passes null to FacePictureManager; a
            // non-empty id is passed through.
            if (TextUtils.isEmpty(facePictureId)) {
                image = FacePictureManager.get(getActivity(), mTicket, null);
            } else {
                image = FacePictureManager.get(getActivity(), mTicket, facePictureId);
            }

            Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());
            if (image != null && imageType == Ticket.ImageType.ORIGINAL) {
                mUserImageView.setImageBitmap(image);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEmtgLabel.setVisibility(View.INVISIBLE);
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                mUserImageView.setImageResource(R.drawable.user_default);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
                mEmtgLabel.setVisibility(View.VISIBLE);
            } else {
                mUserImageView.setImageResource(R.drawable.user_default);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // When this check fails, the label keeps whatever text was set before, for example
                // by setFacePictureMessage.
                if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                    mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
                }
                mEmtgLabel.setVisibility(View.VISIBLE);
            }
            mFacePictureBase.setVisibility(View.VISIBLE);

        } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
            /* お客様許可且つ「お客様のチケット」の場合は顔写真あるなしに関わらずデフォルトの画像を表示する。 */
            mUserImageView.setImageResource(R.drawable.user_default);
            mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
            mEmtgLabel.setVisibility(View.VISIBLE);
            mFacePictureBase.setVisibility(View.VISIBLE);
        } else {
            mFacePictureBase.setVisibility(View.GONE);
        }
    }

    /**
     * Same decision tree as syncFacePictureArea, but with hard-coded Japanese labels in place of
     * string resources, for the Japanese view shown while the auth button is held.
     */
    void syncFacePictureArea2() {
        if (mTicket == null) {
            return;
        }

        // トレード返却・分配中のチケットは何もしない
        if (mTicket.isTradeReturn() || mTicket.isDistributing()) {
            return;
        }

        if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {
            Bitmap image = null;

            // ツアーに顔写真IDがあればそれを使って取得する
            String facePictureId = mTour.getFacePictureId();
            if (TextUtils.isEmpty(facePictureId)) {
                image = FacePictureManager.get(getActivity(), mTicket, null);
            } else {
                image = FacePictureManager.get(getActivity(), mTicket, facePictureId);
            }

            Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());
            if (image != null && imageType == Ticket.ImageType.ORIGINAL) {
                mUserImageView.setImageBitmap(image);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEmtgLabel.setVisibility(View.INVISIBLE);
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                mUserImageView.setImageResource(R.drawable.user_default);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mEmtgLabel.setText("同行者様チケット");
                mEmtgLabel.setVisibility(View.VISIBLE);
            } else {
                mUserImageView.setImageResource(R.drawable.user_default);
                mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                    // An auction level of 310 uses the same label as the owned-device branch
                    // above; any other level asks for the applicant check.
                    if(mTicket.getAuctionLevel() == 310)
                        mEmtgLabel.setText("同行者様チケット");
                    else
                        mEmtgLabel.setText("ご入場時に申込者確認が必要です");
                }
                mEmtgLabel.setVisibility(View.VISIBLE);
            }
            mFacePictureBase.setVisibility(View.VISIBLE);

        } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
            /* お客様許可且つ「お客様のチケット」の場合は顔写真あるなしに関わらずデフォルトの画像を表示する。 */
            mUserImageView.setImageResource(R.drawable.user_default);
            mUserImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mEmtgLabel.setText("ご入場時に申込者確認が必要です");
            mEmtgLabel.setVisibility(View.VISIBLE);
            mFacePictureBase.setVisibility(View.VISIBLE);
        } else {
            mFacePictureBase.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the two simultaneous-entering cases first, and they override the parent's message; in
     * every other case the message is shown as given, including null.
     */
    void setFacePictureMessage(String message) {
        if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            /* 「申込者のチケット」且つ「同時入場」の場合は入場時チケット所有者確認を促す。 */
            mEmtgLabel.setText(R.string.ticket_page_label_face_check_owner);
        } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            /* 「お客様のチケット」且つ「同時入場」の場合は申込者は別の人間だと伝える。 */
            mEmtgLabel.setText(R.string.ticket_page_label_face_applicant);
        } else {
            mEmtgLabel.setText(message);
        }
    }

    void setFacePictureMessage2(String message) {
        // Unlike setFacePictureMessage, this variant returns early on a null message or ticket and
        // leaves the label unchanged.
        if (message == null || mTicket == null) {
            return;
        }
        if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            /* 「申込者のチケット」且つ「同時入場」の場合 */
            mEmtgLabel.setText("ご入場時に申込者確認が必要です");
        } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            /* 「お客様のチケット」且つ「同時入場」の場合は申込者は別の人間だと伝える。 */
            mEmtgLabel.setText("同行者様チケット");
        } else {
            mEmtgLabel.setText(message);
        }
    }

    /**
     * Marks the ticket unused again. consumedAt is not cleared; the cancel time is written to
     * UsedTicketInfoTable with stamped=false and manual=true.
     */
    void onCancelStamp() {
        long stampTime = System.currentTimeMillis();

        // スタンプ未使用に変更
        mTicket.setStamped(false);

        TicketTable  ticketTable = new TicketTable();
        TicketInboundTable ticketInboundTable = new TicketInboundTable();
        ticketTable.updateConsumptionStatus(getActivity(), mTicket);
        try {
            // A failure here is silently ignored, and the remaining updates still run.
            ticketInboundTable.updateConsumptionStatus(getActivity(), mTicket);
        } catch (Exception e) {
        }

        // 使用済チケット情報更新
        new UsedTicketInfoTable().insertOrUpdate(getActivity(), mTicket.getItemId(), stampTime, false, true);

        // 他機種チェック前チェック解除
        PreferenceHelper.setDeviceChanged(getActivity(), false);

        // スタンプ後処理
        activateStamp();
    }

    private void findViews() {
        View v = getView();

        // The stamp view gets its history image and the stamp listener here, so stamping can only
        // be reported after findViews has run.
        mTicketMainView = (NewStampView) v.findViewById(R.id.ticket_page_main);

        // スタンプマップ関係設定
        ImageView mapImageView = (ImageView) v.findViewById(R.id.ticket_page_stamp_history);
        mTicketMainView.setStampImageSetting(mapImageView, null);
        mTicketMainView.setStampedListener(mStampedListener);

        // チケット表示 View
        mTicketContentsArea = v.findViewById(R.id.ticket_page_ticket_contents);
        mTicketImage = (ImageView) v.findViewById(R.id.ticket_page_ticketImage);

        //商品に関するもの
        mHaveAGoodTimeView = (ImageView) v.findViewById(R.id.ticket_page_have_a_good_time);
        mNewTicketCount = (TextView)v.findViewById(R.id.new_ticket_count);
        mName = (TextView) v.findViewById(R.id.ticket_page_name);
        mName1 = (TextView) v.findViewById(R.id.ticket_page_name1);

        // 顔写真表示
        mFacePictureBase = v.findViewById(R.id.ticket_face_base);
        mEmtgLabel = (TextView) v.findViewById(R.id.ticket_emtg_label);
        mUserImageView = (ImageView) v.findViewById(R.id.ticket_user_image);

        // 電話番号View
        mPhoneNumberView = (TextView) v.findViewById(R.id.ticket_page_phone_number);
        // 座席View
        mSeatTypeTitle = (TextView) v.findViewById(R.id.ticket_page_seat_type_title);
        mSeatTypeTitle1 = (TextView) v.findViewById(R.id.ticket_page_seat_type_title1);
        mSeatTypeDetail = (TextView) v.findViewById(R.id.ticket_page_seat_type_detail);
        mSeatTypeDetail1 = (TextView) v.findViewById(R.id.ticket_page_seat_type_detail1);

        mAuthButton = (ImageButton) v.findViewById(R.id.ticket_auth);
        mSpecialEvent = (ImageView) v.findViewById(R.id.special_event_view);
        mOvalImageView = (ImageView)v.findViewById(R.id.oval_image_view);
        mColorLabel = (TextView)v.findViewById(R.id.color_label);

        //ワクチン情報
        mVaccineStatus = (ImageButton) v.findViewById(R.id.vaccine_status);
    }
    /**
     * Builds a 1-based "position/total" label; for example, position 0 with mMaxCount 3 gives
     * "1/3".
     */
    private String getNewTicketCountString() {
        String max = String.valueOf(mMaxCount);
        return String.valueOf(mPosition + 1) + "/" + max;
    }
    /**
     * A null ticket leaves the views as they are; a distributing ticket hides the contents, and
     * any other ticket fills them.
     */
    private void bindData(Ticket ticket)
    {
        if (ticket == null) {
            return;
        }
        
        if (ticket.isDistributing() == true) {
            hideTicket();
        } else {
            showTicket(ticket);
        }
    }
    /**
     * Same branching as bindData, but it fills the alternate views through showTicket1.
     */
    private void bindData1(Ticket ticket)
    {
        if (ticket == null) {
            return;
        }

        if (ticket.isDistributing() == true) {
            hideTicket();
        } else {
            showTicket1(ticket);
        }
    }
    /**
     * Null-tolerant setter: a null view (absent from the inflated layout) or null text is skipped
     * without error.
     */
    private void trySetText(TextView textView, CharSequence text)
    {
        if (text == null || textView == null) {
            return;
        }
        
        textView.setText(text);
    }
    
    private void trySetTextColor(TextView textView, Integer color)
    {
        if (color == null || textView == null) {
            return;
        }
        
        textView.setTextColor(color);
    }
    
    /**
     * Fills the main views and hides the alternate *1 views, undoing showTicket1. Empty phone or
     * seat fields become INVISIBLE, so the layout keeps their space; getUserName, getPhoneNumber
     * and the seat getters are compared with equals(""), so they must not return null.
     */
    private void showTicket(Ticket ticket)
    {
        Concert concert = mConcert;

        mTicketContentsArea.setVisibility(View.VISIBLE);
        mTicketImage.setVisibility(View.INVISIBLE);

        // While the device-changed flag is set, a yellow ticket image is drawn stretched over the
        // contents.
        if (PreferenceHelper.isDeviceChanged(getParent()) == true) {
            // 機種変のチェック前状態表示
            mTicketImage.setVisibility(View.VISIBLE);
            mTicketImage.setImageDrawable(getResources().getDrawable(R.drawable.yellow_ticket));
            mTicketImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // 基本情報の設定
        if (concert.isUserNameVisible() && ticket.getUserName().equals("") == false) {
            mName.setText(getSuffixizedText(getResources().getString(R.string.name_prefix), ticket.getUserName()));
            mName.setVisibility(View.VISIBLE);
        } else {
            mName.setVisibility(View.INVISIBLE);
        }

        if(mName1 != null)
            mName1.setVisibility(View.GONE);

        if (ticket.getPhoneNumber().equals("") == false) {
            trySetText(mPhoneNumberView, ticket.getPhoneNumber());
            mPhoneNumberView.setVisibility(View.VISIBLE);
        } else {
            mPhoneNumberView.setVisibility(View.INVISIBLE);
        }
        if (ticket.getSeatTypeTitle().equals("") == false) {
            trySetText(mSeatTypeTitle, ticket.getSeatTypeTitle());
            mSeatTypeTitle.setVisibility(View.VISIBLE);
        } else {
            mSeatTypeTitle.setVisibility(View.INVISIBLE);
        }
        if(mSeatTypeTitle1 != null)
            mSeatTypeTitle1.setVisibility(View.GONE);

        if (ticket.getSeatTypeDetail().equals("") == false) {
            trySetText(mSeatTypeDetail, ticket.getSeatTypeDetail());
            mSeatTypeDetail.setVisibility(View.VISIBLE);
        } else {
            mSeatTypeDetail.setVisibility(View.INVISIBLE);
        }
        if(mSeatTypeDetail1 != null)
            mSeatTypeDetail1.setVisibility(View.GONE);

        //顔写真（HHGTTが表示されてるエリア）
        if(mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()){
            mHaveAGoodTimeView.setVisibility(View.INVISIBLE);
        } else {
            mHaveAGoodTimeView.setVisibility(View.VISIBLE);
        }

        // チケット枚数表示（位置/総数）
        trySetText(mNewTicketCount, getNewTicketCountString());

        //顔写真のレイアウト
        mFacePictureBase.setVisibility(View.GONE);

        // 商品毎カラーの表示処理
        setColorLabel(concert);

        // The vaccine icon and its click handler are set only on this path, not in showTicket1.
        setVaccineIconVisible();
        mVaccineStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVaccineStatusButtonClick();
            }
        });
    }

    /**
     * Only swaps views whose values are non-empty: each main view is set to GONE and its *1
     * counterpart is shown, if present. The phone number, the device-changed image and the vaccine
     * icon are not touched.
     */
    private void showTicket1(Ticket ticket) {
        Concert concert = mConcert;

        mTicketContentsArea.setVisibility(View.VISIBLE);
        mTicketImage.setVisibility(View.INVISIBLE);

        //顔写真（HHGTTが表示されてるエリア）
        if(mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()){
            mHaveAGoodTimeView.setVisibility(View.INVISIBLE);
        } else {
            mHaveAGoodTimeView.setVisibility(View.VISIBLE);
        }
        // 基本情報の設定
        if (concert.isUserNameVisible() && ticket.getUserName().equals("") == false) {
            mName.setVisibility(View.GONE);
            if(mName1 != null) {
                // The format puts the name first and the honorific last, so getSuffixizedText
                // resizes only the ending.
                mName1.setText(getSuffixizedText("%1$s 様", ticket.getUserName()));
                mName1.setVisibility(View.VISIBLE);
            }
        }
        if (ticket.getSeatTypeTitle().equals("") == false) {
            mSeatTypeTitle.setVisibility(View.GONE);
            if(mSeatTypeTitle1 != null) {
                trySetText(mSeatTypeTitle1, ticket.getSeatTypeTitle());
                mSeatTypeTitle1.setVisibility(View.VISIBLE);
            }
        }
        if (ticket.getSeatTypeDetail().equals("") == false) {
            mSeatTypeDetail.setVisibility(View.GONE);
            if(mSeatTypeDetail1 != null) {
                trySetText(mSeatTypeDetail1, ticket.getSeatTypeDetail());
                mSeatTypeDetail1.setVisibility(View.VISIBLE);
            }
        }

        // チケット枚数表示（位置/総数）
        trySetText(mNewTicketCount, getNewTicketCountString());

        //顔写真のレイアウト
        mFacePictureBase.setVisibility(View.GONE);

        // 商品毎カラーの表示処理
        setColorLabel(concert);
    }

    private void hideTicket()
    {
        // INVISIBLE keeps the contents area's layout space; the face area is removed with GONE.
        mTicketContentsArea.setVisibility(View.INVISIBLE);
        mTicketImage.setVisibility(View.INVISIBLE);
        mFacePictureBase.setVisibility(View.GONE);
    }

    /**
     * 押している間は日本語表示に切り替え、離したら認証処理を行う
     */
    public class AuthTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // ACTION_DOWN shows the Japanese data only when the app language is not Japanese and
            // stamping is possible; ACTION_UP opens the auth flow. Other actions, such as
            // ACTION_CANCEL, do nothing.
            switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // ボタンを押したとき
                    if (isStampAvailable() && !LanguageUltility.isJa()) {
                        setJapaneseData();
                    }
                     break;
                case MotionEvent.ACTION_UP:
                     // ボタンを離したとき
                    onAuthButtonClick();
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's normal touch handling
            // still runs.
            return false;
        }
    }
    /**
     * Formats the text and applies an absolute size to its last two characters. For example, "%1$s
     * 様" with "ABC" gives "ABC 様" and resizes " 様"; at density 2.0 the size is 16*2=32px. Text
     * shorter than two characters would make setSpan throw.
     */
    private SpannableString getSuffixizedText(String format, String name) {
        float density = getResources().getDisplayMetrics().density;
        
        SpannableString text = new SpannableString(String.format(format, name));
        int dipSize = (int)(SAFIX_SPANNABLE_PIXEL_SIZE * density);
        text.setSpan(new AbsoluteSizeSpan(dipSize),
                text.length() - 2, // "様" の部分のみ
                text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        
        return text;
    }
    
    /**
     * The cast fails with ClassCastException if this fragment is hosted by any activity other than
     * NewTicketActivity.
     */
    private NewTicketActivity getParent() {
        return (NewTicketActivity) getActivity();
    }

    public void updateBackGroudImageTest(Drawable resId) {
        if (resId != null) {
            mTicketImage.setBackground(resId);
        }
    }

    private void setColorLabel(Concert concert) {
        // The code is stored without '#'; for example, "FF0000" becomes "#FF0000" (red). An empty
        // string hides the label, and a code that Color.parseColor cannot read makes it throw
        // IllegalArgumentException.
        String colorCode = concert.getConcertColor();
        if (colorCode.length() > 0) {
            // 商品毎カラーの表示
            mColorLabel.setVisibility(View.VISIBLE);
            mColorLabel.setBackgroundColor(Color.parseColor("#" + colorCode));
        } else {
            // 商品毎カラーの非表示
            mColorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The stored vaccine status applies only when the stored Tguard id equals this ticket's;
     * otherwise it returns 0, the same as an unregistered status.
     */
    public int checkRegisterStatus() {
        if (PreferenceHelper.getTguardId(getContext()).equals(mTicket.getTguardId())) {
            return PreferenceHelper.getVaccineStatus(getContext());
        } else {
            return 0;
        }
    }

    public void setVaccineIconVisible() {
        // The icon is shown only when the concert requires vaccination: green for status 2, yellow
        // for status 0 or 1 when the ticket's check flag is set, gray for anything else.
        int vaccineStatus = checkRegisterStatus();
        if (mConcert.getRequireVaccination()) {
            if (vaccineStatus == 2) { // アプリ登録
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_green_enter));
            } else if ((vaccineStatus == 0 || vaccineStatus == 1) && mTicket.getVaccineCheckFlag()) { // 未登録 又は フラグ返却
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_yellow_enter));
            } else {
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_gray_enter));
            }
            mVaccineStatus.setVisibility(View.VISIBLE);
        } else {
            mVaccineStatus.setVisibility(View.INVISIBLE);
        }
    }

    public void onVaccineStatusButtonClick() {
        // Only status 2 opens the dialog; a click with any other status does nothing.
        int status = checkRegisterStatus();
        if (status == 2) { // アプリ登録
            final Dialog dialog = new Dialog((NewTicketActivity) getActivity());
            // requestFeature must run before setContentView, because Window rejects feature
            // requests once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_vaccine_certificate_dialog);

            DisplayMetrics outMetrics = getResources().getDisplayMetrics();
            int width = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The dialog window is set to the full display width and height in pixels.
            params.width = width;
            params.height = height;
            dialog.getWindow().setAttributes(params);
            ImageView image = (ImageView)dialog.findViewById(R.id.vaccine_certificate);
            String base64Img = PreferenceHelper.getVaccineImage(getContext());
            image.setImageBitmap(decodeBase64(base64Img));
            TextView vaccineExpiredAt = (TextView)dialog.findViewById(R.id.vaccine_expired_at);
            // Takes the text before the first space and splits it on '-', using the first three
            // pieces as year, month and day; a value with fewer than three pieces throws
            // ArrayIndexOutOfBoundsException.
            String[] expiredAt = PreferenceHelper.getVaccineInoculationDate(getContext()).split(" ")[0].split("-");
            vaccineExpiredAt.setText("最終接種日：" + expiredAt[0] + "年" + expiredAt[1] + "月" + expiredAt[2] + "日");
            ImageButton close = (ImageButton)dialog.findViewById(R.id.close_btn);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private static Bitmap decodeBase64(String input) {
        // Flag 0 is Base64.DEFAULT. Malformed Base64 makes decode throw IllegalArgumentException,
        // and bytes that are not an image make decodeByteArray return null, which leaves the
        // ImageView empty.
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
