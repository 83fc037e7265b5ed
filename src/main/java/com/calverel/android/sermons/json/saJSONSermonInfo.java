/*
 * Holds the sixteen string fields of one sermon record as getSermonInfo parses them from JSON,
 * with get and put accessors and a dump method for debug logging. Every field starts null and
 * stays null until its put method is called. Values are kept exactly as received, so the download
 * count and both dates are text, not numbers or dates.
 */
package com.calverel.android.sermons.json;

import roboguice.util.Ln;

/**
 * Instances are shared through the static cache in saJSON. Calling a put method on a returned
 * object therefore changes what later getSermonInfo calls for the same sid return.
 */
public class saJSONSermonInfo {

  // warning, changes here may involve changes to the similar structure
  // in saJSONSourceInfo.java, keep that in mind
  private String sermonid       = null;
  private String title          = null;
  private String shorttitle     = null;
  private String subtitle       = null;
  private String speaker        = null;
  private String eventtype      = null;
  private String bibletext      = null;
  private String date           = null;
  private String createdate     = null;
  private String downloadcount = null;
  private String sourcedesc     = null;
  private String shortsourcedesc= null;
  private String albumArtURL    = null;
  private String sourcelocation = null;
  private String speakerArtURL  = null;
  private String speakerThumbURL= null;


  public String getSourceLocation() { return sourcelocation; }
  public void putSourceLocation(String sourcelocation) { this.sourcelocation = sourcelocation; }
  public String getSpeakerArtURL() { return speakerArtURL; }
  public void putSpeakerArtURL(String speakerArtURL) { this.speakerArtURL = speakerArtURL; }
  public String getSpeakerThumbURL() { return speakerThumbURL; }
  public void putSpeakerThumbURL(String speakerThumbURL) { this.speakerThumbURL = speakerThumbURL; }


  public String getSermonID()         { return sermonid; }
  public void putSermonID(String s)   { sermonid = s; }

  public String getTitle()            { return title; }
  public void putTitle(String s)      { title = s; }

  public String getShortTitle()       { return shorttitle; }
  public void putShortTitle(String s) { shorttitle = s; }

  public String getSubTitle()         { return subtitle; }
  public void putSubTitle(String s)   { subtitle = s; }

  public String getSpeaker()          { return speaker; }
  public void putSpeaker(String s)    { speaker = s; }

  public String getEventType()        { return eventtype; }
  public void putEventType(String s)  { eventtype = s; }

  public String getBibleText()        { return bibletext; }
  public void putBibleText(String s)  { bibletext = s; }

  /**
   * Both date and createdate keep the raw strings from the service; no format is checked here.
   */
  public String getDate()             { return date; }
  public void putDate(String s)       { date = s; }

  public String getCreateDate()       { return createdate; }
  public void putCreateDate(String s) { createdate = s; }

  /**
   * The count is stored as received, so callers that need a number must parse it and handle text
   * that is not numeric.
   */
  public String getDownloadCount()    { return downloadcount; }
  public void putDownloadCount(String s)   { downloadcount = s; }

  public String getSourceDesc()       { return sourcedesc; }
  public void putSourceDesc(String s) { sourcedesc = s; }

  public String getShortSourceDesc()       { return shortsourcedesc; }
  public void putShortSourceDesc(String s) { shortsourcedesc = s; }

  public String getAlbumArtURL() { return albumArtURL; }
  public void putAlbumArtURL(String s) { albumArtURL = s; }


  /**
   * Writes each field on its own line through Ln.d, wrapped in brackets so empty strings show as
   * [] and unset fields as [null]. getSermonInfo calls it after every successful parse.
   */
  public void dump() {
    Ln.d(" *** saJSONSermonInfo dump ***");
    Ln.d("        sermonid = [" + getSermonID() + "]");
    Ln.d("           title = [" + getTitle() + "]");
    Ln.d("       shortitle = [" + getShortTitle() + "]");
    Ln.d("        subtitle = [" + getSubTitle() + "]");
    Ln.d("         speaker = [" + getSpeaker() + "]");
    Ln.d("       eventtype = [" + getEventType() + "]");
    Ln.d("       bibletext = [" + getBibleText() + "]");
    Ln.d("            date = [" + getDate() + "]");
    Ln.d("      createdate = [" + getCreateDate() + "]");
    Ln.d("   downloadcount = [" + getDownloadCount() + "]");
    Ln.d("      sourcedesc = [" + getSourceDesc() + "]");
    Ln.d(" shortsourcedesc = [" + getShortSourceDesc() + "]");
    Ln.d("     albumArtURL = [" + getAlbumArtURL() + "]");
    Ln.d("  sourcelocation = [" + getSourceLocation() + "]");
    Ln.d("   speakerArtURL = [" + getSpeakerArtURL() + "]");
    Ln.d(" speakerThumbURL = [" + getSpeakerThumbURL() + "]");
    Ln.d(" *** end ***");
  }

}
