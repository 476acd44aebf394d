/*
 * Starts the app's launcher activity, once with nobody signed in and once after signIn, and checks
 * which fragment fills the login container. It also checks the version number stored in the
 * "reader" preferences. launch() builds whatever class the launch intent names, so the tests
 * follow the manifest rather than a fixed activity.
 */
package uk.co.dalnotra.reader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.login.ui.SplashFragment;
import app.login.ui.XpLoginFragment;
import testing.AppTest;
import uk.velteza.wps.R;

/** The start: the manifest's launcher activity as a new or a signed-in user starts it. */
public class LaunchTest extends AppTest {

    private Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher entry names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    @Test
    public void signedOutStartShowsTheLoginForm() throws Exception {
        Activity activity = launch();
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.login_fragment_container) instanceof XpLoginFragment);
        // Each control must be visible; a missing id makes findViewById return null and the test
        // fail there.
        for (int id : new int[] {R.id.email, R.id.password, R.id.sign_in_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void applicationRecordsTheAppVersion() {
        // The default 0 is what getInt returns when nothing is stored, so the check fails then
        // unless the resource is also 0.
        assertEquals(app.getResources().getInteger(R.integer.app_version),
                app.getSharedPreferences("reader", Context.MODE_PRIVATE).getInt("app-version", 0));
    }

    @Test
    public void signedInStartShowsTheSplash() throws Exception {
        // Signing in first means the launcher activity is created with a user already signed in.
        signIn("pupil", "secret");
        Activity activity = launch();
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.login_fragment_container) instanceof SplashFragment);
    }
}
