/*
 * Builds a reward view from a layout node. Each child is built through
 * PlotlineContentView.buildLayout and stacked in a vertical LinearLayout, which goes into a new
 * RewardsElement. When the node's value is not empty, it is read as a Lottie URL. The animation
 * view fills the element and is added last, so it draws over the column.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

// A reward: the layout's children in a column, with its Lottie animation, if any, played once over them.
public class RewardsElement extends FrameLayout {
    public RewardsElement(Context context) {
        super(context);
    }

    // Null when the layout has no child, or a child can't be built.
    public static RewardsElement getRewardsElement(
            Context context,
            StepLayout layout,
            FlowStep stepInfo,
            Flows.ActionListener onAction
    ) {
        // A node without children gives no reward view at all.
        if (layout.layouts.isEmpty()) {
            return null;
        }

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (StepLayout child : layout.layouts) {
            View childView = PlotlineContentView.buildLayout(context, child, stepInfo, onAction, false);
            // A single child that can't be built makes the whole result null, and the children
            // built so far are dropped.
            if (childView == null) {
                return null;
            }
            column.addView(childView);
        }

        RewardsElement rewardsElement = new RewardsElement(context);
        rewardsElement.addView(column);

        // Both a null and an empty value skip the animation.
        if (layout.value != null && !layout.value.isEmpty()) {
            LottieAnimationView lottieAnimationView = new LottieAnimationView(context);
            lottieAnimationView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            LottieCache.loadAnimationFromUrl(context, lottieAnimationView, layout.value);
            // No repeat count is set, so the animation keeps Lottie's default and plays once.
            lottieAnimationView.playAnimation();
            rewardsElement.addView(lottieAnimationView);
        }

        return rewardsElement;
    }
}
