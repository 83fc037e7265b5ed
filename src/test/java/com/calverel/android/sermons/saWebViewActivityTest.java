package com.calverel.android.sermons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calverel.android.sermons.downloads.saDownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sa.android.R;

@RunWith(RobolectricTestRunner.class)
public class saWebViewActivityTest {

    static WebView webView(saWebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loaded(Intent intent) {
        saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class, intent).setup().get();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void loadsHomeUrlOrSermonPage() {
        assertEquals("https://www.preaching.example/", loaded(new Intent()));
        assertEquals("https://www.preaching.example/bible/John3",
                loaded(new Intent().putExtra("url", "https://www.preaching.example/bible/John3")));
        assertEquals("https://www.preaching.example/sermon/12345", loaded(new Intent().putExtra("gotosid", "12345")));
    }

    @Test
    public void newIntentLoadsItsPage() {
        ActivityController<saWebViewActivity> controller = Robolectric.buildActivity(saWebViewActivity.class).setup();
        controller.newIntent(new Intent().putExtra("gotosid", "777"));
        assertEquals("https://www.preaching.example/sermon/777", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void menuOpensScannerAndDownloads() {
        saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class).setup().visible().get();
        shadowOf(activity).clickMenuItem(R.id.menu_qr);
        assertEquals(saQRCaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_downloads);
        assertEquals(saDownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
