package so.plotline.insights;

// The library's singleton: its settings and the store of the running flow.
public class Plotline {
    private static Plotline instance;

    private boolean shouldUseLegacyMaterial = false;
    private final FlowStore flowStore = new FlowStore();

    public static synchronized Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    public boolean getShouldUseLegacyMaterial() {
        return shouldUseLegacyMaterial;
    }

    // A host app whose theme isn't a Material Components one turns legacy mode on.
    public void setShouldUseLegacyMaterial(boolean shouldUseLegacyMaterial) {
        this.shouldUseLegacyMaterial = shouldUseLegacyMaterial;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    // The ids of the running flow, set by the code that runs flows.
    public static class FlowStore {
        public String activeFlowId;
        public String activeJourneyId;
    }
}
