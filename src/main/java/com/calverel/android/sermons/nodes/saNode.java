/*
 * Holds one parsed API response: the node's type and description plus a typed list of content
 * items, all filled in through the setters by the fetching code.
 */
package com.calverel.android.sermons.nodes;

import java.util.List;

import roboguice.util.Ln;

/**
 * Definition of an API node to hold response from call to CalveRel API.
 */
public class saNode <T extends saNodeContent>
{
    protected String node_type = null;
    protected String node_desc = null;
    private List<T> content_list = null;

    public String getNodeType() { return node_type; }
    public void setNodeType(String node_type) { this.node_type = node_type; }

    public String getNodeDesc() { return node_desc; }
    public void setNodeDesc(String node_desc) { this.node_desc = node_desc; }

    public List<T> getContentList() { return content_list; }
    public void setContentList(List<T> content_list) { this.content_list = content_list; }

    /**
     * Logs the two header fields, then calls each content item's own dump. The list must be set to
     * a non-null value first, or the loop throws NullPointerException.
     */
    public void dump()
    {
        Ln.d("--- dump of saNode class ---");
        Ln.d(" node_type = " + this.node_type);
        Ln.d(" node_desc = " + this.node_desc);
        Ln.d("dumping content list's nodes...");
        for (T node : content_list) {
            node.dump();
        }
    }
}
