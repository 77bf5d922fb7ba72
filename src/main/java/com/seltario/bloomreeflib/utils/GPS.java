package com.seltario.bloomreeflib.utils;


class GPS {
	
	/**
	 * This buffer is shared by every call to convert and cleared at the start of each one.
	 */
	private static StringBuilder sb = new StringBuilder(20);

	/**
	 * Returns a Latitude or Longitude in the DMS (degrees, minutes, seconds) format.
	 * The purpose of this method is to return a GPS coordinate in a specific format, which is accepted by the ExifInterface.
	 * 
	 * @param latitude the latitude or longitude
	 * @return the latitude or longitude in the (degrees, minutes, seconds) format
	 */
	public static final String convert(double latitude){
		
		//Here you are dealing with a positive coordinate
		latitude = Math.abs(latitude);
		
		// Example: 12.5625 gives 12 degrees and 33.75 minutes, so 33 minutes and 45 seconds. The
		// output is "12/1,33/1,45000/1000".
		int degree = (int) latitude;
		latitude *= 60;
		latitude -= (degree * 60.0d);
		int minutes = (int) latitude;
		latitude *= 60;
		latitude -= (minutes * 60.0d);
		// Seconds are kept to thousandths and truncated, matching the "/1000" denominator.
		int seconds = (int) (latitude * 1000.0d);
		
		sb.setLength(0);
		sb.append(degree);
		sb.append("/1,");
		sb.append(minutes);
		sb.append("/1,");
		sb.append(seconds);
		sb.append("/1000,");
		// Drops the trailing comma left by the last append.
		return sb.toString().substring(0, sb.length()-1);
		
	}
	
	/**
	 * Returns the latitude reference, it can be "N" (North) or "S" (South).
	 * The purpose of this method is to return the latitude reference based on the current latitude coordinate.
	 * 
	 * @param latitude the latitude coordinate
	 * @return the latitude reference; N (North) or S (South)
	 */
	public static String latitudeRef(double latitude){
		
		// Both 0.0 and -0.0 give "N", because -0.0 < 0.0 is false.
		return latitude < 0.0d ? "S" : "N";
		
	}
	
	/**
	 * Returns the longitude reference, it can be "E" (East) or "W" (West).
	 * The purpose of this method is to return the longitude reference based on the current longitude coordinate.
	 * 
	 * @param longitude the longitude coordinate
	 * @return the longitude reference; E (East) or W (West)
	 */
	public static String longitudeRef(double longitude){
		
		return longitude < 0.0d ? "W" : "E";
	
	}

}
