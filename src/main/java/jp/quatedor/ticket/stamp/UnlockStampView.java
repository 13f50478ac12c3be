/*
 * Lets a user stamp a ticket by placing several fingers on the view in a stored pattern.
 * activateStamp must run first: it loads the ticket's first stamp and the coordinates of the first
 * stamp group for the concert's configuration, and onTouchEvent ignores touches until both exist.
 * Unstamped touches go to touchEventAction, which matches finger positions against the coordinates
 * through checkMatchStamp and getScore. Lifting the fingers after a match plays a scale animation,
 * and its end listener marks the ticket stamped and notifies UnlockStampedListener. The host
 * context must be a VaccineLockActivity, since several methods cast to it.
 */
package jp.quatedor.ticket.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.vaccine.VaccineLockActivity;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.model.StampCoordinates;
import jp.quatedor.ticket.model.StampGroupRelations;
import jp.quatedor.ticket.model.StampGroups;
import jp.quatedor.ticket.model.StampRelations;
import jp.quatedor.ticket.model.Stamps;
import jp.quatedor.ticket.model.Ticket;

public class UnlockStampView extends StampView {

	private static final boolean DEBUG_MODE = false;

	private static final long STAMP_ANIMATION_DURATION = 400;

	private static final long STAMP_VIBRATION_MILLIS = 100;

	private AbstractBaseActivity mActivity;

	private boolean mIsStamped = false;

	/**
	 * Allowed angle difference as a fraction of a full turn; checkMatchPoints replaces it with the
	 * group threshold when that lies in 0..1, and the new value stays for later checks.
	 */
	private float mOffsetTheta = 0.15f;

	/**
	 * Allowed absolute difference between radius ratios; replaced together with mOffsetTheta.
	 */
	private float mOffsetRadius = 0.10f;

	private Ticket mTicket;

	private Concert mConcert;

	private ImageView mStampImageView;

	private UnlockStampedListener mStampedListener;

	private Animation mStampAnimation;

	private List<PointF> mInputPoints;

	private List<PointF> mDrawInputPoints;

	private Stamps mStamps;

	private List<StampCoordinates> mCoordinatesList;

	private StampGroups mStampGroups;

	private List<PointF> mTargetPoints;

	/**
	 * False only between onAnimationStart and onAnimationEnd; isStampAnimation reads it so stamped
	 * touches are ignored while the animation plays.
	 */
	private boolean mIsAnimationEnd = true;

	/**
	 * Once set, every touch is consumed and ignored; the shown code never clears it.
	 */
	private boolean mNoneTicket = false;

	public interface UnlockStampedListener {
		public void onStamped(boolean isManual);
	}

