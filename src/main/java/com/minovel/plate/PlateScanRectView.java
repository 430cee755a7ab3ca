/*
 * Covers the camera preview with a green-framed horizontal band and a translucent black fill above
 * and below it. The band's edges come from the height given to setScreenHeight, not from this
 * view's own height, so the two must match for the band to sit over the recognized region.
 */
package com.minovel.plate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.minovel.utils.PlateInfoConfig;

/**
 * Draws the scan band that setRecogRegion selects: full width, from LEFT_V_SCALE to RIGHT_V_SCALE
 * of the screen height, framed, with the rest dimmed.
 */
public class PlateScanRectView extends View {
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint();
    private int screenHeight;

    public PlateScanRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.GREEN);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        // Redraws at once, so a height set after layout takes effect.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        // For example, screenHeight 470 gives top 141 and bottom 258 (258.5 truncated). Before
        // setScreenHeight both are 0 and the whole view is dimmed.
        int top = (int) (screenHeight * PlateInfoConfig.LEFT_V_SCALE);
        int bottom = (int) (screenHeight * PlateInfoConfig.RIGHT_V_SCALE);
        canvas.drawRect(0, 0, width, top, dimPaint);
        canvas.drawRect(0, bottom, width, getHeight(), dimPaint);
        canvas.drawRect(0, top, width, bottom, framePaint);
    }
}
