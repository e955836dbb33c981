/*
 * Plain stand-in for the achartengine library (org.achartengine), which no registry serves here.
 * Written from the assessment report's calls: ChartFactory.getLineChartView gives this view, which draws
 * the dataset's series as lines through their points (circles, values written beside them) over axes
 * with numeric y labels and the x text labels, with titles, legend, margins and colours as the
 * renderers set them (see XYMultipleSeriesRenderer.draw). It is a still picture: no zoom, pan or clicks.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderer.draw(canvas, dataset, getWidth(), getHeight());
    }
}
