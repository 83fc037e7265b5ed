/*
 * Adapts a search-results cursor into a list of header and detail rows, where a row whose url
 * column is null is a header. newView inflates the header or detail layout by that test, and
 * bindView sets the title, upper-cased for headers. getItemViewType, isEnabled and
 * getViewTypeCount give the list matching types and make headers unclickable.
 */
package com.calverel.android.sermons;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import roboguice.util.Ln;

import sa.android.R;

public class saSearchViewCursorAdapter extends CursorAdapter
{
  private Context  myContext = null;
  private Cursor   cursor    = null;
  private LayoutInflater inflater = null;

  public saSearchViewCursorAdapter(Context ctx, Cursor c)
  {
    super(ctx, c);

    myContext = ctx;
    cursor = c;
    
    inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  /**
   * Finds the row whose _id equals the list position by scanning from the first row, so each call
   * takes linear time and leaves the cursor moved. Header rows are type 0, detail rows type 1, and
   * an unmatched position falls back to 0.
   */
  @Override
  public int getItemViewType(int position)
  {
    if (cursor != null)
    {
      cursor.moveToFirst();
      do {
        if (cursor.getInt(cursor.getColumnIndex("_id")) == position)
        {
          if (cursor.getString(cursor.getColumnIndex("url")) == null)
          {
            return 0;
          }
          else
          {
            return 1;
          }
        }
      } while (cursor.moveToNext());
    }
    return 0;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    RelativeLayout layout = (RelativeLayout)view;

    String title = cursor.getString(cursor.getColumnIndex("title"));
    String url = cursor.getString(cursor.getColumnIndex("url"));
    
    TextView text = (TextView)layout.findViewById(R.id.searchViewTitle);
    text.setText(url == null ? title.toUpperCase() : title);
  }
  
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent)
  {
    View ret = null;
    String url = cursor.getString(cursor.getColumnIndex("url"));
    String title = cursor.getString(cursor.getColumnIndex("title"));
    
    if (url == null)
    {
      Ln.d("inflating header: " + title + "[" + url + "]");
      ret = inflater.inflate(R.layout.search_header, null);
    }
    else
    {
      Ln.d("inflating detail: " + title + "[" + url + "]");
      ret = inflater.inflate(R.layout.search_cursor, null);
    }
    return ret;
  }
  
  /**
   * Uses the same _id scan as getItemViewType, and a position with no matching row stays enabled.
   */
  public boolean isEnabled(int position)
  {
    Ln.d("isEnabled called for position [" + position + "]");
    if (cursor != null)
    {
      cursor.moveToFirst();
      do {
        if (cursor.getInt(cursor.getColumnIndex("_id")) == position)
        {
          String title = cursor.getString(cursor.getColumnIndex("title"));
          String url = cursor.getString(cursor.getColumnIndex("url"));
          
          if (url == null)
          {
            Ln.d("header row: " + title + "[" + url + "]");
            return false; // We're a header. Disable this.
          }
          else
          {
            return true;
          }
        }

      } while (cursor.moveToNext());
    }
    return true; // The default.
  }
  
  /**
   * Returning false makes the list ask isEnabled for each position, which is how header rows
   * become unclickable.
   */
  @Override
  public boolean areAllItemsEnabled()
  {
    return false;
  }

  /**
   * Must match the two values getItemViewType returns, 0 and 1.
   */
  @Override
  public int getViewTypeCount()
  {
    return 2;
  }
}
