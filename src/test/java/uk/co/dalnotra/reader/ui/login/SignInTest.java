package uk.co.dalnotra.reader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.login.ui.ReportingFragment;
import server.StandInServer;
import testing.AppTest;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.velteza.wps.R;

/** Signing in on the login form that the manifest's launcher activity shows. */
public class SignInTest extends AppTest {

    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    /**
     * setup() takes the activity through create, start and resume, so the form's views exist when
     * launch() returns.
     */
    private void launch() {
        controller = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        login = controller.get();
    }

    /**
     * setText replaces the earlier text, so a second call signs in with the new values only.
     */
    private void signInAs(String name, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    private String dialogMessage() {
        // The dialog may appear only after the reply arrives, so this waits for the tag first;
        // otherwise findFragmentByTag can return null and the cast and getDialog fail.
        waitFor("the error dialog", () -> login.getSupportFragmentManager().findFragmentByTag("messagedialog") != null);
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("messagedialog")).getDialog();
        // android.R.id.message is the platform id of an alert dialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String startedActivity() {
        // The shadow removes the intent it returns, so each start is seen once; it returns null
        // when nothing was started.
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void knownUserIsSignedInAndTheLibraryOpens() {
        // The user is kept so that its token can be compared with the one the app stores.
        StandInServer.User user = server.addUser("pupil", "secret");
        launch();
        signInAs("pupil", "secret");
        // The login screen finishing is taken as the sign that it handed over; only then is the
        // started activity read.
        waitFor("the library", login::isFinishing);
        assertEquals(PublicationListActivity.class.getName(), startedActivity());
        assertEquals(user.token, app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("auth-token", null));
        // A single sign-in must leave exactly one account of the app's sync account type.
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.sync_account_type)).length);
    }

    @Test
    public void emptyFieldsAndAShortPasswordAreRefusedWithoutARequest() {
        launch();
        // Both fields empty: each gets the required-field error.
        signInAs("", "");
        assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError());
        assertEquals(app.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError());
        // With a name but a one-character password, the email error is cleared and the password
        // gets the invalid-password error, so errors are reset on each click.
        signInAs("pupil", "s");
        assertNull(((EditText) login.findViewById(R.id.email)).getError());
        assertEquals(app.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError());
        // No "loginTaskFragment" means no request was sent, and the button stays usable.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("loginTaskFragment"));
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheRejectionAndEnablesTheControls() {
        server.addUser("pupil", "secret");
        launch();
        signInAs("pupil", "wrong");
        assertEquals(app.getString(R.string.error_login_rejected_xp), dialogMessage());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
        assertTrue(login.findViewById(R.id.email).isEnabled());
        // A rejected sign-in must leave no token behind.
        assertNull(app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("auth-token", null));
    }

    @Test
    public void serverErrorShowsItsStatus() {
        server.failWithStatus = 500;
        launch();
        signInAs("pupil", "secret");
        assertEquals("The server responded with error code 500 Internal Server Error", dialogMessage());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void replyWhileTheScreenIsPausedIsShownOnResume() {
        server.addUser("pupil", "secret");
        launch();
        signInAs("pupil", "secret");
        // Pausing right after the click: the reply arrives while the screen is paused.
        controller.pause();
        ReportingFragment task = (ReportingFragment) login.getSupportFragmentManager().findFragmentByTag("loginTaskFragment");
        // The task fragment holds the reply in WAITING_TO_REPORT instead of acting on it, so no
        // activity is started until resume.
        waitFor("the reply", () -> task.state == ReportingFragment.ReportState.WAITING_TO_REPORT);
        assertNull(startedActivity());
        controller.resume();
        assertEquals(PublicationListActivity.class.getName(), startedActivity());
    }

    @Test
    public void privacyLinkOpensThePolicyInTheBrowser() {
        launch();
        // The privacy button starts an ACTION_VIEW intent for the privacy_policy_url string;
        // Robolectric records it instead of opening a browser.
        login.findViewById(R.id.privacy_button).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app.getString(R.string.privacy_policy_url)), view.getData());
    }

    @Test
    public void signedInStartShowsTheSplashThenTheLibrary() {
        signIn("pupil", "secret");
        launch();
        // A signed-in start shows the splash first, so nothing is started at once; the library
        // follows only when the screen finishes.
        assertNull(startedActivity());
        waitFor("the library", login::isFinishing);
        assertEquals(PublicationListActivity.class.getName(), startedActivity());
    }
}
