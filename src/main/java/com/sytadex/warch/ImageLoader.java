/*
 * Decodes a drawable resource into a bitmap and sets it on an ImageView.
 */
package com.sytadex.warch;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class ImageLoader {
	private ImageLoader() {
	}

	static void loadImage(ImageView imageView, Resources resources, int resId) {
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
	}
}
