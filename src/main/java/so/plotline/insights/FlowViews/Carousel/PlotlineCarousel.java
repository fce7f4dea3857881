/*
 * Wraps a ViewPager2 that fills this frame and shows the given, already built views as its pages
 * in list order, one item per view. The adapter makes an empty full-size frame for each view
 * holder. On each bind it moves the page at that position into that frame, so page views are
 * reused, never rebuilt.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import so.plotline.insights.Flows;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

// Shows the pages, built already, one at a time, swiped sideways.
public class PlotlineCarousel extends FrameLayout {
    public PlotlineCarousel(
            Context context,
            StepLayout layout,
            List<View> pages,
            FlowStep stepInfo,
            Flows.ActionListener onAction,
            boolean isFrameLayout,
            boolean shouldDismissByDefault
    ) {
        super(context);

        ViewPager2 viewPager = new ViewPager2(context);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        viewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // ViewPager2 needs pages that match its size.
                FrameLayout pageHolder = new FrameLayout(parent.getContext());
                pageHolder.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                return new RecyclerView.ViewHolder(pageHolder) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // A view can have only one parent, and RecyclerView may bind the same position
                // into a different holder after recycling. The page is therefore first detached
                // from whichever frame had it, since addView would otherwise throw
                // IllegalStateException.
                View page = pages.get(position);
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                ((ViewGroup) holder.itemView).removeAllViews();
                ((ViewGroup) holder.itemView).addView(page);
            }

            @Override
            public int getItemCount() {
                // The count follows the list, so an empty list gives a pager with no pages.
                return pages.size();
            }
        });
        addView(viewPager);
    }
}
