/*
 * Shared helpers for image files kept under the app's private files directory: getContent
 * downloads a URL into an in-memory stream, getDirectory resolves a subdirectory path, deleteAll
 * empties one directory, and deleteWaste removes files whose names are not among the item IDs that
 * TicketTable reports as having an image. Subclasses pass their own directory string, which
 * getDirectory appends directly to the files directory path, so that string must begin with a
 * slash.
 */
package jp.quatedor.ticket.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.db.TicketTable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
* 画像ファイルの取得・削除を担う基底クラスです。
*/
public class BaseImageManager {

    /**
     * Read once when the class loads; the same value serves as both the connect timeout and the
     * socket read timeout.
     */
    private static final int TIMEOUT_MILLIS = TicketApplication.getIntegerResource(R.integer.api_timeout_millisec);

    public static InputStream getContent(final String url) throws IOException {
        final HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT_MILLIS);
            final HttpResponse response = httpClient.execute(new HttpGet(url));
            final HttpEntity entity = response.getEntity();
            // Buffering reads the whole body into memory first, so callers use available() as the
            // full number of bytes to copy, and the connection can be shut down before they read.
            final BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
            return bufferedHttpEntity.getContent();
        } finally {
            // Runs on success and on failure alike; an IOException from execute still reaches the
            // caller, after the shutdown.
            httpClient.getConnectionManager().shutdown();
        }
    }

    protected static void deleteAll(Context ctx, String directory) {
        File currentDir = getDirectory(ctx, directory);
        if (currentDir.exists() == false) {
            return;
        }
        File[] files = currentDir.listFiles();
        // Only direct entries of the directory are removed, and each delete result is ignored, so
        // a file that cannot be removed stays without any report.
        for (File file : files) {
            file.delete();
        }
    }

    protected static File getDirectory(Context ctx, String directory) {
        // Plain string concatenation rather than new File(parent, child): a files directory
        // /data/x/files with directory /ticket/bg gives /data/x/files/ticket/bg.
        return new File(ctx.getFilesDir() + directory);
    }

    /**
     * 画像が存在するチケットのアイテムIDリストとディレクトリ内のファイル名を比較し、
     * リストに存在しない画像ファイルを削除します。
     * 
     * @param ctx
     * @param directory
     */
    public static void deleteWaste(Context ctx, String directory) {
        File currentDir = getDirectory(ctx, directory);
        if (currentDir.exists() == false) {
            return;
        }
        TicketTable api = new TicketTable();
        List<String> validKeys = api.getItemIdsByImageExisting(ctx);
        // A null result is treated as an empty list, so every file in the directory is then
        // deleted.
        if (validKeys == null) {
            validKeys = new ArrayList<String>();
        }
        for (File f : currentDir.listFiles()) {
            // Matching is by exact file name, the same naming TicketImageManager.getFilePath uses
            // for its item-ID files.
            if (!validKeys.contains(f.getName())) {
                f.delete();
            }
        }
    }
}
