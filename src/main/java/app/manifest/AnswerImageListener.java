/*
 * Stores the question-image and answer-image attributes as the open blob's answer image;
 * validation later rejects the blob if either one is missing.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class AnswerImageListener implements StartElementListener {

    public final Publication.ManifestReader parser;

    public AnswerImageListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.blob.answerImage = new PublicationStructure.Item(attributes.getValue("question-image"), attributes.getValue("answer-image"));
    }
}
