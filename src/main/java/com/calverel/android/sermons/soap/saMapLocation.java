/*
 * Holds one map location as text and derives numeric and split forms from it: coordinates parse to
 * degrees or microdegrees, and SourceLocation splits into two parts at its first '|'. The getters
 * return 0 or an empty string instead of throwing.
 */
package com.calverel.android.sermons.soap;

import android.graphics.Bitmap;

import roboguice.util.Ln;

public class saMapLocation {
    public String v2markerid = "";
    public Bitmap v2bitmap = null;

    public String SourceID = "";
    public String SourceGeoLat= "";
    public String SourceGeoLong = "";
    public String SourceLocation = "";
    public String SourceDesc = "";
    public String Image = "";
    public String State = "";
    public String StateCode = "";
    public String Zip = "";
    public String City = "";
    public String County = "";
    public String Country = "";

    /**
     * Scales degrees by one million and truncates toward zero, so "12.3456789" gives 12345678;
     * null or unparsable text gives 0.
     */
    public int GetLatitudeInMicrodegrees() {
        try {
            return (int) (Double.parseDouble(SourceGeoLat) * 1000000);
        } catch(Exception e) {
            return 0;
        }
    }

    public int GetLongitudeInMicrodegrees() {
        try {
            return (int) (Double.parseDouble(SourceGeoLong) * 1000000);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * 0 for null or unparsable text, so a missing coordinate looks the same as the equator or
     * prime meridian.
     */
    public double GetLatitude() {
        try {
            return Double.parseDouble(SourceGeoLat);
        } catch(Exception e) {
            return 0;
        }
    }

    public double GetLongitude() {
        try {
            return Double.parseDouble(SourceGeoLong);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Text before the first '|', so "Main St|Springfield" gives "Main St"; with no bar the whole
     * string, and for null an empty string.
     */
    public String SourceLocation1() {
        try {
            final int bar = SourceLocation.indexOf('|');
            if(bar < 0)
                return SourceLocation;

            return SourceLocation.substring(0, bar);
        } catch(Exception ex) {
            return "";
        }
    }

    /**
     * Text after the first '|', so "a|b|c" gives "b|c"; with no bar, or for null, an empty string.
     */
    public String SourceLocation2() {
        try {
            final int bar = SourceLocation.indexOf('|');
            if(bar < 0)
                return "";

            return SourceLocation.substring(bar + 1);
        } catch(Exception ex) {
            return "";
        }
    }

    /**
     * Logs the text fields only; v2markerid and v2bitmap are left out.
     */
    public void dump() {
        Ln.d("-- saMapLocation dump starts --");
        Ln.d("        SourceID = [" + SourceID + "]");
        Ln.d("    SourceGeoLat = [" + SourceGeoLat + "]");
        Ln.d("   SourceGeoLong = [" + SourceGeoLong + "]");
        Ln.d("  SourceLocation = [" + SourceLocation + "]");
        Ln.d("      SourceDesc = [" + SourceDesc + "]");
        Ln.d("           Image = [" + Image + "]");
        Ln.d("           State = [" + State + "]");
        Ln.d("       StateCode = [" + StateCode + "]");
        Ln.d("             Zip = [" + Zip + "]");
        Ln.d("            City = [" + City + "]");
        Ln.d("          County = [" + County + "]");
        Ln.d("         Country = [" + Country + "]");
        Ln.d("-- saMapLocation dump ends --");
    }
}
