package com.calverel.android.sermons.nodes;

import roboguice.util.Ln;

/**
 * Base of the content entries an API node holds: the link and title every entry carries.
 */
public class saNodeContent
{
    protected String link  = null;   /* Link                        */
    protected String title = null;   /* Title                       */

    public void setLink(String link) { this.link = link; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public void dump()
    {
        Ln.d("--- dump of saNodeContent ---");
        Ln.d("              link = " + this.link);
        Ln.d("             title = " + this.title);
    }
}
