package so.plotline.insights.FlowViews.Stories;

// Told once how far a video played, in seconds.
public interface VideoDepthCallback {
    void onViewWatched(String watchTime);
}
