// Stand-in for the unavailable AVOS Cloud SDK: a latitude and longitude in degrees.
package com.avos.avoscloud;

public class AVGeoPoint {
    private double latitude;
    private double longitude;

    public AVGeoPoint() {
    }

    AVGeoPoint copy() {
        AVGeoPoint point = new AVGeoPoint();
        point.latitude = latitude;
        point.longitude = longitude;
        return point;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Great-circle (haversine) distance on a sphere of the Earth's mean radius. */
    public double distanceInKilometersTo(AVGeoPoint point) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(point.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLng = Math.sin(Math.toRadians(point.longitude - longitude) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * 6371.0 * Math.asin(Math.sqrt(Math.min(1, a)));
    }
}
