/*
 * Offline place search for Delhi built from a bundled SQLite table and a map tile archive, both
 * copied out of the app's assets on creation. The Find button matches the typed text against place
 * names and measures each match's distance from the current GPS fix, or from a fixed default
 * point. It then sorts the matches by that distance and lists them. Tapping a row replaces the
 * layout with an offline osmdroid map of marked places. The options menu shows a map of the
 * current position and switches location tracking on or off. The result arrays, the fix and the
 * isMapShown flag are fields shared between these handlers.
 */
package com.example.delhi_searchoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralradex.delhi_searchoffline.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Single screen that swaps between the search layout and a map view by calling setContentView, so
 * the back key has to undo the swap itself.
 */
@SuppressWarnings("ALL")
public class MainActivity extends Activity  {
	/**
	 * Replaced by a new MapView each time a map is shown; the one made in onCreate is never put on
	 * screen.
	 */
	MapView mapView;
	String place;
    String root;
	private ScaleBarOverlay mScaleBarOverlay;
	private String provider;
	String[] places;
	GeoPoint gpspoint;
	private Location gpslocation;
	Double gpslat, gpslon;
	/**
	 * Number of rows matched by the last search; the list click handler caps it at 10 when drawing
	 * markers.
	 */
	int cnt;
	/**
	 * Kept parallel to places, so index i of lat, lon and places always refers to the same place,
	 * both before and after sorting.
	 */
	Double[] lat, lon;
	/**
	 * Read by onBackPressed to decide whether back leaves the app or returns to the search layout.
	 */
	boolean isMapShown=false;

	private GPSTracker gpstracker;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    root = Environment.getExternalStorageDirectory().toString();
    isMapShown=false;
    // Overwritten before any map is displayed; see the list click handler and the menu_map case.
    mapView = new MapView(this, 256);

    // Check if the file newdelhi.s3db exists, else copy from Assets folder to the app's data directory
    File database = new File(getApplicationInfo().dataDir + "/newdelhi.s3db");
	// The asset is copied only when the file is missing, so an existing database is never
	// replaced; a copy that fails is deleted, so that the next start copies it again.
	if (!database.exists()) {
	  try (FileOutputStream fos=new FileOutputStream(database);
	    InputStream fis=this.getAssets().open("newdelhi.s3db")) {
		byte[] buf=new byte[1024];
		int len;
		while((len=fis.read(buf))!=-1){
		   fos.write(buf, 0, len);
		   }
	    } catch (IOException e){ database.delete(); }
 	}

	File zipfile=new File(root+"/osmdroid/DELHI.zip");
	File myDir=new File(root+"/osmdroid");		// copy the zip file DELHI.zip from assets folder to SDCARD/osmdroid/ folder
	if (!myDir.exists()) myDir.mkdirs();
	// Copied once; later launches reuse the archive already on external storage. A copy that
	// fails is deleted, so that the next start copies it again.
	if(!zipfile.exists()) {
		AssetManager assetManager=this.getAssets();
	try (FileOutputStream fos=new FileOutputStream(zipfile);
		InputStream fis=assetManager.open("DELHI.zip")) {
	    byte[] buf=new byte[1024];
		int len;
		while((len=fis.read(buf))!=-1){
		   fos.write(buf, 0, len);
		   }
	 	} catch (IOException e) {
		 e.printStackTrace();
		 zipfile.delete();
		}
	}
	
