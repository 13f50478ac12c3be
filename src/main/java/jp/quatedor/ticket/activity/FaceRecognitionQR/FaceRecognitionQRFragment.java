/*
 * Shows one ticket in a pager: its QR code, artist, tour title, seat, holder name, a face picture
 * area and a vaccination icon. onCreate reads the position and count from saved state or the
 * arguments. onCreateView uses the position to pull the ticket, concert and tour from the hosting
 * FaceRecognitionQRActivity, and resetView does the same again. onActivityCreated then finds the
 * views, binds the text and fills the face picture area if the activity reports it is ready, and
 * waits for a pre-draw so the QR bitmap can be sized to the laid-out frame. The vaccine icon
 * compares stored preference values with the ticket, and a tap on it opens a full-screen
 * certificate dialog only when the stored status is 2.
 */
package jp.quatedor.ticket.activity.FaceRecognitionQR;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.PreferenceHelper;

public class FaceRecognitionQRFragment extends Fragment {
    /**
     * The same two keys are read from the saved instance state and from the arguments bundle built
     * in newInstance.
     */
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_COUNT = "ARG_COUNT";
    /**
     * Multiplied by the display density in getSuffixizedText before use, so at density 3.0 the
     * span size is 48 pixels.
     */
    private static final int SAFIX_SPANNABLE_PIXEL_SIZE = 16;

    // arguments
    private int mPosition;
    private int mMaxCount;
    // views
    private ImageView mQRCodeImage;
    private FrameLayout mQRImageFrame;

    // data
    private Ticket mTicket;
    private Concert mConcert;
    private Tour mTour;

    // views
    private TextView mArtist;
    private TextView mTourTitle;
    private TextView mSeat;
    private View mFacePictureBase;
    private ImageView mFacePicture;
    private TextView mFpMessage;
    private TextView mName;
    private TextView mMessage;
    private ImageButton mVaccineStatus;

