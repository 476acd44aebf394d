package app.login.ui;

import a.k.a.h;

import android.app.Activity;
import android.os.Bundle;

import app.account.purchase.ResultListener;

/**
 * Retained fragment that reports its current state to the hosting activity.
 */
public class ReportingFragment extends h implements ResultListener {


    public interface ReportListener {
        void setBusy(boolean value);

        void onReported(boolean wasLogin, String token, String userIdentifier, String purchaseReference);

        void onError(String message);
    }


    public enum ReportState {
        WAITING_FOR_REQUEST,
        WAITING_FOR_RESPONSE,
        WAITING_TO_REPORT
    }

    /**
     * State starts at WAITING_FOR_REQUEST; only dispatchState moves it, and only from
     * WAITING_TO_REPORT back to WAITING_FOR_REQUEST.
     */
    public ReportState state = ReportState.WAITING_FOR_REQUEST;
    public boolean hasResult = false;
    public boolean isSuccessful = false;
    public String token = null;
    public String userIdentifier = null;
    public String errorMessage = null;

    @Override
    public void A() {
        I = true;
        Activity activity = e();
        dispatchState(activity);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        I = true;
        Activity activity = e();
        dispatchState(activity);
    }

    @Override
    public void b(Bundle outState) {
        super.b(outState);

        // Prevent recreation when configuration changes.
        E_2 = true;
    }

    /**
     * Does nothing unless u() holds and the activity implements ReportListener, so state is kept
     * until a later call can deliver it.
     */
    public final void dispatchState(Activity activity) {
        if (u()) {
            if (activity instanceof ReportListener) {
                ReportListener listener = (ReportListener) activity;

                switch (state) {
                    case WAITING_FOR_REQUEST:
                        listener.setBusy(true);
                        break;

                    case WAITING_FOR_RESPONSE:
                        listener.setBusy(false);
                        break;

                    case WAITING_TO_REPORT:
                        // hasResult chooses between onReported and onError; the purchase reference
                        // passed on is always null.
                        if (hasResult) {
                            listener.onReported(isSuccessful, token, userIdentifier, null);
                        } else {
                            listener.onError(errorMessage);
                        }
                        // Resetting after delivery makes a result reach the listener once, not on
                        // every later dispatch.
                        state = ReportState.WAITING_FOR_REQUEST;
                        break;
                }
            }
        }
    }


}
