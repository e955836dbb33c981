/*
 * Part of the plain stand-in for the achartengine library (org.achartengine), which no registry serves
 * here: written from the assessment report's calls, see GraphicalView. The drawing of the line chart
 * lives here, beside the settings it reads.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** How a chart of several series is drawn: axes, labels, titles, legend, margins. Sizes are in pixels. */
public class XYMultipleSeriesRenderer {
    /** Horizontal is the chart as usual, x to the right and y up: the one orientation drawn here. */
    public enum Orientation {
        /**
         * Only HORIZONTAL exists here, while the library also has VERTICAL, which turns the chart
         * by 90 degrees.
         */
        HORIZONTAL
    }

    private static final float POINT_RADIUS = 3;

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private Orientation orientation = Orientation.HORIZONTAL;
    private int xLabels = 5;
    private int yLabels = 5;
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int legendHeight;
    private boolean fitLegend;
    private boolean showGridX;
    private boolean showGridY;
    private boolean antialiasing = true;
    private Typeface typeface = Typeface.DEFAULT;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding;
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int marginsColor = Color.TRANSPARENT;
    private int[] margins = {20, 30, 10, 20};
    /*
     * This stand-in draws a still chart and handles no touch, which is what the app asks for (zoom,
     * pan and clicks off). These settings, and the bar spacing of bar charts, are kept as given.
     */
    private boolean zoomButtonsVisible;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean externalZoomEnabled;
    private boolean clickEnabled;
    private boolean inScroll;
    private double barSpacing;

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /** About how many numeric labels the x axis gets (0: none, only the text labels). */
    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public void setXTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    public void setYTitle(String yTitle) {
        this.yTitle = yTitle;
    }

