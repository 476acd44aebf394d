package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the server's sign-in parts: the xp-register endpoint that LoginTask posts the login
 * name and password to, the web forms that RegisterActivity and ForgotPasswordActivity load
 * (/register/, /forgot-password/), and the privacy policy page. The forms set window.mobileFormId
 * and end with a redirect to a fenmezo: URL, which the app's WebViewClient takes over.
 */
public class LoginPages {

    private final StandInServer server;

    LoginPages(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.mobapi("xp-register", this::login);
        server.page("/register/", this::registration);
        server.page("/forgot-password/", this::forgotPassword);
        server.page("/privacy/", request -> StandInServer.Reply.html(
                "<html><body><h1>Privacy policy</h1><p>The server keeps your name, your password and"
                + " what you do in the publications, for your school only.</p></body></html>"));
    }

    /** email and password: {"success":true,"token":…,"user_identifier":…} or {"success":false}. */
    private StandInServer.Reply login(StandInServer.Request request) throws Exception {
        StandInServer.User user = server.users.get(request.form.getOrDefault("email", ""));
        if (user == null || !user.password.equals(request.form.get("password"))) {
            return StandInServer.Reply.json(new JSONObject().put("success", false));
        }
        return StandInServer.Reply.json(new JSONObject().put("success", true)
                .put("token", user.token).put("user_identifier", user.name));
    }

    /** GET: the form; POST name, password and an optional activation code: a new user, signed in. */
    private StandInServer.Reply registration(StandInServer.Request request) {
        String fields = field("Name", "name", "text") + field("Password", "password", "password")
                + field("Activation code (if you have one)", "code", "text");
        if (!"POST".equals(request.method)) {
            return form("register", "/register/", "", fields);
        }
        String name = request.form.getOrDefault("name", "").trim();
        String password = request.form.getOrDefault("password", "");
        String code = request.form.getOrDefault("code", "").trim();
        if (name.isEmpty() || password.length() < 2) {
            return form("register", "/register/", "Enter a name and a password of two characters or more.", fields);
        }
        if (server.users.containsKey(name)) {
            return form("register", "/register/", "The name " + name + " is taken.", fields);
        }
        StandInServer.User user = server.addUser(name, password);
        return StandInServer.Reply.redirect("fenmezo:done?token=" + user.token + "&user_identifier=" + encode(user.name)
                + (code.isEmpty() ? "" : "&action=" + encode("use_code:" + code)));
    }

    /** GET: the form; POST a known name: done, with a message; the cancel link: fenmezo:cancel. */
    private StandInServer.Reply forgotPassword(StandInServer.Request request) {
        String fields = field("Name", "name", "text") + "<p><a href=\"fenmezo:cancel\">Cancel</a></p>";
        if (!"POST".equals(request.method)) {
            return form("forgot-password", "/forgot-password/", "", fields);
        }
        String name = request.form.getOrDefault("name", "").trim();
        if (!server.users.containsKey(name)) {
            return form("forgot-password", "/forgot-password/", "No user is called " + name + ".", fields);
        }
        return StandInServer.Reply.redirect("fenmezo:done?message="
                + encode("Your teacher has been asked to reset the password of " + name + "."));
    }

    private static StandInServer.Reply form(String formId, String action, String message, String fields) {
        return StandInServer.Reply.html("<html><head><script>window.mobileFormId = \"" + formId + "\";</script></head>"
                + "<body><p>" + escape(message) + "</p><form method=\"post\" action=\"" + action + "\">" + fields
                + "<p><input type=\"submit\" value=\"Send\"></p></form></body></html>");
    }

    private static String field(String label, String name, String type) {
        return "<p><label>" + label + " <input type=\"" + type + "\" name=\"" + name + "\"></label></p>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
