// Stand-in for the unavailable AMap location SDK: a Location with its outcome and street address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final AMapLocException exception;
    private final String address;

    public AMapLocation(Location location, AMapLocException exception, String address) {
        super(location);
        this.exception = exception;
        this.address = address;
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public String getAddress() {
        return address;
    }
}
