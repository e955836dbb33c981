/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here: written from the PDF player's calls, see PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

/** Called on the main thread once a document is opened, with its number of pages. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
