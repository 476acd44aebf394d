package app.account.purchase;

/**
 * Marker type taken by the ApiResponse constructor.
 */
public class ApiMarker {
}
