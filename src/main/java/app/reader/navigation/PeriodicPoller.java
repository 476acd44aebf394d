/*
 * Runs a tracking sync for the scheduler's publication and reposts itself to run again 300000 ms
 * later, asking for a full sync on the first run and on every 12th run after it.
 */
package app.reader.navigation;

import app.account.purchase.ReaderUtils;

public class PeriodicPoller implements Runnable {
    public final PollScheduler owner;
    public int countdown;

    public PeriodicPoller(PollScheduler t) {
        owner = t;
        countdown = 0;
    }

    @Override
    public void run() {
        boolean fullSync = false;

        // countdown goes 0, 11, 10, down to 1, then 0 again, so runs 1, 13 and 25 are full syncs.
        if (countdown == 0) {
            countdown = 11; // runs every 5 minutes, so a full sync every 12th run = 1 hour
            fullSync = true;
        } else {
            countdown--;
        }

        ReaderUtils.startTrackingSync(owner.contents, fullSync);

        // Reposting after each run keeps polling going until this runnable is removed from the
        // handler.
        owner.handler.postDelayed(this, 300000L);
    }
}
