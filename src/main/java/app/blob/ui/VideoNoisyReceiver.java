package app.blob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * Pauses the video when the headphones are unplugged and shows the controls to resume it.
 */
public class VideoNoisyReceiver extends BroadcastReceiver {

    public final BlobVideoActivity activity;

    public VideoNoisyReceiver(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the karaoke receiver, no playing check is made; showing the controls lets the
        // user resume.
        activity.pause();
        activity.mediaController.show();
    }
}
