/*
 * Turns a StepLayout tree from a FlowStep into an Android view hierarchy through buildLayout,
 * which recurses and switches on each node's layoutType to create, size, style and wire the view
 * for that node. Sizes and spacing arrive in dp: margin and padding arrays are read as top, right,
 * bottom, left, getWidth and getHeight clamp sizes to the screen, and setLayoutWidthAndHeight
 * converts them to pixels, with -1 meaning match parent. A null from any child build makes its
 * container, carousel, grid or video return null as well, so one failed node removes every
 * ancestor up to the root. Clicks are reported to a single Flows.ActionListener with the step id
 * and the node's action fields. The fetch methods walk the same tree to collect images, videos,
 * fonts, Lottie sources, preloadable web views and liquid attributes, and getVideoView searches a
 * built hierarchy for its first video view.
 */
package so.plotline.insights.FlowViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import so.plotline.insights.FlowViews.Carousel.PlotlineCarousel;
import so.plotline.insights.FlowViews.Stories.VideoDepthCallback;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FontHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.PlotlineFontAssetDelegate;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

// Builds the content view for a Flow. Calls appropriate layout building methods
// inside to handle various types of layouts (container, button, etc.)
public class PlotlineContentView {

    /**
     * Entry point for a whole step: builds the step's root layout as a LinearLayout child
     * (isFrameLayout false), with buttons dismissing by default because the five-argument overload
     * passes true. Returns null when any node in the tree fails to build or when the root's type
     * is unknown.
     */
    public static View buildContentView(
            Context context,
            @NonNull FlowStep stepInfo,
            Flows.ActionListener onAction
    ) {
        // Every view below is created with this wrapper, so the plotline_modal style supplies
        // theme attributes to the whole hierarchy, including the Material widgets.
        context = new ContextThemeWrapper(context, R.style.plotline_modal);
        return buildLayout(
                context,
                stepInfo.layout,
                stepInfo,
                onAction,
                false
        );
    }

    /**
     * Clamps a dp height to the screen height reported by PlotlineFlowUtils. Values at or below
     * it, including the special 0 and -1, pass through unchanged; a requested 900 on a screen
     * reporting 800 becomes 800, while 300 stays 300.
     */
    public static Float getHeight(Context context, Float height) {
        Float actualHeight = (float) PlotlineFlowUtils.getScreenHeight(context, 0);

        if (height > actualHeight) {
            return actualHeight;
        }

        return height;
    }

    /**
     * Same clamp as getHeight, against the screen width, so 0 and -1 also pass through here.
     */
    public static Float getWidth(Context context, Float width) {
        Float actualWidth = (float) PlotlineFlowUtils.getScreenWidth(context, 0);

        if (width > actualWidth) {
            return actualWidth;
        }

        return width;
    }

    // Builds the survey content layout of a question, only when the question has no image
    public static View getSurveyContent(
            Context context,
            Question question
    ) {
        // Stays null unless the question carries a content layout and has no image URL.
        View view = null;
        if (question.content != null && question.imageUrl == null) {
            // Built against a new FlowStep and a null listener, so button and image taps in survey
            // content report nothing, and liquid tags are replaced with whatever values a new
            // FlowStep holds.
            view = buildLayout(
                    context,
                    question.content,
                    new FlowStep(),
                    null,
                    false
            );
        }

        return view;
    }

    // Initial call to buildLayout
    public static View buildLayout(
            Context context,
            @NonNull StepLayout layout,
            @NonNull FlowStep stepInfo,
            Flows.ActionListener onAction,
            boolean isFrameLayout
    ) {
        // Defaults shouldDismissByDefault to true, so BUTTON and IMAGE nodes without an explicit
        // requireDismiss ask to dismiss when tapped.
        return buildLayout(context, layout, stepInfo, onAction, isFrameLayout, true);
    }

    // Main layout building method which handles various types of layouts in switch case
    public static View buildLayout(
            Context context,
            @NonNull StepLayout layout,
            @NonNull FlowStep stepInfo,
            Flows.ActionListener onAction,
            boolean isFrameLayout,
            boolean shouldDismissByDefault
    ) {
        // Stays null for unknown types, which reach the default branch. Because containers,
        // carousels, grids and videos return null when any child does, an unknown type anywhere
        // removes the whole tree above it.
        View view = null;
        StepStyles styles = layout.styles;

        // A switch on a String throws NullPointerException for a null value, so every node must
        // carry a layoutType.
        switch (layout.layoutType) {
            case "TEXT":
            case "BUTTON":
                // The legacy Material flag picks AppCompatTextView over MaterialTextView; the same
                // flag makes SHAPEABLEIMAGE and CAROUSEL nodes return null.
                if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    view = new MaterialTextView(context);
                } else {
                    view = new AppCompatTextView(context);
                }

                // intValue truncates the weight, so a layoutWeight of 1.5 gives weight 1 and
                // anything below 1 gives 0, which takes no share of spare space.
                LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );
                view.setLayoutParams(textViewLayoutParams);
                // Must follow setLayoutParams, because setLayoutWidthAndHeight writes into the
                // params already on the view; a width or height of 0 leaves that side
                // WRAP_CONTENT.
                setLayoutWidthAndHeight(view, getWidth(context, layout.width), getHeight(context, layout.height));

                // A null result here aborts this node and, through the null checks in every
                // caller, its ancestors.
                String updatedString = getLiquidReplacedString(layout.value, stepInfo);
                if (updatedString == null) {
                    return null;
                }

                // Buttons get their text style below, so that it can be animated
                if (!layout.layoutType.equals("BUTTON")) {
                    // TEXT nodes are styled at once; margins go into the params object already
                    // attached, so they take effect without setting the params again.
                    setTextStyle(context, layout, styles, (TextView) view, updatedString, false);

                    setLinearLayoutMarginAndPadding(view, textViewLayoutParams, layout);
                }

