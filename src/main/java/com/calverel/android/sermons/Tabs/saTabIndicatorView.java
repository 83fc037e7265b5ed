package com.calverel.android.sermons.Tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import sa.android.R;

/**
 * Hand-drawn tab indicator. It draws an icon above a centred label on a gray fill when selected or
 * a gradient otherwise, with a 2dp line along the bottom.
 */
public class saTabIndicatorView extends View
{
  private Context context = null;
  private String text = "";
  private Drawable drawable = null;
  private TabHost tabHost = null;
  private int tab = 0;
  private Drawable tabBack = null;
  
  // Hard-code the # of tabs.
  private final int NumTabs = 5;
  
  public saTabIndicatorView(int tab, Context context, TabHost host, String val, Drawable draw)
  {
    super(context);
    this.tab = tab;
    this.context = context;
    this.tabHost = host;
    this.text = val;
    this.drawable = draw;
    this.tabBack = context.getResources().getDrawable(R.drawable.tab_background_gradient);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();    
    DisplayMetrics metrics = new DisplayMetrics();
    d.getMetrics(metrics);
        
    // Fixed 56dp height; width is an equal share of the display width.
    int height = (int) (56 * metrics.density);
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Width is the display width divided by NumTabs whatever the measure specs ask, e.g. 1080 px /
    // 5 = 216 px. This replaces the size set by the super call.
    setMeasuredDimension(d.getWidth() / NumTabs, height);
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();    
    DisplayMetrics metrics = new DisplayMetrics();
    d.getMetrics(metrics);
    
    // Sizes are scaled manually by the display density.
    final int textSize = (int) (11 * metrics.density);
    final int textFromBottomPadding = (int) (8 * metrics.density);
    // A resource drawable's intrinsic size is already scaled to the display density, so it is
    // drawn as it is.
    final int drawableHeight = drawable.getIntrinsicHeight();
    final int drawableWidth = drawable.getIntrinsicWidth();
    
    Rect drawingRect = new Rect();
    getDrawingRect(drawingRect);
    
    // Selection is read from the TabHost at draw time, so the view must be redrawn when the
    // current tab changes.
    boolean isSelectedTab = (tabHost.getCurrentTab() == tab);
    
    if (isSelectedTab)
    {
      canvas.drawColor(isSelectedTab ? Color.GRAY : 0xFF202020);
    }
    else
    {      
      // Draw the background gradient for unselected tabs.
      tabBack.setColorFilter(null);
      tabBack.setDither( false );
      tabBack.setBounds(0, 0, drawingRect.right, drawingRect.bottom);
      tabBack.draw(canvas);
    }
    
    Paint p = new Paint();
    p.setTextSize(textSize);
    p.setTextAlign(Paint.Align.LEFT);
    p.setColor(isSelectedTab ? Color.WHITE : 0xFFCDCDCD);
    p.setAntiAlias(true);
    
    // Draw out the tab text, using the DisplayMetric density to size the text accordingly.
    int xPos = ((drawingRect.width() - ((int)p.measureText(text))) / 2);
    int yPos = ((drawingRect.height() - textFromBottomPadding));
    canvas.drawText(text, xPos, yPos, p);
    
    // Draw the icon as well, also sized according to DisplayMetrics. 
    int dyAdjustment = (int) (-1 * metrics.density);
    // dyAdjustment is negative, so subtracting it pushes the icon 1dp lower. At density 2 with a
    // 48 px icon: 112 - 16 - 22 + 2 - 48 = 28.
    yPos = (drawingRect.height() - textFromBottomPadding - textSize - dyAdjustment - drawableHeight); // Place the icon just above the text.
    xPos = ((drawingRect.width() - drawableWidth) / 2);
    
    if (isSelectedTab)
      drawable.setState( SELECTED_STATE_SET );
    else
      drawable.setState( EMPTY_STATE_SET );
    
    drawable.setBounds(xPos, yPos, xPos + drawableWidth, yPos + drawableHeight);
    drawable.draw(canvas);
    
    // Put a 2dp gray line at the bottom.
    p.setAntiAlias(false);
    p.setColor(Color.GRAY);        
    // Drawn last so the line lies over the background and the icon.
    canvas.drawRect(drawingRect.left, drawingRect.bottom - (int)(2 * metrics.density), drawingRect.right, drawingRect.bottom, p);
  }
}
