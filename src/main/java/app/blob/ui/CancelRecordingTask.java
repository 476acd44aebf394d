package app.blob.ui;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Discards the recording in progress; the page hears the recording has finished.
 */
public class CancelRecordingTask implements Runnable {
        public final BlobHtmlActivity.RecordingCallbacks owner;

        public CancelRecordingTask(BlobHtmlActivity.RecordingCallbacks owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Unlike StopRecordingTask, this discards the recording made so far instead of keeping
            // it.
            owner.activity.audioController.recorder.cancelRecording();
        }
    }
