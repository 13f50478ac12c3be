/*
 * Checks whether a multi-finger touch matches a ticket's stored stamp pattern, then plays a shrink
 * animation on the stamp image and reports the stamp. activateStamp or activateStamp2 loads the
 * first stamp and the first stamp group's coordinates from the database tables. onTouchEvent sends
 * unstamped tickets to touchEventAction, which matches points through checkMatchStamp,
 * checkMatchPoints and getScore and starts the animation on release. Its end marks the ticket
 * stamped and notifies the listener. The image view must be supplied through setStampImageSetting
 * first, or every image step returns early.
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
import jp.quatedor.ticket.activity.ticket.NewTicketActivity;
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
 * The hosting context must be both an AbstractBaseActivity and a NewTicketActivity, because the
 * constructor, touch handling and animation listener cast it to each.
 */
public class NewStampView extends StampView {

    private static final boolean DEBUG_MODE = false;

    private static final long STAMP_ANIMATION_DURATION = 400; // 定着アニメーションの時間
    private static final long STAMP_VIBRATION_MILLIS = 100; // チケットをスタンプした時のバイブレーションの時間(ミリ秒)

    private NewStampedListener mStampedListener;

    /**
     * Rebuilt on every touch event from all pointers currently down.
     */
    private List<PointF> mInputPoints;
    /**
     * Copy of the input points taken at a successful match, so drawDebug can keep showing them
     * after later events replace mInputPoints.
     */
    private List<PointF> mDrawInputPoints;
    private List<PointF> mTargetPoints;
    /**
     * Set by a match during the current gesture, or copied from the ticket by the activate
     * methods, which also reset it to false first.
     */
    private boolean mIsStamped = false;
    private Ticket mTicket;
    private StampGroups mStampGroups;
    private Stamps mStamps;
    private List<StampCoordinates> mCoordinatesList;
    /**
     * Default tolerances, used until checkMatchPoints finds a group threshold within 0 to 1. Theta
     * is a fraction of a full turn, and radius is a difference between distance ratios.
     */
    private float mOffsetTheta = 0.15f;
    private float mOffsetRadius = 0.1f;

    private ImageView mStampImageView;
    private Animation mStampAnimation;
    private Concert mConcert;
    private AbstractBaseActivity mActivity;
    /**
     * False while the animation runs, so isStampAnimation refuses a replay in the middle of a
     * play.
     */
    private boolean mIsAnimationEnd = true;
    /**
     * Once set, every touch is consumed and ignored, and nothing in this class clears it.
     */
    private boolean mNoneTicket = false;

    public interface NewStampedListener {
        public void onStamped(boolean isManual);
    }

    /**
     * Holds the pager's swipe for the length of the animation. Only the first play after a live
     * match finds the ticket not yet stamped, so only that play marks it and calls
     * onStamped(false).
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            ((NewTicketActivity)getContext()).setPagerSwipeHold(true);
            mIsAnimationEnd = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nop
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationEnd = true;
            if (mIsStamped && !mTicket.isStamped()) {
                mTicket.setStamped(true);
                onStamped(false);
            }
            ((NewTicketActivity)getContext()).setPagerSwipeHold(false);
        }
    };

    public NewStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, a View subclass may skip onDraw.
        setWillNotDraw(false);
        mActivity = (AbstractBaseActivity)getContext();
    }

    public void setStampedListener(NewStampedListener listener) {
        this.mStampedListener = listener;
    }
    @Override
    public void setStampImageSetting(ImageView imageView, Object stampObject) {
        mStampImageView = imageView;
        setStampImage(stampObject);
    }

    //スタンプが設定されているか
    @Override
    public boolean isStampAvailable() {
        return mStamps != null;
    }
    @Override
    public String getPasscode(){
        // Null until getStampCoordinates has found a stamp group.
        return (mStampGroups != null) ? mStampGroups.getPasscode() :  null;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 計測サイズをセットする
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // サイズが変わった
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps this view receiving the rest of the gesture, including the later
        // pointer-down and up events that matching needs.
        if (mNoneTicket) {
            return true;
        }
        boolean isRes = ((NewTicketActivity)getContext()).isAuthEnable(mTicket);
        if (isRes && mStamps != null && mCoordinatesList != null) {

            // A stamped ticket can only replay the animation, and only before the cutoff checked
            // in isStampAnimation. Once that cutoff passes, touches on a stamped ticket do
            // nothing.
            if (isStampAnimation() && mTicket.isStamped()) {
                stampedTouchEventAction(event);
            } else if (!mTicket.isStamped()){
                touchEventAction(event);
            }
        }

        return true;
    }

    /**
     * チケットに紐づくスタンプを有効化する(スタンプ済みの場合はスタンプ画像を表示)
     */
    @Override
    public void activateStamp(Ticket ticket, Concert concert) {
        mTicket = ticket;
        mConcert = concert;
        // Both lookups always run. getStampCoordinates also sets mStampGroups as a side effect.
        List<Stamps> stamps = getStamps(ticket);
        mCoordinatesList = getStampCoordinates(mConcert);
        mStamps = null;
        mIsStamped = false;
        // A stamp and at least one coordinate are both required. Otherwise no stamp is set and
        // the image is cleared.
        if (stamps != null && stamps.size() >= 1
                && mCoordinatesList != null && mCoordinatesList.size() >= 1) {
            mStamps = stamps.get(0);
            mIsStamped = mTicket.isStamped();
            if (mIsStamped) {
                // An already-stamped ticket shows its image at once, with no animation.
                setStampImage(StampImageManager.get(getContext(), mStamps));
                setStampImageVisibility(View.VISIBLE);
            }
            else if (mConcert.canShowOfflineNow(ticket)) {
                clearStampImage();
            }
            return;
        }
        clearStampImage();
    }

