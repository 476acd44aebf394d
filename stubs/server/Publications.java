package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The stand-in server's publications: each is built from a folder of publication files
 * (manifest.xml at its root, an optional icon.png beside it), listed per user with its access
 * status, and served as a zip built from the folder, to a valid token only.
 */
public class Publications {

    public static class Publication {
        public final String code;
        public final File folder;
        public String title;
        public String subtitle;
        public String description;
        public String longDescription;
        public int version;
        public boolean compatible = true;
        /** The in-app purchase id; set for a publication that can be bought. */
        public String purchaseId;

        Publication(String code, File folder) {
            this.code = code;
            this.folder = folder;
        }
    }

    /** What one user may do with one publication. */
    public static class Access {
        /** assigned, unassigned, locked or force-delete. */
        public String status = "assigned";
        public String lockMessage;
        /** complete, incomplete or no-data; null sends none. */
        public String completeness;
        public Boolean favourite;
    }

    private final StandInServer server;
    public final Map<String, Publication> byCode = new ConcurrentHashMap<>();
    /** Access by user name, then publication code. */
    public final Map<String, Map<String, Access>> access = new ConcurrentHashMap<>();

    Publications(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.mobapi("list-publications", this::list);
        server.mobapi("get-download-url", this::downloadUrl);
        server.mobapi("download-publication-icon", this::icon);
        server.mobapi("get-badge-url", this::badgeUrl);
        server.page("/files/", this::zip);
        server.page("/badges/", request -> StandInServer.Reply.html("<html><body>Badges</body></html>"));
    }

    /** Reads the folder's manifest.xml for the code, title, subtitle, description and version. */
    public Publication add(File folder) throws IOException {
        Element module;
        try {
            module = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(folder, "manifest.xml")).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Bad manifest in " + folder, e);
        }
        Publication publication = new Publication(module.getAttribute("publication-code"), folder);
        publication.title = module.getAttribute("title");
        publication.subtitle = module.hasAttribute("subtitle") ? module.getAttribute("subtitle") : null;
        publication.description = module.hasAttribute("description") ? module.getAttribute("description") : null;
        publication.longDescription = publication.description;
        publication.version = Integer.parseInt(module.getAttribute("version"));
        byCode.put(publication.code, publication);
        return publication;
    }

    public Access assign(StandInServer.User user, Publication publication) {
        Access granted = new Access();
        access.computeIfAbsent(user.name, name -> new ConcurrentHashMap<>()).put(publication.code, granted);
        return granted;
    }

    public Access accessOf(StandInServer.User user, String code) {
        return access.getOrDefault(user.name, Map.of()).get(code);
    }

    private StandInServer.Reply list(StandInServer.Request request) throws Exception {
        StandInServer.User user = request.user(server);
        if (user == null) {
            return StandInServer.Reply.text("ERROR: unknown token");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Access> entry : access.getOrDefault(user.name, Map.of()).entrySet()) {
            Publication publication = byCode.get(entry.getKey());
            Access granted = entry.getValue();
            JSONObject item = new JSONObject()
                    .put("publication_code", publication.code)
                    .put("title", publication.title)
                    .put("subtitle", publication.subtitle == null ? JSONObject.NULL : publication.subtitle)
                    .put("sort_title", publication.title)
                    .put("description", publication.description == null ? JSONObject.NULL : publication.description)
                    .put("long_description", publication.longDescription == null ? JSONObject.NULL : publication.longDescription)
                    .put("server_version", publication.version)
                    .put("access_status", granted.status)
                    .put("compatible", publication.compatible)
                    .put("purchasable", publication.purchaseId != null && "unassigned".equals(granted.status));
            if (granted.lockMessage != null) {
                item.put("lock_message", granted.lockMessage);
            }
            if (publication.purchaseId != null) {
                item.put("purchase_id", publication.purchaseId);
            }
            if (granted.completeness != null) {
                item.put("completeness", granted.completeness);
            }
            if (granted.favourite != null) {
                item.put("is_favourite", granted.favourite);
            }
            list.put(item);
        }
        return StandInServer.Reply.json(new JSONObject().put("publications", list));
    }

    /** Answers TOKEN:<url of the zip>, which the device fetches with the token cookie. */
    private StandInServer.Reply downloadUrl(StandInServer.Request request) {
        StandInServer.User user = request.user(server);
        String code = request.form.get("publication_code");
        Access granted = user == null ? null : accessOf(user, code);
        if (granted == null || !"assigned".equals(granted.status)) {
            return StandInServer.Reply.text("ERROR: no access to " + code);
        }
        Publication publication = byCode.get(code);
        return StandInServer.Reply.text("TOKEN:" + StandInServer.BASE_URL + "files/" + code + "-" + publication.version + ".zip");
    }

    private StandInServer.Reply zip(StandInServer.Request request) throws IOException {
        StandInServer.User user = request.user(server);
        String name = request.path.replaceFirst("\\.zip$", "");
        String code = name.substring(0, Math.max(name.lastIndexOf('-'), 0));
        Access granted = user == null ? null : accessOf(user, code);
        if (granted == null || !"assigned".equals(granted.status)) {
            return StandInServer.Reply.error(403, "Forbidden");
        }
        Publication publication = byCode.get(code);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, publication.folder, "");
        }
        return new StandInServer.Reply(200, "application/zip", bytes.toByteArray());
    }

    private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else if (!(prefix.isEmpty() && file.getName().equals("icon.png"))) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private StandInServer.Reply icon(StandInServer.Request request) throws IOException {
        Publication publication = byCode.get(request.path.replace("/", ""));
        File icon = publication == null ? null : new File(publication.folder, "icon.png");
        if (icon == null || !icon.isFile()) {
            return StandInServer.Reply.error(404, "Not Found");
        }
        return new StandInServer.Reply(200, "image/png", Files.readAllBytes(icon.toPath()));
    }

    private StandInServer.Reply badgeUrl(StandInServer.Request request) throws Exception {
        StandInServer.User user = request.user(server);
        if (user == null) {
            return StandInServer.Reply.json(new JSONObject().put("success", false).put("error_message", "Unknown token"));
        }
        return StandInServer.Reply.json(new JSONObject().put("success", true).put("url", StandInServer.BASE_URL + "badges/" + user.name + "/"));
    }
}
