/*
 * Keeps ticket background images in /ticket/bg, one file per ticket named by its item ID, and
 * downloads them from the ticket's background URL when the ticket reports needBgUpdate. updateAll
 * walks the tickets TicketTable returns as needing an update, and get can refresh one ticket on a
 * worker thread, waiting up to 3 seconds before decoding the file. update downloads the image,
 * writes the file and marks the ticket latest in both TicketTable and TicketInboundTable. Because
 * file names are item IDs, they match the names that BaseImageManager.deleteWaste compares
 * against.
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

import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.model.Ticket;

/**
* チケット背景画像の保存を担うクラスです。
*/
public final class TicketImageManager extends BaseImageManager {

    private static final String DIRECTORY_PATH = "/ticket/bg";

    public static void updateAll(final Context ctx) {
        TicketTable api = new TicketTable();
        // Stops at the first update returning false, which only an IOException causes; invalid
        // URLs and empty bodies count as success.
        for (Ticket ticket : api.getBgUpdateRequired(ctx)) {
            if (update(ctx, ticket) == false) {
                break;
            }
        }
    }

    public static Bitmap get(final Context context, final Ticket ticket) {

        // 背景画像の更新が必要な場合は別スレッドで取得し、最大3秒間待機します。

        try {
            // The flag belongs to this call. The worker sets it once update finishes, whether or
            // not the download succeeded.
            final AtomicBoolean isSync = new AtomicBoolean(false);
            // Tickets already up to date skip the thread, but the loop below still sleeps once for
            // 100 ms.
            if (ticket.needBgUpdate()) {
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            update(context, ticket);
                        } catch (Exception e) {
                        }
                        isSync.set(true);
                    }
                });
                t.start();
            } else {
                isSync.set(true);
            }
            // Polls every 100 ms for up to 3 s; if the limit is reached, the worker keeps running
            // and may replace the file after this method has decoded the older one.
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

        // Returns null when no background file exists or it cannot be decoded.
        return BitmapFactory.decodeFile(getFilePath(context, ticket));
    }

    public static boolean update(Context ctx, Ticket t) {
        // Checked here as well as through the callers' selection, so a direct call for an
        // up-to-date ticket does nothing and reports success.
        if (t.needBgUpdate() == false) {
            return true;
        }
        FileChannel oc = null;
        ReadableByteChannel ic = null;
        boolean output = false;
        try {
            InputStream is = null;
            if (URLUtil.isValidUrl(t.getBgUrl())) {
                is = getContent(t.getBgUrl());
            } else {
                // An invalid URL marks the ticket latest in both tables without writing a file.
                new TicketTable().updateAsLatestBg(ctx, t);
                new TicketInboundTable().updateAsLatestBg(ctx, t);
                return true;
            }
            // Unlike the invalid-URL case, an empty body returns true without updating either
            // table.
            if (is == null || is.available() <= 0) {
                return true;
            }
            File f = new File(getFilePath(ctx, t));
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();

            ic = Channels.newChannel(is);
            oc = new FileOutputStream(f).getChannel();

            oc.transferFrom(ic, 0, is.available());
            TicketTable api = new TicketTable();
            // Both tables are marked only after the copy; an IOException before this point leaves
            // output false and the tables untouched.
            api.updateAsLatestBg(ctx, t);
            new TicketInboundTable().updateAsLatestBg(ctx, t);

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
     * Empties the background directory through the shared helper.
     */
    public static void deleteAll(Context ctx) {
        BaseImageManager.deleteAll(ctx, DIRECTORY_PATH);
    }

    /**
     * Uses the item ID itself as the file name, and creates the directory on each call.
     */
    private static String getFilePath(Context ctx, Ticket t) {
        File dir = getDirectory(ctx, DIRECTORY_PATH);
        dir.mkdirs();
        return new File(dir, t.getItemId()).getAbsolutePath();
    }

}
