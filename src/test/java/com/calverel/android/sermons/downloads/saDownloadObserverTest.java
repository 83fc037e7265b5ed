/*
 * Captures standard output while saDownloadObserver.main runs, then checks that main printed one
 * update line naming a saDownloadObserver$DownloadModel instance and a null argument.
 */
package com.calverel.android.sermons.downloads;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class saDownloadObserverTest {

    @Test
    public void mainPrintsTheUpdate() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            saDownloadObserver.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps a throwing main from leaving output redirected
            // for later tests.
            System.setOut(out);
        }
        String line = printed.toString().trim();
        assertTrue(line, line.matches("update\\(com\\.calverel\\.android\\.sermons\\.downloads\\.saDownloadObserver\\$DownloadModel@\\w+,null\\);"));
    }
}
