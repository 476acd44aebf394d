package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server's activation-code form (/activation-code/), which
 * AuthenticatedFenmezoActivity posts the user's token (and a code, when it has one) to. The server
 * is given codes, each for one publication; a known code assigns that publication to the user and
 * is used up, and the form ends with a redirect to fenmezo:done?message=…; an unknown code shows the
 * form again with an error; an unknown token ends at fenmezo:forbidden.
 */
public class ActivationCodes {

    private final StandInServer server;
    /** Publication codes by activation code. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();

    ActivationCodes(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.page("/activation-code/", this::activate);
    }

    public void add(String code, Publications.Publication publication) {
        codes.put(code, publication.code);
    }

    private StandInServer.Reply activate(StandInServer.Request request) {
        StandInServer.User user = request.user(server);
        if (user == null) {
            return StandInServer.Reply.redirect("fenmezo:forbidden");
        }
        String code = request.form.getOrDefault("code", "").trim();
        if (code.isEmpty()) {
            return form(user, "");
        }
        String publicationCode = codes.remove(code);
        if (publicationCode == null) {
            return form(user, "The code " + code + " is not known.");
        }
        Publications.Publication publication = server.publications.byCode.get(publicationCode);
        server.publications.assign(user, publication);
        return StandInServer.Reply.redirect("fenmezo:done?message="
                + URLEncoder.encode(publication.title + " has been added to your library.", StandardCharsets.UTF_8));
    }

    private static StandInServer.Reply form(StandInServer.User user, String message) {
        return StandInServer.Reply.html("<html><head><script>window.mobileFormId = \"activation-code\";</script></head>"
                + "<body><p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + "<form method=\"post\" action=\"/activation-code/\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + user.token + "\">"
                + "<p><label>Activation code <input type=\"text\" name=\"code\"></label></p>"
                + "<p><input type=\"submit\" value=\"Send\"></p>"
                + "<p><a href=\"fenmezo:cancel\">Cancel</a></p></form></body></html>");
    }
}
