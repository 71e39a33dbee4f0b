// Stand-in for ImageLoaderForBiggerSize of the image loader library (com.images), used for
// the full-screen photo gallery; it loads exactly like ImageLoader.
package com.images;

import android.app.Activity;

public class ImageLoaderForBiggerSize extends ImageLoader {

	public ImageLoaderForBiggerSize(Activity activity) {
		super(activity);
	}
}
