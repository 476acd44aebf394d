package app.account.purchase;

/**
 * Callback for PublicationListTask results.
 */
public interface PublicationListener {}
