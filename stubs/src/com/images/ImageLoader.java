// Stand-in for the lazy-list image loader library (com.images): fetches a picture from a URL off
// the UI thread, keeps it in memory and puts it on an ImageView whose tag still holds that URL.
package com.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

	// One small pool of daemon threads is shared by every loader, so screens that make many
	// loaders do not leave threads behind.
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public ImageLoader(Activity activity) {
	}

	/**
	 * Shows the cached picture at once, or downloads it in the background and sets it on the UI
	 * thread if the view's tag still equals url. A failed download leaves the view as it is.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		if (url == null || url.length() == 0 || imageView == null) {
			return;
		}
		Bitmap cached = cache.get(url);
		if (cached != null && !cached.isRecycled()) {
			imageView.setImageBitmap(cached);
			return;
		}
		POOL.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns a new bitmap the caller owns (it may recycle it): a copy of the cached one, else a
	 * download on the calling thread. Returns null on any failure.
	 */
	public Bitmap getBitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap cached = cache.get(url);
		if (cached != null && !cached.isRecycled()) {
			Bitmap.Config config = cached.getConfig() != null ? cached.getConfig() : Bitmap.Config.ARGB_8888;
			return cached.copy(config, false);
		}
		return download(url);
	}

	public void clearCache() {
		cache.clear();
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url.trim().replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setInstanceFollowRedirects(true);
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
