/*
 * Makes Robolectric's WebView answer getZoomControls with a new ZoomControls view built on the web
 * view's own context.
 */
package com.lanvovo;

import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomControls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: the device's WebView as the Android the app was written for had it, whose
 * getZoomControls gave the zoom buttons' view (today's WebView gives null). Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class OldWebView extends ShadowWebView
{
	/**
	 * Robolectric fills this with the WebView being shadowed, whose context builds the controls.
	 */
	@RealObject
	WebView webView;

	@Implementation
	protected View getZoomControls()
	{
		return new ZoomControls(webView.getContext());
	}
}
