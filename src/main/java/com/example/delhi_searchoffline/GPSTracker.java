/*
 * Wraps the system LocationManager for the GPS provider only. The constructor samples whether GPS
 * is on, and getLocation samples it again, registers this object for updates and prefers the
 * system's last known fix over the one last pushed through onLocationChanged. The cached location
 * is shared by those two paths, so a fix delivered by callback survives a null last-known reading.
 * stopUsingGPS removes the registration that getLocation makes.
 */
package com.example.delhi_searchoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Reads the device's GPS fix for the search screen, and prompts for the location settings when
 * GPS is off.
 */
public class GPSTracker implements LocationListener {
	private final Context mContext;
	private final LocationManager locationManager;
	boolean isGPSEnabled;
	private Location location;

	public GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** Asks for GPS updates and returns the newest fix known, or null while GPS is off. */
	public Location getLocation() {
		// Re-read on every call because the user may switch GPS on or off between calls, for
		// example after the settings prompt.
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGPSEnabled) return null;
		// Updates arrive no more often than every 1000 ms and 10 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// A null last-known fix keeps the cached value, so this still returns null until some fix
		// has arrived.
		if (last != null) location = last;
		return location;
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("GPS is off");
		alertDialog.setMessage("GPS is not enabled. Open the location settings?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	public void stopUsingGPS() {
		// Removes this listener's registration.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}
}
