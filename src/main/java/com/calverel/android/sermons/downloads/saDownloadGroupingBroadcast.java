/*
 * Sends the GROUP_CHOSEN broadcast with no extras; the chosen grouping lives only in the shared
 * preference that saDownloadGrouping writes just before.
 */
package com.calverel.android.sermons.downloads;

import android.content.Context;
import android.content.Intent;

public class saDownloadGroupingBroadcast {

    public  static final String GROUP_CHOSEN = "com.calverel.android.sermons.downloads.GROUP_CHOSEN";

    public static void broadcast(Context c) {
        Intent bcastIntent = new Intent(GROUP_CHOSEN);
        c.sendBroadcast(bcastIntent);
    }
}
