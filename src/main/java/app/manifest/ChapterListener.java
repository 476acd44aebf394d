/*
 * Builds a chapter when its element starts, numbering it by how many chapters are already indexed
 * (0 for the first). It registers the chapter in the publication's indexes only when the element
 * ends.
 */
package app.manifest;

import android.sax.ElementListener;

import org.xml.sax.Attributes;

public class ChapterListener implements ElementListener {
    public final Publication.ManifestReader parser;

    public ChapterListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.chapter = new PublicationStructure(Publication.chaptersOf(parser.publication).size(), attributes.getValue("id"), attributes.getValue("title"), attributes.getValue("directory"));
    }

    @Override
    public void end() {
        Publication.addChapterTo(parser.publication, parser.chapter);
        parser.chapter = null;
    }
}
