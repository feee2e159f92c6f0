package com.quickblox.location.helper;

public class LocationHelper {

    /**
     * Calculate distance between two points in latitude and longitude.
     *
     * @param lat_a latitude of first point
     * @param lng_a longitude of first point
     * @param lat_b latitude of second point
     * @param lng_b longitude of second point
     * @return distance between two points in meter
     */
    public static double getTwoCoordinatesDistance(double lat_a, double lng_a, double lat_b, double lng_b) {
        // Every input is divided by pk before the trig calls. pk is a float literal widened to
        // double.
        double pk = 57.294003F;
        double latA = lat_a / pk;
        double lngA = lng_a / pk;

        double latB = lat_b / pk;
        double lngB = lng_b / pk;

        // The sum is the dot product of the two points as unit vectors, and acos of it is the
        // central angle. For (0,0) to (0,1) the result is about 111.1 km. If rounding pushes the
        // sum above 1, Math.acos returns NaN.
        double result = Math.acos(Math.cos(latA) * Math.cos(lngA) * Math.cos(latB) * Math.cos
                (lngB) + Math.cos(latA) * Math.sin(lngA) * Math.cos(latB) * Math.sin(lngB) + Math.sin(latA) * Math.sin(latB)) * 6366000.0;

        return result;
    }

}
