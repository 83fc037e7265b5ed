/*
 * Carries the fields that a sermon_info response supplies for one sermon, as strings and three
 * presence flags, on top of the link and title that saNodeContent holds. saNodeUtils creates one
 * instance for each item of the response's content array and fills it through the setters. Nothing
 * here parses, converts or validates values. Every string starts as null and every flag as false
 * until it is set. dump logs the inherited fields first, then each value held here, for debug
 * output.
 */
package com.calverel.android.sermons.nodes;

import roboguice.util.Ln;

/**
 * Subclass describing all that is knowable about a sermon
 *
 */
public class saNodeSermonInfo extends saNodeContent
{
    /**
     * Filled from the item's sermonID key. The cache in saNodeUtils is keyed by the sid that was
     * requested, not by this value.
     */
    private String sermonid       = null;   /* SermonID                    */
    private String source         = null;   /* Source                      */
    private String Speaker        = null;   /* Speaker                     */
    private String SermonTitle    = null;   /* SermonTitle                 */
    private String SubTitle       = null;   /* SubTitle                    */
    private String ID3Title       = null;   /* ID3Title                    */
    /**
     * Date and CreateDate keep the raw strings from the response. No date parsing happens here, so
     * any format check or conversion belongs to the caller.
     */
    private String Date           = null;   /* Date                        */
    private String CreateDate     = null;   /* CreateDate                  */
    private String EventType      = null;   /* EventType                   */
    private String BibleText      = null;   /* BibleText                   */
    private String MoreInfoText   = null;   /* MoreInfoText                */
    /**
     * The presence flags default to false, so an instance built without the parser reports no
     * media, video or text. The parser reads them with getBoolean, and a missing key makes the
     * whole parse fail rather than leaving a flag false.
     */
    private boolean MediaPresent  = false;  /* MediaPresent                */
    private boolean VideoPresent  = false;  /* VideoPresent                */
    /**
     * Backs getAudioLink and setAudioLink despite its name; mp4link below backs the video link
     * accessors in the same way.
     */
    private String mp3link        = null;   /* AudioLink                   */
    private String mp4link        = null;   /* VideoLink                   */
    /**
     * Kept as one string; it is not split into separate keywords here.
     */
    private String Keywords       = null;   /* Keywords                    */
    private String SpeakerImage   = null;   /* SpeakerImage                */
    private String SpeakerAlbum   = null;   /* SpeakerAlbum                */
    private String SpeakerThumb   = null;   /* SpeakerThumb                */
    private String SpeakerBio     = null;   /* SpeakerBio                  */
    /**
     * The Member fields are filled one to one from the memberName through memberBibleVersion keys
     * of each content item.
     */
    private String MemberName     = null;   /* MemberName                  */
    private String MemberLocation = null;   /* MemberLocation              */
    private String MemberPhone    = null;   /* MemberPhone                 */
    private String MemberFacebookUser   = null;  /* MemberFacebookUser       */
    private String MemberTwitterUser    = null;  /* MemberTwitterUser        */
    private String MemberHomePage       = null;  /* MemberHomePage           */
    private String MemberBibleVersion   = null;  /* MemberBibleVersion       */
    private String AlbumArt       = null;   /* AlbumArt                    */
    private String Language       = null;   /* Language                    */
    /**
     * Held as text exactly as received, not as a number, so a caller that needs a count must
     * convert it and handle non-numeric text.
     */
    private String DownloadCount  = null;   /* DownloadCount               */
    private String textLink       = null;   /* TextLink                    */
    private String textType       = null;   /* TextType                    */
    private boolean textPresent   = false;  /* TextPresent                 */
    /**
     * Set from its own videoLinkHLS key, independently of mp4link. Nothing here checks either link
     * against VideoPresent.
     */
    private String videoLinkHLS   = null;   /* HLS video stream            */
    /**
     * Also raw text, so no unit or range is enforced.
     */
    private String bitrate        = null;   /* Bitrate                     */

