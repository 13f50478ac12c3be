package jp.quatedor.ticket.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 画像ぼかしユーティリティ.
 * <p>
 * Plain Java blur on the pixel array: two box passes in each direction, which together act as a
 * tent filter reaching about {@code radius} pixels. Both methods return a new bitmap and leave the
 * source as it is, so the caller may recycle the source right after.
 */
public final class BlurImageUtil {

    private static final int PASSES = 2;

    private BlurImageUtil() {
    }

    /**
     * 同じ大きさのぼかし画像を返す
     *
     * @param context 呼び出し元 (使用しない)
     * @param src     元画像
     * @param radius  ぼかし半径(px)
     */
    public static Bitmap fastblur(Context context, Bitmap src, int radius) {
        return blur(src, radius);
    }

    /**
     * 縮小してからぼかした画像を返す
     *
     * @param src    元画像
     * @param scale  縮小率 (0.2 なら 1/5 の大きさ)
     * @param radius 縮小後の画像でのぼかし半径(px)
     */
    public static Bitmap fastblur(Bitmap src, float scale, int radius) {
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        Bitmap result = blur(scaled, radius);
        // createScaledBitmap returns src itself when the size does not change
        if (scaled != src) {
            scaled.recycle();
        }
        return result;
    }

    private static Bitmap blur(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        int r = Math.max(1, (radius + 1) / PASSES);
        if (radius > 0) {
            int[] work = new int[w * h];
            for (int i = 0; i < PASSES; i++) {
                // 横方向にぼかして転置し、もう一度で縦方向をぼかして元の向きに戻す
                blurRowsTransposed(pixels, work, w, h, r);
                blurRowsTransposed(work, pixels, h, w, r);
            }
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Box-blurs each row of src (w x h) over [x - r, x + r], edges clamped, and writes the result
     * transposed into dst (h x w).
     */
    private static void blurRowsTransposed(int[] src, int[] dst, int w, int h, int r) {
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[row + Math.min(Math.max(i, 0), w - 1)];
                sa += c >>> 24;
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                // 窓を1つ右へずらす
                int in = src[row + Math.min(x + r + 1, w - 1)];
                int out = src[row + Math.max(x - r, 0)];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
