/*
 * Adds a page to the open chunk, passing the open chapter's directory along with the page's id,
 * title and filename; the page element sits under a chunk, which sits under a chapter.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class PageListener implements StartElementListener {
    public final Publication.ManifestReader parser;

    public PageListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        String pageId = attributes.getValue("id");
        String pageTitle = attributes.getValue("title");
        String fileName = attributes.getValue("filename");

        parser.chunk.addPage(pageId, pageTitle, parser.chapter.path, fileName);
    }
}
