/*
 * Tests the registration and forgot-password forms that LoginActivity opens as FenmezoWebActivity
 * subclasses. Every test runs the helpers in order: openForm taps the button and builds the form
 * from the intent sent, loadPage fetches the page and reports its form id, submit posts fields and
 * reads the redirect, and follow gives that URL to the WebView client and passes the form's result
 * back to the login screen. The login field is shared by these steps. The tests then check what
 * the login screen does with each result.
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.fenmezo.web.FenmezoWebActivity;
import testing.AppTest;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.velteza.wps.R;

/**
 * The web forms the login form opens. The WebView loads nothing here, so the test does the page's
 * part: it fetches the form from the stand-in server, reports the page's form id through the
 * "formIdentifier" bridge, submits the form and hands the fenmezo: URL it ends at to the activity's
 * WebViewClient.
 */
public class AccountFormsTest extends AppTest {

    private LoginActivity login;

    /**
     * Starts the login screen with the launcher intent, as the device would.
     */
    @Before
    public void launch() {
        login = Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Taps the button and starts the form activity with the intent the login form sent. */
    private FenmezoWebActivity openForm(int button, Class<? extends FenmezoWebActivity> type) {
        login.findViewById(button).performClick();
        // The sign-in button stays disabled while a form is open. The forgot-password test checks
        // that it is enabled again once the form returns.
        assertFalse(login.findViewById(R.id.sign_in_button).isEnabled());
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The page as loaded, after its script has told the bridge its form id. */
    private static String loadPage(FenmezoWebActivity form) throws Exception {
        // Sends a GET to the URL the WebView was told to load and keeps the body.
        String page = request(shadowOf(form.webView).getLastLoadedUrl(), null).body;
        // The lazy group captures up to the first closing quote after the id.
        Matcher formId = Pattern.compile("window.mobileFormId = \"(.*?)\"").matcher(page);
        assertTrue(formId.find());
        Object bridge = shadowOf(form.webView).getJavascriptInterface("formIdentifier");
        // getMethod finds only public methods. setAccessible lets invoke reach the method even
        // when the bridge's own class is not public.
        Method didLoadForm = bridge.getClass().getMethod("didLoadForm", String.class);
        didLoadForm.setAccessible(true);
        didLoadForm.invoke(bridge, formId.group(1));
        return page;
    }

    /** Submits the form as the page would and returns the URL it is sent on to. */
    private static String submit(FenmezoWebActivity form, String fields) throws IOException {
        // Posts the fields to the page's URL and keeps only the Location header of the reply.
        return request(shadowOf(form.webView).getLastLoadedUrl(), fields).location;
    }

    /** The link as the WebView hands it to its client; then the login form gets the form's result. */
    private void follow(FenmezoWebActivity form, String url) {
        WebView webView = form.webView;
        // The client must claim the fenmezo: URL by returning true, and handling it must finish
        // the form.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        assertTrue(form.isFinishing());
        ShadowActivity result = shadowOf(form);
        // Hands the form's result code and intent to the login screen as the answer to the request
        // it started for the form.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
    }

    /**
     * The body and Location header of one HTTP reply.
     */
    private static class Response {
        String body;
        String location;
    }

    private static Response request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx reply keeps its own Location header instead of being replaced
        // by the page it points to.
        connection.setInstanceFollowRedirects(false);
        // A null form makes a GET. Turning on output makes HttpURLConnection send a POST.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.location = connection.getHeaderField("Location");
        // getInputStream throws IOException for error statuses, so a failed request fails the
        // test.
        response.body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return response;
    }

    @Test
    public void registrationSignsTheNewUserInAndOpensTheLibrary() throws Exception {
        FenmezoWebActivity form = openForm(R.id.register_button, RegisterActivity.class);
        loadPage(form);
        // An empty code means the library opens without EXTRA_USE_CODE.
        follow(form, submit(form, "name=newpupil&password=secret&code="));
        assertTrue(login.isFinishing());
        Intent library = shadowOf(login).getNextStartedActivity();
        assertEquals(PublicationListActivity.class.getName(), library.getComponent().getClassName());
        assertFalse(library.hasExtra(PublicationListActivity.EXTRA_USE_CODE));
        // The token stored in the "reader" preferences must be the one the server gave the new
        // user.
        assertEquals(server.users.get("newpupil").token,
                app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("auth-token", null));
    }

    @Test
    public void registrationWithACodeOpensTheActivationForm() throws Exception {
        FenmezoWebActivity form = openForm(R.id.register_button, RegisterActivity.class);
        loadPage(form);
        // With a code, the library is started and at once opens the activation form with that
        // code.
        follow(form, submit(form, "name=newpupil&password=secret&code=AB12"));
        // create() is enough, because onCreate alone starts the activation form.
        Activity library = Robolectric.buildActivity(PublicationListActivity.class,
                shadowOf(login).getNextStartedActivity()).create().get();
        Intent activation = shadowOf(library).getNextStartedActivity();
        assertEquals(AuthenticatedFenmezoActivity.class.getName(), activation.getComponent().getClassName());
        assertEquals("AB12", activation.getStringExtra(AuthenticatedFenmezoActivity.EXTRA_CODE));
    }

    @Test
    public void forgotPasswordEndsBackOnTheLoginForm() throws Exception {
        // The user must exist on the server for the request to succeed.
        server.addUser("pupil", "secret");
        FenmezoWebActivity form = openForm(R.id.forgot_button, ForgotPasswordActivity.class);
        loadPage(form);
        follow(form, submit(form, "name=pupil"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The toast names the account the reset was asked for.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pupil"));
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(login.isFinishing());

        form = openForm(R.id.forgot_button, ForgotPasswordActivity.class);
        // Takes the cancel link from the page body. [^"]* stops the match at the attribute's
        // closing quote.
        Matcher cancel = Pattern.compile("href=\"(fenmezo:cancel[^\"]*)\"").matcher(loadPage(form));
        assertTrue(cancel.find());
        follow(form, cancel.group(1));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
    }
}
