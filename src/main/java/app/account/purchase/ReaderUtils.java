/*
 * Static helpers for the reader app. They cover: tinted layered icons; the "reader" preferences
 * (auth token, endpoint, grade offset, sync times); file work such as cover icons, database
 * export, zip extraction and recursive deletion; queries over the notes and pagemarks tables;
 * per-publication tracking sync; and parsing of subtitle events into KaraokePage objects. Shared
 * state lives in static fields: two lazily created DatabaseGateway instances, a single-thread
 * background executor and a cached device id. Note and pagemark rows are read by enum ordinal,
 * which works only because the SELECT builders list columns in enum order. syncTrackingData
 * gathers unsynced rows per category, posts them, hands each category's reply to its own
 * transaction, then finishes with applyServerSyncResult.
 */
package app.account.purchase;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import app.fenmezo.download.PublicationDeleteTask;
import app.blob.ui.model.KaraokePage;
import app.data.sync.DatabaseGateway;
import app.data.sync.InfoDatabaseHelper;
import app.data.sync.NoteColumn;
import app.data.sync.NoteSyncAction;
import app.data.sync.PageMark;
import app.data.sync.PageMarkColumn;
import app.data.sync.PageMarkType;
import app.data.sync.PageNote;
import app.data.sync.PerformanceTable;
import app.data.sync.ProgressSyncTask;
import app.data.sync.ProgressTable;
import app.data.sync.PublicationTable;
import app.data.sync.SelfEvaluationSync;
import app.data.sync.SelfEvaluationTable;
import app.data.sync.StoredTextTable;
import app.data.sync.SyncPerformance;
import app.data.sync.TextSyncTask;
import app.link.DefaultLinkHandler;
import app.manifest.Publication;
import app.manifest.PublicationHost;
import app.manifest.PublicationStructure.Page;
import app.storage.BookStorage;
import app.storage.DeviceIdLock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.velteza.wps.R;

/**
 * Every member is static, so the fields below are shared by all callers in the process and keep
 * their values until the process ends.
 */
public class ReaderUtils {

    public static Executor iconExecutor;
    /**
     * Filled lazily by getBackgroundExecutor; code that reads this field directly before that
     * first call sees null.
     */
    public static Executor backgroundExecutor;

    /**
     * Cache written by getDeviceId while it holds the DeviceIdLock class monitor; once set, later
     * calls return it without reading preferences.
     */
    public static String deviceId;

    /**
     * Created on first use by getNotesDatabase; every note read, insert, update, delete and the
     * note sync transaction in this class go through this one instance.
     */
    public static DatabaseGateway notesDatabase;

    /**
     * Kept separate from notesDatabase; getPagemarksDatabase creates it on first use, and
     * queryPagemarks and deletePagemark go through it.
     */
    public static DatabaseGateway pagemarksDatabase;


