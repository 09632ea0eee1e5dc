/*
 * Checks MoreActivity's grid of related apps: cell labels, a corner badge that differs for
 * installed and missing apps, launching an installed app, opening the store page for a missing
 * one, and closing the screen from another cell.
 */
package org.vv.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/**
	 * Each cell is a LinearLayout whose first child is the icon ImageView holding a
	 * BitmapDrawable.
	 */
	static Bitmap icon(GridView grid, int i) {
		LinearLayout cell = (LinearLayout) grid.getAdapter().getView(i, null, grid);
		return ((BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable()).getBitmap();
	}

	@Test
	public void gridBadgesLaunchesOpensStoreOrCloses() throws Exception {
		// Registering this package makes the first cell count as installed.
		PackageInfo tang = new PackageInfo();
		tang.packageName = "org.vv.tang300";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tang);
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gv_more);
		// The grid is checked only once its adapter reports eight cells.
		Ui.waitUntil(() -> grid.getAdapter().getCount() == 8);
		LinearLayout cell = (LinearLayout) grid.getAdapter().getView(1, null, grid);
		assertEquals("宋词三百首", ((TextView) cell.getChildAt(1)).getText().toString());
		Bitmap installed = icon(grid, 0), missing = icon(grid, 1);
		// The pixel 16 px in from the bottom-right corner belongs to the badge, and its colour
		// differs between the installed and the missing app.
		assertEquals(0xff43a047, installed.getPixel(installed.getWidth() - 16, installed.getHeight() - 16));
		assertEquals(0xff9e9e9e, missing.getPixel(missing.getWidth() - 16, missing.getHeight() - 16));

		shadowOf(grid).performItemClick(0);
		Intent launch = shadowOf(a).getNextStartedActivity();
		// Tapping an installed app starts its WelcomeActivity.
		assertEquals("org.vv.tang300.WelcomeActivity", launch.getComponent().getClassName());
		shadowOf(grid).performItemClick(1);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Tapping a missing app opens a market details URI for that package while the screen stays
		// open.
		assertEquals("market://details?id=org.vv.song300", store.getDataString());
		assertFalse(a.isFinishing());
		// Cell 3 finishes the screen.
		shadowOf(grid).performItemClick(3);
		assertTrue(a.isFinishing());
	}
}
