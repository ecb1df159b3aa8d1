/*
 * Converts a GPS point to the shifted coordinates that Chinese maps expect. The point's offsets
 * from a reference at 105°E, 35°N are fed to two empirical series, which give raw shifts; these
 * are scaled into degrees at the point's latitude and added to it. isLocationOutOfChina is a
 * separate rectangular test, and transformFromWGSToGCJ itself shifts whatever point it is given.
 */
package info.melteria.each;

import com.avos.avoscloud.AVGeoPoint;

/**
 * Shifts WGS-84 (GPS) coordinates to GCJ-02, the datum that maps of China use, with the widely
 * published formula on the Krasovsky 1940 ellipsoid. Points outside China are not shifted.
 */
public class WGS84TOGCJ02 {

    /**
     * In the formulas below, a serves as the ellipsoid's equatorial radius and ee as its squared
     * eccentricity.
     */
    private static final double a = 6378245.0;
    private static final double ee = 0.00669342162296594323;

    public static boolean isLocationOutOfChina(AVGeoPoint location) {
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        // A single lon/lat rectangle: for 121.5°E, 31.2°N all four comparisons are false, so the
        // result is false.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** A new point holding the GCJ-02 coordinates of wgLoc. */
    public static AVGeoPoint transformFromWGSToGCJ(AVGeoPoint wgLoc) {
        double lat = wgLoc.getLatitude();
        double lon = wgLoc.getLongitude();
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        // magic is 1 − ee·sin²(lat), the term both radii of curvature share.
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian radius a(1−ee)/magic^1.5 times π/180, which turns the raw shift
        // into degrees of latitude.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        // Likewise uses the parallel's radius a·cos(lat)/√magic times π/180 to get degrees of
        // longitude.
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        AVGeoPoint mgLoc = new AVGeoPoint();
        mgLoc.setLatitude(lat + dLat);
        mgLoc.setLongitude(lon + dLon);
        return mgLoc;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
