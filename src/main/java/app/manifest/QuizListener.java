package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class QuizListener implements StartElementListener {
    public final Publication.ManifestReader parser;

    public QuizListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        // Replaces any options from an earlier quiz child of the same blob.
        parser.blob.options = new PublicationStructure.Options(attributes.getValue("id"),attributes.getValue("is-assessment"),attributes.getValue("is-tracked"),attributes.getValue("is-main"));

        // When allowSkip is set, the chapter's startId becomes this quiz label.
        if(parser.blob.options.allowSkip){
            parser.chapter.startId = parser.blob.options.label;
        }

        // When hidden is set, the quiz label is stored as the publication language.
        if(parser.blob.options.hidden){
            Publication.setLanguage(parser.publication, parser.blob.options.label);
        }
    }
}
