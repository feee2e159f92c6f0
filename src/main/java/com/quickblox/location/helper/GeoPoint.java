/*
 * Mutable latitude and longitude pair in double precision, with plain getters and setters and no
 * range checks on either value.
 */
package com.quickblox.location.helper;

public class GeoPoint {

    double latitude;
    double longitude;

    public GeoPoint(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude(){
        return latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    public void setLatitude(double latitude){
        this.latitude = latitude;
    }

    public void setLongitude(double longtitude){
        this.longitude = longtitude;
    }

}
