/*
 * Logs each page start, page finish and renderer loss for one overlay, with the URL redacted, then
 * calls the matching delegate method. The delegate decides what each event does to the overlay.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hands the Webview's page events on to its delegate. */
public final class EOSOverlayWebViewClient extends WebViewClient {
	private final EOSOverlayId OverlayId;
	private final EOSOverlayWebViewClientDelegate Delegate;

	public EOSOverlayWebViewClient(final EOSOverlayId InOverlayId, final EOSOverlayWebViewClientDelegate InDelegate) {
		OverlayId = InOverlayId;
		Delegate = InDelegate;
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
		// The delegate runs after the log line, so the start is logged before anything the
		// delegate does in response.
		Delegate.onPageStarted();
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
		Delegate.onPageFinished();
	}

	/** True tells the system that the app handled the crash, so it outlives the renderer. */
	@Override
	public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
		// This goes on the Overlay channel as an error, unlike the verbose page events, which go
		// to the internal channel.
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone");
		Delegate.onRenderProcessGone();
		return true;
	}
}