	// A single tracker serves every search; the menu_GPS item replaces it with a new instance.
	gpstracker = new GPSTracker(MainActivity.this);
	Button btnFind = (Button) findViewById(R.id.button1);
	btnFind.setOnClickListener(new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
		EditText nameField = (EditText) findViewById(R.id.editText1);
	    place = nameField.getText().toString();
	    gpslocation = gpstracker.getLocation();
		  // Without a fix, distances are measured from the same default point that the menu map
		  // centres on.
		  if(gpslocation != null) {
		  gpslat = gpslocation.getLatitude();
		  gpslon = gpslocation.getLongitude();
		  gpspoint = new GeoPoint(gpslocation.getLatitude(), gpslocation.getLongitude());
	  }
	    else {
	    	gpslat = 28.65; gpslon=77.2;
			gpspoint = new GeoPoint(28.65, 77.2);			
			Toast.makeText(getBaseContext(),"No GPS; Distances are from Default location",Toast.LENGTH_SHORT).show();
		}

	    // Select the database using SQLite selection queries
	    SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	    String query = "SELECT placename,lat,lon FROM newdelhi WHERE placename like ?";
		// Wraps the input in wildcards, so "gate" matches any name containing it, and empty input
		// matches every row.
		Cursor result = db.rawQuery(query, new String[] { "%" + place + "%" }); 	// place the results in a Cursor
	    cnt = result.getCount();
	    Toast.makeText(getBaseContext(), cnt + " selections available",Toast.LENGTH_SHORT).show();	// inform user of number of matching selections available
		places = new String[cnt];
		Double[] ddis = new Double[cnt];
		lat = new Double[cnt];
		lon = new Double[cnt];

	    // Cursor rows are read in query order; j indexes all four arrays together.
	    int j = 0;		
		if (result.moveToFirst()) {
	      do {      
	        places[j] = result.getString(0);
			float[] dist = new float[1];
			lat[j] = result.getDouble(1);
			lon[j] = result.getDouble(2);
	
			GeoPoint gPt0 = new GeoPoint(lat[j], lon[j]);
			gPt0.distanceTo(gpspoint);
			Location.distanceBetween(gpslat, gpslon, lat[j], lon[j], dist);
			ddis[j] = dist[0]*0.001*1.5;
			DecimalFormat threeDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));		// round to 3 decimal places
			// Formats to at most three decimals with a decimal point in every locale and parses
			// back, so 3.14159 becomes 3.142 and trailing zeros are dropped.
			ddis[j] = Double.valueOf(threeDForm.format(ddis[j]));
			// The rounded distance is appended to the label, so the list shows text such as "India
			// Gate,  3.0 km".
			places[j] += ",  "+ ddis[j].toString() + " km";
	        j++;
	        } while (result.moveToNext());
	      }
	
	       // sort the list of places in increasing order of distance to gps location (or default)
      	for(int i=0;i<cnt;i++)
     		for (int x=i+1;x<cnt;x++)
    		if(ddis[i]>ddis[x]) {
    			Double temp = ddis[x]; 
    			ddis[x] = ddis[i]; ddis[i] = temp;
    			Double tlat = lat[x]; lat[x] = lat[i]; lat[i] = tlat;
    			Double tlon = lon[x]; lon[x] = lon[i]; lon[i] = tlon;
    			String tplace = places[x]; places[x] = places[i]; places[i] = tplace;
    		}
      	
		ListView listContent = (ListView) findViewById(R.id.listView1);
	    // The adapter shows the sorted places array, so a tapped position indexes lat and lon
	    // directly.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(),	android.R.layout.simple_expandable_list_item_2,
	      android.R.id.text1, places);
	    listContent.setAdapter(adapter);
	    db.close();
	    listContent.setClickable(true);

	    // The handler reads the fields filled above and the still-open cursor; it only works after
	    // a search has completed.
	    listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, final View view,
	                int pos, long id) {		
	        Object item = parent.getItemAtPosition(pos);
	        String selitem = item.toString();
		    result.moveToPosition(pos);
	        ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
		    Drawable newMarker = getBaseContext().getResources().getDrawable(R.drawable.yellow_dot);
		    // marker of all available selections
		    if (cnt > 10) cnt = 10;	// mark only the 10 closest selections
		    for(int i=0;i<cnt;i++) {
	    		GeoPoint gPt0 = new GeoPoint(lat[i],lon[i]);
				// Every marker gets the tapped row's label, not its own place name.
				OverlayItem olItem0 = new OverlayItem(selitem,selitem, gPt0);
				olItem0.setMarker(newMarker);
	    		mItems.add(olItem0);
	    	} 
	      
  			// The tapped place gets one more marker, added after the nearest ones even if it is
  			// already among them.
  			GeoPoint gPt0 = new GeoPoint(lat[pos],lon[pos]);
		  	OverlayItem olItem0 = new OverlayItem(selitem,selitem, gPt0);
		  	olItem0.setMarker(newMarker);
	    	mItems.add(olItem0);		// mark the selected place - over new yellow marker

	        mapView = new MapView(getBaseContext(), 256);
		    mapView.setClickable(true);
	        mapView.setTileSource(TileSourceFactory.MAPNIK);
	        mapView.setBuiltInZoomControls(true);
	        mapView.getController().setZoom(11);
	        // Tiles then come only from local sources, such as the archive copied to the osmdroid
	        // folder in onCreate.
	        mapView.setUseDataConnection(false);
			  
		    mapView.getController().setCenter(new GeoPoint(lat[pos], lon[pos]));  // center on selected place
		    // The zoom of 11 set above is overridden here, before the map is shown.
		    mapView.getController().setZoom(14);

		    // The position marker is drawn only when the last search had a real fix.
		    if(gpslocation != null) {
	    	  GeoPoint gPt1 = new GeoPoint(gpslocation.getLatitude(),gpslocation.getLongitude());
	    	  Drawable newMarker2 = getBaseContext().getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
	        
	    	  OverlayItem olItem2 = new OverlayItem(selitem,selitem, gPt1);
	    	  olItem2.setMarker(newMarker2);

	    	  mItems.add(olItem2);
	      }
		     
			DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(getBaseContext());
		    ItemizedIconOverlay<OverlayItem> placesOverlay = new ItemizedIconOverlay<OverlayItem>(mItems,newMarker,null,defaultResourceProxyImpl);
		    mapView.getOverlays().add(placesOverlay);

		    // Replaces the search layout; the list and button disappear until onBackPressed
		    // restarts the activity.
		    setContentView(mapView);
		    isMapShown=true;
			Toast.makeText(getBaseContext(), places[pos],Toast.LENGTH_LONG).show();
		  }
	});
   }
  });	 
 }
  
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_map:

    	// Builds a fresh map each time; it shows Delhi at zoom 11 unless a fix exists, in which
    	// case it shows the fix at zoom 14.
    	mapView = new MapView(getBaseContext(), 256);
		mapView.setClickable(true);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
  		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(11);
		mapView.setUseDataConnection(false);
	
		ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
    	mapView.getController().setCenter(new GeoPoint(28.65, 77.2));		// center on default location Delhi
    	mapView.getController().setZoom(11);
    	
    	// gpslocation is set only by a search or by the menu_GPS item, so before either of these
    	// the map has no markers.
    	if(gpslocation != null) {
    		GeoPoint gPt1 = new GeoPoint(gpslocation.getLatitude(),gpslocation.getLongitude()); 
    		Drawable newMarker2 = getBaseContext().getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
			OverlayItem olItem2 = new OverlayItem("GPS location","GPS location", gPt1);
			olItem2.setMarker(newMarker2);
			mItems.add(olItem2);
		
			DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(getBaseContext());
    		ItemizedIconOverlay<OverlayItem> mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(mItems,newMarker2,null,defaultResourceProxyImpl);
    		mapView.getOverlays().add(mMyLocationOverlay);
    		mapView.getController().setCenter(new GeoPoint(gpslocation.getLatitude(),gpslocation.getLongitude()));  // center on gps location
    		mapView.getController().setZoom(14);
    	}

    	setContentView(mapView);
    	isMapShown=true;
    	break;
        
    case R.id.menu_GPS:
    	// The new tracker replaces the one that searches use; if GPS is off, the user is offered
    	// the settings screen first, and the location is read either way.
    	gpstracker = new GPSTracker(MainActivity.this);
       	if(!gpstracker.isGPSEnabled){
    			gpstracker.showSettingsAlert();
        }
       	gpslocation = gpstracker.getLocation();
    	break;
   
    case R.id.menu_GPS_OFF:
    	// Acts on whichever tracker is current, the one from onCreate or the latest from menu_GPS.
    	gpstracker.stopUsingGPS();
    	break;
   
    default:
     // Items not handled here go to the framework; handled ones return true below.
     return super.onOptionsItemSelected(item);
    }
    return true;
   }
  
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
   }
   
   /**
    * Always reports that no route is being displayed.
    */
   protected boolean isRouteDisplayed() {
    return false;
   }
   
   /**
    * Copies the whole source from position 0 to the target file; both channels are closed in
    * finally even if opening the target or the transfer throws.
    */
   public static void copyFdToFile(FileDescriptor src, File target)
	throws IOException {
	// copy through file channels
	FileChannel inChannel=new FileInputStream(src).getChannel(); 
	FileChannel outChannel=null;
	try {
		outChannel=new FileOutputStream(target).getChannel();
		// Transfers from offset 0 for the channel's full size, regardless of the descriptor's
		// current position.
		inChannel.transferTo(0, inChannel.size(), outChannel);
	}
	finally {
		if (inChannel!=null)
			inChannel.close();
		if(outChannel!=null)
			outChannel.close();
	}
 }
  @Override
  public void onBackPressed() {
  // Starting a new instance and finishing this one restores the search layout, since the map
  // replaced the content view; results and markers are not kept.
  if(isMapShown){
      Intent i = new Intent();
      i.setClass(getApplicationContext(), MainActivity.class);
	  startActivity(i);
	  finish();
  }
  else finish();
 }
   
}
