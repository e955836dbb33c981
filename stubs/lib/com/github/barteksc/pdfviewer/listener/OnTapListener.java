/*
 * Part of the plain stand-in for the android-pdf-viewer library (com.github.barteksc.pdfviewer), which
 * no registry serves here: written from the PDF player's calls, see PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/** Called on a single tap on the view; returns whether the tap was handled. */
public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
