/*
 * Recognises a multi-finger stamp pressed on the screen and, on a match, shows, animates and
 * reports the stamp image for a ticket. activateStamp or activateStamp2 loads the ticket's first
 * stamp and the stamp group coordinates for the concert's configuration. After that, touches go
 * from onTouchEvent to touchEventAction, which on each extra finger runs checkMatchStamp,
 * checkMatchPoints and getScore. A match arms mIsStamped, lifting the last finger starts the scale
 * animation, and the animation's end marks the ticket stamped and calls the StampedListener.
 * setStampImageSetting must come first, because every image and visibility call does nothing while
 * the ImageView is null.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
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

/**
 * 任意の線形に対応した、スタンプ画像表示View.
 */
@SuppressWarnings("unused")
public class StampView extends FrameLayout {
    /**
     * While false, onDraw never calls drawDebug, so the target and input dots are not drawn.
     */
    private static final boolean DEBUG_MODE = false;
    private static final long STAMP_ANIMATION_DURATION = 400;
    private static final long STAMP_VIBRATION_MILLIS = 100;

    private AbstractBaseActivity mActivity;
    /**
     * Becomes true after a successful match, or on activation when the ticket is already stamped.
     * ACTION_UP and onAnimationEnd read it to decide between animating and hiding, and between
     * persisting and skipping.
     */
    private boolean mIsStamped = false;
    /**
     * Default tolerances used by checkMatchPoints: the angle as a fraction of a full turn, and the
     * radius as a difference of distance ratios. A stamp group threshold within 0 to 1 overwrites
     * both, and the new value then stays for later checks.
     */
    private float mOffsetTheta = 0.15f;
    private float mOffsetRadius = 0.1f;

    private Ticket mTicket;
    private Concert mConcert;
    private Stamps mStamps;
    private StampGroups mStampGroups;
    private List<StampCoordinates> mCoordinatesList;
    private List<PointF> mInputPoints;
    /**
     * Copy of the points that produced a match, which drawDebug prefers over the ever-changing
     * mInputPoints.
     */
    private List<PointF> mDrawInputPoints;
    private List<PointF> mTargetPoints;
    private ImageView mStampImageView;
    private Animation mStampAnimation;
    private StampedListener mStampedListener;
    /**
     * False from animation start to animation end, so isStampAnimation refuses a replay while one
     * is running.
     */
    private boolean mIsAnimationEnd = true;
    /**
     * Once set, onTouchEvent consumes every touch without looking at it.
     */
    private boolean mNoneTicket = false;


    /**
     * コンストラクタ.
     */
    public StampView(
            Context context,
            AttributeSet attributeSet
    ) {
        super(context, attributeSet);
        // The hosting context must be an AbstractBaseActivity, and onTouchEvent further casts it
        // to TicketActivity; any other host throws ClassCastException.
        mActivity = (AbstractBaseActivity) getContext();
        // FrameLayout skips onDraw by default; enabling it lets the debug overlay run.
        this.setWillNotDraw(false);
    }

    /**
     * 押印検知リスナーを設定する.
     */
    public void setStampedListener(StampedListener listener) {
        mStampedListener = listener;
    }

    /**
     * スタンプ表示に使うImageViewを設定し、初期画像を表示
     */
    public void setStampImageSetting(ImageView imageView, Object drawable) {
        // The ImageView is kept and reused by every later image, visibility and animation call.
        mStampImageView = imageView;
        setStampImage(drawable);
    }

    /**
     * スタンプ表示に必要な情報が揃っていればtrueを返す
     */
    public boolean isStampAvailable() {
        return mStamps != null;
    }

