package app.login.ui;

/**
 * Marker interface.
 */
public interface LoginMarker {
    // Intentionally empty
}
