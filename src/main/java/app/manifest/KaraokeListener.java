/*
 * Builds the open blob's karaoke config from its audio, subtitle, image-directory and text-size
 * attributes; validation then requires a karaoke layout and runs the config's own validate.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class KaraokeListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public KaraokeListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.blob.blobConfig = new PublicationStructure.BlobConfig(attributes.getValue("audio-path"), attributes.getValue("subtitle-path"), attributes.getValue("image-dir"), attributes.getValue("text-size"));
    }
}
