/*
 * Shows an entry screen that pages through a user's tickets, with face-picture status checks,
 * manual stamping and a display deadline. onCreate builds a list of concerts and a list of
 * tickets, either from one order plus any concerts grouped with it, or from every ticket under the
 * facility group that contains a given ticket type. Each ticket carries the index of its concert
 * in the concert list, and getters such as getConcert, getTicket and getTour resolve a page
 * position to its data. onResume starts the expiry timer and raises brightness during the imprint
 * term, and onPause undoes both. Loader callbacks share one counter that drives the progress
 * overlay, and stamping or unstamping writes the state to both ticket tables, records the use and
 * sends logs.
 */
package jp.quatedor.ticket.activity.FaceRecognitionQR;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.ticket.CustomPagerIndicator;
import jp.quatedor.ticket.activity.ticket.PasscodeDialogFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.facepicture.FacePictureApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.api.stampinfo.StampInfoApiResult;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.TableAInboundTable;
import jp.quatedor.ticket.db.TableATable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketListInboundTable;
import jp.quatedor.ticket.db.TicketListTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.loader.CancelDistributeApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.loader.ReturnDistributeApiLoader;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.loader.StampInfoApiLoader;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.ConcertGroup;
import jp.quatedor.ticket.model.ConcertGroups;
import jp.quatedor.ticket.model.TableA;
import jp.quatedor.ticket.model.TableB;
import jp.quatedor.ticket.model.TableC;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.model.ViewedTicketInfo;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.stamp.NewStampView.NewStampedListener;
import jp.quatedor.ticket.util.FacePicturePreferenceHelper;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import org.apache.http.util.TextUtils;

/**
 * Acts as both listeners of PasscodeDialogFragment, so the auth button's passcode dialog reports
 * its result to onPasscodeInput and onDialogClose here.
 */
public class FaceRecognitionQRActivity extends AbstractBaseActivity implements PasscodeDialogFragment.PasscodeListener, PasscodeDialogFragment.DialogListener {



	/* ------------------------------------------------------------------------ *
	 * Primitive Constant
	 * ------------------------------------------------------------------------ */

	/**
	 * チケット表示の有効期限
	 */
	private static final long EXPIRE_DURATION = 1000 * 60 * 60;

	/**
	 * Safety margin before the deadline: startExpirationTimer shows the expiry alert at once when
	 * the screen resumes within 5,000 ms of mExpireTime, instead of scheduling a timer that would
	 * fire almost immediately.
	 */
	private static final long EXPIRE_DURATION_BUFFER = 1000 * 5;

	/**
	 * Sentinel for mExpireTime meaning no deadline, so startExpirationTimer returns without
	 * scheduling anything. onCreate stores Long.MAX_VALUE, the same value, when every
	 * concert/ticket pair can be shown offline.
	 */
	private static final long EXPIRATION_DISABLED = Long.MAX_VALUE;

	/**
	 * Sentinel meaning no deadline has been fixed yet; the first startExpirationTimer call
	 * replaces it with now plus EXPIRE_DURATION (3,600,000 ms). Being one below
	 * EXPIRATION_DISABLED keeps the two sentinels distinct, while both stay far above any real
	 * clock value, so the restored-state check in onCreate does not finish on either.
	 */
	private static final long EXPIRATION_READY = EXPIRATION_DISABLED - 1;



	/* ------------------------------------------------------------------------ *
	 * String Constant
	 * ------------------------------------------------------------------------ */

	private static final String ARG_CONCERT_ID = "ARG_CONCERT_ID";

	private static final String ARG_ORDER_NO = "ARG_ORDER_NO";

	/**
	 * Starting page index; bindData reads it from the launch intent only, because it is not
	 * written to the saved state.
	 */
	private static final String ARG_PAGER_INDEX = "ARG_PAGER_INDEX";

	/**
	 * Bundle key for loader args: showNoFacePictureAlert passes the tour's face picture id under
	 * it, and mFacePictureWithIdLoaderCallbacks reads it back.
	 */
	private static final String ARG_FACE_PICTURE_ID = "ARG_FACE_PICTURE_ID";

	/**
	 * Written only to the saved-instance state, so a recreated screen keeps the original deadline
	 * instead of starting a fresh hour.
	 */
	private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";

	/**
	 * Optional extra; when present, onCreate takes the facility-group flow instead of the order
	 * flow, and the order number may be empty.
	 */
	private static final String ARG_FACILITY_GROUP_TICKET_TYPE_ID = "ARG_FACILITY_GROUP_TICKET_TYPE_ID";



	/* ------------------------------------------------------------------------ *
	 * Integer Constant
	 * ------------------------------------------------------------------------ */

	private static final int SEC_TO_MILLIS = 1000;

	/* ------------------------------------------------------------------------ *
	 * Integer Constant
	 * ------------------------------------------------------------------------ */

	static final int LOADER_ID_USE_TICKET = 0x1001;

	/**
	 * Loader ids for the support LoaderManager; onPause destroys the use-ticket, face-picture and
	 * stamp-info loaders.
	 */
	private static final int LOADER_ID_FACE_PICTURE = 0x1004;

	private static final int LOADER_ID_STAMPINFO_API = 0x1005;

	private static final int LOADER_ID_SENDLOGS = 0x1006;

	/**
	 * Brightness and brightness mode captured by setMaxbrightness before it overrides them. Null
	 * means nothing is saved: restoreBrightness then skips that value, and a second
	 * setMaxbrightness keeps the first saved values rather than the forced maximum.
	 */
	private Integer originalBrightness;

	private Integer originalBrightnessMode;

	/* ------------------------------------------------------------------------ *
	 * Variable
	 * ------------------------------------------------------------------------ */

	private AtomicInteger mProcessCount;
	/**
	 * Absolute deadline in epoch milliseconds, or one of the EXPIRATION_READY /
	 * EXPIRATION_DISABLED sentinels; kept across recreation via ARG_EXPIRE_TIME.
	 */
	private long mExpireTime = EXPIRATION_READY;

	/**
	 * Pending expiry timer; startExpirationTimer replaces it and onPause cancels it, so the
	 * deadline is watched only while the screen is in the foreground.
	 */
	private Timer mExpirationTimer;

	/**
	 * Order number from the intent or saved state; onCreate accepts it empty only in the
	 * facility-group flow.
	 */
	private String mOrderNo;

	/**
	 * Marker bundle: mCancelDistributionLoaderCallbacks picks the cancel loader only when it
	 * receives this very instance, because Bundle does not override equals and the comparison is
	 * by identity.
	 */
	private final Bundle mLoaderArgCancelDistribute = new Bundle();




	/* ------------------------------------------------------------------------ *
	 * Instance Reference
	 * ------------------------------------------------------------------------ */

	private List<Concert> mConcerts;

	/**
	 * Displayed tickets, one pager page each; each entry's mConcertIndex is a position in
	 * mConcerts, which getConcert and getTour rely on.
	 */
	private List<QRViewTicket> mTickets;

	/**
	 * Tour of the launching concert in the order flow; null in the facility-group flow, where
	 * getTour looks the tour up from the current ticket's concert.
	 */
	private Tour mTour;

	/**
	 * Concerts and tickets read from ConcertTable/TicketTable alongside the displayed ones when
	 * the language is not Japanese; in Japanese they stay empty.
	 */
	private List<Concert> mOriginalConcert;

	private List<QRViewTicket> mOriginalTickets;

	/**
	 * Tour from TourTable for the same concert, loaded only in the non-Japanese order flow.
	 */
	private Tour mOriginalTour;

	/**
	 * Set when the facility-group flow finds no ticket and falls back to a single placeholder
	 * page.
	 */
	private boolean mIsNoneTicket = false;



	/**
	 * Set once initTicketView has run.
	 */
	private boolean mStampInitialized;

	/**
	 * Set by facePictureConditionDidCheck; pages created after that check can read it through
	 * isFacePictureInitialized.
	 */
	private boolean mFacePictureInitialized;

	/**
	 * In the order flow, true when any loaded concert had not been marked read at launch; the
	 * alerts for statuses 854 and 857 appear only then.
	 */
	private boolean mIsFirstAccess = false;



	/**
	 * Ticket type id that selects the facility group; null means the order flow.
	 */
	private String mFacilityGroupTicketTypeId;

	/**
	 * Display type of the matched TableB, or -1 when none matched.
	 */
	private long mFacilityGroupDisplayType = -1;

	/**
	 * Set when a ticket id listed in the facility group has no row in the ticket table; onResume
	 * then shows an alert whose button finishes the screen.
	 */
	private boolean mIsTourApiUnfinished = false;

	/**
	 * Face-picture status texts set by checkFacePictureCondition: the localized label and a fixed
	 * Japanese line. Pages read them through getEmtgMessage and getJaEmtgMessage.
	 */
	private String mEmtgMessage = "";

	private String mJaEmtgMessage = "";


	/* ------------------------------------------------------------------------ *
	 * View*
	 * ------------------------------------------------------------------------ */

	private CustomPagerIndicator mPageIndicator;

