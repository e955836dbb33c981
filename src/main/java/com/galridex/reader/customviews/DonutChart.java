/*
 * Draws a three-colour ring from two angles in degrees. setDonutChartIndexes stores the angles and
 * invalidates the view so it redraws. The grey rest is drawn first and covers 360 minus the two
 * angles; the coloured arcs then start from the top.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring split into three arcs from the top, clockwise: correct (green), incorrect (red) and the
 * rest of the circle, skipped (grey).
 */
public class DonutChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int correctAngle;
    private int incorrectAngle;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setDonutChartIndexes(int correctAngleDeg, int incorrectAngleDeg) {
        correctAngle = correctAngleDeg;
        incorrectAngle = incorrectAngleDeg;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one fifth of the shorter side, and the bounds are inset by half the stroke
        // so the ring's outer edge meets the view's edge. Example: a 200 by 200 view gives a 40 px
        // stroke and bounds from 20 to 180.
        float ring = Math.min(getWidth(), getHeight()) / 5f;
        paint.setStrokeWidth(ring);
        bounds.set(ring / 2, ring / 2, getWidth() - ring / 2, getHeight() - ring / 2);
        paint.setColor(Color.LTGRAY);
        // On a Canvas, -90 degrees is the top and angles run clockwise. Example: correct 120 and
        // incorrect 60 draw grey from 90 for 180 degrees.
        canvas.drawArc(bounds, -90 + correctAngle + incorrectAngle, 360 - correctAngle - incorrectAngle, false, paint);
        paint.setColor(0xff009d48);
        canvas.drawArc(bounds, -90, correctAngle, false, paint);
        paint.setColor(0xffd32f2f);
        canvas.drawArc(bounds, -90 + correctAngle, incorrectAngle, false, paint);
    }
}
