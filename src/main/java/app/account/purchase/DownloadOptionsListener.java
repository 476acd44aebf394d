package app.account.purchase;

/**
 * Receives the result of a RegisterPurchaseTask.
 */
public interface DownloadOptionsListener {

    void onPublicationRegistered(String publicationCode, boolean freeUpdate);

    void onRegistrationError(ApiErrorCode errorCode, String errorBody);
}
