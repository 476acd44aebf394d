/*
 * Opens ReaderActivity on the "testpub" book that Books.install puts in storage: directly by an
 * intent extra, from the library list, through a READ link that LoginActivity handles, and for a
 * book whose manifest cannot be parsed. Tests read the reader's state from its parts: the page
 * fragment's ViewPager and the URL each BearWebView last loaded, the sidebar's chapter
 * RecyclerView, whose row at position 2 holds the footer items, and the chapter contents view.
 * follow() turns an intent recorded by Robolectric into a set-up reader, so a test can pass from
 * one screen to the next. The row and page helpers must run after setup, since they read views the
 * activity built.
 */
package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.manifest.PublicationStructure;
import app.reader.ui.BearWebViewClient;
import app.storage.BookStorage;
import server.StandInServer;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.velteza.wps.R;

/** The reader as a signed-in pupil with the test publication downloaded opens and moves through it. */
public class ReaderActivityTest extends AppTest {

    private ActivityController<ReaderActivity> reader(String code) {
        // The book to open travels only in the "fs_publication_code" extra.
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", code);
        // setup() runs create through resume, so the page fragment and chapter list exist when the
        // controller is returned.
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    private ActivityController<ReaderActivity> open() throws Exception {
        // Sign-in and installation come before the reader is built, so it is created with both in
        // place.
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        return reader("testpub");
    }

    /** The reader the activity started, as the system would start it. */
    private static ActivityController<ReaderActivity> follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here if the activity started anything but a reader; if nothing was started, the
        // intent is null and the test fails with NullPointerException.
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is used unchanged, so its extras reach the new reader exactly as
        // they were sent.
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    /** The file the web view of the current page was given, as the reader opens (before any page event). */
    private static String shownFile(ReaderActivity reader) {
        // Looks up the web view at the pager's current position in the fragment's adapter.
        BearWebView page = reader.getPageFragment().adapter.webViewAt(reader.getPageFragment().pager.getCurrentItem());
        String url = shadowOf(page).getLastLoadedUrl();
        // "/uk.velteza.wps/" is 16 characters long, so everything after it is kept: a URL ending
        // in /uk.velteza.wps/testpub/ch1/page1.html gives testpub/ch1/page1.html.
        return url.substring(url.indexOf("/uk.velteza.wps/") + 16);
    }

    private static View row(RecyclerView list, int position) {
        // Idling runs pending layout first; a RecyclerView has a holder only for a laid-out
        // position, and findViewHolderForAdapterPosition returns null otherwise, which would throw
        // on itemView.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View footer(ReaderActivity reader, int item) {
        // The footer items are looked up inside the chapter list's row at position 2, after the
        // two chapter rows.
        return row(reader.chapterList, 2).findViewById(item);
    }

    @Test
    public void opensFromTheLibraryAtTheFirstPageThenAtThePageReadLast() throws Exception {
        StandInServer.User user = signIn("pupil", "secret");
        Books.offer(server, user, "testpub");
        Books.install(app, "testpub");
        PublicationListActivity library = Robolectric.buildActivity(PublicationListActivity.class).setup().get();
        // The library fills its list later, so the click waits until exactly one row, the offered
        // book, is listed.
        waitFor("the library row", () -> library.listView.getAdapter().getCount() == 1);
        shadowOf(library.listView).performItemClick(0);
        ActivityController<ReaderActivity> first = follow(library);
        assertEquals("testpub/ch1/page1.html", shownFile(first.get()));
        assertEquals("Test publication Hand-made", first.get().getSupportActionBar().getTitle().toString());

        // Moving to item 2, the third page, and then destroying the reader must keep that place,
        // so a second open from the same row lands on page3.
        first.get().getPageFragment().pager.setCurrentItem(2);
        first.pause().stop().destroy();
        shadowOf(library.listView).performItemClick(0);
        // The library's shadow is asked again; the first intent was already removed by follow, so
        // this is the second reader's intent.
        assertEquals("testpub/ch1/page3.html", shownFile(follow(library).get()));
    }

    @Test
    public void readLinkOpensTheChapterItNames() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        // A READ action whose URI path names the publication and then the chapter.
        Intent link = new Intent("uk.velteza.READ", Uri.parse("velteza:/testpub/ch2"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        ReaderActivity reader = follow(login).get();
        assertEquals("testpub/ch2/page1.html", shownFile(reader));
        // Chapter two begins at pager item 3, after chapter one's three pages at items 0 to 2.
        assertEquals(3, reader.getPageFragment().pager.getCurrentItem());
        assertEquals("Test publication Hand-made", reader.getSupportActionBar().getTitle().toString());
        // The login screen hands over to the reader and finishes.
        assertTrue(login.isFinishing());

        // An unknown chapter falls back to the first page.
        login = Robolectric.buildActivity(LoginActivity.class, link.setData(Uri.parse("velteza:/testpub/ch9"))).setup().get();
        assertEquals("testpub/ch1/page1.html", shownFile(follow(login).get()));
    }

    @Test
    public void swipingHighlightsTheChapterAndBackGoesThroughTheHistoryAlsoAfterRotation() throws Exception {
        // Both moves below go into the reader's back history: item 0 to 1, then 1 to 3.
        ActivityController<ReaderActivity> controller = open();
        ReaderActivity reader = controller.get();
        ViewPager pager = reader.getPageFragment().pager;
        assertTrue(row(reader.chapterList, 0).isActivated());
        pager.setCurrentItem(1);
        pager.setCurrentItem(3);
        assertEquals("ch2/page1.html", reader.getCurrentPage().pageId);
        assertTrue(row(reader.chapterList, 1).isActivated());
        assertFalse(row(reader.chapterList, 0).isActivated());

        // recreate() rebuilds the activity as a rotation would; the pager position and the history
        // must survive it.
        reader = controller.recreate().get();
        assertEquals(3, reader.getPageFragment().pager.getCurrentItem());
        // Back steps through the history in reverse: item 3 to item 1 (ch1/page2), then to item 0
        // (ch1/page1); item 2 was never shown, so it is skipped.
        reader.onBackPressed();
        assertEquals("ch1/page2.html", reader.getCurrentPage().pageId);
        assertEquals(1, reader.getPageFragment().pager.getCurrentItem());
        reader.onBackPressed();
        assertEquals("ch1/page1.html", reader.getCurrentPage().pageId);
        assertTrue(row(reader.chapterList, 0).isActivated());
        // With the history empty, back leaves the reader.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void sidebarOpensAChapterAndAChunkFromItsContents() throws Exception {
        ReaderActivity reader = open().get();
        PublicationStructure ch1 = reader.getSettings().getChapters().get(0);
        // Saves progress on the first task of chapter one and a quiz score of 3 out of 4, so the
        // contents view has figures to show.
        ProgressTable.saveProgress(reader, ch1, ch1.tasks.get(0), true, false);
        PerformanceTable.saveScore(reader, "ch1-quiz", 3, 4);

        // Clicking the chapter two row opens its first page, pager item 3.
        row(reader.chapterList, 1).performClick();
        assertEquals(3, reader.getPageFragment().pager.getCurrentItem());

        // The chapter row's view button opens the contents panel for chapter one instead of its
        // pages.
        row(reader.chapterList, 0).findViewById(R.id.reader_chapter_list_view_button).performClick();
        ChapterContentsView contents = reader.chapterContentsView;
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertEquals("Chapter one", contents.chapterTitle.getText().toString());
        // The figures appear only once loaded, so the test waits until both numbers are visible.
        waitFor("progress and performance", () -> contents.progressNumber.getVisibility() == View.VISIBLE
                && contents.performanceNumber.getVisibility() == View.VISIBLE);
        // One of chapter one's three tasks done shows as 33 with a bar at 1 of 3; the score 3 of 4
        // shows as 75 with a bar at 3.
        assertEquals("33", contents.progressNumber.getText().toString());
        assertEquals(1, contents.chunkProgressBar.getProgress());
        assertEquals(3, contents.chunkProgressBar.getMax());
        assertEquals("75", contents.performanceNumber.getText().toString());
        assertEquals(3, contents.performanceBar.getProgress());
        View done = row(reader.chapterList, 0).findViewById(R.id.reader_chapter_list_view_completion_indicator);
        // With tasks still undone, the completion indicator keeps the incomplete colour.
        assertEquals(app.getColor(R.color.chapter_completion_indicator_incomplete), ((ColorDrawable) done.getBackground()).getColor());
        // The second chunk row, titled More, opens pager item 2, which is chapter one's third
        // page.
        View more = row(contents.chunkList, 1);
        assertEquals("More", ((TextView) more.findViewById(R.id.reader_chapter_contents_chunk_item_text)).getText().toString());
        more.performClick();
        assertEquals(2, reader.getPageFragment().pager.getCurrentItem());
        assertEquals("ch1/page3.html", reader.getCurrentPage().pageId);
    }

    @Test
    public void settingsChangeTheTextSizeAndKeepIt() throws Exception {
        ReaderActivity reader = open().get();
        footer(reader, R.id.reader_chapter_list_footer_settings_item).performClick();
        // Runs the pending fragment transaction now, so the settings dialog can be found by its
        // tag on the next line.
        reader.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("settings")).getDialog();
        SeekBar bar = dialog.findViewById(R.id.grade_chooser_bar);
        // One right-key press moves the grade bar up one step; the positive button then applies
        // it.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the applied setting reaches the loaded pages.
        shadowOf(Looper.getMainLooper()).idle();

        BearWebView page = reader.getPageFragment().adapter.webViewAt(0);
        // The open page swaps the stylesheet of its grizzly-grade element through a javascript:
        // URL rather than reloading; one step up gives grade_offset1.css.
        assertEquals("javascript:document.getElementById('grizzly-grade').setAttribute('href', '../assets/grade_offset1.css')",
                shadowOf(page).getLastLoadedUrl());
        // A page loaded later asks for its default stylesheet and gets the chosen grade's.
        BearWebViewClient client = (BearWebViewClient) shadowOf(page).getWebViewClient();
        // Asking the client for gradeCssUrl must return the bytes of the offset-1 stylesheet in
        // the book's assets, compared as UTF-8 text.
        byte[] css = client.shouldInterceptRequest(page, client.gradeCssUrl).getData().readAllBytes();
        assertEquals(Files.readString(new File(Books.ROOT, "testpub/assets/grade_offset1.css").toPath()),
                new String(css, StandardCharsets.UTF_8));
    }

    @Test
    public void footerOpensHelpTheBooksMenuBlobAndTheLibrary() throws Exception {
        ReaderActivity reader = open().get();
        footer(reader, R.id.reader_chapter_list_footer_help_item).performClick();
        Intent help = shadowOf(reader).getNextStartedActivity();
        // The help intent is built into a real help screen to check that it loads the bundled
        // reader help page.
        HelpReaderActivity helpScreen = Robolectric.buildActivity(HelpReaderActivity.class, help).setup().get();
        assertEquals("file:///android_asset/html/help_reader.html", shadowOf(helpScreen.helpWebView).getLastLoadedUrl());

        ViewGroup items = (ViewGroup) row(reader.chapterList, 2);
        // The About item is found by place: it is the footer child just before the My library
        // item.
        View about = items.getChildAt(items.indexOfChild(footer(reader, R.id.reader_chapter_list_footer_my_library_item)) - 1);
        assertEquals("About", ((TextView) about.findViewById(R.id.reader_chapter_list_footer_item_text)).getText().toString());
        about.performClick();
        Intent blob = shadowOf(reader).getNextStartedActivity();
        assertEquals("uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity", blob.getComponent().getClassName());
        // The About item opens the blob screen with the blob id "about".
        assertEquals("about", blob.getStringExtra("blob_id"));

        footer(reader, R.id.reader_chapter_list_footer_my_library_item).performClick();
        // My library leaves the reader by finishing it.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void invalidPublicationOpensTheErrorBook() throws Exception {
        signIn("pupil", "secret");
        File book = new File(BookStorage.getStorageDir(app), "badpub");
        book.mkdirs();
        // The manifest's root tag is never closed, so parsing it fails.
        Files.writeString(new File(book, "manifest.xml").toPath(), "<module publication-code=\"badpub\"");
        ReaderActivity reader = reader("badpub").get();
        // Such a book still opens: the reader shows an error book with title "[error]", its error
        // page, and a first chapter row naming the cause.
        assertEquals("[error]", reader.getSupportActionBar().getTitle().toString());
        assertEquals("badpub/error/error.html", shownFile(reader));
        assertEquals("[error: ill-formed manifest]",
                ((TextView) row(reader.chapterList, 0).findViewById(R.id.reader_chapter_list_view_title_text)).getText().toString());

        // A READ link to it leads to the library instead.
        Intent link = new Intent("uk.velteza.READ", Uri.parse("velteza:/badpub"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        LoginActivity splash = login;
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line still returns it.
        waitFor("the library", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(PublicationListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
