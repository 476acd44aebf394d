/*
 * Collects each feature element's code attribute into the publication's code set, so a repeated
 * code is stored only once.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class FeatureListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public FeatureListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        Publication.codesOf(parser.publication).add(attributes.getValue("code"));
    }
}
