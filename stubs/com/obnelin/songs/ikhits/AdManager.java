/*
 * Stand-in for the ad service, which is not rebuilt here: it shows a plain labelled box where the
 * banner goes and loads no ads.
 */
package com.obnelin.songs.ikhits;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager {
	private AdManager() {
	}

	static void loadBanner(Activity activity, LinearLayout layout) {
		if (layout != null && layout.getChildCount() == 0) {
			TextView banner = new TextView(activity);
			banner.setText(R.string.ad);
			banner.setGravity(android.view.Gravity.CENTER);
			banner.setBackgroundResource(R.color.ad_area);
			banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
			layout.addView(banner);
		}
	}

	static void resume() {
	}
}
