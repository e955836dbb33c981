/*
 * Part of the plain stand-in for the achartengine library (org.achartengine), which no registry serves
 * here: written from the assessment report's calls, see GraphicalView.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    private ChartFactory() {
    }

    /** A view drawing the dataset's series as lines through their points, styled by the renderer. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // This stub makes no series-count check, while the library throws IllegalArgumentException
        // when the dataset and renderer hold different numbers of series.
        return new GraphicalView(context, dataset, renderer);
    }
}