    /**
     * The position later picks this page's ticket and concert from the parent activity; the count
     * is only stored in mMaxCount.
     */
    public static FaceRecognitionQRFragment newInstance(int position, int count) {
        FaceRecognitionQRFragment pagerFragment = new FaceRecognitionQRFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means "no page", which makes onCreateView skip loading data; if neither source holds
        // the keys, mMaxCount keeps its default of 0.
        mPosition = -1;
        // Saved state wins only when it actually holds the position key; otherwise the arguments
        // are used.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_POSITION)) {
            mPosition = savedInstanceState.getInt(ARG_POSITION, -1);
            mMaxCount = savedInstanceState.getInt(ARG_COUNT, -1);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mPosition = args.getInt(ARG_POSITION, -1);
                mMaxCount = args.getInt(ARG_COUNT, -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_face_qr_ticket, container, false);

        if (mPosition > -1) {
            // Any exception here is swallowed, leaving the data fields as they were, which is null
            // on first creation.
            try {
                mTicket = getParent().getTicket(mPosition);
                mConcert = getParent().getConcert(mPosition);
                mTour = getParent().getTour();
            } catch (Exception e) {
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findViews must run before bindData because bindData writes into the found views.
        // findViews also sets the vaccine icon, which needs mTicket and mConcert from
        // onCreateView.
        findViews();
        bindData(mTicket);

        // Until the activity reports the face picture as initialized, the area keeps its layout
        // defaults, and later facePictureConditionDidCheck or resetView fill it.
        if (getParent().isFacePictureInitialized()) {
            syncFacePictureArea();
            setFacePictureMessage(getParent().getEmtgMessage());
        }

        // The frame has no height before layout, so QR sizing waits for a pre-draw. Returning
        // false cancels that draw pass so the frame is drawn again with the new bitmap.
        mQRImageFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                mQRCodeImage.getViewTreeObserver().removeOnPreDrawListener(this);
                int targetHeight = mQRImageFrame.getHeight();
                setQRCodeImage(targetHeight);
                return false;
            }
        });
    }

    private void findViews() {
        // getView() is non-null only after onCreateView has returned, so this must not run
        // earlier.
        View view = getView();

        mArtist = (TextView) view.findViewById(R.id.artist);
        mTourTitle = (TextView) view.findViewById(R.id.tour_title);
        mSeat = (TextView) view.findViewById(R.id.seat);
        mName = (TextView) view.findViewById(R.id.name);
        mFacePictureBase = view.findViewById(R.id.face_picture_base);
        mFacePicture = (ImageView) view.findViewById(R.id.face_picture);
        mFpMessage = (TextView) view.findViewById(R.id.fp_message);
        mQRImageFrame = (FrameLayout) view.findViewById(R.id.qr_image_frame);
        mQRCodeImage = (ImageView) view.findViewById(R.id.qr_code);
        mMessage = (TextView) view.findViewById(R.id.notice_message);

        mVaccineStatus = (ImageButton) view.findViewById(R.id.vaccine_status);
        setVaccineIconVisible();

        mVaccineStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVaccineStatusButtonClick();
            }
        });
    }

    private void bindData(Ticket ticket) {
        mArtist.setText(mTour.getArtistName());

        // ツアー名
        if (mConcert.isTourNameVisible()) {
            mTourTitle.setVisibility(View.VISIBLE);
            mTourTitle.setText(mTour.getTitle());
        } else {
            mTourTitle.setVisibility(View.INVISIBLE);
        }

        // 座席情報
        if (mConcert.isSeatVisible()) {
            String seat = ticket.getSeat();
            String gate = ticket.getGate();
            // Display type 1 shows the seat only after the ticket is stamped. Before that it shows
            // the gate text if there is a gate, and otherwise the "display later" text.
            if (mConcert.getSeatDisplayType() == 1) //最新ステータスの全公開
            {
                if (mTicket.isStamped()) {
                    mSeat.setText(seat);
                } else if (!TextUtils.isEmpty(gate)) {
                    mSeat.setText(String.format(getResources().getString(R.string.seating_info_gate), gate));
                } else {
                    mSeat.setText(getResources().getString(R.string.seating_info_display_later));
                }
            } else
            {
                // For other types the day interval chooses the text: 0 with a non-empty seat shows
                // the seat, a positive value shows the reveal date, and anything else shows
                // "display later".
                int days = mConcert.getSeatDisplayDateInterval(ticket);
                boolean isDateToShow = !TextUtils.isEmpty(seat);

                if (days == 0 && isDateToShow) {
                    mSeat.setText(seat);
                } else if (days > 0) {
                    // The stored value is multiplied by 1000L to turn seconds into milliseconds;
                    // the long literal keeps the product from overflowing int.
                    Date date = new Date(mConcert.getSeatDisplayDate() * 1000L);
                    SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.seating_info_date_format), Locale.JAPAN);
                    String formattedDate = sdf.format(date);
                    mSeat.setText(String.format(getResources().getString(R.string.number_of_days_show_seating_info2), formattedDate));
                } else // days < 0 と、seatが無い場合
                {
                    mSeat.setText(getResources().getString(R.string.seating_info_display_later));
                }
                mSeat.setVisibility(View.VISIBLE);
            }
        } else {
            mSeat.setVisibility(View.INVISIBLE);
        }

        // 氏名
        if (mConcert.isUserNameVisible() && !ticket.getUserName().equals("")) {
            mName.setText(getSuffixizedText(getResources().getString(R.string.name_prefix), ticket.getUserName()));
            mName.setVisibility(View.VISIBLE);
        } else {
            mName.setVisibility(View.INVISIBLE);
        }
        mMessage.setText("このQRコードを\n読み取り端末にかざしてください");

        // The screen counts as large when its height in dp is at least 640. For example, 1920
        // pixels at density 3.0 gives exactly 640 dp, which counts as large.
        boolean largeScreen = false;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        largeScreen = (metrics.heightPixels / metrics.density >= 640);

        // Larger text sizes apply only on large screens that are also at least 360 dp wide.
        // Smaller screens also get 2-pixel margins between the artist, title and seat rows.
        if (SystemInfo.is360dpWidthOrOver(getActivity()) && largeScreen) {
            mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mTourTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mSeat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTourTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mSeat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mArtist.getLayoutParams();
            marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 2);
            mArtist.setLayoutParams(marginParams);

            marginParams = (ViewGroup.MarginLayoutParams) mTourTitle.getLayoutParams();
            marginParams.setMargins(marginParams.leftMargin, 2, marginParams.rightMargin, marginParams.bottomMargin);
            mTourTitle.setLayoutParams(marginParams);

            marginParams = (ViewGroup.MarginLayoutParams) mSeat.getLayoutParams();
            marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 2);
            mSeat.setLayoutParams(marginParams);
        }
    }

    /**
     * Formats the prefix pattern with the text, then sizes only the last two characters of the
     * result. For a 10-character result, the span covers indices 8 and 9, so the formatted string
     * must have at least two characters.
     */
    private SpannableString getSuffixizedText(String prefixText, String text) {
        float density = getResources().getDisplayMetrics().density;
        SpannableString s = new SpannableString(String.format(prefixText, text));
        s.setSpan(new AbsoluteSizeSpan((int) (SAFIX_SPANNABLE_PIXEL_SIZE * density)), s.length() - 2, s.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    void syncFacePictureArea() {
        // The area is left untouched for a missing ticket, a trade-return ticket or one that is
        // being distributed.
        if (mTicket == null || mTicket.isTradeReturn() || mTicket.isDistributing()) {
            return;
        }

        if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {
            Bitmap bitmap;
            // An empty face picture id from the tour is passed to FacePictureManager as null.
            String facePictureId = mTour.getFacePictureId();
            if (TextUtils.isEmpty(facePictureId)) {
                bitmap = FacePictureManager.get(getActivity(), mTicket, null);
            } else {
                bitmap = FacePictureManager.get(getActivity(), mTicket, facePictureId);
            }
            Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());
            // The stored photo is shown only when it exists and its image type is ORIGINAL;
            // otherwise the default image and a role-dependent message are shown.
            if (bitmap != null && imageType == Ticket.ImageType.ORIGINAL) {
                mFacePicture.setImageBitmap(bitmap);
                mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mFpMessage.setVisibility(View.INVISIBLE);
            } else {
                if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                    mFacePicture.setImageResource(R.drawable.user_default);
                    mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mFpMessage.setText(R.string.ticket_page_label_face_applicant);
                    mFpMessage.setVisibility(View.VISIBLE);
                } else {
                    mFacePicture.setImageResource(R.drawable.user_default);
                    mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // On any other device the message keeps its existing text but is still made
                    // visible.
                    if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                        mFpMessage.setText(R.string.ticket_page_label_face_check_owner);
                    }
                    mFpMessage.setVisibility(View.VISIBLE);
                }
            }
            mFacePictureBase.setVisibility(View.VISIBLE);
        } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
            mFacePicture.setImageResource(R.drawable.user_default);
            mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mFpMessage.setText(R.string.ticket_page_label_face_check_owner);
            mFpMessage.setVisibility(View.VISIBLE);
            mFacePictureBase.setVisibility(View.VISIBLE);
        } else {
            mFacePictureBase.setVisibility(View.GONE);
        }
    }

    /**
     * Called after syncFacePictureArea, so this text replaces the one set there. On the owner's
     * device during simultaneous entry the current text is kept, and other cases not matched fall
     * back to the activity's message.
     */
    void setFacePictureMessage(String defaultMessage) {
        if (mFpMessage.getText() != null) {
            if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
                mFpMessage.setText(R.string.ticket_page_label_face_check_owner);
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
                // NOP
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
                mFpMessage.setText(R.string.ticket_page_label_face_applicant);
            } else {
                mFpMessage.setText(defaultMessage);
            }
        }
    }

    /**
     * Re-runs only the picture sync; the message is not recomputed here.
     */
    void facePictureConditionDidCheck() {
        syncFacePictureArea();
    }

    private void setQRCodeImage(int targetHeight) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point point = new Point();
        display.getSize(point);
        String p = mTicket.getQRCode();
        // Integer division runs first, so a 1080-pixel width gives 1080/5 = 216, then 432. If the
        // frame is only 400 pixels high, the size becomes 400/3 = 133, then 266.
        int size = point.x / 5 * 2;
        // 枠の高さが足りない場合は高さの２／３にする
        if (targetHeight < size) size = targetHeight / 3 * 2;
        // Encoding failures are swallowed and leave the QR image empty.
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.encodeBitmap(p, BarcodeFormat.QR_CODE, size, size);
            mQRCodeImage.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
    }

    boolean isStamped() {
        return mTicket.isStamped();
    }

    /**
     * Reloads the data and rebinds the text, but does not find views again, redraw the QR code or
     * refresh the vaccine icon, so onActivityCreated must already have run.
     */
    public void resetView() {
        if (mPosition > -1) {
            try {
                mTicket = getParent().getTicket(mPosition);
                mConcert = getParent().getConcert(mPosition);
                mTour = getParent().getTour();
            } catch (Exception e) {
            }
        }

        bindData(mTicket);

        if (getParent().isFacePictureInitialized()) {
            syncFacePictureArea();
            setFacePictureMessage(getParent().getEmtgMessage());
        }
    }

    private FaceRecognitionQRActivity getParent() {
        // The hosting activity must be a FaceRecognitionQRActivity, or this cast throws
        // ClassCastException.
        return (FaceRecognitionQRActivity) getActivity();
    }

    //ワクチン接種済みかチェックする
    public int checkRegisterStatus() {
        // Returns the stored vaccine status only when the stored Tguard id matches this ticket's;
        // otherwise it returns 0, treated as unregistered.
        Context context = getContext();
        if (PreferenceHelper.getTguardId(context).equals(mTicket.getTguardId())) {
            return PreferenceHelper.getVaccineStatus(context);
        }
        return 0;
    }

    //ワクチンアイコン表示設定
    public void setVaccineIconVisible() {
        int register_status = checkRegisterStatus();
        // The icon is hidden unless the concert requires vaccination. Status 2 shows green; 0 or 1
        // show yellow when the ticket's check flag is set and gray otherwise; any other status
        // shows gray.
        if (mConcert.getRequireVaccination()) {
            if (register_status == 2) {
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_green_enter));
            } else if (register_status == 0 || register_status == 1) {
                if (mTicket.getVaccineCheckFlag()) {
                    mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_yellow_enter));
                } else {
                    mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_gray_enter));
                }
            } else {
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_gray_enter));
            }
            mVaccineStatus.setVisibility(View.VISIBLE);
        } else {
            mVaccineStatus.setVisibility(View.INVISIBLE);
        }
    }

    //ワクチンアイコン押下時の処理
    public void onVaccineStatusButtonClick() {
        // Taps do nothing unless the stored status is 2.
        if (checkRegisterStatus() == 2) {
            final Dialog dialog = new Dialog((FaceRecognitionQRActivity) getActivity());
            // requestFeature must be called before setContentView, or the platform throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_vaccine_certificate_dialog);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            WindowManager.LayoutParams newLayoutParams;
            newLayoutParams = dialog.getWindow().getAttributes();
            // The dialog window is stretched to the full display size in pixels.
            newLayoutParams.width = width;
            newLayoutParams.height = height;
            dialog.getWindow().setAttributes(newLayoutParams);

            // ワクチン接種済み画像の設定
            ImageView vaccine_img = (ImageView) dialog.findViewById(R.id.vaccine_certificate);
            String vaccineImage = PreferenceHelper.getVaccineImage(getContext());
            vaccine_img.setImageBitmap(decodeBase64(vaccineImage));

            // ワクチン最終接種日の設定テキスト設定
            TextView vaccine_expired_at = (TextView) dialog.findViewById(R.id.vaccine_expired_at);
            String vaccine_inoculation_date = PreferenceHelper.getVaccineInoculationDate(getContext());
            // The stored date is expected as "Y-M-D time": the part before the first space is
            // split on hyphens into year, month and day. Fewer than three parts would throw
            // ArrayIndexOutOfBoundsException.
            String date = vaccine_inoculation_date.split(" ")[0];
            String[] datelist = date.split("-");

            vaccine_expired_at.setText("最終接種日：" + datelist[0] + "年" + datelist[1] + "月" + datelist[2] + "日");

            ImageButton close_btn = (ImageButton) dialog.findViewById(R.id.close_btn);
            close_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    // base64からBitmapに変換
    private static Bitmap decodeBase64(String bs64str) {
        // Flag 0 is Base64.DEFAULT. Invalid base64 makes decode throw IllegalArgumentException,
        // and bytes that are not an image make decodeByteArray return null.
        byte[] imageAsBytes = Base64.decode(bs64str, 0);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

}
