package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the controller's sounds when the headphones are unplugged.
 */
public class NoisyReceiver extends BroadcastReceiver {

    public final AudioController controller;

    public NoisyReceiver(AudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The page that started the sound hears it was interrupted.
        controller.stopPlayback(null);
        // The same order PlayAudioTask uses: stopPlayback first, then stopCurrent.
        controller.stopCurrent();
    }
}
