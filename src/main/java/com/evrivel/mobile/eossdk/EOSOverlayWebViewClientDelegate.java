package com.evrivel.mobile.eossdk;

/** Receives the page events of an EOSOverlayWebViewClient. */
public interface EOSOverlayWebViewClientDelegate {
	void onPageStarted();
	void onPageFinished();
	void onRenderProcessGone();
}
