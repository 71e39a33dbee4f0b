/*
 * Shows the web page named by the "url" extra inside a WebView and closes itself when there is no
 * network or a logged-out broadcast arrives. onCreate checks connectivity first, and only when
 * connected does it build and configure webv, so webv stays null otherwise and later lifecycle
 * methods must null-check it. Links tapped in the page go through shouldOverrideUrlLoading, which
 * hands mail and phone links to other apps and reloads web links in place. The logout receiver is
 * registered on the first onResume and kept until onDestroy.
 */
package com.lanvovo.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Config;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvovo.R;

public class WebViewForAUrl extends Activity {
	WebView webv;
	TextView heading;

	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM);
	/****
	 * Called when the activity is first created.
	 ****/
	@Override
	public void onCreate(Bundle icicle) {
		/* Call the generic onCreate function of parent class */
		super.onCreate(icicle);

		// requestFeature must run before setContentView; Android throws if window features are
		// requested after content is added.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.generalwebview);
		heading = (TextView) findViewById(R.id.heading);

		String url = getIntent().getExtras().getString("url");
		/* Check if network connectivity is available */

		if (!isDataConnected()) { /* no connectivity */
			/*
			 * show the alert mgs and exit the application
			 */
			showDialog(0);
		}

		else {
			setProgressBarVisibility(true);

			webv = (WebView) findViewById(R.id.generalwebview);
			webv.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// WebChromeClient reports 0 to 100 while the window progress bar spans 0 to
					// 10000, so 50 becomes 5000, a half-full bar.
					setProgress(progress * 100);
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// Only the window title follows the page title; the heading TextView is left
					// untouched.
					WebViewForAUrl.this.setTitle(title);
				}
			});

			webv.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}

				// Always returns true, so the WebView never loads a link by itself: web links are
				// reloaded explicitly, mailto and tel open other apps, and any other scheme is
				// dropped.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (url.startsWith("mailto:")) {

						Intent intent = new Intent(
								android.content.Intent.ACTION_VIEW, Uri
										.parse(url));
						startActivity(intent);

					}

					else if (url.startsWith("tel:")) {

						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse(url));
						startActivity(intent);

					}

					else if (url.startsWith("http:")
							|| url.startsWith("https:")) {

						view.loadUrl(url);

					}

					return true;
				}

			});

			webv.getSettings().setJavaScriptEnabled(true);
			// Zoom controls are attached to the activity's content frame along the bottom and
			// hidden at once, while the built-in zoom controls are enabled below.
			FrameLayout mContentView = (FrameLayout) WebViewForAUrl.this
					.getWindow().getDecorView().findViewById(
							android.R.id.content);
			View zoom = webv.getZoomControls();
			mContentView.addView(zoom, ZOOM_PARAMS);
			zoom.setVisibility(View.GONE);
			webv.getSettings().setLoadWithOverviewMode(true);
			webv.getSettings().setBuiltInZoomControls(true);
			webv.getSettings().setUseWideViewPort(true);
			/* To view the given URL with in webview */
			
			if (url != null) {
				if (url.contains("http://") || url.contains("https://"))
					webv.loadUrl(url);
				else
					webv.loadUrl("http://" + url);
			}
		}
	}

	/*--------------------------------------------------------------------------*/
	/*                              Event Handling                              */
	/*--------------------------------------------------------------------------*/

	/*
	 * Handle the back key: go to the previous page of the web view if there is
	 * one, otherwise the default handler is called
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and falls to the default handler, which
		// finishes the activity, only when there is no page to return to.
		boolean retval = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (webv != null && webv.canGoBack())
				webv.goBack();
			else
				retval = super.onKeyDown(keyCode, event);
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
		}
		return (retval);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rechecks on every start, so returning to this screen after losing the network shows the
		// dialog again; the dialog is managed by id, so it is built only once.
		if (!isDataConnected()) { /* no connectivity */

			/*
			 * show the alert mgs and exit the application
			 */
			showDialog(0);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/* Alert message dailog for network connectivity */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Zero is the only id handled; any other id yields null.
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settitle);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.setmessage);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/*
							 * User clicked OK, so close the screen
							 */
							WebViewForAUrl.this.finish();
						}
					});

			dialog = builder.create();
			break;
		}

		return dialog;
	}

	public void onPause() {
		super.onPause();
		if (webv != null) {
			// Passing true also removes cached files on disk; history is wiped too, so after a
			// pause Back leaves the screen instead of going back a page.
			webv.clearCache(true);
			webv.clearHistory();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver exists only if onResume has run.
		if (mLoggedOutReceiver != null)
			unregisterReceiver(mLoggedOutReceiver);
		if (webv != null)
			webv.destroy();

		heading = null;
		System.gc();
		if (Config.DEBUG) {

		}

	}

	/* Check for network connectivity */
	public boolean isDataConnected() {
		boolean isConnected = false;

		String svcName = CONNECTIVITY_SERVICE;
		ConnectivityManager mConnectivity = (ConnectivityManager) this
				.getSystemService(svcName);
		// getActiveNetworkInfo returns null when no network is active, which is treated as not
		// connected.
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null) {
			isConnected = info.isConnected();
		}

		return isConnected;
	}

	protected LogOutReceiver mLoggedOutReceiver;

	protected void onResume() {
		super.onResume();
		// The null check keeps repeated resumes from registering a second receiver; it stays
		// registered across pauses.
		if (mLoggedOutReceiver == null) {
			mLoggedOutReceiver = new LogOutReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lanvovo.ACTION_LOGGED_OUT");
			registerReceiver(mLoggedOutReceiver, filter);
		}
	}

	public class LogOutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			WebViewForAUrl.this.finish();

		}

	}

}
