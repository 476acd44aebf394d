package app.account.purchase;

/**
 * Receives the outcome of a LoginTask on the UI thread.
 */
public interface ResultListener {

    /**
     * @param bypass true when the server granted a bypass instead of a token
     */
    void onLoginSucceeded(boolean bypass, String token, String userIdentifier);

    /**
     * The message is never null when it comes from LoginTask.
     */
    void onLoginFailed(String errorMessage);
}
