/*
 * Runs a one-time stamp check. onTouchEvent counts the most pointers seen during a press, and on
 * release judge turns that count into a result. A ten-second timeout gives NO_TOUCH if no press
 * starts. Devices that guarantee fewer than three touch points get UNSUPPORTED at once. Every path
 * ends in showResult, which stores and saves the result and shows a ResultFragment over the guide.
 */
package jp.quatedor.ticket.activity.stampcheck;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * スタンプチェック画面.
 * <p>
 * The user presses a gate stamp (or fingers) on the screen. The touch points are counted the way
 * StampView reads a stamp: all pointers of the event, counted when a further finger lands
 * (ACTION_POINTER_DOWN), and a stamp needs more than two points (StampView.checkMatchStamp). The
 * result is shown in ResultFragment and saved for the next login / login check.
 */
public class StampCheckActivity extends AbstractBaseActivity {

    /** スタンプと判定する同時タッチ数 (StampView は2点以下を判定しない) */
    static final int STAMP_POINT_COUNT = 3;
    /** この時間内に押されなければ NO_TOUCH */
    static final long NO_TOUCH_TIMEOUT_MILLIS = 10 * 1000L;

    private static final String STATE_RESULT = "STATE_RESULT";
    private static final String STATE_CONTAINER_ID = "STATE_CONTAINER_ID";

    /**
     * Main-looper handler, so the timeout runs on the UI thread, where showResult touches views
     * and fragments.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mNoTouchTimeout = new Runnable() {
        @Override
        public void run() {
            showResult(ResultFragment.ResultType.NO_TOUCH);
        }
    };

    /**
     * Generated once and then saved, because the restored ResultFragment is put back into the
     * container with this id.
     */
    private int mContainerId;
    private TextView mGuideView;
    /**
     * Null until a result is shown; once it is set, touches are no longer counted and the timeout
     * is not scheduled.
     */
    private ResultFragment.ResultType mResult;
    /** 押している間に検出した最大の同時タッチ数 */
    private int mMaxPoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restored fragment goes back into a container with the same id.
        if (savedInstanceState != null) {
            mContainerId = savedInstanceState.getInt(STATE_CONTAINER_ID);
            mResult = (ResultFragment.ResultType) savedInstanceState.getSerializable(STATE_RESULT);
        } else {
            mContainerId = View.generateViewId();
        }

        FrameLayout root = new FrameLayout(this);
        root.setFitsSystemWindows(true);
        mGuideView = new TextView(this);
        mGuideView.setGravity(Gravity.CENTER);
        mGuideView.setText(R.string.stamp_check_guide);
        root.addView(mGuideView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(mContainerId);
        root.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // With a restored result, the fragment manager brings the fragment back itself, so only
        // the guide is hidden here.
        if (mResult != null) {
            mGuideView.setVisibility(View.GONE);
        } else if (getSupportedPointCount(getPackageManager()) < STAMP_POINT_COUNT) {
            showResult(ResultFragment.ResultType.UNSUPPORTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. onPause removes the post, so at most one timeout is pending, and
        // each return restarts the full ten seconds.
        if (mResult == null) {
            mHandler.postDelayed(mNoTouchTimeout, NO_TOUCH_TIMEOUT_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 画面を離れている間は時間切れにしない (戻ったら計り直す)
        mHandler.removeCallbacks(mNoTouchTimeout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, mContainerId);
        // mResult may still be null here; restoring then gives null and the check starts over.
        outState.putSerializable(STATE_RESULT, mResult);
    }

    /**
     * 画面のどこかが押された (画面上のビューはタッチを取らないので全てここに来る)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mResult != null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            // The first finger stops the timeout, so once a press begins, the result comes from
            // its release and not from the clock.
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(mNoTouchTimeout);
                mMaxPoints = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // StampView と同じく、指が追加されたときに全ポインタを数える
                mMaxPoints = Math.max(mMaxPoints, event.getPointerCount());
                break;
            // ACTION_UP is the last pointer leaving. ACTION_POINTER_UP falls to default, so
            // lifting some fingers keeps the maximum. Example: two fingers, then a third, gives 3
            // and SUCCESS on release.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                showResult(judge(mMaxPoints));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 押し終わったときの判定. A press that never had a second pointer is never read by StampView
     * (no usable points), so it counts as no touch.
     */
    static ResultFragment.ResultType judge(int maxPoints) {
        if (maxPoints == 0) {
            return ResultFragment.ResultType.NO_TOUCH;
        }
        // Example: 2 gives FAILURE; 3 or 5 gives SUCCESS.
        return maxPoints >= STAMP_POINT_COUNT
                ? ResultFragment.ResultType.SUCCESS
                : ResultFragment.ResultType.FAILURE;
    }

    /**
     * 端末が保証する同時タッチ数
     */
    static int getSupportedPointCount(PackageManager pm) {
        // Jazzhand means five or more independent points and distinct means two; a device with
        // neither feature is counted as one.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND)) {
            return 5;
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
            return 2;
        }
        return 1;
    }

    private void showResult(ResultFragment.ResultType result) {
        // Removed first, so a pending timeout cannot replace this result with NO_TOUCH.
        mHandler.removeCallbacks(mNoTouchTimeout);
        mResult = result;
        PreferenceHelper.saveStampResult(this, result);
        mGuideView.setVisibility(View.GONE);
        // replace keeps a single ResultFragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(mContainerId, ResultFragment.newInstance(result))
                .commit();
    }

    @Override
    protected boolean isBackButtonShow() {
        // ナビゲーションバーはないので、端末の戻るボタンで閉じる
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }
}
