/*
 * Counts incoming pushes: each matching broadcast adds one to noti_count in twitprefss, then
 * announces com.lanvovo.notificationRecived.
 */
package com.lanvovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the pushes that MyConstant registers it for: each raises the unread count "noti_count"
 * and tells the open screens, which show it on their notification icon.
 */
public class PushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!"com.urbanairship.push.PUSH_RECEIVED".equals(intent.getAction()))
			return;
		SharedPreferences settings = context.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// An absent count reads as 0, so the first push stores 1; commit writes before the
		// broadcast, so listeners read the new value.
		edit.putInt("noti_count", settings.getInt("noti_count", 0) + 1);
		edit.commit();
		context.sendBroadcast(new Intent("com.lanvovo.notificationRecived"));
	}
}
