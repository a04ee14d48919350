/*
 * A FrameLayout that switches between two children it inflates itself: a progress indicator and an
 * empty-state panel holding an icon and a message. Constructors read the styled attributes once,
 * taking the icon and message colours, then add both children hidden as GONE, except in the layout
 * editor. The public show and hide methods set visibility at once, and the animated variants fade
 * a child over 250 ms. On a configuration change the empty panel is inflated again, carrying over
 * its visibility, text, drawable and message colour.
 */
package org.prirerel.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import resources.ResourceHelper;

import fonts.FontDrawable;

public class SmartProgressBar extends FrameLayout {

    private boolean initialized = false;

    private View progressView;
    /**
     * Both children are added in readAttributes. The progress view comes first, so a visible empty
     * panel is drawn above it.
     */
    private View emptyView;

    /**
     * These point into the current emptyView and are reassigned when the panel is inflated again,
     * so setEmptyContent always edits the attached panel.
     */
    private SImageView imageView;
    private STextView textView;

    public RetryCallback retryCallback;
    /**
     * Read from styleable index 8, or from a colour resource by default; used to tint font icons.
     */
    private int imageColor;
    private int messageColor;

    public SmartProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SmartProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Either view may be null. Both are made VISIBLE before fading so that the animation shows;
     * endAction runs only after the fade-out has finished.
     */
    private void switchViews(View fadeOutView, View fadeInView, Runnable endAction) {
        if (fadeInView != null) {
            fadeInView.setVisibility(View.VISIBLE);
            fadeIn(fadeInView);
        }

        if (fadeOutView != null) {
            fadeOutView.setVisibility(View.VISIBLE);
            fadeOut(fadeOutView, endAction);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void fadeIn(final View fadeInView) {
        // Starts from transparent even if the view was already visible, so the fade always runs
        // from 0 to 1.
        fadeInView.setAlpha(0f);
        fadeInView.animate()
                .alpha(1f)
                .setDuration(250)
                .setListener(null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void fadeOut(final View fadeOutView, final Runnable endAction) {
        fadeOutView.setAlpha(1f);
        fadeOutView.animate()
                .alpha(0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is applied only once alpha reaches 0, so the view keeps its layout
                        // space during the fade.
                        fadeOutView.setVisibility(View.GONE);
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        TypedArray attr = null;
        try {
            // If the styleable cannot be resolved, attr stays null and no child is created.
            attr = context.obtainStyledAttributes(attrs, ResourceHelper.getStyleable("SmartProgressBar"));
        }
        catch( ResourceHelper.ResourceNotFoundException e ) {
            e.printStackTrace();
        }

        if (attr != null) {

            try {
                // If the first colour lookup throws, the second is skipped and both colours stay
                // 0.
                imageColor = attr.getColor(8, getResources().getColor(ResourceHelper.getColorId("smpImageColor")));
                messageColor = attr.getColor(3, getResources().getColor(ResourceHelper.getColorId("smpMessageColor")));
            }
            catch( ResourceHelper.ResourceNotFoundException e ) {
                e.printStackTrace();
            }

            // skip if in preview mode
            if (!isInEditMode()) {
                initProgressView(inflater, attr);
                initEmptyView(inflater, attr);
            }

            // Recycled only after both init methods have read from it.
            attr.recycle();
        }

    }

    private void initEmptyView(LayoutInflater inflater, TypedArray attr) {
        try {
            // Inflated with attachToRoot false so the layout params come from this parent; it is
            // attached by the addView call below.
            emptyView = inflater.inflate(ResourceHelper.getLayoutId("smartprogressbar_empty"), this, false);
            imageView = (SImageView) emptyView.findViewById( ResourceHelper.getId("emptyImageView"));

            textView = (STextView) emptyView.findViewById(ResourceHelper.getId("emptyTextView"));
            textView.setTextColor( messageColor );
            // Fall back to the default icon when no drawable attribute is set.
            Drawable emptyDrawable = FontDrawable.create(getResources(), attr.getResourceId(7, ResourceHelper.getDrawableId("icon_spb")));
            // Only font icons are tinted; any other drawable is shown with its own colours.
            if (emptyDrawable instanceof FontDrawable) {
                // Tint the font icon
                FontDrawable emptyDrawableFont = (FontDrawable) emptyDrawable;
                emptyDrawableFont.setColor(imageColor);
            }

            imageView.setImageDrawable(emptyDrawable);

            // Index 1 holds a string resource id; desc_empty is used when none is set.
            textView.setText(attr.getResourceId(1, ResourceHelper.getStringId("desc_empty")));

            // Hidden until showEmpty or the animated methods change it.
            emptyView.setVisibility(GONE);
            addView(emptyView);
        }
        catch( ResourceHelper.ResourceNotFoundException e ) {
            e.printStackTrace();
        }
    }

    private void initProgressView(LayoutInflater inflater, TypedArray attr) {
        try {
            progressView = inflater.inflate(ResourceHelper.getLayoutId("smartprogressbar_progress"), this, false);
        }
        catch( ResourceHelper.ResourceNotFoundException e ) {
            e.printStackTrace();
        }

        progressView.setVisibility(View.GONE);

        addView(progressView);
    }

    public boolean isProgressShowing() {
        // An INVISIBLE progress view counts as not showing; only VISIBLE returns true.
        return progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * Both arguments are resource ids, not a literal string or a drawable.
     */
    public void setEmptyContent(int message, int icon) {
        textView.setText(message);
        // Tint the new icon with the configured image color.
        imageView.setImageResource(icon);
        imageView.setFontDrawableColor(imageColor);
    }

    /**
     * Switches instantly, with no fade; at most one child is left visible.
     */
    public void showEmpty() {
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    public void animateShowProgress() {
        // The empty panel is left as it is, so if it was showing, both children end up visible.
        switchViews(null, progressView, null);
    }

    public void hideAll() {
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    public void animateHideProgress() {
        // Fades the progress view out and sets it to GONE when the animation ends.
        switchViews(progressView, null, null);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Save the information of the empty view.
        int emptyVisibility = emptyView.getVisibility();

        String emptyMessage = null;
        Drawable emptyImage = null;
        try {
            STextView emptyTextView = (STextView) emptyView.findViewById(ResourceHelper.getId("emptyTextView"));
            // Only the plain text is kept; the drawable object itself is moved to the new
            // ImageView.
            emptyMessage = emptyTextView.getText().toString();
            emptyImage = ((SImageView) emptyView.findViewById(ResourceHelper.getId("emptyImageView"))).getDrawable();
        }
        catch( ResourceHelper.ResourceNotFoundException e ) {
            e.printStackTrace();
        }


        // Remove the old empty view
        removeView(emptyView);
        // Create the new empty view from the layout resource.
        try {
            emptyView = inflater.inflate(ResourceHelper.getLayoutId("smartprogressbar_empty"), this, false);
            // Set the visibility of the empty view to the visibility of the old view.
            emptyView.setVisibility(emptyVisibility);
        }
        catch( ResourceHelper.ResourceNotFoundException e ) {
            e.printStackTrace();
        }

        // Copy image, message and message colour from the old view to the new one, whose children
        // setEmptyContent now changes.
        try {
            imageView = (SImageView) emptyView.findViewById(ResourceHelper.getId("emptyImageView"));
            textView = (STextView) emptyView.findViewById(ResourceHelper.getId("emptyTextView"));
            textView.setTextColor(messageColor);
            if (emptyMessage != null) {
                textView.setText(emptyMessage);
            }
            if (emptyImage != null)
                imageView.setImageDrawable(emptyImage);
        }
        catch( ResourceHelper.ResourceNotFoundException e ) {
            e.printStackTrace();
        }

        // Add the new empty view to the container.
        addView(emptyView);

    }

    public void setRetryCallback(RetryCallback callback) {
        retryCallback = callback;
    }

    public interface RetryCallback {
    }

}
