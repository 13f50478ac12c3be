/*
 * Shows one ticket page out of a numbered set: seat details, holder name, a face picture area, a
 * vaccine status icon and a QR code generated from the ticket's data. The page index and total
 * come from the fragment arguments. The ticket, concert and tour for that index are fetched from
 * the hosting NewQRTicketActivity when the view is created. Views are located and filled in
 * onActivityCreated, and the QR bitmap is sized just before the first draw, once the frame's
 * height is known. resetView and facePictureConditionDidCheck let the activity refresh the page
 * later. The vaccine icon and certificate dialog read their state from PreferenceHelper and
 * compare a stored id with the ticket's.
 */
package jp.quatedor.ticket.activity.NewQRTicket;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

public class NewQRTicketFragment extends Fragment {

    /**
     * Bundle keys shared by the creation arguments and the saved instance state, so both paths
     * restore the same two values.
     */
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_COUNT = "ARG_COUNT";

    /**
     * Size in dp of the name suffix; getSuffixizedText multiplies it by the screen density to get
     * the absolute pixel size.
     */
    private static final int SAFIX_SPANNABLE_PIXEL_SIZE = 16;

    /**
     * Zero-based index of this ticket in the parent activity; -1 means no valid position, and
     * onCreateView and resetView then skip loading ticket data.
     */
    private int mPosition;
    /**
     * Total number of pages, shown as the denominator of the page counter.
     */
    private int mMaxCount;
    private Ticket mTicket;
    private Concert mConcert;
    private Tour mTour;

    private TextView mArtist;
    private TextView mTourTitle;
    private TextView mSeatType;
    private TextView mSeat;
    private TextView mName;
    private View mFacePictureBase;
    private ImageView mFacePicture;
    private TextView mFpMessage;
    private RelativeLayout mQRImageFrame;
    private ImageView mQRCodeImage;

    private TextView mPageCount;
    /**
     * Page counter pattern filled with position + 1 and the total, e.g. position 0 of 3 gives
     * "1/3".
     */
    private final String COUNT_FORMAT = "%d/%d";
    private TextView mMessage;
    private ImageButton mVaccineStatus;

    /**
     * Position and count go into the arguments Bundle rather than fields, so the framework can
     * restore them when it recreates the fragment with the empty constructor.
     */
    public static NewQRTicketFragment newInstance(int position, int count) {

        NewQRTicketFragment fragment = new NewQRTicketFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        fragment.setArguments(args);
        return fragment;
    }

