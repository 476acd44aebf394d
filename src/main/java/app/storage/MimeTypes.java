/*
 * Maps a file extension to a MIME type by asking the platform's MimeTypeMap first. If the platform
 * has no answer, it falls back to a fixed table that holds only epub.
 */
package app.storage;

import android.webkit.MimeTypeMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
  public static final Map<String, String> mimeTypes;

  static {
    Map<String, String> map = new HashMap<String, String>();

    map.put("epub", "application/epub+zip");

    mimeTypes = Collections.unmodifiableMap(map);
  }

  public static String getMimeType(String ext) {
    String res = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    if (res != null) return res;

    // Returns null when neither source knows ext. ext is matched as given, so it must be lowercase
    // and dotless, like "epub".
    return mimeTypes.get(ext);
  }
}
