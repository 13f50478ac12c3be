/*
 * Keeps stamp images in /ticket/stamps, one file per stamp named by its stamp ID, and downloads
 * them from each stamp's image URL when the stamp needs an update. updateAll refreshes every
 * flagged stamp in order. get can refresh one stamp on a worker thread and waits briefly before
 * decoding the local file, and update does the download, the file write and the StampsTable
 * update. Removal goes through the shared helpers in BaseImageManager.
 */
package jp.quatedor.ticket.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.model.Stamps;

/**
* スタンプ画像の保存を担うクラスです。
*/
public final class StampImageManager extends BaseImageManager {

    /**
     * Passed to BaseImageManager.getDirectory, so it is taken relative to the app's files
     * directory.
     */
    private static final String DIRECTORY_PATH = "/ticket/stamps";

    public static void updateAll(final Context ctx) {
        StampsTable api = new StampsTable();
        // Stops at the first failed update; later stamps in the list are not attempted in this
        // run.
        for (Stamps stamp : api.getBgUpdateRequired(ctx)) {
            if (update(ctx, stamp) == false) {
                break;
            }
        }
    }

    public static Bitmap get(final Context context, final Stamps stamp) {

        // 画像の更新が必要な場合は別スレッドで取得し、最大3秒間待機します。

        try {
            // The flag belongs to this call. The worker sets it when update returns or throws,
            // whether or not the download succeeded.
            final AtomicBoolean isSync = new AtomicBoolean(false);
            // Stamps that need no update skip the thread, but the loop below still sleeps once for
            // 100 ms before it sees the flag.
            if (stamp.needBgUpdate()) {
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            update(context, stamp);
                        } catch (Exception e) {
                        }
                        isSync.set(true);
                    }
                });
                t.start();
            } else {
                isSync.set(true);
            }
            // Polls every 100 ms and ends once the worker finishes or 3 seconds pass; a download
            // taking 5 s ends the wait after about 3 s, and the method decodes whatever file is
            // already on disk while the worker keeps running.
            final long time = System.currentTimeMillis();
            while (true) {

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                if (isSync.get()) {
                    break;
                }

                // 3秒タイムアウト設定を設けておく
                if ((System.currentTimeMillis() - time) >= 3 * 1000) {
                    break;
                }
            }

        } catch (Exception e) {

        }

        // Returns null when no file exists yet, for example when a first download has not finished
        // within the wait.
        return BitmapFactory.decodeFile(getFilePath(context, stamp));
    }

    public static void deleteAll(Context ctx) {
        BaseImageManager.deleteAll(ctx, DIRECTORY_PATH);
    }

    /**
     * Returns true whenever the StampsTable update is reached, including for an invalid URL or an
     * empty body, so such stamps are marked latest without a file; an IOException from the
     * download or the file write returns false before the table is touched.
     */
    private static boolean update(Context ctx, Stamps stamps) {

        FileChannel oc = null;
        ReadableByteChannel ic = null;
        boolean output = false;
        try {
            InputStream is = null;
            if (URLUtil.isValidUrl(stamps.getStampImageUrl())) {
                is = getContent(stamps.getStampImageUrl());
            }
            // URLが無効、または取得結果が空の場合も最新として扱う
            if (is != null && is.available() > 0) {
                File f = new File(getFilePath(ctx, stamps));
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();

                ic = Channels.newChannel(is);
                oc = new FileOutputStream(f).getChannel();

                // Copies from file offset 0 as many bytes as the buffered body holds, as reported
                // by available().
                oc.transferFrom(ic, 0, is.available());
            }
            StampsTable api = new StampsTable();
            api.updateAsLatestStampImage(ctx, stamps);

            output = true;
        } catch (IOException e) {
            /* DO NOTHING */
        } finally {

            if (ic != null) {
                try {
                    ic.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oc != null) {
                try {
                    oc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return output;
    }

    /**
     * Also creates the stamps directory, so get and update can read or write without checking for
     * it.
     */
    private static String getFilePath(Context ctx, Stamps stamps) {
        File dir = getDirectory(ctx, DIRECTORY_PATH);
        dir.mkdirs();
        return new File(dir, String.valueOf(stamps.getStampId())).getAbsolutePath();
    }

}
