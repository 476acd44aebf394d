/*
 * Sets the open blob's image from the path and caption attributes; validation later rejects an
 * image whose path is null.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class ImageListener implements StartElementListener {
    public final Publication.ManifestReader parser;

    public ImageListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.blob.image = new PublicationStructure.Link(attributes.getValue("path"), attributes.getValue("caption"));
    }
}
