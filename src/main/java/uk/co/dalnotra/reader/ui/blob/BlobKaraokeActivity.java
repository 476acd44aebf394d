/*
 * Plays a narration track through a retained audio fragment while paging its text in a ViewPager,
 * turning to the page whose time window holds the playback position and highlighting inside that
 * page. loadPages turns subtitle events into KaraokePage entries, each with a start and end time
 * in milliseconds, and hands them to a pager adapter that maps between reading order and pager
 * items. While playing, a Timer ticks every 50 ms and posts highlightUpdater to the main-thread
 * handler. The playing, resumePending and pausedPageIndex flags decide whether startKaraoke seeks
 * to a page start or resumes in place, and playing and pausedPageIndex are kept in the saved state
 * bundle.
 */
package uk.co.dalnotra.reader.ui.blob;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.account.purchase.ReaderUtils;
import app.blob.ui.BlobBaseActivity;
import app.blob.ui.KaraokePageListener;
import app.blob.ui.KaraokePagerAdapter;
import app.blob.ui.KaraokeHighlightTask;
import app.blob.ui.KaraokeNoisyReceiver;
import app.blob.ui.model.AudioPlayerFragment;
import app.blob.ui.model.KaraokePage;
import app.blob.ui.model.KaraokeTextView;
import app.blob.ui.model.ReadOnDialogFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.velteza.wps.R;

public class BlobKaraokeActivity extends BlobBaseActivity implements AudioPlayerFragment.PlaybackListener {


    /**
     * Pages in reading order; setPageAndHighlight compares the playback position in milliseconds
     * against each page's startTime and endTime.
     */
    public List<KaraokePage> pageInfos;


    public KaraokePagerAdapter pageAdapter;
    public ViewPager pager;

    public BroadcastReceiver noisyReceiver;

    public AudioPlayerFragment karaokeFragment;

    public boolean playing = false;
    /**
     * Set when playback completes, so that the next startKaraoke seeks to the current page's start
     * even if the page has not changed.
     */
    public boolean resumePending = false;
    /**
     * Page shown when playback last paused or stopped; -1 matches no page, so the restart button
     * sets it to force a seek.
     */
    public int pausedPageIndex = -1;
    /**
     * Index of the first page with forceNewLine, or -1 if there is none; from that page on, the
     * playback buttons are hidden and their clicks go to the base class.
     */
    public int firstHighlightIndex = -1;
    public Timer highlightTimer = null;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted from
     * the timer thread run on the UI thread.
     */
    public final Handler handler = new Handler();
    public final Runnable highlightUpdater = new KaraokeHighlightTask(this);

    @Override
    public boolean isOrientationLocked() {
        return true;
    }

    @Override
    public int getDefaultColor() {
        return R.color.karaoke_position;
    }

    /**
     * Converts the pager's item position into an index into pageInfos through the adapter.
     */
    public final int currentPageIndex() {
        return pageAdapter.toDisplayIndex(pager.getCurrentItem());
    }

    /**
     * When paused on page 2 and still on page 2, playback resumes mid-page; if the user has swiped
     * to page 3, or a completion left resumePending set, it first seeks to page 3's startTime. The
     * timer is restarted even when already playing.
     */
    public final void startKaraoke() {
        if (!playing) {
            int pageIndex = currentPageIndex();
            if (pausedPageIndex != pageIndex || resumePending) {
                if (resumePending) resumePending = false;

                // seek back to the start of the current page
                KaraokePage pageInfo = pageInfos.get(pageIndex);
                karaokeFragment.seekTo((int) pageInfo.startTime);
            }

            // resume playback
            karaokeFragment.play();
        }

        playing = true;
        startHighlightTimer();
    }

    /**
     * Records the page so that startKaraoke can later tell whether the user moved while paused.
     */
    public final void pause() {
        karaokeFragment.pause();
        playing = false;
        pausedPageIndex = currentPageIndex();
        stopHighlightTimer();
    }

    /**
     * Cancels any running timer first, so that only one timer posts updates; the first tick comes
     * after 50 ms and then one every 50 ms.
     */
    public final void startHighlightTimer() {
        stopHighlightTimer();
        highlightTimer = new Timer();
        if (highlightTimer != null) highlightTimer.schedule(new PositionTimerTask(), 50, 50);
        ReaderUtils.setKeepScreenOn(this, true);
    }

