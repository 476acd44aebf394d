package app.fenmezo.download;

/**
 * Has no members; it is only passed to the PublicationDeleteTask constructor.
 */
public class ExtractionMarker {}
