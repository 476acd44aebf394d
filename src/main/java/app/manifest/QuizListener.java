/*
 * Records the open blob's quiz options and uses the quiz flags to set the chapter's assessment
 * quiz and the publication's main quiz.
 */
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
        parser.blob.quiz = new PublicationStructure.Options(attributes.getValue("id"),attributes.getValue("is-assessment"),attributes.getValue("is-tracked"),attributes.getValue("is-main"));

        // If one chapter has several assessment quizzes, or the manifest has several main quizzes,
        // the last one parsed wins.
        if(parser.blob.quiz.isAssessment){
            parser.chapter.assessmentQuizId = parser.blob.quiz.id;
        }

        if(parser.blob.quiz.isMain){
            Publication.setMainQuizId(parser.publication, parser.blob.quiz.id);
        }
    }
}
