/*
 * Holds a task built from its task-id and the open chapter while the element is open, then appends
 * it to that chapter's tasks when the element ends.
 */
package app.manifest;

import android.sax.ElementListener;

import org.xml.sax.Attributes;

public class TaskListener implements ElementListener {
    public final Publication.ManifestReader parser;

    public TaskListener(Publication.ManifestReader p){
        parser = p;
    }

    @Override
    public void start(Attributes attributes) {
        parser.task = new PublicationStructure.Task(attributes.getValue("task-id"),parser.chapter);
    }

    @Override
    public void end() {
        parser.chapter.tasks.add(parser.task);
        parser.task = null;
    }
}
