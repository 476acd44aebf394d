/*
 * Keeps a growing list of visited page ids, adding one each time a page loads for any reason other
 * than the back button or activity creation or recreation, and can take over a list saved in a
 * Bundle.
 */
package app.reader.navigation;

import android.os.Bundle;

import java.util.ArrayList;

import app.manifest.PublicationStructure;

public class PageHistory {
    public ArrayList<String> pageIdHistory = new ArrayList<>();

    public void restoreHistory(Bundle state) {
        ArrayList<String> oldHistory = state.getStringArrayList("page_id_history");
        // A missing saved list leaves the current history in place.
        if (oldHistory != null)
            pageIdHistory = oldHistory;
    }

    public void recordPage(PublicationStructure.Page page, ReaderEvent loadReason) {
        if (page != null) {
            if (!(loadReason == ReaderEvent.BACK_BUTTON_PRESSED || loadReason == ReaderEvent.CREATED_ACTIVITY || loadReason == ReaderEvent.RECREATED_ACTIVITY)) {
                pageIdHistory.add(page.pageId);
            }
        }
    }
}
