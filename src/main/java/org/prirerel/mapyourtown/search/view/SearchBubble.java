/*
 * Text view that shows a bubble which appears and disappears with optional animations and can
 * switch between three visual styles. The constructor loads add and remove animations and a grey
 * text colour by resource name. attachSearchBar must then be called so that clicks focus the bar
 * and the bar receives the animation events. showText toggles visibility and text, and
 * setBubbleViewStyle swaps the background and text colour.
 */
package org.prirerel.mapyourtown.search.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import resources.ResourceHelper;

import org.prirerel.views.STextView;

public class SearchBubble extends STextView {
    /**
     * Starts at 0, so a first setBubbleViewStyle(0) does nothing and the background from the
     * layout stays.
     */
    private int bubbleStyle = 0;
    private final int greyTextColor;
    private final Animation addAnimation;
    private final Animation removeAnimation;

    public SearchBubble(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The ids stay 0 if a lookup throws; the loads below run either way.
        int addAnimId = 0;
        int removeAnimId = 0;
        int greyColorId = 0;
        try {
            addAnimId = ResourceHelper.getAnimId("bubble_add");
            removeAnimId = ResourceHelper.getAnimId("bubble_del");
            greyColorId = ResourceHelper.getColorId("searchTxtGrey");
        } catch (final ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        addAnimation = AnimationUtils.loadAnimation(context, addAnimId);
        removeAnimation = AnimationUtils.loadAnimation(context, removeAnimId);
        greyTextColor = getResources().getColor(greyColorId);
    }

    public void attachSearchBar(final SearchBar searchBar) {
        // A bubble click moves focus to the bar before telling the bar which bubble event
        // occurred.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                searchBar.requestFocus();
                searchBar.onBubbleClick();
            }
        });

        // Both animations report to the bar, so it hears the start and end of every animated add
        // or remove.
        addAnimation.setAnimationListener(searchBar);
        removeAnimation.setAnimationListener(searchBar);
    }

    public void showText(final String text, final boolean show,
                         final boolean isAnimated) {
        // Visibility changes first, so a removed bubble is already GONE when its remove animation
        // starts; without animation any running one is cleared.
        setVisibility(show ? View.VISIBLE : View.GONE);
        setText(text);
        if (isAnimated) {
            startAnimation(show ? addAnimation : removeAnimation);
        } else {
            clearAnimation();
        }
    }

    public void setBubbleViewStyle(final int style) {
        // Repeating the current style skips the resource lookups. Styles 1 and 2 give white text
        // on the selected or red background; any other value falls back to the grey rounded
        // bubble.
        if (bubbleStyle != style) {
            this.bubbleStyle = style;

            try {
                switch (style) {
                    case 1:
                        setBackgroundResource(ResourceHelper.getDrawableId("bubble_rounded_selected"));
                        setTextColor(Color.WHITE);
                        break;
                    case 2:
                        setBackgroundResource(ResourceHelper.getDrawableId("bubble_rounded_red"));
                        setTextColor(Color.WHITE);
                        break;
                    case 0:
                    default:
                        setBackgroundResource(ResourceHelper.getDrawableId("bubble_rounded"));
                        setTextColor(greyTextColor);
                }
            } catch (final ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
