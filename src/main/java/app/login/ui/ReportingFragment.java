/*
 * Holds the outcome of a login request in a retained fragment and passes it to the host activity
 * only when the fragment is resumed and the activity implements ReportListener. onLoginSucceeded
 * and onLoginFailed store the result, set WAITING_TO_REPORT and try dispatchState at once; if that
 * cannot deliver, onResume tries again. The other states only toggle the activity's controls.
 */
package app.login.ui;

import androidx.fragment.app.Fragment;

import android.app.Activity;
import android.os.Bundle;

import app.account.purchase.ResultListener;

/**
 * Retained fragment that reports its current state to the hosting activity.
 */
public class ReportingFragment extends Fragment implements ResultListener {


    public interface ReportListener {
        void setControlsEnabled(boolean enabled);

        void onReported(boolean bypass, String token, String userIdentifier, String action);

        void onError(String message);
    }


    public enum ReportState {
        WAITING_FOR_REQUEST,
        WAITING_FOR_RESPONSE,
        WAITING_TO_REPORT
    }

    /**
     * WAITING_TO_REPORT is the only state dispatchState changes; after delivering, it returns to
     * WAITING_FOR_REQUEST.
     */
    public ReportState state = ReportState.WAITING_FOR_REQUEST;
    /**
     * The result fields are not cleared between outcomes; hasResult alone decides whether the
     * success fields or errorMessage are read.
     */
    public boolean hasResult = false;
    public boolean bypass = false;
    public String token = null;
    public String userIdentifier = null;
    public String errorMessage = null;

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Delivers whatever arrived while the activity was paused or being recreated.
        dispatchState(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        dispatchState(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent recreation when configuration changes.
        setRetainInstance(true);
    }

    /**
     * Does nothing unless isResumed() holds and the activity implements ReportListener, so state is kept
     * until a later call can deliver it.
     */
    public final void dispatchState(Activity activity) {
        if (isResumed()) {
            if (activity instanceof ReportListener) {
                ReportListener listener = (ReportListener) activity;

                switch (state) {
                    case WAITING_FOR_REQUEST:
                        listener.setControlsEnabled(true);
                        break;

                    case WAITING_FOR_RESPONSE:
                        listener.setControlsEnabled(false);
                        break;

                    case WAITING_TO_REPORT:
                        // hasResult chooses between onReported and onError; the action
                        // passed on is always null.
                        if (hasResult) {
                            listener.onReported(bypass, token, userIdentifier, null);
                        } else {
                            listener.onError(errorMessage);
                        }
                        // Resetting after delivery makes the next dispatch enable the controls
                        // rather than report again. Example: a success arrives while paused, so
                        // the dispatch does nothing; onResume reports it and resets the state; a
                        // later resume only calls setControlsEnabled(true).
                        state = ReportState.WAITING_FOR_REQUEST;
                        break;
                }
            }
        }
    }

    @Override
    public void onLoginSucceeded(boolean bypass, String token, String userIdentifier) {
        hasResult = true;
        this.bypass = bypass;
        this.token = token;
        this.userIdentifier = userIdentifier;
        state = ReportState.WAITING_TO_REPORT;
        dispatchState(getActivity());
    }

    @Override
    public void onLoginFailed(String errorMessage) {
        hasResult = false;
        this.errorMessage = errorMessage;
        state = ReportState.WAITING_TO_REPORT;
        dispatchState(getActivity());
    }
}
