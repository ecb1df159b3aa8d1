// Stand-in for the unavailable MapQuest SDK: reverse geocoding handed on to android.location.Geocoder
// (the MapQuest key is not needed).
package com.mapquest.android;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Geocoder {
    private final android.location.Geocoder geocoder;

    public Geocoder(Context context, Locale locale, String key) {
        geocoder = new android.location.Geocoder(context, locale);
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }
}
