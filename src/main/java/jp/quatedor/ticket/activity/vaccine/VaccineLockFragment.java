/*
 * Shows one ticket page of the vaccine unlock screen and keeps that ticket's vaccine stamp state.
 * The page position and count come in as arguments. The ticket, concert and tour are pulled from
 * the hosting VaccineLockActivity by that position in onCreateView, setJapaneseData or resetView.
 * After the views are bound in onActivityCreated, the stamp view is activated only if the parent
 * reports its stamp as initialized. Stamping or cancelling writes the vaccine flag to both
 * TicketTable and TicketInboundTable, and only a stamp that is not manual is reported back to the
 * parent's onStamped.
 */
package jp.quatedor.ticket.activity.vaccine;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.stamp.UnlockStampView;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * パスコードを使い、チケットをアンロックするフラグメントクラス.
 */
public class VaccineLockFragment extends Fragment {

    /**
     * アンロック後のイベント.
     */
    private UnlockStampView.UnlockStampedListener mStampedListener = new UnlockStampView.UnlockStampedListener() {
        @Override
        public void onStamped(boolean isManual) {
            // The flag is set on the in-memory ticket first, so both table updates below write the
            // stamped state. A failure in the inbound table is printed and ignored, so the main
            // table update still stands.
            mTicket.setVaccineStamped(true);
            TicketTable ticketTable = new TicketTable();
            ticketTable.updateVaccineStatus(getActivity(), mTicket);
            TicketInboundTable inboundTable = new TicketInboundTable();
            try {
                inboundTable.updateVaccineStatus(getActivity(), mTicket);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A manual stamp comes through onManualStamped, which activates the stamp view itself,
            // so only an automatic stamp from UnlockStampView notifies the parent activity.
            if (!isManual) {
                getParent().onStamped();
            }
        }
    };

    /**
     * Pixel size before density scaling for the last two characters of the name text in
     * getSuffixizedText.
     */
    private static final int SAFIX_SPANNABLE_PIXEL_SIZE = 16;
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_COUNT = "ARG_COUNT";

    /**
     * Loader id destroyed in onDestroy; onPause destroys a separate literal id.
     */
    private static final int LOADER_ID_BG_UPDATE = 2;

    /**
     * ページ番号.
     */
    private int mPosition;

    /**
     * ページ数.
     */
    private int mMaxCount;

    /**
     * チケットの表示
     */
    private UnlockStampView mTicketMainView;

    private ImageButton mAuthButton;
    private ImageView mOvalImageView;
    private TextView mName;

    private Concert mConcert;
    private Ticket mTicket;
    private Tour mTour;

    /**
     * フラグメントを生成する.
     *
     * @param position ページ番号
     * @param count    ページ数
     * @return フラグメント
     */
    public static VaccineLockFragment newInstance(int position, int count) {
        VaccineLockFragment fragment = new VaccineLockFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks "no page", and every later lookup of ticket data from the parent is skipped
        // while mPosition stays -1. Saved state wins over the arguments so a recreated fragment
        // keeps the position it last saved.
        mPosition = -1;
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(ARG_POSITION, -1);
            mMaxCount = savedInstanceState.getInt(ARG_COUNT, -1);
        } else {
            Bundle extras = getArguments();
            if (extras != null) {
                mPosition = extras.getInt(ARG_POSITION, -1);
                mMaxCount = extras.getInt(ARG_COUNT, -1);
            }
        }

    }

