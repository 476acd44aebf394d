/*
 * Declares an empty class with no fields or methods.
 */
package app.account.purchase;

public class ApiMarker {
}