    public NewQRTicketFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state takes priority over the original arguments. mPosition stays -1 when
        // neither is present, and mMaxCount keeps its default of 0.
        mPosition = -1;
        if (savedInstanceState != null) {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_COUNT, mMaxCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_qr_ticket, container, false);
        // Any exception from the activity lookups is swallowed, leaving the fields as they were,
        // which is null on first creation.
        if (mPosition > -1) {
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

        // Views must be found before bindData, which writes into them. Face-picture work runs only
        // once the activity reports its face picture state initialized.
        findViews();
        bindData(mTicket);
        if (getParent().isFacePictureInitialized()) {
            syncFacePictureArea();
            setFacePictureMessage(getParent().getEmtgMessage());
        }

        // The QR size depends on the laid-out frame height, which is only known once layout has
        // run, so the bitmap is built in a one-shot pre-draw callback.
        mQRImageFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mQRCodeImage.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = mQRImageFrame.getHeight();
                setQRCodeImage(height);
                // Returning false cancels this drawing pass, so the next pass draws with the new
                // QR bitmap already set.
                return false;
            }
        });
    }

    private void findViews() {

        View view = getView();

        mArtist = (TextView) view.findViewById(R.id.artist);
        mTourTitle = (TextView) view.findViewById(R.id.tour_title);
        mSeatType = (TextView) view.findViewById(R.id.seat_type);
        mSeat = (TextView) view.findViewById(R.id.seat);
        mName = (TextView) view.findViewById(R.id.name);
        mFacePictureBase = view.findViewById(R.id.face_picture_base);
        mFacePicture = (ImageView) view.findViewById(R.id.face_picture);
        mFpMessage = (TextView) view.findViewById(R.id.fp_message);
        mQRImageFrame = (RelativeLayout) view.findViewById(R.id.qr_image_frame);
        mQRCodeImage = (ImageView) view.findViewById(R.id.qr_code);
        mPageCount = (TextView) view.findViewById(R.id.page_count);
        mMessage = (TextView) view.findViewById(R.id.notice_message);

        // The vaccine icon is set up here, so it reflects the data present when the views are
        // first found; resetView does not call this again.
        mVaccineStatus = (ImageButton) view.findViewById(R.id.vaccine_status);
        setVaccineIconVisible();
        mVaccineStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVaccineStatusButtonClick();
            }
        });


        // Tall screens get new layout weights for the details block and QR frame. For example,
        // 1080x2160 gives a ratio of 2.0, which is at least 1.8, so the weights become 110 and
        // 295.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float h = size.y;
        float w = size.x;

        final double ptpStandard = 1.8;
        if (h / w >= ptpStandard) {

            LinearLayout ticketDetails = (LinearLayout) view.findViewById(R.id.ticket_details);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ticketDetails.getLayoutParams();
            final float ticketDetailsWeight = 110.0f;
            lp.weight = ticketDetailsWeight;
            ticketDetails.setLayoutParams(lp);

            LinearLayout.LayoutParams qr = (LinearLayout.LayoutParams) mQRImageFrame.getLayoutParams();
            final float qrWeight = 295.0f;
            qr.weight = qrWeight;
            mQRImageFrame.setLayoutParams(qr);
        }
    }

    private void bindData(Ticket ticket) {

        // Artist and tour title are always blanked and made invisible; INVISIBLE rather than GONE
        // keeps their space in the layout.
        mArtist.setText("");
        mArtist.setVisibility(View.INVISIBLE);

        mTourTitle.setText("");
        mTourTitle.setVisibility(View.INVISIBLE);

        String seatType = ticket.getSeatType();
        if (seatType != null && seatType.length() > 0) {
            mSeatType.setText(seatType);
            mSeatType.setVisibility(View.VISIBLE);
        } else {
            mSeatType.setText("");
            mSeatType.setVisibility(View.INVISIBLE);
        }

        String seatDetail = ticket.getSeatTypeDetail();
        if (seatDetail != null && seatDetail.length() > 0) {
            mSeat.setText(seatDetail);
            mSeat.setVisibility(View.VISIBLE);
        } else {
            mSeat.setText("");
            mSeat.setVisibility(View.INVISIBLE);
        }

        // The name is hidden when the concert disables user names or the name is empty. Otherwise
        // it is drawn with a formatted prefix and a resized suffix.
        if (!mConcert.isUserNameVisible() || ticket.getUserName().equals("")) {
            mName.setVisibility(View.INVISIBLE);
        } else {
            String prefix = getResources().getString(R.string.name_prefix);
            mName.setText(
                    getSuffixizedText(prefix, ticket.getUserName())
            );
            mName.setVisibility(View.VISIBLE);
        }

        // mPosition is zero-based, so one is added for the counter shown to the user.
        mPageCount.setText(String.format(COUNT_FORMAT, mPosition + 1, mMaxCount));
        mMessage.setText("このQRコードを\n読み取り端末にかざしてください");

        // Larger text sizes need a screen height of at least 640 dp together with the width check
        // from SystemInfo. For example, 1920 px at density 3.0 is exactly 640 dp and qualifies.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float heightStandard = 640.0f;
        boolean isHeightDPOrOver = (outMetrics.heightPixels / outMetrics.density >= heightStandard);
        if (SystemInfo.is360dpWidthOrOver(getActivity()) && isHeightDPOrOver) {

            mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mTourTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mSeatType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            mSeat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

            mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mPageCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        } else {

            mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mTourTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mSeatType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            mSeat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

            mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mPageCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            // This value goes straight to setMargins, which takes pixels, so the changed margins
            // are 2 px.
            final int dp2 = 2;

            // Each layout param is read first, so only the one margin meant to change is replaced
            // and the other three keep their layout values.
            ViewGroup.MarginLayoutParams lpArtist = (ViewGroup.MarginLayoutParams) mArtist.getLayoutParams();
            int left = lpArtist.leftMargin;
            int top = lpArtist.topMargin;
            int right = lpArtist.rightMargin;
            lpArtist.setMargins(left, top, right, dp2);
            mArtist.setLayoutParams(lpArtist);

            ViewGroup.MarginLayoutParams lpTitle = (ViewGroup.MarginLayoutParams) mTourTitle.getLayoutParams();
            left = lpTitle.leftMargin;
            top = dp2;
            right = lpTitle.rightMargin;
            int bottom = lpTitle.bottomMargin;
            lpTitle.setMargins(left, top, right, bottom);
            mTourTitle.setLayoutParams(lpTitle);

            ViewGroup.MarginLayoutParams lpSeatType = (ViewGroup.MarginLayoutParams) mSeatType.getLayoutParams();
            left = lpSeatType.leftMargin;
            top = lpSeatType.topMargin;
            right = lpSeatType.rightMargin;
            lpSeatType.setMargins(left, top, right, dp2);
            mSeatType.setLayoutParams(lpSeatType);

            ViewGroup.MarginLayoutParams lpSeat = (ViewGroup.MarginLayoutParams) mSeat.getLayoutParams();
            left = lpSeat.leftMargin;
            top = lpSeat.topMargin;
            right = lpSeat.rightMargin;
            lpSeat.setMargins(left, top, right, dp2);
            mSeat.setLayoutParams(lpSeat);
        }
    }

    /**
     * base is used as a format string with name as its argument. The last two characters of the
     * result get an absolute pixel size of density times 16, e.g. 48 px at density 3.0. The
     * formatted text must be at least two characters long, or setSpan fails on a negative start.
     */
    private SpannableString getSuffixizedText(String base, String name) {
        float ptOfScreen = getResources().getDisplayMetrics().density;

        final int suffixLen = 2;

        String nameWithSuffix = String.format(base, name);
        SpannableString nameSpan = new SpannableString(nameWithSuffix);
        nameSpan.setSpan(
                new AbsoluteSizeSpan((int) (ptOfScreen * SAFIX_SPANNABLE_PIXEL_SIZE)),
                nameSpan.length() - suffixLen, nameSpan.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return nameSpan;
    }

    void syncFacePictureArea() {

        // Skips the area entirely, leaving its views untouched, when there is no ticket or the
        // ticket is being returned or distributed.
        if (mTicket == null || mTicket.isTradeReturn() || mTicket.isDistributing()) {
            // 分配チケットの場合またはキャンセルの場合は表示しない
            return;
        }

        if (mTicket.canShowUserImage(getActivity()) && !mTicket.isDistributing()) {

            Bitmap userPicture;
            // An empty face picture id is passed as null, so FacePictureManager gets either a real
            // id or null, never an empty string.
            String facePictureId = mTour.getFacePictureId();
            if (!TextUtils.isEmpty(facePictureId)) {
                userPicture = FacePictureManager.get(getActivity(), mTicket, facePictureId);
            } else {
                userPicture = FacePictureManager.get(getActivity(), mTicket, null);
            }

            Ticket.ImageType imageType = mTicket.getUserImageType(getActivity());

            // The stored photo is shown only when a bitmap exists and the image type is ORIGINAL.
            // Otherwise the default avatar is shown with a message that depends on which device
            // holds the ticket.
            if (userPicture != null && imageType == Ticket.ImageType.ORIGINAL) {

                mFacePicture.setImageBitmap(userPicture);
                mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mFpMessage.setVisibility(View.INVISIBLE);
            } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {

                mFacePicture.setImageResource(R.drawable.user_default);
                mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mFpMessage.setText(R.string.ticket_page_label_face_applicant);
                mFpMessage.setVisibility(View.VISIBLE);
            } else {

                mFacePicture.setImageResource(R.drawable.user_default);
                mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Without this match, mFpMessage keeps whatever text it already had before being
                // made visible.
                if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity())) {
                    // 申込み時端末に所有者端末ではない表示処理
                    mFpMessage.setText(R.string.ticket_page_label_face_check_owner);
                }
                mFpMessage.setVisibility(View.VISIBLE);
            }
            mFacePictureBase.setVisibility(View.VISIBLE);

        } else if (mTicket.canShowUserImage(getActivity()) && mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
            mFacePicture.setImageResource(R.drawable.user_default);
            mFacePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mFpMessage.setText(R.string.ticket_page_label_face_check_owner);
            mFpMessage.setVisibility(View.VISIBLE);

            mFacePictureBase.setVisibility(View.VISIBLE);
        } else {

            // GONE, unlike INVISIBLE elsewhere, removes the face area from the layout so other
            // views take its space.
            mFacePictureBase.setVisibility(View.GONE);
        }
    }

    /**
     * The branches are tested in order, so the two simultaneous-entering cases must stay ahead of
     * the plain owned-device case. On an owned device with simultaneous entering, the existing
     * text is kept. The message passed in is used only when no device-specific case matches.
     */
    void setFacePictureMessage(String message) {
        if (mFpMessage.getText() == null) {
            // メッセージが設定されていない場合は,処理しない
        } else if (mTicket.isApplicantsTicketOnApplicantsDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            // 申込み時端末に所有者端末ではない表示処理
            mFpMessage.setText(R.string.ticket_page_label_face_check_owner);
        } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity()) && mTicket.isSimultaneousEntering()) {
            // 所有者端末で同時入場の場合はメッセージを変更しない
        } else if (mTicket.isApplicantsTicketOnOwnedDevice(getActivity())) {
            // 申込み端末に所有者端末の表示処理
            mFpMessage.setText(R.string.ticket_page_label_face_applicant);
        } else {
            mFpMessage.setText(message);
        }
    }

    /**
     * Callback entry point that re-runs the face area logic with the currently loaded ticket.
     */
    void facePictureConditionDidCheck() {
        syncFacePictureArea();
    }


    /**
     * Side length in pixels of the square QR bitmap. It defaults to 4/7 of the screen width and is
     * capped at 9/10 of the frame height. Integer division truncates before multiplying: width
     * 1080 gives 154*4 = 616, and a frame height of 500 gives 50*9 = 450.
     */
    private void setQRCodeImage(int height) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int division = 7;
        final int highParam = 4;
        final int highParamBack = 10;
        final int highParamFront = 9;
        int qrCodeIndex = size.x / division * highParam;
        if (height < qrCodeIndex) {
            qrCodeIndex = height / highParamBack * highParamFront;
        }

        String code = mTicket.getQrData();
        try {

            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap qrBitmap = barcodeEncoder.encodeBitmap(code, BarcodeFormat.QR_CODE, qrCodeIndex, qrCodeIndex);
            mQRCodeImage.setImageBitmap(qrBitmap);

        } catch (Exception e) {

            Bitmap emptyBitmap = Bitmap.createBitmap(qrCodeIndex, qrCodeIndex, Bitmap.Config.ARGB_8888);
            mQRCodeImage.setImageBitmap(emptyBitmap);
        }
    }

    boolean isStamped() {
        return mTicket.isStamped();
    }

    /**
     * Reloads the ticket data for mPosition, then rebinds text and the face area. The QR bitmap
     * and vaccine icon are not rebuilt here.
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

    /**
     * Assumes the host activity is a NewQRTicketActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private NewQRTicketActivity getParent() {
        return (NewQRTicketActivity) getActivity();
    }

    /**
     * Returns the stored vaccine status only when the stored id equals the ticket's id; otherwise
     * 0, so another person's status is never applied to this ticket.
     */
    public int checkRegisterStatus(){
        int vaccineStatus = 0;
        String tguardId = PreferenceHelper.getTguardId(getContext());
        if (tguardId.equals(mTicket.getTguardId())) {
            vaccineStatus = PreferenceHelper.getVaccineStatus(getContext());
        }
        return vaccineStatus;
    }

    /**
     * Shown only for concerts that require vaccination. Status 2 gives the green icon. Status 0 or
     * 1 gives yellow only when the ticket's vaccine check flag is set. Anything else is gray.
     */
    public void setVaccineIconVisible(){
        int vaccineStatus = checkRegisterStatus();

        if (mConcert.getRequireVaccination()) {
            if (vaccineStatus == 2) {
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_green_enter));
            } else if ((vaccineStatus == 0 || vaccineStatus == 1) && mTicket.getVaccineCheckFlag()) {
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_yellow_enter));
            } else {
                mVaccineStatus.setImageDrawable(getResources().getDrawable(R.drawable.vaccine_gray_enter));
            }
            mVaccineStatus.setVisibility(View.VISIBLE);
        } else {
            mVaccineStatus.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only status 2 opens the certificate dialog; other statuses do nothing on click.
     */
    public void onVaccineStatusButtonClick(){
        int vaccineStatus = checkRegisterStatus();

        if(vaccineStatus == 2) {
            // requestFeature must be called before setContentView, or Window throws an
            // AndroidRuntimeException.
            final Dialog dialog = new Dialog((NewQRTicketActivity) getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_vaccine_certificate_dialog);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int windowWidth = displayMetrics.widthPixels;
            int windowHeight = displayMetrics.heightPixels;

            // The dialog window is given the full display size in pixels from the resources'
            // display metrics.
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = windowWidth;
            attributes.height = windowHeight;
            dialog.getWindow().setAttributes(attributes);

            // 画像の表示
            Bitmap bitmap = decodeBase64(PreferenceHelper.getVaccineImage(getContext()));
            ((ImageView)dialog.findViewById(R.id.vaccine_certificate)).setImageBitmap(bitmap);

            // 最終接種日の表示
            TextView inoculationDate = ((TextView)dialog.findViewById(R.id.vaccine_expired_at));
            // Keeps the part before the first space and splits it on hyphens. It expects at least
            // three parts (year, month, day); fewer throw ArrayIndexOutOfBoundsException.
            String inoculationDay[] = PreferenceHelper.getVaccineInoculationDate(getContext()).split(" ")[0].split("-");
            inoculationDate.setText("最終接種日：" + inoculationDay[0] + "年" + inoculationDay[1] + "月" + inoculationDay[2] + "日");

            ImageButton closeBtn = (ImageButton)dialog.findViewById(R.id.close_btn);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException, and bytes that
     * are not a decodable image make BitmapFactory return null.
     */
    private static Bitmap decodeBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
