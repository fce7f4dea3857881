package so.plotline.insights.Models;

// The font that a style names: its family and the URL of its file.
public class PLFont {
    public String family;
    public String url;

    public PLFont(StepStyles styles) {
        family = styles.fontFamily;
        url = styles.fontUrl;
    }

    public boolean isValid() {
        return url != null && !url.isEmpty();
    }
}
