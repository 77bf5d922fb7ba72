/*
 * Holds a latitude and longitude with the address as one line and as separate lines, defaulting to
 * zero and empty.
 */
package com.seltario.bloomreeflib.models;

import java.util.ArrayList;
import java.util.List;

public class GPSInfo {
    public double Latitude = 0.0;
    public double Longitude = 0.0;
    public String AddressLine = "";
    public List<String> AddressLines = new ArrayList<>();
}
