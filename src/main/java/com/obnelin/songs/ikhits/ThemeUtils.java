package com.obnelin.songs.ikhits;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The style an attribute of the context's theme names, 0 when the theme has none.
	 */
	static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme loadThemeStyle(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The style's colorPrimary, -1 when it has none.
	 */
	static int primaryColor(Resources.Theme style) {
		return colorOf(style, R.attr.colorPrimary, -1);
	}

	/**
	 * The style's colorControlNormal (the controls' inactive colour), the fallback when it has none.
	 */
	static int colorOr(Resources.Theme style, int fallback) {
		return colorOf(style, R.attr.colorControlNormal, fallback);
	}

	static int resolveColorAttr(Context context, int attr) {
		return colorOf(context.getTheme(), attr, 0);
	}

	private static int colorOf(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// a colour state list: its default colour
		return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
	}
}
