/*
 * Exposes the view's vertical position as a fraction of its own height, offset by its top padding.
 * setYFraction and getYFraction round-trip between the two.
 */
package com.brivavan.mobile.android.nautilus.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AuthCoordinatorLayout extends CoordinatorLayout {
    public AuthCoordinatorLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * -1 marks "not read yet"; the padding is read once and cached, falling back to 0 if reading
     * fails.
     */
    int topPadding = -1;
    private int getAdjustment() {
	if (topPadding < 0) { 
	    try { topPadding = getPaddingTop(); } catch (Throwable t) { topPadding = 0; }
	}
	return topPadding;
    }

    public float getYFraction() {
        int height = getHeight();
        if (height <= 0) 
	    return 0f; 
        return (this.getTranslationY() - getAdjustment()) / height;
    }

    public void setYFraction(float fraction) {
        int height = getHeight();
	// With height 1000 and padding 24, fraction 0.5 gives 524, and getYFraction turns that back
	// into (524 - 24) / 1000 = 0.5. Before layout the height is 0, so the view is parked far above
	// the screen.
	float translationY = (height > 0) ? fraction * height + (float)getAdjustment() : -9999f;
        this.setTranslationY(translationY);
    }
}