	public UnlockStampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mActivity = (AbstractBaseActivity) getContext();
	}

	public void setStampedListener(UnlockStampedListener listener) {
		mStampedListener = listener;
	}

	@Override
	public void setStampImageSetting(ImageView imageView, Object obj) {
		mStampImageView = imageView;
	}

	@Override
	public boolean isStampAvailable() {
		return mStamps != null;
	}

	@Override
	public String getPasscode() {
		return mStampGroups != null ? mStampGroups.getPasscode() : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (DEBUG_MODE) {
			drawDebug(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mNoneTicket) {
			return true;
		}

		// 認証が有効でない場合は処理しない
		if (!((VaccineLockActivity) getContext()).isAuthEnable(mTicket)) {
			return true;
		}

		if (mStamps == null || mCoordinatesList == null) {
			return true;
		}

		// A stamped ticket outside the time window, or one whose animation is still running, fits
		// neither branch, so the touch does nothing.
		if (isStampAnimation() && mTicket.isStamped()) {
			//スタンプが押された状態
			//スタンプアニメーション
			stampedTouchEventAction(event);

		} else if (!mTicket.isStamped()) {
			//スタンプが押されていない状態
			touchEventAction(event);

		}

		return true;

	}

	@Override
	public void activateStamp(Ticket ticket, Concert concert) {
		mTicket = ticket;
		mConcert = concert;

		List<Stamps> stampList = getStamps(mTicket);
		mCoordinatesList = getStampCoordinates(mConcert);

		// With no stamp or no coordinates mStamps becomes null, which makes onTouchEvent ignore
		// all touches and isStampAvailable return false.
		if (stampList == null || stampList.size() < 1
			|| mCoordinatesList == null || mCoordinatesList.size() < 1) {
			mStamps = null;
			mIsStamped = false;
			clearStampImage();
			return;
		}

		mStamps = stampList.get(0);
		// A ticket already checked starts stamped, so its image is shown at once and no pattern is
		// needed.
		mIsStamped = mTicket.getVaccineCheckFlag();

		if (mIsStamped) {
			setStampImage(StampImageManager.get(getContext(), mStamps));
			setStampImageVisibility(View.VISIBLE);
		} else {
			clearStampImage();
		}
	}

	@Override
	public void clearStampImage() {
		if (mStampImageView == null) {
			return;
		}

		// Only a BitmapDrawable's bitmap is recycled, and the drawable is detached right after so
		// the view never draws a recycled bitmap.
		Drawable drawable = mStampImageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmap.recycle();
			mStampImageView.setImageDrawable(null);
		}

		setStampImageVisibility(View.GONE);
	}

	private List<Stamps> getStamps(Ticket ticket) {
		StampRelationsTable table = new StampRelationsTable();
		List<StampRelations> relationList = table.getByTkid(getContext(),
			ticket.getItemId());
		if (relationList == null) {
			return null;
		}

		// Returns the first non-empty stamp list over the relations; if none is non-empty, the
		// last lookup's result comes back, which activateStamp treats as no stamp.
		List<Stamps> result = null;
		for (StampRelations entry : relationList) {
			StampsTable stampsTable = new StampsTable();
			result = stampsTable.getByStampId(getContext(), entry);
			if (result != null && result.size() > 0) {
				break;
			}
		}

		return result;
	}

	private List<StampCoordinates> getStampCoordinates(Concert concert) {
		long configurationId = concert.getConfigurationId();

		StampGroupRelationsTable table = new StampGroupRelationsTable();
		List<StampGroupRelations> relList = table.getByConfigurationId(
			getContext(), configurationId);

		StampGroupsTable groupsTable = new StampGroupsTable();
		List<StampGroups> result = groupsTable.getByConfigurationId(getContext(),
			relList);
		if (result == null || result.size() < 1) {
			return null;
		}

		// Only the first group is used, and storing it here also feeds getPasscode and the
		// threshold in checkMatchPoints.
		mStampGroups = result.get(0);

		StampCoordinatesTable coordinatesTable = new StampCoordinatesTable();
		List<StampCoordinates> coordinates = coordinatesTable.getByStampGroupId(
			getContext(), mStampGroups.getStampGroupId());

		return coordinates;
	}

	private void touchEventAction(MotionEvent event) {
		// Rebuilt from every pointer on each event, so it always holds the current finger
		// positions.
		mInputPoints = new ArrayList<PointF>();
		int count = event.getPointerCount();

		for (int i = 0; i < count; i++) {
			float x = event.getX(i);
			float y = event.getY(i);

			mInputPoints.add(new PointF(x, y));
		}

		// Masking strips the pointer index, so a second or later finger landing reads as
		// ACTION_POINTER_DOWN.
		int maskedEvent = event.getAction() & MotionEvent.ACTION_MASK;
		switch (maskedEvent) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// A match is committed only through the animation's end listener, so lifting
				// fingers after a match is what stamps the ticket.
				if (mIsStamped) {
					startStampAnimation();
				} else {
					setStampImageVisibility(View.GONE);
				}
				break;
			}

			// Matching runs only when an extra finger lands, with all current fingers; with four
			// stored coordinates, the fourth finger's down is the first event whose count can
			// match.
			case MotionEvent.ACTION_POINTER_DOWN: {
				if (!mIsStamped && !mTicket.getVaccineCheckFlag()) {
					mIsStamped = checkMatchStamp();

					if (mIsStamped) {
						mDrawInputPoints = new ArrayList<PointF>(mInputPoints);

						Vibrator vibrator = (Vibrator) mActivity.getSystemService(
							Context.VIBRATOR_SERVICE);
						vibrator.vibrate(STAMP_VIBRATION_MILLIS);
					} else {
						mDrawInputPoints = null;
						setStampImageVisibility(View.GONE);
					}
				}

				invalidate();
				break;
			}
		}

	}

	private void stampedTouchEventAction(MotionEvent event) {
		int maskedEvent = event.getAction() & MotionEvent.ACTION_MASK;
		switch (maskedEvent) {
			case MotionEvent.ACTION_UP: {
				startStampAnimation();
				break;
			}
		}

	}

	private boolean checkMatchStamp() {
		// Two or fewer touches never match, and the count must equal the stored coordinate count,
		// which also keeps input.get(i) in range in checkMatchPoints.
		if (mInputPoints.size() <= 2) {
			return false;
		}

		if (mCoordinatesList == null
			|| (mCoordinatesList.size() != mInputPoints.size())) {
			return false;
		}

		mTargetPoints = new ArrayList<PointF>();
		for (StampCoordinates entry : mCoordinatesList) {
			float x = entry.getX();
			float y = entry.getY();
			mTargetPoints.add(new PointF(x, y));
		}

		boolean result = checkMatchPoints(mTargetPoints, mInputPoints);

		if (result) {
			setStampImage(StampImageManager.get(getContext(), mStamps));
		}

		return result;
	}

	/**
	 * Each side yields one signature per extreme point; the pattern matches when any target
	 * signature agrees with any input signature element by element within both tolerances.
	 */
	private boolean checkMatchPoints(List<PointF> targets, List<PointF> inputs) {
		List<List<PointScore>> targetScores;
		List<List<PointScore>> inputScores;

		targetScores = getScore(targets);
		inputScores = getScore(inputs);

		if (mStampGroups != null) {
			float threshold = mStampGroups.getThreshold();
			if (threshold >= 0f && threshold <= 1f) {
				mOffsetTheta = mStampGroups.getThreshold();
				mOffsetRadius = mStampGroups.getThreshold();
			}
		}

		for (List<PointScore> target : targetScores) {
			int num = target.size();

			for (List<PointScore> input : inputScores) {
				boolean match = true;

				for (int i = 0; i < num; i++) {
					PointScore t = target.get(i);
					PointScore in = input.get(i);

					// mismatch
					if ((Math.abs(t.mTheta - in.mTheta) / (2 * Math.PI) > mOffsetTheta)
						|| (Math.abs(t.mRadius - in.mRadius) > mOffsetRadius)) {

						match = false;
						break;
					}
				}

				if (match) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds shape signatures that do not depend on position, size, rotation or finger order:
	 * angles and distances are measured from the centroid and relative to an extreme point, then
	 * sorted.
	 */
	private List<List<PointScore>> getScore(List<PointF> points) {
		float cx, cy, cmax = 0.0f;

		cx = cy = 0.0f;
		for (PointF point : points) {
			cx += point.x;
			cy += point.y;
		}
		cx /= points.size();
		cy /= points.size();
		PointF center = new PointF(cx, cy);

		// collect the points farthest from the center (within 95%)
		List<PointF> extreme = new ArrayList<PointF>();
		for (PointF point : points) {
			float d = (center.x - point.x) * (center.x - point.x)
				+ (center.y - point.y) * (center.y - point.y);
			// The first point sets cmax; a later point whose squared distance exceeds cmax/0.95
			// restarts the list, and one inside the band is added when it beats cmax or exceeds
			// 95% of it.
			if (cmax > 0.0f && (d <= 0.0f || cmax / d >= 0.95f)) {
				if (cmax < d || d / cmax > 0.95f) {
					extreme.add(point);
					cmax = Math.max(cmax, d);
				}
			} else {
				extreme.clear();
				extreme.add(point);
				cmax = d;
			}
		}

		List<List<PointScore>> pairScores = new ArrayList<List<UnlockStampView.PointScore>>();
		// Example: for (0,0),(2,0),(0,2),(2,2) the centroid is (1,1) and every point has squared
		// distance 2, so all four are extreme; from extreme (2,2), point (0,0) gets theta π and r
		// 1.
		for (PointF e : extreme) {
			List<PointScore> pointsScore = new ArrayList<PointScore>();

			for (PointF point : points) {
				// The extreme point itself, and any point with equal coordinates, scores angle 0
				// and radius ratio 1.
				if (e.equals(point)) {
					pointsScore.add(new PointScore(0, 1));
					continue;
				}

				// calc angle from extreme point
				PointF va = new PointF(point.x - center.x, point.y - center.y);
				PointF vb = new PointF(e.x - center.x, e.y - center.y);
				double va_mag = Math.sqrt(va.x * va.x + va.y * va.y);
				double vb_mag = Math.sqrt(vb.x * vb.x + vb.y * vb.y);
				double theta;
				// The sign of the cross product picks acos or 2π minus acos, so theta runs over
				// 0..2π in one turning direction; clamping keeps rounding from pushing acos past
				// ±1.
				if (Math.max(Math.min((va.x * vb.y - va.y * vb.x) / va_mag / vb_mag, 1.0),
					-1.0) >= 0.0) {
					theta = Math.acos(Math.max(
						Math.min((va.x * vb.x + va.y * vb.y) / va_mag / vb_mag, 1.0),
						-1.0));
				} else {
					theta = 2 * Math.PI - Math.acos(Math.max(
						Math.min((va.x * vb.x + va.y * vb.y) / va_mag / vb_mag, 1.0),
						-1.0));
				}
				// Dividing by the extreme point's distance makes the radius independent of the
				// pattern's size.
				double r = va_mag / vb_mag;

				pointsScore.add(new PointScore(theta, r));
			}

			// Sorting by angle then radius aligns elements by angular order whatever order the
			// fingers landed in.
			Collections.sort(pointsScore);
			pairScores.add(pointsScore);
		}

		return pairScores;
	}

	private void startStampAnimation() {
		if (mStampImageView == null) {
			return;
		}

		if (mStampAnimation == null) {
			// Created once and reused; it scales from 2x to 1x about the point at half the layout
			// width on both axes.
			int layoutWidth = mStampImageView.getLayoutParams().width/2;
			mStampAnimation = new ScaleAnimation(2F, 1F, 2F, 1F, layoutWidth, layoutWidth);
			mStampAnimation.setDuration(STAMP_ANIMATION_DURATION);
		}

		// Attaching the listener on every start ties each play to the stamping and pager-hold
		// logic.
		mStampAnimation.setAnimationListener(mAnimationListener);
		setStampImageVisibility(View.VISIBLE);
		mStampImageView.startAnimation(mStampAnimation);
	}

	private void setStampImage(Object stampImage) {
		if (mStampImageView == null || stampImage == null) {
			return;
		}

		// Accepts a resource id, a Bitmap or a Drawable; any other type leaves the image
		// unchanged.
		if (stampImage instanceof Integer) {
			mStampImageView.setImageResource((Integer) stampImage);
		} else if (stampImage instanceof Bitmap) {
			mStampImageView.setImageBitmap((Bitmap) stampImage);
		} else if (stampImage instanceof Drawable) {
			mStampImageView.setImageDrawable((Drawable) stampImage);
		}
	}

	@Override
	void onStamped(boolean isManual) {
		if (mStampedListener != null) {
			mStampedListener.onStamped(isManual);
		}
	}

	private void drawDebug(Canvas canvas) {
		// Runs only with DEBUG_MODE: stored targets are drawn as red 5dp dots and the matched or
		// current touches as blue 4dp dots.
		float scale = getResources().getDisplayMetrics().density;

		if (mTargetPoints != null) {
			Paint targetPaint = new Paint();
			int color = Color.rgb(255, 0, 0);
			float radius = 5f * scale;

			for (PointF point : mTargetPoints) {
				targetPaint.setColor(color);
				canvas.drawCircle(point.x, point.y, radius, targetPaint);
			}
		}

		List<PointF> points = mDrawInputPoints != null ? mDrawInputPoints : mInputPoints;
		if (points != null) {
			Paint pointPaint = new Paint();
			int color = Color.rgb(40, 40, 255);
			float radius = 4f * scale;

			for (PointF point : points) {
				pointPaint.setColor(color);
				canvas.drawCircle(point.x, point.y, radius, pointPaint);
			}
		}
	}

	private void setStampImageVisibility(int visibility) {
		if (mStampImageView == null) {
			return;
		}

		mStampImageView.setVisibility(visibility);
	}

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation aniamtion) {
			((VaccineLockActivity) getContext()).setPagerSwipeHold(true);
			mIsAnimationEnd = false;
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			mIsAnimationEnd = true;

			if (mIsStamped) {
				// The flag check means replays on an already stamped ticket never stamp or notify
				// again; false marks the stamp as made by gesture.
				if (!mTicket.getVaccineCheckFlag()) {
					mTicket.setVaccineStamped(true);
					onStamped(false);
				}
			}

			((VaccineLockActivity) getContext()).setPagerSwipeHold(false);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};

	@Override
	public void setNoneTicketEnable() {
		mNoneTicket = true;
	}

	/**
	 * Orders by angle, then by radius, so sorted signatures line up element by element.
	 */
	private class PointScore implements Comparable<PointScore> {
		double mTheta;
		double mRadius;

		PointScore(double theta, double radius) {
			mTheta = theta;
			mRadius = radius;
		}

		@Override
		public int compareTo(PointScore another) {
			if (mTheta < another.mTheta) {
				return -1;
			} else if (mTheta > another.mTheta) {
				return 1;
			}

			if (mRadius < another.mRadius) {
				return -1;
			} else if (mRadius > another.mRadius) {
				return 1;
			}

			return 0;
		}
	}

	/**
	 * スタンプが押された状態かを判定します。
	 *
	 * スタンプが押されている場合でも、要件を満たさない場合、
	 * スタンプが押されていない状態と同じ操作のみ可となります。
	 *
	 * 使用場所:onTouchEvent
	 */
	private boolean isStampAnimation() {
		if(!mIsAnimationEnd){
			return false;
		}

		// 消化時刻以降の最初の5時（日本時間）までを有効とする
		Calendar target = Calendar.getInstance(TimeZone.getTimeZone("Japan"));
		// The consumed time is in seconds, hence the factor of 1000.
		target.setTimeInMillis(mTicket.getConsumedAt() * 1000L);

		long now = System.currentTimeMillis();
		// Example in Japan time: consumed at 23:00 gives a deadline of 05:00 the next day, while
		// consumed at 03:00 gives 05:00 the same day.
		if (target.get(Calendar.HOUR_OF_DAY) >= 5) {
			target.add(Calendar.DAY_OF_MONTH, 1);
		}
		target.set(Calendar.HOUR_OF_DAY, 5);
		target.set(Calendar.MINUTE, 0);
		target.set(Calendar.SECOND, 0);
		target.set(Calendar.MILLISECOND, 0);
		long thresholdtime = target.getTimeInMillis();
		if (now > thresholdtime) {
			return false;
		}
		return true;
	}

}
