package com.sytadex.warch;

import android.content.Context;
import android.content.Intent;

/**
 * ActionBarSherlock's share provider under the names the screens call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	void a(String shareHistoryFileName) {
		setShareHistoryFileName(shareHistoryFileName);
	}

	void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
