/*
 * Holds the nine string fields of one source record as getSourceInfo parses them, plus two derived
 * strings for a live webcast heading. The fields have package access, so classes in this package
 * can read or set them without going through the accessors.
 */
package com.calverel.android.sermons.json;

import roboguice.util.Ln;

public class saJSONSourceInfo 
{
	String id = null;
	String name = null;
    String shortname = null;
    String location = null;
    String minister = null;
    String albumArtURL = null;
    String image = null;
    String geolat = null;
    String geolong = null;

    public String getSourceId(){return id;}
    public void   putSourceId(String s){id = s;}

    public String getName(){return name;}
    public void   putName(String s){name = s;}

    public String getShortName(){return shortname;}
    public void   putShortName(String s){shortname = s;}

    public String getLocation(){return location;}
    public void   putLocation(String s){location = s;}

    public String getMinister(){return minister;}
    public void   putMinister(String s){minister = s;}

    public String getAlbumArtURL(){return albumArtURL;}
    public void   putAlbumArtURL(String s){albumArtURL = s;}

    public String getImage(){return image;}
    public void   putImage(String s){image = s;}

    public String getGeolat(){return geolat;}
    public void   putGeolat(String s){geolat = s;}

    public String getGeolong(){return geolong;}
    public void   putGeolong(String s){geolong = s;}
    
    //this info is mapped from ShortName, Minister and Location
    public String getLiveWebcastTitle(){return getShortName();}    
    /**
     * Joins minister and location with " | ", so "Pastor" and "Main St" give "Pastor | Main St".
     * An unset field appears as the text null.
     */
    public String getLiveWebcastSubtitle(){return getMinister() + " | "  + getLocation();}

    /**
     * Called by getSourceInfo after each successful parse; it logs fields in brackets so empty and
     * null values stay visible.
     */
    public void dump() {
	    Ln.d(" *** saJSONSourceInfo dump ***");
	    Ln.d("          id = [" + getSourceId() + "]");
	    Ln.d("        name = [" + getName()  + "]");
	    Ln.d("   shortname = [" + getShortName()  + "]");
	    Ln.d("    location = [" + getLocation() + "]");
        Ln.d("    minister = [" + getMinister() + "]");
	    Ln.d(" albumArtURL = [" + getAlbumArtURL() + "]");
	    Ln.d("       image = [" + getImage() + "]");
	    Ln.d("      geolat = [" + getGeolat() + "]");
	    Ln.d("     geolong = [" + getGeolong() + "]");
	    Ln.d(" *** end ***");
    }
}