    public final void stopHighlightTimer() {
        if (highlightTimer != null) {
            highlightTimer.cancel();
            highlightTimer = null;
        }
        ReaderUtils.setKeepScreenOn(this, false);
    }

    /**
     * Runs on the Timer's own thread, so it only posts the updater to the handler instead of
     * touching views.
     */
    class PositionTimerTask extends TimerTask {

        public PositionTimerTask() {
        }

        @Override
        public void run() {
            handler.post(highlightUpdater);
        }

    };

    /**
     * Does nothing unless the fragment reports it is playing. A linear scan finds the page with
     * startTime <= position < endTime: with pages [0, 4000) and [4000, 9000), position 5000
     * selects index 1. The pager moves only if that differs from the current page, and if no page
     * matches, the page stays the same.
     */
    public static void setPageAndHighlight(BlobKaraokeActivity activity) {
        if (!activity.karaokeFragment.isPlaying()) return;

        int millis = activity.karaokeFragment.getCurrentPosition();

        int pageIndex = activity.currentPageIndex();
        int i = 0;
        for (KaraokePage pageInfo : activity.pageInfos) {
            if (millis >= pageInfo.startTime && millis < pageInfo.endTime) {
                if (i != pageIndex) activity.setPage(i);
                break;
            }
            i++;
        }

        // Holders are keyed by the adapter's data index and may be absent for pages not yet
        // created; a first child that is not a KaraokeTextView is treated as no view.
        KaraokeTextView cur = null;
        KaraokePagerAdapter.PageHolder ph = activity.pageAdapter.holders.get(activity.pageAdapter.toDataIndex(pageIndex));
        if (ph != null) {
            try {
                cur = (KaraokeTextView) ph.scrollView.getChildAt(0);
            } catch (ClassCastException e) {
                cur = null;
            }
        }

        if (cur != null) {
            cur.highlightAt(millis, true);
        }
    }

    /**
     * Takes a reading-order index; when the adapter is reversed it is mirrored, so with 5 pages,
     * page 0 is pager item 4.
     */
    public final void setPage(int pageIndex) {
        pager.setCurrentItem(pageAdapter.reversed ? pageAdapter.pages.size() - 1 - pageIndex : pageIndex);
    }

