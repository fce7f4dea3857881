/*
 * Gives a button its text style through PlotlineContentView.setTextStyle, then starts a pulse on
 * it that never stops.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;

public class Utils {
    // Styles the button as a plain one, then pulses it: scaled up and back, over and over.
    public static void animateButton(
            Context context,
            StepLayout layout,
            StepStyles styles,
            TextView textView,
            String text
    ) {
        PlotlineContentView.setTextStyle(context, layout, styles, textView, text, false);

        // Scales from 100% to 108% around the view's centre in 600 ms, then back in REVERSE mode,
        // so one full pulse takes 1.2 s and repeats without end.
        ScaleAnimation pulse = new ScaleAnimation(
                1f, 1.08f, 1f, 1.08f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        pulse.setDuration(600);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        textView.startAnimation(pulse);
    }
}
