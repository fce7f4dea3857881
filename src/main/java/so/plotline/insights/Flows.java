package so.plotline.insights;

public class Flows {
    // Told of each click in a flow step's views, with whether the step is to be dismissed.
    public interface ActionListener {
        void onAction(
                String stepId,
                String action,
                String effect,
                String target,
                String platform,
                boolean requireDismiss,
                boolean isDismiss
        );
    }
}