                if (layout.layoutType.equals("BUTTON")) {
                    // The animated path runs only when the style asks for it and on Lollipop or
                    // later; otherwise the button gets the same static styling as TEXT.
                    if (styles.shouldAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Utils.animateButton(context, layout, styles, (TextView) view, updatedString);
                    } else {
                        setTextStyle(context, layout, styles, (TextView) view, updatedString, false);
                    }

                    setLinearLayoutMarginAndPadding(view, textViewLayoutParams, layout);

                    // Positions the button inside a parent LinearLayout; alignment of the text
                    // within the view comes from setTextStyle on the static path.
                    textViewLayoutParams.gravity = getLayoutGravity(layout.alignX);

                    // A button always gets a click listener. With an onAction config,
                    // requireDismiss falls back to shouldDismissByDefault and isDismiss to false;
                    // without one the listener still reports the step id with null action fields
                    // and the default dismiss flag.
                    if (layout.onAction != null) {
                        view.setOnClickListener(v -> {
                            if (onAction != null) {
                                onAction.onAction(
                                        stepInfo.stepId,
                                        layout.onAction.action,
                                        layout.onAction.effect,
                                        layout.onAction.target,
                                        layout.onAction.platform,
                                        layout.onAction.requireDismiss != null ?
                                                layout.onAction.requireDismiss : shouldDismissByDefault,
                                        layout.onAction.isDismiss != null  ? layout.onAction.isDismiss : false
                                );
                            }
                        });
                    } else {
                        view.setOnClickListener(v -> {
                            if (onAction != null) {
                                onAction.onAction(
                                        stepInfo.stepId,
                                        null,
                                        null,
                                        null,
                                        null,
                                        shouldDismissByDefault,
                                        false
                                );
                            }
                        });
                    }
                }
                break;

