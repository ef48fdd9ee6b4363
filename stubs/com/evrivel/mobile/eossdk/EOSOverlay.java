// Stand-in for the SDK's native library, whose JNI side receives the overlay's reports and which
// can't be had here. Each report is written, with all its arguments, to android.util.Log under the
// tag "EOSOverlayNative": that is where an example or a test sees what reached the native side.
package com.evrivel.mobile.eossdk;

import android.util.Log;

/** The overlay's reports to the native side. */
public final class EOSOverlay {
	private static final String Tag = "EOSOverlayNative";

	public enum BrowserStatus { CLOSED, CRASHED }

	public static void OnLoadURL(final long InstanceId, final long BrowserId, final boolean bSuccess) {
		Log.i(Tag, "OnLoadURL InstanceId: " + InstanceId + ", BrowserId: " + BrowserId + ", bSuccess: " + bSuccess);
	}

	public static void OnBrowserStatusChange(final long InstanceId, final long BrowserId, final BrowserStatus Status) {
		Log.i(Tag, "OnBrowserStatusChange InstanceId: " + InstanceId + ", BrowserId: " + BrowserId + ", Status: " + Status);
	}

	public static void OnEvaluateJavascriptResult(final long InstanceId, final long BrowserId, final long RequestId, final String Result) {
		Log.i(Tag, "OnEvaluateJavascriptResult InstanceId: " + InstanceId + ", BrowserId: " + BrowserId + ", RequestId: " + RequestId + ", Result: " + Result);
	}

	public static void OnExecuteJavascriptFunction(final long InstanceId, final long BrowserId, final String ArgumentsJSON) {
		Log.i(Tag, "OnExecuteJavascriptFunction InstanceId: " + InstanceId + ", BrowserId: " + BrowserId + ", ArgumentsJSON: " + ArgumentsJSON);
	}
}
