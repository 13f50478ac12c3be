/*
 * Shows a session identifier as a QR code for another device to scan. A caller launches the screen
 * through one of the static start helpers, which put the identifier into the launching intent.
 * onCreate reads it back under ARG_SESSION_ID, and setupQRImage encodes it with the ZXing
 * BarcodeEncoder into a square bitmap for the layout's image view. The back key, the navigation
 * bar's left button and the image button each close the screen.
 */
package jp.quatedor.ticket.activity.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;

import org.apache.http.util.TextUtils;

public class QRShareActivity extends AbstractBaseActivity {
    private static final String ARG_SESSION_ID = "ARG_SESSION_ID";
    private String mSessionID;
    private ImageView mImageView;

    /**
     * Opens the screen modally and stores the identifier under ARG_SESSION_ID, the key onCreate
     * reads.
     */
    public static void start(AbstractBaseActivity activity, String sessionId) {
        Intent intent = new Intent(activity, QRShareActivity.class);
        intent.putExtra(ARG_SESSION_ID, sessionId);
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.MODAL, 265);
    }

    public static void start(AbstractBaseActivity activity, String sessionId, String sessionKey) {
        // Nothing is launched when there is no activity or the identifier is null or empty.
        if (activity == null || TextUtils.isEmpty(sessionId)) return;
        Intent intent = new Intent(activity, QRShareActivity.class);
        intent.putExtra(sessionKey, sessionId);
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.PUSHED, 258);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_sender);
        // The identifier must be read before setupQRImage runs, because the encoder takes it as
        // its content.
        mSessionID = getIntent().getStringExtra(ARG_SESSION_ID);

        mImageView = (ImageView)findViewById(R.id.qr_image);
        setupQRImage();
        setNavigationBarResource(R.string.qr_send_message, true, 0, true, true);
    }

    private void setupQRImage() {
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            // The bitmap size is a fixed 400 by 400 pixels, not taken from the view. If encoding
            // throws, the exception is dropped and the image view keeps its layout state.
            final Bitmap bitmap = encoder.encodeBitmap(mSessionID, BarcodeFormat.QR_CODE, 400, 400);
            mImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only ACTION_DOWN of the back key is consumed, so the screen finishes once per press. The
        // matching ACTION_UP still goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    public void onImageButtonClick(View v) {
        super.onImageButtonClick(v);
        onBackPressed();
    }

    @Override
    public void onNavigationBarLeftButtonClick(View v) {
        finish();
    }
}
