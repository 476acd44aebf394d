package app.account.purchase;

/**
 * Empty listener type for download options.
 */
public interface DownloadOptionsListener {

}
