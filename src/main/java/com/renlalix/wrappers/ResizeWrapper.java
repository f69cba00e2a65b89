/*
 * Moves and resizes a fade-capable frame inside a RelativeLayout parent by swapping in new
 * RelativeLayout.LayoutParams. Each setter reads the current params, copies width, height and the
 * four margins into a new object, overrides one value and installs it. The view must already sit
 * in a RelativeLayout with params set, or the cast fails.
 */
package com.renlalix.wrappers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeWrapper extends TransparentWrapper
{
	public ResizeWrapper(Context context)
    {
		super(context);
	}
	
	public ResizeWrapper(Context context, AttributeSet attrs)
    {
		super(context, attrs);
	}

	public void setViewLeft(int left)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// Only size and margins carry over into the new params; any alignment rules on the old
		// params are not copied.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
		setLayoutParams(lp);

		// The right margin mirrors the left one, so the view slides sideways at the same width;
		// for left 30 the margins become 30 and -30.
		lp.leftMargin = left;
		lp.rightMargin = -left;
		lp.topMargin = layoutParams.topMargin;
		lp.bottomMargin = layoutParams.bottomMargin;

		setLayoutParams(lp);
	}
	
	public void setViewTop(int top)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
		setLayoutParams(lp);

		lp.leftMargin = layoutParams.leftMargin;
		lp.rightMargin = layoutParams.rightMargin;
		lp.topMargin = top;
		lp.bottomMargin = -top;

		setLayoutParams(lp);
	}
	
	public void setViewWidth(int width)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, layoutParams.height);

		lp.leftMargin = layoutParams.leftMargin;
		lp.topMargin = layoutParams.topMargin;
		lp.rightMargin = layoutParams.rightMargin;
		lp.bottomMargin = layoutParams.bottomMargin;

		setLayoutParams(lp);
	}
	
	public void setViewHeight(int height)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams.width, height);

		lp.leftMargin = layoutParams.leftMargin;
		lp.topMargin = layoutParams.topMargin;
		lp.rightMargin = layoutParams.rightMargin;
		lp.bottomMargin = layoutParams.bottomMargin;

		setLayoutParams(lp);
	}
}