    /**
     * チケットに紐づくスタンプを有効化する(スタンプ済みの場合はアニメーションを再生)
     */
    @Override
    public void activateStamp2(Ticket ticket, Concert concert) {
        mTicket = ticket;
        mStamps = null;
        mIsStamped = false;
        mConcert = concert;
        List<Stamps> stamps = getStamps(ticket);
        mCoordinatesList = getStampCoordinates(mConcert);
        if (stamps != null && stamps.size() >= 1
                && mCoordinatesList != null && mCoordinatesList.size() >= 1) {
            mStamps = stamps.get(0);
            mIsStamped = mTicket.isStamped();
            if (mIsStamped) {
                setStampImage(StampImageManager.get(getContext(), mStamps));
                startStampAnimation();
            }
            else if (mConcert.canShowOfflineNow(ticket)) {
                clearStampImage();
            }
            return;
        }
        clearStampImage();
    }

    /**
     * スタンプ画像を破棄して非表示にする
     */
    @Override
    public void clearStampImage() {
        // Hides the view even when it holds no bitmap, since the visibility call runs whatever the
        // drawable type is.
        if (mStampImageView == null) {
            return;
        }
        Drawable drawable = mStampImageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable)drawable).getBitmap().recycle();
            mStampImageView.setImageDrawable(null);
        }
        setStampImageVisibility(View.GONE);
    }

    /**
     * チケットに紐づくスタンプを取得(最初に見つかったものを返す)
     */
    private List<Stamps> getStamps(Ticket ticket) {
        // Walks the relations in order and stops at the first one that yields a non-empty stamp
        // list. If none does, it returns the last lookup's result, or null for an empty relations
        // list, and the caller checks the size.
        List<StampRelations> relationsList = new StampRelationsTable().getByTkid(getContext(), ticket.getItemId());
        List<Stamps> stamps = null;
        if (relationsList == null) {
            return null;
        }
        for (StampRelations relations : relationsList) {
            stamps = new StampsTable().getByStampId(getContext(), relations);
            if (stamps != null && stamps.size() > 0) {
                break;
            }
        }
        return stamps;
    }

    /**
     * コンサートの構成に紐づくスタンプグループの座標を取得
     */
    private List<StampCoordinates> getStampCoordinates(Concert concert) {
        // Only the first group found is used. Its id picks the coordinates, and it also supplies
        // the passcode and the match threshold.
        long configurationId = concert.getConfigurationId();
        List<StampGroupRelations> groupRelations = new StampGroupRelationsTable()
                .getByConfigurationId(getContext(), configurationId);
        List<StampGroups> groups = new StampGroupsTable()
                .getByConfigurationId(getContext(), groupRelations);
        if (groups != null && groups.size() >= 1) {
            mStampGroups = groups.get(0);
            return new StampCoordinatesTable().getByStampGroupId(getContext(), mStampGroups.getStampGroupId());
        }
        return null;
    }

    /**
     * スタンプスワイプ処理
     */
    private void touchEventAction(MotionEvent event) {
        // On ACTION_UP the lifting finger is still counted, because event.getPointerCount includes
        // it.
        mInputPoints = new ArrayList<PointF>();
        final int pointCount = event.getPointerCount();
        for (int i = 0; i < pointCount; i++) {
            mInputPoints.add(new PointF(event.getX(i), event.getY(i)));
        }

        // Masking drops the pointer index, so ACTION_POINTER_DOWN matches whichever finger lands.
        // Matching runs only when an extra finger touches down. With three stored coordinates it
        // succeeds when the third finger arrives and three pointers are down. A lone ACTION_DOWN
        // never matches.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            // After a match, mIsStamped stays true, so further fingers in the same gesture don't
            // re-check and can't undo it.
            if (!mIsStamped && !mTicket.isStamped()) {
                mIsStamped = checkMatchStamp();
                if (mIsStamped) {
                    mDrawInputPoints = new ArrayList<PointF>(mInputPoints);
                    Vibrator vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(STAMP_VIBRATION_MILLIS);
                }
                else {
                    mDrawInputPoints = null;
                    setStampImageVisibility(View.GONE);
                }
            }
            invalidate();
            break;
        // Only the last finger lifting ends the gesture. ACTION_POINTER_UP falls to default, so
        // lifting one of several fingers changes nothing.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsStamped) {
                startStampAnimation();
            }
            else {
                setStampImageVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

   /**
    * スタンプ済みの場合のタッチ処理(指を離すとアニメーションを再生)
    */
    private void stampedTouchEventAction(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        // Replays the animation when the last finger lifts.
        case MotionEvent.ACTION_UP:
            startStampAnimation();
            break;

        default:
            break;
        }
    }

    /**
     * スタンプした座標とcoordinatesを比較し一致するか判定
     */
    private boolean checkMatchStamp() {
        // 座標数のチェック (座標数3つ以上かつ一致している)
        if (!(mInputPoints.size() > 2 && mCoordinatesList != null && mCoordinatesList.size() == mInputPoints.size())) {
            return false;
        }

        final boolean isMatch;

        // Kept in a field so drawDebug can draw the targets in red.
        mTargetPoints = new ArrayList<PointF>();
        for (StampCoordinates cd : mCoordinatesList) {
            float x = cd.getX();
            float y = cd.getY();
            mTargetPoints.add(new PointF(x, y));
        }

        isMatch = checkMatchPoints(mTargetPoints, mInputPoints);
        if (isMatch) {
            // The image is loaded only on a match, so it is in place before the release starts the
            // animation.
            setStampImage(StampImageManager.get(getContext(), mStamps));
        }

        return isMatch;
    }

    /**
     * Tries each candidate ordering of the targets against each candidate ordering of the touch
     * and accepts the first pair that agrees point by point. Both lists hold the same number of
     * points, which checkMatchStamp ensures. Angle gaps are taken as a fraction of 2π. With a
     * threshold of 0.15, a 0.9 rad gap gives 0.143 and passes. A radius-ratio gap of 0.16 fails.
     */
    private boolean checkMatchPoints(List<PointF> targets, List<PointF> values) {
        final List<List<PointScore>> targetSelectScores = getScore(targets); // targetを点群の中心から各点群へのベクトルの角度と大きさをもとにソートされたリスト
        final List<List<PointScore>> valueSelectScores = getScore(values);

        // 設定された閾値の取得
        if (mStampGroups != null) {
            // One threshold sets both tolerances. A value outside 0 to 1 leaves whatever was set
            // before, either the defaults or the last valid threshold.
            float threshold = mStampGroups.getThreshold();
            if (0.00f <= threshold && threshold <= 1.00f) {
                mOffsetTheta = mStampGroups.getThreshold();
                mOffsetRadius = mStampGroups.getThreshold();
            }
        }

        for (List<PointScore> targetScores : targetSelectScores) {
            int pointCount = targetScores.size();

            for (List<PointScore> valueScores : valueSelectScores) {
                boolean isMatch = true;
                for (int i = 0; i < pointCount; i++) {
                    PointScore t = targetScores.get(i); // target
                    PointScore s = valueScores.get(i); // scan
                    if (Math.abs(t.mTheta - s.mTheta) / (2 * Math.PI) > mOffsetTheta
                        || Math.abs(t.mRadius - s.mRadius) > mOffsetRadius) {
                        isMatch = false;
                        break;
                    }
                }
                if (isMatch) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 全ての点の重心から全ての点へのベクトルを作成し各ベクトルの角度・大きさからの距離を求める.
     * 重心から最も離れている点とそれに近い点を始点とするスコアをもとに距離・角度をソートする
     */
    private List<List<PointScore>> getScore(final List<PointF> points) {
        // 重心を計算
        float x = 0f;
        float y = 0f;
        float maxR = 0f;
        PointF g; // 重心

        for (PointF point : points) {
            x += point.x;
            y += point.y;
        }
        g = new PointF(x / points.size(), y / points.size());

        // 最遠点(maxRとそれに近い点を含む)
        List<PointF> maxPoints = new ArrayList<PointF>(); // 軸の始点となる点
        for (PointF point : points) {
            // Squared distance, which is enough for comparing distances.
            float r = (g.x - point.x) * (g.x - point.x) + (g.y - point.y) * (g.y - point.y);
            // Squared distances 100, 98 and 50, in that order: 100 starts the list. 98 is within
            // 5% (98/100 = 0.98 > 0.95), so it joins. 50 is dropped. A later 120 would clear the
            // list, since 100/120 = 0.83 < 0.95. Any point close to the farthest becomes a
            // candidate reference, so a small jitter in which point is farthest still matches.
            if (maxR <= 0 || (r > 0 && (maxR / r) < 0.95f)) {
                // 初期値 または より遠い点を発見した場合
                maxPoints.clear();
                maxPoints.add(point);
                maxR = r;
            }
            else if (maxR < r || r / maxR > 0.95f) {
                // maxRが確定している状況で迫りくる他の点が出現した場合
                maxPoints.add(point);
                maxR = Math.max(maxR, r);
            }
        }

        List<List<PointScore>> scoreTotal = new ArrayList<List<PointScore>>();
        // Builds one score list per candidate reference point. That is why checkMatchPoints
        // compares every pair of lists.
        for (PointF maxPoint : maxPoints) {
            List<PointScore> scores = new ArrayList<PointScore>(); // 各点ごとの座標に対するスコア
            for (PointF point : points) {
                if (maxPoint.equals(point)) {
                    // The reference point scores angle 0 and ratio 1 by definition. Any point
                    // equal to it scores the same.
                    scores.add(new PointScore(0, 1));
                }
                else {
                    PointF vgp = new PointF(point.x - g.x, point.y - g.y); // 重心から各点へのベクトル
                    PointF vmp = new PointF(maxPoint.x - g.x, maxPoint.y - g.y); // 重心から最遠点へのベクトル

                    double vgp2 = Math.sqrt(vgp.x * vgp.x + vgp.y * vgp.y); // 重心から各点へのベクトルの大きさ
                    double vmp2 = Math.sqrt(vmp.x * vmp.x + vmp.y * vmp.y); // 重心から最遠点へのベクトルの大きさ
                    // Cosine of the angle between the two vectors, clamped to the range -1 to 1 so
                    // rounding can't push acos out of its domain.
                    double td = Math.max(Math.min((vgp.x * vmp.x + vgp.y * vmp.y) / vgp2 / vmp2, 1), -1);

                    // The sign of this cross product picks the side, turning acos's 0-to-π result
                    // into a full angle from 0 to 2π. Example: reference (10,0) and point (0,10)
                    // give dot 0 and cross -100, so the angle is 2π − π/2 = 3π/2 and the ratio is
                    // 1.
                    double angle = Math.max(Math.min((vgp.x * vmp.y - vgp.y * vmp.x) / vgp2 / vmp2, 1), -1);

                    if (angle >= 0) {
                        angle = Math.acos(td);
                    }
                    else {
                        angle = 2 * Math.PI - Math.acos(td);
                    }
                    scores.add(new PointScore(angle, vgp2 / vmp2));
                }
            }
            // Sorting by angle, then ratio, lines up the matching points in both lists whatever
            // order the fingers touched.
            Collections.sort(scores); // 距離角度のスコアをもとにソート
            scoreTotal.add(scores);
        }



        return scoreTotal;
    }

    /**
     * スタンプのアニメーションを開始.
     */
    private void startStampAnimation() {
        if (mStampImageView == null) {
            return;
        }

        if (mStampAnimation == null) {
            // Half the layout width serves as the pivot on both axes. The image scales from twice
            // its size down to normal over STAMP_ANIMATION_DURATION.
            int pivot = mStampImageView.getLayoutParams().width / 2;
            mStampAnimation = new ScaleAnimation(2, 1, 2, 1, pivot, pivot);
            mStampAnimation.setDuration(STAMP_ANIMATION_DURATION);
        }

        // The listener is reattached and the view made visible before every start. The single
        // animation object is built once and reused.
        mStampAnimation.setAnimationListener(mAnimationListener);
        setStampImageVisibility(View.VISIBLE);
        mStampImageView.startAnimation(mStampAnimation);
    }

    private void setStampImage(Object stampObject) {
        // Accepts a resource id, a Bitmap or a Drawable. Any other type, or null, leaves the image
        // unchanged.
        if (mStampImageView == null || stampObject == null) {
            return;
        }
        if (stampObject instanceof Integer) {
            mStampImageView.setImageResource((Integer)stampObject);
        }
        else if (stampObject instanceof Bitmap) {
            mStampImageView.setImageBitmap((Bitmap)stampObject);
        }
        else if (stampObject instanceof Drawable) {
            mStampImageView.setImageDrawable((Drawable)stampObject);
        }
    }

    @Override
    void onStamped(boolean isManual){
        if (mStampedListener != null) {
            mStampedListener.onStamped(isManual);
        }
    }

    private void drawDebug(Canvas canvas) {
        final float density = getResources().getDisplayMetrics().density;
        // Sizes are scaled by display density, so the circles keep the same physical size on any
        // screen.
        final float targetPointRadius = 5 * density; // 赤
        final float inputPointRadius = 4 * density; // 青：デバッグ

        if (mTargetPoints != null) {
            Paint paint = new Paint();
            final int red = Color.rgb(255, 0, 0);
            for (PointF p : mTargetPoints) {
                paint.setColor(red);
                canvas.drawCircle(p.x, p.y, targetPointRadius, paint);
            }
        }
        // Prefers the points saved at the match over the latest event's points.
        List<PointF> targets = mDrawInputPoints == null ? mInputPoints : mDrawInputPoints;
        if (targets == null) {
            return;
        }
        Paint paint = new Paint();
        final int blue = Color.rgb(40, 40, 255);
        for (PointF p : targets) {
            paint.setColor(blue);
            canvas.drawCircle(p.x, p.y, inputPointRadius, paint);
        }
    }

    //スタンプ画像の表示,非表示の指定
    private void setStampImageVisibility(int visible){
        if (mStampImageView == null){
            return;
        }
        mStampImageView.setVisibility(visible);
    }

    @Override
    public void setNoneTicketEnable() {
        mNoneTicket = true;
    }

    // スタンプ演出再生可否のチェック
    private boolean isStampAnimation(){
        if (!mIsAnimationEnd) {
            return false;
        }
        Calendar consumed = Calendar.getInstance(TimeZone.getTimeZone("Japan"));
        // consumedAt is in seconds and is converted to milliseconds.
        consumed.setTimeInMillis(mTicket.getConsumedAt() * 1000);
        // The replay window runs until the next 05:00 Japan time after consumption. Consumed at
        // 22:30, it ends at 05:00 the next day. Consumed at 03:00, it ends at 05:00 the same day.
        // Consumed at exactly 05:00, it ends at 05:00 the next day.
        if (consumed.get(Calendar.HOUR_OF_DAY) >= 5) {
            // 05:00以降に消費された場合は翌日の05:00までアニメーション
            consumed.add(Calendar.DAY_OF_MONTH, 1);
        }
        consumed.set(Calendar.HOUR_OF_DAY, 5);
        consumed.set(Calendar.MINUTE, 0);
        consumed.set(Calendar.SECOND, 0);
        consumed.set(Calendar.MILLISECOND, 0);
        if (System.currentTimeMillis() <= consumed.getTimeInMillis()) {
            return true;
        }
        return false;
    }

    /******************************
     *   inner classes
     ******************************/
    /**
     * 重心と他の点の角度
     */
    private class PointScore implements Comparable<PointScore>{
        double mTheta;
        double mRadius;
        PointScore(double theta, double radius){
            this.mTheta = theta;
            this.mRadius = radius;
        }

        @Override
        public int compareTo(PointScore another) {
            if (this.mTheta < another.mTheta){
                return -1;
            }
            if (this.mTheta > another.mTheta){
                return 1;
            }
            if (this.mRadius < another.mRadius){
                return -1;
            }
            if (this.mRadius > another.mRadius){
                return 1;
            }
            return 0;
        }

    }

}
