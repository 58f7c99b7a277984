/*
 * Drives MainActivity through its own views and menus under Robolectric and checks the rows,
 * toasts, maps and files it produces. The static helpers start, giveFix, find, shownMap and
 * markers are also used by Launch, so changing them changes that driver too. Every test starts
 * with external storage mounted. GPS state is set on the shadow LocationManager before the
 * activity starts. After a click the main looper is idled, so posted work finishes before any view
 * is read.
 */
package com.example.delhi_searchoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.ralradex.delhi_searchoffline.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * showedToast compares whole strings, so this must match the activity's toast text exactly.
	 */
	private static final String NO_GPS = "No GPS; Distances are from Default location";

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static MainActivity start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through its whole lifecycle from create to visible, as a
		// launcher tap would.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	static ShadowLocationManager gps() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
	}

	/**
	 * Enables the GPS provider and simulates the fix in the shadow manager, stamped with the
	 * current time, so the next search or menu action can find it.
	 */
	static void giveFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps().simulateLocation(fix);
	}

	/**
	 * Types the text, clicks the search button and idles the main looper before reading the list,
	 * so the rows and toasts from the click are in place.
	 */
	static ListView find(MainActivity activity, String text) {
		((EditText) activity.findViewById(R.id.editText1)).setText(text);
		activity.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		return (ListView) activity.findViewById(R.id.listView1);
	}

	static MapView shownMap(MainActivity activity) {
		ShadowLooper.idleMainLooper();
		// Expects the map to be the first child of the content view; any other view there makes
		// the cast throw.
		return (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static int markers(MapView map) {
		int count = 0;
		// Every overlay is cast to ItemizedIconOverlay, so an overlay of another type throws
		// ClassCastException instead of being skipped.
		for (Overlay overlay : map.getOverlays()) count += ((ItemizedIconOverlay<?>) overlay).size();
		return count;
	}

	private static void menu(MainActivity activity, int id) {
		// performPanelIdentifierAction returns whether the menu item was handled, so an id the
		// activity ignores fails here.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
	}

	private static void assertCentre(MapView map, double lat, double lon, int zoom) {
		// A tolerance of 2E-3 degrees allows for the microdegree rounding of the map centre.
		assertEquals(lat, map.getMapCenter().getLatitudeE6() / 1E6, 2E-3);
		assertEquals(lon, map.getMapCenter().getLongitudeE6() / 1E6, 2E-3);
		assertEquals(zoom, map.getZoomLevel());
	}

	private static byte[] asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	/** The bundled assets can't be read, so both copies fail after their files are created. */
	static class UnreadableAssets extends MainActivity {
		@Override
		public AssetManager getAssets() {
			return new AssetManager();
		}
	}

	@Test
	public void firstStartCopiesTheAssetsAndKeepsAnExistingDatabase() throws Exception {
		File database = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "newdelhi.s3db");
		File zip = new File(Environment.getExternalStorageDirectory(), "osmdroid/DELHI.zip");
		MainActivity failed = Robolectric.buildActivity(UnreadableAssets.class).setup().get();
		assertFalse(database.exists());
		assertFalse(zip.exists());
		try {
			// The search is expected to throw. Afterwards the database file must not exist, so a
			// failed copy leaves nothing that a later start would treat as already copied.
			find(failed, "Gate");
		} catch (SQLiteException expected) {
		}
		assertFalse(database.exists());

		start();
		assertArrayEquals(asset("newdelhi.s3db"), Files.readAllBytes(database.toPath()));
		assertArrayEquals(asset("DELHI.zip"), Files.readAllBytes(zip.toPath()));

		// Overwriting it with three bytes and starting again shows that an existing database is
		// kept, even an unusable one.
		Files.write(database.toPath(), new byte[] {1, 2, 3});
		start();
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(database.toPath()));
	}

	@Test
	public void findWithoutAFixListsMatchesNearestFirstFromTheDefaultPoint() {
		giveFix(28.55, 77.26);
		// Turning GPS off after the fix shows that the known fix is ignored, and distances come
		// from the fallback point, announced by the NO_GPS toast.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ListView list = find(start(), "Gate");
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) rows[i] = (String) list.getItemAtPosition(i);
		// Rows are in order of rising distance, formatted with two spaces after the comma and
		// three decimals.
		assertArrayEquals(new String[] {"Ajmeri Gate,  3.426 km", "Kashmere Gate,  5.056 km",
				"Delhi Gate,  6.137 km", "India Gate,  7.534 km"}, rows);
		assertTrue(ShadowToast.showedToast(NO_GPS));
		assertTrue(ShadowToast.showedToast("4 selections available"));

		// Under the German locale the decimal separator would be a comma, so this shows the
		// distance always prints with a dot.
		Locale.setDefault(Locale.GERMANY);
		assertEquals("Ajmeri Gate,  3.426 km", find(start(), "Ajmeri").getItemAtPosition(0));
	}

	@Test
	public void findWithAFixMeasuresFromIt() {
		giveFix(28.55, 77.26);
		ListView list = find(start(), "");
		// Empty search text matches every place, 12 here, and the nearest to the fix comes first.
		assertEquals(12, list.getCount());
		assertTrue((String) list.getItemAtPosition(0), ((String) list.getItemAtPosition(0)).startsWith("Lotus Temple,  "));
		assertFalse(ShadowToast.showedToast(NO_GPS));
		assertTrue(ShadowToast.showedToast("12 selections available"));
	}

	@Test
	public void tappingARowShowsThatPlaceWithTheTenNearest() {
		MainActivity activity = start();
		ListView list = find(activity, "");
		// Index 11 is the last and farthest of the 12 rows.
		String row = (String) list.getItemAtPosition(11);
		assertTrue(row, row.startsWith("Qutub Minar,  "));
		shadowOf(list).performItemClick(11);
		MapView map = shownMap(activity);
		// The map centres on the tapped place at zoom 14.
		assertCentre(map, 28.5245, 77.1855, 14);
		// The map must not fetch tiles over the network.
		assertFalse(map.useDataConnection());
		// 11 markers are the tapped place plus its ten nearest.
		assertEquals(11, markers(map));
		assertEquals(row, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuMapWithoutAFixShowsTheDefaultPoint() {
		MainActivity activity = start();
		menu(activity, R.id.menu_map);
		MapView map = shownMap(activity);
		// With no fix the map opens wider, at zoom 11, with no overlays at all.
		assertCentre(map, 28.65, 77.2, 11);
		assertFalse(map.useDataConnection());
		assertTrue(map.getOverlays().isEmpty());
	}

	@Test
	public void menuMapAfterMenuGpsCentresOnTheFix() {
		giveFix(28.6, 77.25);
		MainActivity activity = start();
		menu(activity, R.id.menu_GPS);
		// GPS is on, so the settings prompt must not appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		menu(activity, R.id.menu_map);
		MapView map = shownMap(activity);
		assertCentre(map, 28.6, 77.25, 14);
		// A single marker stands for the fix.
		assertEquals(1, markers(map));
	}

	@Test
	public void menuGpsWithGpsOffPromptsForTheLocationSettings() {
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = start();
		menu(activity, R.id.menu_GPS);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The positive button must start the location settings screen; idling runs the click
		// before the intent is checked.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void menuGpsOffStopsTheUpdates() {
		giveFix(28.6, 77.25);
		MainActivity activity = start();
		menu(activity, R.id.menu_GPS);
		// menu_GPS registers a listener, and menu_GPS_OFF must remove every one.
		assertFalse(gps().getLocationUpdateListeners().isEmpty());
		menu(activity, R.id.menu_GPS_OFF);
		assertTrue(gps().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void backFromAMapStartsAFreshSearchScreenAndFromSearchLeaves() {
		MainActivity activity = start();
		menu(activity, R.id.menu_map);
		activity.onBackPressed();
		// Back from a map starts a new search screen and finishes this one; from the search screen
		// back only finishes.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		MainActivity search = start();
		search.onBackPressed();
		assertNull(shadowOf(search).getNextStartedActivity());
		assertTrue(search.isFinishing());
	}

	@Test
	public void copyFdToFileCopiesEveryByte() throws Exception {
		File source = File.createTempFile("source", ".bin");
		File target = File.createTempFile("target", ".bin");
		// The bundled zip serves as realistic binary data, so the copy is checked on every byte of
		// a real file.
		byte[] bytes = asset("DELHI.zip");
		Files.write(source.toPath(), bytes);
		try (FileInputStream in = new FileInputStream(source)) {
			MainActivity.copyFdToFile(in.getFD(), target);
		}
		assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
	}
}