    /**
     * スタンプグループのパスコードを返す
     */
    public String getPasscode() {
        return mStampGroups != null
                ? mStampGroups.getPasscode()
                : null;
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
        if (DEBUG_MODE)
            drawDebug(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still consumes the gesture, so touches do not fall through to views
        // underneath.
        if (mNoneTicket) return true;

        // Both stamp data and coordinates are required, so nothing happens before a successful
        // activateStamp call.
        Boolean authEnable = ((TicketActivity)getContext()).isAuthEnable(mTicket);
        if (authEnable && mStamps != null && mCoordinatesList != null) {
            Boolean newStampFlag = ((TicketActivity)getContext()).isNewStampTicket(0);
            // Tapping an already stamped ticket replays the animation only until 05:00 after
            // consumption. Later, the else branch also does nothing, because the ticket is
            // stamped.
            if (isStampAnimation() && mTicket.isStamped()) {
                stampedTouchEventAction(event);
            } else {
                // A new match is attempted only for unstamped tickets, and only while
                // isNewStampTicket(0) is false.
                if (!mTicket.isStamped() && !newStampFlag) {
                    touchEventAction(event);
                }
            }
        }

        // triggers for stamp image
        return true;
    }

    /**
     * Uses the first stamp found and needs at least one coordinate. getStampCoordinates also sets
     * mStampGroups as a side effect. An already stamped ticket shows its image at once without
     * animation; an unstamped one clears the image only if the concert can be shown offline now.
     */
    public void activateStamp(Ticket ticket, Concert concert) {
        mTicket = ticket;
        mConcert = concert;

        List<Stamps> stamps = getStamps(ticket);
        mCoordinatesList = getStampCoordinates(mConcert);
        if (stamps != null && stamps.size() >= 1
                && (mCoordinatesList != null)
                && (mCoordinatesList.size() >= 1)
                ) {
            mStamps = stamps.get(0);
            mIsStamped = mTicket.isStamped();
            if (mIsStamped) {
                setStampImage(StampImageManager.get(getContext(), mStamps));
                setStampImageVisibility(View.VISIBLE);
            } else {
                if (mConcert.canShowOfflineNow(ticket)) {
                    clearStampImage();
                }
            }
        } else {
            mStamps = null;
            mIsStamped = false;
            clearStampImage();
        }
    }

    /**
     * Like activateStamp, but an already stamped ticket gets the scale animation. When data is
     * missing, this variant leaves mStamps and mIsStamped as they were and only clears the image.
     */
    public void activateStamp2(Ticket ticket, Concert concert) {
        mTicket = ticket;
        mConcert = concert;

        List<Stamps> stamps = getStamps(ticket);
        mCoordinatesList = getStampCoordinates(mConcert);
        if (stamps != null && stamps.size() >= 1
                && (mCoordinatesList != null)
                && (mCoordinatesList.size() >= 1)
                ) {
            mStamps = stamps.get(0);
            mIsStamped = mTicket.isStamped();
            if (mIsStamped) {
                setStampImage(StampImageManager.get(getContext(), mStamps));
                startStampAnimation();
            } else {
                if (mConcert.canShowOfflineNow(ticket)) {
                    clearStampImage();
                }
            }
        } else {
            clearStampImage();
        }
    }

    /**
     * Only a BitmapDrawable is recycled and then detached, so the view never draws a recycled
     * bitmap; other drawables stay set but hidden.
     */
    public void clearStampImage() {
        if (mStampImageView == null) return;
        Drawable drawable = mStampImageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
            mStampImageView.setImageDrawable(null);
        }
        setStampImageVisibility(View.GONE);
    }

    /**
     * Looks up the stamp relations by ticket item id and returns the first non-empty stamp list.
     * If no relation yields stamps, it returns whatever the last lookup gave, which may be null or
     * empty. It returns null when there are no relations.
     */
    private List<Stamps> getStamps(Ticket ticket) {
        StampRelationsTable relationTable = new StampRelationsTable();
        List<StampRelations> relationlist = relationTable.getByTkid(getContext(), ticket.getItemId());
        if (relationlist == null)
            return null;

        List<Stamps> stamps = null;
        for (StampRelations relation : relationlist) {
            StampsTable stampsTable = new StampsTable();
            stamps = stampsTable.getByStampId(getContext(), relation);
            if (stamps != null && stamps.size() > 0)
                break;
        }
        return stamps;
    }

    /**
     * Goes from configuration id to group relations to groups and keeps the first group for
     * getPasscode and the threshold. It returns that group's coordinates, or null if there is no
     * group; in that case mStampGroups keeps any earlier value.
     */
    private List<StampCoordinates> getStampCoordinates(Concert concert) {
        long configurationId = concert.getConfigurationId();
        StampGroupRelationsTable stampGroupRelationsTable = new StampGroupRelationsTable();
        List<StampGroupRelations> stampGroupRelations = stampGroupRelationsTable.getByConfigurationId(getContext(), configurationId);
        StampGroupsTable stampGroupsTable = new StampGroupsTable();
        List<StampGroups> stampGroups = stampGroupsTable.getByConfigurationId(getContext(), stampGroupRelations);
        if (stampGroups != null && stampGroups.size() >= 1) {
            mStampGroups = stampGroups.get(0);

            StampCoordinatesTable coordinatesTable = new StampCoordinatesTable();
            List<StampCoordinates> stampCoordinatesList = coordinatesTable.getByStampGroupId(getContext(), mStampGroups.getStampGroupId());
            return stampCoordinatesList;
        }
        return null;
    }

