/*
 * Drives the overlay manager the way the host does. A shadow web engine records scripts instead of
 * running them, and the tests check three things: the lines under EOSOverlayNative, the views on
 * the activity's root and the scripts the page receives. Each test gets a new activity and a new
 * instance id. Helpers build settings, open an overlay, find views by class and replay page events
 * through the Webview's own client.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The overlay's jobs, driven as the host drives them: the activity and the native side through the manager, the page through the Webview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EOSOverlayWidgetManagerTest.RecordingWebView.class)
public class EOSOverlayWidgetManagerTest {
	/** The web engine, keeping every script that the page is given with its result callback. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Scripts and Callbacks share indexes: the callback at index i answers the script at index
		 * i.
		 */
		final List<String> Scripts = new ArrayList<>();
		final List<ValueCallback<String>> Callbacks = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(final String Script, final ValueCallback<String> Callback) {
			// Nothing is run, so a result reaches the manager only when a test calls the stored
			// callback itself.
			Scripts.add(Script);
			Callbacks.add(Callback);
		}
	}

	private static final String URL = "https://overlay.test/page";
	/** The manager is global, so each test opens its own instance. */
	private static final AtomicLong NextInstanceId = new AtomicLong(1);

	private Activity activity;
	private EOSOverlayWidgetManager manager;
	private EOSOverlayId id;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		EOSSDK.Init(activity);
		manager = EOSSDK.GetOverlayWidgetManager();
		// Browser id 7 is fixed; tests make an unknown browser by pairing the same instance id
		// with 8.
		id = new EOSOverlayId(NextInstanceId.getAndIncrement(), 7);
	}

	/**
	 * One flag drives visibility, the close button and the background together, so settings(true,
	 * n) shows all three and settings(false, n) hides all three.
	 */
	private static EOSOverlayWebviewDisplaySettings settings(final boolean bVisible, final int ZIndex) {
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bIsVisible = bVisible;
		settings.bHasCloseButton = bVisible;
		settings.bHasDarkenedBackground = bVisible;
		settings.ZIndex = ZIndex;
		return settings;
	}

	private void open(final EOSOverlayWebviewDisplaySettings Settings, final String... Cookies) {
		// Every open uses the same URL and passes init() as the start script, which is why init()
		// is the first script recorded.
		manager.LoadURL(id, URL, Cookies, "init()", Settings);
	}

	private List<String> nativeReports() {
		// Only lines under EOSOverlayNative count: they stand for what reached the native side, in
		// order.
		return ShadowLog.getLogsForTag("EOSOverlayNative").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private String ids() {
		return "InstanceId: " + id.InstanceId + ", BrowserId: " + id.BrowserId;
	}

	/**
	 * Expected lines are built from the current id. For instance id 3 this reads "OnLoadURL
	 * InstanceId: 3, BrowserId: 7, bSuccess: true".
	 */
	private String loaded() {
		return "OnLoadURL " + ids() + ", bSuccess: true";
	}

	private String statusChange(final String Status) {
		return "OnBrowserStatusChange " + ids() + ", Status: " + Status;
	}

	/** The overlay's views of one kind on the activity's root view. */
	private <T extends View> List<T> views(final Class<T> Kind) {
		ViewGroup root = (ViewGroup)activity.getWindow().getDecorView();
		List<T> found = new ArrayList<>();
		// Overlay views are expected as direct children of the decor view; nothing deeper is
		// searched.
		for (int i = 0; i < root.getChildCount(); i++) {
			if (Kind.isInstance(root.getChildAt(i))) {
				found.add(Kind.cast(root.getChildAt(i)));
			}
		}
		return found;
	}

	private <T extends View> T view(final Class<T> Kind) {
		List<T> found = views(Kind);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The web engine starts and finishes the page. */
	private void pageLoads() {
		EOSOverlayWebView webView = view(EOSOverlayWebView.class);
		// The events go through the client the overlay installed on the Webview, so the manager
		// receives them as a real load would deliver them.
		page().getWebViewClient().onPageStarted(webView, URL, null);
		page().getWebViewClient().onPageFinished(webView, URL);
	}

	/** Opens a visible overlay whose page has loaded, and returns the page's eosBridgeJs. */
	private EOSOverlayJavascriptInterface openLoadedPage() {
		open(settings(true, 0));
		pageLoads();
		return (EOSOverlayJavascriptInterface)page().getJavascriptInterface("eosBridgeJs");
	}

	private RecordingWebView page() {
		return Shadow.extract(view(EOSOverlayWebView.class));
	}

	private void assertNoOverlayViews() {
		assertTrue(views(EOSOverlayWebView.class).isEmpty());
		assertTrue(views(EOSOverlayClosedButton.class).isEmpty());
		assertTrue(views(EOSOverlayLoadingBar.class).isEmpty());
		assertTrue(views(EOSOverlayBackground.class).isEmpty());
	}

	@Test
	public void loadUrlSetsCookiesReportsAndShowsWhatTheSettingsAsk() {
		// A cookie set before opening must be gone afterwards: the expected value holds only a=1
		// and b=2.
		CookieManager.getInstance().setCookie(URL, "old=0");
		open(settings(true, 2), "a=1", "b=2");

		assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(URL));
		// Only one OnLoadURL report is expected, even though the page has not started yet.
		assertEquals(List.of(loaded()), nativeReports());
		assertEquals(URL, page().getLastLoadedUrl());
		assertEquals(View.VISIBLE, view(EOSOverlayWebView.class).getVisibility());
		assertEquals(View.VISIBLE, view(EOSOverlayLoadingBar.class).getVisibility());
		assertEquals(View.VISIBLE, view(EOSOverlayClosedButton.class).getVisibility());
		assertEquals(View.VISIBLE, view(EOSOverlayBackground.class).getVisibility());
	}

	@Test
	public void loadUrlWithNullSettingsOpensHiddenAndEndsTheBrowserAlreadyOpen() {
		open(settings(true, 0), "a=1");
		// Opening the same id again first reports the old browser CLOSED, then loads again. Null
		// settings leave exactly one Webview, INVISIBLE, with the other views GONE.
		open(null);

		assertEquals(List.of(loaded(), statusChange("CLOSED"), loaded()), nativeReports());
		assertEquals(1, views(EOSOverlayWebView.class).size());
		assertEquals(View.INVISIBLE, view(EOSOverlayWebView.class).getVisibility());
		assertEquals(View.GONE, view(EOSOverlayLoadingBar.class).getVisibility());
		assertEquals(View.GONE, view(EOSOverlayClosedButton.class).getVisibility());
		assertEquals(View.GONE, view(EOSOverlayBackground.class).getVisibility());
		assertFalse(manager.GetDisplaySettings(id).bIsVisible);
	}

	@Test
	public void scriptsWaitForPageStartThenRunInOrderAndReportTheirResults() {
		open(settings(true, 0));
		manager.EvaluateJS(id, 5, "five()");
		manager.EvaluateJS(id, 6, "six()");
		// Scripts requested before the page starts are held back, not given to the engine.
		assertTrue(page().Scripts.isEmpty());

		pageLoads();
		// On page start, init() runs first, followed by the held scripts in the order they were
		// requested.
		assertEquals(List.of("init()", "five()", "six()"), page().Scripts);
		// The init script's result is never reported. Results are reported in the order they
		// return, not the order they were requested: 6 comes back before 5.
		page().Callbacks.get(0).onReceiveValue("\"initial\"");
		page().Callbacks.get(2).onReceiveValue("6");
		page().Callbacks.get(1).onReceiveValue("\"five\"");
		// A request for an unknown browser of the same instance is dropped: there is no report,
		// and the engine still holds three scripts.
		manager.EvaluateJS(new EOSOverlayId(id.InstanceId, 8), 9, "unknown()");

		assertEquals(List.of(
			loaded(),
			"OnEvaluateJavascriptResult " + ids() + ", RequestId: 6, Result: 6",
			"OnEvaluateJavascriptResult " + ids() + ", RequestId: 5, Result: \"five\""), nativeReports());
		assertEquals(3, page().Scripts.size());
	}

	@Test
	public void pageFinishedHidesTheLoadingBar() {
		openLoadedPage();
		assertEquals(View.GONE, view(EOSOverlayLoadingBar.class).getVisibility());
	}

	@Test
	public void bridgeForwardsEachCallbackIdOnceAndTheNativeAnswerResolvesIt() {
		EOSOverlayJavascriptInterface bridge = openLoadedPage();
		long callbackId = bridge.GetNextJavascriptCallbackId();
		assertEquals(callbackId + 1, bridge.GetNextJavascriptCallbackId());

		bridge.ExecuteJavascriptFunction(callbackId, "{\"ask\":1}");
		bridge.ExecuteJavascriptFunction(callbackId, "{\"ask\":2}");
		// The second call with the same callback id is not forwarded; only the first ask reaches
		// the native side.
		assertEquals(List.of(loaded(), "OnExecuteJavascriptFunction " + ids() + ", ArgumentsJSON: {\"ask\":1}"), nativeReports());

		manager.InvokeJavascriptCallback("[1,2]", id.InstanceId, callbackId, true);
		// The answer reaches the page as the script at index 1, after init(). It calls
		// resolveBridgePromise with the arguments placed raw into a JSON object: for callback id 4
		// and [1,2] the object is {"callbackId":4,"isSuccess":true,"arguments":[1,2]}.
		assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + callbackId + ",\"isSuccess\":true,\"arguments\":[1,2]})", page().Scripts.get(1));
	}

	@Test
	public void nativeAnswerToAnUnknownCallbackOrFromAnotherInstanceEvaluatesNothing() {
		EOSOverlayJavascriptInterface bridge = openLoadedPage();
		long callbackId = bridge.GetNextJavascriptCallbackId();
		bridge.ExecuteJavascriptFunction(callbackId, "{}");

		// Neither answer reaches the page; the engine still holds only init().
		manager.InvokeJavascriptCallback("[]", id.InstanceId + 1000, callbackId, true);
		manager.InvokeJavascriptCallback("[]", id.InstanceId, callbackId, true);
		assertEquals(List.of("init()"), page().Scripts);
	}

	@Test
	public void displaySettingsShowHideAndStackTheWebview() {
		open(null);
		EOSOverlayWebView webView = view(EOSOverlayWebView.class);
		EOSOverlayWebviewDisplaySettings shown = settings(true, 3);

		assertTrue(manager.SetDisplaySettings(id, shown));
		// The manager hands back the very object it was given.
		assertSame(shown, manager.GetDisplaySettings(id));
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertTrue(webView.isClickable() && webView.isFocusable());
		// ZIndex becomes the Webview's elevation, and the close button sits 0.1 above it: 3 gives
		// 3.0 and 3.1.
		assertEquals(3.0f, webView.getElevation(), 0);
		assertEquals(3.1f, view(EOSOverlayClosedButton.class).getElevation(), 0.0001);

		assertTrue(manager.SetDisplaySettings(id, settings(false, 1)));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		// Hidden means INVISIBLE rather than GONE, and neither clickable nor focusable.
		assertFalse(webView.isClickable() || webView.isFocusable());
		assertEquals(1.0f, webView.getElevation(), 0);

		EOSOverlayId unknown = new EOSOverlayId(id.InstanceId, 8);
		// An id with an unknown browser changes nothing: the call returns false and there are no
		// settings.
		assertFalse(manager.SetDisplaySettings(unknown, shown));
		assertNull(manager.GetDisplaySettings(unknown));
	}

	@Test
	public void endWebviewRemovesTheViewsAndReportsClosedOnce() {
		open(settings(true, 0));
		manager.EndWebview(id, 1);
		// A second end of the same browser is ignored: the views are gone and CLOSED is reported
		// once.
		manager.EndWebview(id, 2);

		assertNoOverlayViews();
		assertEquals(List.of(loaded(), statusChange("CLOSED")), nativeReports());
	}

	private boolean tap(final View Target, final float X, final float Y) {
		long now = SystemClock.uptimeMillis();
		return Target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, X, Y, 0));
	}

	@Test
	public void tapOnTheCrossClosesByItsMarginsAndATapElsewhereIsNotTaken() {
		open(settings(true, 0));
		// Runs the pending main-thread work so the close button has its size before taps are
		// measured.
		shadowOf(Looper.getMainLooper()).idle();
		EOSOverlayClosedButton closeButton = view(EOSOverlayClosedButton.class);
		float width = closeButton.getWidth();
		float density = activity.getResources().getDisplayMetrics().density;
		assertTrue(closeButton.getHeight() > width);

		// Portrait: the cross sits 27dp in from the right and 48dp down.
		assertFalse(tap(closeButton, width / 2, closeButton.getHeight() / 2f));
		// Swapping the two margins misses the cross, so the check depends on which margin is
		// horizontal.
		assertFalse(closeButton.shouldClose(width - 48 * density, 27 * density));
		assertTrue(closeButton.shouldClose(width - 27 * density, 48 * density));

		// Landscape, after the sides swap: 48dp in from the right and 27dp down.
		closeButton.onSizeChanged(closeButton.getHeight(), (int)width, (int)width, closeButton.getHeight());
		// Calling onSizeChanged with width and height swapped makes the button wide, and the two
		// margins swap with it.
		assertTrue(closeButton.shouldClose(closeButton.getHeight() - 48 * density, 27 * density));
		assertFalse(closeButton.shouldClose(closeButton.getHeight() - 27 * density, 48 * density));

		closeButton.onSizeChanged((int)width, closeButton.getHeight(), closeButton.getHeight(), (int)width);
		// Back in portrait, a real tap on the cross is taken and closes the overlay, which reports
		// CLOSED once.
		assertTrue(tap(closeButton, width - 27 * density, 48 * density));
		assertNoOverlayViews();
		assertEquals(List.of(loaded(), statusChange("CLOSED")), nativeReports());
	}

	@Test
	public void rendererCrashEndsTheBrowserAndReportsCrashed() {
		open(settings(true, 0));
		EOSOverlayWebView webView = view(EOSOverlayWebView.class);

		// The client returns true even with no crash detail; the browser then ends with a CRASHED
		// report and no views left.
		assertTrue(page().getWebViewClient().onRenderProcessGone(webView, null));
		assertNoOverlayViews();
		assertEquals(List.of(loaded(), statusChange("CRASHED")), nativeReports());
	}
}
