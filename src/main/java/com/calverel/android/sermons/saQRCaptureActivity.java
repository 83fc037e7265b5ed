/*
 * Handles scanned QR codes on top of the decoder activity. On Android 6.0 and later it asks for
 * the camera permission, then shows the capture layout and action bar and routes each decoded
 * string. handleDecode turns the result into display text and takes one of three paths. It opens
 * the web view with that URL, opens it with a sermon id taken from the URL's last path segment, or
 * shows an error toast. Every decode outcome, and a denied camera permission, ends with finish().
 */
package com.calverel.android.sermons;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.zxing.Result;
import com.jwetherell.quick_response_code.DecoderActivity;
import com.jwetherell.quick_response_code.result.ResultHandler;
import com.jwetherell.quick_response_code.result.ResultHandlerFactory;

import roboguice.util.Ln;

import sa.android.R;

public class saQRCaptureActivity extends DecoderActivity
{
  private boolean inScanMode = false;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only a camera entry is acted on. A denial shows a toast and closes the screen, since
    // scanning cannot work without the camera, while a grant needs nothing more.
    for (int i = 0; i < permissions.length; i++)
    {
      Ln.d("Checking " + i + " [" + permissions[i] + "]");
      if (permissions[i].equals(Manifest.permission.CAMERA))
      {
        Ln.d("Camera!");
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
        {
          Ln.d("Granted!");
        }
        else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
        {
          Ln.d("Denied!");
          Toast.makeText(this, R.string.qr_needcamera, Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {    
      String[] PERMISSIONS = { Manifest.permission.CAMERA };

      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
      {
        requestPermissions(PERMISSIONS, 1);
      }
    }

    // Runs even while the permission request is pending, because its result arrives later in
    // onRequestPermissionsResult.
    try
    {
      setContentView(R.layout.capture);
    }
    catch (Exception e)
    {
      Ln.d(e, "Could not inflate layout");
      Toast.makeText(this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
      this.finish();
    }

    Ln.d("QRCODE: onCreate()");

    // Set up our actionbar
    saCommon.setupActionBar(this.getActionBar(), this, R.string.actionbar_TitleQR, true, true);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Ln.d("QRCODE: onDestroy()");
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Ln.d("QRCODE: onResume()");
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    Ln.d("QRCODE: onPause()");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {

    switch (keyCode)
    {
      // Back closes the scanner directly and consumes the key.
      case KeyEvent.KEYCODE_BACK:
        this.finish();
        return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void handleDecode(Result rawResult, Bitmap barcode)
  {
    drawResultPoints(barcode, rawResult);

    ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);

    String decodedString = null;
    try
    {
      // Any exception here, including a failed cast of the contents to String, is treated as a
      // non-QR result.
      decodedString = (String) resultHandler.getDisplayContents();
    }
    catch (Exception e)
    {
      Ln.d(e, "Not a QR code");
      Toast.makeText(this, R.string.qr_NotAURL, Toast.LENGTH_SHORT).show();
      this.finish();
      return;
    }

    Ln.d("QRCODE: ****************************************");
    Ln.d("QRCODE: Decoded string [" + decodedString + "]");

    // This prefix is tested before the general scheme check, so such links open as a URL with
    // FLAG_ACTIVITY_CLEAR_TOP rather than as a sermon id.
    if (decodedString.startsWith("http://www.preaching.example/bible") || decodedString.startsWith("https://www.preaching.example/bible"))
    {
      Intent intent = new Intent(this, saWebViewActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      intent.setAction(Intent.ACTION_VIEW);
      intent.putExtra("url", decodedString);
      startActivity(intent);

      finish();
    }
    else if (!decodedString.startsWith("http://") && !decodedString.startsWith("https://"))
    {
      Toast.makeText(this, R.string.qr_NotAURL, Toast.LENGTH_SHORT).show();
      this.finish();
    }
    else if (!decodedString.startsWith((String) this.getResources().getText(R.string.qr_SIDPrefix)))
    {
      Toast.makeText(this, R.string.qr_NotCalveRelURL, Toast.LENGTH_SHORT).show();
      this.finish();
    }
    else
    {
      // The id is everything after the last slash. For example, a string ending in "/sermon/42"
      // gives "42", and a trailing slash gives an empty id.
      String sid = decodedString.substring(decodedString.lastIndexOf("/") + 1, decodedString.length());

      Ln.d("QRCODE: SID is [" + sid + "]");
      Ln.d("QRCODE: ****************************************");

      Intent intent = new Intent(this, saWebViewActivity.class);

      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      intent.putExtra("gotosid", sid);
      startActivity(intent);
      this.finish();
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      this.finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void showScanner()
  {
    inScanMode = true;
  }

  protected void showResults()
  {
    inScanMode = false;
  }

}
