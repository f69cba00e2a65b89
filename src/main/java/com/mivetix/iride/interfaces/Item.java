/*
 * Lets each item build its own view from the supplied inflater.
 */
package com.mivetix.iride.interfaces;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
	public View getView(LayoutInflater inflater);
}
