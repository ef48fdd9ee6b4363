/*
 * Keeps the live overlay browsers, keyed by overlay id, and the pending JavaScript bridge
 * callbacks, keyed by callback id, in concurrent maps that any thread can query. Calls that
 * create, end, load into or evaluate script in a browser are wrapped in a FutureTask and run on
 * the activity's UI thread. Callback ids come from a shared counter. OnExecuteJavascriptFunction
 * records which overlay made a bridge call, and InvokeJavascriptCallback removes that record and
 * resolves the page's promise, so each id is answered at most once.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/** Global holder to cache all created webviews. */
public final class EOSOverlayWidgetManager {
	/** Active Browsers. */
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();

	/** Track calls to javascript interface functions and the overlay which made each call. */
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();
	/**
	 * Holds one entry per outstanding bridge call; entries leave only through
	 * RetrieveOverlayIdForCallback.
	 */
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();
	public boolean StoreOverlayIdForCallback(final EOSOverlayId OverlayId, final long CallbackId) {
		// putIfAbsent keeps the first overlay recorded for an id; a repeated id returns false and
		// leaves the existing mapping in place.
		return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
	}

	public EOSOverlayId RetrieveOverlayIdForCallback(final long CallbackId) {
		// Removing on read makes each callback one-shot: a second lookup for the same id returns
		// null.
		return CallbackBrowsers.remove(CallbackId);
	}

	/** Look for a browser in a map of potentially running browsers and return the first instance of it. */
	public EOSOverlayBrowser FindBrowser(final EOSOverlayId OverlayId) {
		return Browsers.get(OverlayId);
	}

	/** Add a running browser to a set of Browsers. */
	public boolean RegisterBrowser(final EOSOverlayBrowser BrowserToAdd, final EOSOverlayId OverlayId) {
		// Fails without replacing anything when a browser already holds OverlayId; NewBrowser ends
		// and unregisters any old one first.
		return (Browsers.putIfAbsent(OverlayId, BrowserToAdd) == null);
	}

	/** Remove a running browser from the set Of Browsers. */
	public boolean UnregisterBrowser(final EOSOverlayBrowser BrowserToRemove) {
		// Removes by the browser's own OverlayId, whichever browser is currently stored under it.
		return Browsers.remove(BrowserToRemove.OverlayId) != null;
	}

