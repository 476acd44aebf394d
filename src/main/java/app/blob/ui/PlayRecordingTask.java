/*
 * Finds the named recording in the publication's recordings directory and plays it through the
 * audio controller, reporting to the activity's audio callbacks.
 */
package app.blob.ui;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Plays back the recording made under the given name, stopping any other sound first.
 */
public class PlayRecordingTask implements Runnable {
        public final BlobHtmlActivity.RecordingCallbacks owner;
        public final String name;

        public PlayRecordingTask(BlobHtmlActivity.RecordingCallbacks owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        @Override
        public void run() {
            BlobHtmlActivity activity = owner.activity;
            File file = activity.audioController.recorder.getRecordingFile(activity.getPublicationContext().getRecordingsDirectory(), name);
            // Both stops happen before the file is opened, so even a missing recording leaves no
            // earlier sound playing.
            activity.audioController.stopPlayback(activity.audioCallbacks);
            activity.audioController.stopCurrent();
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // The descriptor covers the whole file, from offset 0 to the file's current
                // length.
                activity.audioController.playDescriptor(new AssetFileDescriptor(pfd, 0, file.length()), activity.audioCallbacks);
            } catch (FileNotFoundException e) {
                // A missing recording is reported to the page as an interruption.
                activity.audioCallbacks.onAudioInterrupted();
            }
        }
    }
