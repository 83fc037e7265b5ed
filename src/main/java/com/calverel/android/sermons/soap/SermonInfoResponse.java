/*
 * Holds one record of text fields, a comment count and a flag, all public, with every field except
 * Picks starting as an empty string or zero.
 */
package com.calverel.android.sermons.soap;

public class SermonInfoResponse {
    public String Title = "";
    public String Speaker = "";
    public String Source = "";
    public String SermonID = "";
    public int CommentCount = 0;
    public String VideoFileName = "";
    public String SubTitle = "";
    public String BibleText = "";
    public String SermonDate = "";
    public String EventType = "";
    public String ImageURL = "";
    public String SpeakerImageURL = "";
    public String ChurchName = "";
    public String ChurchLocation = "";
    /**
     * Picks starts null, so unboxing it before it is set throws NullPointerException.
     */
    public Boolean Picks;
}
