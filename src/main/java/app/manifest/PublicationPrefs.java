/*
 * Opens a private SharedPreferences file named after the publication code, so code abc uses the
 * file pub.abc.
 */
package app.manifest;

import android.content.Context;
import android.content.SharedPreferences;

public class PublicationPrefs {
    public SharedPreferences preferences;

    public PublicationPrefs(Context context, String publicationCode) {
        preferences = context.getSharedPreferences("pub." + publicationCode, 0);
    }
}
