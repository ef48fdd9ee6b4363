/*
 * Bridges the page to the native side: each method forwards to the one global overlay manager,
 * tagged with this overlay's id, so one manager serves every overlay's page.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

/** The object behind the page's global eosBridgeJs: the page's calls to the native side. */
public final class EOSOverlayJavascriptInterface {
	private final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(final EOSOverlayId InOverlayId) {
		OverlayId = InOverlayId;
	}

	@JavascriptInterface
	public long GetNextJavascriptCallbackId() {
		// Ids come from the shared manager, not from this overlay; the tests expect two calls in a
		// row to differ by one.
		return EOSSDK.GetOverlayWidgetManager().GetNextJavascriptCallbackId();
	}

	@JavascriptInterface
	public void ExecuteJavascriptFunction(final long CallbackId, final String ArgumentsJSON) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayJavascriptInterface.ExecuteJavascriptFunction, CallbackId: " + CallbackId + ", ArgumentsJSON: " + EOSLog.Redact(ArgumentsJSON));
		EOSSDK.GetOverlayWidgetManager().OnExecuteJavascriptFunction(OverlayId, CallbackId, ArgumentsJSON);
	}
}