    /**
     * The input list is rebuilt from all current pointers on every event. A match is tried only
     * when an extra finger lands, so three stored coordinates are checked at the third finger;
     * earlier attempts fail on the count test.
     */
    private void touchEventAction(MotionEvent event) {
        mInputPoints = new ArrayList<>();

        int pointerCount = event.getPointerCount();
        for (int index = 0; index < pointerCount; index++) {
            mInputPoints.add(new PointF(event.getX(index), event.getY(index)));
        }

        // The mask removes the pointer-index bits, so ACTION_POINTER_DOWN for any finger index
        // reaches the case below.
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Once matched, further fingers do not re-run the check and cannot undo the match.
                if (!mIsStamped && !mTicket.isStamped()) {
                    mIsStamped = checkMatchStamp();
                    if (mIsStamped) {
                        // 押印入力した場所を表示する為にコピーしておく
                        mDrawInputPoints = new ArrayList<>(mInputPoints);
                        // 押印成功したのでバイブで通知
                        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(STAMP_VIBRATION_MILLIS);
                    } else {
                        mDrawInputPoints = null;
                        setStampImageVisibility(View.GONE);
                    }
                }
                invalidate();
                break;

            // ACTION_UP comes only when the last finger lifts. Success starts the animation, whose
            // end persists the stamp; failure keeps the image hidden.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsStamped) {
                    startStampAnimation();
                } else {
                    setStampImageVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * For an already stamped ticket, only the final lift replays the animation; the points are not
     * checked.
     */
    private void stampedTouchEventAction(MotionEvent event) {
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_UP:
                startStampAnimation();
                break;
        }
    }

    /**
     * Needs at least three fingers and exactly as many as there are stored coordinates, which are
     * used as raw view pixels. On a match, the stamp image is loaded but stays hidden until
     * startStampAnimation makes it visible on lift.
     */
    private boolean checkMatchStamp() {
        if (mInputPoints.size() <= 2 || mCoordinatesList == null || mCoordinatesList.size() != mInputPoints.size()) {
            return false;
        }

        mTargetPoints = new ArrayList<>();
        for (StampCoordinates coordinates : mCoordinatesList) {
            float x = coordinates.getX();
            float y = coordinates.getY();
            mTargetPoints.add(new PointF(x, y));
        }

        boolean ret = checkMatchPoints(mTargetPoints, mInputPoints);
        if (ret) setStampImage(StampImageManager.get(getContext(), mStamps));
        return ret;
    }

    /**
     * Compares shapes without regard to position, rotation or scale. Each side yields one score
     * list per drive point, and the shapes match if any target list and any input list agree entry
     * by entry. With threshold 0.1, angles may differ by 0.1 of a turn (about 36 degrees) and
     * distance ratios by 0.1. checkMatchStamp guarantees that both lists have equal sizes.
     */
    private boolean checkMatchPoints(
            List<PointF> targetPoints,
            List<PointF> inputPoints
    ) {
        List<List<PointScore>> targetScores = getScore(targetPoints);
        List<List<PointScore>> inputScores = getScore(inputPoints);
        if (mStampGroups != null) {
            float _tmpThreshold = mStampGroups.getThreshold();
            if (_tmpThreshold >= 0.0f
                    && _tmpThreshold <= 1.0f) {
                mOffsetTheta = mStampGroups.getThreshold();
                mOffsetRadius = mStampGroups.getThreshold();
            }
        }
        for (List<PointScore> targetScore : targetScores) {
            int size = targetScore.size();
            for (List<PointScore> inputScore : inputScores) {
                boolean match = true;
                for (int i = 0; i < size; i++) {
                    PointScore tps = targetScore.get(i);
                    PointScore ips = inputScore.get(i);
                    // Angles are compared as plain values in the range 0 to 2π, scaled to a
                    // fraction of a turn.
                    if (Math.abs(tps.mTheta - ips.mTheta) / (Math.PI * 2) > mOffsetTheta
                        || Math.abs(tps.mRadius - ips.mRadius) > mOffsetRadius) {
                        match = false;
                        break;
                    }
                }
                if (match)
                    return true;
            }
        }
        return false;
    }

