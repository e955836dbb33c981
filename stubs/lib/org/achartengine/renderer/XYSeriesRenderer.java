/*
 * Part of the plain stand-in for the achartengine library (org.achartengine), which no registry serves
 * here: written from the assessment report's calls, see GraphicalView.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: its colour, line, points and value labels. Sizes are in pixels. */
public class XYSeriesRenderer {
    int color = Color.BLUE;
    /**
     * This stub leaves the point style null until setPointStyle is called, whereas achartengine's
     * XYSeriesRenderer starts with PointStyle.POINT.
     */
    PointStyle pointStyle;
    float pointStrokeWidth = 1;
    boolean fillPoints;
    float lineWidth = 1;
    boolean displayChartValues;
    float chartValuesTextSize = 10;
    Paint.Align chartValuesTextAlign = Paint.Align.CENTER;
    float chartValuesSpacing = 5;

    public void setColor(int color) {
        this.color = color;
    }

    /** Marks each point with this style; with none set, only the line is drawn. */
    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Writes each point's y value next to it. */
    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    public void setChartValuesTextAlign(Paint.Align chartValuesTextAlign) {
        this.chartValuesTextAlign = chartValuesTextAlign;
    }

    /** The gap between a point and its value label. */
    public void setChartValuesSpacing(float chartValuesSpacing) {
        this.chartValuesSpacing = chartValuesSpacing;
    }
}
