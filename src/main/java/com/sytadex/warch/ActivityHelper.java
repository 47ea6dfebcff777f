/*
 * Static helpers that screens call to read their theme and set up the action bar, with no shared
 * state. The title always comes from the app_name string, and the home item finishes the screen.
 */
package com.sytadex.warch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme and action bar set-up shared by the screens.
 */
final class ActivityHelper {
	/**
	 * Not instantiable; every member is static.
	 */
	private ActivityHelper() {
	}

	// The theme the manifest gives the screen, else the application's.
	static int getThemeId(Activity activity) {
		try {
			return activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e) {
			// The component could not be found, so the application's theme is used.
			return activity.getApplicationInfo().theme;
		}
	}

	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int color) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// The color is an ARGB int, drawn as a solid background.
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setTitle(getAppName(activity, themeId));
	}

	static void updateActionBar(ActionBar actionBar, int themeId) {
		// A screen may have no action bar, so null is skipped.
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	// The action bar's home item closes the screen.
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			// True tells the caller the item was consumed; false leaves it to other handlers.
			return true;
		}
		return false;
	}
}
