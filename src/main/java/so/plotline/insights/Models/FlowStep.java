package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.Map;

// One step of a flow: its layout tree, its close button and the values of its liquid tags.
public class FlowStep {
    public String stepId = "";
    public StepLayout layout;
    public boolean showCloseButton = false;
    public String closeButtonColor;
    public float closeButtonSize = 0;
    public float closeButtonPadding = 0;
    public Map<String, String> liquidTagReplacements = new HashMap<>();
}
