/*
 * Holds a church source's details as plain strings, on top of the link and title that
 * saNodeContent keeps. Values go in through setters. Of its own fields, only AlbumArt can be read
 * back; every other field is visible only through dump, which logs the base fields first and then
 * these.
 */
package com.calverel.android.sermons.nodes;

import roboguice.util.Ln;

/**
 * Subclass describing a source (a church) as the API reports it
 *
 */
public class saNodeSourceInfo extends saNodeContent
{
    /**
     * Every field stays null until its setter is called, and dump prints unset ones as "null".
     */
    private String Name               = null;   /* Name                 */
    private String SourceID           = null;   /* SourceID             */
    private String Minister           = null;   /* Minister             */
    private String Location           = null;   /* Location             */
    private String Phone              = null;   /* Phone                */
    private String FacebookUser       = null;   /* FacebookUser         */
    private String TwitterUser        = null;   /* TwitterUser          */
    private String HomePage           = null;   /* HomePage             */
    /**
     * The coordinates are stored exactly as given, with no parsing or range check here.
     */
    private String GeoLat             = null;   /* GeoLat               */
    private String GeoLong            = null;   /* GeoLong              */
    private String MemberBibleVersion = null;   /* MemberBibleVersion   */
    private String AlbumArt           = null;   /* AlbumArt             */
    private String MemberThumbnail    = null;   /* MemberThumbnail      */

    public void setName(String name) { this.Name = name; }
    public void setSourceID(String sourceID) { this.SourceID = sourceID; }
    public void setMinister(String minister) { this.Minister = minister; }
    public void setLocation(String location) { this.Location = location; }
    public void setPhone(String phone) { this.Phone = phone; }
    public void setFacebookUser(String facebookUser) { this.FacebookUser = facebookUser; }
    public void setTwitterUser(String twitterUser) { this.TwitterUser = twitterUser; }
    public void setHomePage(String homePage) { this.HomePage = homePage; }
    public void setGeoLat(String geoLat) { this.GeoLat = geoLat; }
    public void setGeoLong(String geoLong) { this.GeoLong = geoLong; }
    public void setMemberBibleVersion(String memberBibleVersion) { this.MemberBibleVersion = memberBibleVersion; }

    /**
     * AlbumArt is the only field of this class that has a getter.
     */
    public String getAlbumArt() { return AlbumArt; }
    public void setAlbumArt(String albumArt) { this.AlbumArt = albumArt; }

    public void setMemberThumbnail(String memberThumbnail) { this.MemberThumbnail = memberThumbnail; }

    @Override
    public void dump()
    {
        // The base dump runs first, so link and title appear in the log above this class's fields.
        super.dump();

        Ln.d("--- dump of saNodeSourceInfo ---");
        Ln.d("              Name = " + this.Name);
        Ln.d("          SourceID = " + this.SourceID);
        Ln.d("          Minister = " + this.Minister);
        Ln.d("          Location = " + this.Location);
        Ln.d("             Phone = " + this.Phone);
        Ln.d("      FacebookUser = " + this.FacebookUser);
        Ln.d("       TwitterUser = " + this.TwitterUser);
        Ln.d("          HomePage = " + this.HomePage);
        Ln.d("            GeoLat = " + this.GeoLat);
        Ln.d("           GeoLong = " + this.GeoLong);
        Ln.d("MemberBibleVersion = " + this.MemberBibleVersion);
        Ln.d("          AlbumArt = " + this.AlbumArt);
        Ln.d("   MemberThumbnail = " + this.MemberThumbnail);
    }
}
