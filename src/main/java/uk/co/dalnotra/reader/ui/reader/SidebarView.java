/*
 * Switches the reader sidebar between the chapter list, which is the base view, and one overlay at
 * a time: chapter contents, global notes, global pagemarks, or a note editor built on demand by a
 * factory. The `state` field records what is visible. `history` records the panel that was showing
 * under the note editor, so closing the editor can return to it. Any show method needs
 * `onFinishInflate` to have looked up the child views first, and `showNoteEditor` also needs the
 * factory to be set. `saveState` and `restoreState` carry the state through a Bundle, and the
 * editor's `saving` flag keeps `onNoteCreated` and `onNoteDeleted` from both being sent for one
 * editor.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.manifest.PublicationStructure;
import app.reader.ui.RotateVisibility;
import app.reader.navigation.DrawerController;
import app.reader.navigation.NoteEditorView;
import app.reader.navigation.ReaderEvent;
import app.account.purchase.ReaderUtils;

import uk.velteza.wps.R;

public class SidebarView extends FrameLayout
        implements DrawerController.DrawerClosedListener,
        ChapterContentsView.OnFinishListener, GlobalNoteListView.OnFinishListener,
        GlobalPagemarkListView.OnFinishListener {

    private enum ViewState {
        SHOWING_CHAPTER_LIST,
        SHOWING_CHAPTER_CONTENTS,
        SHOWING_NOTE_EDITOR,
        SHOWING_GLOBAL_NOTES,
        SHOWING_GLOBAL_PAGEMARKS
    }
    /**
     * The sidebar starts on the chapter list, and `isShowingPanel` reports true for every other
     * state.
     */
    public ViewState state = ViewState.SHOWING_CHAPTER_LIST;
    /**
     * Only `showNoteEditor` sets this, and only when it comes from a non-editor state.
     * `showChapterList` and `showPanel` clear it.
     */
    public ViewState history; // tracks the state before showing note editor, nullable

    // Note editor view is only instantiated and attached when showing.
    public NoteEditorView noteEditor;

    // These views always created and attached, reused when panel is toggled close/open.
    public ChapterListView chapterList;
    public ChapterContentsView chapterContents;
    public View headedView;
    public GlobalNoteListView globalNotes;
    public GlobalPagemarkListView globalPagemarks;

    // Factory for the note editor view.
    public interface NoteEditorViewFactory {
        NoteEditorView createNoteEditor(NoteEditorView.NoteData note);
    }

    /**
     * `showNoteEditor` calls this without a null check, so it must be set before any note editor
     * is opened, including one opened by `restoreState`.
     */
    public NoteEditorViewFactory noteEditorFactory;


    public void setNoteEditorViewFactory(NoteEditorViewFactory factory)
    {
        this.noteEditorFactory = factory;
    }

    public SidebarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override
    public void onChapterContentsFinished()
    {
        showChapterList();
    }



    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Attaching to this view makes the layout's children direct descendants, which the
        // `findViewById` lookups below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.reader_sidebar_view, this, true);

        headedView = findViewById(R.id.reader_sidebar_headed_view);

        chapterContents = findViewById(R.id.reader_chapter_contents_view);
        
        // Each overlay's finish callback comes back here and returns the sidebar to the chapter
        // list.
        chapterContents.setOnFinishListener(this);

        globalNotes = findViewById(R.id.reader_global_notes_view);
        globalNotes.setOnFinishListener(this);
        
        globalPagemarks = findViewById(R.id.reader_global_pagemarks_view);

        globalPagemarks.setOnFinishListener(this);

        chapterList = findViewById(R.id.reader_chapter_list_view);
    }



    /**
     * Replays the saved state through the normal show methods, so it only takes effect while this
     * view is still on the chapter list. A missing bundle, a missing key or a saved chapter-list
     * state leaves the view unchanged.
     */
    public void restoreState(Bundle savedState)
    {
        if (savedState == null) {
            return;
        }
        ViewState previousState = (ViewState) savedState.getSerializable("sidebar_state");

        if (previousState == null) {
            return;
        }
        else if (previousState == ViewState.SHOWING_CHAPTER_CONTENTS) {
            showChapterContents();
        }

        else if (previousState == ViewState.SHOWING_NOTE_EDITOR) {
            // The editor is rebuilt from its id and modified flag only, because `saveState` stores
            // no note text.
            long noteId = savedState.getLong("note_editor_note_id");
            boolean modified = savedState.getBoolean("note_editor_text_changed");
            NoteEditorView.NoteData tempData = new NoteEditorView.NoteData(noteId, null, modified);
            showNoteEditor(tempData);
            // This must come after `showNoteEditor`, which sets `history` to the current state
            // (the chapter list). Reading it here overwrites that value with the saved one.
            history = (ViewState) savedState.getSerializable("sidebar_history");
        }

        else if (previousState == ViewState.SHOWING_GLOBAL_NOTES) {
            showGlobalNotes();
        }

        else if (previousState == ViewState.SHOWING_GLOBAL_PAGEMARKS) {
            showGlobalPagemarks();
        }
    }

    @Override
    public void onGlobalNoteListFinished()
    {
        showChapterList();
    }

    @Override
    public void onGlobalPagemarkListFinished()
    {
        showChapterList();
    }

    /**
     * Pair this call with `attachTextWatcher`, so that the editor is registered on its own text
     * field at most once.
     */
    public void detachTextWatcher()
    {
        if (noteEditor != null) {
            noteEditor.textField.removeTextChangedListener(noteEditor);
        }
    }

    public void attachTextWatcher()
    {
        if (noteEditor != null) {
            noteEditor.textField.addTextChangedListener(noteEditor);
        }
    }

    /**
     * Reports the current text without setting `saving`, so it can be called repeatedly while the
     * editor stays open.
     */
    public void saveNote()
    {
        // A finished editor has already reported its note through onNoteCreated or onNoteDeleted, so
        // saving again is skipped.
        if (noteEditor != null && !noteEditor.saving) {
            noteEditor.listener.onNoteUpdated(noteEditor.noteId, noteEditor.getText(), noteEditor.modified);
        }
    }

    /**
     * Hides the keyboard, reports the note once, then detaches and drops the editor. It does not
     * change `state`, so each caller updates that itself.
     */
    public final void removeNoteEditor()
    {
        if (noteEditor != null) {
            ReaderUtils.hideKeyboard(noteEditor.textField);
            NoteEditorView editor = this.noteEditor;
            // saving guards against reporting the same note twice, for example after
            // onDrawerClosed already deleted it.
            if (!editor.saving) {
                editor.saving = true;
                editor.listener.onNoteCreated(editor.noteId, editor.getText(), editor.modified);
            }
            removeView(noteEditor);
            noteEditor = null;
        }
    }
    // When the drawer closes the keyboard should hide.
    // An open note editor with empty text finishes and its note is deleted.
    @Override
    public void onDrawerClosed()
    {
        // The keyboard is hidden for the whole sidebar, whichever view has focus.
        ReaderUtils.hideKeyboard(this);
        // Only an empty, unfinished note is deleted; a note with text stays open and is reported
        // later through onNoteCreated.
        if (noteEditor != null && !noteEditor.saving && noteEditor.getText().isEmpty()) {
            noteEditor.saving = true;
            noteEditor.listener.onNoteDeleted(noteEditor.noteId);
        }
    }

    /**
     * The event is not used; only the page's chapter is selected in the list.
     */
    public void onNoteEvent(PublicationStructure.Page page, ReaderEvent event)
    {
        chapterList.selectChapter(page);
    }

    public boolean isShowingPanel()
    {
        return state != ViewState.SHOWING_CHAPTER_LIST;
    }

    /**
     * `history` is read before `showChapterList` clears it. For example, an editor opened from
     * global notes has history SHOWING_GLOBAL_NOTES, so closing it shows the chapter list and then
     * slides global notes back in.
     */
    public void closeNoteEditor()
    {
        boolean wasShowingNote = (state == ViewState.SHOWING_NOTE_EDITOR);
        ViewState previousState = history;
        showChapterList();
        // Return to the panel that was shown before the note editor.
        if (wasShowingNote && previousState != ViewState.SHOWING_CHAPTER_LIST) {
            showPanel(previousState);
        }
    }

    /**
     * Returns true when the press was consumed: the editor goes back to its earlier panel, and any
     * other overlay goes to the chapter list. On the chapter list it returns false, so the caller
     * handles the press.
     */
    public boolean handleBackPress()
    {
        if (state == ViewState.SHOWING_NOTE_EDITOR) {
            closeNoteEditor();
            return true;
        } else if (state != ViewState.SHOWING_CHAPTER_LIST) {
            showChapterList();
            return true;
        }
        return false;
    }

    public final void showChapterList()
    {
        if (state == ViewState.SHOWING_CHAPTER_LIST) {
            return;
        }
        View view = getViewForState(state);

        // `beginDelayedTransition` has to run before the visibility changes below so that the fade
        // animates them. Before API 21 the switch happens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition fadeOut = new Fade();
            fadeOut.addTarget(view);
            TransitionManager.beginDelayedTransition(this, fadeOut);
        }
        if (state == ViewState.SHOWING_NOTE_EDITOR) {
            // The note editor is removed, not hidden, so its note is reported and a new editor is
            // built the next time.
            removeNoteEditor();
        } else {
            view.setVisibility(GONE);
        }
        headedView.setVisibility(VISIBLE);
        chapterList.setVisibility(VISIBLE);

        history = null;
        state = ViewState.SHOWING_CHAPTER_LIST;
    }

    /**
     * Returns null for the chapter list, and also for the editor state when no editor is attached.
     */
    public final View getViewForState(ViewState state)
    {
        if (state == ViewState.SHOWING_NOTE_EDITOR) {
            return noteEditor;
        } else if (state == ViewState.SHOWING_CHAPTER_CONTENTS) {
            return chapterContents;
        } else if (state == ViewState.SHOWING_GLOBAL_NOTES) {
            return globalNotes;
        } else if (state == ViewState.SHOWING_GLOBAL_PAGEMARKS) {
            return globalPagemarks;
        }
        return null;
    }

    /**
     * Opens one of the three list overlays. The note editor is refused here because it must go
     * through `showNoteEditor`, which builds the view.
     */
    public final void showPanel(ViewState newState)
    {
        // Panels are only shown on top of the chapter list.
        if (state != ViewState.SHOWING_CHAPTER_LIST) {
            return;
        }
        if (newState == ViewState.SHOWING_NOTE_EDITOR
                || newState == ViewState.SHOWING_CHAPTER_LIST) {
            return;
        }
        View viewToShow = getViewForState(newState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The view only animates while it is on screen; otherwise the views switch at once.
            if (isShown()) {
                Slide slide = new Slide(Gravity.RIGHT);
                slide.addTarget(viewToShow);

                Transition rotate = new RotateVisibility();
                rotate.addTarget(chapterList);

                TransitionSet set = new TransitionSet();
                set.addTransition(slide).addTransition(rotate);
                TransitionManager.beginDelayedTransition(this, set);
            }
        }
        viewToShow.setVisibility(VISIBLE);
        headedView.setVisibility(VISIBLE);
        chapterList.setVisibility(GONE);

        // A panel opened directly has no editor underneath, so any stale history is cleared.
        history = null;
        state = newState;
    }
    
    public void showChapterContents()
    {
        showPanel(ViewState.SHOWING_CHAPTER_CONTENTS);
    }

    public void showGlobalNotes()
    {
        showPanel(ViewState.SHOWING_GLOBAL_NOTES);
    }

    public void showGlobalPagemarks()
    {
        showPanel(ViewState.SHOWING_GLOBAL_PAGEMARKS);
    }

    public void showNoteEditor(NoteEditorView.NoteData note)
    {
        // No need to re open editor if it is already showing it.
        if (state == ViewState.SHOWING_NOTE_EDITOR && note.id == noteEditor.noteId()) {
            return;
        }
        // The new editor is created before the transition so that it can be a transition target.
        NoteEditorView temporaryEditor = noteEditorFactory.createNoteEditor(note);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isShown()) {
                // Depending on whether a note is showing or not we want different animations.
                Transition transition;
                // Switching from one note to another cross-fades the two editors. Coming from any
                // other view, the new editor slides in from the right while the header rotates
                // out.
                if (state == ViewState.SHOWING_NOTE_EDITOR) {
                    transition = new Fade();
                    transition.addTarget(noteEditor);
                    transition.addTarget(temporaryEditor);
                } else {
                    Slide slide = new Slide(Gravity.RIGHT);
                    Transition rotate = new RotateVisibility();
                    slide.addTarget(temporaryEditor);
                    rotate.addTarget(headedView);

                    TransitionSet set = new TransitionSet();
                    transition = set.addTransition(slide).addTransition(rotate);
                }
                TransitionManager.beginDelayedTransition(this, transition);
            }
        }
        if (state == ViewState.SHOWING_CHAPTER_LIST) {
            chapterList.setVisibility(GONE);
        } else if (state == ViewState.SHOWING_NOTE_EDITOR) {
            // The old editor reports its note and is detached, so the check below attaches the new
            // one.
            removeNoteEditor();
        } else {
            View oldView = getViewForState(state);
            oldView.setVisibility(GONE);
        }
        // The note editor fills the whole sidebar, so the header is hidden while it is open.
        headedView.setVisibility(GONE);
        
        if (noteEditor == null) {
            noteEditor = temporaryEditor;
            addView(noteEditor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // When one editor replaces another, the panel recorded for the first editor is kept.
        // Closing the second one then still returns to the original panel.
        if (state != ViewState.SHOWING_NOTE_EDITOR) {
            // No need to save view state if already showing.
            history = state;
        }
        state = ViewState.SHOWING_NOTE_EDITOR;
    }



    /**
     * `history` is written even when it is null. The note id and modified flag are stored only for
     * the editor state, where `noteEditor` is attached.
     */
    public void saveState(Bundle outState)
    {
        outState.putSerializable("sidebar_state", state);
        outState.putSerializable("sidebar_history", history);

        if (state == ViewState.SHOWING_NOTE_EDITOR) {
            outState.putLong("note_editor_note_id", noteEditor.noteId);
            outState.putBoolean("note_editor_text_changed", noteEditor.modified);
        }
    }

}
