/*
 * Coordinates a search bar, three bubbles looked up by id, and clear and to-map buttons inside a
 * LinearLayout. The constructor resolves the bubble ids and requires the hosting context to be a
 * Callback. onFinishInflate then finds the bar and bubbles and wires each bubble to the bar, and
 * the first window attach sets up the two buttons. showPosition and hideBubble move one position
 * index forward and back along the bubbles, updating the bar's hint to match. Button clicks reach
 * the Callback only while the search bar is enabled.
 */
package org.prirerel.mapyourtown.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import callbacks.Callback;

import resources.ResourceHelper;

import org.prirerel.mapyourtown.search.view.SearchBar;
import org.prirerel.mapyourtown.search.view.SearchBubble;

public class SearchFrame extends LinearLayout {

    /**
     * Static, so it is shared by every SearchFrame; each constructor overwrites both it and
     * bubbleCount, and onFinishInflate and isValidPosition read them.
     */
    private static int[] bubbleIds = null;
    private static int bubbleCount = 0;

    /**
     * Set on detach so that a later reattach skips button setup; the buttons are therefore
     * configured only on the first attach.
     */
    private boolean detached = false;
    private SearchBar searchBar;
    private SearchBubble[] bubbles;
    /**
     * Index of the last shown bubble; showPosition sets it and hideBubble steps it back by one, so
     * it follows the deepest bubble still shown.
     */
    private int position;
    private boolean suppressed;
    private ImageView clearButton;
    private ImageView toMapButton;
    private Callback addressListener;

    public SearchFrame(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        try {
            bubbleIds = new int[]{ResourceHelper.getId("srchCity"), ResourceHelper.getId("srchStreet"),
                    ResourceHelper.getId("srchBuilding")};
            bubbleCount = bubbleIds.length;
            bubbles = new SearchBubble[bubbleCount];
        } catch (final ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // The host context must implement Callback; any other context makes construction fail
            // with a rethrown ClassCastException carrying a message.
            addressListener = (Callback) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddressFragmentListener");
        }
    }

    // -- methods ----------------------------------------------------
    private boolean isValidPosition(final int position) {
        // Rejects out-of-range positions and any call made while the search bar reports busy, so
        // show and hide then do nothing.
        return position >= 0 && position < bubbleCount && !searchBar.isBusy();
    }

    public void onSearchReset() {
    }

    /**
     * Every case clears the bubble at the current position; positions the bubble array does not
     * hold are ignored by hideBubble.
     */
    public void restorePosition() {
        switch (getPosition()) {
            case 0:
                hideBubble(0, "", true);
                break;
            case 1:
                hideBubble(1, "", true);
                break;
            case 2:
            case 3:
                hideBubble(getPosition(), "", true);
                break;
        }
    }

    /**
     * State 1 picks the active drawable and any other value the inactive one; 0 is returned when
     * the drawable lookup fails.
     */
    public int getClearIcon(final int searchBarState) {
        int iconId = 0;

        try {
            if (searchBarState == 1) {
                iconId = ResourceHelper.getDrawableId("clear_select");
            } else {
                iconId = ResourceHelper.getDrawableId("clear_select_inactive");
            }
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        return iconId;
    }

    /**
     * Same state rule and failure result as getClearIcon, applied to the to-map pin drawables.
     */
    public int getToMapIcon(final int searchBarState) {
        int iconId = 0;

        try {
            if (searchBarState == 1) {
                iconId = ResourceHelper.getDrawableId("to_maps_pin");
            } else {
                iconId = ResourceHelper.getDrawableId("to_maps_pin_inactive");
            }
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        return iconId;
    }

    public int getPosition() {
        return position;
    }

    public void hideBubble(final int position, final String text,
                           final boolean isAnimated) {
        if (isValidPosition(position)) {
            bubbles[position].showText(text, false, isAnimated);

            // Hiding bubble 0 leaves the hint and position unchanged; otherwise, for example,
            // hiding bubble 2 sets the hint index to 1 and position to 1.
            if (position != 0) {
                searchBar.setSearchBarHint(position - 1);
                this.position = position - 1;
            }
        }
    }

    public void showPosition(final int position, final String text,
                             final boolean isAnimated) {
        if (isValidPosition(position)) {
            bubbles[position].showText(text, true, isAnimated);
            // The hint moves one past the shown bubble: showing bubble 1 sets hint index 2 and
            // position 1.
            searchBar.setSearchBarHint(position + 1);
            this.position = position;
        }
    }

    public void resetSearchBarHint() {
        searchBar.setSearchBarHint(0);
    }

    public void clearSuppressed() {
        suppressed = false;
    }

    // -- UI interaction -----------------------------------------------
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Edit-mode previews skip the setup, which resolves ids and drawables through
        // ResourceHelper at runtime.
        if (!isInEditMode() && !this.detached) {
            setupToMapButton();
            setupClearButton();
        }
        this.detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.detached = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            // Runs after inflation and before the first attach, so the bar and bubbles exist
            // before the buttons or the position methods use them.
            searchBar = (SearchBar) findViewById(ResourceHelper.getId("srchBarEdit"));
            searchBar.setParent(this);
            for (int i = 0; i < bubbleCount; i++) {
                bubbles[i] = (SearchBubble) findViewById(bubbleIds[i]);
                bubbles[i].attachSearchBar(searchBar);
            }
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus requests on the frame go to the search bar, ignoring the direction and the
        // previous rect.
        return searchBar.requestFocus();
    }

    private void setupToMapButton() {
        try {
            toMapButton = (ImageView) findViewById(ResourceHelper.getId("searchToMap"));
            if (toMapButton != null) {
                // The button starts with the inactive pin; setToMap swaps the image later.
                toMapButton.setImageResource(ResourceHelper.getDrawableId("to_maps_pin_inactive"));
            }
            final ToMapClickListener listener = new ToMapClickListener();
            if (toMapButton != null) {
                toMapButton.setOnClickListener(listener);
            }
        } catch (final ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setToMap(final int resId) {
        // Until the first attach toMapButton is null, so the call is ignored.
        if (toMapButton != null) {
            toMapButton.setImageResource(resId);
        }
    }

    class ToMapClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks while the search bar is disabled are ignored.
            if (searchBar.isEnabled()) {
                if (addressListener != null) {
                    addressListener.onToMapClicked();
                }
            }
        }
    }

    private void setupClearButton() {
        try {
            clearButton = (ImageView) findViewById(ResourceHelper.getId("clearSelect"));
            if (clearButton != null) {
                clearButton.setImageResource(ResourceHelper.getDrawableId("clear_select_inactive"));
            }
            final ClearClickListener listener = new ClearClickListener();
            if (clearButton != null) {
                clearButton.setOnClickListener(listener);
            }
        } catch (final ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setClear(final int resId) {
        // Until the first attach clearButton is null, so the call is ignored.
        if (clearButton != null) {
            clearButton.setImageResource(resId);
        }
    }

    class ClearClickListener implements android.view.View.OnClickListener {
        @SuppressLint("NewApi")
        @Override
        public void onClick(final View v) {
            // The 180-degree spin over 300 ms runs on every click, even when the bar is disabled
            // and no callback follows.
            v.animate().rotationBy(180).setDuration(300);
            if (searchBar.isEnabled()) {
                if (addressListener != null) {
                    addressListener.onClearClicked();
                }
            }
        }
    }

    public void setSearchBarState(boolean isEnabled) {
        // Disabling does nothing; enabling calls onSearchReset, whose body is empty.
        if (isEnabled) {
            onSearchReset();
        }
    }

}
