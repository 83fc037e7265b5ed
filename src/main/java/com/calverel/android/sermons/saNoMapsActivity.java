/*
 * Shows the no-maps layout. If inflating it throws, the error is logged, a short inflate-error
 * toast appears and the activity finishes.
 */
package com.calverel.android.sermons;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import roboguice.util.Ln;

import sa.android.R;

public class saNoMapsActivity extends Activity
{

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    try
    {
      setContentView(R.layout.nomapslayout);
    }
    catch (Exception e)
    {
      Ln.d(e, "Could not inflate layout");
      Toast.makeText(this, R.string.string_inflate_error, Toast.LENGTH_SHORT).show();
      this.finish();
    }        

  }
}