	/**
	 * Pager of ticket pages; null until setContentView runs, which finish and setPagerSwipeHold
	 * check for.
	 */
	private CustomViewPager mPager;

	private TextView mMessage;

	private ImageView mSpecialEvent;

	private ImageButton mAuthButton;



	/* New Stamp */
	private View mBottomBackground;

	/**
	 * Fragment tag per pager position, filled in instantiateItem so getCurrentPage and
	 * facePictureConditionDidCheck can find live fragments through the FragmentManager.
	 */
	private SparseArray<String> mPageTags = new SparseArray<String>();

	/**
	 * Fragments created by getItem, cached by position so the same instance is returned if the
	 * adapter asks again.
	 */
	private final Map<Integer, FaceRecognitionQRFragment> mTicketPages = new HashMap<>();


	/**
	 * Lets a page freeze or release horizontal swiping; does nothing before setContentView has
	 * created the pager.
	 */
	public void setPagerSwipeHold(boolean swipeHold) {
		if (mPager != null) {
			mPager.setSwipeHold( swipeHold );
		}
	}


	/**
	 * ViewPager whose swiping can be switched off. While isSwipeHold is set it neither intercepts
	 * nor handles touches, so gestures go to the child views and the page does not move.
	 */
	public static class CustomViewPager extends ViewPager {
		boolean isSwipeHold = false;

		public CustomViewPager(Context context) {
			super(context);
		}

		public CustomViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setSwipeHold(boolean isSwipeHold) {
			this.isSwipeHold = isSwipeHold;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (isSwipeHold) return false;
			return super.onTouchEvent(ev);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (isSwipeHold) return false;
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}
	}




	/**
	 * Opens on the first page of the order's tickets, with no facility-group type id.
	 */
	public static void start(AbstractBaseActivity activity, long concertId, String orderNo) {
		start(activity, concertId, orderNo, 0, null);
	}



	/**
	 * tableCを渡すと、そのチケット種別を含む施設グループのチケットを表示する
	 *
	 * @param activity
	 * @param concertId
	 * @param orderNo
	 * @param tableC
	 */
	public static void start(AbstractBaseActivity activity, long concertId, String orderNo, TableC tableC) {
		// A null tableC falls through to the order flow with no type id.
		final String tableCItemId = tableC != null ? tableC.getItemId(): null;
		start(activity, concertId, orderNo, 0, tableCItemId);
	}



	public static void start(AbstractBaseActivity activity, long concertId, String orderNo, int position) {
		start(activity, concertId, orderNo, position, null);
	}


