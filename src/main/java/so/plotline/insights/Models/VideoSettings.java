package so.plotline.insights.Models;

// A VIDEO's settings: whether it can't be played, and the URLs of its control icons.
public class VideoSettings {
    public boolean isCorrupted = false;
    public String pauseButtonUrl = "";
    public String playButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    public String expandUrl = "";
    public String minimizeUrl = "";
}
