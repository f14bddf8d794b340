/*
 * A GridView subclass with just the constructor used when it is inflated from layout XML.
 */
package com.evrelio.legoedude.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of issues.
 */
public class MyGridView extends GridView {
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
