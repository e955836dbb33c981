/*
 * Plain stand-in for the android-pdf-viewer library's PDFView (com.github.barteksc.pdfviewer), which no
 * registry serves here; its native renderer could not run on a JVM either. Written from the PDF
 * player's calls: it opens a file or bytes (with a password when given), reads the real page tree and
 * link annotations (PdfStructure), keeps the current page, and calls the page-change, tap and link
 * listeners as the library does. Each page is drawn as a plain white
 * placeholder of the page's shape with its number; nothing of the page's content is drawn.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
    private static final String TAG = PDFView.class.getSimpleName();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    private PdfStructure document;
    private Configurator shown;
    /** Like the library, a document is loaded once the view has its size. */
    private boolean hasSize;
    private Configurator waiting;
    private int currentPage;
    /** Counts load() calls, so that only the latest one is delivered. */
    private int loads;
    private float downX;
    private float downY;
    private boolean flung;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pagePaint.setColor(Color.WHITE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        numberPaint.setColor(Color.DKGRAY);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        linkPaint.setColor(0xFF1565C0);
        linkPaint.setStyle(Paint.Style.STROKE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!shown.enableDoubletap) {
                    tap(e);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A double tap here does nothing beyond holding back the single tap, unlike the
                // library, where with double taps on a double tap zooms the page.
                if (shown.enableDoubletap) {
                    tap(e);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float along = shown.swipeHorizontal ? velocityX : velocityY;
                float across = shown.swipeHorizontal ? velocityY : velocityX;
                if (Math.abs(along) > Math.abs(across)) {
                    flung = true;
                    jumpTo(currentPage + (along < 0 ? 1 : -1));
                }
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> {
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            }
        });
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(() -> bytes);
    }

    /** The number of pages of the loaded document, 0 until it has loaded. */
    public int getPageCount() {
        return document == null ? 0 : document.pages.size();
    }

    /** The page shown, 0-based. */
    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        jumpTo(page, false);
    }

    /**
     * Shows the page (clamped to the document) and reports it to the page-change listener. The
     * placeholder page is shown at once, so the animation asked for has nothing to move.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (document == null) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, getPageCount() - 1));
        invalidate();
        if (shown.onPageChangeListener != null) {
            shown.onPageChangeListener.onPageChanged(currentPage, getPageCount());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hasSize = true;
        if (waiting != null) {
            load(waiting);
        }
    }

    /**
     * Reads the document once the view has its size; like the library, reports the result later
     * on the main thread: the default page's page change, or the error in the log.
     */
    private void load(Configurator configurator) {
        waiting = hasSize ? null : configurator;
        if (!hasSize) {
            return;
        }
        int load = ++loads;
        document = null;
        currentPage = 0;
        invalidate();
        PdfStructure loaded = null;
        Throwable error = null;
        try {
            // The bytes are read and parsed right here on the calling thread, unlike the library,
            // which decodes the document in a background task; only the delivery of the result is
            // posted.
            loaded = PdfStructure.read(configurator.source.read(), configurator.password);
        } catch (IOException | RuntimeException e) {
            error = e;
        }
        PdfStructure result = loaded;
        Throwable failure = error;
        mainHandler.post(() -> {
            if (load != loads) {
                return;
            }
            shown = configurator;
            if (failure != null) {
                Log.e(TAG, "load pdf error", failure);
                return;
            }
            document = result;
            for (Paint paint : new Paint[] {pagePaint, borderPaint, numberPaint, linkPaint}) {
                paint.setAntiAlias(configurator.enableAntialiasing);
            }
            jumpTo(configurator.defaultPage);
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- drawing and touch --------------------------------------------------------------------

    /** Where the current page lies in the view, scaled by the fit policy and centred. */
    private RectF pageRect() {
        PdfStructure.Page page = document.pages.get(currentPage);
        float scaleToWidth = getWidth() / page.box.width();
        float scaleToHeight = getHeight() / page.box.height();
        float scale = shown.pageFitPolicy == FitPolicy.WIDTH ? scaleToWidth
                : shown.pageFitPolicy == FitPolicy.HEIGHT ? scaleToHeight : Math.min(scaleToWidth, scaleToHeight);
        float width = page.box.width() * scale;
        float height = page.box.height() * scale;
        float left = (getWidth() - width) / 2;
        float top = Math.max(0, (getHeight() - height) / 2);
        return new RectF(left, top, left + width, top + height);
    }

    /** A link's bounds (PDF user space, y up) as shown in the view. */
    private static RectF linkRect(PdfStructure.Page page, RectF bounds, RectF shownPage) {
        float scale = shownPage.width() / page.box.width();
        return new RectF(shownPage.left + (bounds.left - page.box.left) * scale, shownPage.top + (page.box.bottom - bounds.bottom) * scale,
                shownPage.left + (bounds.right - page.box.left) * scale, shownPage.top + (page.box.bottom - bounds.top) * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (document == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF page = pageRect();
        canvas.drawRect(page, pagePaint);
        canvas.drawRect(page, borderPaint);
        numberPaint.setTextSize(page.width() / 6);
        // in the middle of the part of the page in view (a page taller than the view is cut)
        float middle = (Math.max(page.top, 0) + Math.min(page.bottom, getHeight())) / 2;
        canvas.drawText(String.valueOf(currentPage + 1), page.centerX(), middle + numberPaint.getTextSize() / 3, numberPaint);
        if (shown.enableAnnotationRendering) {
            PdfStructure.Page current = document.pages.get(currentPage);
            for (PdfDocument.Link link : current.links) {
                canvas.drawRect(linkRect(current, link.getBounds(), page), linkPaint);
            }
        }
    }

    /** Like the library: the tap listener first, then the link under the tap, if any. */
    private void tap(MotionEvent e) {
        if (shown.onTapListener != null) {
            shown.onTapListener.onTap(e);
        }
        PdfStructure.Page current = document.pages.get(currentPage);
        RectF page = pageRect();
        for (PdfDocument.Link link : current.links) {
            if (linkRect(current, link.getBounds(), page).contains(e.getX(), e.getY())) {
                if (shown.linkHandler != null) {
                    shown.linkHandler.handleLinkEvent(new LinkTapEvent(link));
                }
                return;
            }
        }
    }

    /** A fling along the swipe direction, or a drag over a third of the view, turns one page. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (document == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            flung = false;
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !flung) {
            float moved = shown.swipeHorizontal ? event.getX() - downX : event.getY() - downY;
            if (Math.abs(moved) > (shown.swipeHorizontal ? getWidth() : getHeight()) / 3f) {
                jumpTo(currentPage + (moved < 0 ? 1 : -1));
            }
        }
        return true;
    }

    private interface Source {
        byte[] read() throws IOException;
    }

    /** Settings of one document to load, with the library's defaults; load() opens it. */
    public class Configurator {
        private final Source source;
        private String password;
        private int defaultPage;
        private boolean swipeHorizontal;
        private boolean enableDoubletap = true;
        private boolean enableAntialiasing = true;
        private boolean enableAnnotationRendering;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
        /*
         * The stand-in shows one whole page at a time, snapped and fitted, and a swipe turns one
         * page: what autoSpacing, pageSnap and pageFling ask the library for. They are kept as given.
         */
        private boolean autoSpacing;
        private boolean pageSnap;
        private boolean pageFling;
        private LinkHandler linkHandler;
        private OnPageChangeListener onPageChangeListener;
        private OnTapListener onTapListener;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        /** The 0-based page shown once loaded (clamped to the document). */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Pages turn by a horizontal swipe instead of a vertical one. */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /** With double taps on, a single tap is reported once it is sure no second tap follows. */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            this.enableAntialiasing = enableAntialiasing;
            return this;
        }

        /** Draws the outline of each link annotation on the page. */
        public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
            this.enableAnnotationRendering = enableAnnotationRendering;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            this.autoSpacing = autoSpacing;
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            this.pageSnap = pageSnap;
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            this.pageFling = pageFling;
            return this;
        }

        public Configurator linkHandler(LinkHandler linkHandler) {
            this.linkHandler = linkHandler;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onTap(OnTapListener onTapListener) {
            this.onTapListener = onTapListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