    /**
     * Returns the value from the response's sermonID key, or null if the setter was never called.
     */
    public String getSermonID() { return sermonid; }
    public void setSermonID(String sermonid) {this.sermonid = sermonid; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getSpeaker() { return Speaker; }
    public void setSpeaker(String speaker) { this.Speaker = speaker; }

    public String getSermonTitle() { return SermonTitle; }
    public void setSermonTitle(String sermonTitle) { this.SermonTitle = sermonTitle; }

    public String getSubTitle() { return SubTitle; }
    public void setSubTitle(String subTitle) { this.SubTitle = subTitle; }

    /**
     * Delegates to the title inherited from saNodeContent, which the parser sets from the item's
     * title key, so the ID3Title field is not read. The result is null until setTitle has been
     * called.
     */
    public String getID3Title() {
        // The ID3 title is taken from the content's title
        return getTitle();
    }

    public String getDate() { return Date; }
    public void setDate(String date) { this.Date = date; }

    public String getCreateDate() { return CreateDate; }
    public void setCreateDate(String createDate) { this.CreateDate = createDate; }

    public String getEventType() { return EventType; }
    public void setEventType(String eventType) { this.EventType = eventType; }

    public String getBibleText() { return BibleText; }
    public void setBibleText(String bibleText) { this.BibleText = bibleText; }

    public String getMoreInfoText() { return MoreInfoText; }
    public void setMoreInfoText(String moreInfoText) { this.MoreInfoText = moreInfoText; }

    public boolean getMediaPresent() { return MediaPresent; }
    public void setMediaPresent(boolean mediaPresent) { this.MediaPresent = mediaPresent; }

    public boolean getVideoPresent() { return VideoPresent; }
    public void setVideoPresent(boolean videoPresent) { this.VideoPresent = videoPresent; }

    public String getAudioLink() { return mp3link; }
    public void setAudioLink(String audioLink) { this.mp3link = audioLink; }

    public String getVideoLink() { return mp4link; }
    public void setVideoLink(String videoLink) { this.mp4link = videoLink; }

    public String getKeywords() { return Keywords; }
    public void setKeywords(String keywords) { this.Keywords = keywords; }

    public String getSpeakerImage() { return SpeakerImage; }
    public void setSpeakerImage(String speakerImage) { this.SpeakerImage = speakerImage; }

    public String getSpeakerAlbum() { return SpeakerAlbum; }
    public void setSpeakerAlbum(String speakerAlbum) { this.SpeakerAlbum = speakerAlbum; }

    public String getSpeakerThumb() { return SpeakerThumb; }
    public void setSpeakerThumb(String speakerThumb) { this.SpeakerThumb = speakerThumb; }

    public String getSpeakerBio() { return SpeakerBio; }
    public void setSpeakerBio(String speakerBio) { SpeakerBio = speakerBio; }

    public String getMemberName() { return MemberName; }
    public void setMemberName(String memberName) { MemberName = memberName; }

    public String getMemberLocation() { return MemberLocation; }
    public void setMemberLocation(String memberLocation) { MemberLocation = memberLocation; }

    public String getMemberPhone() { return MemberPhone; }
    public void setMemberPhone(String memberPhone) { MemberPhone = memberPhone; }

    public String getMemberFacebookUser() { return MemberFacebookUser; }
    public void setMemberFacebookUser(String memberFacebookUser) { MemberFacebookUser = memberFacebookUser; }

    public String getMemberTwitterUser() { return MemberTwitterUser; }
    public void setMemberTwitterUser(String memberTwitterUser) { this.MemberTwitterUser = memberTwitterUser; }

    public String getMemberHomePage() { return MemberHomePage; }
    public void setMemberHomePage(String memberHomePage) { this.MemberHomePage = memberHomePage; }

    public String getMemberBibleVersion() { return MemberBibleVersion; }
    public void setMemberBibleVersion(String memberBibleVersion) { this.MemberBibleVersion = memberBibleVersion; }

    public String getAlbumArt() { return AlbumArt; }
    public void setAlbumArt(String albumArt) { this.AlbumArt = albumArt; }

    public String getLanguage() { return Language; }
    public void setLanguage(String language) { this.Language = language; }

    public String getDownloadCount() { return DownloadCount; }
    public void setDownloadCount(String downloadCount) { this.DownloadCount = downloadCount; }

    public String getVideoLinkHLS() { return videoLinkHLS; }
    public void setVideoLinkHLS(String videoLinkHLS) { this.videoLinkHLS = videoLinkHLS; }

    public String getTextLink() { return textLink; }
    public void setTextLink(String textLink) { this.textLink = textLink; }

    public String getTextType() { return textType; }
    public void setTextType(String textType) { this.textType = textType; }

    public boolean getTextPresent() { return textPresent; }
    public void setTextPresent(boolean textPresent) { this.textPresent = textPresent; }

    public String getBitrate() { return bitrate; }
    public void setBitrate(String bitrate) { this.bitrate = bitrate; }

    /**
     * Calls the base dump first, so the inherited fields appear in the log above this class's
     * header line.
     */
    @Override
    public void dump()
    {
        super.dump();

        Ln.d("--- dump of saNodeSermonInfo ---");
        // Labels are right-aligned to the longest one, MemberFacebookUser at 18 characters, so the
        // values line up in the log.
        Ln.d("          sermonid = " + this.sermonid);
        Ln.d("            source = " + this.source);
        Ln.d("           Speaker = " + this.Speaker);
        Ln.d("       SermonTitle = " + this.SermonTitle);
        Ln.d("          SubTitle = " + this.SubTitle);
        // Logs the derived value from getID3Title, which is the inherited title, rather than the
        // ID3Title field.
        Ln.d("          ID3Title = " + getID3Title());
        Ln.d("              Date = " + this.Date);
        Ln.d("        CreateDate = " + this.CreateDate);
        Ln.d("         EventType = " + this.EventType);
        Ln.d("         BibleText = " + this.BibleText);
        Ln.d("      MoreInfoText = " + this.MoreInfoText);
        // Each flag prints as the text true or false.
        Ln.d("      MediaPresent = " + ((this.MediaPresent) ? "true" : "false"));
        Ln.d("      VideoPresent = " + ((this.VideoPresent) ? "true" : "false"));
        Ln.d("       TextPresent = " + ((this.textPresent) ? "true" : "false"));
        // Lines use the response-facing names, so AudioLink and VideoLink show the mp3link and
        // mp4link fields.
        Ln.d("         AudioLink = " + this.mp3link);
        Ln.d("         VideoLink = " + this.mp4link);
        Ln.d("      VideoLinkHLS = " + this.videoLinkHLS);
        Ln.d("          TextLink = " + this.textLink);
        Ln.d("          TextType = " + this.textType);
        Ln.d("          Keywords = " + this.Keywords);
        Ln.d("      SpeakerImage = " + this.SpeakerImage);
        Ln.d("      SpeakerAlbum = " + this.SpeakerAlbum);
        Ln.d("      SpeakerThumb = " + this.SpeakerThumb);
        Ln.d("        SpeakerBio = " + this.SpeakerBio);
        Ln.d("        MemberName = " + this.MemberName);
        Ln.d("    MemberLocation = " + this.MemberLocation);
        Ln.d("       MemberPhone = " + this.MemberPhone);
        Ln.d("MemberFacebookUser = " + this.MemberFacebookUser);
        Ln.d(" MemberTwitterUser = " + this.MemberTwitterUser);
        Ln.d("    MemberHomePage = " + this.MemberHomePage);
        Ln.d("MemberBibleVersion = " + this.MemberBibleVersion);
        Ln.d("          AlbumArt = " + this.AlbumArt);
        Ln.d("          Language = " + this.Language);
        Ln.d("     DownloadCount = " + this.DownloadCount);
        Ln.d("           Bitrate = " + this.bitrate);
    }
}
