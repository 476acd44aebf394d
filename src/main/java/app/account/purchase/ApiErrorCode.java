/*
 * Lists the error categories an API call can end in, each of which can say whether a retry makes
 * sense.
 */
package app.account.purchase;

public enum ApiErrorCode {

    INTERNAL_ERROR,
    ERROR,
    UNKNOWN_PRODUCT,
    INCORRECT_APP,
    BAD_SIGNATURE,
    BAD_DATA,
    NOT_LOGGED_IN,
    UTF8_ENCODING_ERROR,
    HTTP_STATUS_ERROR,
    EMPTY_RESPONSE,
    UNRECOGNISED_RESPONSE,
    NETWORK_ERROR,
    UNHANDLED_ERROR;

    /**
     * Returns false only for BAD_DATA and BAD_SIGNATURE; every other code, NETWORK_ERROR included,
     * counts as retryable.
     */
    public boolean isRetryable() {
        return !(this == BAD_DATA || this == BAD_SIGNATURE);
    }
}
