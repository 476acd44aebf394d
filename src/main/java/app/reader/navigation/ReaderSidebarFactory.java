/*
 * Builds note editor views for the sidebar from note data, passing the stored reader activity both
 * as the first argument and as the third.
 */
package app.reader.navigation;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;

/**
 * Creates note editor views for the reader sidebar.
 */
public class ReaderSidebarFactory implements SidebarView.NoteEditorViewFactory {

  public final ReaderActivity activity;

  public ReaderSidebarFactory(ReaderActivity activity) {
    this.activity = activity;
  }

  @Override public NoteEditorView createNoteEditor(NoteEditorView.NoteData note) {
    return new NoteEditorView(activity, note, activity);
  }
}
