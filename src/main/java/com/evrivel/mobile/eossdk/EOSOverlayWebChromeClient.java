/*
 * Passes each console message from an overlay's page to the EOSOverlayInternal log, prefixed with
 * the overlay's id and the message level.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/** Writes the page's console messages to the internal log. */
public final class EOSOverlayWebChromeClient extends WebChromeClient {
	private final EOSOverlayId OverlayId;

	public EOSOverlayWebChromeClient(final EOSOverlayId InOverlayId) {
		OverlayId = InOverlayId;
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage Message) {
		EOSLog.OverlayInternal.Log(OverlayId + " Console " + Message.messageLevel() + ": " + Message.message());
		// True marks the message as handled.
		return true;
	}
}
