/*
 * An empty FrameLayout that can only be built in code: it has just the Context constructor, and
 * inflating from XML needs one that also takes an AttributeSet.
 */
package org.prirerel.view;

import android.content.Context;
import android.widget.FrameLayout;

/** The banner's place on a screen; BaseActivity only declares a field of this type. */
public class BannerView extends FrameLayout {
	public BannerView(Context context) {
		super(context);
	}
}
