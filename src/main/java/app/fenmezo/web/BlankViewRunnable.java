/*
 * Replaces the activity's whole content with an empty View, hiding the page behind an error
 * dialog.
 */
package app.fenmezo.web;

import android.view.View;

public class BlankViewRunnable implements Runnable {
    public final FenmezoWebActivity activity;

    public BlankViewRunnable(FenmezoWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.setContentView(new View(this.activity));
    }
}
