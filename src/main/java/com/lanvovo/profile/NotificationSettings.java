/*
 * Shows the notification settings web page for the account in extra "clingleid", by writing the
 * page's address into the intent's "url" extra.
 */
package com.lanvovo.profile;

import android.os.Bundle;

import com.lanvovo.webview.WebViewForAUrl;

/**
 * The notification settings: the same settings page that ProfileSetting's "notificationssettings"
 * row opens in WebViewForAUrl, for the account given as extra "clingleid".
 */
public class NotificationSettings extends WebViewForAUrl
{
	@Override
	public void onCreate(Bundle icicle)
	{
		getIntent().putExtra("url", "http://www.app-site.example/Android/v2/settings/notifications.php?LanvovoId="
				+ getIntent().getStringExtra("clingleid"));
		// Runs after putExtra, so the extra is already on the intent when the base class starts.
		super.onCreate(icicle);
	}
}
