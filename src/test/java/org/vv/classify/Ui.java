package org.vv.classify;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.concurrent.Callable;

/** Waits for the app's loader threads, running the main looper meanwhile. */
class Ui {
	static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The adapter that replaces old once a loader thread has posted its list. */
	static ListAdapter newAdapter(ListView lv, ListAdapter old) throws Exception {
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter() != old);
		return lv.getAdapter();
	}
}
