/*
 * Runs a retained two-second timer and reports its end to the host activity once. DelayTask sleeps
 * on a background thread, then finishDelay moves state from STATE_WAITING to STATE_DELAY_FINISHED
 * and tries dispatchReported. If the host is not resumed or lacks DelayListener, the finished
 * state waits for onResume or onActivityCreated to try again. Reporting moves state to
 * STATE_REPORTED, so onDelayFinished fires at most once.
 */
package app.login.ui;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Retained fragment that notifies the hosting activity once a short delay has finished.
 */
public class DelayedReportFragment extends Fragment {

    public enum DelayState {
        STATE_NEW,
        STATE_WAITING,
        STATE_DELAY_FINISHED,
        STATE_REPORTED
    }

    public DelayState state = DelayState.STATE_NEW;


    public interface DelayListener {
        void onDelayFinished();
    }


    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        dispatchReported(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent recreation when configuration changes.
        setRetainInstance(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        dispatchReported(activity);
    }

    /**
     * A finished delay is kept until a DelayListener host is present and isResumed() holds; then it is
     * reported.
     */
    public final void dispatchReported(Activity activity) {
        if (isResumed()) {
            if (activity instanceof DelayListener) {
                DelayListener delayListener = (DelayListener) activity;

                if (state == DelayState.STATE_DELAY_FINISHED) {
                    // State changes before the callback, so a dispatch triggered from inside
                    // onDelayFinished finds STATE_REPORTED and does not report again.
                    state = DelayState.STATE_REPORTED;
                    delayListener.onDelayFinished();
                }
            }
        }
    }


    public class DelayTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // An interrupt only logs the stack trace; the task still returns, and
                // onPostExecute still finishes the delay, just early.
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

    public static void finishDelay(DelayedReportFragment fragment) {
        // Any state other than STATE_WAITING is left untouched, so a repeated or stray finish does
        // nothing.
        if (fragment.state == DelayState.STATE_WAITING) {
            fragment.state = DelayState.STATE_DELAY_FINISHED;

            Activity activity = fragment.getActivity();
            fragment.dispatchReported(activity);
        }
    }

}
