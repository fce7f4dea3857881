package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

// The styles of a layout. Colours are hex codes, sizes dp and font sizes sp.
public class StepStyles {
    public String bgColor;
    public String borderColor;
    public Float borderRadius;
    public Float borderSize;
    public String fontColor;
    public Float fontSize;
    public Float fontSpacing;
    public String fontFamily;
    public String fontUrl;
    public int numberOfLines = 0;
    // Any of BOLD, ITALIC, UNDERLINE and STRIKETHROUGH.
    public List<String> textDecoration = new ArrayList<>();
    public boolean shouldAnimate = false;
    public String bgImage;
    // IMAGE or LOTTIE.
    public String bgImageType;
    // FIT, STRETCH, or anything else to crop.
    public String bgImageFit;

    public String getBgImage() {
        return bgImage == null ? "" : bgImage;
    }
}