            case "IMAGE":
                ImageView imageView = new ImageView(context);
                // Weight is truncated to an int as for text nodes.
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );

                imageLayoutParams.gravity = getLayoutGravity(layout.alignX);

                imageView.setLayoutParams(imageLayoutParams);
                setLinearLayoutMarginAndPadding(imageView, imageLayoutParams, layout);
                // Margins, padding and size all write into params already attached to the view, so
                // their order relative to each other does not matter.
                setLayoutWidthAndHeight(imageView, getWidth(context, layout.width), getHeight(context, layout.height));

                // FIT_XY stretches the bitmap to the view. When width or height is 0 that side
                // stays WRAP_CONTENT, and adjustViewBounds lets it follow the drawable's aspect
                // ratio, so width 200 with height 0 gives a height in the image's proportions.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (layout.width == 0 || layout.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }

                // Colours are parsed only after passing the hex check, so a missing or malformed
                // value leaves the view without a background instead of reaching Color.parseColor,
                // which throws on bad input.
                if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                // The source in value is handed to PlotlineFlowUtils, which puts the image into
                // the view.
                PlotlineFlowUtils.loadImageIntoImageView(layout.value, context, imageView);

                // An effect of NONE suppresses the report, so an image can be shown without acting
                // on taps; otherwise it reports like a configured button, falling back to
                // shouldDismissByDefault.
                imageView.setOnClickListener(v -> {
                    if (onAction != null && !Objects.equals(layout.onAction.effect, "NONE")) {
                        onAction.onAction(
                                stepInfo.stepId,
                                layout.onAction.action,
                                layout.onAction.effect,
                                layout.onAction.target,
                                layout.onAction.platform,
                                layout.onAction.requireDismiss != null ?
                                        layout.onAction.requireDismiss : shouldDismissByDefault,
                                layout.onAction.isDismiss != null  ? layout.onAction.isDismiss : false
                        );
                    }
                });

                view = imageView;
                break;

            case "CONTAINER":
                // A CONTAINER nests three layers: this card for corner radius and stroke, an
                // optional background wrapper, then the LinearLayout that holds the children with
                // their orientation, gravity and padding.
                MaterialCardView layoutMaterialCardContainer = new MaterialCardView(context);
                LinearLayout layoutContainer = new LinearLayout(context);

                // Params for the inner layout inside the card; they start as WRAP_CONTENT and are
                // sized later by setLayoutWidthAndHeight.
                LinearLayout.LayoutParams containerLinearLayoutLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                ViewGroup.LayoutParams containerLayoutParams;

                // Params for the card within its parent. A container built as a video overlay sits
                // in a FrameLayout and needs FrameLayout params; everywhere else it gets
                // LinearLayout params carrying its weight.
                if (!isFrameLayout) {
                    containerLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            layout.layoutWeight.intValue()
                    );
                } else {
                    containerLayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    );
                }

                // Padding arrays are top, right, bottom, left, while setPadding takes left, top,
                // right, bottom, hence indices 3, 0, 1, 2. Padding [4, 8, 12, 16] gives left 16,
                // top 4, right 8 and bottom 12 dp before conversion to pixels.
                layoutContainer.setPadding(
                        (int) PlotlineFlowUtils.pxFromDp(layout.padding[3]),
                        (int) PlotlineFlowUtils.pxFromDp(layout.padding[0]),
                        (int) PlotlineFlowUtils.pxFromDp(layout.padding[1]),
                        (int) PlotlineFlowUtils.pxFromDp(layout.padding[2])
                );

                layoutContainer.setLayoutParams(containerLinearLayoutLayoutParams);
                // Unknown direction values fall back to vertical in getLayoutDirection.
                layoutContainer.setOrientation(getLayoutDirection(layout.layoutDirection));
                layoutContainer.setGravity(getLayoutGravity(layout.alignX));

                View layoutView;
                // Children are built with isFrameLayout false because they sit in this
                // LinearLayout, and they inherit this call's shouldDismissByDefault.
                for (StepLayout stepLayout : layout.layouts) {
                    layoutView = buildLayout(
                            context,
                            stepLayout,
                            stepInfo,
                            onAction,
                            false,
                            shouldDismissByDefault
                    );

                    // One failed child fails the whole container rather than leaving a gap.
                    if (layoutView == null) {
                        return null;
                    }

                    // With EQUAL distribution each child's params are replaced by zero width and
                    // weight 1, so children split the spare width evenly: three children without
                    // margins in a 300 px horizontal container get 100 px each. The child's
                    // margins are copied across, but its own weight, gravity and size are dropped.
                    if (layout.distribution.equals(StepLayout.DISTRIBUTION_TYPE_EQUAL)) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1.0f
                        );

                        layoutParams.setMargins(
                                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[3]),
                                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[0]),
                                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[1]),
                                (int) PlotlineFlowUtils.pxFromDp(stepLayout.margin[2])
                        );

                        layoutView.setLayoutParams(layoutParams);
                    }

                    layoutContainer.addView(layoutView);
                }

                // Size goes onto the inner layout; the card's params only follow the -1 cases
                // below, so with a positive size the card wraps the sized inner layout.
                setLayoutWidthAndHeight(layoutContainer, getWidth(context, layout.width), getHeight(context, layout.height));

                if (layout.width == -1) {
                    containerLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                if (layout.height == -1) {
                    containerLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                // Tracks the outermost view to be placed in the card, so the background colour
                // below lands on the wrapper when a background image is used.
                View containerView = layoutContainer;

                // A background image needs a FrameLayout around the inner layout; the extra
                // LinearLayout, filling the card, holds that frame.
                if (!styles.getBgImage().isEmpty()) {
                    LinearLayout bgLinearLayout = new LinearLayout(context);

                    LinearLayout.LayoutParams bgLinearLayoutLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    bgLinearLayout.setLayoutParams(bgLinearLayoutLayoutParams);

                    FrameLayout containerFrameLayout = new FrameLayout(context);

                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );

                    containerFrameLayout.setLayoutParams(frameLayoutParams);

                    if (!layout.styles.getBgImage().isEmpty()) {
                        ImageView.ScaleType scaleType = PlotlineFlowUtils.getScaleType(layout.styles);

                        // Receives the source, scale type, bgImageType and the container's raw dp
                        // width and height.
                        PlotlineFlowUtils.setBackgroundImage(
                                context,
                                containerFrameLayout,
                                layout.styles.bgImage,
                                scaleType,
                                layout.styles.bgImageType,
                                layout.width,
                                layout.height
                        );
                    }

                    containerFrameLayout.addView(containerView);
                    bgLinearLayout.addView(containerFrameLayout);
                    containerView = bgLinearLayout;
                }

                // Applied after any wrapping, so it goes on the outermost layer inside the card.
                if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
                    containerView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                layoutMaterialCardContainer.setLayoutParams(containerLayoutParams);
                // The card is transparent and, from Lollipop on, has no elevation, so its colour
                // comes from containerView and what remains of the card itself is its rounded
                // outline and stroke.
                layoutMaterialCardContainer.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                // Margins apply only when the card has LinearLayout params; a container built as a
                // video overlay keeps none and is placed by gravity instead.
                setMaterialCardLayoutMarginAndPadding(layoutMaterialCardContainer, containerLayoutParams, layout);
                layoutMaterialCardContainer.addView(containerView);

                if (styles.borderRadius != null) {
                    layoutMaterialCardContainer.setRadius(PlotlineFlowUtils.pxFromDp(styles.borderRadius));
                }

                if (styles.borderSize != null) {
                    layoutMaterialCardContainer.setStrokeWidth((int) PlotlineFlowUtils.pxFromDp(styles.borderSize));
                }

                if (PlotlineColors.checkColorHexCode(styles.borderColor)) {
                    layoutMaterialCardContainer.setStrokeColor(Color.parseColor(styles.borderColor));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    layoutMaterialCardContainer.setCardElevation(0);
                }

                // The reference comparison limits the close button to the step's root layout, so
                // nested containers never get one.
                if (stepInfo != null && stepInfo.showCloseButton && stepInfo.layout == layout) {
                    ImageView closeImageView = new ImageView(context);
                    // The default icon is set first and replaced by a tinted copy only when
                    // closeButtonColor passes the hex check.
                    closeImageView.setImageResource(R.drawable.plotline_ic_close);

                    if (PlotlineColors.checkColorHexCode(stepInfo.closeButtonColor)) {
                        closeImageView.setImageDrawable(PlotlineColors.setDrawableColor(
                                context,
                                R.drawable.plotline_ic_close,
                                Color.parseColor(stepInfo.closeButtonColor)
                        ));
                    }

                    closeImageView.setAdjustViewBounds(true);
                    closeImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView cardView = new MaterialCardView(context);
                    cardView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    // A radius this large rounds the square card into a circle.
                    cardView.setRadius(360.0f);

                    // Sized to the icon plus padding on both sides: closeButtonSize 24 with
                    // closeButtonPadding 4 gives a 32 dp square, and the content padding below
                    // leaves 24 dp for the icon.
                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                            (int) PlotlineFlowUtils.pxFromDp(stepInfo.closeButtonSize + (stepInfo.closeButtonPadding * 2)),
                            (int) PlotlineFlowUtils.pxFromDp(stepInfo.closeButtonSize + (stepInfo.closeButtonPadding * 2))
                    );

                    cardView.setContentPadding(
                            (int) PlotlineFlowUtils.pxFromDp(stepInfo.closeButtonPadding),
                            (int) PlotlineFlowUtils.pxFromDp(stepInfo.closeButtonPadding),
                            (int) PlotlineFlowUtils.pxFromDp(stepInfo.closeButtonPadding),
                            (int) PlotlineFlowUtils.pxFromDp(stepInfo.closeButtonPadding)
                    );

                    // A MaterialCardView is a FrameLayout, so END gravity puts the button in the
                    // top end corner; being added after containerView, it draws over the content.
                    frameLayoutParams.gravity = Gravity.END;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cardView.setElevation(0);
                    }

                    cardView.setLayoutParams(frameLayoutParams);
                    cardView.addView(closeImageView);
                    // The close button always passes true for both requireDismiss and isDismiss,
                    // with no action fields.
                    cardView.setOnClickListener(v -> {
                        if (onAction != null) {
                            onAction.onAction(
                                    stepInfo.stepId,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    true
                            );
                        }
                    });

                    layoutMaterialCardContainer.addView(cardView);
                }

                // The whole card becomes clickable only when both action and effect are non-empty.
                // Unlike buttons, a missing requireDismiss defaults to false here rather than to
                // shouldDismissByDefault.
                if (!layout.onAction.action.isEmpty() && !layout.onAction.effect.isEmpty()) {
                    layoutMaterialCardContainer.setOnClickListener(v -> {
                        if (onAction != null) {
                            onAction.onAction(
                                    stepInfo.stepId,
                                    layout.onAction.action,
                                    layout.onAction.effect,
                                    layout.onAction.target,
                                    layout.onAction.platform,
                                    layout.onAction.requireDismiss != null ? layout.onAction.requireDismiss : false,
                                    layout.onAction.isDismiss != null  ? layout.onAction.isDismiss : false
                            );
                        }
                    });
                }
                view = layoutMaterialCardContainer;
                break;

            case "VIDEO":
                // The check is strictly greater than M, so API 23 and below get no video node;
                // view stays null, and any container holding it then fails too.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    LinearLayout.LayoutParams mediaLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            layout.layoutWeight.intValue()
                    );

                    mediaLayoutParams.gravity = getLayoutGravity(layout.alignX);

                    View videoOverlay = null;

                    // A video flagged as corrupted returns null and fails its ancestors in the
                    // same way.
                    if (layout.videoSettings.isCorrupted) {
                        return null;
                    }

                    // Only the first child is used, as an overlay for the video. It is built with
                    // isFrameLayout true so that a CONTAINER overlay gets FrameLayout params, and
                    // a null overlay fails the video.
                    if (layout.layouts.size() > 0) {
                        videoOverlay = buildLayout(
                                context,
                                layout.layouts.get(0),
                                stepInfo,
                                onAction,
                                true,
                                shouldDismissByDefault
                        );

                        if (videoOverlay == null) {
                            return null;
                        }

                        // Only a CONTAINER honours isFrameLayout and so gets FrameLayout params. Any
                        // other overlay type carries LinearLayout params, which are copied into
                        // FrameLayout params with the same size and margins.
                        FrameLayout.LayoutParams overlayParams = videoOverlay.getLayoutParams() instanceof FrameLayout.LayoutParams
                                ? (FrameLayout.LayoutParams) videoOverlay.getLayoutParams()
                                : new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) videoOverlay.getLayoutParams());
                        // Gravity comes from the overlay node's own alignX and places it within
                        // its FrameLayout parent.
                        overlayParams.gravity = getLayoutGravity(layout.layouts.get(0).alignX);
                        videoOverlay.setLayoutParams(overlayParams);
                    }

                    PlotlineVideoView plotlineVideoView = new PlotlineVideoView(
                            context,
                            layout,
                            videoOverlay,
                            stepInfo,
                            new VideoDepthCallback() {
                                @Override
                                public void onViewWatched(String watchTime) {
                                    // The flow store is read when the watch event fires, not at
                                    // build time, so the event goes to whichever flow and journey
                                    // are active then.
                                    String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
                                    String activeJourneyId = Plotline.getInstance().getFlowStore().activeJourneyId;
                                    // Nothing is sent when the flow id or step id is null or
                                    // empty; the journey id may be null.
                                    if (activeFlowId != null && !activeFlowId.isEmpty() && stepInfo.stepId != null && !stepInfo.stepId.isEmpty()) {
                                        // Records a videoWatched action carrying the watch time
                                        // string reported by the video view.
                                        APIHelper.saveFlowAction(
                                                activeFlowId,
                                                stepInfo.stepId,
                                                activeJourneyId,
                                                "videoWatched",
                                                watchTime,
                                                false,
                                                null,
                                                null,
                                                null
                                        );
                                    }
                                }
                            },
                            onAction
                    );

                    // Same order as other nodes: params attached first, then margins, padding and
                    // size written into them.
                    plotlineVideoView.setLayoutParams(mediaLayoutParams);
                    setLinearLayoutMarginAndPadding(plotlineVideoView, mediaLayoutParams, layout);
                    setLayoutWidthAndHeight(plotlineVideoView, getWidth(context, layout.width), getHeight(context, layout.height));

                    view = plotlineVideoView;
                } else {
                    view = null;
                }
                break;

            case "SHAPEABLEIMAGE":
                // Under legacy Material this type yields null, which fails every container holding
                // it.
                if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    return null;
                }
                ShapeableImageView shapeableImage = new ShapeableImageView(context);

                LinearLayout.LayoutParams shapeableImageLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );

                shapeableImageLayoutParams.gravity = getLayoutGravity(layout.alignX);

                shapeableImage.setLayoutParams(shapeableImageLayoutParams);
                setLinearLayoutMarginAndPadding(shapeableImage, shapeableImageLayoutParams, layout);
                setLayoutWidthAndHeight(shapeableImage, getWidth(context, layout.width), getHeight(context, layout.height));

                // withCornerSize applies one pixel radius to all four corners of the current shape
                // model.
                if (styles.borderRadius != null) {
                    shapeableImage.setShapeAppearanceModel(
                            shapeableImage.getShapeAppearanceModel()
                                    .withCornerSize(
                                            PlotlineFlowUtils.pxFromDp(styles.borderRadius)
                                    )
                    );
                }

                if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
                    shapeableImage.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                shapeableImage.setScaleType(ImageView.ScaleType.FIT_XY);
                if (layout.width == 0 || layout.height == 0) {
                    shapeableImage.setAdjustViewBounds(true);
                }

                // Unlike IMAGE, no click listener is attached, so taps on a shapeable image report
                // nothing.
                PlotlineFlowUtils.loadImageIntoImageView(layout.value, context, shapeableImage);

                view = shapeableImage;
                break;

            case "CAROUSEL":
                if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    return null;
                }
                ArrayList<View> viewList = new ArrayList<>();

                int numberOfPages = layout.layouts.size();
                // A carousel with no pages returns null rather than an empty carousel.
                if (numberOfPages < 1) {
                    return null;
                }

                for (int i = 0; i < numberOfPages; i++) {
                    // Each page is built as an ordinary node; PlotlineCarousel receives the built
                    // views along with the same listener and flags.
                    View childView = buildLayout(
                            context,
                            layout.layouts.get(i),
                            stepInfo,
                            onAction,
                            false,
                            shouldDismissByDefault
                    );

                    if (childView == null) {
                        return null;
                    }

                    viewList.add(childView);
                }

                PlotlineCarousel carousel = new PlotlineCarousel(context, layout, viewList, stepInfo, onAction, isFrameLayout, shouldDismissByDefault);
                if (carousel == null) {
                    return null;
                }

                LinearLayout.LayoutParams carouselLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );

                carousel.setLayoutParams(carouselLayoutParams);

                // The carousel's params get no margins, so margin and padding are summed into
                // padding: margin left 8 and padding left 4 give 12 dp of left padding.
                carousel.setPadding(
                        (int) PlotlineFlowUtils.pxFromDp(layout.margin[3] + layout.padding[3]),
                        (int) PlotlineFlowUtils.pxFromDp(layout.margin[0] + layout.padding[0]),
                        (int) PlotlineFlowUtils.pxFromDp(layout.margin[1] + layout.padding[1]),
                        (int) PlotlineFlowUtils.pxFromDp(layout.margin[2] + layout.padding[2])
                );
                setLayoutWidthAndHeight(carousel, getWidth(context, layout.width), getHeight(context, layout.height));

                view = carousel;
                break;

            case "HORIZONTALSCROLL":
                // buildGrid in scrollable mode sizes each item explicitly and puts the node's left
                // and right margins on the first and last columns, so that spacing scrolls with
                // the content.
                LinearLayout gridLayout = buildGrid(context, stepInfo, layout, onAction, layout.styles, true);
                if (gridLayout == null) {
                    return null;
                }

                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
                horizontalScrollView.setHorizontalScrollBarEnabled(false);

                LinearLayout.LayoutParams horizontalViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                // Only top and bottom margins are set on the scroll view; the horizontal ones live
                // inside the grid.
                horizontalViewParams.setMargins(
                        0,
                        (int) PlotlineFlowUtils.pxFromDp(layout.margin[0]),
                        0,
                        (int) PlotlineFlowUtils.pxFromDp(layout.margin[2])
                );

                if (layout.width == -1) {
                    horizontalViewParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                if (layout.height == -1) {
                    horizontalViewParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                horizontalScrollView.setLayoutParams(horizontalViewParams);
                horizontalScrollView.addView(gridLayout);

                view = horizontalScrollView;
                break;

            case "GRID":
                // The same grid build without scrolling, so items in a row share its spare width
                // by weight.
                LinearLayout gridViewLayout = buildGrid(context, stepInfo, layout, onAction, layout.styles, false);
                if (gridViewLayout == null) {
                    return null;
                }

                MaterialCardView gridMaterialCardView = new MaterialCardView(context);
                // The card fills the parent width and wraps its height; only a -1 height changes
                // that below.
                ViewGroup.LayoutParams materialLayoutParamsGrid = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                gridMaterialCardView.setLayoutParams(materialLayoutParamsGrid);
                gridMaterialCardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                if (layout.width == -1) {
                    materialLayoutParamsGrid.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                if (layout.height == -1) {
                    materialLayoutParamsGrid.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }

                // Margins take effect because these are LinearLayout params and the same object is
                // already attached to the card.
                setMaterialCardLayoutMarginAndPadding(gridMaterialCardView, materialLayoutParamsGrid, layout);
                gridMaterialCardView.addView(gridViewLayout);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gridMaterialCardView.setCardElevation(0);
                }

                view = gridMaterialCardView;
                break;

            case "WEBVIEW":
                // A web view stored on the layout is reused; otherwise one is created now.
                PlotlineWebView webView = layout.webView;
                if (webView == null) {
                    DebugHelper.log("Webview not preloaded, creating new one");
                    webView = new PlotlineWebView(context, layout);
                }

                // The listener is set on each build, including on a reused view.
                webView.setActionListener(onAction);
                webView.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );
                webView.setLayoutParams(webViewParams);

                setLayoutWidthAndHeight(webView, getWidth(context, layout.width), getHeight(context, layout.height));
                setLinearLayoutMarginAndPadding(webView, webViewParams, layout);

                webViewParams.gravity = getLayoutGravity(layout.alignX);
                view = webView;
                break;

            case "REWARD":
                LinearLayout.LayoutParams rewardsLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );
                rewardsLayoutParams.gravity = getLayoutGravity(layout.alignX);

                // The params above are only used when an element comes back.
                RewardsElement rewardsElement = RewardsElement.getRewardsElement(context, layout, stepInfo, onAction);

                if (rewardsElement != null) {
                    rewardsElement.setLayoutParams(rewardsLayoutParams);
                    setLinearLayoutMarginAndPadding(rewardsElement, rewardsLayoutParams, layout);
                    setLayoutWidthAndHeight(rewardsElement, getWidth(context, layout.width), getHeight(context, layout.height));
                    view = rewardsElement;
                    break;
                }
                // Without a rewards element, the layout is handled like a Lottie layout

            case "LOTTIE":
                // A Lottie node needs a source in value; null or empty ends the build with null,
                // which also holds for a REWARD node that fell through.
                if (layout.value == null || layout.value.isEmpty()) {
                    return null;
                }

                LottieAnimationView lottieAnimationView = new LottieAnimationView(context);

                try {
                    // Setup of the font delegate is guarded, so a failure there is logged and the
                    // animation still loads.
                    if (layout.lottieSettings != null && layout.lottieSettings.shouldUseFontDelegate) {
                        lottieAnimationView.setFontAssetDelegate(new PlotlineFontAssetDelegate(context.getAssets()));
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }

                // A composition cached under the same source string is set directly; a miss loads
                // from the URL into this view.
                LottieComposition composition = LottieCache.getInstance().get(layout.value);

                lottieAnimationView.setAdjustViewBounds(true);

                if (composition != null) {
                    lottieAnimationView.setComposition(composition);
                } else {
                    LottieCache.loadAnimationFromUrl(context, lottieAnimationView, layout.value);
                }

                // Without settings, or without repeat set to true, the animation keeps Lottie's
                // defaults and plays once at normal speed.
                if (layout.lottieSettings != null) {
                    if (layout.lottieSettings.repeat != null && layout.lottieSettings.repeat) {
                        lottieAnimationView.setRepeatCount(ValueAnimator.INFINITE);
                    }

                    // Speed is applied whenever settings exist, whether or not repeat is set.
                    lottieAnimationView.setSpeed(layout.lottieSettings.speed);
                }

                LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        layout.layoutWeight.intValue()
                );
                lottieAnimationView.setLayoutParams(lottieParams);

                setLayoutWidthAndHeight(lottieAnimationView, getWidth(context, layout.width), getHeight(context, layout.height));
                setLinearLayoutMarginAndPadding(lottieAnimationView, lottieParams, layout);

                lottieParams.gravity = getLayoutGravity(layout.alignX);
                // Playback is requested as soon as the view is built.
                lottieAnimationView.playAnimation();

                lottieAnimationView.setOnClickListener(v -> {
                    // Like IMAGE, an effect of NONE suppresses the report; a missing
                    // requireDismiss defaults to true here regardless of shouldDismissByDefault.
                    if (onAction != null && !Objects.equals(layout.onAction.effect, "NONE")) {
                        onAction.onAction(
                                stepInfo.stepId,
                                layout.onAction.action,
                                layout.onAction.effect,
                                layout.onAction.target,
                                layout.onAction.platform,
                                layout.onAction.requireDismiss != null ? layout.onAction.requireDismiss : true,
                                layout.onAction.isDismiss != null  ? layout.onAction.isDismiss : false
                        );
                    }
                });

                view = lottieAnimationView;
                break;

            // Unknown types leave view null.
            default:
                break;
        }

        return view;
    }


    /**
     * Strings without liquid attributes are returned as given; others have their attributes
     * replaced from the step's liquidTagReplacements.
     */
    private static String getLiquidReplacedString(String oldString, @NonNull FlowStep stepInfo) {
        List<String> liquidArray = PlotlineFlowUtils.fetchLiquidAttributes(oldString);

        // Replace only if there is any liquid var in the string
        if (liquidArray.size() > 0) {
            oldString = PlotlineFlowUtils.replaceAttributes(oldString, stepInfo.liquidTagReplacements);
        }

        return oldString;
    }

    /**
     * Maps alignment strings to Gravity constants, giving NO_GRAVITY for anything unrecognised. A
     * null argument throws NullPointerException because a switch on a String calls hashCode.
     */
    public static int getLayoutGravity(String gravity) {
        int selectedGravity;

        switch (gravity) {
            case "START":
                selectedGravity = Gravity.START;
                break;

            case "END":
                selectedGravity = Gravity.END;
                break;

            case "CENTER":
                selectedGravity = Gravity.CENTER;
                break;

            case "BOTTOM":
                selectedGravity = Gravity.BOTTOM;
                break;

            case "TOP":
                selectedGravity = Gravity.TOP;
                break;

            default:
                selectedGravity = Gravity.NO_GRAVITY;
                break;
        }

        return selectedGravity;
    }

    /**
     * Converts decorations to HTML and sets the spanned result as the view's text.
     */
    private static void setTextFontStyle(List<String> textDecoration, TextView textView, String text) {
        CharSequence styledText = buildStyledText(textDecoration, text);
        textView.setText(styledText);
    }

    /**
     * Wraps the text in b, i, u and s tags for the BOLD, ITALIC, UNDERLINE and STRIKETHROUGH
     * entries found in textDecoration and parses the result with Html.fromHtml. The text itself is
     * parsed as HTML too, so markup characters in it are interpreted; an empty list adds no tags.
     */
    public static CharSequence buildStyledText(List<String> textDecoration, String text) {
        StringBuilder openingTags = new StringBuilder();
        StringBuilder closingTags = new StringBuilder();

        for (int i = 0; i < textDecoration.size(); i++) {
            if (textDecoration.contains("BOLD")) {
                openingTags.append("<b>");
                closingTags.append("</b>");
            }

            if (textDecoration.contains("ITALIC")) {
                openingTags.append("<i>");
                closingTags.append("</i>");
            }

            if (textDecoration.contains("UNDERLINE")) {
                openingTags.append("<u>");
                closingTags.append("</u>");
            }

            if (textDecoration.contains("STRIKETHROUGH")) {
                openingTags.append("<s>");
                closingTags.append("</s>");
            }
        }

        final String htmlString = openingTags + text + closingTags;

        return Html.fromHtml(htmlString);
    }

    /**
     * Applies a node's style to a TextView. A drawable background is built only when bgColor,
     * borderSize, borderRadius and borderColor are all present and valid, so a partial border
     * style leaves the existing background. With shouldHideBeforeLoading the view stays invisible
     * until a custom font loads, so the text is not shown in the fallback typeface first.
     */
    public static void setTextStyle(
            Context context,
            @NonNull StepLayout layout,
            @NonNull StepStyles styles,
            @NonNull TextView textView,
            String text,
            Boolean shouldHideBeforeLoading
    ) {
        if (PlotlineColors.checkColorHexCode(styles.bgColor)
                && styles.borderSize != null
                && styles.borderRadius != null
                && PlotlineColors.checkColorHexCode(styles.borderColor)) {

            Drawable background = PlotlineColors.setBothColorAndRadius(
                    context,
                    R.drawable.plotline_corner_radius,
                    styles.borderRadius,
                    Color.parseColor(styles.bgColor),
                    styles.borderSize,
                    Color.parseColor(styles.borderColor)
            );

            textView.setBackground(background);
        }

        // Zero or less means no line limit; a positive count truncates with an ellipsis at the
        // end, so text overflowing a limit of 2 ends in an ellipsis on the second line.
        if (styles.numberOfLines > 0) {
            textView.setMaxLines(styles.numberOfLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (styles.fontSize != null) {
            // Font size is read in sp, so it scales with the system text-size setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }

        if (PlotlineColors.checkColorHexCode(styles.fontColor)) {
            textView.setTextColor(Color.parseColor(styles.fontColor));
        }

        if (styles.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems, so 0.1 adds a tenth of the text size between letters.
            textView.setLetterSpacing(styles.fontSpacing);
        }

        textView.setAllCaps(false);
        // Aligns text within the view; alignX must be non-null for getLayoutGravity.
        textView.setGravity(getLayoutGravity(layout.alignX));
        setTextFontStyle(styles.textDecoration, textView, text);
        final PLFont font = new PLFont(styles);
        // Only a font that PLFont judges valid triggers a load; otherwise the default typeface
        // stays and the view is never hidden.
        if (font.isValid()) {
            if (shouldHideBeforeLoading) {
                textView.setVisibility(View.INVISIBLE);
            }

            FontHelper.loadTypeface(
                context,
                    font,
                    typeface -> {
                        // A null typeface leaves the current typeface and visibility unchanged.
                        if (typeface != null) {
                            textView.setTypeface(typeface);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }
    }

    /**
     * Writes into the view's current params, so setLayoutParams must come first, since a new view
     * has null params. Positive values are dp converted to pixels, -1 becomes MATCH_PARENT, and 0
     * or other negatives keep what the params already hold, WRAP_CONTENT for every caller here.
     */
    private static void setLayoutWidthAndHeight(View view, float width, float height) {
        if (width > 0) {
            view.getLayoutParams().width = (int) PlotlineFlowUtils.pxFromDp(width);
        }

        if (height > 0) {
            view.getLayoutParams().height = (int) PlotlineFlowUtils.pxFromDp(height);
        }

        if (width == -1) {
            view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }

        if (height == -1) {
            view.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Margins go into the supplied params, which must be the object already on the view, and
     * padding onto the view itself; both arrays are top, right, bottom, left in dp. Margin [4, 8,
     * 12, 16] becomes setMargins(16, 4, 8, 12) before conversion to pixels.
     */
    private static void setLinearLayoutMarginAndPadding(View view, LinearLayout.LayoutParams layoutParams, @NonNull StepLayout layout) {
        layoutParams.setMargins(
                (int) PlotlineFlowUtils.pxFromDp(layout.margin[3]),
                (int) PlotlineFlowUtils.pxFromDp(layout.margin[0]),
                (int) PlotlineFlowUtils.pxFromDp(layout.margin[1]),
                (int) PlotlineFlowUtils.pxFromDp(layout.margin[2])
        );

        view.setPadding(
                (int) PlotlineFlowUtils.pxFromDp(layout.padding[3]),
                (int) PlotlineFlowUtils.pxFromDp(layout.padding[0]),
                (int) PlotlineFlowUtils.pxFromDp(layout.padding[1]),
                (int) PlotlineFlowUtils.pxFromDp(layout.padding[2])
        );
    }

    /**
     * Only margins are set, and only for LinearLayout params; a card with FrameLayout params, as
     * in a video overlay, keeps zero margins. Container padding goes on the inner layout instead.
     */
    private static void setMaterialCardLayoutMarginAndPadding(View view, ViewGroup.LayoutParams layoutParams, @NonNull StepLayout layout) {
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(
                    (int) PlotlineFlowUtils.pxFromDp(layout.margin[3]),
                    (int) PlotlineFlowUtils.pxFromDp(layout.margin[0]),
                    (int) PlotlineFlowUtils.pxFromDp(layout.margin[1]),
                    (int) PlotlineFlowUtils.pxFromDp(layout.margin[2])
            );
        }
    }

    /**
     * Maps VERTICAL and HORIZONTAL to LinearLayout orientations; any other value gives vertical,
     * and null throws as in any String switch.
     */
    private static int getLayoutDirection(String direction) {
        int layoutDirection;

        switch (direction) {
            case "VERTICAL":
                layoutDirection = LinearLayout.VERTICAL;
                break;

            case "HORIZONTAL":
                layoutDirection = LinearLayout.HORIZONTAL;
                break;

            default:
                layoutDirection = LinearLayout.VERTICAL;
                break;
        }

        return layoutDirection;
    }

    /**
     * Collects image URLs in pre-order: the node's own image, a container's image background,
     * video control icons, then each child's list. Duplicates are kept, and a Lottie background is
     * left to fetchLottieLayouts.
     */
    public static List<String> fetchImageResourcesList(StepLayout root) {
        List<String> allImageUrls = new ArrayList<>();

        if (root.layoutType.equals("IMAGE") || root.layoutType.equals("SHAPEABLEIMAGE")) {
            allImageUrls.add(root.value);
        }

        if (root.layoutType.equals("CONTAINER") && !root.styles.getBgImage().isEmpty() &&
                Objects.equals(root.styles.bgImageType, "IMAGE")) {
            allImageUrls.add(root.styles.bgImage);
        }

        // Play, pause, mute and unmute icons are added when non-null and non-empty; expand and
        // minimise icons when non-empty.
        if (root.layoutType.equals("VIDEO") && root.videoSettings != null) {
            if (root.videoSettings.pauseButtonUrl != null && !root.videoSettings.pauseButtonUrl.isEmpty())
                allImageUrls.add(root.videoSettings.pauseButtonUrl);

            if (root.videoSettings.playButtonUrl != null && !root.videoSettings.playButtonUrl.isEmpty())
                allImageUrls.add(root.videoSettings.playButtonUrl);

            if (root.videoSettings.muteUrl != null && !root.videoSettings.muteUrl.isEmpty())
                allImageUrls.add(root.videoSettings.muteUrl);

            if (root.videoSettings.unmuteUrl != null && !root.videoSettings.unmuteUrl.isEmpty())
                allImageUrls.add(root.videoSettings.unmuteUrl);

            if (!root.videoSettings.expandUrl.isEmpty())
                allImageUrls.add(root.videoSettings.expandUrl);

            if (!root.videoSettings.minimizeUrl.isEmpty())
                allImageUrls.add(root.videoSettings.minimizeUrl);
        }

        for (StepLayout child : root.layouts) {
            List<String> imageUrls = fetchImageResourcesList(child);
            allImageUrls.addAll(imageUrls);
        }

        return allImageUrls;
    }

    /**
     * Returns video nodes rather than URLs, so callers get each node's settings with its source;
     * nodes lacking settings or a value are skipped.
     */
    public static List<StepLayout> fetchVideoResources(StepLayout root) {
        List<StepLayout> allVideoLayouts = new ArrayList<>();

        if (root.layoutType.equals("VIDEO") && root.videoSettings != null && root.value != null) {
            allVideoLayouts.add(root);
        }

        for (StepLayout child : root.layouts) {
            List<StepLayout> videoLayouts = fetchVideoResources(child);
            allVideoLayouts.addAll(videoLayouts);
        }

        return allVideoLayouts;
    }

    /**
     * A node without styles returns an empty list without visiting its children, so fonts below it
     * are not collected. Duplicates are kept.
     */
    public static List<PLFont> fetchFontResourcesList(StepLayout root) {
        List<PLFont> allFonts = new ArrayList<>();

        if (root.styles == null)
            return allFonts;

        final PLFont styleFont = new PLFont(root.styles);
        if (styleFont.isValid()) {
            allFonts.add(styleFont);
        }

        for (StepLayout child : root.layouts) {
            List<PLFont> fonts = fetchFontResourcesList(child);
            allFonts.addAll(fonts);
        }

        return allFonts;
    }

    /**
     * Depth-first search of a built view tree that returns the first PlotlineVideoView met, or
     * null; with several videos only the earliest in child order is found.
     */
    public static PlotlineVideoView getVideoView(View contentLayout) {
        if (contentLayout == null) {
            return null;
        }

        if (contentLayout instanceof PlotlineVideoView) {
            return (PlotlineVideoView) contentLayout;
        }

        if (contentLayout instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) contentLayout;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                PlotlineVideoView videoView = getVideoView(child);
                if (videoView != null) {
                    return videoView;
                }
            }
        }

        return null;
    }

    /**
     * Scans only TEXT and BUTTON values, the same nodes whose text goes through
     * getLiquidReplacedString when built.
     */
    public static List<String> fetchAttributesToReplace(StepLayout root) {
        List<String> allAttributes = new ArrayList<>();

        if (root.layoutType.equals("TEXT") || root.layoutType.equals("BUTTON")) {
            allAttributes.addAll(PlotlineFlowUtils.fetchLiquidAttributes(root.value));
        }

        for (StepLayout child : root.layouts) {
            List<String> attributes = fetchAttributesToReplace(child);
            allAttributes.addAll(attributes);
        }

        return allAttributes;
    }

    /**
     * Collects WEBVIEW nodes marked for preloading; when built, the WEBVIEW case reuses
     * layout.webView if it is set.
     */
    public static List<StepLayout> fetchWebViewLayouts(StepLayout root) {
        List<StepLayout> allWebViewLayouts = new ArrayList<>();

        if (root.layoutType.equals("WEBVIEW") && root.preloadWebview) {
            allWebViewLayouts.add(root);
        }

        for (StepLayout child : root.layouts) {
            List<StepLayout> webViewLayouts = fetchWebViewLayouts(child);
            allWebViewLayouts.addAll(webViewLayouts);
        }

        return allWebViewLayouts;
    }

    /**
     * Collects Lottie sources: the value of each LOTTIE node, which is also the key the LOTTIE
     * case looks up in LottieCache, and a container's background when its type is LOTTIE.
     */
    public static List<String> fetchLottieLayouts(StepLayout root) {
        List<String> allLottieAnimations = new ArrayList<>();

        if (root.layoutType.equals("LOTTIE")) {
            allLottieAnimations.add(root.value);
        }

        if (root.layoutType.equals("CONTAINER") && !root.styles.getBgImage().isEmpty() &&
            Objects.equals(root.styles.bgImageType, "LOTTIE")) {
            allLottieAnimations.add(root.styles.bgImage);
        }

        for (StepLayout child : root.layouts) {
            List<String> lottieAnimations = fetchLottieLayouts(child);
            allLottieAnimations.addAll(lottieAnimations);
        }

        return allLottieAnimations;
    }

    /**
     * Arranges a node's children in rows of numCols horizontal LinearLayouts stacked in a vertical
     * one. Returns null when numCols is zero or less, when there are no children, or when any
     * child fails. Children use the five-argument buildLayout, so they get its default dismiss
     * behaviour, not the caller's shouldDismissByDefault.
     */
    private static LinearLayout buildGrid(Context context, @NonNull FlowStep stepInfo, StepLayout layout, Flows.ActionListener onAction, @NonNull StepStyles styles, Boolean isScrollable) {
        LinearLayout outerLayout = new LinearLayout(context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams outerLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // setLayoutWidthAndHeight near the end writes the node's size into these params.
        outerLayout.setLayoutParams(outerLayoutParams);

        GridSettings gridSettings = layout.gridSettings;

        if (gridSettings.numCols > 0 && !layout.layouts.isEmpty()) {
            int totalItems = layout.layouts.size();
            int columns = gridSettings.numCols;

            // Calculate the number of rows based on the total items and columns
            int rows = (int) Math.ceil((double) totalItems / columns); // Round up the division

            int currentIndex = 0;

            // With 7 items and 3 columns there are 3 rows and the last holds one item; in a
            // non-scrollable grid that item's weight of 1 gives it all of its row's spare width.
            for (int row = 0; row < rows; row++) {
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                rowLayout.setLayoutParams(rowParams);

                for (int col = 0; col < columns; col++) {
                    if (currentIndex < totalItems) {
                        // currentIndex runs across rows, so items fill left to right then top to
                        // bottom, and the check above stops the final row short.
                        StepLayout childLayoutData = layout.layouts.get(currentIndex++);
                        View childLayout = buildLayout(
                                context,
                                childLayoutData,
                                stepInfo,
                                onAction,
                                false
                        );

                        if (childLayout == null) {
                            return null;
                        }

                        // Each item takes an equal share of the row, unless scrollable
                        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1.0f // Item takes equal space in the row
                        );

                        // Scrollable items are sized from the first child layout of each item, in
                        // dp. An item with no child layout keeps the size it was built with. These
                        // sizes replace the equal-share weight params.
                        if (isScrollable) {
                            boolean isLeaf = childLayoutData.layouts.isEmpty();
                            // An item with children takes its first child's dp width and height in
                            // pixels, so a first child of 120 by 80 dp gives a 120 by 80 dp cell;
                            // a leaf keeps the pixel size set during its own build.
                            int width = isLeaf ? childLayout.getLayoutParams().width : (int) PlotlineFlowUtils.pxFromDp(childLayoutData.layouts.get(0).width);
                            int height = isLeaf ? childLayout.getLayoutParams().height : (int) PlotlineFlowUtils.pxFromDp(childLayoutData.layouts.get(0).height);
                            childParams = new LinearLayout.LayoutParams(width, height);

                        }

                        // For a card-built item such as a CONTAINER or GRID, index 0 is the
                        // content inside the card, and forcing it to MATCH_PARENT makes it fill
                        // the cell; a close button, added later, is never index 0. This replaces
                        // that child's earlier params.
                        if(childLayout instanceof ViewGroup && ((ViewGroup) childLayout).getChildCount() > 0){
                            ViewGroup childLayoutGroup = (ViewGroup) childLayout;
                            View childView = childLayoutGroup.getChildAt(0);
                            childView.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                        }

                        // Horizontal spacing logic
                        int stepRightMargin = (int) PlotlineFlowUtils.pxFromDp(layout.margin[1]);
                        int stepLeftMargin = (int) PlotlineFlowUtils.pxFromDp(layout.margin[3]);

                        // Horizontal gaps go before each column except the first. In a scrollable
                        // grid the first column gets the node's left margin instead and the last
                        // column its right margin: with hSpacing 8 and margins 16, three columns
                        // get left margins 16, 8 and 8, and only the third a right margin of 16.
                        int marginLeft = col == 0 ? 0 : (int) PlotlineFlowUtils.pxFromDp(gridSettings.hSpacing);
                        marginLeft = (isScrollable && col == 0) ?
                                stepLeftMargin : marginLeft;
                        int marginRight = (isScrollable && col == columns - 1) ?
                                stepRightMargin : 0;


                        // Vertical spacing logic
                        int marginTop = (row == 0) ? 0 : (int) PlotlineFlowUtils.pxFromDp(gridSettings.vSpacing);
                        // Vertical gaps go above every row except the first, so vSpacing separates
                        // rows without adding space at the top or bottom.
                        int marginBottom = 0;

                        // Add dynamic margins for both horizontal and vertical spacing
                        childParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                        // These params replace any margins the child set from its own margin array
                        // during its build.
                        childLayout.setLayoutParams(childParams);
                        rowLayout.addView(childLayout);
                    }
                }

                // Each row is added once its columns are filled, even when the last row is short.
                outerLayout.addView(rowLayout);
            }

            // Set padding for the outer layout
            outerLayout.setPadding(
                    (int) PlotlineFlowUtils.pxFromDp(layout.padding[3]),
                    (int) PlotlineFlowUtils.pxFromDp(layout.padding[0]),
                    (int) PlotlineFlowUtils.pxFromDp(layout.padding[1]),
                    (int) PlotlineFlowUtils.pxFromDp(layout.padding[2])
            );

            // Set background color
            if (PlotlineColors.checkColorHexCode(styles.bgColor)) {
                // The colour goes on the outer layout, behind every row, and only after passing
                // the hex check.
                outerLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
            }

            // Set the width and height of the outer layout
            setLayoutWidthAndHeight(outerLayout, getWidth(context, layout.width), getHeight(context, layout.height));

        } else {
            // A grid with no columns or no children fails, and the GRID and HORIZONTALSCROLL cases
            // turn this into a null node.
            return null;
        }

        return outerLayout;
    }
}
