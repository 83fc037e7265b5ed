/*
 * Lets the user pick how downloads are grouped in a single-choice dialog, stores the index in the
 * default shared preferences and announces the change with saDownloadGroupingBroadcast. The stored
 * value is a position in grouping, defaulting to 4, "None"; getChosenGrouping returns that index
 * and getChosenGroupingHeader its label.
 */
package com.calverel.android.sermons.downloads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import sa.android.R;

public class saDownloadGrouping {
    private static SharedPreferences sharedPref = null;
    /**
     * Order matters: the saved preference is a position in this array, so reordering changes what
     * saved choices mean.
     */
    private static String[] grouping = {"Speaker",
                                        "Church",
                                        "Speaker (Reverse)",
                                        "Church (Reverse)",
                                        "None"};

    private static int defaultGrouping = 4;
    /**
     * Static, so the dialog's radio clicks and its Group button share it; it is reloaded from
     * preferences each time the dialog opens.
     */
    private static int lastChoice      = defaultGrouping;


    public static int getChosenGrouping(Context ca) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ca);
        return sharedPref.getInt(ca.getResources().getString(R.string.download_last_grouping_choice), defaultGrouping);
    }

    public static String getChosenGroupingHeader(Context ca) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ca);

        int index = sharedPref.getInt(ca.getResources().getString(R.string.download_last_grouping_choice), defaultGrouping);
        // Relies on the stored index being within 0 to 4, which holds for values written by
        // chooseGrouping.
        return grouping[index];
    }

    public static void chooseGrouping(final Context ca) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(ca);

        lastChoice = sharedPref.getInt(ca.getResources().getString(R.string.download_last_grouping_choice), defaultGrouping);

        AlertDialog.Builder builder = new AlertDialog.Builder(ca);

        builder.setTitle(ca.getResources().getString(R.string.download_last_grouping_title));
        builder.setSingleChoiceItems(grouping, lastChoice, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Records the selection only; nothing is saved until Group is pressed.
                lastChoice = which;
            }

        });

        builder.setPositiveButton("Group", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(ca.getResources().getString(R.string.download_last_grouping_choice), lastChoice);
                // commit writes synchronously, so the preference is already stored when the
                // broadcast below goes out.
                editor.commit();

                // Now do broadcast
                saDownloadGroupingBroadcast.broadcast(ca);
            }
        });

        // A null listener just dismisses the dialog
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }
}
