/*
 * Part of the plain stand-in for the achartengine library (org.achartengine), which no registry serves
 * here: written from the assessment report's calls, see GraphicalView.
 */
package org.achartengine.chart;

/** How the points of a series are marked. */
public enum PointStyle {
    /**
     * Only circles are offered here, while the library's PointStyle also has X, TRIANGLE, SQUARE,
     * DIAMOND and POINT.
     */
    CIRCLE
}
