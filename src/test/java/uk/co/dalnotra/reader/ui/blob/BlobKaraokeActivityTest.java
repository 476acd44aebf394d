/*
 * Plays the karaoke blob of the installed testpub against a song that every media source reports
 * as 4000 ms long. The main test checks the highlighted words, page turns, pausing when the audio
 * becomes noisy, the read-on dialog at the end and a link in the words. The other tests cover a
 * subtitle line ending in a brace, a song with no text, a page with a missing image and the song
 * ending while the pager is not on the last page. songText prepares the book and must run before
 * open, which neither signs in nor installs.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.account.purchase.ReaderUtils;
import app.blob.ui.model.KaraokePage;
import app.blob.ui.model.KaraokeTextView;
import app.blob.ui.model.ReadOnDialogFragment;
import app.data.sync.ProgressTable;
import app.storage.BookStorage;
import testing.AppTest;
import testing.Books;
import uk.velteza.wps.R;

/** The karaoke blob: the song plays with its words highlighted page by page, then the pupil reads on alone. */
public class BlobKaraokeActivityTest extends AppTest {

    /**
     * The resource id the play/pause button's current drawable was created from.
     */
    private static int icon(BlobKaraokeActivity blob) {
        return shadowOf(((ImageView) blob.findViewById(R.id.blob_btn_playpause)).getDrawable()).getCreatedFromResId();
    }

    private static Spanned text(BlobKaraokeActivity blob, int page) {
        // Each page holder's scroll view has the KaraokeTextView as its first child.
        return (Spanned) ((KaraokeTextView) blob.pageAdapter.holders.get(page).scrollView.getChildAt(0)).getText();
    }

    /** The text the given colour covers on a page, or "" when none. */
    private static String coloured(BlobKaraokeActivity blob, int page, int colour) {
        Spanned text = text(blob, page);
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Colours are compared as values, and the first span in that colour gives the result.
            if (span.getForegroundColor() == blob.getResources().getColor(colour)) {
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            }
        }
        return "";
    }

    /** The installed book's song text, which a test may change before the blob opens. */
    private File songText() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        // Every source lasts 4000 ms, so the song ends once more than 4 s of player time have
        // passed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Only returns the path; a test may edit or delete the file before open() reads it.
        return new File(BookStorage.getStorageDir(app), "testpub/ch1/media/song.ass");
    }

    private BlobKaraokeActivity open() {
        Intent intent = new Intent(app, BlobKaraokeActivity.class).putExtra("blob_id", "ch1-song").putExtra("fs_publication_code", "testpub");
        return Robolectric.buildActivity(BlobKaraokeActivity.class, intent).setup().get();
    }

    @Test
    public void songPlaysWithHighlightedWordsThenTheReaderReadsOn() throws Exception {
        songText();
        BlobKaraokeActivity blob = open();
        // The song text gives three pages.
        assertEquals(3, blob.pageInfos.size());
        assertEquals("Twinkle twinkle star", text(blob, 0).toString());
        assertEquals(R.drawable.icon_play, icon(blob));

        blob.findViewById(R.id.blob_btn_playpause).performClick();
        assertEquals(R.drawable.icon_pause, icon(blob));
        // At 700 ms the current-word colour covers "twinkle ". waitFor keeps running the looper in
        // real time because the highlight may follow background work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor("the first words", () -> coloured(blob, 0, R.color.karaoke_current).equals("twinkle "));
        assertEquals("Twinkle twinkle ", coloured(blob, 0, R.color.karaoke_done));
        // 700 + 1800 = 2500 ms, by which point the pager has turned to the second page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        waitFor("the second page", () -> blob.pager.getCurrentItem() == 1);
        waitFor("its first word", () -> coloured(blob, 1, R.color.karaoke_current).equals("How I "));

        // Unplugged headphones pause the song; play goes on from there.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(blob.karaokeFragment.isPlaying());
        assertEquals(R.drawable.icon_play, icon(blob));
        int paused = blob.karaokeFragment.getCurrentPosition();
        // About 2500 ms had played before the pause, so the position is already past 2000.
        assertTrue(paused > 2000);
        blob.findViewById(R.id.blob_btn_playpause).performClick();
        // Play continues from the paused position instead of starting over.
        assertTrue(blob.karaokeFragment.getCurrentPosition() >= paused);

        // At the end of the song the pupil reads the last page alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(2, blob.pager.getCurrentItem());
        assertTrue(((DialogFragment) blob.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
        assertTrue(blob.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ReadOnDialogFragment);
        assertEquals(View.GONE, blob.findViewById(R.id.blob_btn_playpause).getVisibility());
        assertTrue(ProgressTable.findProgress(blob.getSettings(), "ch1-task3").completed);

        // The link in the words opens its page in the reader.
        blob.pager.setCurrentItem(1);
        Spanned words = text(blob, 1);
        // Takes the first link span on the second page.
        ClickableSpan link = words.getSpans(0, words.length(), ClickableSpan.class)[0];
        assertEquals("wonder", words.subSequence(words.getSpanStart(link), words.getSpanEnd(link)).toString());
        link.onClick(blob.pager);
        assertTrue(blob.isFinishing());
        // A link finishes the screen with result 5 and the linked page in blob_page_link_id.
        assertEquals(5, shadowOf(blob).getResultCode());
        assertEquals("ch1/page3.html", shadowOf(blob).getResultIntent().getStringExtra("blob_page_link_id"));
    }

    /**
     * The timeout makes a parse that never returns fail the test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void wordsEndingInABraceWithoutAnOpeningOneAreKept() {
        KaraokePage page = new KaraokePage();
        ReaderUtils.parseSubtitleLine("Smile :-}", false, page);
        assertEquals("Smile :-}", page.text);
    }

    @Test
    public void aSongWithoutItsTextOpensWithNoPages() throws Exception {
        // The blob opens with the song text deleted and shows no pages.
        songText().delete();
        assertEquals(0, open().pageInfos.size());
    }

    @Test
    public void aPageWhoseImageIsMissingIsStillHighlighted() throws Exception {
        File text = songText();
        // Puts a Comment line naming image:missing.png right after the [Events] header; no such
        // image file exists.
        Files.writeString(text.toPath(), Files.readString(text.toPath()).replace("[Events]\n",
                "[Events]\nComment: 0,0:00:00.00,0:00:00.00,Default,,0,0,0,,image:missing.png\n"));
        BlobKaraokeActivity blob = open();
        blob.findViewById(R.id.blob_btn_playpause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor("the first words", () -> coloured(blob, 0, R.color.karaoke_current).equals("twinkle "));
    }

    @Test
    public void theSongEndingWhileTheHighlightingIsStoppedTurnsToTheReadOnPage() throws Exception {
        songText();
        BlobKaraokeActivity blob = open();
        // Without playing, the pager is put on page 1 and the end of playback is reported
        // directly, which turns the pager to the last page.
        blob.setPage(1);
        blob.onPlaybackComplete();
        assertEquals(2, blob.pager.getCurrentItem());
    }
}
