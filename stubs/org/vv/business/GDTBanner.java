package org.vv.business;

import android.app.Activity;

/**
 * Stand-in for the ad banner: ads are not rebuilt here, so this shows no ad and does nothing.
 */
public class GDTBanner {

	public GDTBanner(Activity activity) {
	}
}