	public long GetNextJavascriptCallbackId() {
		// The counter starts at 0 and yields 0, 1, 2 and so on, unique across threads.
		return NextJavascriptCallbackId.getAndIncrement();
	}
	public void OnExecuteJavascriptFunction(final EOSOverlayId OverlayId, final long CallbackId, final String ArgumentsJSON) {
		// A duplicate CallbackId is logged with a stack trace and not forwarded, so EOSOverlay
		// never receives a call whose id is already pending.
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId)) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", \n" + Log.getStackTraceString(new Exception()));
			return;
		}
		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, ArgumentsJSON);
	}

	public void LoadURL(final EOSOverlayId OverlayId, final String URL, final String[] Cookies,
	                    final String InitialJS, final EOSOverlayWebviewDisplaySettings initialDisplaySettings) {
		// A null settings object is replaced by defaults, so the browser always receives non-null
		// settings.
		EOSOverlayWebviewDisplaySettings usedDisplaySettings = initialDisplaySettings;
		if (initialDisplaySettings == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
			usedDisplaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		final EOSOverlayWebviewDisplaySettings finalUsedDisplaySettings = usedDisplaySettings;
		// Creating the views and loading must both happen on the UI thread, so they run inside one
		// posted task, in that order.
		FutureTask<Void> task = new FutureTask<>(() -> {
			EOSOverlayBrowser browser = NewBrowser(OverlayId, URL, InitialJS);
			browser.LoadURL(URL, Cookies, finalUsedDisplaySettings);
			return null;
		});

		EOSSDK.GetActivity().runOnUiThread(task);
	}

	private EOSOverlayBrowser NewBrowser(final EOSOverlayId OverlayId, final String CurrentURL, final String InitialJS) {
		// Only one browser exists per OverlayId: an existing one is ended as a normal close and
		// unregistered before its replacement is built.
		EOSOverlayBrowser browser = FindBrowser(OverlayId);
		if (browser != null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(CurrentURL));
			browser.EndWebview(false);
			UnregisterBrowser(browser);
		}

		browser = new EOSOverlayBrowser(EOSSDK.GetActivity(), OverlayId, InitialJS);

		// After the removal above, registration fails only if another browser took the id in
		// between. The error is logged, and the new browser is still returned and loaded.
		if (!RegisterBrowser(browser, OverlayId)) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
		}

		return browser;
	}

	public void EndWebview(final EOSOverlayId OverlayId, final long EndWebViewCallbackId) {
		// Ends and unregisters the browser on the UI thread; an unknown id only logs a warning.
		FutureTask<Void> task = new FutureTask<>(() -> {
			EOSOverlayBrowser browser = FindBrowser(OverlayId);
			if (browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
				return null;
			}

			browser.EndWebview(false);
			UnregisterBrowser(browser);
			return null;
		});

		EOSSDK.GetActivity().runOnUiThread(task);
	}

	/** Apply Overlay Display Settings to a running browser. */
	public boolean SetDisplaySettings(final EOSOverlayId OverlayId, final EOSOverlayWebviewDisplaySettings InDisplaySettings) {
		EOSOverlayWebviewDisplaySettings usedDisplaySettings = InDisplaySettings;
		if (InDisplaySettings == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
			usedDisplaySettings = new EOSOverlayWebviewDisplaySettings();
		}
		// There is no UI-thread hop here, because the browser's SetDisplaySettings stores the
		// settings and posts its own UI task. Returns false only when no browser is registered
		// under OverlayId.
		EOSOverlayBrowser browser = FindBrowser(OverlayId);
		if (browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
			return false;
		}
		browser.SetDisplaySettings(usedDisplaySettings);
		return true;
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(final EOSOverlayId OverlayId) {
		EOSOverlayBrowser browser = FindBrowser(OverlayId);
		if (browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			// Null tells the caller that no browser is registered under OverlayId.
			return null;
		}
		return browser.GetDisplaySettings();
	}

	/** Queue JS to be run, wait until webview is available then run the function. */
	public void EvaluateJS(final EOSOverlayId OverlayId, final long RequestId, final String Javascript) {
		FutureTask<Boolean> task = new FutureTask<>(() -> {
			EOSOverlayBrowser browser = FindBrowser(OverlayId);
			if (browser == null) {
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + RequestId);
				return false;
			}
			// Requests on this path always want their result back; it arrives later through
			// EOSOverlay.OnEvaluateJavascriptResult with the same RequestId.
			return browser.EvaluateJS(RequestId, true, Javascript);
		});

		EOSSDK.GetActivity().runOnUiThread(task);
	}

	/** Invoke a stored javascript callback. */
	public void InvokeJavascriptCallback(final String ArgumentsString, final long BrowserPointer, final long CallbackId, final boolean bIsSuccess) {
		FutureTask<Boolean> task = new FutureTask<>(() -> {

			// The record is removed before the checks below, so a rejected call still uses up its
			// callback id.
			EOSOverlayId overlayId = RetrieveOverlayIdForCallback(CallbackId);
			if (overlayId == null) {
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(BrowserPointer) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
				return false;
			}

			// The callback must be answered by the instance that recorded it: a record stored with
			// InstanceId 7 rejects a call whose BrowserPointer is 8.
			if (overlayId.InstanceId != BrowserPointer) {
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(BrowserPointer) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + overlayId + ", CallbackId: " + CallbackId);
				return false;
			}

			EOSOverlayBrowser browser = FindBrowser(overlayId);

			if (browser == null) {
				EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
				return false;
			}

			return browser.InvokeJavascriptCallback(ArgumentsString, CallbackId, bIsSuccess);
		});

		EOSSDK.GetActivity().runOnUiThread(task);
	}
}
