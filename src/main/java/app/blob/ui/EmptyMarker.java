/*
 * Empty class: it declares no fields, constructors or methods.
 */
package app.blob.ui;

public class EmptyMarker {
}
