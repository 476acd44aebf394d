/*
 * Tests notes in the reader: the toolbar's add-note item, the sidebar's NoteEditorView, the note
 * icons on a page, and the chapter and global note lists, all checked against what the notes table
 * holds. The static helpers are also imported by other tests in the package. menu idles the main
 * looper around a toolbar action, slide advances the drawer animation, icons finds the container
 * of the current page, and row and text read RecyclerView rows after a layout pass. noteText
 * queries the database directly, so saves and deletions show even where the UI shows nothing.
 */
package app.reader.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.account.purchase.ReaderUtils;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** Notes in the reader: added on a page, shown on it and in the lists, opened, edited and deleted. */
public class NoteEditorViewTest extends AppTest {

    private ReaderActivity open() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    /**
     * Idles first so work already posted has run before the action, then idles again so the
     * action's own posted work runs before the caller checks.
     */
    static void menu(ReaderActivity reader, int item) {
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) reader.findViewById(R.id.reader_appbar)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the drawer to its end as the device's frames would. */
    static void slide(DrawerLayout drawer) {
        // Advances the main looper clock 20 ms at a time, 600 ms in all. computeScroll after each
        // step moves the drawer's scroller towards its end.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    static ViewGroup icons(ReaderActivity reader) {
        // Uses the pager's current position, so the icons belong to the page on screen. The
        // WebView's parent is the container that holds the icon holder.
        int position = reader.getPageFragment().pager.getCurrentItem();
        return (ViewGroup) reader.getPageFragment().adapter.webViewAt(position).getParent();
    }

