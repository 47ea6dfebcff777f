package com.sytadex.warch;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resolves a theme's name to its action bar colour, the colour resource "theme_" + name.
 */
class ThemeHelper {
	@SuppressWarnings("deprecation")
	int resolve(Context context, String name) {
		Resources resources = context.getResources();
		return resources.getColor(resources.getIdentifier("theme_" + name, "color",
				context.getPackageName()));
	}
}
