// Stand-in for ImageLoaderAsScr of the image loader library (com.images), used for
// feed photos and video thumbnails; it loads exactly like ImageLoader.
package com.images;

import android.app.Activity;

public class ImageLoaderAsScr extends ImageLoader {

	public ImageLoaderAsScr(Activity activity) {
		super(activity);
	}
}
