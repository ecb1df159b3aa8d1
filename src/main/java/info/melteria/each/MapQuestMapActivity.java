package info.melteria.each;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mapquest.android.Geocoder;
import com.mapquest.android.maps.CircleOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapActivity;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.MyLocationOverlay;
import com.mapquest.android.maps.Overlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapQuestMapActivity extends MapActivity {

	// manages the "my location" functionality
	private MyLocationOverlay myLocationMgr;
	protected MapView map;
	private ProgressDialog mProgressDlg;
	private ReverseGeocodeTask reverseGeocodeTask;
	private CircleOverlay mPlaceMark;
	private double mLatitude;
	private double mLongitude;
	private String mAddress;
	private boolean showLocationMode = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapquest_map);
		map = (MapView) findViewById(R.id.map);
		map.getController().setZoom(17);
		map.setBuiltInZoomControls(true);

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras default to 0.0, so the map centres on latitude 0, longitude 0.
			mLatitude = intent.getDoubleExtra("latitude", 0.0);
			mLongitude = intent.getDoubleExtra("longitude", 0.0);
			map.getController().setCenter(new GeoPoint(mLatitude, mLongitude));

			mAddress = intent.getStringExtra("address");
			// A missing or empty address selects edit mode, which locates the user and shows the
			// send menu.
			if (TextUtils.isEmpty(mAddress)) {
				showLocationMode = false;
				showMapWithLocationClient();
			} else {
				showLocationMode = true;
				showPlaceMark(new GeoPoint(mLatitude, mLongitude));
			}
			
			// The tap overlay is added in both modes, so taps re-geocode even when showing a given
			// address.
			map.getOverlays().add(new GeocodeOverlay());
		}
	}

	

	

	/**
	 * We want to display a progress dialog while the app is trying to locate
	 * the user's current position or geo-coding an address.
	 */
	private void showProgressDialog(int titleId) {
		mProgressDlg = ProgressDialog.show(this, getString(titleId), getString(R.string.title_please_wait), true, true);
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling either dialog ends the whole activity, not just the lookup.
				mProgressDlg.dismiss();

				// after the dialog is dismissed, close the activity
				MapQuestMapActivity.this.finish();
			}
		});		
	}

	private void dismissProgressDialog() {
		// The null check makes repeated dismiss calls harmless.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	/**
	 * Displays the MapQuest map and moves it to the user's current location
	 * once the first fix is obtained
	 */
	private void showMapWithLocationClient() {

		showProgressDialog(R.string.title_locating);

		// Create overlay manager
		myLocationMgr = new MyLocationOverlay(this, map);
		myLocationMgr.enableMyLocation();
		myLocationMgr.runOnFirstFix(new Runnable() {
			public void run() {
				final GeoPoint currentLocation = myLocationMgr.getMyLocation();
				mLatitude = currentLocation.getLatitude();
				mLongitude = currentLocation.getLongitude();
				// Moves the map to the current location
				map.getController().animateTo(currentLocation);
				// The location overlay is added only after the first fix.
				map.getOverlays().add(myLocationMgr);

				// Enable 'follow-me', so we always center on current location

				myLocationMgr.setFollowing(true);

				reverseGeocodeTask = new ReverseGeocodeTask();
				// Keeping the task in the field makes taps made during this lookup skip starting
				// another.
				reverseGeocodeTask.execute(new GeoPoint[] { currentLocation });

			}
		});
	}

	private void showPlaceMark(GeoPoint geoPoint) {
		if (mPlaceMark == null) {
			Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Anti-alias for smoother circle
			circlePaint.setColor(Color.GREEN);
			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setAlpha(80);
			// The circle is created once and later only moved, so the overlay list never holds
			// more than one placemark.
			mPlaceMark = new CircleOverlay(geoPoint, 50, circlePaint);
			map.getOverlays().add(mPlaceMark);
		} else {
			mPlaceMark.setCenter(geoPoint);
		}
	}	

	@Override
	protected void onResume() {
		// In view mode the location overlay is never created, so this stays null.
		if (myLocationMgr != null) {
			// MyLocationOverlay and compass overlay
			myLocationMgr.enableMyLocation();
			myLocationMgr.enableCompass();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (myLocationMgr != null) {
			// MyLocationOverlay and compass overlay
			myLocationMgr.disableCompass();
			myLocationMgr.disableMyLocation();
		}
	}

	@Override
	public boolean isRouteDisplayed() {
		return false; // true if route display, false otherwise

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only in edit mode.
		if (!showLocationMode) // if showLocationMode is false, it is edit mode
			getMenuInflater().inflate(R.menu.menu_mapquest_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_send:
			// The launching intent is reused, so these extras replace the ones it came with; the
			// address is the last one found for a tap, else the value read in onCreate.
			Intent intent = getIntent();
			intent.putExtra("latitude", mLatitude);
			intent.putExtra("longitude", mLongitude);
			intent.putExtra("address", mAddress);
			setResult(Activity.RESULT_OK, intent);
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/*
	 * Use the MapQuest Geocoder to find the address from a given Geopoint
	 */
	private class ReverseGeocodeTask extends
			AsyncTask<GeoPoint, Void, String> {

		@Override
		protected String doInBackground(GeoPoint... geoPoints) {
			String msg = null;
			try {
				GeoPoint gpt = geoPoints[0];

				Geocoder geocoder = new Geocoder(MapQuestMapActivity.this, Locale.ENGLISH, "YOUR_MAPQUEST_KEY");

				List<Address> addresses;

				try {
					addresses = geocoder.getFromLocation(gpt.getLatitude(), gpt.getLongitude(), 1);
				} catch (IOException e) {
					Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
					e.printStackTrace();
					return ("IO Exception trying to get address");
				} catch (IllegalArgumentException e2) {
					// Error message to post in the log
					String errorString = "Illegal arguments "
							+ Double.toString(gpt.getLatitude()) + " , "
							+ Double.toString(gpt.getLongitude())
							+ " passed to address service";
					Log.e("LocationSampleActivity", errorString);
					e2.printStackTrace();
					return errorString;
				}

				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					// Format the first line of address (if available),
					// city, and country name.
					String addressText = String.format("%s, %s, %s",
							address.getMaxAddressLineIndex() >= 0 ? address
									.getAddressLine(0) : "", address.getLocality(),
							address.getCountryName());
					msg = mAddress = addressText;
				} else {
					msg = "No address found";
				}

			} catch (Exception ex) {
				// any other failure is reported as no match
				msg = null;
			}

			// A null result reaches onPostExecute and shows "No match found!"; error strings from
			// the catch blocks are shown as they are.
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {

			// Display the result
			dismissProgressDialog();
			// Cleared on every result, which is what lets a later tap start a new lookup.
			reverseGeocodeTask = null;

			if (TextUtils.isEmpty(msg)) {
				Toast.makeText(getApplicationContext(), "No match found!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}

			

		}
	}

	/**
	 * Use this Overlay to capture map screen coordinates
	 * 
	 */
	private class GeocodeOverlay extends Overlay {

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// When user taps on map, get geocoded address of that location
			showProgressDialog(R.string.message_searching_address);

			mLatitude = p.getLatitude();
			mLongitude = p.getLongitude();
			
			showPlaceMark(p);

			// A tap during a running lookup only moves the marker and coordinates; no second task
			// starts until the field is cleared.
			if (reverseGeocodeTask == null) {
				reverseGeocodeTask = new ReverseGeocodeTask();
				reverseGeocodeTask.execute(new GeoPoint[] { p });
			}
			// Returning false leaves the tap unconsumed, so other overlays still receive it.
			return false;
		}

	}
	
	
	

}
