/*
 * Reads an image's GPS position from its EXIF tags and turns each rational degree/minute/second
 * string into signed decimal degrees. getImageLatLng returns null when the file cannot be opened
 * or when any of the four needed tags is absent.
 */
package com.obvito.lib.utils;

import android.media.ExifInterface;

public class ESLatLng {
    public float latitude, longitude;

    /**
     * Expects three comma-separated "num/den" rationals. Example: "40/1,26/1,4632/100" with ref
     * "N" gives 40 + 26/60 + 46.32/3600 ≈ 40.4462. A ref of "S" or "W" makes the value negative.
     * Text in any other shape throws a parse or index exception, and a zero denominator yields
     * infinity or NaN.
     */
    private static float parseCoordinate(String source, String ref) {
        String[] tmp = source.split(",");
        String[] parts1 = tmp[0].split("/");
        double v1 = Double.parseDouble(parts1[0].trim()) / Double.parseDouble(parts1[1].trim());
        String[] parts2 = tmp[1].split("/");
        double v2 = Double.parseDouble(parts2[0].trim()) / Double.parseDouble(parts2[1].trim());
        String[] parts3 = tmp[2].split("/");
        double v3 = Double.parseDouble(parts3[0].trim()) / Double.parseDouble(parts3[1].trim());
        float v = (float) (v1 + v2 / 60 + v3 / 3600);
        if (ref.equals("S") || ref.equals("W")) {
            v = -v;
        }
        return v;
    }

    public static ESLatLng getImageLatLng(String filePath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String latValue = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String lngValue = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        // Both value tags and both hemisphere tags are needed, because the sign comes from the
        // ref.
        if (latValue == null || latRef == null || lngValue == null || lngRef == null) {
            return null;
        }
        ESLatLng result = new ESLatLng();
        result.latitude = parseCoordinate(latValue, latRef);
        result.longitude = parseCoordinate(lngValue, lngRef);
        return result;
    }
}
