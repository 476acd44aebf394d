/*
 * Opens a blob from its id, filename, layout, layout-variant and task-id attributes so
 * child-element listeners can fill it in, then attaches it to the open chapter when the element
 * ends.
 */
package app.manifest;

import android.sax.ElementListener;

import org.xml.sax.Attributes;

public class BlobListener implements ElementListener {
    public final Publication.ManifestReader parser;
    public BlobListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.blob = new PublicationStructure.Content(attributes.getValue("id"),attributes.getValue("filename"),attributes.getValue("layout"),attributes.getValue("layout-variant"), attributes.getValue("task-id"));
    }

    @Override
    public void end() {
        parser.chapter.addContent(parser.blob);
        parser.blob = null;
    }
}