    /**
     * The same "reader" file holds the auth token, bypass flag, mobapi endpoint, grade offset,
     * sync times and app version used elsewhere in this class; resetApplicationData clears it.
     */
    public static SharedPreferences getReaderPreferences(final Context context) {
        return context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    /**
     * Returns a layered drawable with the given background drawable behind the given foreground
     * drawable; the foreground is tinted with R.color.material_primary and centred within
     * R.dimen.pager_note_or_pagemark_icon_size.
     *
     * @param foregroundRes resource id of the drawable drawn on top of the background
     * @param backgroundRes resource id of the background drawable
     * @return LayeredDrawable consisting of [the background drawable, the tinted foreground drawable]
     */
    public static Drawable createLayeredIcon(final Context context, int foregroundRes, int backgroundRes) {
        // The foreground is tinted with the primary colour, while the background keeps the colours
        // defined in its own drawable.
        int color = ContextCompat.getColor(context, R.color.material_primary);
        int iconSizePx = context.getResources().getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        Drawable background = AppCompatResources.getDrawable(context, backgroundRes);
        Drawable foregroundTmp = AppCompatResources.getDrawable(context, foregroundRes);
        // mutate() gives this drawable its own state, so the colour filter does not reach other
        // users of the same resource.
        foregroundTmp.mutate();
        foregroundTmp.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        int foregroundSizePx = foregroundTmp.getIntrinsicWidth();
        // Centres the foreground by insetting it equally on all four sides. With an icon size of
        // 48 px and an intrinsic width of 24 px, the inset is (48 - 24) / 2 = 12 px. Only the
        // width is measured, so a non-square foreground still gets the width-based inset
        // vertically.
        int foregroundInsetPx = (iconSizePx - foregroundSizePx) / 2;
        Drawable[] layers = new Drawable[] {background, foregroundTmp};
        LayerDrawable drawable = new LayerDrawable(layers);
        // Layer 1 is the foreground; the background at index 0 keeps the full bounds of the
        // LayerDrawable.
        drawable.setLayerInset(1, foregroundInsetPx, foregroundInsetPx, foregroundInsetPx, foregroundInsetPx);
        return drawable;
    }

    /**
     * @param drawableRes resource id of the drawable to draw at the top of the background
     * @return LayeredDrawable consisting of [the background icon, the given foreground drawable],
     */
    public static LayerDrawable createPagemarkIcon(final Context context, int drawableRes, boolean inactive) {
        // Foreground colour is white, background colour is provided in drawable,
        // but for inactive state backgound colour is R.color.material_inactive_icon instead
        int white = ContextCompat.getColor(context, R.color.white);
        // Target width for the foreground; the inset below is computed against the drawable's
        // intrinsic width.
        int intendedSizePx = context.getResources().getDimensionPixelSize(R.dimen.reader_pagemark_icon_layer_width);

        Drawable background = AppCompatResources.getDrawable(context, R.drawable.pagemark_icon_bg);
        if (inactive) {
            int inactiveColor = ContextCompat.getColor(context, R.color.material_inactive_icon);
            // Mutated before tinting so the grey filter applies only to this copy, not to the
            // shared background resource used by active icons.
            background.mutate();
            background.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        Drawable unscaledForeground = AppCompatResources.getDrawable(context, drawableRes);
        int realSizePx = unscaledForeground.getIntrinsicWidth();
        // The sign is the reverse of createLayeredIcon: the intended size is subtracted from the
        // real size. A real width of 48 px and an intended width of 32 px gives (48 - 32) / 2 = 8
        // px per side, shrinking the foreground to 32 px. A real width below the intended one
        // gives a negative inset.
        int insetPx = (realSizePx - intendedSizePx) / 2;
        unscaledForeground.mutate();
        unscaledForeground.setColorFilter(white, PorterDuff.Mode.SRC_IN);

        Drawable[] layers = new Drawable[] { background, unscaledForeground };
        LayerDrawable finalIcon = new LayerDrawable(layers);
        finalIcon.setLayerInset(1, insetPx, insetPx, insetPx, insetPx);

        return finalIcon;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as not
     * mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cover icons are stored as "<isbn>.png" in the app's external files directory, the same
     * directory that resetApplicationData empties.
     */
    public static File getCoverIconFile(String isbn) {
        return new File(BearApplication.instance.getExternalFilesDir(null), isbn + ".png");
    }

    @Nullable
    public static Bitmap loadCoverIcon(String isbn) {
        // Stays null when the file is missing, when reading fails, or when BitmapFactory cannot
        // decode the bytes, so callers must handle a null result.
        Bitmap bitmap = null;
        try {
            File file = getCoverIconFile(isbn);
            FileInputStream stream = new FileInputStream(file);
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            String message = "Error reading cover icon:\n" + e;
        }
        return bitmap;
    }

    /**
     * Reads the whole stream as UTF-8 text and appends the platform line separator after every
     * line, the last one included. The input "a\nb" yields "a", separator, "b", separator, so
     * original line endings are normalised. An empty stream gives "". The stream is not closed
     * here.
     */
    public static String readStream(final InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append(System.getProperty("line.separator"));
        }

        return sb.toString();
    }

    /**
     * Exports the application database to the public "bear-devel" directory; overwriting any previous export.
     * @param activity for context to access internal DB and external storage directory.
     */
    public static void exportDatabase(final Activity activity) {
        String exportUrl = null;
        // Copies the raw SQLite file in 8 KB chunks. Both streams are closed by
        // try-with-resources. exportUrl is set only after the copy completes, and that decides
        // which toast is shown below.
        try (InputStream reader = new FileInputStream(activity.getDatabasePath("info.db"))) {
            File externalStorage = Environment.getExternalStoragePublicDirectory("bear-devel");
            // The result of mkdirs is not checked. If the directory cannot be created, opening the
            // output stream throws and the failure toast is shown.
            externalStorage.mkdirs();
            File destFile = new File(externalStorage, "info.db");
            try (OutputStream writer = new FileOutputStream(destFile)) {
                byte[] buf = new byte[8192];
                int len;
                while((len = reader.read(buf)) != -1) {
                    writer.write(buf, 0, len);
                }

                writer.flush();
            }

            exportUrl = destFile.getPath();
        } catch(IOException e) {
            e.printStackTrace();
        }

        final String toastMessage = exportUrl == null?
            "Failed to export database" : "Exported database to " + exportUrl;

        Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Extracts the zip archive read from fileDescriptor into destinationDir, rejecting entries
     * that would end up outside of it.
     */
    public static void unzip(final FileDescriptor fileDescriptor, final File destinationDir) throws IOException {

        // Canonical paths resolve ".." and symbolic links, so the containment check below compares
        // real locations rather than spellings.
        final String canonicalizedDestinationDir = destinationDir.getCanonicalPath();

        try (FileInputStream fis = new FileInputStream(fileDescriptor)) {
            //noinspection TryFinallyCanBeTryWithResources,resource
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(fis));
            try {
                boolean sawEntry = false;

                ZipEntry zipEntry;
                while ((zipEntry = in.getNextEntry()) != null) {
                    sawEntry = true;

                    String zipFileName = zipEntry.getName();
                    File outputFile = new File(canonicalizedDestinationDir, zipFileName);

                    // The separator suffix stops a sibling such as "/data/out2" from passing as
                    // inside "/data/out". An entry "../evil.txt" with destination "/data/out"
                    // canonicalises to "/data/evil.txt", fails the check and ends extraction with
                    // a ZipException. Entries already written stay on disk.
                    if (!outputFile.getCanonicalPath().startsWith(
                        canonicalizedDestinationDir + File.separator)) {
                        throw new ZipException("Entry is outside of the target dir: " + zipEntry.getName());
                    }

                    // Directory entries are created as they appear. For file entries the parent is
                    // created when missing, because an archive may list a file without a separate
                    // entry for its directory.
                    if (zipEntry.isDirectory()) {
                        outputFile.mkdirs();
                    } else {
                        if (!outputFile.getParentFile().exists()) {
                            outputFile.getParentFile().mkdirs();
                        }

                        byte[] buf = new byte[4096];
                        BufferedOutputStream out = new BufferedOutputStream(
                            new FileOutputStream(outputFile),
                            buf.length);
                        try {
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the archive, so this loop copies exactly one entry's bytes.
                            for (int rd; (rd = in.read(buf, 0, buf.length)) != -1; ) {
                                out.write(buf, 0, rd);
                            }
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                // An archive with no entries, which also covers input that is not a zip at all, is
                // reported as a ZipException instead of extracting nothing silently.
                if (!sawEntry) {
                    throw new ZipException("zip file has no members (probably means ill-formed)");
                }
            } finally {
                in.close();
            }
        } catch (ZipException e) {
            String message = "ill-formed zip file: " + e;
            throw e;
        } catch (IOException e) {
            String message = "exception encountered extracting zip: " + e;
            throw e;
        }
    }


    /**
     * Exports the database, first asking for the storage permissions where they are not granted yet.
     */
    public static void ensureStoragePermission(final Activity activity) {
        // Runtime permissions exist only from API 23; on older releases the manifest grant is
        // enough and the export runs immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Only the write permission is checked, but both read and write are requested. The
            // result arrives with request code 2201 in the activity's permission callback. That
            // callback must pass grantResults to onStoragePermissionResult, because this path
            // returns without exporting.
            if (!hasPermission) {
                final String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                activity.requestPermissions(permissions, 2201);
                return;
            }
        }

        ReaderUtils.exportDatabase(activity);
    }



    public static void onStoragePermissionResult(Activity activity, int[] grantResults) {
        // Starts true only for a non-empty array, so an empty grantResults, which the platform
        // delivers when the request is cancelled, counts as not granted. Otherwise every entry
        // must be granted.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {
            ReaderUtils.exportDatabase(activity);
        } else {
            Toast.makeText(activity, "External storage permissions not granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both keys hold wall-clock milliseconds. The partial-sync time is written on every call and
     * the full-sync time only when fullSync is true, so after a full sync both keys hold the same
     * value.
     */
    public static void setTrackingSyncTime(Context context, boolean fullSync) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit();
        editor.putLong("tracking-part-sync", now);
        if (fullSync) {
            editor.putLong("tracking-full-sync", now);
        }
        editor.apply();
    }

    /**
     * Stores the flag in the "reader" preferences with an asynchronous apply();
     * resetApplicationData clears it along with the rest of that file.
     */
    public static void setNeedsSoftResetCleanup(Context context, boolean needsCleanup) {
        context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit()
            .putBoolean("needs-soft-reset-cleanup", needsCleanup).apply();
    }

    /**
     * Overrides the endpoint that getMobapiEndpoint returns in place of the
     * R.string.mobapi_base_url default, until the "reader" preferences are cleared.
     */
    public static void setMobapiEndpoint(Context context, String endpoint) {
        context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit()
            .putString("mobapi-endpoint", endpoint).apply();
    }

    /**
     * Looks up the page with the given id; failing that, the first page of the entry named by the
     * id's first path segment, and failing that, the publication's first page.
     */
    public static Page findPageOrFallback(Publication publication, String pageId) {
        Page page;
        try {
            page = publication.getPageById(pageId);
        } catch (Publication.MissingItemException e) {
            // split with limit 2 keeps everything after the first "/" together, so "ch3/p7/x"
            // gives the entry id "ch3". An id without "/" uses the whole id.
            String entryId = pageId.split("/", 2)[0];
            try {
                // Takes the first page of the first sub-chapter of the entry. If the entry id is
                // also missing, page 0 of the publication is used. A publication without page 0
                // ends in a RuntimeException with no message.
                page = publication.getChapterById(entryId).chapters.get(0).pages.get(0);
            } catch (Publication.MissingItemException e1) {
                try {
                    page = publication.getPage(0);
                } catch (Publication.MissingItemException e2) {
                    throw new RuntimeException();
                }
            }
        }
        return page;
    }


    /**
     * Wipes local state in a fixed order. The database and preferences go first, then
     * per-publication preferences, the publication and WebView caches, the external files, and
     * finally the sync account. removeAll chooses how far the external files are removed.
     */
    public static void resetApplicationData(Context context, boolean removeAll) {
        // Close the shared database helper before deleting the database
        if (InfoDatabaseHelper.instance != null) {
            InfoDatabaseHelper.instance.close();
            InfoDatabaseHelper.instance = null;
        }
        context.deleteDatabase("info.db");
        // commit() writes synchronously, so the clear is on disk before setAppVersion queues its
        // apply(). The current version number therefore survives the reset.
        context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().clear().commit();
        ReaderUtils.setAppVersion(context, context.getResources().getInteger(R.integer.app_version));

        // Clear the per-publication shared preferences
        String dataDir = context.getApplicationInfo().dataDir;
        // Per-publication preference files live in the app's shared_prefs directory and are found
        // by their "pub." prefix and ".xml" suffix.
        File prefsDir = new File(dataDir, "shared_prefs");
        if (prefsDir.isDirectory()) {
            for (String filename: prefsDir.list()) {
                if (filename.startsWith("pub.") && filename.endsWith(".xml")) {
                    // Drops the four characters of ".xml" to get the name getSharedPreferences
                    // expects; "pub.abc.xml" becomes "pub.abc".
                    String prefsName = filename.substring(0, filename.length() - 4);
                    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
                }
            }
        }

        // Clear publication cache
        Publication.clearCache();

        // Clear the WebView cache
        WebView webView = new WebView(context);
        // Passing true also removes files cached on disk. The cache belongs to the app rather than
        // to one view, so a throwaway instance is enough to clear it.
        webView.clearCache(true);

        // Without mounted external storage, no publication files are removed at all. removeAll
        // uses BookStorage.deleteContents; the other branch empties the directory with
        // clearDirectory but keeps the directory itself.
        if (!ReaderUtils.isExternalStorageMounted()) {
            Toast.makeText(context, "Can't write to external storage", Toast.LENGTH_LONG).show();
        } else if (removeAll) {
            BookStorage.deleteContents(context, context.getExternalFilesDir(null));
        } else {
            ReaderUtils.clearDirectory(context.getExternalFilesDir(null));
        }

        // Removing the account also drops the automatic and periodic syncs that ensureSyncAccount
        // registered for it.
        Account syncAccount = ReaderUtils.findSyncAccount(context);
        if (syncAccount != null) {
            AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
            // removeAccountExplicitly exists from API 22. Older releases use removeAccount with no
            // callback or handler, so removal completes asynchronously.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(syncAccount);
            } else {
                accountManager.removeAccount(syncAccount, null, null);
            }
        }
    }

    /**
     * Deletes everything inside directory but keeps the directory itself, and returns false at the
     * first failure, leaving the remaining entries in place.
     */
    public static boolean clearDirectory(File directory) {
        for (String relativePath: directory.list()) {
            File file = new File(directory, relativePath);
            // A subdirectory is emptied recursively first. When that succeeds the condition is
            // false, so the else branch then deletes the now-empty subdirectory, just as it
            // deletes a plain file.
            if (file.isDirectory() && !clearDirectory(file)) {
                return false;
            } else if (!file.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the screen on, until you call this method again with "false" as the argument.
     * @param keepOn true if you want to keep the screen on, false if you want to go back to
     *               the sleep cycle mandated by the system-wide settings.
     */
    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        // The flag is applied to the activity's window, so it lasts only while that window is
        // shown.
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Returns the height of the ActionBar in Pixels.
     */
    public static int getActionBarHeight(final Context context) {
        // Resolves the theme attribute to its dimension resource, then converts that to pixels for
        // the current density. For example, 56 dp at density 2.0 gives 112 px.
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return context.getResources().getDimensionPixelSize(tv.resourceId);
    }

    public static long enqueuePublicationDownload(String publicationCode, int publicationVersion, String notificationTitle, String downloadUrl,
                                                  @Nullable String token, Uri destinationUri) {
        // Uses the application instance rather than a caller's context, so this can be called from
        // code that has no activity.
        BearApplication context = BearApplication.instance;
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        // The token is sent as a "token" cookie. Without a token, the request goes out with no
        // authentication header.
        if (token != null) {
            String message = "Starting publication download from " + downloadUrl + " with token authentication";
            request.addRequestHeader("Cookie", "token=" + token);
        } else {
            String message = "Starting publication download from " + downloadUrl + " without token authentication";
        }
        // The description encodes code and version as "<code>_<version>", for example "abc_4" for
        // code "abc" and version 4. The download is hidden from the system Downloads UI, is not
        // allowed while roaming, and may use mobile or Wi-Fi networks.
        request
            .addRequestHeader("X-Bear-Interface-Language", context.getString(R.string.interface_language_code))
            .setDescription(publicationCode + "_" + publicationVersion)
            .setTitle(notificationTitle)
            .setVisibleInDownloadsUi(false)
            .setAllowedOverRoaming(false)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
            .setDestinationUri(destinationUri);

        // Returns the id that DownloadManager assigns; that id is what later queries or removals
        // of this download refer to.
        return manager.enqueue(request);
    }

    /**
     * Returns column names in enum declaration order. readPagemark indexes the cursor by enum
     * ordinal, so results are read correctly only from a SELECT built from this list.
     */
    public static String[] getPagemarkColumns() {
        PageMarkColumn[] columns = PageMarkColumn.values();

        String[] result = new String[PageMarkColumn.values().length];
        for (int i = 0; i < PageMarkColumn.values().length; ++i) {
            result[i] = columns[i].columnName;
        }
        return result;
    }

    public static String[] getNoteColumns() {
        // Same ordering contract as getPagemarkColumns: readNote reads each value at its
        // NoteColumn ordinal.
        String[] result = new String[NoteColumn.values().length];
        for (int i = 0; i < NoteColumn.values().length; i++) {
            result[i] = NoteColumn.values()[i].columnName;
        }
        return result;
    }

    /**
     * Lazily created on first call, after which every caller shares the same instance.
     */
    public static DatabaseGateway getNotesDatabase() {
        if (notesDatabase == null) {
            notesDatabase = new DatabaseGateway();
        }
        return notesDatabase;
    }

    public static DatabaseGateway getPagemarksDatabase() {
        if (pagemarksDatabase == null) {
            pagemarksDatabase = new DatabaseGateway();
        }
        return pagemarksDatabase;
    }

    /**
     * Joins the NoteColumn names with commas. With columns "id" and "note" this gives "id,note,"
     * and then "SELECT id,note FROM notes".
     */
    public static String buildNotesSelect() {
        StringBuilder columns = new StringBuilder();
        for (String column : getNoteColumns()) {
            columns.append(column).append(",");
        }
        // The regex is anchored with "$", so only the final trailing comma is removed.
        String cleaned = columns.toString().replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", cleaned, "notes");
    }

    public static String buildPagemarksSelect() {
        StringBuilder columns = new StringBuilder();
        for (String column : getPagemarkColumns()) {
            columns.append(column).append(",");
        }
        // Same construction as buildNotesSelect, over the pagemark columns and the "pagemarks"
        // table.
        String cleaned = columns.toString().replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", cleaned, "pagemarks");
    }

    /**
     * @param book resolve page information from Publication
     * @param cursor selected from the "pagemarks" table in info.db
     * @return the PageMark represented by the given cursor, or null for various kinds of data error.
     */
    public static PageMark readPagemark(final Publication book, final Cursor cursor) {
        try {
            // Only return pagemarks for the given publication
            String publicationCode = cursor.getString(PageMarkColumn.PUBLICATION_CODE.ordinal());
            // Rows belonging to another publication give null, so a query over the whole table can
            // be filtered here. A null code throws NullPointerException, which the catch below
            // also turns into null.
            if (!publicationCode.equals(book.publicationCode)) {
                return null;
            }

            int pagemarkId = cursor.getInt(PageMarkColumn.ID.ordinal());

            // The creation time is read as an int and passed to PageMark unchanged.
            int creationDate = cursor.getInt(PageMarkColumn.CREATED.ordinal());

            // Pagemark type in integer form
            PageMarkType pageMarkType = PageMarkType.fromOrdinal(cursor.getInt(PageMarkColumn.MARK.ordinal()));

            // Page that the pagemark is on
            Page bookmarkedPage = book.getPageById(
                    cursor.getString(PageMarkColumn.PAGE_ID.ordinal()));

            // The page is resolved against the given publication, so a pagemark whose page id no
            // longer exists in this publication never gets this far.
            return new PageMark(pagemarkId, publicationCode, bookmarkedPage, pageMarkType, creationDate);
        } catch (NullPointerException | IllegalStateException e) {
            // A NullPointerException, an IllegalStateException from the cursor, or a page id the
            // publication lacks (MissingItemException, caught next) all make the row null, so
            // callers simply skip it.
            return null;
        } catch (Publication.MissingItemException e) {
            return null;
        }
    }

    /**
     * @param book resolve page information from Publication
     * @param cursor selected from the "notes" table in info.db
     * @return the PageNote represented by the given cursor, or null for various kinds of data error.
     */
    public static PageNote readNote(final Publication book, final Cursor cursor)
    {
        try
        {
            // Only return notes for the given publication
            String publicationCode = cursor.getString(NoteColumn.PUBLICATION_CODE.ordinal());
            // Same per-publication filter as readPagemark; notes of other publications give null.
            if (!publicationCode.equals(book.publicationCode))
            {
                return null;
            }

            int noteId = cursor.getInt(NoteColumn.ID.ordinal());

            int creationDate = cursor.getInt(NoteColumn.CREATED.ordinal());

            // The content may be null, which updateNote writes when a note is cleared, and
            // notesToJson later sends it as JSON null.
            String noteContent = cursor.getString(NoteColumn.NOTE.ordinal());

            // Page that the note is on
            Page notedPage = book.getPageById(
                    cursor.getString(NoteColumn.PAGE_ID.ordinal()));

            int updatedDate = cursor.getInt(NoteColumn.UPDATED.ordinal());

            // Any non-zero stored value counts as needing sync; updateNote always writes 1.
            boolean needsSync = cursor.getInt(NoteColumn.NEEDS_SYNC.ordinal()) != 0;

            // The column is tested with isNull first because getInt on a NULL column is not a
            // reliable signal. This keeps "no server id" as null, distinct from an id of 0.
            Integer serverId = (!cursor.isNull(NoteColumn.SERVER_ID.ordinal()))
                                ? Integer.valueOf(cursor.getInt(NoteColumn.SERVER_ID.ordinal()))
                                : null;

            return new PageNote(noteId, publicationCode, notedPage, noteContent, creationDate,
                                updatedDate, needsSync, serverId);
        } catch (NullPointerException | IllegalStateException e) {
            // Same data-error handling as readPagemark: the row becomes null and callers skip it.
            return null;
        } catch (Publication.MissingItemException e) {
            return null;
        }
    }

    /**
     * Builds a query over the pagemarks table, restricted by the given WHERE clause
     * and its parameters if one is given.
     */
    public static Loader<Cursor> queryPagemarks(
            String whereStatement, String[] parameters
    ) {
        // The clause is appended verbatim after the SELECT. For example, "publication_code = ?"
        // with one parameter gives "... FROM pagemarks WHERE publication_code = ?", and the
        // parameters bind to the "?" placeholders in order. A null clause selects every pagemark
        // row.
        String sql = whereStatement != null
                ? buildPagemarksSelect() + " WHERE " + whereStatement
                : buildPagemarksSelect();


        // Uses the pagemarks gateway, so the loader's cursor columns follow getPagemarkColumns and
        // can be read with readPagemark.
        DatabaseGateway gateway = getPagemarksDatabase();
        return gateway.createLoader(sql, parameters);
    }

    /**
     * Authentication token for this session, as generated by the server-side.
     */
    public static String getAuthToken(Context context) {
        SharedPreferences preferences = getReaderPreferences(context);

        if (preferences == null) {
            return null;
        }

        try {
            // A missing key returns null, which isLoggedIn and the sync entry points treat as
            // logged out.
            return preferences.getString("auth-token", null);
        } catch (ClassCastException e) {
            // A value of another type stored under "auth-token" makes getString throw
            // ClassCastException; it is treated the same as having no token.
            return null;
        }
    }

    public static String getMobapiEndpoint(Context context) {
        // A stored "mobapi-endpoint" value, written by setMobapiEndpoint, wins over the base URL
        // built into the resources.
        String defaultBaseUrl = context.getString(R.string.mobapi_base_url);
        return getReaderPreferences(context).getString("mobapi-endpoint", defaultBaseUrl);
    }

    public static Executor getBackgroundExecutor() {
        if (backgroundExecutor == null) {
            // A single-thread executor runs submitted tasks one at a time in submission order.
            // Tasks started by syncAllPublications and startTrackingSync therefore never overlap
            // each other.
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }
        return backgroundExecutor;
    }

    public static boolean isLoggedIn(Context context) {
        // Only the presence of a token is checked, not whether the server still accepts it.
        String token = getAuthToken(context);
        return token != null;
    }

    /**
     * Lets the DefaultLinkHandler refresh its state, then reports whether an auth token is stored or a bypass was granted.
     */
    public static boolean refreshAndCheckLogin(Context context) {
        DefaultLinkHandler linkHandler = (DefaultLinkHandler) DefaultLinkHandler.factory.create(context);
        // The return value of isLinkAllowed is discarded; only the call's side effects on the
        // handler matter before the check below.
        linkHandler.isLinkAllowed();
        // The stored "bypass" flag lets the check pass even without a token.
        return getAuthToken(context) != null || getReaderPreferences(context).getBoolean("bypass", false);
    }

    /**
     * Show the login activity and finish the current activity.
     *
     * @param activity the activity that's being finished in favour of the login activity.
     */
    public static void redirectToLogin(Activity activity) {
        Intent loginIntent = new Intent(activity, LoginActivity.class);

        // The extra carries this app's package name to LoginActivity.
        loginIntent.putExtra("packageName", activity.getPackageName());
        activity.startActivity(loginIntent);
        // finish() after startActivity removes the current activity, so going back from the login
        // screen does not return to it.
        activity.finish();
    }

    // Applies the server's response to the stored publication record.
    public static void applyServerSyncResult(PublicationTable.PublicationRecord synced, JSONObject responseJson) {
        ContentValues recordValues = new ContentValues();
        // synced is the snapshot taken before the request; the record is read again so that
        // changes made while the request ran are not overwritten. If the record was deleted in the
        // meantime, nothing is saved.
        PublicationTable.PublicationRecord current = PublicationTable.findByCode(synced.code);
        if (current == null) {
            String message = "publication disappeared during mobapi submit-traing-data-2: " + synced.code;
            return;
        }

        // Both "newly-complete" and "already-complete" map to 103, "incomplete" to 102 and
        // "no-data" to 101. A missing or unknown value leaves the completeness unchanged.
        String completeness = responseJson.optString("completeness");
        if ("newly-complete".equals(completeness) || "already-complete".equals(completeness)) {
            current.setCompleteness(103);
        } else if ("incomplete".equals(completeness)) {
            current.setCompleteness(102);
        } else if ("no-data".equals(completeness)) {
            current.setCompleteness(101);
        }

        // Only touch the favourite state if it didn't change while the request was running
        if (current.isFavourite == synced.isFavourite &&
                current.favouriteNeedsSyncReason == synced.favouriteNeedsSyncReason)
        {
            // Reason 201 is what syncTrackingData reports as "synced". It is set only when the
            // snapshot's favourite state and reason still equal the current ones, so a favourite
            // toggled during the request keeps its pending reason and goes out on the next sync.
            if (current.favouriteNeedsSyncReason != 201) {
                current.favouriteNeedsSyncReason = 201;
                current.dirty = true;
            }

            // If the server has sent an is_favourite value, that overrides whatever we thought
            // it would be.
            if (responseJson.has("is_favourite")) {
                boolean isFavourite = responseJson.optBoolean("is_favourite");
                if (current.isFavourite != isFavourite)
                {
                    current.isFavourite = isFavourite;
                    current.dirty = true;
                }
            }
        }

        // Saved once, after all the completeness and favourite changes above have been applied.
        current.save();

    }

    public static boolean ensureSyncAccount(Context context) {

        Account account = findSyncAccount(context);

        // An existing account of the sync type is reused, so repeated calls do not create
        // duplicates.
        if (account == null) {
            AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            String syncAccountType = context.getString(R.string.sync_account_type);
            // With an app name of "Reader" the account is named "Reader Background Synchronisation
            // Service".
            String accountName = String.format("%s Background Synchronisation Service",
                    context.getString(R.string.app_name));
            account = new Account(accountName, syncAccountType);
            // addAccountExplicitly returns false when the account already exists or cannot be
            // added. The method then returns false without configuring sync.
            if (!am.addAccountExplicitly(account, null, null)) {
                String message = "Account [" + accountName + "] already exists";
                account = null;
            }
        }

        if (account == null) {
            return false;
        }

        String authority = context.getString(R.string.stub_provider_authority);

        // Sync automatically, and once a day periodically
        ContentResolver.setSyncAutomatically(account, authority, true);
        // The period is given in seconds: 86400 s is 24 hours. Calling this again with the same
        // account, authority and extras replaces the earlier periodic sync rather than adding a
        // second one.
        ContentResolver.addPeriodicSync(
            account,
            authority,
            Bundle.EMPTY,
            86400L);

        return true;
    }

    @Nullable
    public static Account findSyncAccount(Context context) {
        AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        String accountType = context.getString(R.string.sync_account_type);
        Account[] accounts = accountManager.getAccountsByType(accountType);

        // When several accounts of the type exist, only the first returned by AccountManager is
        // used.
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    public static int getGradeOffset(Context context) {
        // The stored value may predate a change to the allowed range, so it is read through the
        // clamp.
        SharedPreferences preferences = getReaderPreferences(context);

        // Stored value may be stale (if the range has changed).
        return clampGradeOffset(preferences, context);
    }

    public static int clampGradeOffset(SharedPreferences preferences, Context context) {

        try {
            // The range is symmetric around zero. With a range of 2, a stored 5 becomes 2, a
            // stored -3 becomes -2, and 1 stays 1.
            int range = context.getResources().getInteger(R.integer.pager_grade_semi_range);
            // When nothing is stored, the default comes from the system font scale and is clamped
            // like a stored value.
            int grade = preferences.getInt("grade-offset",
                    getFontScaleGrade(context));
            if (grade < (range * -1)) {
                grade = (range * -1);
            } else if (grade > range) {
                grade = range;
            }
            return grade;
        } catch (ClassCastException e) {
            // A non-int value under "grade-offset" falls back to the font-scale grade, which is
            // returned without clamping against the range.
            return getFontScaleGrade(context);
        }
    }


    public static int getFontScaleGrade(Context context)
    {
        Configuration configuration = context.getResources().getConfiguration();
        final double fontScale = configuration.fontScale;

        // Maps the system font scale to a grade from -2 to 2. For example, 0.85 gives -2, 0.95
        // gives -1, 1.0 gives 0, 1.15 gives 1 and 1.5 gives 2. The boundaries 1.1 and 1.4
        // themselves fall to the lower grade, giving 0 and 1.
        if (fontScale < 0.9)
        {
            return -2;
        }
        else if (fontScale < 0.99)
        {
            return -1;
        }
        else if (fontScale > 1.4)
        {
            return 2;
        }
        else if (fontScale > 1.1)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }


    public static void deletePagemark(String publicationCode, String pageId, int markType) {
        // All three values must match, so every pagemark of that type on that page is removed,
        // duplicates included, while other mark types on the page stay. The mark type is bound as
        // its decimal string.
        final String selection = String.format(
            "%s = ? AND %s = ? AND %s = ?",
            PageMarkColumn.PUBLICATION_CODE.columnName,
            PageMarkColumn.PAGE_ID.columnName,
            PageMarkColumn.MARK.columnName);
        final String[] args = {
            publicationCode,
            pageId,
            String.valueOf(markType)
        };
        getPagemarksDatabase().deleteAsync("pagemarks", selection, args);
    }

    public static void deleteNote(String publicationCode, long noteId) {
        // Deletes the row only when its content is the empty string and it was never updated,
        // which is a blank note that was never edited.
        final String selection = String.format(
            "%s = ? AND %s == '' AND %s IS NULL",
            NoteColumn.ID.columnName,
            NoteColumn.NOTE.columnName,
            NoteColumn.UPDATED.columnName);

        final String[] args = {
            String.valueOf(noteId)
        };

        getNotesDatabase().deleteAsync("notes", selection, args);
        // Any row still present afterwards gets null content, a fresh timestamp and NEEDS_SYNC =
        // 1, so the deletion reaches the server on the next syncTrackingData.
        updateNote(publicationCode, noteId, null);
    }

    public static long insertNote(ContentValues args) {
        // args must use NoteColumn column names, since readNote reads the stored row back by those
        // columns.
        return getNotesDatabase().insert("notes", args);
    }

    public static void updateNote(String publicationCode, long noteId, String content) {
        ContentValues args = new ContentValues();
        // A null content is stored as SQL NULL, which notesToJson later sends as JSON null.
        if (content == null) {
            args.putNull(NoteColumn.NOTE.columnName);
        } else {
            args.put(NoteColumn.NOTE.columnName, content);
        }
        // Seconds since the epoch as an int, matching the int that readNote reads back.
        args.put(NoteColumn.UPDATED.columnName, (int) (System.currentTimeMillis() / 1000));
        // Marks the note for the next upload; syncTrackingData selects notes with NEEDS_SYNC = 1.
        args.put(NoteColumn.NEEDS_SYNC.columnName, 1);

        final String selection = String.format("%s = ?", NoteColumn.ID.columnName);
        final String[] selectionArgs = {String.valueOf(noteId)};
        getNotesDatabase().updateAsync(
            "notes",
            args,
            selection,
            selectionArgs);
        // Every note edit also marks the publication as a favourite through PublicationTable.
        PublicationTable.markFavourite(publicationCode);
    }

    /**
     * Uploads the publication's unsynced tracking data (progress, self-evaluations, quiz performance,
     * stored texts and notes) and applies the server's response to the local records.
     *
     * The request runs on the calling thread, so this shouldn't be called from the UI thread.
     */
    public static boolean syncTrackingData(Publication publication, boolean forceNow, String authToken) {

        // Set when at least one category encodes successfully. Together with forceNow, it decides
        // whether a request is sent at all.
        boolean hasSyncData = false;

        PublicationTable.PublicationRecord publicationRecord = PublicationTable.findByCode(publication.publicationCode);
        // Without a publication record there are no sync numbers to send, so nothing is posted and
        // false is returned.
        if (publicationRecord == null) {
            String message = "Attempt to sync tracking data for module without publication record: " + publication.publicationCode;
            return false;
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(Pair.create("token", authToken));
        params.add(Pair.create("publication_code", publication.publicationCode));
        params.add(Pair.create("current_time", String.valueOf(System.currentTimeMillis() / 1000)));
        // Each category's stored sync number goes out with the request, and the matching number
        // from the response is handed to that category's sync task below.
        params.add(Pair.create("progress_sync_num", String.valueOf(publicationRecord.progressSyncNum)));
        params.add(Pair.create("performance_sync_num", String.valueOf(publicationRecord.performanceSyncNum)));
        params.add(Pair.create("self_evaluation_sync_num", String.valueOf(publicationRecord.selfEvaluationSyncNum)));
        // Stored texts take part only after the publication's stored text has been converted. The
        // same flag guards both their collection and their response handling.
        if (publicationRecord.hasConvertedStoredText) {
            params.add(Pair.create("text_sync_num", String.valueOf(publicationRecord.textSyncNum)));
        }
        params.add(Pair.create("note_sync_num", String.valueOf(publicationRecord.noteSyncNum)));

        // Report the favourite state along with the reason it needs syncing.
        String favouriteSync = null;
        // Reasons 201, 202 and 203 map to the sync labels. Any other value leaves favouriteSync
        // null, so neither is_favourite nor favourite_sync is sent.
        switch (publicationRecord.favouriteNeedsSyncReason) {
            case 201:
                favouriteSync = "synced";
                break;
            case 202:
                favouriteSync = "activity";
                break;
            case 203:
                favouriteSync = "explcit";
                break;
            default: {
                String message = "invalid favourite_needs_sync_reason for publication "
                        + publicationRecord.code + ": " + publicationRecord.favouriteNeedsSyncReason;
                break;
            }
        }

        if (favouriteSync != null) {
            String isFavourite = (publicationRecord.isFavourite)
                    ? "true"
                    : "false";
            params.add(Pair.create("is_favourite", isFavourite));
            params.add(Pair.create("favourite_sync", favouriteSync));
        }

        // Reused as scratch space for each category's encoded JSON before it is added to params.
        String validationJson = null;

        List<ProgressTable.ProgressRecord> progressRecords = ProgressTable.getPendingUploads(publication);
        if (!progressRecords.isEmpty()) {
            try
            {
                validationJson = taskProgressToJson(progressRecords);
                hasSyncData = true;
                params.add(Pair.create("progress", validationJson));
            }
            catch (JSONException e)
            {
                String message = "Error JSON-encoding progress data: " + e.getMessage();
                // If encoding fails, the category is left out of the request and its list becomes
                // null, which is what its sync task receives after the response.
                progressRecords = null;
            }
        }

        // self evaluations.
        List<SelfEvaluationTable.EvaluationRecord> unsyncedEvaluations = SelfEvaluationTable.getUnsyncedEvaluations(publication);
        // Self-evaluations follow the same pattern: encode, add to params, and set the list to
        // null on failure.
        if (!unsyncedEvaluations.isEmpty()) {
            try {
                validationJson = selfEvaluationsToJson(unsyncedEvaluations);
                hasSyncData = true;
                params.add(Pair.create("self_evaluation", validationJson));
            } catch (JSONException e) {
                String message = "Error JSON-encoding self-evaluation data: " + e.getMessage();
                unsyncedEvaluations = null;
            }
        }
        // now do the quiz results.
        List<PerformanceTable.Record> pendingPerformance = PerformanceTable.getUnsyncedRecords(publication);
        if (!pendingPerformance.isEmpty()) {
            try {
                validationJson = quizAttemptsToJson(pendingPerformance);
                hasSyncData = true;
                params.add(Pair.create("performance", validationJson));
            } catch (JSONException e) {
                String message = "Error JSON-encoding performance data: " + e.getMessage();
                pendingPerformance = null;
            }
        }

        // any other stored key/value pairs.
        List<StoredTextTable.StoredText> pendingStoredTexts = null;
        // The list stays null when stored text is not converted, so TextSyncTask is never
        // constructed with it.
        if (publicationRecord.hasConvertedStoredText) {
            pendingStoredTexts = StoredTextTable.getUnsyncedTexts(publication.publicationCode);
            if (!pendingStoredTexts.isEmpty()) {
                try {
                    validationJson = storedTextsToJson(pendingStoredTexts);
                    hasSyncData = true;
                    params.add(Pair.create("synced_texts", validationJson));
                } catch (JSONException e) {
                    String message = "Error JSON-encoding stored text data: " + e.getMessage();
                    pendingStoredTexts = null;
                }
            }
        }

        // Selects this publication's notes that are waiting for upload, with the code bound as the
        // single parameter.
        String selection = NoteColumn.PUBLICATION_CODE + " = ? AND " + NoteColumn.NEEDS_SYNC + " = 1;";
        String[] selectionArgs = { publication.publicationCode };
        String select = buildNotesSelect();
        select += " WHERE " + selection + ";";

        List<PageNote> notes = new ArrayList<>();
        try (
            Cursor cursor = getNotesDatabase().rawQuery(select, selectionArgs);
        ) {
            // Rows that readNote rejects, such as notes on pages the publication no longer has,
            // are skipped and left marked for sync.
            while (cursor.moveToNext()) {
                PageNote note = ReaderUtils.readNote(publication, cursor);
                if (note != null) {
                    notes.add(note);
                }
            }
        }

        // Notes are added under "notes"; on an encoding failure the list becomes null and is
        // passed to NoteSyncAction as such.
        if (! notes.isEmpty()) {
            try {
                String json = ReaderUtils.notesToJson(notes);
                hasSyncData = true;
                params.add(Pair.create("notes", json));
            } catch (JSONException e) {
                String message = "Error JSON-encoding notes: " + e.getMessage();
                notes = null;
            }
        }

        // With nothing to upload and no forcing, the method reports success without any network
        // call. forceNow posts even an empty request, so the response handling below still runs.
        if (!hasSyncData && !forceNow) {
            return true;
        }

        ApiClient.ApiResponse response;

        try {
            // An I/O failure returns false before any local table is touched.
            response = ApiClient.post("submit-tracking-data-2", params);
        } catch (IOException e) {
            String message = "Error submitting tracking data: " + e.getMessage();
            return false;
        }

        // The content type is compared by exact string equality.
        if ("application/json".equals(response.contentType)) {
            try {
                JSONObject responseJson = new JSONObject(response.body);


                // optInt gives -1 when the key is absent, and that value is passed to the sync
                // task as is.
                int sync_num = responseJson.optInt("progress_sync_num", -1);
                JSONArray responseProgress = responseJson.optJSONArray("progress");

                ProgressSyncTask updateTracking =
                        new ProgressSyncTask(progressRecords, sync_num, publication, responseProgress);

                // The progress transaction runs before computeProgress, so the recomputed progress
                // includes the rows updated from the response.
                ProgressTable
                        .getInstance()
                        .runTransaction(updateTracking);

                ProgressTable.computeProgress(publication);

                sync_num = responseJson.optInt("self_evaluation_sync_num", -1);
                JSONArray responseSelfEvaluations = responseJson.optJSONArray("self_evaluation");

                SelfEvaluationSync updateSelfEvaluation = new SelfEvaluationSync(
                    unsyncedEvaluations,
                    publication,
                    responseSelfEvaluations,
                    sync_num
                );

                SelfEvaluationTable
                    .getHelper()
                    .runTransaction(updateSelfEvaluation);

                // Sync quiz scores / performance
                sync_num = responseJson.optInt("performance_sync_num", -1);
                JSONArray responsePerformance = responseJson.optJSONArray("performance");

                SyncPerformance updatePerformance =
                    new SyncPerformance(pendingPerformance, publication, responsePerformance, sync_num);
                PerformanceTable.getInstance().runTransaction(updatePerformance);

                // As with progress, performance is recomputed only after its transaction has
                // applied the server's response.
                PerformanceTable.computePerformance(publication);

                if (publicationRecord.hasConvertedStoredText) {
                    String publicationCode = publication.publicationCode;
                    sync_num = responseJson.optInt("text_sync_num", -1);
                    JSONArray syncedIdsJson = responseJson.optJSONArray("synced_texts");
                    TextSyncTask textSyncAction = new TextSyncTask(pendingStoredTexts, syncedIdsJson, publicationCode, sync_num);

                    StoredTextTable.getHelper().runTransaction(textSyncAction);
                }

                // Notes get three values from the response: the sync number, the "note_ids" array
                // and the "notes" array, all passed to NoteSyncAction with the list that was sent.
                sync_num = responseJson.optInt("note_sync_num", -1);
                JSONArray serverResponseNotes = responseJson.optJSONArray("notes");
                JSONArray serverResponseNoteIDs = responseJson.optJSONArray("note_ids");

                NoteSyncAction updateNotes = new NoteSyncAction(notes, serverResponseNoteIDs, serverResponseNotes, publication, sync_num);

                getNotesDatabase().runTransaction(updateNotes);

                // Runs last with the pre-request snapshot, so applyServerSyncResult can detect
                // favourite changes made while the request was in flight.
                applyServerSyncResult(publicationRecord, responseJson);
                return true;
            } catch (JSONException e) {
                // Only a JSONException reaches here. Transactions that ran before the failing step
                // stay applied.
                String message = "mobapi returned invalid JSON:\n" + response.body;
                e.printStackTrace();
                return false;
            }
        }

        // Any response that is not JSON gives false, whether its first line starts with "ERROR" or
        // not.
        if (response.firstLine.startsWith("ERROR")) {
            return false;
        }

        String message = "mobapi returned invalid response:\n" + response.body;
        return false;
    }

    public static void deletePublication(String publicationCode)
    {
        boolean isDownloaded;
        // A missing record is treated as not downloaded, and the delete task still runs.
        PublicationTable.PublicationRecord record = PublicationTable.findByCode(publicationCode);
        if (record != null) {
            // The downloaded flag is computed from the status before it is overwritten to 9.
            isDownloaded = record.downloadStatus == 3 || record.downloadStatus == 5;

            // Status 9 is saved before the delete task starts, after the downloaded flag has been
            // taken from the old status 3 or 5.
            record.setDownloadStatus(9);
            record.save();
        } else {
            isDownloaded = false;
        }

        new PublicationDeleteTask(publicationCode, isDownloaded).execute();
    }

    /**
     * Starts a PendingSubmitTask on the background executor if the user is logged in.
     */
    public static void syncAllPublications(boolean forceNow) {
        // Does nothing while logged out; the token is read once here and handed to the task.
        BearApplication context = BearApplication.instance;
        if (!isLoggedIn(context)) {
            return;
        }

        String authToken = getAuthToken(context);
        PendingSubmitTask task = new PendingSubmitTask(forceNow, authToken);
        task.executeOnExecutor(getBackgroundExecutor());
    }

    /**
     * Start a validation/synchronisation task for the given publication.
     * @return the started task, or null for the "error" publication or when the user isn't logged in.
     */
    public static ValidateTask startTrackingSync(Publication publication, boolean forceNow) {
        // A publication with code "error" never syncs, and the caller gets null.
        if (publication.publicationCode.equals("error")) {
            return null;
        }

        BearApplication context = BearApplication.instance;
        if (!isLoggedIn(context)) {
            return null;
        }

        String authToken = getAuthToken(context);
        // Queued on the same single-thread executor as PendingSubmitTask, so it waits for any sync
        // already running.
        ValidateTask task = new ValidateTask(publication, forceNow, authToken);
        task.executeOnExecutor(getBackgroundExecutor());
        return task;
    }

    public static String taskProgressToJson(List<ProgressTable.ProgressRecord> progress) throws JSONException {
        JSONArray recordArray = new JSONArray();

        for (ProgressTable.ProgressRecord record : progress) {
            JSONObject recordObject = new JSONObject();
            // Each record becomes an object such as {"task_id": ..., "is_completed": true}; the
            // array is returned as a JSON string.
            recordObject.put("task_id", record.task.taskId);
            recordObject.put("is_completed", record.completed);
            recordArray.put(recordObject);
        }

        return recordArray.toString();
    }

    public static String selfEvaluationsToJson(List<SelfEvaluationTable.EvaluationRecord> records) throws JSONException {
        JSONArray array = new JSONArray();

        for (SelfEvaluationTable.EvaluationRecord record : records) {
            JSONObject json = new JSONObject();

            // The chapter is sent by its identifier, together with the statement number, rating
            // and last update time.
            json.put("chapter_id", record.chapter.identifier);
            json.put("statement_number", record.statementNumber);
            json.put("rating", record.rating);
            json.put("timestamp", record.updated);

            array.put(json);
        }

        return array.toString();
    }

    public static String quizAttemptsToJson(List<PerformanceTable.Record> records) throws JSONException {
        JSONArray recordArray = new JSONArray();

        for (PerformanceTable.Record record : records) {
            JSONObject recordObject = new JSONObject();
            recordObject.put("quiz_id", record.quizId);

            // Score, max score and timestamp are included only when the score itself needs
            // syncing. A record with only new attempts sends just quiz_id and attempts.
            if (record.scoreNeedsSync) {
                recordObject.put("score", record.score);
                recordObject.put("max_score", record.maxScore);
                recordObject.put("timestamp", record.updated);
            }

            recordObject.put("attempts", record.unsyncedAttempts);

            recordArray.put(recordObject);
        }

        return recordArray.toString();
    }

    public static String storedTextsToJson(List<StoredTextTable.StoredText> texts) throws JSONException {
        JSONArray recordArray = new JSONArray();

        for (StoredTextTable.StoredText text : texts) {
            JSONObject textJson = new JSONObject();
            textJson.put("key", text.key);
            // JSONObject.NULL keeps the key present with a JSON null; putting a Java null would
            // remove the key from the object instead.
            textJson.put("value", (text.value != null) ? text.value : JSONObject.NULL);
            textJson.put("timestamp", (text.updated != null) ? text.updated : JSONObject.NULL);
            recordArray.put(textJson);
        }

        return recordArray.toString();
    }

    public static String notesToJson(List<PageNote> notes) throws JSONException {
        JSONArray recordArray = new JSONArray();

        for (PageNote note : notes) {
            JSONObject json = new JSONObject();
            // client_id is the local row id. server_id comes from sectionId and is JSON null when
            // absent, and the timestamp comes from rank.
            json.put("client_id", note.id);
            json.put("server_id", note.sectionId != null ? note.sectionId : JSONObject.NULL);
            json.put("page_id", note.page.pageId);
            json.put("content", note.note != null ? note.note : JSONObject.NULL);
            json.put("timestamp", note.rank);
            recordArray.put(json);
        }

        return recordArray.toString();
    }

    public static String getDeviceId(Context context) {
        // Holding the DeviceIdLock class monitor ensures concurrent first calls generate and store
        // only one id.
        synchronized (DeviceIdLock.class) {
            if (deviceId != null) {
                return deviceId;
            }

            final String DEVICE_ID_KEY = "device_id";
            // The id is kept in its own "device_id" preferences file, so resetApplicationData,
            // which clears "reader" and "pub.*" files, leaves it in place.
            SharedPreferences preferences = context.getSharedPreferences(DEVICE_ID_KEY, Context.MODE_PRIVATE);
            String value = preferences.getString(DEVICE_ID_KEY, null);
            if (value != null) {
                deviceId = value;
            } else {
                // Settings.Secure.ANDROID_ID may be null, and one listed value is treated as
                // unusable; both cases take the random branch.
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String message = "ANDROID_ID: " + androidId;
                // The id 9774d56d682e549c is treated as unusable.
                if (androidId == null || androidId.equals("9774d56d682e549c")) {
                    // can't use the hardware id; generate one at random and save it for next time.
                    deviceId = "R:" + UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                } else {
                    try {
                        // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same
                        // ANDROID_ID always yields the same "A:" id. Random ids carry the "R:"
                        // prefix instead.
                        deviceId = "A:" + UUID.nameUUIDFromBytes(androidId.getBytes("utf-8")).
                                toString().
                                toUpperCase(Locale.ENGLISH);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        deviceId = "R:" + UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
                    }
                }
                // Saved so that a random id, once generated, stays the same on later launches.
                preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
            }
            return deviceId;
        }
    }

    /**
     * Parses the [Events] section of an SSA/ASS subtitle stream into one KaraokePage per
     * dialogue or comment line.
     */
    public static Vector<KaraokePage> parseSubtitleEvents(InputStream source) throws IOException {
        Vector<KaraokePage> events = new Vector<>();

        // Text is decoded as UTF-8, and the reader is closed in the finally block below even when
        // parsing throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(source, "UTF-8"));
        try {

            String line;

            String[] defaultFormatValues = "Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text".split(",");

            // These defaults match the standard column order, Layer=0, Start=1, End=2, ...,
            // Text=9, and apply until a Format line in the events section overrides them.
            int startIndex = 1;
            int endIndex = 2;
            int textIndex = 9;
            boolean reachedEvents = false;

            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                if (!reachedEvents) {
                    sb.append(line);
                }

                // Lines before the header are skipped for parsing. The header is matched after
                // trimming and lowercasing, so "[EVENTS]" also qualifies.
                if (line.trim().toLowerCase().equals("[events]")) {
                    reachedEvents = true;
                } else if (reachedEvents) {
                    String lineLowercase = line.trim().toLowerCase();

                    if (lineLowercase.startsWith("format:")) {
                        // Format lines of 10 characters or fewer are ignored and keep the previous
                        // indices. substring(8) drops "format: ", so "Format: Layer, Start, End,
                        // Style, Text" gives Start=1, End=2 and Text=4.
                        if (line.length() > 10) {
                            String formatLineValue = line.toLowerCase().substring(8);
                            String[] formatValues = formatLineValue.split(",");
                            for (int iValue = 0; iValue < formatValues.length; iValue++) {
                                if (formatValues[iValue].trim().toLowerCase().equals("start")) {
                                    startIndex = iValue;
                                } else if (formatValues[iValue].trim().toLowerCase().equals("end")) {
                                    endIndex = iValue;
                                } else if (formatValues[iValue].trim().toLowerCase().equals("text")) {
                                    textIndex = iValue;
                                } else if (formatValues[iValue].trim().toLowerCase().equals("style")) {
                                    // the style column is not used
                                }
                            }
                        }
                    } else if (lineLowercase.startsWith("dialogue:") || lineLowercase.startsWith("comment:")) {
                        boolean isComment = (lineLowercase.startsWith("comment:"));

                        // Parse using specified format
                        String[] lineValues;
                        if (!isComment) {
                            // The prefixes "dialogue: " and "comment: " are 10 and 9 characters
                            // long, including one space after the colon.
                            lineValues = line.substring(10).split(","); // cut off "dialogue: "
                        } else {
                            lineValues = line.substring(9).split(","); // cut off "comment: "
                        }
                        String startTime = "";
                        String endTime = "";
                        String eventText = "";

                        // For "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hello, world",
                        // the values at 1 and 2 become the start and end times. Values 9 and 10
                        // are "Hello" and " world", rejoined as "Hello, world". Text is not
                        // trimmed, so leading spaces in it survive.
                        for (int iValue = 0; iValue < lineValues.length; iValue++) {
                            if (iValue == startIndex) {
                                startTime = lineValues[iValue].trim();
                            } else if (iValue == endIndex) {
                                endTime = lineValues[iValue].trim();
                            } else if (iValue == textIndex) {
                                eventText = lineValues[iValue];
                            } else if (iValue > textIndex) {
                                eventText += "," + lineValues[iValue]; // text can contain commas
                            }
                        }
                        // String.split drops trailing empty strings, so a comma at the very end of
                        // the line is lost by the split and is added back to the text here.
                        if (line.charAt(line.length() - 1) == ',') { // last char is comma -> event text empty
                            eventText += ",";
                        }

                        KaraokePage event = new KaraokePage();
                        event.startTime = parseTimestamp(startTime);
                        event.endTime = parseTimestamp(endTime);

                        // Comment events are not added as text lines. parseSubtitleLine turns them
                        // into commands such as images, breaks or styles on the same KaraokePage.
                        parseSubtitleLine(eventText, isComment, event);

                        events.add(event);
                    }
                }
            }
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) { }
        }

        return events;
    }

    public static long parseTimestamp(final String timestamp) {
        // Format here is "h:mm:ss.cs", where "cs" is centiseconds
        int h = Integer.parseInt(timestamp.substring(0, 1));
        // Reads fixed positions in "h:mm:ss.cs". "0:01:02.50" gives h=0, mm=1, ss=2 and cs=50, so
        // 500 + 2000 + 60000 = 62500 ms. Hours are a single digit, so the result stays well within
        // int range.
        int mm = Integer.parseInt(timestamp.substring(2, 4));
        int ss = Integer.parseInt(timestamp.substring(5, 7));
        int cs = Integer.parseInt(timestamp.substring(8, 10));

        int millis = cs * 10 + (ss * 1000) + (mm * 60 * 1000) + (h * 60 * 60 * 1000);
        return millis;
    }

    public static void parseSubtitleLine(String line, boolean isComment, KaraokePage event) {
        StringBuffer finalLine = new StringBuffer();

        // Strip trailing "{...}" blocks
        while (line.endsWith("}")) {
            // Searches backwards for the last "{", so "Hi {\an8}{\b1}" loses "{\b1}" in the first
            // pass and "{\an8}" in the second, leaving "Hi".
            int startBracePosition = -1;
            for (int iChar = line.length() - 1; iChar >= 0; iChar--) {
                if (line.charAt(iChar) == '{') {
                    startBracePosition = iChar;
                    break;
                }
            }
            // A line that ends with "}" but has no "{" is kept as it is.
            if (startBracePosition != -1) {
                line = line.substring(0, startBracePosition).trim();
            } else {
                break;
            }
        }

        // Comment events carry commands rather than display text. Only a "parabreak" comment sets
        // event.text, and it sets it to a blank paragraph break.
        if (isComment){
            if (line.trim().toLowerCase().startsWith("image:")) {
                int imageStartPos = line.indexOf(":");
                // The search for "|" starts at index 6, after "image:". "image:pic.png|bottom"
                // gives the path "pic.png" and position 3.
                int imageEndPos = line.indexOf("|", 6);

                if (imageStartPos != -1)  {
                    try {
                        if (imageEndPos != -1) {
                            event.imagePath = line.substring(imageStartPos + 1 , imageEndPos);
                        } else {
                            // Without "|", the path runs to the trimmed length. The position
                            // string is then the whole line, which starts with "image" rather than
                            // "bottom", so the position is left unchanged.
                            event.imagePath = line.substring(imageStartPos + 1, line.trim().length());
                        }
                        String imagePosString = line.substring(imageEndPos + 1, line.length());
                        if (imagePosString.trim().toLowerCase().startsWith("bottom")) {
                            event.imagePosition = 3;
                        }
                    } catch (Exception ex) {
                        // Any failure while slicing the command clears the image path rather than
                        // keeping a partial one.
                        event.imagePath = null;
                    }
                }
            } else if (line.trim().toLowerCase().startsWith("break")) {
                // "parabreak" does not start with "break", so the two tests never match the same
                // command.
                event.pageBreak = true;
            } else if (line.trim().toLowerCase().startsWith("parabreak")) {
                finalLine.append("\n\n");
                event.text = finalLine.toString();
            } else if (line.trim().toLowerCase().startsWith("start_read_it_yourself")) {
                    event.forceNewLine = true;
            } else if (line.trim().toLowerCase().startsWith("page_style:")) {
                    // Drops the 11 characters of "page_style:" and stores the rest, trimmed, as
                    // the style name.
                    String styleName = line.substring(11,line.length());
                    event.style = styleName.trim();
            }


        } else {
            // Word timings record the position in the output text, which differs from the position
            // in the input because {\k...} tags add nothing and \N tags and links are rewritten.
            long previousTimeStamp = event.startTime;

            // Timings are cumulative from the event start. With a start time of 1000 ms,
            // "{\k50}Hel{\k30}lo" gives a timing at 1500 ms for offset 0 and another at 1800 ms
            // for offset 3, with the text "Hello".
            for (int iChar = 0; iChar < line.length(); iChar++) {
                if (line.substring(iChar).startsWith("{\\k")) { // karaoke
                    int startPosition = iChar + 3; // {\k = 3 characters
                    int endPosition = line.indexOf('}', startPosition);

                    String floatValueString = line.substring(startPosition, endPosition);
                    // Karaoke durations are in centiseconds; multiplying by 10 converts them to
                    // milliseconds, so 50 becomes 500 ms.
                    int duration = 10 * Integer.parseInt(floatValueString); // Karaoke indications in centiseconds, change to milliseconds
                    long timeStamp = previousTimeStamp + duration;

                    // The offset is the current length of the output text, not the position in the
                    // input, so it stays correct after tags are removed and links are rewritten.
                    event.wordTimings.add(new KaraokePage.WordTiming(timeStamp, finalLine.length()));

                    // Moves iChar to the closing "}"; the loop's increment then steps past it.
                    iChar += endPosition - iChar;
                    previousTimeStamp = timeStamp;
                } else if (line.substring(iChar).startsWith("\\N")) { // new line
                    finalLine.append('\n');
                    // Skips the "N" of the two-character "\N" tag, which is written out as a
                    // single newline.
                    iChar++; // \N = 2 characters
                } else if (line.substring(iChar).startsWith("[[")) { // link
                    // "[[Map:page2]]" shows the link text "Map" and targets "page2". The text ends
                    // at the first ":" and the target at the following "]]".
                    int textStart = iChar + 2;
                    int spacePosition = line.indexOf(':', textStart);
                    int linkEnd = line.indexOf("]]", spacePosition);

                    String linkText = line.substring(textStart, spacePosition);
                    String targetUrl = line.substring(spacePosition + 1, linkEnd);

                    // The range is recorded at the output offset where the link text begins, with
                    // the length of that text.
                    event.links.add(new KaraokePage.LinkRange(finalLine.length(), linkText.length(), targetUrl));
                    finalLine.append(linkText);
                    // Moves iChar to the second "]"; the loop's increment then continues after the
                    // link.
                    iChar += linkEnd + 1 - iChar; // +1 -> length of target second "]"
                } else  {
                    finalLine.append(line.charAt(iChar));
                }
            }

            event.text = finalLine.toString();
        }
    }

    public static void setAppVersion(Context context, int appVersion) {
        // Written with apply(), so it lands on disk asynchronously after any earlier commit() to
        // the same file.
        getReaderPreferences(context).edit().putInt("app-version", appVersion).apply();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the view, so the view has to belong to the window that
        // currently shows the keyboard. A flags value of 0 requests no special hide behaviour.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Walks the chain of wrapped contexts until one is of the given type.
     */
    public static <T> T unwrapContext(Context context, Class<T> type) {
        while (true) {
            try {
                // Class.cast returns null for a null context, so a null argument gives null rather
                // than an exception.
                return type.cast(context);
            } catch (ClassCastException e) {
                if (!(context instanceof ContextWrapper)) {
                    throw new RuntimeException("unwrapContext called without a suitable context: (context was "
                            + context + " )");
                }
                // Steps one wrapper inward. A ContextThemeWrapper around an activity that
                // implements the type fails the first cast, and succeeds after one step. Reaching
                // a context that is not a wrapper without a match throws.
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
    }

    public static PublicationHost getPublicationHost(Context context) {
        // Finds the PublicationHost through any chain of wrappers, and throws when no context in
        // the chain implements it.
        return unwrapContext(context, PublicationHost.class);
    }


    /**
     * @return a human-friendly description of the build.
     */
    public static String getBuildInfo(final Activity activity) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(activity.getString(R.string.build_info_text));
        stringBuilder.append('\n');
        stringBuilder.append(activity.getPackageName());
        stringBuilder.append('\n');

        Context context = BearApplication.instance;
        String buildInfo, versionName;
        Integer versionCode;
        try {
            // Reads this app's own package info. If that lookup fails, the version lines are left
            // out.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;

            buildInfo = "versionName: " + versionName + "\n" +
                        "versionCode: " + versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            // doesn't matter...
            buildInfo = "";
        }
        stringBuilder.append(buildInfo);

        stringBuilder.append("Mobapi endpoint: ");
        stringBuilder.append(ReaderUtils.getMobapiEndpoint(activity));
        stringBuilder.append("\nModules location: ");
        stringBuilder.append(BookStorage.getStorageDir(activity).toString());
        stringBuilder.append('\n');

        // The institution line appears only when the build flags the institution code as preset.
        if (activity.getResources().getBoolean(R.bool.institution_code_is_preset)) {
            stringBuilder.append("Institution: ").
                    append(activity.getString(R.string.preset_institution_code)).append('\n');
        }

        return stringBuilder.toString();
    }

    public static String getDeviceInfo() {
        final StringBuilder sb = new StringBuilder();
        // Produces one line of the form "android: <release>; model: <model>; brand: <brand>;
        // product: <product>; cpu_abi: <abi>".
        sb.append("android: ").append(Build.VERSION.RELEASE)
                .append("; model: ").append(Build.MODEL)
                .append("; brand: ").append(Build.BRAND)
                .append("; product: ").append(Build.PRODUCT)
                .append("; cpu_abi: ").append(Build.CPU_ABI);
        return sb.toString();
    }

    public static String describeDownloadError(int error) {
        StringBuilder errorMessage = new StringBuilder();
        String why;
        // The listed HTTP status codes all share one message: 100, 101, 200 to 206, 300 to 305,
        // 307, 400 to 417 and 500 to 505.
        switch (error) {
            case 100:
            case 101:
            case 307:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:


            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
            case 416:
            case 417:


            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
                // Status 404, for example, gives "Server reported HTTP status code 404".
                why = "Server reported HTTP status code ";
                errorMessage.append(why).append(error);
                break;
            // Each DownloadManager error constant gets its name and number written into the text,
            // for example "ERROR_INSUFFICIENT_SPACE (1006) : ..." for insufficient space.
            case DownloadManager.ERROR_UNKNOWN:
                why = "an unhandled exception occurred.";
                errorMessage.append("ERROR_UNKNOWN (1000) : ").append(why);
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                why = "an unknown file handling error occurred.";
                errorMessage.append("ERROR_FILE_ERROR (1001) : ").append(why);
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                why = "an out-of-range HTTP code was received.";
                errorMessage.append("ERROR_UNHANDLED_HTTP_CODE (1002) : ").append(why);
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                why = "an error occurred receiving or processing data occurred at the HTTP level.";
                errorMessage.append("ERROR_HTTP_DATA_ERROR (1004) : ").append(why);
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                why = "an error occurred due to too many redirects.";
                errorMessage.append("ERROR_TOO_MANY_REDIRECTS (1005) : ").append(why);
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                why = "an error occurred due to insufficient device space.";
                errorMessage.append("ERROR_INSUFFICIENT_SPACE (1006) : ").append(why);
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                why = "an error occurred because the device was not found.";
                errorMessage.append("ERROR_DEVICE_NOT_FOUND (1007) : ").append(why);
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                why = "a transient error occurred prevent resumption of the download.";
                errorMessage.append("ERROR_CANNOT_RESUME (1008) : ").append(why);
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                why = "the target file already exists.";
                errorMessage.append("ERROR_FILE_ALREADY_EXISTS (1009) : ").append(why);
                break;
            default:
                // Any other value, whether HTTP or DownloadManager, is reported as unrecognised
                // with its number.
                errorMessage.append("Unrecognised error code ").append(error);
                break;
        }
        return errorMessage.toString();
    }

    /**
     * Deletes the file, or the directory with everything below it; returns false as soon as
     * one deletion fails.
     */
    public static boolean deleteRecursively(final File file) {
        // Children are deleted before their directory, since File.delete removes only empty
        // directories. The first failure returns false and leaves later entries in place.
        if (file != null && file.isDirectory()) {
            for (String child : file.list()) {
                if (!deleteRecursively(new File(file, child))) {
                    return false;
                }
            }
        }

        // A plain file skips the loop and is deleted directly; for a directory, this deletes it
        // once its children are gone.
        return file.delete();
    }
}
