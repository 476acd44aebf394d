/*
 * Sets the open blob's animation from the width and height attributes of an animation element, so
 * a blob element must already be open.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class AnimationListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public AnimationListener(Publication.ManifestReader p){
        parser = p;
    }
    @Override
    public void start(Attributes attributes) {
        parser.blob.animation = new PublicationStructure.Position(attributes.getValue("width"),attributes.getValue("height"));
    }
}
