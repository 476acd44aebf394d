/*
 * Holds one global switch, clearWebViewCache, on by default and writable anywhere.
 */
package app.manifest;

public class ReaderFlags {
    public static boolean clearWebViewCache = true;
}
