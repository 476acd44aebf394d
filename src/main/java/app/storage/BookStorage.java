package app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;

import app.account.purchase.ReaderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BookStorage {

  public Context context;
  public String bookName;

  /**
   * Returns the public "bear-devel" folder only when refreshAndCheckLogin returns true and
   * isLoggedIn then returns false; otherwise it returns the app-specific external files directory.
   * refreshAndCheckLogin always runs first, and isLoggedIn is consulted only after it returns
   * true.
   */
  public static File getStorageDir(Context context) {
    if (ReaderUtils.refreshAndCheckLogin(context) && !ReaderUtils.isLoggedIn(context))
      return Environment.getExternalStoragePublicDirectory("bear-devel");
    else
      return context.getExternalFilesDir(null);
  }

  /**
   * True only for an existing directory whose parent is the storage root and that holds a
   * manifest.xml file. Paths are compared in canonical form, so ".." segments or symlinks don't
   * matter. An IOException during that comparison leaves the result false.
   */
  public static boolean isBookDirectory(Context context, File file) {
    boolean isValid = false;
    if (file.isDirectory()) {
      File parent = file.getParentFile();
      File bookDir = BookStorage.getStorageDir(context);
      if (parent != null && bookDir != null) {
        try {
          isValid =
            parent.getCanonicalPath().equals(
             bookDir.getCanonicalPath());
        } catch (IOException ignored) {
          ignored.printStackTrace();
        }
      }
      if (isValid) {
        File manifest = new File(file, "manifest.xml");
        isValid = manifest.isFile();
      }
    }
    return isValid;
  }

  public BookStorage(Context context, String bookName) {
    this.context = context;
    this.bookName = bookName;
  }

  /**
   * Recursively deletes everything inside dir but not dir itself, returning true only if every
   * entry was removed. dir must be an existing directory, since File.list() returns null
   * otherwise. A subdirectory's own delete is still attempted after its contents fail, and then
   * fails because the folder is not empty.
   */
  public static boolean deleteContents(Context context, File dir) {
    boolean fail = false;
    for (String file : dir.list()) {
      File subFile = new File(dir, file);
      if (subFile.isDirectory()) {
        // Book directories are left in place and count as a failure
        if (isBookDirectory(context, subFile)) {
          fail = true;
          continue;
        }
        if (!deleteContents(context, subFile)) {
          fail = true;
        }

      }
      if (!subFile.delete()) {
        fail = true;
      }
    }

    return !fail;
  }

  public File getBookDirectory() {
    return new File(getStorageDir(context), bookName);
  }

  public File getFile(String filename) {
    return new File(getBookDirectory(), filename);
  }

  public AssetFileDescriptor openAsset(String filename)
    throws FileNotFoundException {

    ContentResolver resolver = context.getContentResolver();
    Uri url = Uri.parse(toUrl(filename));
    return resolver.openAssetFileDescriptor(url, "r");
  }

  public File getRecordingsDirectory() {
    // Recordings ignore getStorageDir and always live at var_/recordings/<bookName> under the
    // app-specific external files directory.
    File rec = new File(context.getExternalFilesDir(null), "var_");
    rec = new File(rec, "recordings");
    return new File(rec, bookName);
  }

  public InputStream openStream(String filename) throws FileNotFoundException {
    return new FileInputStream(getFile(filename));
  }

  public String toUrl(String filename) {
    File file = getFile(filename);
    // toURI gives a single-slash form such as file:/s/book/a.html. normalize() resolves "..", so
    // "../js/polar.js" under book dir /s/book becomes file:/s/js/polar.js before the rewrite
    // below.
    String res = file.toURI().normalize().toString();

    // Use the file:/// form of the URL
    res = res.replace("file:/", "file:///");

    return res;
  }

}
