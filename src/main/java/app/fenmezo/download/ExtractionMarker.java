/*
 * Declares an empty class with no fields or methods.
 */
package app.fenmezo.download;

public class ExtractionMarker {}