    static View row(RecyclerView list, int position) {
        // Idles so that pending adapter updates and layout are done. A row that is not laid out
        // gives null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        // Null when the row is not laid out, so waitFor can poll this without a
        // NullPointerException.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The note column of the row, null for a note deleted while awaiting sync. */
    private static String noteText(long id) {
        // Try-with-resources closes the cursor on every return.
        try (Cursor rows = ReaderUtils.getNotesDatabase().rawQuery("SELECT note FROM notes WHERE _id = ?", new String[] {String.valueOf(id)})) {
            return rows.moveToFirst() ? rows.getString(0) : "(no row)";
        }
    }

    @Test
    public void addedNoteIsSavedAndShownOnThePageAndInTheLists() throws Exception {
        ReaderActivity reader = open();
        // Adding a note opens the drawer at its start edge. slide lets the opening finish before
        // the check.
        menu(reader, R.id.reader_menu_add_note);
        DrawerLayout drawer = reader.findViewById(R.id.reader_drawer_layout);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NoteEditorView editor = reader.sidebarView.noteEditor;
        assertTrue(editor.textField.isFocused());
        InputMethodManager keyboard = (InputMethodManager) reader.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The editor takes focus and raises the soft keyboard, so typing can begin at once.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        editor.textField.setText("Remember page one");
        editor.findViewById(R.id.reader_note_editor_btn_done).performClick();
        // Done saves the note and closes the editor, which clears the sidebar's noteEditor field.
        assertNull(reader.sidebarView.noteEditor);

        ViewGroup holder = icons(reader).findViewById(R.id.pagemarks_notes_holder);
        waitFor("the note icon", () -> holder.getChildCount() == 1);
        // Row 0 is chapter one. Its view button opens that chapter's contents, including the
        // chapter's note list.
        row(reader.chapterList, 0).findViewById(R.id.reader_chapter_list_view_button).performClick();
        RecyclerView chapterNotes = reader.chapterContentsView.noteList;
        waitFor("the chapter's note", () -> "Remember page one".equals(text(chapterNotes, 0, R.id.reader_note_list_note_item_text)));
        reader.onBackPressed();
        // Back returns to the chapter list, where row 2 is the footer after the two chapters.
        ViewGroup footer = (ViewGroup) row(reader.chapterList, 2);
        footer.findViewById(R.id.reader_chapter_list_footer_notes_item).performClick();
        RecyclerView all = reader.findViewById(R.id.reader_global_note_list_recyclerview);
        // The global list puts a chapter header row before that chapter's notes, so the note
        // itself is row 1.
        assertEquals("Chapter one", text(all, 0, R.id.reader_global_list_chapter_item_text));
        assertEquals("Remember page one", text(all, 1, R.id.reader_note_list_note_item_text));
    }

    @Test
    public void noteOpenedFromTheListGoesToItsPageIsEditedAndDeletedAndAnEmptyNewNoteIsDropped() throws Exception {
        ContentValues values = new ContentValues();
        values.put("publication_code", "testpub");
        values.put("page_id", "ch1/page3.html");
        values.put("note", "Look again");
        // Inserted before the reader opens, so it must come from storage.
        long id = ReaderUtils.insertNote(values);
        ReaderActivity reader = open();
        DrawerLayout drawer = reader.findViewById(R.id.reader_drawer_layout);
        ViewGroup footer = (ViewGroup) row(reader.chapterList, 2);
        footer.findViewById(R.id.reader_chapter_list_footer_notes_item).performClick();
        RecyclerView all = reader.findViewById(R.id.reader_global_note_list_recyclerview);
        waitFor("the note in the list", () -> "Look again".equals(text(all, 1, R.id.reader_note_list_note_item_text)));
        assertEquals("Chapter one", text(all, 0, R.id.reader_global_list_chapter_item_text));
        row(all, 1).performClick();
        assertEquals("ch1/page3.html", reader.getCurrentPage().pageId);
        // Opening the note moves the pager to its page, ch1/page3.html at index 2, and opens the
        // editor on it.
        assertEquals(2, reader.getPageFragment().pager.getCurrentItem());
        NoteEditorView editor = reader.sidebarView.noteEditor;
        assertEquals("Look again", editor.textField.getText().toString());
        editor.textField.setText("Look again tomorrow");
        editor.findViewById(R.id.reader_note_editor_btn_done).performClick();
        waitFor("the edited note", () -> "Look again tomorrow".equals(text(all, 1, R.id.reader_note_list_note_item_text)));

        row(all, 1).performClick();
        reader.sidebarView.noteEditor.findViewById(R.id.reader_note_editor_btn_delete).performClick();
        ViewGroup holder = icons(reader).findViewById(R.id.pagemarks_notes_holder);
        // A count of zero means the chapter header went too once its only note was deleted. The
        // icon leaves the page as well.
        waitFor("the note gone", () -> all.getAdapter().getItemCount() == 0 && holder.getChildCount() == 0);

        menu(reader, R.id.reader_menu_add_note);
        slide(drawer);
        // Starting a new note already has a row id before any text is typed.
        long empty = reader.sidebarView.noteEditor.noteId;
        drawer.closeDrawers();
        slide(drawer);
        assertNull(reader.sidebarView.noteEditor);
        // Closing the drawer with the new note still empty removes its row entirely.
        waitFor("the empty note dropped", () -> "(no row)".equals(noteText(empty)));
        // The deleted note's row remains but its note column is null.
        assertNull(noteText(id));
    }

    @Test
    public void typedTextIsKeptOverRotationAndByBackAndABlankNoteIsDeleted() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        // The controller is kept so the activity can be recreated as on rotation.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        menu(controller.get(), R.id.reader_menu_add_note);
        long id = controller.get().sidebarView.noteEditor.noteId;
        controller.get().sidebarView.noteEditor.textField.setText("Draft");

        ReaderActivity reader = controller.recreate().get();
        // Typed text reaches the database when the old activity stops. The recreated reader
        // reopens the editor on the same id with that text.
        waitFor("the draft saved as the reader stopped", () -> "Draft".equals(noteText(id)));
        NoteEditorView editor = reader.sidebarView.noteEditor;
        assertEquals(id, editor.noteId);
        assertEquals("Draft", editor.textField.getText().toString());
        editor.textField.setText("Draft two");
        DrawerLayout drawer = reader.findViewById(R.id.reader_drawer_layout);
        reader.drawerController.openDrawer();
        slide(drawer);
        // Back with the drawer open closes the editor, saves its text and shows the chapter list
        // again.
        reader.onBackPressed();
        assertNull(reader.sidebarView.noteEditor);
        assertEquals(View.VISIBLE, reader.chapterList.getVisibility());
        waitFor("the note saved as back closed it", () -> "Draft two".equals(noteText(id)));

        menu(reader, R.id.reader_menu_add_note);
        long blank = reader.sidebarView.noteEditor.noteId;
        // Text made only of spaces counts as blank, so Done deletes the row instead of saving it.
        reader.sidebarView.noteEditor.textField.setText("   ");
        reader.sidebarView.noteEditor.findViewById(R.id.reader_note_editor_btn_done).performClick();
        waitFor("the blank note deleted", () -> "(no row)".equals(noteText(blank)));
        // Deleting the blank note leaves the other note untouched.
        assertEquals("Draft two", noteText(id));
    }
}
