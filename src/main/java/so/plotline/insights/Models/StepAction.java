package so.plotline.insights.Models;

// What a click on a layout reports. A null requireDismiss or isDismiss takes the caller's default.
public class StepAction {
    public String action = "";
    public String effect = "";
    public String target = "";
    public String platform = "";
    public Boolean requireDismiss;
    public Boolean isDismiss;
}