    public void setChartTitleTextSize(float chartTitleTextSize) {
        this.chartTitleTextSize = chartTitleTextSize;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public void setLegendTextSize(float legendTextSize) {
        this.legendTextSize = legendTextSize;
    }

    /** The height kept under the chart for the legend (the series' titles). */
    public void setLegendHeight(int legendHeight) {
        this.legendHeight = legendHeight;
    }

    /** Makes the legend at least as high as its text needs. */
    public void setFitLegend(boolean fitLegend) {
        this.fitLegend = fitLegend;
    }

    public void setShowGrid(boolean showGrid) {
        setShowGridX(showGrid);
        setShowGridY(showGrid);
    }

    /** Horizontal grid lines, at the y labels. */
    public void setShowGridX(boolean showGridX) {
        this.showGridX = showGridX;
    }

    /** Vertical grid lines, at the x labels. */
    public void setShowGridY(boolean showGridY) {
        this.showGridY = showGridY;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setTextTypeface(String typefaceName, int style) {
        this.typeface = Typeface.create(typefaceName, style);
    }

    public void setXLabelsAlign(Paint.Align xLabelsAlign) {
        this.xLabelsAlign = xLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    /** The gap between the y labels and the y axis. */
    public void setYLabelsPadding(float yLabelsPadding) {
        this.yLabelsPadding = yLabelsPadding;
    }

    /** Axis bounds; a bound not set is taken from the data. */
    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Paints the background colour under the chart (else it stays transparent). */
    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    /** The colour of the margins around the plot area. */
    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    /** Margins around the plot area: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /** A text label on the x axis at this x value, drawn in place of a numeric one. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** The renderer of the series of the same index in the dataset. */
    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void setZoomButtonsVisible(boolean visible) {
        this.zoomButtonsVisible = visible;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        this.panXEnabled = enabledX;
        this.panYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        this.zoomXEnabled = enabledX;
        this.zoomYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabled) {
        setZoomEnabled(enabled, enabled);
    }

    public void setExternalZoomEnabled(boolean externalZoomEnabled) {
        this.externalZoomEnabled = externalZoomEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setBarSpacing(double barSpacing) {
        this.barSpacing = barSpacing;
    }

    // ---- drawing ------------------------------------------------------------------------------

    /** Draws the dataset as a line chart filling a canvas of this size. */
    public void draw(Canvas canvas, XYMultipleSeriesDataset dataset, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(antialiasing);
        paint.setTypeface(typeface);
        float legend = fitLegend ? Math.max(legendHeight, legendTextSize * 1.5f) : legendHeight;
        float left = margins[1];
        float top = margins[0];
        float right = width - margins[3];
        float bottom = height - margins[2] - legend;
        if (right <= left || bottom <= top) {
            return;
        }
        if (applyBackgroundColor) {
            canvas.drawColor(backgroundColor);
        }
        paint.setColor(marginsColor);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, bottom, width, height, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);

        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                range[0] = Math.min(range[0], series.getX(i));
                range[1] = Math.max(range[1], series.getX(i));
                range[2] = Math.min(range[2], series.getY(i));
                range[3] = Math.max(range[3], series.getY(i));
            }
        }
        double minX = !Double.isNaN(xAxisMin) ? xAxisMin : range[0] == Double.MAX_VALUE ? 0 : range[0];
        double maxX = !Double.isNaN(xAxisMax) ? xAxisMax : Math.max(minX + 1, range[1]);
        double minY = range[2] == Double.MAX_VALUE ? 0 : range[2];
        double maxY = !Double.isNaN(yAxisMax) ? yAxisMax : range[3];
        if (maxY <= minY) {
            minY = Math.min(minY, 0);
            maxY = Math.max(minY + 1, maxY);
        }
        float scaleX = (float) ((right - left) / (maxX - minX));
        float scaleY = (float) ((bottom - top) / (maxY - minY));

        // Axes, labels and titles are always drawn dark grey here, while the library takes them
        // from its axes and label colours, which default to light grey.
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(1);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        paint.setTextSize(labelsTextSize);
        paint.setTextAlign(yLabelsAlign);
        if (yLabels > 0) {
            double step = niceStep((maxY - minY) / yLabels);
            for (double y = Math.ceil(minY / step) * step; y <= maxY + step / 1000; y += step) {
                float py = bottom - (float) (y - minY) * scaleY;
                canvas.drawText(format(y), left - yLabelsPadding, py + labelsTextSize / 3, paint);
                if (showGridX) {
                    canvas.drawLine(left, py, right, py, paint);
                }
            }
        }
        Map<Double, String> xLabelTexts = new TreeMap<>(xTextLabels);
        if (xLabels > 0) {
            double step = niceStep((maxX - minX) / xLabels);
            for (double x = Math.ceil(minX / step) * step; x <= maxX + step / 1000; x += step) {
                xLabelTexts.putIfAbsent(x, format(x));
            }
        }
        paint.setTextAlign(xLabelsAlign);
        for (Map.Entry<Double, String> label : xLabelTexts.entrySet()) {
            if (label.getKey() >= minX && label.getKey() <= maxX) {
                float px = left + (float) (label.getKey() - minX) * scaleX;
                canvas.drawText(label.getValue(), px, bottom + labelsTextSize * 1.2f, paint);
                if (showGridY) {
                    canvas.drawLine(px, top, px, bottom, paint);
                }
            }
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(chartTitleTextSize);
        canvas.drawText(chartTitle, width / 2f, top / 2 + chartTitleTextSize / 3, paint);
        paint.setTextSize(axisTitleTextSize);
        canvas.drawText(xTitle, (left + right) / 2, bottom + labelsTextSize * 1.2f + axisTitleTextSize * 1.2f, paint);
        canvas.save();
        canvas.rotate(-90, left / 4, (top + bottom) / 2);
        canvas.drawText(yTitle, left / 4, (top + bottom) / 2, paint);
        canvas.restore();

        float legendX = left;
        for (int s = 0; s < dataset.getSeriesCount() && !seriesRenderers.isEmpty(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            // A series past the last renderer borrows the last renderer, and with no renderers no
            // series is drawn, while the library rejects such a mismatch in ChartFactory.
            XYSeriesRenderer renderer = seriesRenderers.get(Math.min(s, seriesRenderers.size() - 1));
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = left + (float) (series.getX(i) - minX) * scaleX;
                float py = bottom - (float) (series.getY(i) - minY) * scaleY;
                if (i == 0) line.moveTo(px, py); else line.lineTo(px, py);
            }
            paint.setColor(renderer.color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(renderer.lineWidth);
            canvas.drawPath(line, paint);
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = left + (float) (series.getX(i) - minX) * scaleX;
                float py = bottom - (float) (series.getY(i) - minY) * scaleY;
                if (renderer.pointStyle == PointStyle.CIRCLE) {
                    paint.setStyle(renderer.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(renderer.pointStrokeWidth);
                    canvas.drawCircle(px, py, POINT_RADIUS, paint);
                }
                if (renderer.displayChartValues) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(renderer.chartValuesTextSize);
                    paint.setTextAlign(renderer.chartValuesTextAlign);
                    canvas.drawText(format(series.getY(i)), px, py - renderer.chartValuesSpacing, paint);
                }
            }
            if (legend > 0) {
                float y = height - legend / 2;
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(renderer.lineWidth);
                canvas.drawLine(legendX, y, legendX + legendTextSize, y, paint);
                paint.setTextSize(legendTextSize);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.DKGRAY);
                String title = series.getTitle() == null ? "" : series.getTitle();
                canvas.drawText(title, legendX + legendTextSize * 1.5f, y + legendTextSize / 3, paint);
                legendX += legendTextSize * 3 + paint.measureText(title);
            }
        }
    }

    /** A step of 1, 2 or 5 times a power of ten, at least as large as the given one. */
    private static double niceStep(double rough) {
        if (rough <= 0 || Double.isNaN(rough) || Double.isInfinite(rough)) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        for (double factor : new double[] {1, 2, 5}) {
            if (factor * magnitude >= rough) {
                return factor * magnitude;
            }
        }
        return 10 * magnitude;
    }

    private static String format(double value) {
        return new DecimalFormat("#.##").format(value);
    }
}