    /**
     * Takes the centroid, picks as drive points the points whose squared distance from it is
     * largest within about 5%, and describes every point relative to each drive point. Example: a
     * square (0,0),(2,0),(2,2),(0,2) has centre (1,1) and squared distance 2 for all four points.
     * All four become drive points, and each list holds angles a quarter turn apart with ratio 1.
     */
    private List<List<PointScore>> getScore(List<PointF> points) {
        float centerX = 0;
        float centerY = 0;
        for (PointF point : points) {
            centerX += point.x;
            centerY += point.y;
        }
        centerX /= points.size();
        centerY /= points.size();
        PointF center = new PointF(centerX, centerY);

        List<PointF> drivePoints = new ArrayList<>();
        float driveLength = 0;
        for (PointF point : points) {
            float pointLength = (center.x - point.x) * (center.x - point.x) + (center.y - point.y) * (center.y - point.y);
            // A first point or one more than about 5% farther (ratio below 0.95) restarts the set.
            // A point exactly at the centre, with length 0, is never added once a length exists.
            if (driveLength <= 0 || (pointLength > 0 && driveLength / pointLength < 0.95f)) {
                // 未検出か、より遠い点が見つかったときはリセット
                drivePoints.clear();
                drivePoints.add(point);
                driveLength = pointLength;
            } else if (driveLength < pointLength || pointLength / driveLength > 0.95f) {
                // 同じ長さのものも登録
                drivePoints.add(point);
                driveLength = Math.max(driveLength, pointLength);
            }
        }

        List<List<PointScore>> result = new ArrayList<>();
        for (PointF drivePoint : drivePoints) {
            List<PointScore> pointScore = new ArrayList<>();
            for (PointF point : points) {
                // PointF equality compares coordinates, so a duplicate of the drive point also
                // scores angle 0 and ratio 1.
                if (drivePoint.equals(point)) {
                    pointScore.add(new PointScore(0, 1));
                } else {
                    PointF vectorPoint = new PointF(point.x - center.x, point.y - center.y);
                    PointF vectorDrive = new PointF(drivePoint.x - center.x, drivePoint.y - center.y);
                    double vectorPointLength = Math.sqrt(vectorPoint.x * vectorPoint.x + vectorPoint.y * vectorPoint.y);
                    double vectorDriveLength = Math.sqrt(vectorDrive.x * vectorDrive.x + vectorDrive.y * vectorDrive.y);
                    // Clamping to -1 to 1 keeps acos defined when rounding pushes the normalised
                    // dot product slightly out of range.
                    double cos = Math.max(Math.min((vectorPoint.x * vectorDrive.x + vectorPoint.y * vectorDrive.y) / vectorPointLength / vectorDriveLength, 1), -1);
                    double si = Math.max(Math.min((vectorPoint.x * vectorDrive.y - vectorPoint.y * vectorDrive.x) / vectorPointLength / vectorDriveLength, 1), -1);
                    // The sign of the normalised cross product picks the half turn, so theta
                    // covers the full range 0 to 2π.
                    double theta = (si >= 0) ? Math.acos(cos) : Math.PI * 2 - Math.acos(cos);
                    // The distance is divided by the drive distance, which makes the score
                    // scale-free; a point half as far from the centre as the drive point gets 0.5.
                    pointScore.add(new PointScore(theta, vectorPointLength / vectorDriveLength));
                }
            }
            // Sorting by angle, then by radius, lets lists be compared by position whatever order
            // the fingers landed in.
            Collections.sort(pointScore);
            result.add(pointScore);
        }
        return result;
    }

    private void startStampAnimation() {
        if (mStampImageView == null) return;
        // Built once, on first use, from the layout-params width. It shrinks from double size to
        // normal about the point (width/2, width/2).
        if (mStampAnimation == null) {
            int imageRadius = mStampImageView.getLayoutParams().width / 2;
            mStampAnimation = new ScaleAnimation(2, 1, 2, 1, imageRadius, imageRadius);
            mStampAnimation.setDuration(STAMP_ANIMATION_DURATION);
        }
        // The listener is reattached on every start, so each run, including replays, triggers the
        // start and end handling.
        mStampAnimation.setAnimationListener(mAnimationListener);

        setStampImageVisibility(View.VISIBLE);
        mStampImageView.startAnimation(mStampAnimation);
    }

