/*
 * A frame with a VideoView filling it and the optional overlay added after it, so the overlay
 * draws on top. Playback starts as soon as the player is prepared. Completion and detachment both
 * call reportWatchTime, whose flag lets only the first of them reach the callback.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import so.plotline.insights.FlowViews.Stories.VideoDepthCallback;
import so.plotline.insights.Flows;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

/**
 * Plays the video of layout.value with the overlay on top. A tap pauses and resumes it. When it
 * completes, or leaves its window, the callback is told once how far it played.
 */
public class PlotlineVideoView extends FrameLayout {
    private final VideoView videoView;
    private final VideoDepthCallback videoDepthCallback;
    /**
     * Set on the first report, so a later completion or detach doesn't report again.
     */
    private boolean isWatchReported = false;

    public PlotlineVideoView(
            Context context,
            StepLayout layout,
            View overlay,
            FlowStep stepInfo,
            VideoDepthCallback videoDepthCallback,
            Flows.ActionListener onAction
    ) {
        super(context);
        this.videoDepthCallback = videoDepthCallback;

        // An anonymous subclass, so that the position can be read in onDetachedFromWindow.
        videoView = new VideoView(context) {
            @Override
            protected void onDetachedFromWindow() {
                // Reported before the surface, and with it the player, is released.
                reportWatchTime();
                super.onDetachedFromWindow();
            }
        };
        videoView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        videoView.setVideoURI(Uri.parse(layout.value));
        // Starts playing without a tap once the source is ready.
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
        videoView.setOnCompletionListener(mediaPlayer -> reportWatchTime());
        addView(videoView);

        if (overlay != null) {
            addView(overlay);
        }

        // The listener sits on this frame, not on the VideoView; each tap switches between pause
        // and start according to isPlaying.
        setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        });
    }

    private void reportWatchTime() {
        // With a null callback nothing is reported, and the flag stays false.
        if (!isWatchReported && videoDepthCallback != null) {
            isWatchReported = true;
            // getCurrentPosition is in milliseconds, and integer division drops the fraction:
            // 12,750 ms is reported as "12".
            videoDepthCallback.onViewWatched(String.valueOf(videoView.getCurrentPosition() / 1000));
        }
    }
}
