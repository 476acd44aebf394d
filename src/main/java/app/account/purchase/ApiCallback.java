package app.account.purchase;

/**
 * Callback for DownloadUrlTask results.
 */
public interface ApiCallback {}
