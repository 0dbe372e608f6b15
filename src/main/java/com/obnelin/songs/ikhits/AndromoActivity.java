package com.obnelin.songs.ikhits;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen through its setContentView() hook, sets up the
 * toolbar and tells the screen the toolbar's colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a parent screen of getParentClassNamesArray, other than the screen itself, exists
	 * in the app.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String theme) {
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					String className = activity.getPackageName() + "." + name;
					if (!className.equals(activity.getClass().getName())) {
						try {
							Class.forName(className);
							return true;
						} catch (ClassNotFoundException e) {
							// not a screen of this app
						}
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar is coloured by colorPrimary; its dark theme overlay writes white text.
		onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), Color.WHITE);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();
}
