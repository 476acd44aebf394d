/*
 * Sets the open blob's video from its path attribute; validation requires a non-null path and a
 * blob layout of video.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class VideoListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public VideoListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.blob.video = new PublicationStructure.Title(attributes.getValue("path"));
    }
}
