/*
 * Runs MainActivity end to end under Robolectric and prints what it shows instead of asserting.
 * System properties choose the fix, the search text and an optional row to tap. It reuses
 * MainActivityTest's helpers, so storage and GPS are set before the activity starts. Toasts are
 * printed after each step.
 */
package com.example.delhi_searchoffline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part (storage mounted, a GPS fix with -Dgps=lat,lon), starts
 * MainActivity as the launcher does, searches for -Dplace and prints what the screen shows; with
 * -Drow=N it taps that row and prints the map.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Counts toasts already printed, so each printToasts call prints only the ones shown since the
	 * previous call.
	 */
	private int toastsShown;

	@Test
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String gps = System.getProperty("gps", "");
		if (!gps.isEmpty()) {
			// Expects "lat,lon"; for example -Dgps=28.6,77.25 gives a fix at 28.6, 77.25. A value
			// without a comma throws ArrayIndexOutOfBoundsException.
			String[] latLon = gps.split(",");
			MainActivityTest.giveFix(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
		}
		MainActivity activity = MainActivityTest.start();
		System.out.println("Started " + activity.getTitle());

		// With no -Dplace the search text is empty, and in MainActivityTest empty text lists all
		// 12 places.
		ListView list = MainActivityTest.find(activity, System.getProperty("place", ""));
		printToasts();
		for (int i = 0; i < list.getCount(); i++) System.out.println("row " + i + ": " + list.getItemAtPosition(i));

		String row = System.getProperty("row", "");
		if (row.isEmpty()) return;
		shadowOf(list).performItemClick(Integer.parseInt(row));
		MapView map = MainActivityTest.shownMap(activity);
		printToasts();
		// Map centre coordinates come as integer microdegrees, so dividing by 1E6 gives degrees.
		System.out.println("map centre " + map.getMapCenter().getLatitudeE6() / 1E6 + ", " + map.getMapCenter().getLongitudeE6() / 1E6
				+ ", zoom " + map.getZoomLevel() + ", " + MainActivityTest.markers(map) + " markers");
	}

	private void printToasts() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
		}
	}
}
