/*
 * Builds one full-screen overlay from a darkened background, a transparent WebView, a loading bar
 * and a close button, all added to the activity's root view, and runs it through a single
 * lifecycle. LoadURL clears and then sets cookies, applies the display settings, reports the
 * outcome through EOSOverlay.OnLoadURL and starts the load. The WebView client then calls
 * onPageStarted, onPageFinished and onRenderProcessGone. JavaScript requested before the first
 * onPageStarted, including the initial script, is queued and run in order when that event arrives.
 * EndWebview destroys every view, nulls the fields and reports CLOSED or CRASHED; later calls see
 * a null webView and return false.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Wrapper for an Android WebView */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate {
	/** Unique ID for this browser, as we may have multiple browsers running at once. */
	public final EOSOverlayId OverlayId;

	/** Container for the Webview which covers the entire screen */
	private EOSOverlayBackground WebViewBackground;

	/** Progress bar during first load of page */
	private EOSOverlayLoadingBar LoadingBar;

	/** (X) button to manually close the overlay. */
	private EOSOverlayClosedButton CloseButton;

	/** The Webview */
	private EOSOverlayWebView webView;

	/** Javascript which was requested to be evaluated can occasionally be
	 * requested to be evaluated before EOSOverlayWebViewClient.onPageStarted, but we have no valid Webview to perform that function
	 * so we must store a modifiable queue of parameters to apply to EvaluateJavascript() after the Webview is ready.
	 */
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

	/** Set once the first onPageStarted event has arrived. */
	private boolean bReadyToEvaluateJavascript;

	/** The Display Settings of this webview. */
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	/** Creates the Webview, background, loading bar and close button on the activity's root view. */
	public EOSOverlayBrowser(final Activity activity, final EOSOverlayId InOverlayId, final String InitialJS) {
		EOSLog.OverlayInternal.VeryVerbose(InOverlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(InitialJS));
		OverlayId = InOverlayId;

		// The initial script goes first in the queue, with RequestId 0 and no result wanted, so
		// onPageStarted runs it before any later request.
		DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(0, false, InitialJS));
		// The overlay views are attached to the window's root view rather than the content view,
		// so they cover the whole screen, stacked in the order they are added: background,
		// WebView, loading bar, close button.
		ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content).getRootView();

		WebViewBackground = new EOSOverlayBackground(activity, rootView);

		// Chromium debugging of web contents stays off
		WebView.setWebContentsDebuggingEnabled(false);

		webView = new EOSOverlayWebView(activity, InOverlayId);

		// Pages reach native code through the global JavaScript object named eosBridgeJs.
		webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(OverlayId), "eosBridgeJs");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new EOSOverlayWebChromeClient(OverlayId));
		// This browser is the client's delegate and receives the onPageStarted, onPageFinished and
		// onRenderProcessGone calls defined below.
		webView.setWebViewClient(new EOSOverlayWebViewClient(OverlayId, this));
		// Make transparent
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.getSettings().setDomStorageEnabled(true);

		webView.setOutlineProvider(null);

		// The WebView starts hidden and ignores input; SetDisplaySettings shows it later only when
		// bIsVisible is set.
		SetVisibility(webView, false);

		rootView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.invalidate();

		LoadingBar = new EOSOverlayLoadingBar(activity, rootView);
		// Keeps the loading bar above the WebView, which was added before it.
		LoadingBar.bringToFront();

		CloseButton = new EOSOverlayClosedButton(activity, rootView);

		// The close button fills the whole screen, so the listener hit-tests the touch against the
		// drawn cross. A hit ends the overlay as a normal close; any other touch returns false, so
		// this listener does not consume it.
		CloseButton.setOnTouchListener((v, motionEvent) -> {
			// CloseButton is null once EndWebview has run, so a late touch does nothing.
			if (CloseButton != null && CloseButton.shouldClose(motionEvent.getX(), motionEvent.getY())) {
				EndWebview(false);
				return true;
			} // else, unhandled popup touch.
			return false;
	    });
	}

	/**
	 * INVISIBLE keeps the view in layout. Together with the cleared clickable, focusable and
	 * enabled flags, it stops a hidden WebView from taking touches or keyboard focus.
	 */
	public void SetVisibility(final View view, final boolean bIsVisible) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + bIsVisible);
		if (bIsVisible){
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		}
		else{
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}
	/**
	 * Looks up the platform dimension by name, using the landscape resource for any orientation
	 * other than portrait. getIdentifier returns 0 when the resource does not exist, and the
	 * height is then 0.
	 */
	private int GetNavigationBarHeight(final Context context, final int orientation) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier(
			orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android"
		);
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		return 0;
	}

	/** Load Page into webview. */
	public void LoadURL(final String URL, final String[] Cookies, final EOSOverlayWebviewDisplaySettings initialDisplaySettings) {
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(URL) + ", Cookies: " + EOSLog.Redact(Arrays.toString(Cookies)));

		// Cookies are reset in two chained steps before the page loads: all existing cookies are
		// removed, then the given ones are set for URL. A failure at either step reports OnLoadURL
		// false and loads nothing. Cookies must not be null, because Arrays.asList is applied to
		// it.
		EOSCookies.RemoveAllCookies(bDidRemove -> {
			if (!bDidRemove) {
				EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
				return;
			}

			EOSCookies.SetCookies(URL, Arrays.asList(Cookies), bDidSet -> {
				if (!bDidSet) {
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// EndWebview may have run before this callback; if so, the load is reported as
				// failed instead of touching a destroyed view.
				if (webView == null) {
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// The settings are stored synchronously, so the GetDisplaySettings calls below
				// already see initialDisplaySettings; only the view changes are deferred to the UI
				// thread.
				SetDisplaySettings(initialDisplaySettings);

				// The loading bar is shown only for overlays that start visible.
				ShouldHaveLoadingBar = initialDisplaySettings.bIsVisible;

				EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
				// Success is reported before loadUrl starts, so it means cookies and settings were
				// applied, not that the page has loaded.
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);

				webView.loadUrl(URL);

				if (LoadingBar != null && ShouldHaveLoadingBar) {
					LoadingBar.showLoadingBar();
				}

				if (CloseButton != null && GetDisplaySettings().bHasCloseButton) {
					CloseButton.showCloseButton();
				}

				if (WebViewBackground != null && GetDisplaySettings().bHasDarkenedBackground) {
					WebViewBackground.showBackground();
				}
			});
		});
	}

	/** Destroy Webview and values. */
	public boolean EndWebview(final boolean bIsDueToCrash) {
		// A null webView means teardown has already happened, whether from the close button, a
		// renderer crash or a manager call. Only the first caller reports a status change and gets
		// true.
		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}
		
		LoadingBar.destroy();
		LoadingBar = null;

		CloseButton.destroy();
		CloseButton = null;

		WebViewBackground.destroy();
		WebViewBackground = null;

		webView.destroy();
		webView = null;

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bIsDueToCrash);

		// In this code bIsDueToCrash is true only on the onRenderProcessGone path.
		EOSOverlay.OnBrowserStatusChange(
			OverlayId.InstanceId, OverlayId.BrowserId, bIsDueToCrash ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED
		);
		return true;
	}

	/** Queue JS to be run, wait until webview is available then run the function. */
	public boolean EvaluateJS(final long RequestId, final boolean bWantsResult, final String Javascript) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + bReadyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(Javascript));
		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + RequestId + ", bWantsResult: " + bWantsResult);
			return false;
		}
		// Before the first onPageStarted the request is queued and counted as accepted; its
		// result, if wanted, arrives later from the flush.
		if (!bReadyToEvaluateJavascript) {
			DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(RequestId, bWantsResult, Javascript));
			return true;
		}
		// evaluateJavascript delivers its result asynchronously as a JSON-encoded string, which is
		// forwarded with the RequestId only when bWantsResult is set.
		webView.evaluateJavascript(Javascript, s -> {
			EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(s));
			if (bWantsResult) {
				EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, s);
			}
		});

		return true;
	}

	/** Invoke a stored javascript callback. */
	public boolean InvokeJavascriptCallback(final String ArgumentsString, final long CallbackId, final boolean bIsSuccess) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + CallbackId + ", IsSuccess: " + bIsSuccess + ", ArgumentsString: " + EOSLog.Redact(ArgumentsString));
		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + CallbackId);
			return false;
		}

		// Builds a call such as window.__eos_detail__.resolveBridgePromise(
		// {"callbackId":5,"isSuccess":true,"arguments":[1]}) for CallbackId 5, success and
		// ArgumentsString [1]. The JSONObject is serialized, its closing brace is removed, and the
		// arguments field is appended raw. ArgumentsString is inserted unquoted, so it must
		// already be a valid JavaScript value.
		JSONObject bridgePayload = new JSONObject();
		try {
			bridgePayload.put("callbackId", CallbackId);
			bridgePayload.put("isSuccess", bIsSuccess);
			StringBuilder jsString = new StringBuilder();
			jsString.append("window.__eos_detail__.resolveBridgePromise( ");
			jsString.append(bridgePayload);
			// Inject the "ArgumentsString" into the "arguments" field
			jsString.deleteCharAt(jsString.length() - 1);
			jsString.append(",");
			jsString.append("\"arguments\":");
			jsString.append(ArgumentsString);
			jsString.append("}");
			jsString.append(")");

			// RequestId -1 with no result wanted makes the resolution fire-and-forget; it is
			// queued like any other script if the page has not started yet.
			return EvaluateJS(-1, false, jsString.toString());
		} catch (JSONException e) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}
	}

	/** Apply Overlay Display Settings on the UI thread. */
	public void SetDisplaySettings(final EOSOverlayWebviewDisplaySettings NewDisplaySettings) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + NewDisplaySettings);
		// The settings are stored immediately, so readers on other threads, such as the manager's
		// GetDisplaySettings, see them even before the UI task runs.
		DisplaySettings.set(NewDisplaySettings);
		// The view changes must run on the UI thread. runOnUiThread runs the task at once when
		// already on that thread and posts it otherwise.
		FutureTask<Boolean> task = new FutureTask<>(() -> {
			// This check also guards CloseButton, since EndWebview nulls both together.
			if (webView == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}

			SetVisibility(webView, NewDisplaySettings.bIsVisible);
			if (NewDisplaySettings.bIsVisible)
			{
				// Bringing both to the front puts the WebView above the other root children and
				// the close button above the WebView.
				webView.bringToFront();
				CloseButton.bringToFront();
			}
			ViewCompat.setElevation(webView, NewDisplaySettings.ZIndex);
			// The close button sits 0.1 above the WebView's elevation (ZIndex 3 gives 3.1), so the
			// cross stays drawn over the page.
			ViewCompat.setElevation(CloseButton, NewDisplaySettings.ZIndex + 0.1F);
			return webView.SetDisplaySettings(NewDisplaySettings);
		});

		EOSSDK.GetActivity().runOnUiThread(task);
	}

	/** Display Settings. */
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
		return DisplaySettings.get();
	}

	/**
	 * Set from each LoadURL call's initial settings and read right after to decide whether to show
	 * the loading bar.
	 */
	private boolean ShouldHaveLoadingBar = false;
	/** Delegate declarations for running EOSOverlayBrowser methods from another class. */

	// Flush queue of JS to evaluate once webview is available.
	@Override
	public void onPageStarted() {
		// Runs only on the first page start; later navigations fire onPageStarted again but find
		// the flag already set.
		if (!bReadyToEvaluateJavascript) {
			// The flag is set before the loop so each EvaluateJS call runs the script directly
			// instead of adding it back to the list being iterated.
			bReadyToEvaluateJavascript = true;
			for (EOSOverlayQueuedEvaluateJavascript QueuedJS : DeferredEvaluateJSSource) {
				EvaluateJS(QueuedJS.RequestId, QueuedJS.bWantsResult, QueuedJS.Source);
			}
			DeferredEvaluateJSSource.clear();
		}
	}
	@Override
	public void onPageFinished() {
		// Hides the loading bar after each finished page; the bar is null after EndWebview.
		if (LoadingBar != null) {
			LoadingBar.hideLoadingBar();
		}
	}

	@Override
	public void onRenderProcessGone() {
		// A lost renderer tears the overlay down and reports it as CRASHED.
		EndWebview(true);
	}
}
