package app.reader.navigation;

import a.a.e.V;

/**
 * Popup callback for the devel menu, holding the owning ReaderMenu.
 */
public class DevelMenuCallback implements V.b_2 {
    public final ReaderMenu readerMenu;

    public DevelMenuCallback(ReaderMenu readerMenu) {
        this.readerMenu = readerMenu;
    }
}
