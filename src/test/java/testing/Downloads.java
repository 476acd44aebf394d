package testing;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for the device's download service behind DownloadManager (use with @Config(shadows = Downloads.class)):
 * Robolectric's own shadow fetches nothing, numbers from 0 and has no reason column, and the host has no downloads
 * provider behind openDownloadedFile. Requests wait as the app enqueued them until the test calls {@link #finish},
 * which does the device's part: fetch each URL with the request's headers to its destination, record the status
 * (and the HTTP status as reason on failure), and broadcast ACTION_DOWNLOAD_COMPLETE with the id.
 */
@Implements(DownloadManager.class)
public class Downloads {
    /**
     * One queued request and what finish() recorded for it. The status starts pending, and reason
     * stays 0 unless the fetch fails.
     */
    private static final class Download {
        final DownloadManager.Request request;
        int status = DownloadManager.STATUS_PENDING;
        int reason;

        Download(DownloadManager.Request request) {
            this.request = request;
        }

        /**
         * The request's Robolectric shadow holds the URI, headers, destination and description the
         * app set.
         */
        ShadowDownloadManager.ShadowRequest shadow() {
            return Shadow.extract(request);
        }
    }

    /**
     * A TreeMap keeps ids in order, so query rows and finish() go oldest first.
     */
    private static final Map<Long, Download> downloads = new TreeMap<>();
    private static long lastId;

    /** A fresh device's empty queue; AppTest calls it after each test (Robolectric resets only its own shadows). */
    public static synchronized void reset() {
        downloads.clear();
        lastId = 0;
    }

    @Implementation
    protected synchronized long enqueue(DownloadManager.Request request) {
        // Pre-increment: the first request after reset gets id 1, not 0.
        downloads.put(++lastId, new Download(request));
        return lastId;
    }

    /** Drops the downloads and their files, as the device does. */
    @Implementation
    protected synchronized int remove(long... ids) {
        // Only ids still in the queue count. Unknown or already removed ids add nothing.
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download != null) {
                new File(download.shadow().getDestination().getPath()).delete();
                removed++;
            }
        }
        return removed;
    }

    @Implementation
    protected synchronized Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_DESCRIPTION});
        // Null ids means the query has no id filter, so every download is listed.
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        for (Map.Entry<Long, Download> entry : downloads.entrySet()) {
            Download download = entry.getValue();
            // The key is unboxed for the comparison, so ids compare by value.
            if (ids == null || Arrays.stream(ids).anyMatch(id -> id == entry.getKey())) {
                cursor.addRow(new Object[] {entry.getKey(), download.status, download.reason,
                        download.shadow().getDestination().toString(), download.shadow().getDescription()});
            }
        }
        return cursor;
    }

    /** What the device's downloads provider serves: the finished download's file, read-only. */
    @Implementation
    protected synchronized ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        Download download = downloads.get(id);
        // Pending, failed and unknown ids all throw, as there is no file before a successful
        // download.
        if (download == null || download.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw new FileNotFoundException("No downloaded file for " + id);
        }
        return ParcelFileDescriptor.open(new File(download.shadow().getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The device's part: fetches every waiting download and broadcasts its completion. */
    public static void finish(Context context) throws IOException {
        // Pending downloads are copied out under the lock and fetched without it, so the app's
        // enqueue and query calls are not held up by the network.
        Map<Long, Download> waiting = new TreeMap<>();
        synchronized (Downloads.class) {
            downloads.forEach((id, download) -> {
                if (download.status == DownloadManager.STATUS_PENDING) {
                    waiting.put(id, download);
                }
            });
        }
        for (Map.Entry<Long, Download> entry : waiting.entrySet()) {
            Download download = entry.getValue();
            Uri uri = download.shadow().getUri();
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            for (Pair<String, String> header : download.shadow().getRequestHeaders()) {
                connection.addRequestProperty(header.first, header.second);
            }
            int status = connection.getResponseCode();
            // Any 2xx is success. For example, a 404 becomes STATUS_FAILED with reason 404.
            if (status / 100 == 2) {
                File destination = new File(download.shadow().getDestination().getPath());
                // The destination's folder may not exist yet.
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                download.status = DownloadManager.STATUS_SUCCESSFUL;
            } else {
                download.status = DownloadManager.STATUS_FAILED;
                download.reason = status;
            }
            connection.disconnect();
            // Sent for failures too, so the app hears of both outcomes. setPackage limits it to
            // the app's own receivers.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, entry.getKey()).setPackage(context.getPackageName()));
        }
    }
}
