package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Plays the overlay's host: the game's activity, the native side, the page and the player's tap. The log shows what reached the native side, under EOSOverlayNative. */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample {
	private static <T> T find(final Activity activity, final Class<T> Kind) {
		ViewGroup root = (ViewGroup)activity.getWindow().getDecorView();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (Kind.isInstance(root.getChildAt(i))) {
				return Kind.cast(root.getChildAt(i));
			}
		}
		return null;
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.setupActivity(Activity.class);
		EOSSDK.Init(activity);
		EOSOverlayWidgetManager manager = EOSSDK.GetOverlayWidgetManager();

		// The native side opens a visible overlay with its close button and background.
		EOSOverlayId id = new EOSOverlayId(1, 1);
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bIsVisible = true;
		settings.bHasCloseButton = true;
		settings.bHasDarkenedBackground = true;
		manager.LoadURL(id, "https://overlay.example/friends", new String[] {"session=abc", "lang=en"}, "window.overlayReady = true;", settings);

		// The page loads.
		EOSOverlayWebView webView = find(activity, EOSOverlayWebView.class);
		ShadowWebView page = shadowOf(webView);
		page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());

		// The native side runs a script, and the page returns its result.
		manager.EvaluateJS(id, 1, "document.title");
		page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Friends\"");

		// The page calls the native side, which answers.
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface)page.getJavascriptInterface("eosBridgeJs");
		long callbackId = bridge.GetNextJavascriptCallbackId();
		bridge.ExecuteJavascriptFunction(callbackId, "{\"method\":\"addFriend\",\"name\":\"Ada\"}");
		manager.InvokeJavascriptCallback("{\"added\":true}", id.InstanceId, callbackId, true);
		System.out.println("The page was given: " + page.getLastEvaluatedJavascript());

		// The player taps the cross.
		shadowOf(Looper.getMainLooper()).idle();
		EOSOverlayClosedButton closeButton = find(activity, EOSOverlayClosedButton.class);
		long now = SystemClock.uptimeMillis();
		closeButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, closeButton.getWidth() - closeButton.SafeSpaceWidth, closeButton.SafeSpaceHeight, 0));
	}
}
