package app.login.ui;

import a.k.a.h;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Retained fragment that notifies the hosting activity once a short delay has finished.
 */
public class DelayedReportFragment extends h {

    public enum DelayState {
        STATE_NEW,
        STATE_WAITING,
        STATE_DELAY_FINISHED,
        STATE_REPORTED
    }

    /**
     * Moves STATE_WAITING to STATE_DELAY_FINISHED to STATE_REPORTED, so the listener is notified
     * at most once.
     */
    public DelayState state = DelayState.STATE_NEW;


    public interface DelayListener {
        void onDelayFinished();
    }


    @Override
    public void A() {
        I = true;
        Activity activity = e();
        dispatchReported(activity);
    }

    @Override
    public void b(Bundle outState) {
        super.b(outState);

        // Prevent recreation when configuration changes.
        E_2 = true;
    }


    @Override
    public void a(Bundle savedInstanceState) {
        I = true;
        Activity activity = e();
        dispatchReported(activity);
    }

    /**
     * A finished delay is kept until a DelayListener host is present and u() holds; then it is
     * reported.
     */
    public final void dispatchReported(Activity activity) {
        if (u()) {
            if (activity instanceof DelayListener) {
                DelayListener delayListener = (DelayListener) activity;

                if (state == DelayState.STATE_DELAY_FINISHED) {
                    // State is set before the callback so that a nested dispatch cannot report
                    // again.
                    state = DelayState.STATE_REPORTED;
                    delayListener.onDelayFinished();
                }
            }
        }
    }


    /**
     * Sleeps about 2000 ms off the main thread; an interruption ends the wait early and still
     * counts as finished.
     */
    public class DelayTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            finishDelay(DelayedReportFragment.this);
        }
    }

    /**
     * Only a fragment in STATE_WAITING advances, so late or repeated calls in other states are
     * ignored.
     */
    public static void finishDelay(DelayedReportFragment fragment) {
        if (fragment.state == DelayState.STATE_WAITING) {
            fragment.state = DelayState.STATE_DELAY_FINISHED;

            Activity activity = fragment.e();
            fragment.dispatchReported(activity);
        }
    }

}
