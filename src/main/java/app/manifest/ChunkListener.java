/*
 * Adds a chunk to the open chapter and keeps it as the reader's current chunk for page listeners.
 * The chunk counter is never reset, so chunk numbers do not restart per chapter.
 */
package app.manifest;

import android.sax.ElementListener;

import org.xml.sax.Attributes;

public class ChunkListener implements ElementListener {

    public final Publication.ManifestReader parser;

    public ChunkListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.chunk = parser.chapter.addChapter(attributes.getValue("id"), attributes.getValue("title"), attributes.getValue("code"), parser.chunkCounter++);
    }

    @Override
    public void end() {
        parser.chunk = null;
    }
}
