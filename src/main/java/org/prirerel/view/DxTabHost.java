/*
 * Draws a strip of text tabs across the top of a ViewAnimator and shows the children below it.
 * setLabels fills the label and enabled arrays that onDraw walks up to tabCount, and setShowTabs
 * moves the top padding down by the strip height so the children lay out beneath it. onDraw splits
 * the width into visibleTabs equal slots and paints the background, pressed highlight, underlines,
 * dividers, current-tab indicator and labels in that order, so later layers cover earlier ones.
 * Touches inside the strip are intercepted and consumed, and setCurrentTab switches the displayed
 * child and notifies the registered listener.
 */
package org.prirerel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

/**
 * Custom tab host view
 */
public class DxTabHost extends ViewAnimator {
    private int tabCount = 0;
    private int currentTab = 0;
    /**
     * A value of -1 means no slot is highlighted; onDraw paints the pressed highlight only for an
     * index of zero or more.
     */
    private int pressedTab = -1;
    /**
     * Set in pixels by the constructor; the strip's height, its touch area and the extra top
     * padding all use it.
     */
    private float tabHeight;
    private float indicatorHeight;
    private float textSize;
    private String[] labels;
    private boolean[] tabEnabled;
    private Paint backgroundPaint;
    private Paint indicatorPaint;
    private Paint currentTabPaint;
    private Paint textPaint;
    private Paint selectedTextPaint;
    private Paint disabledTextPaint;
    private Paint disabledTabPaint;
    private Paint dividerPaint;
    private Paint enabledUnderlinePaint;
    private boolean showTabs;
    private int visibleTabs = 3; // Number of slots the view width is divided into when drawing tabs
    private OnTabChangedListener tabChangedListener;
    /**
     * This is the top padding from the layout, kept so that setShowTabs adds the strip height to
     * it exactly once however often it is toggled.
     */
    private int basePaddingTop;
    private float underlineHeight;

    /**
     * Listener to notify the client about changes to the displayed tab.
     */
    public interface OnTabChangedListener {
        /**
         * Called when the tab host changes its displayed tab.
         *
         * @param newTab The newly selected tab index.
         * @param oldTab The previously selected tab index.
         */
        void onTabChanged(int newTab, int oldTab);
    }

    public DxTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This must be read before setShowTabs(true) below adds tabHeight to the padding, or the
        // strip height would count twice.
        this.basePaddingTop = getPaddingTop();

        // density converts dp to pixels, and scaledDensity also follows the user's font size
        // setting. At density 2, the tab height is 90 px, the indicator 12 px and the underline 3
        // px.
        float scale = getResources().getDisplayMetrics().density;
        float fontScale = getResources().getDisplayMetrics().scaledDensity;

        this.tabHeight = 45 * scale;
        this.indicatorHeight = 6 * scale;
        this.underlineHeight = 1.5f * scale;
        this.textSize = 12 * fontScale;

