package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Stops and keeps the recording in progress; the page hears the recording has finished.
 */
public class StopRecordingTask implements Runnable {
        public final BlobHtmlActivity.RecordingCallbacks owner;

        public StopRecordingTask(BlobHtmlActivity.RecordingCallbacks owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Ends the recording and keeps its file, so PlayRecordingTask can later play it by
            // name.
            owner.activity.audioController.recorder.stopRecording();
        }
    }
