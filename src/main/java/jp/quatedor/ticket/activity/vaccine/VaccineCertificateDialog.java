/*
 * Shows a stored vaccination certificate image in a dialog that can be pinched and dragged, with a
 * last-vaccination line built from a stored expiry date. onViewCreated decodes the Base64 image
 * from preferences, fits it into a 280 by 300 dp area and sets the starting position and scale.
 * After that, touches on the frame go to two gesture detectors. Each listener changes the shared
 * mActiveX, mActiveY and mActiveScale, runs FrameInLayout to keep the image in the area, then runs
 * UpdateMatrix to apply the values to the image view.
 */
package jp.quatedor.ticket.activity.vaccine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.util.PreferenceHelper;

public class VaccineCertificateDialog extends DialogFragment {
    private ImageView mImageView;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    // 最小拡大率
    private float mMinimumScale;
    // 最大拡大率
    private final float mMaximumScale = 5f;

    // 現在の状態
    private float mActiveX;
    private float mActiveY;
    /**
     * mActiveX and mActiveY are the image's top-left offset in pixels, and mActiveScale multiplies
     * its intrinsic size. These three fill the translation and scale slots of the matrix.
     */
    private float mActiveScale;

    // 初期サイズ
    private float mImageInitialWidth;
    private float mImageInitialHeight;

