package info.melteria.each;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * Map screen with two modes chosen by the launching intent. With an "address" extra it only shows
 * that place; without one it locates the user, lets them tap a point to reverse-geocode, and
 * returns the choice through the send menu item.
 */
public class AMapActivity extends ActionBarActivity implements LocationSource, AMapLocationListener
{
  private AMap aMap;
  private MapView aMapView;
  private double mLatitude;
  private double mLongitude;
  private String mAddress;
  private MarkerOptions mPlaceMark;
  private Marker mMarker;
  /**
   * Set by activate() and cleared by deactivate(); location fixes are forwarded to it so the map
   * can draw the my-location layer.
   */
  private OnLocationChangedListener mListener;
  private LocationManagerProxy mLocationManagerProxy;
  private ProgressDialog mProgressDlg;
  /**
   * Also decides in onCreateOptionsMenu whether the send item appears, so it must be set before
   * the menu is built.
   */
  private boolean showLocationMode = true;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_amap);

    // Get the MapView
    aMapView = (MapView) findViewById(R.id.amap);
    // Forward the lifecycle call to the MapView
    aMapView.onCreate(savedInstanceState);

    // Get the AMap instance
    if (aMap == null)
    {
      aMap = aMapView.getMap();
      aMap.setMapType(AMap.MAP_TYPE_NORMAL);
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // Missing extras fall back to 0.0, so the camera starts at latitude 0, longitude 0 until a
      // real position is known.
      mLatitude = intent.getDoubleExtra("latitude", 0.0);
      mLongitude = intent.getDoubleExtra("longitude", 0.0);
      LatLng latLng = new LatLng(mLatitude, mLongitude);
      aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));

      mAddress = intent.getStringExtra("address");
      // An empty or absent address means the caller wants a place picked, so live locating is
      // turned on instead of showing a fixed marker.
      if (TextUtils.isEmpty(mAddress))
      {
        showLocationMode = false;
        showMapWithLocationClient();
      }
      else
      {
        showLocationMode = true;
        showPlaceMark(latLng, mAddress);
      }

      aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener()
      {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
          // Returning false leaves the click unconsumed, so the map's default marker handling
          // still runs.
          return false;
        }
      });
    }
  }

  /**
   *
   * @param latLng The position of the map marker
   * @param address The description of the position of the map marker
   */
  private void showPlaceMark(LatLng latLng, String address)
  {
    if (mPlaceMark == null)
    {
      mPlaceMark = new MarkerOptions();
      mPlaceMark.position(latLng);
      if (!TextUtils.isEmpty(address))
        mPlaceMark.title(address).snippet(address);
      mMarker = aMap.addMarker(mPlaceMark);
    }
    else
      mMarker.setPosition(latLng);
  }

  /**
   * Sets up the picking mode: a locating dialog, the my-location layer, and tap-to-search on the
   * map.
   */
  private void showMapWithLocationClient()
  {
    mProgressDlg = ProgressDialog.show(this,
                                       getString(R.string.title_locating),
                                       getString(R.string.title_please_wait), true, true);
    mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        // Hide the dialog box
        mProgressDlg.dismiss();
        // Cancelling the locating dialog closes the whole screen, and no result is set.
        finish();
      }
    });

    aMap.setLocationSource(this);// Set the location source
    aMap.getUiSettings().setMyLocationButtonEnabled(true);// Set the default locate button
    // Turning this on makes the map call activate() on this location source.
    aMap.setMyLocationEnabled(true);// Show my location on the map

    // Set the style of the my-location layer
    MyLocationStyle myLocationStyle = new MyLocationStyle();
    // Set the custom image for the my-location marker
    myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
    myLocationStyle.strokeColor(Color.BLACK);// Set the frame color
    myLocationStyle.radiusFillColor(Color.argb(30, 0, 0, 180));// Set the fill color of the accuracy circle
    // Set the frame width of the accuracy circle
    myLocationStyle.strokeWidth(1.0f);
    aMap.setMyLocationStyle(myLocationStyle);// Set the my-location style

    // Bind the "tap" event to the map
    aMap.setOnMapClickListener(new AMap.OnMapClickListener()
    {
      @Override
      public void onMapClick(LatLng latLng)
      {
        // Show the progress dialog
        final ProgressDialog progressDialog = ProgressDialog.show(AMapActivity.this,
                                                                  getString(R.string.message_searching_address),
                                                                  getString(R.string.title_please_wait), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            // Hide the progress dialog
            progressDialog.dismiss();
            // As with the locating dialog, cancelling the address search leaves the screen without
            // setting a result.
            finish();
          }
        });

        // Stored before the search starts, so the send item returns the tapped point even if the
        // search fails.
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
        // Show the place mark at current position
        showPlaceMark(latLng, "");
        // Search for the current location

        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mLatitude, mLongitude), 200, GeocodeSearch.AMAP);

        GeocodeSearch geocoderSearch = new GeocodeSearch(AMapActivity.this);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener()
        {
          /**
           * Register the callback for reverse geo-coder searching
           * @param result Reverse geo-coder result
           * @param rCode Error code for reverse geo-coder searching, 1000:Success, 1802/1804/1806:Network error,
           *              1002:Invalid key, Other:Some other error
           */
          @Override
          public void onRegeocodeSearched(RegeocodeResult result, int rCode)
          {
            // Dismiss the progress dialog box
            if (progressDialog != null)
            {
              progressDialog.dismiss();
            }

            if (rCode == 1000)
            {
              RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
              if (result == null || regeocodeAddress == null)
              {
                Toast.makeText(AMapActivity.this, R.string.error_no_result, Toast.LENGTH_LONG).show();
              }
              else
              {
                // Get the formatted address
                String address = regeocodeAddress.getFormatAddress();
                if (TextUtils.isEmpty(address))
                {
                  Toast.makeText(AMapActivity.this,
                                 R.string.error_no_result, Toast.LENGTH_LONG).show();
                }
                else
                {
                  mAddress = address;
                  // If the search is successful, then show the description of the position on the place mark
                  mMarker.setTitle(mAddress);
                  mMarker.setSnippet(mAddress);
                  Toast.makeText(AMapActivity.this, mAddress, Toast.LENGTH_LONG).show();
                }
              }
            }
            else if (rCode == 1802 || rCode == 1804 || rCode == 1806)
            {
              Toast.makeText(AMapActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
            }
            else if (rCode == 1002)
            {
              Toast.makeText(AMapActivity.this, R.string.error_key, Toast.LENGTH_LONG).show();
            }
            else
            {
              // Unknown codes are shown after the generic message, so the code reaches the user.
              Toast.makeText(AMapActivity.this,
                             getString(R.string.error_other) + rCode, Toast.LENGTH_LONG).show();
            }
          }

          /**
           * Register the callback for geo-coder searching
           * @param result Geo-coder result
           * @param rCode Error code for geo-coder searching, 1000:Success, 1802/1804/1806:Network error,
           *              1002:Invalid key, Other:Some other error
           */
          @Override
          public void onGeocodeSearched(GeocodeResult result, int rCode)
          {
            // Dismiss the progress dialog box
            if (progressDialog != null)
            {
              progressDialog.dismiss();
            }

            if (rCode == 1000)
            {
              if (result != null && result.getGeocodeAddressList() != null
                  && result.getGeocodeAddressList().size() > 0)
              {
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                mAddress = address.getFormatAddress();
                // If the search is successful, then show the description of the position on the place mark
                mMarker.setTitle(mAddress);
                mMarker.setSnippet(mAddress);
                Toast.makeText(AMapActivity.this, mAddress, Toast.LENGTH_LONG).show();
              }
              else
              {
                Toast.makeText(AMapActivity.this, R.string.error_no_result, Toast.LENGTH_LONG).show();
              }
            }
            else if (rCode == 1802 || rCode == 1804 || rCode == 1806)
            {
              Toast.makeText(AMapActivity.this, R.string.error_network, Toast.LENGTH_LONG).show();
            }
            else if (rCode == 1002)
            {
              Toast.makeText(AMapActivity.this, R.string.error_key, Toast.LENGTH_LONG).show();
            }
            else
            {
              Toast.makeText(AMapActivity.this,
                             getString(R.string.error_other) + rCode, Toast.LENGTH_LONG).show();
            }
          }
        });

        geocoderSearch.getFromLocationAsyn(query);// search position's description
      }
    });
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    if (!showLocationMode)
    {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_amap, menu);
    }
    // Returning true keeps the menu shown; in show mode it is simply empty.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean isConsumed;
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_send)
    {
      // The launching intent is reused as the result, with the same extra keys onCreate reads, so
      // a caller can open the map again with this result. mAddress may still be null if no search
      // or fix produced one.
      Intent intent = getIntent();
      intent.putExtra("latitude", mLatitude);
      intent.putExtra("longitude", mLongitude);
      intent.putExtra("address", mAddress);
      setResult(RESULT_OK, intent);
      finish();
      isConsumed = true;
    }
    else
    {
      isConsumed = super.onOptionsItemSelected(item);
    }

    return isConsumed;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    aMapView.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    aMapView.onPause();
    // Stops location updates whenever the screen leaves the foreground; activate() starts them
    // again when the map asks for them.
    deactivate();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    aMapView.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    aMapView.onSaveInstanceState(outState);
  }

  /**
   * The plain Android location callbacks are required by the listener interface but are left
   * empty; only the AMapLocation overload is used.
   */
  @Override
  public void onLocationChanged(Location location) {}

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  /**
   * Amap listen for the return value of the locating info when locating is successful
   * @param amapLocation
   */
  @Override
  public void onLocationChanged(AMapLocation amapLocation)
  {
    // The dialog is dismissed on the first callback, even a failed one, and cleared so later fixes
    // skip this step.
    if (mProgressDlg != null)
    {
      mProgressDlg.dismiss();
      mProgressDlg = null;
    }

    // An error code of 0 means the fix succeeded; failed fixes leave the stored position and
    // address unchanged.
    if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0)
    {
      // When locating is successful, then call the callback function to return location info
      mListener.onLocationChanged(amapLocation);
      // Once a point is tapped (the place mark exists), fixes no longer replace it or move the map.
      if (mPlaceMark == null)
      {
        mLatitude = amapLocation.getLatitude();
        mLongitude = amapLocation.getLongitude();
        mAddress = amapLocation.getAddress();

        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 17.0f));
      }
    }
  }

  /**
   * Get into the location source
   * @param onLocationChangedListener
   */
  @Override
  public void activate(OnLocationChangedListener onLocationChangedListener)
  {
    // The listener is replaced on every call, but the location proxy is created only once, so
    // repeated activation never registers twice.
    mListener = onLocationChangedListener;
    if (mLocationManagerProxy == null)
    {
      // Activate the location service
      mLocationManagerProxy = LocationManagerProxy.getInstance(this);

      // Request network-based location updates every 60 seconds or 10 meters
      mLocationManagerProxy.requestLocationData("lbs", 60 * 1000, 10, this);
    }
  }

  /**
   * Stop the locating
   */
  @Override
  public void deactivate()
  {
    mListener = null;
    if (mLocationManagerProxy != null)
    {
      mLocationManagerProxy.removeUpdates(this);
      mLocationManagerProxy.destroy();
    }
    // Cleared so the next activate() builds a fresh proxy after this one is destroyed.
    mLocationManagerProxy = null;
  }
}
