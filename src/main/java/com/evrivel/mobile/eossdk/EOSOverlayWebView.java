package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/** The overlay's Webview. */
public class EOSOverlayWebView extends WebView {
	private final EOSOverlayId OverlayId;

	public EOSOverlayWebView(final Context context, final EOSOverlayId InOverlayId) {
		super(context);
		OverlayId = InOverlayId;
	}

	/** A visible overlay takes focus, so the page gets key input; a hidden one gives it up. */
	public boolean SetDisplaySettings(final EOSOverlayWebviewDisplaySettings InDisplaySettings) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebView.SetDisplaySettings: " + InDisplaySettings);
		if (InDisplaySettings.bIsVisible) {
			return requestFocus();
		}
		clearFocus();
		return true;
	}

	/** The Webview leaves the view system before it is destroyed, as WebView.destroy asks. */
	@Override
	public void destroy() {
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
		super.destroy();
	}
}
