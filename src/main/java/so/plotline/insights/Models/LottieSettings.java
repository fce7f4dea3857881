package so.plotline.insights.Models;

// How a LOTTIE plays: repeated or once, its speed, and whether its text layers take the app's fonts.
public class LottieSettings {
    public boolean shouldUseFontDelegate = false;
    public Boolean repeat;
    public float speed = 1;
}
