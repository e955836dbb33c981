/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here: written from the PDF player's calls, see PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

/** Called on the main thread when a document cannot be opened (unreadable, not a PDF, wrong password). */
public interface OnErrorListener {
    void onError(Throwable t);
}