    /**
     * Accepts an Integer resource id, a Bitmap or a Drawable. Null, any other type, or a missing
     * ImageView is ignored.
     */
    private void setStampImage(Object drawable) {
        if (mStampImageView != null && drawable != null) {
            if (drawable instanceof Integer) {
                mStampImageView.setImageResource((int)drawable);
            } else if (drawable instanceof Bitmap) {
                mStampImageView.setImageBitmap((Bitmap)drawable);
            } else if (drawable instanceof Drawable) {
                mStampImageView.setImageDrawable((Drawable)drawable);
            }
        }
    }

    /**
     * Holds the pager's swipe for the whole animation, so the page cannot move during the stamp.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            ((TicketActivity) getContext()).setPagerSwipeHold(true);
            mIsAnimationEnd = false;

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationEnd = true;
            // Only the first successful stamp persists and notifies, with isManual false; a replay
            // on an already stamped ticket skips this.
            if (mIsStamped && !mTicket.isStamped()) {
                mTicket.setStamped(true);
                onStamped(false);
            }
            ((TicketActivity) getContext()).setPagerSwipeHold(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };


    /**
     * スタンプ押印
     */
    void onStamped(boolean isManual) {
        if (mStampedListener != null) {
            mStampedListener.onStamped(isManual);
        }
    }

    /**
     * Draws the target points as red 5dp dots and the input points as blue 4dp dots, preferring
     * the snapshot kept from the last successful match.
     */
    private void drawDebug(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float targetRadius = 5 * density;

        // ターゲットの点
        if (mTargetPoints != null) {
            Paint targetInPaint = new Paint();
            int colorTarget = Color.rgb(255, 0, 0);
            for (PointF point : mTargetPoints) {
                targetInPaint.setColor(colorTarget);
                canvas.drawCircle(point.x, point.y, targetRadius, targetInPaint);
            }
        }

        // 入力中の点
        List<PointF> inputPoints = mDrawInputPoints != null ? mDrawInputPoints : mInputPoints;
        if (inputPoints != null) {
            float radius = 4 * density;
            Paint inputPaint = new Paint();
            int colorMove = Color.rgb(40, 40, 255);
            for (PointF point : inputPoints) {
                inputPaint.setColor(colorMove);
                canvas.drawCircle(point.x, point.y, radius, inputPaint);
            }
        }
    }

    // スタンプ押印画像の表示状態を変更する
    private void setStampImageVisibility(int visibility) {
        if (mStampImageView == null) return;
        mStampImageView.setVisibility(visibility);
    }

    /**
     * 無効チケット表示OKフラグ
     */
    public void setNoneTicketEnable() {
        // No call resets this flag, so touches stay ignored for the life of the view.
        mNoneTicket = true;
    }

    /**
     * 当日5時までかどうかの判定
     * true の場合アニメーションさせる
     */
    private boolean isStampAnimation() {
        if (!mIsAnimationEnd) {
            return false;
        }
        Calendar newCal = Calendar.getInstance(TimeZone.getTimeZone("Japan"));
        newCal.setTimeInMillis(mTicket.getConsumedAt() * 1000L);
        if (newCal.get(Calendar.HOUR_OF_DAY) >= 5) {
            newCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        newCal.set(Calendar.HOUR_OF_DAY, 5);
        newCal.set(Calendar.MINUTE, 0);
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);

        return System.currentTimeMillis() <= newCal.getTimeInMillis();
    }

    /**
     * Describes one point relative to a drive point: the angle from the drive direction and the
     * distance ratio.
     */
    private class PointScore implements Comparable<PointScore> {
        double mTheta;
        double mRadius;

        PointScore(double theta, double radius) {
            mTheta = theta;
            mRadius = radius;
        }

        /**
         * Orders by angle first and breaks ties by radius, giving the fixed order that
         * checkMatchPoints compares entry by entry.
         */
        @Override
        public int compareTo(PointScore pointScore) {
            if (mTheta < pointScore.mTheta)
                return -1;
            if (mTheta > pointScore.mTheta)
                return 1;
            if (mRadius < pointScore.mRadius)
                return -1;
            if (mRadius > pointScore.mRadius)
                return 1;
            return 0;
        }
    }

    /**
     * スタンプ押印検知リスナークラス.
     */
    public interface StampedListener {
        /**
         * スタンプ押印.
         **/
        void onStamped(boolean isManual);
    }
}
