/*
 * Starts PeriodicPoller on a new Handler for this publication; the first run is posted at once and
 * the poller schedules each later run itself.
 */
package app.reader.navigation;

import android.os.Handler;

import app.manifest.Publication;

public class PollScheduler {
    public Handler  handler;
    public Runnable task;
    public Publication contents;

    public PollScheduler(Publication contents) {
        this.contents = contents;
    }

    public void start() {
        handler = new Handler();
        task = new PeriodicPoller(this);
        handler.post(task);
    }
}
