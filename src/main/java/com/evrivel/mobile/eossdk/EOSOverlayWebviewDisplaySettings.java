package com.evrivel.mobile.eossdk;

/** How an overlay's Webview is shown. The defaults are hidden, with nothing around it. */
public final class EOSOverlayWebviewDisplaySettings {
	public boolean bIsVisible;
	public boolean bHasCloseButton;
	public boolean bHasDarkenedBackground;
	/** The Webview's elevation. */
	public int ZIndex;

	@Override
	public String toString() {
		return "bIsVisible: " + bIsVisible + ", bHasCloseButton: " + bHasCloseButton + ", bHasDarkenedBackground: " + bHasDarkenedBackground + ", ZIndex: " + ZIndex;
	}
}
