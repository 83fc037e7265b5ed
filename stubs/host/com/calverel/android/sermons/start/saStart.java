/*
 * The start on this machine: no phone here, so Robolectric stands in for one. It launches the app's
 * launcher, saWebViewActivity, as a phone's home screen would, with the server stand-in up, and
 * prints what the screen holds: the page it loaded and its menu.
 */
package com.calverel.android.sermons.start;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.stubserver.saStubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public class saStart {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Phone.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void launch() throws Exception {
            System.out.println("Server stand-in: " + saStubServer.start());
            saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class).setup().visible().get();
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("User-Agent: " + webView.getSettings().getUserAgentString());
            Menu menu = new PopupMenu(activity, webView).getMenu();
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
    }
}
