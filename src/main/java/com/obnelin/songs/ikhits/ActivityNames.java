/*
 * Maps an index of the activity_000_classes array to the label that PackageManager loads for the
 * activity of that class name inside the app's package.
 */
package com.obnelin.songs.ikhits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The label of the screen at that index of activity_000_classes, "" for an unknown index.
	 */
	static String getActivityName(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		try {
			return packageManager.getActivityInfo(new ComponentName(packageName, packageName + "." + classNames[index]), 0)
					.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// No activity with that name is declared, so the raw array entry is returned as the
			// label instead of an error.
			return classNames[index];
		}
	}
}
