package com.obnelin.songs.ikhits;

/**
 * Resource ids that views read by name.
 */
final class ResourceIds {
	private ResourceIds() {
	}

	static final class StyleableIds {
		/** The styleable's attribute index array (0 aspectMode, 1 heightRatio, 2 parentId, 3 widthRatio). */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
