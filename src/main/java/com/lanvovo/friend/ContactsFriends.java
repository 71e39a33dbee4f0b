/*
 * Gathers every e-mail address in the device contacts and posts them, joined with commas, as the
 * Emails key of a Friendlist search. The inherited list, add buttons and progress dialog are
 * reused unchanged.
 */
package com.lanvovo.friend;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.lanvovo.R;
import com.lanvovo.Utils;

import java.util.ArrayList;

/* The people in the device's address book who use Lanvovo (matched by e-mail), to add them as friends */
public class ContactsFriends extends Friendlist
{
	/**
	 * Replaces Friendlist's Facebook search. Friendlist.onCreate calls it once pref and the image
	 * loader are ready.
	 */
	@Override
	protected void start()
	{
		setContentView(R.layout.facebook_friend_list);
		((TextView) findViewById(R.id.listheader)).setText("Address book friends on Lanvovo");
		if (Utils.isDataConnected(this)) {
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			keys.add("Emails");
			// The addresses are read on the main thread before the task starts. With no addresses,
			// the posted value is empty.
			values.add(contactEmails());
			findPeople("http://api.example/app/api/v2.5/users/getContactsFriends.php", keys, values);
		} else {
			showDialog(0);
		}
	}

	/* Every e-mail address of the contacts, comma separated */
	private String contactEmails()
	{
		StringBuilder emails = new StringBuilder();
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.DATA }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Rows with no address are skipped, so no empty entries appear. A comma goes
				// before every address but the first: a and b give "a,b".
				if (c.getString(0) == null)
					continue;
				if (emails.length() > 0)
					emails.append(",");
				emails.append(c.getString(0));
			}
			c.close();
		}
		return emails.toString();
	}
}
