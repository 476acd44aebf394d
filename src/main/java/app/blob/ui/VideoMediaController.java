/*
 * Media controller for the video screen that adds a close button over the standard controls each
 * time it is anchored to a view; that button finishes the activity through
 * VideoCloseClickListener.
 */
package app.blob.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;
import uk.velteza.wps.R;

public class VideoMediaController extends MediaController {

    public final BlobVideoActivity activity;
    public final ViewGroup container;

    public VideoMediaController(BlobVideoActivity activity, Context context, ViewGroup container) {
        super(context);
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void setAnchorView(View payload) {
        super.setAnchorView(payload);

        // add a close button on top of the standard controls
        FrameLayout layout = (FrameLayout) LayoutInflater.from(activity)
                .inflate(R.layout.blob_chrome_video_close_button_view, container, false);
        View closeButton = layout.findViewById(R.id.blob_btn_close);
        closeButton.setOnClickListener(new VideoCloseClickListener(this));
        // The inflated frame is attached to this controller, not to container, which only supplied
        // layout parameters during inflation.
        this.addView(layout);
    }
}
