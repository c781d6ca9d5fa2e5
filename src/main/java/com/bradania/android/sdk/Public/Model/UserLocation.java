package com.bradania.android.sdk.Public.Model;

/**
 * The device's position and country as the IP-location service reports them.
 */
public class UserLocation {
    public double lat;
    public double lon;
    public String countryCode;
}
