package so.plotline.insights.Models;

// Columns of a GRID or HORIZONTALSCROLL, and the spacing between its items in dp.
public class GridSettings {
    public int numCols = 0;
    public float hSpacing = 0;
    public float vSpacing = 0;
}
