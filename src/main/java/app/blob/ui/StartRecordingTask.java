/*
 * Bridges a page's record request to the audio controller, gated on the RECORD_AUDIO runtime
 * permission, which is checked when the task runs rather than when it is built.
 */
package app.blob.ui;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Starts recording under the given name; without RECORD_AUDIO the name is kept and the permission
 * asked for, and onRequestPermissionsResult starts it once granted.
 */
public class StartRecordingTask implements Runnable {
        public final BlobHtmlActivity.RecordingCallbacks owner;
        public final String name;

        public StartRecordingTask(BlobHtmlActivity.RecordingCallbacks owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        @Override
        public void run() {
            BlobHtmlActivity activity = owner.activity;
            // Checked on every run, since the user can revoke the permission between requests.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                activity.audioController.startRecording(activity.getPublicationContext(), name, activity.audioCallbacks);
            } else {
                // Only one name is kept, so a second request before the permission answer replaces
                // the first.
                activity.pendingRecordingToken = name;
                // The PERMISSION_RECORD request code lets the activity tell this answer apart from
                // other permission results.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, BlobHtmlActivity.PERMISSION_RECORD);
            }
        }
    }
