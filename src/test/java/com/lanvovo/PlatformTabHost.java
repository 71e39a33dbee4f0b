/*
 * Replaces Robolectric's TabHost.setCurrentTabByTag so that asking for the tab already shown does
 * nothing.
 */
package com.lanvovo;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part: the device's TabHost, which ignores a request for the tab already shown. Robolectric's
 * TabHost tells the listener of a change also then, and ActivityTab's listener selects the tab it is told
 * of, so that would never end. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowTabHost
{
	@Implementation
	protected void setCurrentTabByTag(String tag)
	{
		// A different tag goes on to Robolectric's own switch and its listener call. A null tag
		// throws NullPointerException here.
		if (!tag.equals(getCurrentTabTag()))
			super.setCurrentTabByTag(tag);
	}
}
