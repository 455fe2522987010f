/*
 * Shows the price-comparison site in a WebView with back and forward buttons, analytics events and
 * a no-connection alert. onCreate gets the tracker, init builds the alert and sets up the WebView
 * and buttons, and then either the saved history is restored or the start URL is loaded.
 * TrackableWebViewClient decides which URLs stay in the WebView and hands the rest to the browser,
 * dialer or mail apps. It also sends a page view when a page starts and refreshes the buttons when
 * a page finishes. The connectivity receiver lives between onResume and onPause and shares one
 * alert dialog with the client.
 */
package hu.fenravo.kieskeurig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WebViewActivity extends Activity implements View.OnClickListener {

	private final static String GO_BACK = "go_back";
	private final static String GO_FORWARD = "go_forward";
	private final static String NAVIGATION = "navigation";

	/**
	 * Loaded only on a fresh start; isSiteHost must accept this URL's host, or the start page
	 * itself would open in the browser.
	 */
	private final static String WEBSITE_URL = "http://www.price-compare.example/";

	private ImageView back;
	private LinearLayout backContainer;
	private ImageView forward;
	private LinearLayout forwardContainer;
	private WebView mWebview;
	private AlertDialog dialog;
	private NetworkStateReceiver receiver;
	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		// Fetched before the first load, so onPageStarted can already send page views.
		tracker = ((KieskeurigApplication) getApplication()).getTracker(KieskeurigApplication.TrackerName.APP_TRACKER);

		init();

		receiver = new NetworkStateReceiver();
		// Restoring the saved state brings back the WebView's back/forward history after
		// recreation, such as a rotation, instead of starting over at the home page.
		if (savedInstanceState != null) {
			mWebview.restoreState(savedInstanceState);
		} else {
			mWebview.loadUrl(WEBSITE_URL);
		}
	}

	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Geen internet");
		builder.setMessage("Er is geen internet verbinding");
		builder.setCancelable(true);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// One shared dialog for the URL check and the receiver, so the isShowing checks keep it
		// from being shown twice.
		dialog = builder.create();

		mWebview = findViewById(R.id.webview);
		WebSettings settings = mWebview.getSettings();

		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);

		settings.setDomStorageEnabled(true);

		mWebview.setWebViewClient(new TrackableWebViewClient());
		mWebview.setWebChromeClient(new WebChromeClient());
		// Mark requests as coming from the app
		mWebview.getSettings().setUserAgentString(mWebview.getSettings().getUserAgentString() + " fenravo/app");

		back = findViewById(R.id.btnBack);
		backContainer = findViewById(R.id.btnBackContainer);

		backContainer.setOnClickListener(this);

		forward = findViewById(R.id.btnForward);
		forwardContainer = findViewById(R.id.btnForwardContainer);

		forwardContainer.setOnClickListener(this);

		// Runs before restoreState and before any load, so both buttons start disabled;
		// onPageFinished corrects them once a page loads.
		enableDisableNavigationButtons();

	}

	/**
	 * Listeners sit on the containers, so the switch matches container ids; an event is sent only
	 * when a move actually happened.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnBackContainer:

			if (mWebview.canGoBack()) {
				mWebview.goBack();
				// Called again in onPageFinished, once the new page has loaded.
				enableDisableNavigationButtons();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory(NAVIGATION)
					.setAction(GO_BACK)
					.setLabel(GO_BACK)
					.build());
			}

			break;

		case R.id.btnForwardContainer:

			if (mWebview.canGoForward()) {
				mWebview.goForward();
				enableDisableNavigationButtons();
				tracker.send(new HitBuilders.EventBuilder()
					.setCategory(NAVIGATION)
					.setAction(GO_FORWARD)
					.setLabel(GO_FORWARD)
					.build());
			}

			break;
		}

	}

	/**
	 * Only the icons change state; the containers stay clickable, which is why onClick checks
	 * canGoBack and canGoForward itself.
	 */
	private void enableDisableNavigationButtons() {
		if (mWebview.canGoBack()) {
			back.setEnabled(true);
		} else {
			back.setEnabled(false);
		}

		if (mWebview.canGoForward()) {
			forward.setEnabled(true);
		} else {
			forward.setEnabled(false);
		}
	}

	/**
	 * The system back key walks the WebView history first and leaves the activity only when none
	 * is left.
	 */
	@Override
	public void onBackPressed() {
		if (mWebview.canGoBack()) {
			mWebview.goBack();
			enableDisableNavigationButtons();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history in the bundle that onCreate passes to restoreState.
		mWebview.saveState(outState);
	}

	private class TrackableWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			if (!isOnline()) {
				if (!dialog.isShowing()) {
					displayAlert();
				}
				result = true;
			} else {
				if (url.startsWith("http:")
					|| url.startsWith("https:")) {
					// External sites open in the browser
					if (!isSiteHost(Uri.parse(url).getHost())) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						startActivity(browserIntent);
						result = true;
					} else {
						result = false;
					}
				} else if (url.startsWith("tel:")) {
					Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(tel);
					result = true;
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(WebViewActivity.this, mt.getTo(),
						mt.getSubject(), mt.getBody(), mt.getCc());
					startActivity(i);
					view.reload();
					result = true;
				} else {
					result = true;
				}
			}
			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Clicked ads open in the browser
			if (url.contains("google")) {
				if (url.contains("adurl")) {
					if (view.getHitTestResult() != null) {
						if (view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
							|| view.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
							Context context = view.getContext();
							context.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url))
							);
							view.stopLoading();
						}
					}
				}
			}
		}

		private boolean isSiteHost(String host) {
			if (host == null) {
				return false;
			}
			String h = host.toLowerCase(java.util.Locale.US);
			return h.equals("price-compare.example") || h.endsWith(".price-compare.example");
		}

		private Intent newEmailIntent(Context context, String address, String subject,
		                              String body, String cc) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL and EXTRA_CC take arrays of addresses, so each recipient is wrapped.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// With no cc in the link, the extra is set to null rather than an array.
			intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
			// The message/rfc822 type limits the app choice to ones that handle email.
			intent.setType("message/rfc822");
			return intent;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (tracker != null) {
				tracker.setPage(view.getUrl());
				// A failed send is only logged, so analytics cannot break page loading.
				try {
					tracker.send(new HitBuilders.AppViewBuilder().build());
				} catch (Exception e) {
					Log.d("Analytics", "Could't track google analytics page", e);
				}
			} else {
				Log.d("Analytics", "trackEvent: EasyTracker is null");
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The history changes once a page loads, so this is where the button states catch up
			// after links and redirects.
			enableDisableNavigationButtons();
			super.onPageFinished(view, url);
		}

	}

	public void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause, so alerts only appear while the activity is in
		// front.
		registerReceiver(receiver, new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION)
		);
	}

	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * The isShowing check keeps repeated triggers from showing the dialog again.
	 */
	private void displayAlert() {
		Log.d("app", "There's no network connectivity");
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
			Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public class NetworkStateReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			Log.d("app", "Network connectivity change");
			// Only loss of connection shows the alert; getting the connection back does not
			// dismiss it.
			if (!isNetworkAvailable(context)) {
				displayAlert();
			}
		}

		public boolean isNetworkAvailable(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
	}
}
