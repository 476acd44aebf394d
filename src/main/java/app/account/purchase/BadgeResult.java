/*
 * Holds the outcome of a badge URL request: either success with the URI to open, or failure with a
 * message.
 */
package app.account.purchase;

import android.net.Uri;

public class BadgeResult {

    public boolean success;
    public Uri uri;
    public String errorMessage;

    /**
     * Builds a failed result whose URI is null.
     */
    public static BadgeResult failure(String errorMessage) {
        return new BadgeResult(false, null, errorMessage);
    }

    public BadgeResult(boolean success, Uri uri, String errorMessage) {
        this.success = success;
        this.uri = uri;
        this.errorMessage = errorMessage;
    }
}
