package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;

public class PlotlineColors {
    // True for the hex codes that Color.parseColor takes: #RRGGBB and #AARRGGBB.
    public static boolean checkColorHexCode(String color) {
        return color != null && color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    public static Drawable setDrawableColor(Context context, int drawableRes, int color) {
        Drawable drawable = context.getDrawable(drawableRes).mutate();
        drawable.setTint(color);
        return drawable;
    }

    // The shape drawable with the corner radius and stroke width in dp, and the two colours.
    public static Drawable setBothColorAndRadius(
            Context context,
            int drawableRes,
            float radius,
            int color,
            float borderSize,
            int borderColor
    ) {
        GradientDrawable drawable = (GradientDrawable) context.getDrawable(drawableRes).mutate();
        drawable.setCornerRadius(PlotlineFlowUtils.pxFromDp(radius));
        drawable.setColor(color);
        drawable.setStroke((int) PlotlineFlowUtils.pxFromDp(borderSize), borderColor);
        return drawable;
    }
}
