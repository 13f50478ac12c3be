package jp.quatedor.ticket.widget.urlimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatedor.ticket.file.BaseImageManager;

/**
 * URLの画像を表示する ImageView.
 * <p>
 * The image is downloaded off the main thread with BaseImageManager's timed download and set on
 * the main thread. Only the latest url counts: a result for an older url (a recycled cell) is
 * dropped.
 */
public class UrlImageView extends ImageView {

    private static final String TAG = "UrlImageView";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /** 最後に指定されたURL */
    private String mUrl;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrl(String url) {
        load(url, 0);
    }

    /**
     * サイズ(px)を指定して表示する。LayoutParams はここで設定する
     */
    public void setUrlWithSize(String url, int widthPx, int heightPx) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(widthPx, heightPx);
        } else {
            params.width = widthPx;
            params.height = heightPx;
        }
        setLayoutParams(params);
        setUrl(url);
    }

    /**
     * 画像を読み込む。読み込むまでは placeholderResId (0 なら画像なし) を表示する
     */
    protected void load(final String url, int placeholderResId) {
        // Same url again: the image is shown or still loading.
        if (!TextUtils.isEmpty(url) && url.equals(mUrl)) return;

        mUrl = url;
        if (placeholderResId != 0) {
            setImageResource(placeholderResId);
        } else {
            setImageDrawable(null);
        }
        if (TextUtils.isEmpty(url)) return;

        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 古いURLの結果は捨てる
                        if (!url.equals(mUrl)) return;
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                        } else {
                            // Failed: forget the url so that setting it again retries.
                            mUrl = null;
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        InputStream is = null;
        try {
            is = BaseImageManager.getContent(url);
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + url, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
