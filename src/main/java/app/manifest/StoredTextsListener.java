/*
 * Gives the publication a fresh key list and historic-key map when stored-texts starts; until then
 * both stay null, and a second stored-texts element would discard the first one's keys.
 */
package app.manifest;

import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class StoredTextsListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public StoredTextsListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        Publication.setKeys(parser.publication, new ArrayList<Publication.Key>());
        Publication.setHistoricKeys(parser.publication, new HashMap<String,String>());
    }
}
