package com.module.videoplayer.log;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints every top-level item icon; submenus are not visited.
 */
public class MenuTinter {
	public static void tintMenuIcons(Menu menu, int color) {
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			tintIcon(color, item);
		}
	}

	private static void tintIcon(int color, MenuItem item) {
		Drawable drawable = item.getIcon();

		if (drawable != null) {
			Drawable wrapped = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
			// mutate keeps the tint from reaching other users of the same drawable resource. The
			// icon set back on the item is the wrapped one, which carries the tint.
			drawable.mutate();
			android.support.v4.graphics.drawable.DrawableCompat.setTint(wrapped, color);
			item.setIcon(wrapped);
		}
	}
}
