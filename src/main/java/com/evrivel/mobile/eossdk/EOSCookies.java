package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The Webview's cookie store, answering each request through a callback. */
public final class EOSCookies {
	/** Null, with an error logged, where the system has no Webview to give a CookieManager. */
	private static CookieManager GetCookieManager() {
		try {
			return CookieManager.getInstance();
		} catch (RuntimeException e) {
			EOSLog.Overlay.Error("EOSCookies, CookieManager unavailable: " + e);
			return null;
		}
	}

	/** Clears every cookie, then answers true whether or not any existed. */
	public static void RemoveAllCookies(final ValueCallback<Boolean> Callback) {
		CookieManager manager = GetCookieManager();
		if (manager == null) {
			Callback.onReceiveValue(false);
			return;
		}
		// CookieManager's own value only says whether some cookie was removed.
		manager.removeAllCookies(bRemovedAny -> Callback.onReceiveValue(true));
	}

	/** Sets each cookie for URL, flushes, and answers true when every one was set. */
	public static void SetCookies(final String URL, final List<String> Cookies, final ValueCallback<Boolean> Callback) {
		CookieManager manager = GetCookieManager();
		if (manager == null) {
			Callback.onReceiveValue(false);
			return;
		}
		if (Cookies.isEmpty()) {
			Callback.onReceiveValue(true);
			return;
		}
		AtomicInteger remaining = new AtomicInteger(Cookies.size());
		AtomicBoolean bAllSet = new AtomicBoolean(true);
		for (String cookie : Cookies) {
			manager.setCookie(URL, cookie, bDidSet -> {
				if (!bDidSet) {
					bAllSet.set(false);
				}
				if (remaining.decrementAndGet() == 0) {
					manager.flush();
					Callback.onReceiveValue(bAllSet.get());
				}
			});
		}
	}
}
