/*
 * A full-screen, translucent black view that adds itself to the given layout when built, stays
 * hidden until showBackground, and leaves its parent on destroy.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// The darkened background behind the WebView
public class EOSOverlayBackground extends View {

	public EOSOverlayBackground(Context context, final ViewGroup layout) {
		super(context);
		// Alpha 160 of 255 darkens what lies behind it to about 63% black.
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Default to having no background.
		setVisibility(View.GONE);
	}

	public void destroy() {
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	public void showBackground() {
		setVisibility(View.VISIBLE);
	}
}
