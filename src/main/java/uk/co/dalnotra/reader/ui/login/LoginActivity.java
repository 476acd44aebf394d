/*
 * Decides at launch whether to show login, a splash, or go straight on. A launch whose intent the
 * link handler cannot turn into a reader intent, not marked as coming from this app, and not at
 * the task root just finishes. With a valid login a splash fragment appears and either a retained
 * delay fragment later calls onDelayFinished or, when a reader intent exists, openPublicationList
 * runs at once. Otherwise the login fragment collects credentials, which start a background
 * LoginTask reporting through a retained ReportingFragment whose callbacks store the token or
 * bypass flag and open the list.
 */
package uk.co.dalnotra.reader.ui.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.account.purchase.LoginCredentials;
import app.account.purchase.LoginTask;
import app.account.purchase.ReaderUtils;
import app.link.DefaultLinkHandler;
import app.link.ReaderIntentHandler;
import app.link.ReaderLinkHandler;
import app.manifest.BaseActivity;
import app.reader.ui.MessageDialogFragment;
import app.login.ui.BaseLoginFragment;
import app.login.ui.DelayedReportFragment;
import app.login.ui.ReportingFragment;
import app.login.ui.SplashFragment;
import app.login.ui.XpLoginFragment;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

public class LoginActivity extends BaseActivity implements XpLoginFragment.LoginFragmentListener, ReportingFragment.ReportListener, DelayedReportFragment.DelayListener {
	/**
	 * Created with the activity itself; the code later casts it to both ReaderIntentHandler and
	 * DefaultLinkHandler, so the factory must return an object of both types.
	 */
	public ReaderLinkHandler presenter = ReaderIntentHandler.factory.create(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String callingPackageName = getIntent().getStringExtra("packageName");
		// Internal only when the "packageName" extra names this app's own package; a missing extra
		// counts as external.
		boolean internalLaunch = callingPackageName != null && callingPackageName.equals(getPackageName());

		Intent incomingIntent = getIntent();
		Intent launchIntent = ((ReaderIntentHandler)presenter).buildReaderIntent(incomingIntent);
		// If there's no intent and this activity is not the root task activity for this app...
		if(launchIntent == null && !internalLaunch && ! isTaskRoot()) {
			// ...ending the activity causes the OS to navigate back in the activity "history".
			finish();
			return;
		}

		setContentView(R.layout.login_activity);

		boolean isLoggedIn = ReaderUtils.refreshAndCheckLogin(this);

		if(isLoggedIn) {
			// Only a fresh start adds the splash fragment; after recreation the fragment manager
			// restores the one already added.
			if(savedInstanceState == null) {
				SplashFragment splashFragment = new SplashFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ta = fm.beginTransaction();
				ta.add(R.id.login_fragment_container, splashFragment);
				ta.commit();
			}
			// With no reader intent the splash waits for the delay fragment; otherwise
			// openPublicationList rebuilds that same reader intent and starts it at once.
			if(launchIntent == null) {
				runSplashDelay();
			} else {
				openPublicationList(false, null);
			}
		} else {
			// Show the normal login screen:
			((DefaultLinkHandler)presenter).onLoginRequired();

			if(!getResources().getBoolean(R.bool.login_allow_landscape_login_screen)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// After recreation the login fragment is already restored, so adding another here
			// would stack a second copy in the container.
			if(savedInstanceState != null) {
				return;
			}

			showLoginFragment();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		((ReaderIntentHandler)presenter).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCredentialsEntered(LoginCredentials info) {
		FragmentManager manager = getSupportFragmentManager();
		String tag = "loginTaskFragment";
		// Reuses a retained reporting fragment that survived a configuration change, so a login
		// already in progress is not restarted.
		Fragment newFragment = manager.findFragmentByTag(tag);
		ReportingFragment reportFrag = newFragment instanceof ReportingFragment ? (ReportingFragment)newFragment : null;
		if(reportFrag == null) {
			reportFrag = new ReportingFragment();
			reportFrag.setRetainInstance(true);
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(reportFrag, "loginTaskFragment");
			transaction.commit();
		}
		// Only a fragment still waiting for a request starts a task; submissions made while a
		// response is pending are ignored.
		if(reportFrag.state == ReportingFragment.ReportState.WAITING_FOR_REQUEST) {
			LoginTask task = new LoginTask();
			task.endpoint = "xp-register";
			task.credentials = info;
			task.listener = reportFrag;
			task.sendDeviceInfo = true;
			boolean shouldListUserNames = BearApplication.instance.getResources().getBoolean(R.bool.advertise_xp_user_names);
			// Picks the rejection message variant that lists user names when the
			// advertise_xp_user_names resource is true.
			int errorResId = shouldListUserNames ? R.string.error_login_rejected_xp_with_user_names : R.string.error_login_rejected_xp;
			task.errorResId = errorResId;
			task.executeOnExecutor(ReaderUtils.getBackgroundExecutor());
			// Marking the request as in flight is what makes the state check above refuse a second
			// submission.
			reportFrag.state = ReportingFragment.ReportState.WAITING_FOR_RESPONSE;
			reportFrag.dispatchState(reportFrag.getActivity());
		}
	}

	@Override
	public void onDelayFinished() {
		openPublicationList(false, null);
	}

	@Override
	public void onError(String message) {
		MessageDialogFragment.show(getSupportFragmentManager(), getString(R.string.error_device_registration_title), message);
		setControlsEnabled(true);
	}

	@Override
	public void onReported(boolean bypass, String token, String userIdentifier, String action) {
		Context context = BearApplication.instance;
		ReaderUtils.ensureSyncAccount(context);
		boolean hasUseCode = true;
		// Bypass and token modes exclude each other: each branch writes its own key and removes
		// the other mode's key.
		if(bypass) {
			context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putBoolean("bypass", true).remove("auth-token").apply();
		} else {
			context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", token).remove("bypass").apply();
		}
		// Soft-reset cleanup is flagged only for token logins, never for bypass.
		ReaderUtils.setNeedsSoftResetCleanup(context, !bypass);
		if(userIdentifier != null) {
			context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("user-identifier", userIdentifier).apply();
		}
		String useCode = null;
		if(action != null) {
			// With a limit of 2, later colons stay in the code: "use_code:AB:1" splits into
			// "use_code" and "AB:1".
			String[] tokens = action.split(":", 2);
			// Only an action starting with "use_code" asks the publication list to present the
			// code; "use_code" without a colon passes a null code.
			if("use_code".equals(tokens[0])) {
				hasUseCode = true;
				useCode = tokens.length > 1 ? tokens[1] : null;
			} else {
				hasUseCode = false;
			}
		} else {
			hasUseCode = false;
		}
		openPublicationList(hasUseCode, useCode);
	}

	@Override
	public void onTokenReceived(String token, String userIdentifier, String action) {
		onReported(false, token, userIdentifier, action);
	}

	/**
	 * Starts the splash delay at most once: the retained fragment is found by tag, and only one
	 * still in STATE_NEW runs its DelayTask and moves to STATE_WAITING, so calls after a rotation
	 * skip it.
	 */
	public void runSplashDelay() {
		FragmentManager manager = getSupportFragmentManager();
		String tag = "splashDelayTask";
		DelayedReportFragment reportFrag;
		Fragment newFragment = manager.findFragmentByTag(tag);
		if(newFragment instanceof DelayedReportFragment) {
			reportFrag = (DelayedReportFragment)newFragment;
		} else {
			reportFrag = new DelayedReportFragment();
			reportFrag.setRetainInstance(true);
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(reportFrag, tag);
			transaction.commit();
		}
		if(reportFrag.state == DelayedReportFragment.DelayState.STATE_NEW) {
			reportFrag.state = DelayedReportFragment.DelayState.STATE_WAITING;
			reportFrag.new DelayTask().execute();
		}
	}

	@Override
	public void setControlsEnabled(boolean enabled) {
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
		BaseLoginFragment loginFragment = frag instanceof BaseLoginFragment ? (BaseLoginFragment)frag : null;
		if(loginFragment != null) {
			loginFragment.setControlsEnabled(enabled);
		}
	}

	public void showLoginFragment() {
		// Adds nothing when the current layout lacks the container view.
		if(findViewById(R.id.login_fragment_container) != null) {
			XpLoginFragment xpLoginFragment = new XpLoginFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ta = fm.beginTransaction();
			ta.add(R.id.login_fragment_container, xpLoginFragment);
			ta.commit();
		}
	}

	/**
	 * Recomputes the reader intent from the launching intent; when one exists it is started
	 * instead of the list and any use code is dropped.
	 */
	public final void openPublicationList(boolean hasUseCode, String useCode) {
		Intent incomingIntent = getIntent();
		Intent openBookIntent = ((ReaderIntentHandler)presenter).buildReaderIntent(incomingIntent);
		if(openBookIntent != null) {
			startActivity(openBookIntent);
		} else {
			openBookIntent = new Intent(getApplicationContext(), PublicationListActivity.class);
			if(hasUseCode) {
				PublicationListActivity.putUseCode(openBookIntent, useCode);
			}
			startActivity(openBookIntent);
		}
		finish();
	}
}