    /**
     * Same state changes as pause(), without calling the fragment's pause.
     */
    @Override
    public void onPlaybackStopped() {
        playing = false;
        ((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
        pausedPageIndex = currentPageIndex();
        stopHighlightTimer();
        ReaderUtils.setKeepScreenOn(this, false);
    }

    /**
     * Only when the next page is marked forceNewLine does completion turn the page, stop the timer
     * and show the read-on dialog; otherwise the pager stays where it is.
     */
    @Override
    public void onPlaybackComplete() {
        playing = false;
        resumePending = true;
        ((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
        int nextIndex = currentPageIndex() + 1;
        if (nextIndex < pageInfos.size() && pageInfos.get(nextIndex).forceNewLine) {
            setPage(currentPageIndex() + 1);
            stopHighlightTimer();
            ReadOnDialogFragment rod = new ReadOnDialogFragment();
            rod.show(getSupportFragmentManager(), "dialog");
        }
        ReaderUtils.setKeepScreenOn(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageInfos = new ArrayList<>();

        FragmentManager fm = getSupportFragmentManager();
        // Reusing the fragment found under its tag keeps the same audio player across activity
        // recreation; a new one is created with setRetainInstance so that it survives later
        // recreations too.
        Fragment existingFragment = fm.findFragmentByTag("karaokeFragment");
        if (existingFragment instanceof AudioPlayerFragment) {
            karaokeFragment = (AudioPlayerFragment) existingFragment;
        } else {

            String audioPath = blob.getPath(blob.blobConfig.audioPath);
            karaokeFragment = AudioPlayerFragment.newInstance(audioPath);
            karaokeFragment.setRetainInstance(true);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(karaokeFragment, "karaokeFragment");
            ft.commit();
        }

        if (savedInstanceState != null) {
            playing = savedInstanceState.getBoolean("isPlayingKaraoke", playing);
            pausedPageIndex = savedInstanceState.getInt("pausedPageIndex", pausedPageIndex);
        }
        // Restores keep-screen-on when recreated mid-playback, for example after rotation.
        ReaderUtils.setKeepScreenOn(this, playing);

        View playButton = findViewById(R.id.blob_btn_playpause);
        playButton.setOnClickListener(this);
        findViewById(R.id.blob_btn_restart).setOnClickListener(this);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        if (playing) ((ImageView) playButton).setImageResource(R.drawable.icon_pause);

        // The pager must be assigned before loadPages, which sets its adapter.
        pager = findViewById(R.id.blob_karaoke_pager);
        loadPages();

        // find the first page with forceNewLine; the playback controls are hidden from there on
        for (int i = 0; i < pageInfos.size(); i++) {
            if (pageInfos.get(i).forceNewLine) {
                firstHighlightIndex = i;
                break;
            }
        }

        noisyReceiver = new KaraokeNoisyReceiver(this);
        setPositionCount(pageInfos.size());
        pager.addOnPageChangeListener(new KaraokePageListener(this));
        setPage(0);

        if (pager.getCurrentItem() == 0) {
            // same handling as selecting the first page
            int displayIndex = pageAdapter.toDisplayIndex(0);
            View playPauseButton = findViewById(R.id.blob_btn_playpause);
            View restartButton = findViewById(R.id.blob_btn_restart);
            int visibility = View.VISIBLE;
            // Playback controls are hidden on the first forceNewLine page and on every page after
            // it.
            if (firstHighlightIndex != -1 && displayIndex >= firstHighlightIndex) {
                visibility = View.GONE;
            }
            playPauseButton.setVisibility(visibility);
            restartButton.setVisibility(visibility);
            if (displayIndex == pageInfos.size() - 1) {
                finishTask();
            }
            selectPosition(displayIndex);
        }
    }

    /**
     * During a configuration change, playback continues in the retained fragment and only the
     * timer stops; onResume restarts it because playing stays true. Otherwise playback is paused
     * and the icon goes back to play.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playing) {
            stopHighlightTimer();
            if (!isChangingConfigurations()) {
                ((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
                pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playing) {
            startHighlightTimer();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPlayingKaraoke", playing);
        outState.putInt("pausedPageIndex",pausedPageIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop; onStop unregisters it, so
        // the two calls must stay paired.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(noisyReceiver);
    }

    @Override
    public void onClick(View v) {
        // Play/pause and restart act only on pages before firstHighlightIndex; all other clicks,
        // and those buttons from that page on, go to the base class.
        if (firstHighlightIndex == -1 || currentPageIndex() < firstHighlightIndex) {
            int id = v.getId();
            if (id == R.id.blob_btn_playpause) {

                try {
                    if (playing) {
                        ((ImageView) v).setImageResource(R.drawable.icon_play);
                        pause();
                    } else {
                        ((ImageView) v).setImageResource(R.drawable.icon_pause);
                        startKaraoke();
                    }
                } catch (Exception e) {
                    // The icon goes back to what the playback state still is.
                    ((ImageView) v).setImageResource(playing ? R.drawable.icon_pause : R.drawable.icon_play);
                    return;
                }


                return;
            } else if (id == R.id.blob_btn_restart) {
                if (playing) pause();
                // No page index equals -1, so startKaraoke is forced to seek to the start of the
                // current page.
                pausedPageIndex = -1;
                startKaraoke();
                ((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_pause);
                return;
            }
        }
        super.onClick(v);
    }




    /**
     * Each pass lays out a fresh KaraokeTextView, paginate returns the events that did not fit,
     * and that view's text becomes one page.
     */
    public void loadPages() {

        List events = new ArrayList();
        try {
            InputStream eventStream = getPublicationContext().
                    openStream(blob.getPath(blob.blobConfig.subtitlePath));
            try {
                events = ReaderUtils.parseSubtitleEvents(eventStream);
            } finally {
                try {
                    eventStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        pageInfos = new ArrayList<KaraokePage>();
        // If the events file cannot be read or parsed, events is still empty and there are no pages.
        while (!events.isEmpty()) {
            int origEventCount = events.size();
            KaraokeTextView tmpView = new KaraokeTextView(this, blob.blobConfig.textSize);
            tmpView.setBlob(blob);
            events = tmpView.paginate(events);
            pageInfos.add(tmpView.getPageText());
            // If a pass consumed no events, its page has already been added and the loop stops, so
            // an event that never fits cannot loop forever.
            if (events.size() == origEventCount) break;
        }

        // The adapter is built only after every page exists, with the right-to-left resource flag.
        pageAdapter = new KaraokePagerAdapter(pageInfos, blob, this, getResources().getBoolean(R.bool.is_rtl));
        pager.setAdapter(pageAdapter);
    }

}
