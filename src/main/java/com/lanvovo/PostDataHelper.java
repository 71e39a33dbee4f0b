/*
 * Builds a form-encoded POST body from parallel key and value lists, sends it with Apache
 * HttpClient and returns the response body as a string. Each constructor first adds fixed request
 * fields (format json, app version, device type, timestamp, app name, EmptyArray) and the CId/Ut
 * pair, then appends the caller's pairs, and postData sends them in that order.
 */
package com.lanvovo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PostDataHelper
{
	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<String> values = new ArrayList<String>();

	/**
	 * Without a context, CId and Ut are sent as empty strings.
	 */
	public PostDataHelper(ArrayList<String> _keys, ArrayList<String> _values)
	{
		keys.add("Format");
		values.add("json");
		keys.add("AppVersion");
		values.add("1.0");
		keys.add("DeviceType");
		values.add("Android");
		keys.add("DeviceTimeStamp");
		values.add(Utils.getTimesStamp());
		keys.add("Ut");
		values.add("");
		keys.add("CId");
		values.add("");
		
		keys.add("AppName");
		values.add("lanvovo_android");
		keys.add("EmptyArray");
		values.add("Yes");
		
		// Caller pairs come after the defaults and are matched by index, so a key that repeats a
		// default is sent twice.
		keys.addAll(_keys);
		values.addAll(_values);
	}

	/**
	 * Reads CId and Ut from the twitprefss preferences, defaulting each to -1 when absent.
	 */
	public PostDataHelper(ArrayList<String> _keys, ArrayList<String> _values, Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("twitprefss", Context.MODE_PRIVATE);

		keys.add("CId");
		values.add(settings.getString("clingleid", "-1"));
		keys.add("Ut");
		values.add(settings.getString("clingleaccesstoken", "-1"));
		keys.add("Format");
		values.add("json");
		keys.add("AppVersion");
		values.add("1.0");
		keys.add("DeviceType");
		values.add("Android");
		keys.add("DeviceTimeStamp");
		values.add(Utils.getTimesStamp());
		
		keys.add("AppName");
		values.add("lanvovo_android");
		keys.add("EmptyArray");
		values.add("Yes");
		
		keys.addAll(_keys);
		values.addAll(_values);
		if (Utils.LOGTHIS)
		{
		}
	}

	/**
	 * Blocks the calling thread for the whole request; a status of 300 or above, a missing entity
	 * and any exception all yield null alike.
	 */
	public String postData(String url)
	{
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Developer-Key","YOUR_DEVELOPER_KEY");
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(keys.size());

			// values.get(i) needs values at least as long as keys; a shorter list throws, and the
			// catch-all turns that into null.
			for (int i = 0; i < keys.size(); i++)
				nameValuePairs.add(new BasicNameValuePair(keys.get(i), values.get(i)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 200000;
			// 200000 ms is 200 seconds to connect, and the socket timeout allows another 200
			// seconds of silence while waiting for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 200000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httppost);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine.getStatusCode() >= 300)
			{
				return null;
			}
			HttpEntity entity = httpResponse.getEntity();
			// EntityUtils.toString decodes with the entity's declared charset, falling back to
			// ISO-8859-1 when none is given.
			return entity == null ? null : EntityUtils.toString(entity);

		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