        // This runs after tabHeight is set because it pads by that height, and initPaints needs
        // the textSize set above.
        setShowTabs(true);
        initPaints();
        // A view group skips onDraw unless told otherwise, and onDraw paints the strip.
        setWillNotDraw(false);
    }

    /**
     * With no listener registered, a tab change is not reported.
     */
    private void notifyTabChanged(int newTab, int oldTab) {
        if (tabChangedListener != null) {
            tabChangedListener.onTabChanged(newTab, oldTab);
        }
    }

    /**
     * The three text paints differ only in colour, and centre alignment makes the x passed to
     * drawText the middle of a slot.
     */
    private void initPaints() {
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.BLACK);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.parseColor("#929292"));
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.selectedTextPaint = new Paint();
        this.selectedTextPaint.setAntiAlias(true);
        this.selectedTextPaint.setColor(Color.parseColor("#fdfdfd"));
        this.selectedTextPaint.setTextSize(this.textSize);
        this.selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        this.selectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.disabledTextPaint = new Paint();
        this.disabledTextPaint.setAntiAlias(true);
        this.disabledTextPaint.setColor(Color.parseColor("#3c3c3c"));
        this.disabledTextPaint.setTextSize(this.textSize);
        this.disabledTextPaint.setTextAlign(Paint.Align.CENTER);
        this.disabledTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.indicatorPaint = new Paint();
        this.indicatorPaint.setColor(Color.parseColor("#30b7e6"));

        this.enabledUnderlinePaint = new Paint();
        this.enabledUnderlinePaint.setColor(Color.parseColor("#33B4E4"));

        this.disabledTabPaint = new Paint();
        this.disabledTabPaint.setColor(Color.parseColor("#3c3c3c"));

        this.currentTabPaint = new Paint();
        this.currentTabPaint.setColor(Color.parseColor("#185973"));

        this.dividerPaint = new Paint();
        this.dividerPaint.setColor(Color.parseColor("#252625"));

    }

    /**
     * Gets the index of the currently selected tab.
     *
     * @return The index of the currently selected tab.
     */
    public int getCurrentTab() {
        return this.currentTab;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.showTabs) {
            float width = getWidth();

            // The slot count is fixed by visibleTabs and does not depend on tabCount, so 720 px
            // gives 240 px slots even with two labels.
            float tabWidth = width / this.visibleTabs;

            canvas.drawRect(0, 0, width, this.tabHeight, this.backgroundPaint);

            if (this.pressedTab >= 0) {
                float start = this.pressedTab * tabWidth;
                // The -1 leaves a one-pixel gap at the right edge of the slot.
                canvas.drawRect(start, 0, start + tabWidth - 1, this.tabHeight, this.currentTabPaint);
            }

            // The underline fills the bottom underlineHeight pixels of the strip. With a 90 px
            // strip and a 3 px underline, it spans 87 to 90.
            float underlineTop = this.tabHeight - this.underlineHeight;

            for (int i = 0; i < this.tabCount; ++i) {
                if (this.tabEnabled[i]) {
                    float start = i * tabWidth;
                    canvas.drawRect(start, underlineTop, start + tabWidth - 1, underlineTop + this.underlineHeight, this.enabledUnderlinePaint);
                }
            }

            // The dividers cover the middle 60% of the strip's height, from 18 to 72 on a 90 px
            // strip.
            float dividerTop = this.tabHeight * 0.2f;

            for (int i = 1; i < this.tabCount; ++i) {
                float x = i * tabWidth;
                // The divider on the left edge of the pressed slot uses the text paint instead of
                // the divider paint.
                canvas.drawLine(x, dividerTop, x, this.tabHeight - dividerTop, this.pressedTab != i ? this.dividerPaint : this.textPaint);
            }

            // The indicator is drawn after the underlines, so it covers the underline in the
            // current slot.
            if (this.currentTab >= 0) {
                float start = this.currentTab * tabWidth;
                canvas.drawRect(start, this.tabHeight - this.indicatorHeight, start + tabWidth - 1, this.tabHeight, this.indicatorPaint);
            }

            for (int i = 0; i < this.tabCount; ++i) {
                if (this.tabEnabled[i]) {
                    // The baseline is half of underlineTop plus a quarter of the text size. With
                    // underlineTop 87 and 24 px text, that gives 43.5 + 6 = 49.5.
                    canvas.drawText(this.labels[i], (i + 0.5f) * tabWidth, 0.5f * underlineTop + this.textSize * 0.25f, (i == this.currentTab) ? this.selectedTextPaint : this.textPaint);
                } else {
                    canvas.drawText(this.labels[i], (i + 0.5f) * tabWidth, 0.5f * underlineTop + this.textSize * 0.25f, disabledTextPaint);
                }
            }
        }

        // The strip is painted first, and then the superclass draws.
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!this.showTabs)
            return super.onInterceptTouchEvent(event);

        // Events at or above the strip's bottom edge are taken from the children; events below it
        // clear the highlight and go on to the children.
        if (event.getY() <= this.tabHeight) {
            return true;
        } else {
            this.pressedTab = -1;
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.showTabs)
            return super.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        // The hit slot has the drawn slot width, width / visibleTabs. For example, 720 / 3 = 240,
        // so x = 400 selects tab 1.
        int tab = (int) (x / ((float) getWidth() / this.visibleTabs));
        // A touch in the strip whose slot falls past the last label falls through. For example, x
        // = 600 on a 720 px width with two labels gives slot 2.
        if (y >= 0 && y <= this.tabHeight) {
            if (tab >= 0 && this.tabCount > tab) {
                event.getAction();
                // A highlight left on a disabled tab is dropped.
                if (this.pressedTab >= 0 && !this.tabEnabled[this.pressedTab]) {
                    this.pressedTab = -1;
                }
                // Only the strip's rectangle is redrawn.
                invalidate(0, 0, getWidth(), (int) tabHeight);
                return true;
            }
        }

        this.pressedTab = -1;
        invalidate(0, 0, getWidth(), (int) tabHeight);

        return super.onTouchEvent(event);
    }

    /**
     * Sets the current tab to the specified tab index.
     *
     * @param tabId The index of the tab to set as current.
     */
    public void setCurrentTab(int tabId) {
        // The listener is called even when tabId equals the old tab.
        int oldTab = this.currentTab;

        this.currentTab = tabId;

        // The same index picks both the child and the tab, so the child order must match the order
        // of the labels.
        super.setDisplayedChild(tabId);
        invalidate(0, 0, getWidth(), (int) tabHeight);

        notifyTabChanged(this.currentTab, oldTab);
    }

    /**
     * This keeps the caller's array, so later writes to it change the drawn labels. It resets
     * every tab to enabled, and a null array throws on length.
     */
    public void setLabels(String[] labels) {
        this.tabCount = labels.length;

        this.labels = labels;

        this.tabEnabled = new boolean[this.tabCount];

        for (int i = 0; i < this.tabCount; ++i) {
            this.tabEnabled[i] = true;
        }

        invalidate();
    }

    /**
     * Sets the tab change listener to be used by this tab host.
     *
     * @param listener The tab change listener.
     */
    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.tabChangedListener = listener;
    }

    /**
     * The padding is always rebuilt from basePaddingTop. With a base of 8 and a strip of 90, tabs
     * on gives 98 and tabs off gives 8.
     */
    public void setShowTabs(boolean showTabs) {
        this.showTabs = showTabs;

        if (this.showTabs) {
            setPadding(getPaddingLeft(), this.basePaddingTop + (int) (this.tabHeight), getPaddingRight(), getPaddingBottom());
        } else {
            setPadding(getPaddingLeft(), this.basePaddingTop, getPaddingRight(), getPaddingBottom());
        }

        invalidate();
    }
}