	/**
	 * Declines to start when the activity is null or the order number empty, unless a type id is
	 * given. With a type id it proceeds even when the order number is empty, because onCreate then
	 * builds the list from the facility group.
	 */
	public static void start(AbstractBaseActivity activity, long concertId, String orderNo, int position, String facilityGroupTicketTypeId) {
		if ((activity == null || TextUtils.isEmpty(orderNo)) && facilityGroupTicketTypeId == null) {
			return;
		}
		final Intent intent = new Intent(activity, FaceRecognitionQRActivity.class);

		intent.putExtra(ARG_CONCERT_ID, concertId);

		intent.putExtra(ARG_ORDER_NO, orderNo);

		intent.putExtra(ARG_PAGER_INDEX, position);

		if (facilityGroupTicketTypeId != null) {
			intent.putExtra(ARG_FACILITY_GROUP_TICKET_TYPE_ID, facilityGroupTicketTypeId);
		}

		// Launched for a result: finish returns a QR_TICKET_RESULT marker and the id of the ticket
		// on screen. ActivityMode.MODAL and the request code go to AbstractBaseActivity's
		// startActivityForResult.
		activity.startActivityForResult(intent, ActivityMode.MODAL, 262);

		return;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// A user who is not logged in makes the screen finish at once. The whole setup runs
			// inside a try that finishes the screen and rethrows on any failure.
			if (isLoggedIn()) {

				long concertId = -1L;

				// A first launch reads the intent; recreation reads the saved bundle, including
				// the stored deadline.
				if ( savedInstanceState == null) {

					final Intent intent = getIntent();

					if ( intent != null ) {

						concertId = intent.getLongExtra( ARG_CONCERT_ID, -1L );

						mOrderNo = intent.getStringExtra( ARG_ORDER_NO );

						mFacilityGroupTicketTypeId = intent.getStringExtra( ARG_FACILITY_GROUP_TICKET_TYPE_ID );

					}

				} else {

					concertId = savedInstanceState.getLong( ARG_CONCERT_ID, -1L );

					mOrderNo = savedInstanceState.getString( ARG_ORDER_NO );

					mFacilityGroupTicketTypeId = savedInstanceState.getString( ARG_FACILITY_GROUP_TICKET_TYPE_ID );

					mExpireTime = savedInstanceState.getLong( ARG_EXPIRE_TIME, EXPIRATION_READY );



					// A restored deadline that has already passed closes the screen instead of
					// showing an expired ticket. The sentinels lie far in the future, so they pass
					// this check.
					if ( System.currentTimeMillis() >= mExpireTime ) {

						finish();

						return;

					}

				}



				// Needs either an order number or a type id; with neither there is nothing to
				// show.
				if ( TextUtils.isEmpty( mOrderNo ) && mFacilityGroupTicketTypeId == null ) {

					finish();

					return;

				}

				mConcerts = new ArrayList<Concert>();
				mOriginalConcert = new ArrayList<Concert>();

				Concert concert;
				Concert original = null;
				// In Japanese the concert comes from ConcertTable. Otherwise it comes from
				// ConcertInboundTable, and the ConcertTable row is kept as the original.
				if (LanguageUltility.isJa()) {
					concert = new ConcertTable().get( this, concertId );
				}
				else {
					concert = new ConcertInboundTable().get( this, concertId );
					original = new ConcertTable().get( this, concertId );
				}


				// TableA Flow
				if ( mFacilityGroupTicketTypeId == null ) {

					// The order flow needs the launching concert; a missing row finishes the
					// screen in the else branch below.
					if ( concert != null ) {

						final String cid = concert.getItemId();
						final String orderNo = mOrderNo;


						if (LanguageUltility.isJa()) {
							mTour = new TourTable().getByItemId( this, concert.getTourId() );
						}
						else {
							mTour = new TourInboundTable().getByItemId( this, concert.getTourId() );
							mOriginalTour = new TourTable().getByItemId( this, concert.getTourId() );
						}


						TicketTable ticketTable = new TicketTable();
						TicketInboundTable inboundTicketTable = new TicketInboundTable();

						// Displayed tickets come from the table that matches the language; the
						// original list is read from TicketTable only when the language is not
						// Japanese.
						final List<Ticket> firstTicketList = LanguageUltility.isJa() ? ticketTable
								.getByCidAndOrderNo( this, cid, orderNo ) : inboundTicketTable
								.getByCidAndOrderNo( this, cid, orderNo );

						final List<Ticket> originalList = LanguageUltility.isJa() ? null : ticketTable
								.getByCidAndOrderNo( this, cid, orderNo );

						mTickets = new ArrayList<QRViewTicket>();
						mOriginalTickets = new ArrayList<QRViewTicket>();


						boolean hasToday = false;

						// Keeps tickets that can show a stamp ticket (with the vaccine check when
						// the concert requires vaccination) and are not mirrors. Index 0 ties them
						// to the launching concert, which is added to mConcerts first. hasToday
						// records whether any kept ticket falls on the concert's day.
						for ( Ticket t : firstTicketList ) {
							final QRViewTicket ticket = new QRViewTicket( t, 0 );

							if ( concert.getRequireVaccination() ) {
								if ( !t.canShowNewStampTicketWithVaccine(getApplicationContext()) || ticket.isMirror() ) {
									continue;
								}
							} else {
								if ( !t.canShowNewStampTicket() || ticket.isMirror() ) {
									continue;
								}
							}

							mTickets.add( ticket );

							if ( concert.isToday(ticket) ) {
								hasToday = true;
							}
						}


						mConcerts.add( concert );

						// Builds the parallel original list with the same filters and index 0; its
						// today results also feed hasToday.
						if (!LanguageUltility.isJa() && originalList != null) {

							//Origin Type Check
							for ( Ticket t : originalList ) {
								if ( concert.getRequireVaccination() ) {
									QRViewTicket ticket = new QRViewTicket(t, 0);

									if ( !t.canShowNewStampTicketWithVaccine(getApplicationContext()) || ticket.isMirror() ) {
										continue;
									}

									mOriginalTickets.add(ticket);

									if ( concert.isToday(ticket) ) {
										hasToday = true;

									}
								} else {
									if ( !t.canShowNewStampTicket() || t.isMirror() ) {
										continue;
									}

									QRViewTicket ticket = new QRViewTicket(t, 0);

									mOriginalTickets.add(ticket);

									if ( concert.isToday(ticket) ) {
										hasToday = true;
									}

								}
							}

							mOriginalConcert.add( original );
						}


						// 飛び火
						if ( concert.isConcertGroup() ) {
							// Grouped concerts are stored as JSON. Each entry names a cid and an
							// order number whose tickets join the same pager.
							final String concertGroupListJsonString = concert.getConcertGroupListJsonString();

							final ConcertGroups group = new Gson().fromJson(concertGroupListJsonString, ConcertGroups.class);
							// Group concerts get indexes 1, 2, … in the order they are appended to
							// mConcerts, which keeps mConcertIndex aligned with that list.
							int concertIndex = 1;

							for ( ConcertGroup item : group.getConcertGroupList() ) {
								if ( item == null ) {
									continue;
								}

								final String itemCid = item.getCid();
								final String itemOrderNo = item.getOrderNo();
								// Skips only the entry that is the launching order itself (same
								// cid and order number); another order of the same concert is
								// still added.
								if ( !itemCid.equals( cid ) || ( itemCid.equals( cid ) && !itemOrderNo.equals( orderNo ) ) ) {

									final Concert concertConcertGroup = LanguageUltility.isJa() ? new ConcertTable().getByItemId(this, itemCid) : new ConcertInboundTable().getByItemId(this, itemCid);
									final Concert concertConcertGroupOriginal = new ConcertTable().getByItemId(this, itemCid);

									final List<Ticket> concertGroupTicketListOriginal = LanguageUltility.isJa() ? ticketTable.getByCidAndOrderNo( this, itemCid, itemOrderNo ) : inboundTicketTable.getByCidAndOrderNo( this, itemCid, itemOrderNo );
									final List<Ticket> concertGroupTicketList = ticketTable.getByCidAndOrderNo( this, itemCid, itemOrderNo );

									for ( Ticket t : concertGroupTicketListOriginal ) {
										final QRViewTicket ticket = new QRViewTicket( t, concertIndex );

										// Keeps group tickets whose today status matches hasToday:
										// if the launching order has a ticket today, only today's
										// group tickets are shown, otherwise only those not today.
										// The launching concert's vaccination rule also applies to
										// group tickets.
										if ( hasToday != concertConcertGroup.isToday( ticket ) ) {
											continue;
										}
										if ( concert.getRequireVaccination() ) {
											if ( !t.canShowNewStampTicketWithVaccine(getApplicationContext()) || ticket.isMirror() ) {
												continue;
											}
											mTickets.add( ticket );
										} else {

											if ( !t.canShowNewStampTicket() || ticket.isMirror() ) {
												continue;
											}
											mTickets.add( ticket );
										}
									}

									// Added even when every ticket of this entry was filtered out,
									// so the concert list and the index advance together.
									mConcerts.add(concertConcertGroup);

									// For non-Japanese, the TicketTable list is filtered the same
									// way into mOriginalTickets.
									if (!LanguageUltility.isJa()) {

										if (concertGroupTicketListOriginal != null && concertGroupTicketList != null) {
											for ( Ticket t : concertGroupTicketList ) {
												final QRViewTicket ticket = new QRViewTicket( t, concertIndex );

												if ( hasToday != concertConcertGroup.isToday( ticket ) ) {
													continue;
												}
												if ( concert.getRequireVaccination() ) {
													if ( !t.canShowNewStampTicketWithVaccine(getApplicationContext()) || ticket.isMirror() ) {
														continue;
													}
													mOriginalTickets.add( ticket );
												} else {

													if ( !t.canShowNewStampTicket() || ticket.isMirror() ) {
														continue;
													}
													mOriginalTickets.add( ticket );
												}
											}

											mOriginalConcert.add(concertConcertGroupOriginal);
										}
									}

									// Advances only for entries that were actually added, so
									// skipped entries leave no gap in mConcerts.
									++concertIndex;

								}
							}

							// Orders pages by cid, then order number, then branch number
							// ascending; a null cid or order number leaves that key equal, so ties
							// fall through to the next key. Example: (c1, o2, 1), (c1, o1, 3),
							// (c1, o1, 0) sort to (c1, o1, 0), (c1, o1, 3), (c1, o2, 1). Sorting
							// keeps each ticket's mConcertIndex, so getConcert still resolves
							// correctly.
							Collections.sort( mTickets, new Comparator<QRViewTicket>() {
								@Override
								public int compare( QRViewTicket lhs, QRViewTicket rhs ) {

									int ret = 0;

									final String lCid = lhs.getCId();

									final String rCid = rhs.getCId();

									if ( lCid != null && rCid != null ) {

										ret = lCid.compareTo( rCid );
									}

									if ( ret == 0 ) {

										final String lOrderNo = lhs.getOrderNo();

										final String rOrderNo = rhs.getOrderNo();

										if ( lOrderNo != null && rOrderNo != null ) {

											ret = lOrderNo.compareTo( rOrderNo );

										}

									}

									if ( ret == 0 ) {

										final int lBranchNo = lhs.getBranchNo();
										final int rBranchNo = rhs.getBranchNo();

										if ( lBranchNo > rBranchNo ) {
											ret = 1;

										} else if ( lBranchNo < rBranchNo ) {

											ret = -1;

										}

									}

									return ret;

								}
							} );

							// Applies the same ordering to the original list, so positions line up
							// whenever both lists hold the same tickets.
							if (!LanguageUltility.isJa() && mOriginalTickets != null) {
								Collections.sort( mOriginalTickets, new Comparator<QRViewTicket>() {
									@Override
									public int compare( QRViewTicket lhs, QRViewTicket rhs ) {

										int ret = 0;

										final String lCid = lhs.getCId();

										final String rCid = rhs.getCId();

										if ( lCid != null && rCid != null ) {

											ret = lCid.compareTo( rCid );
										}

										if ( ret == 0 ) {

											final String lOrderNo = lhs.getOrderNo();

											final String rOrderNo = rhs.getOrderNo();

											if ( lOrderNo != null && rOrderNo != null ) {

												ret = lOrderNo.compareTo( rOrderNo );

											}

										}

										if ( ret == 0 ) {

											final int lBranchNo = lhs.getBranchNo();
											final int rBranchNo = rhs.getBranchNo();

											if ( lBranchNo > rBranchNo ) {
												ret = 1;

											} else if ( lBranchNo < rBranchNo ) {

												ret = -1;

											}

										}

										return ret;

									}
								} );
							}

						}

					} else {

						finish();
						return;

					}


				} else {   // TableC Flow

					// The facility-group flow has no single tour; getTour resolves a tour per page
					// from the current ticket's concert.
					mTour = null;
					mTickets = new ArrayList<QRViewTicket>();

					mOriginalTour = null;
					mOriginalTickets = new ArrayList<QRViewTicket>();

					TableB targetTableB = null;

					TableATable tableATable = new TableATable();
					TableAInboundTable inboundTableATable = new TableAInboundTable();

					TicketListTable ticketListTable = new TicketListTable();
					TicketListInboundTable inboundTicketTable = new TicketListInboundTable();



					if (LanguageUltility.isJa()) {
						//From TableA to TableC
						List<TableA> tableAList = null;

						// Contents API mode 2 reads the groups from the ticket-list table; any
						// other mode reads them from TableATable.
						if (PreferenceHelper.getContentsApiMode(this) == 2) {
							tableAList = ticketListTable.get( this );
						} else {
							tableAList = tableATable.get( this );
						}


						if ( tableAList != null ) {

							// Scans every group for the TableC whose item id equals the requested
							// type id. If several match, the last one scanned wins, and its TableB
							// supplies the pages and the display type.
							for ( TableA tableA : tableAList ) {

								List<TableB> tableBList = tableA.getTableBList();

								for ( TableB tableB : tableBList ) {

									List<TableC> tableCList = tableB.getTableCList();

									for ( TableC tableC : tableCList ) {

										if ( tableC.getItemId().equals( mFacilityGroupTicketTypeId ) ) {

											targetTableB = tableB;
											mFacilityGroupDisplayType = targetTableB.getDisplayType();
										}

									}

								}

							}
						}

					} else {
						// Runs the same search over the inbound tables for non-Japanese.
						List<TableA> tableAList = null;

						if (PreferenceHelper.getContentsApiMode(this) == 2) {
							tableAList = inboundTicketTable.get( this );
						} else {
							tableAList = inboundTableATable.get( this );
						}


						if ( tableAList != null ) {

							for ( TableA tableA : tableAList ) {

								List<TableB> tableBList = tableA.getTableBList();

								for ( TableB tableB : tableBList ) {

									List<TableC> tableCList = tableB.getTableCList();

									for ( TableC tableC : tableCList ) {

										if ( tableC.getItemId().equals( mFacilityGroupTicketTypeId ) ) {

											targetTableB = tableB;
											mFacilityGroupDisplayType = targetTableB.getDisplayType();
										}

									}

								}

							}
						}
					}


					TicketTable ticketTable = new TicketTable();
					TicketInboundTable inboundTicketTable2 = new TicketInboundTable();

					// Starts at -1 so the first new concert gets index 0.
					int concertIndex = -1;


					List<String> tourApiCheckList = new ArrayList<String>();

					List<Integer> list = new ArrayList<Integer>();
					// An unmatched type id yields an empty list, which leads to the placeholder
					// page below.
					final List<TableC> tableCList = targetTableB != null ? targetTableB.getTableCList() : new ArrayList<TableC>();

					for ( TableC tableC : tableCList ) {

						List<String> tkidList = tableC.getTkidList();

						// Every ticket id of every TableC in the matched group becomes a candidate
						// page.
						for ( String tkid : tkidList ) {
							Ticket ticket = null;
							Ticket originalTicket = null;

							if (LanguageUltility.isJa()) {
								ticket = ticketTable.getByItemId(this, tkid);
								originalTicket = null;
							}
							else {
								ticket = inboundTicketTable2.getByItemId(this, tkid);
								originalTicket = ticketTable.getByItemId(this, tkid);
							}


							// TourAPIが終わっていない
							if (ticket == null) {
								// Sets the flag for onResume's alert. The break leaves only the
								// current TableC's id list, and the remaining TableC entries are
								// still scanned.
								mIsTourApiUnfinished = true;
								break;
							}

							String cid = ticket.getCId();

							// Concert index of this ticket; concertIndex keeps the last newly added index
							int ticketConcertIndex;

							// concertIndex
							if ( !tourApiCheckList.contains(cid) ) {

								// The first sighting of a cid appends its concert (and, for
								// non-Japanese, the ConcertTable original) and takes the next
								// index. tourApiCheckList grows in step, so indexOf for a repeated
								// cid equals the index it got. Example: cids A, B, A map to 0, 1,
								// 0.
								Concert ticketConcert = null;

								if (LanguageUltility.isJa()) {
									ticketConcert = new ConcertTable().getByItemId( this, cid );
								}
								else {
									ticketConcert = new ConcertInboundTable().getByItemId(this, cid);
									Concert originalConcert = new ConcertTable().getByItemId(this, cid);
									mOriginalConcert.add(originalConcert);
								}

								mConcerts.add( ticketConcert );

								concertIndex = concertIndex + 1;

								tourApiCheckList.add(cid);

								list.add(concertIndex);

								ticketConcertIndex = concertIndex;

							} else {

								int index = tourApiCheckList.indexOf( cid );
								ticketConcertIndex = index;

							}

							list.add(ticketConcertIndex);

							// Applies the same stamp, vaccine and mirror filter as the order flow,
							// using the vaccination rule of the concert loaded from the launch
							// concert id. An original ticket is added only when the ticket passes
							// and a TicketTable row exists.
							final QRViewTicket ticketQRTicket = new QRViewTicket( ticket, ticketConcertIndex );

							if ( concert.getRequireVaccination() ) {
								if ( !ticket.canShowNewStampTicketWithVaccine(getApplicationContext()) || ticketQRTicket.isMirror() ) {
									continue;
								}

								mTickets.add( ticketQRTicket );

								if (!LanguageUltility.isJa() && originalTicket != null) {
									final QRViewTicket originalTicketQRTicket = new QRViewTicket( originalTicket, ticketConcertIndex );
									mOriginalTickets.add( originalTicketQRTicket );
								}



							} else {
								if ( !ticket.canShowNewStampTicket() || ticketQRTicket.isMirror() ) {
									continue;
								}

								mTickets.add( ticketQRTicket );

								if (!LanguageUltility.isJa() && originalTicket != null) {
									final QRViewTicket originalTicketQRTicket = new QRViewTicket( originalTicket, ticketConcertIndex );
									mOriginalTickets.add( originalTicketQRTicket );
								}

							}

						}
					}

					// Must exist before any updateProcessCount call; initTicketView, which runs
					// next, can trigger one through checkFacePictureCondition.
					mProcessCount = new AtomicInteger( 0 );

					final int size = mTickets.size();

					// With no ticket, a blank concert and a blank ticket make one placeholder
					// page, which setContentView needs because it reads the first ticket. Ticket
					// initialization and page restore are skipped.
					if ( 1 > size ) {
						mIsNoneTicket = true;
						Concert emptyConcert = new Concert();

						mConcerts.add( emptyConcert );
						QRViewTicket emptyTicket = new QRViewTicket();

						mTickets.add(emptyTicket);

						setContentView();

						setupPages();
						return;
					} else {
						// This flow returns here, so the tour check, offline check, network check
						// and first-access flag below apply only to the order flow.
						setContentView();

						setupPages();
						initTicketView();
						bindData();
						return;
					}


				}



				// The order flow needs a tour and at least one ticket; otherwise the screen
				// closes.
				if ( mTour == null || mTickets == null || mTickets.size() < 1 ) {

					finish();
					return;

				}

				mProcessCount = new AtomicInteger( 0 );

				boolean isFacePictureLoading = false;

				// Any unread concert marks this as a first access, which governs the 854/857 alert
				// in checkFacePictureCondition.
				for (Concert concertItem: mConcerts) {
					if (!concertItem.getIsRead()) {
						isFacePictureLoading = true;
						break;
					}
				}

				mIsFirstAccess = isFacePictureLoading;

				boolean isNetworkAvailable = SystemInfo.isConnectInternet( this );

				boolean isCanShowofflineAll = true;
				// isCanShowofflineAll stays true only if canShowOfflineNow passes for every
				// concert paired with every ticket; once false, nothing sets it back.
				for (Concert targetConcert : mConcerts) {
					for (Ticket ticket : mTickets) {
						if (!targetConcert.canShowOfflineNow(ticket)) {
							isCanShowofflineAll = false;
							break;
						}
					}
				}

				// Tickets that can all be shown offline get no deadline, unless a restored
				// deadline is already in place. Otherwise a missing network shows an alert whose
				// button closes the screen, and setup stops.
				if ( isCanShowofflineAll) {

					if ( mExpireTime == EXPIRATION_READY ) {

						mExpireTime = Long.MAX_VALUE;

					}

				} else if (!isNetworkAvailable) {

					showAlert( R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							finish();
						}

					} );
					return;
				}



