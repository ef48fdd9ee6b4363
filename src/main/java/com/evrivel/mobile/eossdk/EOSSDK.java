package com.evrivel.mobile.eossdk;

import android.app.Activity;

/** The start: the game's activity calls Init, and the native side reaches the overlays through here. */
public final class EOSSDK {
	/** The game's activity, which holds the overlay's views. */
	private static Activity MainActivity;

	/** Global holder of the overlay's browsers. */
	private static final EOSOverlayWidgetManager OverlayWidgetManager = new EOSOverlayWidgetManager();

	public static void Init(final Activity InActivity) {
		MainActivity = InActivity;
	}

	public static Activity GetActivity() {
		return MainActivity;
	}

	public static EOSOverlayWidgetManager GetOverlayWidgetManager() {
		return OverlayWidgetManager;
	}
}
