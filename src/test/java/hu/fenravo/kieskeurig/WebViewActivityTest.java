/*
 * Checks WebViewActivity under Robolectric by firing its WebViewClient callbacks directly instead
 * of loading pages. setUp gives each test a fresh resumed activity and its client; the helpers
 * fake history, read the latest analytics hit from the log and take the intent a claimed link
 * started.
 */
package hu.fenravo.kieskeurig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static final String SITE = "http://www.price-compare.example/";

	private ActivityController<WebViewActivity> controller;
	private WebViewActivity activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the start page is loaded before each test.
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
		// Taken from the shadow because no page really loads here, so tests fire its callbacks
		// themselves.
		client = shadowOf(webView).getWebViewClient();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	/**
	 * Only the last URL is reported finished; with no URLs the index is -1 and it throws.
	 */
	private void visit(String... urls) {
		for (String url : urls) {
			shadowOf(webView).pushEntryToHistory(url);
		}
		client.onPageFinished(webView, urls[urls.length - 1]);
	}

	/**
	 * Throws when no hit has been logged yet, as the index is then -1.
	 */
	private String lastHit() {
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
		return hits.get(hits.size() - 1).msg;
	}

	/**
	 * Returns null when the claimed link started no activity.
	 */
	private Intent route(String url) {
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Null network info is how the shadow reports being offline.
	 */
	private void goOffline() {
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	@Test
	public void startLoadsSiteWithSettingsAndButtonsDisabled() {
		assertTrue(activity.getApplication() instanceof KieskeurigApplication);
		assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
		WebSettings settings = webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
		assertTrue(settings.supportZoom() && settings.getUseWideViewPort());
		assertTrue(settings.getUserAgentString().endsWith(" fenravo/app"));
		assertFalse(enabled(R.id.btnBack) || enabled(R.id.btnForward));
	}

	@Test
	public void recreatedActivityRestoresHistoryWithoutLoadingStart() {
		// With history SITE then SITE + "a", the restored view must resume on the second entry,
		// not reload SITE.
		visit(SITE, SITE + "a");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		WebView restored = Robolectric.buildActivity(WebViewActivity.class).setup(state).get().findViewById(R.id.webview);
		assertNotEquals(SITE, shadowOf(restored).getLastLoadedUrl());
		assertEquals(SITE + "a", restored.getUrl());
		assertTrue(restored.canGoBack());
	}

	@Test
	public void navigationButtonsMoveThroughHistoryAndSendEvents() {
		visit(SITE, SITE + "a");
		assertTrue(enabled(R.id.btnBack));
		activity.findViewById(R.id.btnBackContainer).performClick();
		assertEquals(SITE, webView.getUrl());
		assertTrue(!enabled(R.id.btnBack) && enabled(R.id.btnForward));
		// Keys come in this order because the Tracker stub logs a TreeMap.
		assertTrue(lastHit().contains("action=go_back, category=navigation, label=go_back"));
		activity.findViewById(R.id.btnForwardContainer).performClick();
		assertEquals(SITE + "a", webView.getUrl());
		assertTrue(enabled(R.id.btnBack) && !enabled(R.id.btnForward));
		assertTrue(lastHit().contains("action=go_forward, category=navigation, label=go_forward"));
	}

	@Test
	public void backKeyGoesBackThenLeaves() {
		visit(SITE, SITE + "a");
		// The first press steps back; the second, with no history left, finishes.
		activity.onBackPressed();
		assertEquals(SITE, webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksRouteBySchemeAndHost() {
		// Subdomains stay in the view; xprice-compare.example only ends in the same text, so it
		// opens outside.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.price-compare.example/x"));
		assertEquals(Intent.ACTION_VIEW, route("http://xprice-compare.example/").getAction());
		Intent dial = route("tel:0201234567");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0201234567", dial.getDataString());
		// A market link is claimed but starts nothing.
		assertNull(route("market://details?id=x"));
	}

	@Test
	public void mailtoOpensComposerAndReloads() {
		// The mailto query becomes extras: address, subject, body as TEXT and cc; the page then
		// reloads once.
		Intent mail = route("mailto:a@b.example?subject=Vraag&body=Hallo&cc=c@b.example");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Vraag", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[]{"c@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void offlineLinksAreSwallowedWithOneAlert() {
		goOffline();
		// Both offline links are claimed and start nothing, but only one dialog appears.
		assertNull(route(SITE + "a"));
		assertNull(route("tel:0201234567"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void tappedAdOpensInBrowserOtherAdLoadsGoOn() {
		String ad = "https://google.example/aclk?adurl=x";
		// An ad load with no tapped element stays in the page; after a tapped image link it opens
		// a browser.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		client.onLoadResource(webView, ad);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, null));
		client.onLoadResource(webView, ad);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(ad, browser.getDataString());
	}

	@Test
	public void pageStartSendsAppViewForCurrentUrl() {
		// Pushed first so the view's current URL is the started page, which the hit reports.
		shadowOf(webView).pushEntryToHistory(SITE + "p");
		client.onPageStarted(webView, SITE + "p", null);
		assertTrue(lastHit().contains("page=" + SITE + "p, tid="));
		// type sorts last among the keys, so it closes the logged map.
		assertTrue(lastHit().endsWith("type=appview}"));
	}

	@Test
	public void lostNetworkShowsAlertOnlyWhileVisible() {
		goOffline();
		// Paused, the broadcast shows no alert; resumed, it does. idleMainLooper delivers each
		// queued broadcast first.
		controller.pause();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.resume();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
