/*
 * Copies the root module element's attributes into the publication being parsed; the root's start
 * fires before any child element, so this metadata is set before chapters are built.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class ModuleListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public ModuleListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.publication.publicationCode = attributes.getValue("publication-code");
        String v = attributes.getValue("version");
        // A missing version becomes -3 and a non-numeric one becomes -4; both are below 1, so the
        // checks after parsing reject the manifest.
        if (v == null) {
            parser.publication.version = -3;
        } else {
            try {
                parser.publication.version = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                parser.publication.version = -4;
            }
        }
        parser.publication.title = attributes.getValue("title");
        parser.publication.subtitle = attributes.getValue("subtitle");
        parser.publication.description = attributes.getValue("description");
        parser.publication.revisionInfo =  attributes.getValue("revision-info");
        // Only the exact value "task" selects task-level progress, and any other value selects
        // page level; likewise only "chapter" omits the contents. Both attributes must be present,
        // because equals is called on the returned value.
        parser.publication.progressGranularity = attributes.getValue("progress-granularity").equals("task") ? Publication.PROGRESS_TASK_LEVEL : Publication.PROGRESS_PAGE_LEVEL;
        parser.publication.contentsGranularity = attributes.getValue("contents-granularity").equals("chapter") ? Publication.CONTENTS_OMITTED : Publication.CONTENTS_FULL;
        attributes.getValue("lang");

        String configStr = attributes.getValue("custom-data");
        if (configStr != null) {
            try {
                // parsed only to report malformed data; the result is not kept
                new JSONObject(configStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Prompts stay on unless the attribute is exactly "false", so a missing attribute means
        // true.
        parser.publication.showKeyboardPrompts = !("false".equals(attributes.getValue("show-keyboard-prompts")));
        new StringBuilder("show-keyboard-prompts: ").append(attributes.getValue("show-keyboard-prompts")).append(" : ").append(parser.publication.showKeyboardPrompts).toString();
    }
}
