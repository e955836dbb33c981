/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here: written from the PDF player's calls, see PDFView.
 */
package com.github.barteksc.pdfviewer.util;

/** How a page is scaled into the view: to its width, to its height, or whole inside it. */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
