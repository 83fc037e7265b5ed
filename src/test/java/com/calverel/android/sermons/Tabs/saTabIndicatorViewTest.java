/*
 * Checks the size and the painted pixels of saTabIndicatorView for the selected tab and for an
 * unselected one. A real TabHost with two tabs is built and tab 0 is made current. For each index
 * an indicator is measured, laid out and drawn into a bitmap, and the test then reads its corner
 * pixels.
 */
package com.calverel.android.sermons.Tabs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sa.android.R;

/**
 * Native graphics mode makes Canvas draws land in the bitmap so getPixel sees real colors, and the
 * xhdpi qualifier fixes the density at 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class saTabIndicatorViewTest {

    @Test
    public void measuresAFifthByFiftySixDpAndDrawsTheSelection() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabHost host = new TabHost(activity);
        TabWidget tabs = new TabWidget(activity);
        tabs.setId(android.R.id.tabs);
        FrameLayout content = new FrameLayout(activity);
        content.setId(android.R.id.tabcontent);
        host.addView(tabs);
        host.addView(content);
        // setup() looks up the children by the ids android.R.id.tabs and android.R.id.tabcontent,
        // so both ids are set before it, and tabs are added only after it.
        host.setup();
        for (String tag : new String[] { "sermons", "downloads" }) {
            host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(new TabHost.TabContentFactory() {
                public View createTabContent(String t) {
                    return new View(activity);
                }
            }));
        }
        host.setCurrentTab(0);

        float density = activity.getResources().getDisplayMetrics().density;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth() / 5;
        // At xhdpi, 56 dp is 56 * 2.0 = 112 pixels.
        int height = (int) (56 * density);
        int[] corner = new int[2];
        for (int tab = 0; tab < 2; tab++) {
            Drawable icon = activity.getResources().getDrawable(R.drawable.sa2014notification);
            saTabIndicatorView view = new saTabIndicatorView(tab, activity, host, "Tab", icon);
            // A measure spec of 0 is UNSPECIFIED with size 0, so the measured size comes from the
            // view itself and not from a parent.
            view.measure(0, 0);
            assertEquals(width, view.getMeasuredWidth());
            assertEquals(height, view.getMeasuredHeight());
            view.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            corner[tab] = bitmap.getPixel(0, 0);
            assertEquals(Color.GRAY, bitmap.getPixel(0, height - 1));
            assertEquals(icon.getIntrinsicWidth(), icon.getBounds().width());
        }
        // Only the current tab, index 0, gets a gray top-left corner; the other tab shows
        // 0xFF303030 there, while both have the gray bottom-left pixel checked in the loop.
        assertEquals(Color.GRAY, corner[0]);
        assertEquals(0xFF303030, corner[1]);
    }
}
