/*
 * Frame layout that fades its children to an opacity taken from the transparentValue XML attribute
 * or set in code, where 1.0 is fully opaque. Below API level 11, initWrapper installs a lasting
 * animation that reads the shared mAlphaValue field on each draw, and setAlphaValue only updates
 * that field and redraws. On newer levels both paths call setAlpha directly.
 */
package com.renlalix.wrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class TransparentWrapper extends FrameLayout
{
	private static final boolean NEED_WRAPPER = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
	private static final int DEFAULT_VALUE = 0;
	
	private static final float DEFAULT_ALPHA_VALUE = 1.0f;
	
	private float mAlphaValue;
	
	public TransparentWrapper(Context context)
    {
		super(context);
		initWrapper(DEFAULT_ALPHA_VALUE);
	}
	
	public TransparentWrapper(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		
		// Default style attribute and resource are both 0, so only values from the layout XML
		// apply; a missing attribute yields 1.0.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TransparentWrapper, DEFAULT_VALUE, DEFAULT_VALUE);
		if (a != null)
		{
			initWrapper(a.getFloat(R.styleable.TransparentWrapper_transparentValue, DEFAULT_ALPHA_VALUE));
			a.recycle();
		}
		else
		{
			initWrapper(DEFAULT_ALPHA_VALUE);
		}
	}
	
	public void setAlphaValue(float alphaValue)
	{
		if (NEED_WRAPPER)
		{
			// An equal value skips the redraw, since the animation already draws with the stored
			// value.
			if (alphaValue != mAlphaValue)
			{
				this.mAlphaValue = alphaValue;
				
				invalidate();
			}
		}
		else
		{
			setAlpha(alphaValue);
			
			invalidate();
		}
	}
	
	public float getAlphaValue()
	{
		return this.mAlphaValue;
	}
	
	private void initWrapper(float alphaValue)
	{
		this.mAlphaValue = alphaValue;
		
		if (NEED_WRAPPER)
		{
			// Older platforms have no setAlpha, so a zero-length animation that stays applied sets the alpha
			setAnimation(new Animation()
			{
				private static final long DURATION_VALUE = 0L;
				
				{
					setDuration(DURATION_VALUE);
					setFillAfter(true);
				}
				
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					// Reading the field at draw time, not a copy, lets later setAlphaValue calls
					// show on the next invalidate.
					t.setAlpha(TransparentWrapper.this.mAlphaValue);
				}
			});
			
			if (mAlphaValue != DEFAULT_ALPHA_VALUE)
			{
				invalidate();
			}
		}
		else if (alphaValue != DEFAULT_ALPHA_VALUE)
		{
			setAlpha(mAlphaValue);
			
			invalidate();
		}
	}
}
