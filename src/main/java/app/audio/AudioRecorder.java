/*
 * Records microphone audio into per-title files in a given directory. Each session writes to
 * "<title>.new", and stopRecording renames it to "<title>.m4a". The recorder field is non-null
 * exactly while a session is active, which is what isRecording tests. Sessions that end through
 * cancel, stop, error or info callbacks go through releaseRecorder, which clears the file fields
 * and notifies and clears the controller's recordingListener; the directory-failure path notifies
 * and clears the listener itself. Failures are shown to the user as long toasts.
 */
package app.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Responsible for audio recording, much as AudioPlayer
 * is for playback.
 */

public class AudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    public AudioController controller;
    public Context context;

    /**
     * finalFile and tempFile are both set in startRecording and nulled by releaseRecorder.
     */
    public File finalFile;
    public MediaRecorder recorder;
    public File tempFile;

    public AudioRecorder(Context context, AudioController controller) {
        this.controller = controller;
        this.context = context.getApplicationContext();
    }

    public static File createRecordingFile(File userDir, String name, String extension) {
        // The title "Story" with ".m4a" gives the file "Story.m4a" inside userDir.
        String filename = name + extension;
        return new File(userDir, filename);
    }

    public final boolean isRecording() {
        return recorder != null;
    }

    /**
     * Requires an active recorder; callers check isRecording first. Callers that still need the
     * file fields must copy them before calling.
     */
    public final void releaseRecorder() {
        recorder.reset();
        recorder.release();
        recorder = null;
        tempFile = null;
        finalFile = null;

        if (controller.recordingListener != null) {
            controller.recordingListener.onRecordingFinished();
            controller.recordingListener = null;
        }
    }

    public final void showError(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public boolean hasRecording(File userDir, String title) {
        // Checks only for the finished .m4a file; a .new file from a session in progress does not
        // count.
        return createRecordingFile(userDir, title, ".m4a").exists();
    }

    public File getRecordingFile(File userDir, String title) {
        return createRecordingFile(userDir, title, ".m4a");
    }

    public void startRecording(String title, File userDir) {
        if (isRecording()) {
            // Cancelling deletes the earlier session's partial file and notifies the controller's
            // current listener.
            cancelRecording();
        }

        // When the path is neither an existing directory nor can be created, no recorder is built
        // and isRecording stays false.
        if (!userDir.isDirectory() && !userDir.mkdirs()) {
            showError("Unable to create directory for recordings");
            if (controller.recordingListener != null) {
                controller.recordingListener.onRecordingFinished();
                controller.recordingListener = null;
            }
            return;
        }

        // Initialise
        recorder = new MediaRecorder();
        // Both paths are set before configuring, so cancelRecording on a failure below can find
        // and delete the temp file.
        tempFile = createRecordingFile(userDir, title, ".new");
        finalFile = createRecordingFile(userDir, title, ".m4a");

        try {
            // MediaRecorder requires this order: source first, then output format, then encoder
            // and its settings.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 300000 ms is five minutes; reaching it triggers onInfo, which keeps the recording.
            recorder.setMaxDuration(300000);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Mono AAC at a 16 kHz sample rate and 16000 bits per second.
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(16000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(tempFile.toString());
            recorder.setOnErrorListener(this);
            recorder.setOnInfoListener(this);
        } catch (RuntimeException e) {
            showError("Unable to configure audio recorder: " + e);
            cancelRecording();
            return;
        }

        // Attempt to start.
        try {
            recorder.prepare();
        } catch (IOException e) {
            showError("Unable to prepare recording: " + e);
            cancelRecording();
            return;
        }
        try {
            recorder.start(); // this can fail in various ways
        } catch (IllegalStateException e) {
            showError("Unable to start recording (microphone is in use?)");
            cancelRecording();
            return;
        } catch (RuntimeException e) {
            showError("Unable to start recording");
            cancelRecording();
            return;
        }
    }

    public void cancelRecording() {
        if (!isRecording()) return;
        // Copied because releaseRecorder nulls the field before the delete below.
        final File tempFile = this.tempFile;
        releaseRecorder();
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    public void stopRecording() {
        if (!isRecording()) return;

        try {
            // Throws when too little audio was captured; that case discards the temp file.
            recorder.stop();
        } catch (RuntimeException e) {
            // "stop failed" - probably no data has been recorded.
            showError("Nothing was recorded");
            cancelRecording();
            return;
        }
        final File tempFile = this.tempFile;
        final File finalFile = this.finalFile;
        // The listener is notified inside this call, before the rename below, so at that moment
        // the .m4a may not exist yet.
        releaseRecorder();

        if (!tempFile.exists()) {
            showError("Recorded file has been lost");
            return;
        }

        boolean success = tempFile.renameTo(finalFile);
        // When the rename fails, the .new file is not deleted here.
        if (!success) {
            showError("Finalising the recording failed");
            return;
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        showError("Error from recorder: " + what + " / " + extra);
        // Any recorder error discards the session and its partial file.
        cancelRecording();
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Hitting the max-duration or max-filesize limit stops and keeps the recording.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();
        }
    }

}
