/*
 * Appends one statement per self-evaluation element, keyed from 1 upward: size()+1 is computed
 * before appending, so the first statement gets key 1 and the second key 2.
 */
package app.manifest;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class SelfEvaluationListener implements StartElementListener {
    public final Publication.ManifestReader parser;
    public SelfEvaluationListener(Publication.ManifestReader p){
        parser = p;
    }
    @Override
    public void start(Attributes attributes) {
        Publication.statementsOf(parser.publication).append(
                Publication.statementsOf(parser.publication).size() + 1,
                new Publication.Statement(
                        Publication.statementsOf(parser.publication).size() + 1,
                        attributes.getValue("statement"),
                        attributes.getValue("low-label"),
                        attributes.getValue("high-label")
                )
        );
    }
}
