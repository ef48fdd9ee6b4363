package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// An indeterminate bar across the top of the screen while the page loads
public class EOSOverlayLoadingBar extends ProgressBar {

	public EOSOverlayLoadingBar(Context context, final ViewGroup layout) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);
		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		// Default to having no loading bar.
		hideLoadingBar();
	}

	public void destroy() {
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	public void showLoadingBar() {
		setVisibility(View.VISIBLE);
	}

	public void hideLoadingBar() {
		setVisibility(View.GONE);
	}
}
