/*
 * Reacts to the unplug broadcast by pausing the karaoke activity and switching its play/pause
 * button to the play icon, so the button then offers to resume.
 */
package app.blob.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.velteza.wps.R;

/**
 * Pauses karaoke playback when the headphones are unplugged.
 */
public class KaraokeNoisyReceiver extends BroadcastReceiver {

    public final BlobKaraokeActivity activity;

    public KaraokeNoisyReceiver(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When nothing is playing, the broadcast changes nothing and the button is left as it is.
        if (activity.playing) {
            activity.pause();
            ((ImageView) activity.findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
        }
    }
}
