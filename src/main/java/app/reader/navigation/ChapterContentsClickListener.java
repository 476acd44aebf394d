/*
 * Handles a click by telling the ChapterContentsView's finish listener that the contents view is
 * finished, and does nothing when that view has no finish listener set.
 */
package app.reader.navigation;

import android.view.View;

import uk.co.dalnotra.reader.ui.reader.ChapterContentsView;

public class ChapterContentsClickListener implements View.OnClickListener {

    public final ChapterContentsView view;

    public ChapterContentsClickListener(ChapterContentsView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        if (ChapterContentsView.getOnFinishListener(view) != null)
            ChapterContentsView.getOnFinishListener(view).onChapterContentsFinished();
    }
}
