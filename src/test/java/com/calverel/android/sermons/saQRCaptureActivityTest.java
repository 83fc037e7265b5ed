/*
 * Drives saQRCaptureActivity without a camera. decode grants the camera permission, starts the
 * activity and hands handleDecode a QR result, as the camera would. Bible page links open
 * saWebViewActivity with the URL. Sermon links open it with the sermon id in "gotosid" instead.
 * Plain text and links to other hosts start nothing and show a toast. Every decode is expected to
 * finish the scanner, and a refused permission, Back and the action bar's Home item close it too.
 * The last test covers the single text view of saNoMapsActivity.
 */
package com.calverel.android.sermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class saQRCaptureActivityTest {

    /** The scanner after the user has let it use the camera. */
    private static saQRCaptureActivity scanner() {
        // The permission is granted before setup, so the activity has nothing to ask for.
        // refusedCameraCloses skips this step so that it can see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(saQRCaptureActivity.class).setup().get();
    }

    /** The camera's part: a QR code with this text was decoded. */
    private static saQRCaptureActivity decode(String text) {
        saQRCaptureActivity activity = scanner();
        // No raw bytes and no result points; only the text and the QR_CODE format are supplied.
        activity.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void bibleLinkOpensItsUrl() {
        Intent next = shadowOf(decode("https://www.preaching.example/bible/John3:16")).getNextStartedActivity();
        assertEquals(saWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.preaching.example/bible/John3:16", next.getStringExtra("url"));
    }

    @Test
    public void sermonLinkOpensBySid() {
        Intent next = shadowOf(decode("https://www.preaching.example/sermon/1012151234")).getNextStartedActivity();
        assertEquals(saWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1012151234", next.getStringExtra("gotosid"));
        // There is no "url" extra, so saWebViewActivity builds the sermon page from the id (see
        // its own test).
        assertNull(next.getStringExtra("url"));
    }

    @Test
    public void otherTextIsRefused() {
        assertNull(shadowOf(decode("Come to the harvest supper")).getNextStartedActivity());
        assertEquals("This QR code is not a link", ShadowToast.getTextOfLatestToast());
        // A link to another host gets a different message from text that is not a link at all.
        assertNull(shadowOf(decode("https://example.org/sermon/1")).getNextStartedActivity());
        assertEquals("This QR code is not a sermon link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCameraCloses() {
        saQRCaptureActivity activity = Robolectric.buildActivity(saQRCaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // This is the reply the system would give after the user denies the camera.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("The scanner needs the camera", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndHomeClose() {
        saQRCaptureActivity activity = scanner();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        activity = scanner();
        assertEquals("Scan a QR code", activity.getActionBar().getTitle().toString());
        // android.R.id.home is the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMapsScreenShowsItsText() {
        saNoMapsActivity activity = Robolectric.buildActivity(saNoMapsActivity.class).setup().get();
        // The message is the first child of the activity's content view.
        android.widget.TextView text = (android.widget.TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Maps are not available on this device.", text.getText().toString());
    }
}
