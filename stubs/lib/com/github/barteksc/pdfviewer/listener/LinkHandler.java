/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here: written from the PDF player's calls, see PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

/** Called when a tap lands on a link annotation of the page shown. */
public interface LinkHandler {
    void handleLinkEvent(LinkTapEvent event);
}
