// Stand-in for ImageLoaderForPhotoGrid of the image loader library (com.images), used for
// the photo grid cells; it loads exactly like ImageLoader.
package com.images;

import android.app.Activity;

public class ImageLoaderForPhotoGrid extends ImageLoader {

	public ImageLoaderForPhotoGrid(Activity activity) {
		super(activity);
	}
}
