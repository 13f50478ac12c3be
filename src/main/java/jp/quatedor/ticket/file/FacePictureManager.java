/*
 * Stores and loads face pictures as files under the /fp subdirectory of the app's files directory,
 * one file per optional suffix. getFile builds every path and creates the directory as a side
 * effect, so update, get and both delete methods agree on names: no suffix maps to fp, and suffix
 * "2" maps to fp2. update replaces the file with a stream's contents and reports success, and get
 * decodes that file back into a Bitmap.
 */
package jp.quatedor.ticket.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import jp.quatedor.ticket.model.Ticket;

/**
 * 顔画像関連のファイル操作を担うクラスです。
 */
public final class FacePictureManager {

    private static final String FILE_NAME = "fp";
    private static final String DIRECTORY_PATH = "/fp";

    private FacePictureManager() {

    }

    /**
     * 指定された入力ストリームの画像を保存します。
     * 
     * @param ctx
     * @param is
     * @param more
     * @return
     */
    public static boolean update(Context ctx, InputStream is, String more) {

        // A null context or stream returns false before any file is touched.
        if (ctx == null || is == null) {
            return false;
        }

        FileChannel oc = null;
        ReadableByteChannel ic = null;
        boolean output = false;
        try {
            // available() is taken as the full image size, so a stream reporting 0 bytes returns
            // false and the existing picture is kept.
            int size = is.available();

            if (size < 1) {
                return false;
            }

            File f = getFile(ctx, more);
            // An old file that cannot be deleted aborts the update with false, leaving the
            // previous picture in place.
            if (f.exists() && !f.delete()) {
                return false;
            }

            f.createNewFile();

            ic = Channels.newChannel(is);
            oc = new FileOutputStream(f).getChannel();

            // Copies into the file from position 0, at most as many bytes as available() reports
            // at this point.
            oc.transferFrom(ic, 0, is.available());
            // Set only after the copy, so any IOException above leaves the result false.
            output = true;
        } catch (IOException e) {
            /* DO NOTHING */
        } finally {

            // Each channel is closed in its own try, so a failure closing one still lets the other
            // close; closing ic also closes the wrapped stream.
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
     * The ticket argument is not used; the path depends only on more, and decodeFile returns null
     * when the file is missing or cannot be decoded.
     */
    public static Bitmap get(Context ctx, Ticket t, String more) {
        return BitmapFactory.decodeFile(getFile(ctx, more).getAbsolutePath());
    }

    /**
     * listFiles returns null when the directory does not exist, which ends the call early.
     */
    public static void delete(Context ctx) {

        File dir = new File(ctx.getFilesDir() + DIRECTORY_PATH);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            // A file that cannot be deleted now is scheduled for deletion when the VM exits.
            if (!files[i].delete()) {
                files[i].deleteOnExit();
            }

        }
    }

    public static void delete(Context ctx, String more) {
        // getFile creates the /fp directory even here, where the call only deletes.
        File file = getFile(ctx, more);
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    private static File getFile(Context ctx, String more) {

        File dir = new File(ctx.getFilesDir() + DIRECTORY_PATH);
        dir.mkdirs();
        // A null suffix selects the base name alone; any other value is appended to it with no
        // separator.
        if (more == null) {
            return new File(dir, FILE_NAME);
        }
        return new File(dir, FILE_NAME + more);
    }

}