    // 表示領域サイズ
    private float mViewWidth;
    /**
     * The area is a fixed 280 by 300 dp, turned into pixels in onViewCreated, not measured from
     * the frame.
     */
    private float mViewHeight;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both detectors are created once and reused for every event the frame's touch listener
        // receives.
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mGestureDetector = new GestureDetector(getContext(), new MoveListener());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // タイトルなしにして背景色を白にする
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return inflater.inflate(R.layout.view_vaccine_certificate_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton closeButton = view.findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                VaccineCertificateDialog.this.dismiss();
            }
        });

        TextView vaccinatedAtView = view.findViewById(R.id.vaccine_expired_at);

        // 「yyyy-MM-dd ...」の年を1つ戻して「yyyy年MM月dd日」の形式にする
        String dateString = PreferenceHelper.getVaccineExpiredAt(getContext()).split(" ")[0];

        // The stored value must hold a yyyy-MM-dd date before its first space. A value with fewer
        // than three hyphen-separated parts makes the index lookups below throw.
        String[] dateSplit = dateString.split("-");

        // Only the year is parsed and reduced by one. Month and day stay as text, so a stored
        // month of 05 is shown as 05.
        final int year = Integer.parseInt(dateSplit[0]) - 1;
        String month = dateSplit[1];
        String date = dateSplit[2];

        vaccinatedAtView.setText("最終接種日：" + String.valueOf(year) + "年" + month + "月" + date + "日");

        FrameLayout frameLayout = view.findViewById(R.id.image_frame);

        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            // タッチイベントを各ジェスチャー検出に渡す
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleGestureDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);

                // Returning true keeps the frame receiving the rest of each gesture after
                // ACTION_DOWN.
                return true;
            }
        });



        mImageView = view.findViewById(R.id.vaccine_certificate);

        // The image is kept in preferences as Base64 text and decoded back into a bitmap here.
        Bitmap bitmap = decodeBase64(PreferenceHelper.getVaccineImage(getContext()));

        mImageView.setImageBitmap(bitmap);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // For example, at density 2.0 the area is 560 by 600 pixels.
        mViewWidth = 280.0f * displayMetrics.density;
        mViewHeight = 300.0f * displayMetrics.density;

        {
            // The intrinsic size stays fixed. Every later on-screen size is this value times
            // mActiveScale.
            mImageInitialWidth = (float) mImageView.getDrawable().getIntrinsicWidth();
            mImageInitialHeight = (float) mImageView.getDrawable().getIntrinsicHeight();

            // 縦横比の大きい方を最小の拡大率とし、画像全体が見える様に初期画像位置を設定する

            if ((mImageInitialWidth / mViewWidth) > (mImageInitialHeight / mViewHeight)) {
                // For a 1000 by 500 image in a 560 by 600 area, the width ratio 1.79 beats the
                // height ratio 0.83. So scale = 0.56, x = 0, and y = (600 - 280) / 2 = 160.
                // Because this fit scale is also the minimum, zooming out never shrinks the image
                // below the area.
                mActiveScale = mMinimumScale = mViewWidth/ mImageInitialWidth;
                mActiveX = 0.0f;
                mActiveY = (mViewHeight - mImageInitialHeight * mActiveScale)/2.0f;
            } else {
                mActiveScale = mMinimumScale = mViewHeight/ mImageInitialHeight;
                mActiveX = (mViewWidth - mImageInitialWidth * mActiveScale)/2.0f;
                mActiveY = 0.0f;
            }
        }

        // The starting values already lie inside the area, so only the matrix is written here.
        new UpdateMatrix().update();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private static Bitmap decodeBase64(String input) {
        // Flag 0 is Base64.DEFAULT. BitmapFactory returns null when the bytes are not a decodable
        // image.
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    // 動かした際にはみ出ないように調整する
    private class FrameInLayout {
        public void update() {
            // Each axis is handled on its own. A scaled image that fits is centred. A larger one
            // whose far edge has moved inside the area is pushed back until that edge touches it,
            // and one whose near edge is past 0 is reset to 0. Example: a width of 1120 in a 560
            // area with x = -700 puts the right edge at 420, so x becomes -560.
            if (mImageInitialWidth * mActiveScale <= mViewWidth) {
                // 左右の隙間を同量にする
                mActiveX = (mViewWidth - mImageInitialWidth * mActiveScale)/2.0f;
            } else if (mActiveX + mImageInitialWidth * mActiveScale < mViewWidth) {
                // 右端がViewの端に突き当たるまで右に移動させる
                mActiveX = mActiveX + (mViewWidth - (mActiveX + mImageInitialWidth * mActiveScale));
            } else if (mActiveX > 0.0f) {
                mActiveX = 0.0f;
            }

            if (mImageInitialHeight * mActiveScale <= mViewHeight) {
                // 上下の隙間を同量にする
                mActiveY = (mViewHeight - mImageInitialHeight * mActiveScale)/2.0f;
            } else if (mActiveY + mImageInitialHeight * mActiveScale < mViewHeight) {
                // 下端がViewの端に突き当たるまで下に移動させる
                mActiveY = mActiveY + (mViewHeight - (mActiveY + mImageInitialHeight * mActiveScale));
            } else if (mActiveY > 0.0f) {
                mActiveY = 0.0f;
            }
        }
    }

    // 位置情報をmatrixに書き出して画像のズーム率を変更する
    private class UpdateMatrix {
        public void update() {
            // Row-major values put the scale on the diagonal and the translation in the third
            // column. So a drawable point (px, py) is drawn at (scale*px + x, scale*py + y).
            Matrix matrix = new Matrix();
            float[] values = {
                    mActiveScale,0,mActiveX,
                    0,mActiveScale,mActiveY,
                    0,0,1
            };
            matrix.setValues(values);
            mImageView.setImageMatrix(matrix);
        }
    }

    private class MoveListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distances as old minus new position, so subtracting them
            // moves the image with the finger.
            mActiveX -= distanceX;
            mActiveY -= distanceY;

            // Clamping runs before the matrix is written, so a position outside the area is never
            // drawn.
            new FrameInLayout().update();
            new UpdateMatrix().update();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    // ピンチイン・ピンチアウトを検知してViewのスケールを変更する
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {

            float scaleFactor = detector.getScaleFactor();

            // 拡大率の変化を1/20に緩める
            float mag = (scaleFactor - 1.0f)/20.0f + 1.0f;

            // For a detector factor of 1.2, mag = 1 + 0.2 / 20 = 1.01, so each callback raises the
            // scale by only 1 percent.
            mActiveScale *= mag;

            // The scale is clamped between the fit scale and 5 before the position is corrected
            // for the new size.
            mActiveScale = Math.max(mMinimumScale, Math.min(mActiveScale, mMaximumScale));

            new FrameInLayout().update();
            new UpdateMatrix().update();

            return super.onScale(detector);
        }
    }
}
