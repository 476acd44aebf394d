/*
 * Adds a key for each stored-text element to the list created when the enclosing stored-texts
 * element started; synced is true only for the exact text "true". When a historic-polar-key is
 * given, it is mapped to the key.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class StoredTextListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public StoredTextListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        Publication.keysOf(parser.publication).add(new Publication.Key(attributes.getValue("key"), "true".equals(attributes.getValue("synced")), attributes.getValue("historic-polar-key")));

        if (attributes.getValue("historic-polar-key") != null) {
            Publication.historicKeysOf(parser.publication).put(attributes.getValue("historic-polar-key"), attributes.getValue("key"));
        }
    }
}
