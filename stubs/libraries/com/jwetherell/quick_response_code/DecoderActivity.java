/*
 * Stand-in for the QR decoder library's DecoderActivity (not served by any registry here). The
 * camera is a device and is not rebuilt: a decode arrives as handleDecode, called by whoever plays
 * the camera's part.
 */
package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

public class DecoderActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        showScanner();
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        drawResultPoints(barcode, rawResult);
        showResults();
    }

    /** Marks where the code was found on the captured picture. */
    protected void drawResultPoints(Bitmap barcode, Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (barcode == null || points == null) {
            return;
        }
        Canvas canvas = new Canvas(barcode);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4.0f);
        for (ResultPoint point : points) {
            if (point != null) {
                canvas.drawPoint(point.getX(), point.getY(), paint);
            }
        }
    }

    protected void showScanner() {
    }

    protected void showResults() {
    }
}
