package com.evrivel.mobile.eossdk;

import android.util.Log;

/** The overlay's log channels, each writing to android.util.Log under its own tag. */
public final class EOSLog {
	/** What the overlay does. */
	public static final EOSLog Overlay = new EOSLog("EOSOverlay");

	/** The overlay's inner steps and the page's own output. */
	public static final EOSLog OverlayInternal = new EOSLog("EOSOverlayInternal");

	private final String Tag;

	private EOSLog(final String InTag) {
		Tag = InTag;
	}

	public void VeryVerbose(final String Message) {
		Log.v(Tag, Message);
	}

	public void Log(final String Message) {
		Log.i(Tag, Message);
	}

	public void Warning(final String Message) {
		Log.w(Tag, Message);
	}

	public void Error(final String Message) {
		Log.e(Tag, Message);
	}

	/** Keeps data (URLs, cookies, scripts, results) out of the log: only a placeholder is written in its place. */
	public static String Redact(final String Data) {
		return Data == null ? "null" : "<redacted, " + Data.length() + " chars>";
	}
}
