/*
 * A text view that shows the hint for the next address level and tracks whether a bubble animation
 * is running. As the Animation's listener, onAnimationStart sets busy and onAnimationEnd clears
 * it, and SearchFrame can read isBusy before changing a bubble. setParent stores the frame this
 * bar belongs to.
 */
package org.prirerel.mapyourtown.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import org.prirerel.mapyourtown.search.SearchFrame;
import org.prirerel.views.STextView;

import resources.ResourceHelper;

/**
 * The line of the search frame after the bubbles: its hint names the level to pick next. It is
 * busy while a bubble animates, and the frame changes no bubble until that ends.
 */
public class SearchBar extends STextView implements Animation.AnimationListener {
	/**
	 * Hint string names in level order. The array's length, 3, is the first level that has no
	 * hint.
	 */
	private static final String[] HINTS = {"search_city_hint", "search_street_hint", "search_building_hint"};
	private SearchFrame parent;
	private boolean busy;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParent(SearchFrame parent) {
		this.parent = parent;
	}

	public boolean isBusy() {
		return busy;
	}

	/** Level 0 city, 1 street, 2 building; after the building (3) there is nothing left to pick. */
	public void setSearchBarHint(int level) {
		// Any level out of range, such as 3 after the building or -1, clears the hint instead of
		// indexing past HINTS.
		if (level < 0 || level >= HINTS.length) {
			setHint("");
			return;
		}
		try {
			// setHint takes the string resource id, so the text comes from the view's resources in
			// the current locale.
			setHint(ResourceHelper.getStringId(HINTS[level]));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** A bubble was tapped; the bubble has already given the focus to this bar. */
	public void onBubbleClick() {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		busy = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		busy = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
