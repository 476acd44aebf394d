/*
 * Receives the result of preparing a long audio clip and forwards it to the page's
 * prepareLongAudioResponse function, tagged with the callback id the page gave when it asked. The
 * payload is built by the bridge's audioStateJson.
 */
package app.manifest;

import app.audio.AudioController;

import org.json.JSONObject;

public class LongAudioCallback implements AudioController.PlaybackCallback {
    public final ReaderJsBridge reader;
    public final String callbackId;

    public LongAudioCallback(ReaderJsBridge reader, String callbackId) {
        this.reader = reader;
        this.callbackId = callbackId;
    }

    @Override
    public void onLoaded(final boolean success, final double length, final String audioName) {
        String script = "window.polar.prepareLongAudioResponse(" + JSONObject.quote(callbackId) + ", " + reader.audioStateJson(success, length, audioName) + ")";
        reader.host.evaluateJs(script);
    }
}
