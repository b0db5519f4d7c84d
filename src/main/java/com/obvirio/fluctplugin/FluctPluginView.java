/*
 * Wraps the library's FluctView so FluctPlugin can keep an ad hidden until open() runs, then place
 * and show it.
 */
package com.obvirio.fluctplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.co.voyagegroup.android.fluct.jar.FluctView;

//-----------------------------------------------------------------------------
public class FluctPluginView extends FluctView {
	//-------------------------------------------------------------------------
	private int gravity_ = Gravity.BOTTOM | Gravity.RIGHT;
	private boolean visible_ = false;
	
	//-------------------------------------------------------------------------
	public FluctPluginView(Context context, String media_id) {
		super(context, media_id);
		// Starts hidden with bottom-right gravity; nothing shows until visible() runs.
		setGravity(gravity_);
		visible_ = false;
		setVisibility(WebView.INVISIBLE);
	}
	
	//-------------------------------------------------------------------------
	public void visible(int gravity) {
		gravity_ = gravity;
		setGravity(gravity_);
		visible_ = true;
		setVisibility(LinearLayout.VISIBLE);
		// bringToFront moves the view to the end of its parent's child list so it draws above its
		// siblings; requestLayout applies the new gravity.
		bringToFront();
		requestLayout();
	}
	
	//-------------------------------------------------------------------------
	public void invisible() {
		visible_ = false;
		setVisibility(WebView.INVISIBLE);
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas) {
		try {
			// A NullPointerException thrown while drawing skips that frame instead of crashing the
			// app.
			super.draw(canvas);
		}
		catch (NullPointerException e) {}
	}
}
