/*
 * Horizontal scroll view that returns the standard fading-edge strengths unchanged. Both overrides
 * first look up the grandparent view, so they need this view's parent to be a ViewGroup that also
 * has a ViewGroup parent, or the casts fail.
 */
package com.norlezo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class NSHorizontalScrollView extends HorizontalScrollView {

	public NSHorizontalScrollView(Context context) {
		super(context);
	}

	public NSHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NSHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected float getLeftFadingEdgeStrength() {
		ViewGroup grandparent = (ViewGroup) ((ViewGroup) getParent()).getParent();
		float val = super.getLeftFadingEdgeStrength();
		return val;
	}	
	
	@Override
	protected float getRightFadingEdgeStrength() {
		ViewGroup grandparent = (ViewGroup) ((ViewGroup) getParent()).getParent();
		float val = super.getRightFadingEdgeStrength();
		return val;
	}
	

}
