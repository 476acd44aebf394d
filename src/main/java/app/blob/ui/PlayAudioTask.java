package app.blob.ui;

import android.content.res.AssetFileDescriptor;

import java.io.FileNotFoundException;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Plays a short sound from the book's assets folder, stopping any other sound first.
 */
public class PlayAudioTask implements Runnable {
        public final BlobHtmlActivity.JsBridgeCallbacks owner;
        public final String name;

        public PlayAudioTask(BlobHtmlActivity.JsBridgeCallbacks owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        @Override
        public void run() {
            BlobHtmlActivity activity = owner.activity;
            // Both the page's sound and any other current sound are stopped before the new one is
            // opened.
            activity.audioController.stopPlayback(activity.audioCallbacks);
            activity.audioController.stopCurrent();
            try {
                // The name is used as given: "intro" opens assets/intro.mp3 through the
                // publication context.
                AssetFileDescriptor afd = activity.getPublicationContext().openAsset("assets/" + name + ".mp3");
                activity.audioController.playDescriptor(afd, activity.audioCallbacks);
            } catch (FileNotFoundException e) {
                // A missing sound is reported to the page as an interruption.
                activity.audioCallbacks.onAudioInterrupted();
            }
        }
    }