    /**
     * ticketを日本語で取得する
     */
    public void setJapaneseData() {
        if (mPosition > -1) {
            try {
                // Replaces the current ticket, concert and tour with the parent's original
                // versions for this page. Any exception is printed and leaves whatever fields were
                // already assigned.
                mTicket = getParent().getOriginalTicket(mPosition);
                mConcert = getParent().getOriginalConcert(mPosition);
                mTour = getParent().getOriginalTour();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 親画面から現在のticketを取得し直す
     */
    public void resetView() {
        if (mPosition > -1) {
            try {
                // Same lookup as in onCreateView. Exceptions are dropped silently, which can leave
                // the fields partly updated or still null.
                mTicket = getParent().getTicket(mPosition);
                mConcert = getParent().getConcert(mPosition);
                mTour = getParent().getTour();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vaccine_lock, container, false);
        if (mPosition > -1) {
            try {
                // The page's data is fetched here, before onActivityCreated runs findViews, which
                // reads mConcert and mTicket.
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
        findViews();

        // activateStamp does nothing unless both mTicket and mConcert are non-null, so a page
        // whose lookup failed shows no ticket.
        if (getParent().isStampInitialized()) {
            // Stamp初期化済みの場合のみ、チケット情報有効化
            activateStamp();
        }

        // The rotation starts on every onActivityCreated, independent of whether the stamp was
        // activated.
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
        // view に animation を設定
        mOvalImageView.startAnimation(rotateAnimation);
    }

    void onManualStamped() {
        // Passing true saves and persists the stamped flag without calling back into the parent.
        mStampedListener.onStamped(true);
        activateStamp();
    }

    @Override
    public void onPause() {
        super.onPause();
        // LoaderManager のキャンセル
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
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_COUNT, mMaxCount);
    }

    public void activateStamp() {
        if (mTicket != null && mConcert != null) {
            mTicketMainView.activateStamp(mTicket, mConcert);
        }
    }

    /**
     * スタンプ済みの場合は {@code true}.
     *
     * @return スタンプ済み?
     */
    boolean isStamped() {
        // Reads the check flag, not the value written by setVaccineStamped, so the result depends
        // on how Ticket relates the two.
        return mTicket.getVaccineCheckFlag();
    }

    boolean isStampAvailable() {
        return mTicketMainView.isStampAvailable();
    }

    String getPasscode() {
        return mTicketMainView.getPasscode();
    }

    void onCancelStamp() {
        // The order mirrors the stamp listener: clear the flag in memory, then write it to the
        // main table, then to the inbound table, where failures are swallowed.
        mTicket.setVaccineStamped(false);

        final TicketTable ticketTable = new TicketTable();
        final TicketInboundTable inboundTable = new TicketInboundTable();
        ticketTable.updateVaccineStatus(getActivity(), mTicket);
        try {
            inboundTable.updateVaccineStatus(getActivity(), mTicket);
        } catch (Exception e) {
        }

        // デバイス変更フラグの解除
        PreferenceHelper.setDeviceChanged(getActivity(), false);
        // チケット表示の有効化
        activateStamp();
    }

    private void findViews() {
        View view = getView();
        // UnlockStampView gets the stamp history image and the listener here, so stamps only
        // persist after findViews has run.
        mTicketMainView = view.findViewById(R.id.unlock_page_main);
        ImageView stampHistoryView = view.findViewById(R.id.ticket_page_stamp_history);
        mTicketMainView.setStampImageSetting(stampHistoryView,null);
        mTicketMainView.setStampedListener(mStampedListener);

        mAuthButton = view.findViewById(R.id.ticket_auth);
        mOvalImageView = view.findViewById(R.id.oval_image_view);
        mName = view.findViewById(R.id.name);
        // コンサートごとに「名前の表示」が選択されているときのみ表示する
        if (mConcert.isUserNameVisible()) {
            // 自分のデバイスに代表者のチケットが登録されている場合は「同行者」と表示
            if (mTicket.isApplicantsTicketOnOwnedDevice(getContext())) {
                // When the applicant's ticket is on this device the fixed companion label replaces
                // the user's name. With no such ticket and an empty user name, no text is set, but
                // the view is still made visible.
                mName.setText(getSuffixizedText(getResources().getString(R.string.name_prefix), "同行者"));
            } else if (!mTicket.getUserName().equals("")) {
                mName.setText(getSuffixizedText(getResources().getString(R.string.name_prefix), mTicket.getUserName()));
            }
            mName.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's layout space, so the rest of the page does not shift.
            mName.setVisibility(View.INVISIBLE);
        }
    }

    private SpannableString getSuffixizedText(String prefix, String text) {
        float scale = getResources().getDisplayMetrics().density;
        // prefix is a format string and text fills its placeholder. The span covers only the final
        // two characters; for example, at density 2.0 they are drawn at (int)(16 × 2.0) = 32 px.
        String fixedText = String.format(prefix, text);
        SpannableString fixedTextSpannable = new SpannableString(fixedText);
        fixedTextSpannable.setSpan(
                new AbsoluteSizeSpan((int) (SAFIX_SPANNABLE_PIXEL_SIZE * scale)),
                fixedTextSpannable.length() - 2, fixedTextSpannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return fixedTextSpannable;
    }

    private VaccineLockActivity getParent() {
        return (VaccineLockActivity) getActivity();
    }
}
