package app.account.purchase;

/**
 * Callback for BadgeUrlTask results.
 */
public interface BadgeListener {}