				setContentView();

				setupPages();

				initTicketView();

				bindData();
			} else {
				finish();
			}
		} catch (Throwable e) {
			finish();
			throw e;
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// Set by the facility-group flow when ticket rows are missing; the alert's button closes
		// the screen.
		if (mIsTourApiUnfinished) {
			showAlert( R.string.confirm_message_ticket_information2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					finish();
				}
			} );
		}

		// isRequiredSharing and startShare come from AbstractBaseActivity; the timer and
		// brightness handling run only when sharing is not required.
		if ( isRequiredSharing() ) {

			startShare();

		} else {
			startExpirationTimer();

			boolean isImprint = false;

			// If any concert/ticket pair is inside its imprint term, the screen is kept on and
			// brightness forced to maximum until onPause.
			for (Concert concert: mConcerts) {
				for (Ticket ticket: mTickets) {
					if (concert.isInImprintTerm(ticket)) {
						isImprint = true;
						break;
					}
				}
			}

			if (isImprint) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				setMaxbrightness();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Sizes the status-bar spacer to mStatusBarHeight with a full-width (-1, MATCH_PARENT)
		// layout; layouts without the spacer are left alone.
		View statusBarAria = findViewById(R.id.status_bar_margin_area);

		if (statusBarAria == null) {
			return;
		}

		statusBarAria.setLayoutParams(new ConstraintLayout.LayoutParams(-1,
				mStatusBarHeight));
	}


	@Override
	protected void onPause() {

		super.onPause();

		// 有効期限
		stopExpirationTimer();

		// Leaving the screen closes the passcode dialog and destroys the use-ticket, face-picture
		// and stamp-info loaders, so their callbacks do not run while paused.
		PasscodeDialogFragment.dismiss( getSupportFragmentManager() );

		getSupportLoaderManager().destroyLoader( LOADER_ID_USE_TICKET );

		getSupportLoaderManager().destroyLoader( LOADER_ID_FACE_PICTURE );

		getSupportLoaderManager().destroyLoader( LOADER_ID_STAMPINFO_API );

		// Repeats onResume's imprint test. When it no longer holds, restoreBrightness is skipped
		// and the saved values stay for a later restore.
		boolean isImprint = false;

		for (Concert concert: mConcerts) {
			for (Ticket ticket: mTickets) {
				if (concert.isInImprintTerm(ticket)) {
					isImprint = true;
					break;
				}
			}
		}


		if (isImprint) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			restoreBrightness();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {

		super.onSaveInstanceState( outState );

		// The concert id is copied from the launch intent, since the activity keeps no field for
		// it; the deadline is stored so that recreation keeps counting toward the same moment.
		final Intent intent = getIntent();

		outState.putLong( ARG_CONCERT_ID, intent != null ? intent.getLongExtra( ARG_CONCERT_ID, -1L ) : -1L );

		outState.putString( ARG_ORDER_NO, mOrderNo );

		outState.putString( ARG_FACILITY_GROUP_TICKET_TYPE_ID, mFacilityGroupTicketTypeId );

		outState.putLong( ARG_EXPIRE_TIME, mExpireTime );

	}



	private void setContentView() {

		// Must run before setupPages, which uses the mPager and mPageIndicator found here.
		setContentView( R.layout.activity_face_qr_ticket );

		mPager = (CustomViewPager) findViewById( R.id.view_pager );

		setNavigationBarResource();

		/* Bottom View Setting */
		mMessage = (TextView) findViewById( R.id.notice_message );
		mMessage.setText( getResources().getString( R.string.ticket_top_notice ) );

		mSpecialEvent = (ImageView) findViewById(R.id.special_event_ticket_img);

		// The adapter is not set yet, so the current item is 0 and the badge reflects the first
		// ticket; mTickets must hold at least one entry here.
		int currentPager = mPager.getCurrentItem();

		if ( mTickets.get( currentPager ).getTokuteiKougyoFlg() ) {
			mSpecialEvent.setVisibility( View.VISIBLE );
		} else {
			mSpecialEvent.setVisibility( View.INVISIBLE );
		}


		/* Auth Button Setting */
		mAuthButton = (ImageButton) findViewById(R.id.auth_button);

		WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		mPageIndicator = (CustomPagerIndicator) findViewById(R.id.pager_indicator);
		// Gives the indicator the page count and the full display width in pixels.
		mPageIndicator.setTicketList(mTickets.size(), size.x, "faceQR");

		mBottomBackground = findViewById(R.id.bottom_background);
		// Places the bottom background at 46% of the display height, e.g. 920 px on a display 2000
		// px tall.
		mBottomBackground.setY((float) (size.y * 0.46));
	}



	private void setNavigationBarResource() {

		View navigationBarContainerView = findViewById( R.id.navigation_bar );

		if ( navigationBarContainerView == null ) {

			return;
		}



		// View.findViewById also matches the view itself, so this returns the container when it
		// carries the navigation_bar id.
		RelativeLayout navi = (RelativeLayout) navigationBarContainerView.findViewById( R.id.navigation_bar );

		navi.setBackgroundColor(	Color.TRANSPARENT );

		/* Show Title */
		TextView titleText = (TextView) navigationBarContainerView.findViewById( R.id.nav_bar_title );
		titleText.setText( R.string.title_enter_ticket );

		// Gravity to Center
		titleText.setGravity( Gravity.CENTER );



		/* Hide All Button in Right Area */
		( (ImageButton) navigationBarContainerView.findViewById( R.id.nav_bar_right_button_menu ) ).setVisibility( View.GONE );
		( (TextView) navigationBarContainerView.findViewById( R.id.nav_bar_right_button_menu_text ) ).setVisibility( View.GONE );
		( (LinearLayout) navigationBarContainerView.findViewById( R.id.nav_bar_Image_button_frame ) ).setVisibility( View.GONE );

		/* Hide All Button in Left Area */
		( (ImageButton) navigationBarContainerView.findViewById( R.id.nav_bar_left_button ) ).setVisibility( View.GONE );
		( navigationBarContainerView.findViewById( R.id.nav_bar_Image_button2 ) ).setVisibility( View.GONE );

		/* Show Button in Right Area */
		( (ImageButton) navigationBarContainerView.findViewById( R.id.nav_bar_right_button_close ) ).setVisibility( View.VISIBLE );
		( (ImageButton) navigationBarContainerView.findViewById( R.id.nav_bar_right_button_close2 ) ).setVisibility( View.VISIBLE );


	}


	/**
	 * Restores the page index from the launch intent; the saved-instance bundle does not carry it.
	 */
	private void bindData() {

		// Index of Pager
		mPager.setCurrentItem( getIntent().getIntExtra( ARG_PAGER_INDEX, 0 ) );

	}

	private void setupPages() {

		// Keeps up to six pages on each side alive, so neighbouring fragments and their tags in
		// mPageTags stay available to facePictureConditionDidCheck.
		mPager.setOffscreenPageLimit( 6 );

		mPager.setAdapter( new TicketPagerAdapter( getSupportFragmentManager() ) );

		// Indicator taps move the pager and pager swipes move the indicator. ViewPager reports a
		// selection only when the page changes, so the two listeners do not echo each other.
		mPageIndicator.setOnPageSelectionListener( new CustomPagerIndicator.OnPageSelectionListener() {
			@Override
			public void onPageSelected( int position ) {
				mPager.setCurrentItem( position );
			}
		} );

		mPager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected( int position ) {
				mPageIndicator.movePage( position );
			}
		} );

	}

	/**
	 * Builds pages lazily from mTickets; the page count is the ticket count, including the
	 * placeholder page.
	 */
	private class TicketPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Constructor of <code>TicketPagerAdapter</code> class
		 */
		public TicketPagerAdapter( FragmentManager fragmentManager ) {

			super( fragmentManager );

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter may reuse a fragment it finds in the FragmentManager without
			// calling getItem, so the tag is recorded here for every shown position.
			Fragment result = (Fragment) super.instantiateItem(container, position);

			mPageTags.put(position, result.getTag());

			return result;
		}


		@Override
		public Fragment getItem( int position ) {
			// Creates the fragment once per position, passing its index and the total page count.
			if (!mTicketPages.containsKey(position)) {
				int size = mTickets.size();
				mTicketPages.put(position, FaceRecognitionQRFragment.newInstance(position, size));
			}

			return mTicketPages.get(position);

		}


		@Override
		public int getCount() {

			return mTickets.size();

		}



	}


	/**
	 * Requests stamp info for every displayed ticket id and raises the progress counter while the
	 * request runs.
	 */
	private LoaderCallbacks<StampInfoApiResult> mStampInfoLoaderCallbacks = new LoaderCallbacks<StampInfoApiResult>() {

		@Override
		public Loader<StampInfoApiResult> onCreateLoader( int id, Bundle args ) {

			updateProcessCount( 1 );

			List<String> idList = new ArrayList<String>();

			for (Ticket ticket : mTickets) {
				idList.add(ticket.getItemId());
			}

			return new StampInfoApiLoader( FaceRecognitionQRActivity.this, idList );

		}



		@Override
		public void onLoadFinished( Loader<StampInfoApiResult> loader, StampInfoApiResult result ) {

			boolean useNwError = false;

			// useNwError turns true as soon as any concert/ticket pair can be shown offline.
			for (Concert concert: mConcerts) {
				for (Ticket ticket: mTickets) {
					if (concert.canShowOfflineNow(ticket)) {
						useNwError = true;
						break;
					}
				}
			}

			// && binds tighter than ||, so a null result always opens the reload dialog, while
			// needRetry opens it only when useNwError is true. Reload starts the loader again and
			// Back closes the screen; any other result reruns initTicketView.
			if ( result == null || result.needRetry() && useNwError) {

				showConfirm( R.string.confirm_message_ticket_information, R.string.dialog_button_reload, R.string.dialog_button_back,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								if ( which == Dialog.BUTTON_POSITIVE ) {
									getSupportLoaderManager().initLoader( LOADER_ID_STAMPINFO_API, null,
											mStampInfoLoaderCallbacks );

								} else {
									finish();
								}
							}
						});

			} else {

				initTicketView();
			}

			updateProcessCount( -1 );

			// Destroyed after use, so a later initLoader with the same id creates a fresh request
			// rather than redelivering this result.
			getSupportLoaderManager().destroyLoader( LOADER_ID_STAMPINFO_API );

		}



		@Override
		public void onLoaderReset( Loader<StampInfoApiResult> loader ) {

			updateProcessCount( -1 );

		}
	};

	/**
	 * Returns mTour in the order flow. Otherwise it reads, on each call, the tour of the current
	 * page's concert from the tour table for the language.
	 */
	Tour getTour() {

		Tour tour = mTour;

		if ( tour == null ) {

			final int concertIndex = mTickets.get( mPager.getCurrentItem() ).mConcertIndex;

			if ( LanguageUltility.isJa() ) {
				return new TourTable().getByItemId( this, mConcerts.get( concertIndex ).getTourId() );
			}

			tour = new TourInboundTable().getByItemId( this, mConcerts.get( concertIndex ).getTourId() );

		}

		return tour;

	}

	/**
	 * Maps a page to its concert through the ticket's mConcertIndex.
	 */
	Concert getConcert( final int position ) {

		final int concertIndex = mTickets.get( position ).mConcertIndex;

		return mConcerts.get( concertIndex );

	}

	Ticket getTicket( final int position ) {

		return mTickets.get( position );

	}

	Ticket getCurrentTicket() {
		return mTickets.get( mPager.getCurrentItem() );
	}

	/**
	 * Looks up the live fragment by the tag recorded in instantiateItem; null if that page's
	 * fragment is not attached.
	 */
	FaceRecognitionQRFragment getCurrentPage() {
		return (FaceRecognitionQRFragment) getSupportFragmentManager().findFragmentByTag(mPageTags.get(mPager.getCurrentItem()));
	}

	/**
	 * Resolves the ticket whose distribution session id stands for the page's order. For a single
	 * order outside any group or facility flow this is page 0's ticket. Otherwise it is the
	 * branch-0 row for this ticket's cid and order number, or null when no such row exists or the
	 * inbound lookup throws.
	 */
	public Ticket getFirstTicket( final int position ) {

		QRViewTicket ticket = mTickets.get( position );

		if ( ticket == null ) {

			return null;

		}



		int cIndex = ticket.mConcertIndex;


		Concert concert = mConcerts.get(cIndex);

		if ( !concert.isConcertGroup() && mFacilityGroupTicketTypeId == null) {

			return getTicket( 0 );

		}

		// Origin Check
		List<Ticket> list = null;

		if (LanguageUltility.isJa()) {
			list = new TicketTable().getByCidAndOrderNoAndBranchNo( TicketApplication.getInstance().getApplicationContext(), ticket.getCId(),
					ticket.getOrderNo(), 0 );
		}
		else {

			try {
				list = new TicketInboundTable().getByCidAndOrderNoAndBranchNo( TicketApplication.getInstance().getApplicationContext(), ticket.getCId(),
						ticket.getOrderNo(), 0 );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return list != null && list.size() > 0 ? list.get( 0 ) : null;

	}

	/**
	 * Uses the current ticket's distribution session id and falls back to getFirstTicket's when
	 * the current one is empty; the result may be null.
	 */
	private String getDistributionSessionId() {

		final Ticket currentTicket = getCurrentTicket();

		if ( currentTicket == null ) {

			return null;

		}

		String distributionSessionId = currentTicket.getDistributionSessionId();

		if ( TextUtils.isEmpty( distributionSessionId ) ) {

			final Ticket firstTicket = getFirstTicket( mPager.getCurrentItem() );

			if ( firstTicket != null ) {

				distributionSessionId = firstTicket.getDistributionSessionId();

			}

		}

		return distributionSessionId;

	}



	/**
	 * Applies a stamp to the ticket on screen: marks it stamped with the current time and writes
	 * that to TicketTable, then to TicketInboundTable, where a failure is only printed. It then
	 * records the use in UsedTicketInfoTable with the manual flag and starts the log-sending
	 * service.
	 */
	private NewStampedListener mStampedListener = new NewStampedListener() {

		@Override
		public void onStamped( boolean isManual ) {

			final long consumedAt = System.currentTimeMillis();

			getCurrentTicket().setStamped( true );

			getCurrentTicket().setConsumedAt( consumedAt );

			new TicketTable().updateConsumptionStatus( getApplicationContext(), getCurrentTicket() );

			TicketInboundTable inboundTicketTable = new TicketInboundTable();

			try {
				inboundTicketTable.updateConsumptionStatus( getApplicationContext(), getCurrentTicket() );
			} catch (Exception e) {
				e.printStackTrace();
			}


			new UsedTicketInfoTable()	.insertOrUpdate( getApplicationContext(), getCurrentTicket().getItemId(), consumedAt, true,
					isManual );

			SendLogsApiService.start( getApplicationContext().getApplicationContext(), true );

		}

	};



	/**
	 * Reschedules the deadline, cancelling the old timer first so that only one runs. A disabled
	 * deadline schedules nothing, and a ready one becomes now plus one hour. Example: a first
	 * resume at t gives t+3,600,000; resuming at t+3,596,000 is past t+3,595,000 (deadline minus
	 * buffer), so the alert shows at once, while resuming at t+1,000 schedules a timer for
	 * t+3,600,000.
	 */
	private void startExpirationTimer() {

		if ( mExpirationTimer != null ) {

			mExpirationTimer.cancel();

		}

		if ( mExpireTime == EXPIRATION_DISABLED ) {

			return;

		}

		if ( mExpireTime == EXPIRATION_READY ) {

			mExpireTime = System.currentTimeMillis() + EXPIRE_DURATION;

		}

		if ( System.currentTimeMillis() >= mExpireTime - EXPIRE_DURATION_BUFFER ) {

			finishWithExpirationAlert();

		} else {

			final Timer timer = mExpirationTimer = new Timer();

			timer.schedule( new TimerTask() {

				@Override
				public void run() {

					// Timer threads are not the UI thread, so the alert is posted with
					// runOnUiThread.
					runOnUiThread(  new Runnable() {
						@Override
						public void run() {
							finishWithExpirationAlert();
						}
					});

				}

			}, new Date( mExpireTime ) );

		}

	}



	/**
	 * Alerts that the ticket must be reloaded; the alert's button closes the screen.
	 */
	private void finishWithExpirationAlert() {

		showAlert( R.string.alert_message_ticket_reload, new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {

				finish();

			}

		} );

	}



	private void stopExpirationTimer() {

		if ( mExpirationTimer != null ) {

			mExpirationTimer.cancel();
			// Cleared so a later start finds no timer to cancel.
			mExpirationTimer = null;

		}

	}

	private void setMaxbrightness() {
		// Originals are captured only when nothing is saved, so repeated resumes keep the user's
		// values instead of 255. Reads and writes of Settings.System can fail, for instance
		// without permission to write system settings; each failure is ignored and that step is
		// skipped.
		if (this.originalBrightness == null) {
			try {
				this.originalBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			}
			catch (Exception e){
			}
		}

		if(this.originalBrightnessMode == null) {
			try {
				this.originalBrightnessMode = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			} catch (Exception e) {
			}
		}

		try {
			// Switches to manual mode first so automatic brightness does not override 255, the top
			// of the setting's 0–255 range.
			Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Exception e) {
		}
		try {
			Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		} catch (Exception e) {
		}
	}

	private void restoreBrightness() {
		// Writes back whatever was captured and clears it, so the next setMaxbrightness captures
		// afresh.
		if (this.originalBrightness != null) {
			try {
				Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, this.originalBrightness);
			} catch (Exception e) {
			}
			this.originalBrightness = null;
		}
		if(this.originalBrightnessMode != null) {
			try {
				Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, this.originalBrightnessMode);
			} catch (Exception e) {
			}
			this.originalBrightnessMode = null;
		}
	}

	/**
	 * Clears the new flag on each new ticket in the table for the language and logs a view with a
	 * time in whole seconds (5,250 ms gives 5). When no pair may show the user image, pages are
	 * told the check is done; otherwise the current ticket's state decides between running
	 * checkFacePictureCondition and notifying the pages directly.
	 */
	private void initTicketView() {

		mStampInitialized = true;

		final long currentTimeMillis = System.currentTimeMillis() / SEC_TO_MILLIS;
		TicketTable ticketTable = new TicketTable();
		TicketInboundTable inboundTicketTable = new TicketInboundTable();
		ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();

		for ( Ticket ticket : mTickets ) {

			if ( ticket.getIsNew() ) {
				if (LanguageUltility.isJa()) {
					ticketTable.updateNewFlagOff( this, ticket.getItemId() );
				}
				else {
					try {
						inboundTicketTable.updateNewFlagOff( this, ticket.getItemId() );
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				ViewedTicketInfo info = new ViewedTicketInfo( -1, ticket.getItemId(), currentTimeMillis );

				viewedTicketInfoTable.save( this, info);

			}

		}

		boolean allowShowFaceImage = false;
		for (Concert targetConcert : mConcerts) {
			for (Ticket ticket : mTickets) {
				if (targetConcert.canShowUserImage(this, ticket)) {
					allowShowFaceImage = true;
					break;
				}
			}
		}

		if (!allowShowFaceImage) {
			facePictureConditionDidCheck();
			return;
		}

		final Ticket currentTicket = getCurrentTicket();
		// The status check runs unless the current ticket is both simultaneous-entering and the
		// applicant's own ticket on the applicant's device.
		if (!currentTicket.isSimultaneousEntering() || !currentTicket.isApplicantsTicketOnApplicantsDevice(this)) {
			checkFacePictureCondition();
			return;
		}
		facePictureConditionDidCheck();
	}

	boolean isFacePictureInitialized() {
		return mFacePictureInitialized;
	}

	/**
	 * Notifies each fragment that has a recorded tag and is still attached, then sets the flag for
	 * fragments created later.
	 */
	void facePictureConditionDidCheck() {
		int size = mPageTags.size();
		for(int i = 0 ; i < size ; i++) {
			FaceRecognitionQRFragment fragment = (FaceRecognitionQRFragment) getSupportFragmentManager().findFragmentByTag(mPageTags.valueAt(i));
			if (fragment != null) {
				fragment.facePictureConditionDidCheck();
			}
		}

		mFacePictureInitialized = true;
	}


	String getEmtgMessage() {
		return mEmtgMessage;
	}

	String getJaEmtgMessage() {
		return mJaEmtgMessage;
	}

	/**
	 * Reads the face-picture status and message, from the global preferences when the tour has no
	 * face picture id and from per-id preferences otherwise. It shows at most one alert for that
	 * status, stores the label texts and pushes the label to the current page. The finally block
	 * marks the current ticket's concert read in both concert tables and lowers the counter,
	 * including on the early return for status 200.
	 */
	private void checkFacePictureCondition() {
		final String facePictureId = getTour().getFacePictureId();

		final String message;

		final int facePictureStatus;

		if ( TextUtils.isEmpty( facePictureId ) ) {

			facePictureStatus = PreferenceHelper.getFacePictureStatus( this );

			message = PreferenceHelper.getFacePictureApiResultMessage( this );

		} else {

			facePictureStatus = FacePicturePreferenceHelper.getFacePictureStatusById( this, facePictureId );

			message = FacePicturePreferenceHelper.getFacePictureApiResultMessageById( this, facePictureId );

		}

		final Ticket currentTicket = getCurrentTicket();

		updateProcessCount( 1 );
		try {
			// 200 OK 正常
			// 804 未ログイン
			// 851 未登録
			// 852 審査中
			// 853 NG
			// 854 EMTGカード提示
			// 855 申込者確認
			// 856 審査待ち
			// 857 身分証明書提示
			if ( facePictureStatus == 200 ) {

				facePictureConditionDidCheck();
				return;

			}

			// An alert is skipped when this order's last recorded alert had the same status.
			// Statuses 851, 853 and unknown ones set facePictureAlertShownSkip, so they are not
			// recorded and their alert returns on every check; the others are shown once per order
			// until the status changes. Example: with 852 recorded, an incoming 855 shows its
			// alert and replaces 852.
			if ( !ReadFacePictureAlertPreferenceHelper.getFacePictureAlertShown( this, currentTicket.getOrderNo(), facePictureStatus ) ) {

				boolean facePictureAlertShownSkip = false;

				switch ( facePictureStatus ) {

					//Not Login
					case 804:
						showNotLoginAlert();
						break;

					// 未登録・顔写真NG
					case 851:
					case 853:
						facePictureAlertShownSkip = true;
						showNotRegisteredAlert( message );
						break;

					//Wait Processing
					case 852:
					case 856:
						showProcessingAlert( message );
						break;

					//Display Check
					case 855:
						showCheckStatusAlert( message );
						break;

					// EMTGカード・身分証明書の提示
					case 854:
					case 857:
						// For 854 and 857 the pages are released at once, and the alert appears
						// only on a first access.
						facePictureConditionDidCheck();
						if (mIsFirstAccess) {
							showRequiredAlert( message );
						}
						break;
					default:
						showNoFacePictureAlert();
						facePictureAlertShownSkip = true;
						break;

				}

				if ( !facePictureAlertShownSkip ) {

					ReadFacePictureAlertPreferenceHelper.setFacePictureAlertShown( this, currentTicket.getOrderNo(), facePictureStatus );

				}

			}

			String emtgMessage = "";
			// Statuses 852 and 856 keep this default line; the default case clears it, and the
			// localized label stays empty for statuses the switch does not name.
			String jaEmtgMessage = "表示までしばらくお待ちください";

			switch ( facePictureStatus ) {

				// 未登録
				case 851:
					emtgMessage = getString(R.string.ticket_page_label_face_not_registered);
					jaEmtgMessage = "顔写真をご登録ください";
					break;

				// 審査中
				case 852:
					emtgMessage = getString(R.string.ticket_page_label_face_under_concerning);
					break;

				// 要対応：顔写真ＮＧ
				case 853:
					emtgMessage = getString(R.string.ticket_page_label_face_ng);
					jaEmtgMessage = "再度顔写真の登録が必要です";
					break;

				// EMTGカードをご提示ください
				case 854:
					emtgMessage = getString(R.string.ticket_page_label_face_require_card);
					jaEmtgMessage = "EMTGカードをご提示ください";
					break;

				// 申込者確認
				case 855:
					emtgMessage = getString(R.string.ticket_page_label_face_check);
					jaEmtgMessage = "ご入場時に申込者確認が必要です";
					break;

				// 審査待ち
				case 856:
					emtgMessage = getString(R.string.ticket_page_label_face_wait);
					break;

				// 身分証明書をご提示ください
				case 857:
					emtgMessage = getString(R.string.ticket_page_label_face_require_id);
					jaEmtgMessage = "身分証明書をご提示ください";
					break;


				default:
					jaEmtgMessage = "";
					break;
			}

			// Pages are released for every status other than 200 as well, whether or not an alert
			// was shown.
			facePictureConditionDidCheck();

			FaceRecognitionQRFragment fragment = getCurrentPage();
			if (fragment != null) {
				fragment.setFacePictureMessage(emtgMessage);
			}


			mEmtgMessage = emtgMessage;
			mJaEmtgMessage = jaEmtgMessage;
		} finally {
			// Marks the concert of the current ticket's cid as read; the inbound update may throw,
			// and that failure is only printed.
			ConcertTable concertTable = new ConcertTable();
			ConcertInboundTable inboundConcertTable = new ConcertInboundTable();

			Concert concert = concertTable.getByItemId(this, currentTicket.getCId());
			concertTable.updateReadFlag( this, concert );

			try {
				Concert originalConcert = inboundConcertTable.getByItemId(this, currentTicket.getCId());
				inboundConcertTable.updateReadFlag( this, originalConcert );
			} catch (Exception e) {
				e.printStackTrace();
			}

			updateProcessCount( -1 );
		}

	}

	/**
	 * Reload fetches the face picture again. Without a connection it offers the app's settings
	 * page; otherwise it restarts the face-picture loader, passing the tour's face picture id when
	 * there is one. Back closes the screen.
	 */
	private void showNoFacePictureAlert() {

		showDialog( R.string.dialog_title_reload, R.string.dialog_message_reload, R.string.dialog_button_reload, R.string.dialog_button_back, new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {

				if ( which == Dialog.BUTTON_POSITIVE ) {

					// ネットワーク接続の確認
					if ( !SystemInfo.isConnectInternet( getApplicationContext() ) ) {

						showDialog( R.string.dialog_title_error, R.string.ticket_network_error, R.string.dialog_button_app_settings_open, R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick( DialogInterface dialog, int which ) {

								if ( which == Dialog.BUTTON_POSITIVE ) {

									final String packageName = getPackageName();

									final String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

									// A package: URI with ACTION_APPLICATION_DETAILS_SETTINGS
									// opens this app's details screen in system settings.
									final String uriString = "package:" + packageName;

									final Uri uri = Uri.parse( uriString );

									final Intent intent = new Intent( action, uri );

									startActivity( intent );

								}

							}

						} );

					} else {

						final String facePictureId = getTour().getFacePictureId();

						if ( TextUtils.isEmpty( facePictureId ) ) {

							// restartLoader drops any earlier loader with this id so a new request
							// is made; its callback runs checkFacePictureCondition again.
							getSupportLoaderManager().restartLoader( LOADER_ID_FACE_PICTURE , null , mFacePictureLoaderCallbacks );

						} else {

							final Bundle args = new Bundle();

							args.putString( ARG_FACE_PICTURE_ID , facePictureId );

							getSupportLoaderManager().restartLoader( LOADER_ID_FACE_PICTURE , args , mFacePictureWithIdLoaderCallbacks );

						}

					}

				} else {

					finish();

				}

			}

		} );

	}

	private void showRequiredAlert(String message) {

		showAlert( message, null );

	}

	private void showProcessingAlert( String message ) {

		showAlert( message, null );

	}

	/**
	 * The positive button opens the my-page home in DefaultWebActivity.
	 */
	private void showCheckStatusAlert( String message ) {

		showAlert( message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog, int which ) {

				if ( which == Dialog.BUTTON_POSITIVE ) {

					DefaultWebActivity.start( FaceRecognitionQRActivity.this, TicketApplication.getStringResource( R.string.url_mypage_home ) );

				}
			}

		} );

	}

	/**
	 * The static flag in TicketApplication keeps a second logged-out dialog from opening while one
	 * is showing. Tapping the dialog clears the flag, opens LoginActivity and closes this screen.
	 * Login data is dropped even when the dialog was already showing.
	 */
	private void showNotLoginAlert() {

		if ( !TicketApplication.mLoggedOutDialogShowing ) {

			TicketApplication.mLoggedOutDialogShowing = true;

			showAlert( R.string.dialog_message_loggedout, new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {

					TicketApplication.mLoggedOutDialogShowing = false;
					startActivity( new Intent( FaceRecognitionQRActivity.this, LoginActivity.class ) );
					finish();
				}

			} );

		}

		dropLoginInformation();
	}

	private void showNotRegisteredAlert( String message ) {

		// The Emtg id is read before the dialog is shown and appended to the upload link when the
		// user chooses to register.
		final String emtgId = PreferenceHelper.getShowEmtgId( getApplicationContext() );

		showDialog( R.string.dialog_title_confirm , message , R.string.dialog_button_registor_picture , R.string.dialog_button_after , new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface dialog , int which ) {

				if ( which == Dialog.BUTTON_POSITIVE ) {

					startBrowser( getString(R.string.link_face_upload) + emtgId, false );

				}
			}

		} );

	}

	/**
	 * Remembers, per order number, the face-picture status whose alert was last shown, in a
	 * private preferences file named after the package plus PREFERENCES_SUFFIX.
	 */
	public static class ReadFacePictureAlertPreferenceHelper {

		private static final String PREFERENCES_SUFFIX = ".preferences" + ".read_facepicture_alert";

		public static void drop(final Context context) {

			final SharedPreferences sp = getPreferences(context);

			// commit writes synchronously, so the clear is on disk when drop returns.
			sp.edit().clear().commit();

		}

		private static void setFacePictureAlertShown(final Context context, final String orderNo, final int facePictureStatus) {

			final SharedPreferences sp = getPreferences(context);

			sp.edit().putInt(orderNo, facePictureStatus).apply();

		}

		private static boolean getFacePictureAlertShown(final Context context, final String orderNo, final int facePictureStatus) {

			final SharedPreferences sp = getPreferences(context);

			// Matches only when the stored value equals the status; -1 stands for nothing stored.
			return facePictureStatus == sp.getInt(orderNo, -1);

		}

		private static SharedPreferences getPreferences(final Context context) {

			return context.getSharedPreferences(context.getPackageName() + PREFERENCES_SUFFIX, Context.MODE_PRIVATE);

		}

	}

	@SuppressWarnings( "unused" )
	public void onAuthButtonClick( View button ) {

		// Opens the passcode dialog; the two flags say whether the current ticket is not yet
		// stamped and whether its concert has a passcode.
		PasscodeDialogFragment.show( getSupportFragmentManager(), !getCurrentTicket().isStamped(), !TextUtils.isEmpty(getCurrentTicket().getConcert(this).getPasscode()), this, this );
	}

	@Override
	public void onPasscodeInput( String passcode, boolean stamped ) {
		if ( stamped == getCurrentPage().isStamped() ) {
			// 既に同じ状態のチケットが操作された場合は何もしない
			return;
		}

		// The entered passcode must equal the concert's. A match consumes or un-consumes the
		// ticket, and consuming also clears the device-changed flag.
		if (!passcode.equals(getCurrentTicket().getConcert(this).getPasscode())) {
			showJaAlert(R.string.alert_consumption_passcode_mismatch, null);
		} else {
			manualConsumeTicket(stamped);

			if (stamped) {
				PreferenceHelper.setDeviceChanged(this, false);
			}

		}
	}

	@Override
	public void onDialogClose() {
	}

	/**
	 * Consuming runs the stamp listener as a manual stamp and starts the log service. Cancelling
	 * reverts the stamp, then sends logs through SendLogsApiLoader when the ticket's auction level
	 * is 310 and through the service otherwise; the loader's result is not used.
	 */
	private void manualConsumeTicket(boolean toConsume) {
		final FaceRecognitionQRFragment fragment = getCurrentPage();
		if (toConsume) {
            this.mStampedListener.onStamped(true);
			SendLogsApiService.start( getApplicationContext(), true );
		} else {
			onCancelStamp();

			if (getCurrentTicket().getAuctionLevel() == 310) {
				getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderCallbacks<SendLogsApiResult>() {
					@Override
					public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
						return new SendLogsApiLoader(FaceRecognitionQRActivity.this);
					}

					@Override
					public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult data) {
					}

					@Override
					public void onLoaderReset(Loader<SendLogsApiResult> loader) {
					}
				});


			} else {
				SendLogsApiService.start( getApplicationContext(), true);
			}
		}
	}

	/**
	 * Reverts the stamp on the current ticket in both tables (inbound failures are ignored),
	 * records an unused, manual entry with the current time, and clears the device-changed flag.
	 */
	void onCancelStamp() {
		long consumedAt = System.currentTimeMillis();
		getCurrentTicket().setStamped( false );

		final TicketTable ticketTable = new TicketTable();
		final TicketInboundTable ticketInboundTable = new TicketInboundTable();

		ticketTable.updateConsumptionStatus( this, getCurrentTicket() );

		try {
			ticketInboundTable.updateConsumptionStatus( this, getCurrentTicket() );
		} catch (Exception e) {
		}


		new UsedTicketInfoTable().insertOrUpdate( this, getCurrentTicket().getItemId(), consumedAt, false, true );

		PreferenceHelper.setDeviceChanged(this, false);
	}


	/**
	 * Shared busy counter for every loader; the overlay shows while the total is above zero.
	 * Example: two loaders raise it to 2, the first to finish leaves 1 and the overlay stays, and
	 * the second brings it to 0 and hides the overlay.
	 */
	void updateProcessCount( int value ) {

		final int count = mProcessCount.addAndGet( value );
		final boolean loading = count > 0;

		setProgressOverlayVisible( loading );

	}


	@Override
	public void finish() {
		// Reports a QR_TICKET_RESULT marker and the id of the ticket on screen to the launcher; it
		// runs on every exit path, including early exits from onCreate.
		Intent intent = new Intent();
		intent.putExtra("QR_TICKET_RESULT", "QR_TICKET_RESULT");
		// The pager only exists once the content view has been set up
		if (mPager != null) {
			intent.putExtra("CURRENT_TICKET", getCurrentTicket().getTicketId());
		}
		setResult(RESULT_OK, intent);

		super.finish();
	}



	/**
	 * Ticket copy that also carries mConcertIndex, the position of its concert in mConcerts.
	 */
	class QRViewTicket extends Ticket {

		public int mConcertIndex;

		/**
		 * Copies the ticket through Ticket's copy constructor and tags it with its concert's
		 * index.
		 */
		public QRViewTicket( Ticket ticket, int index ) {
			super( ticket );
			this.mConcertIndex = index;
		}

		/**
		 * Blank ticket for the placeholder page; mConcertIndex stays 0.
		 */
		public QRViewTicket() {

		}

	}

	/* ------------------------------------------------------------------------ *
	 * Handler
	 * ------------------------------------------------------------------------ */

	private final LoaderCallbacks<FacePictureApiResult> mFacePictureLoaderCallbacks = new LoaderCallbacks<FacePictureApiResult>() {

		@Override
		public Loader<FacePictureApiResult> onCreateLoader( int id , Bundle args ) {

			// Fetches the face picture without an id. When it finishes, the loader is destroyed so
			// a retry starts fresh, and the status check runs again.
			updateProcessCount( 1 );

			return new FacePictureLoader( FaceRecognitionQRActivity.this );

		}



		@Override
		public void onLoadFinished( Loader<FacePictureApiResult> loader , FacePictureApiResult data ) {

			updateProcessCount( -1 );

			getSupportLoaderManager().destroyLoader( loader.getId() );

			checkFacePictureCondition();

		}



		@Override
		public void onLoaderReset( Loader<FacePictureApiResult> loader ) {

			updateProcessCount( -1 );

		}

	};

	private final LoaderCallbacks<FacePictureApiResult> mFacePictureWithIdLoaderCallbacks = new LoaderCallbacks<FacePictureApiResult>() {

		@Override
		public Loader<FacePictureApiResult> onCreateLoader( int id , Bundle args ) {

			updateProcessCount( 1 );

			// Without a face picture id in the args, no loader is created.
			if (args == null || !args.containsKey(ARG_FACE_PICTURE_ID)) {

				return null;

			} else {

				return new FacePictureLoader( FaceRecognitionQRActivity.this , args.getString( ARG_FACE_PICTURE_ID ) );

			}

		}



		@Override
		public void onLoadFinished( Loader<FacePictureApiResult> loader , FacePictureApiResult data ) {

			updateProcessCount( -1 );

			// Destroys the fixed LOADER_ID_FACE_PICTURE, the same id that restartLoader used.
			getSupportLoaderManager().destroyLoader( LOADER_ID_FACE_PICTURE );

			checkFacePictureCondition();

		}



		@Override
		public void onLoaderReset( Loader<FacePictureApiResult> loader ) {

			updateProcessCount( -1 );

		}

	};

	/* 譲渡キャンセル・返却用 Loader Callbacks */
	private final LoaderCallbacks<BaseApiResult> mCancelDistributionLoaderCallbacks = new LoaderCallbacks<BaseApiResult>() {
		@Override
		public void onLoaderReset( Loader<BaseApiResult> loader ) {
			updateProcessCount( -1 );
		}

		@Override
		public void onLoadFinished( Loader<BaseApiResult> loader, BaseApiResult data ) {
			getSupportLoaderManager().destroyLoader( loader.getId() );

			try {
				// A null result shows the network error; a false status shows the server message,
				// or the network error when that message is empty. Success shows a confirmation
				// whose OK flags a forced reload and closes the screen. The counter is lowered in
				// finally whatever happens.
				if ( data == null ) {
					showAlert( R.string.alert_message_network_error , null );
				} else if ( !data.getStatus() ) {

					String message = data.getMessage();

					if ( TextUtils.isEmpty(message) ) {
						showAlert( R.string.alert_message_network_error , null );
					} else {
						showAlert( message , null );
					}
				} else {
					showDialog( R.string.confirm_title_returned , R.string.confirm_message_returned , R.string.dialog_button_ok , 0 , new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog , int which ) {
							PreferenceHelper.setRequiredForceReload( FaceRecognitionQRActivity.this , true );
							finish();
						}
					} );
				}
			} finally {
				updateProcessCount( -1 );
			}
		}

		@Override
		public Loader<BaseApiResult> onCreateLoader( int id , Bundle args ) {
			updateProcessCount( 1 );
			// Bundle inherits Object.equals, so only the mLoaderArgCancelDistribute instance
			// selects the cancel loader with the distribution session id. Any other args, null
			// included, select the return loader for the current ticket's item id.
			if ( mLoaderArgCancelDistribute.equals( args ) ) {
				return new CancelDistributeApiLoader( FaceRecognitionQRActivity.this , getDistributionSessionId() );
			} else {
				return new ReturnDistributeApiLoader( FaceRecognitionQRActivity.this , getCurrentTicket().getItemId() );
			}
		}
	};
}
