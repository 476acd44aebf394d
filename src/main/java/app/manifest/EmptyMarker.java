/*
 * Holds no state and has only a no-argument constructor.
 */
package app.manifest;

public class EmptyMarker {

    public EmptyMarker() {
    }
}
