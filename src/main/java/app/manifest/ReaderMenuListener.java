/*
 * Sets the open blob's reader menu and, when the menu is enabled, lists the blob in the
 * publication's blobs; the same blob object is attached to its chapter later, when the blob
 * element ends.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class ReaderMenuListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public ReaderMenuListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.blob.menu = new PublicationStructure.Menu(attributes.getValue("text"),attributes.getValue("overflow-icon"),attributes.getValue("platform"));

        if(parser.blob.menu.enabled){
            parser.publication.blobs.add(parser.blob);
        }
    }
}
