/*
 * Checks that saNodeUtils parses sermon and source nodes from saStubServer's replies into saNode
 * objects whose content list holds an info item. Sermon nodes are cached by id, so a second call
 * returns the same node object. An error reply gives null for both kinds of lookup.
 */
package com.calverel.android.sermons.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calverel.android.sermons.stubserver.saStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class saNodeUtilsTest {

    @Before
    public void setUp() throws Exception {
        saStubServer.start();
    }

    @Test
    public void sermonNodeIsParsedThenCached() {
        saNode<saNodeSermonInfo> node = saNodeUtils.getSermonInfo("220316987");
        assertEquals("sermon_info", node.getNodeType());
        saNodeSermonInfo info = node.getContentList().get(0);
        assertEquals("Grace Abounding", info.getID3Title());
        assertEquals("Ruth Ellis", info.getSpeaker());
        assertTrue(info.getMediaPresent());
        assertTrue(info.getAudioLink().endsWith("/files/220316987.mp3"));
        // A sermon without video gives an empty HLS link, not null.
        assertEquals("", info.getVideoLinkHLS());
        // The same node object comes back, which shows the second lookup is answered from the
        // cache, not by a new request.
        assertSame(node, saNodeUtils.getSermonInfo("220316987"));
    }

    @Test
    public void sourceNode() {
        saNodeSourceInfo info = saNodeUtils.getSourceInfo("gracechapel").getContentList().get(0);
        assertEquals("Grace Chapel", info.getTitle());
        assertTrue(info.getAlbumArt().endsWith("/images/album-gracechapel.png"));
    }

    @Test
    public void errorReplyGivesNull() {
        assertNull(saNodeUtils.getSermonInfo("nosuchsermon"));
        assertNull(saNodeUtils.getSourceInfo("nosuchchurch"));
    }
}
