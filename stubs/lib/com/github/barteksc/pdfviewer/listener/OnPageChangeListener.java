/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here: written from the PDF player's calls, see PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

/** Called when a page is shown: the 0-based page and the document's page count. */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
