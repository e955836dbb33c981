/*
 * When its height is not exact, it measures twice: once through ViewPager so that the pages exist,
 * then again with an exact height taken from the page currentPage finds. The page used is kept in
 * measuredPage. After layout, onLayout compares it with the page actually at the scroll position
 * and posts another layout pass if they differ. The page change listener requests layout on
 * selection and when scrolling settles, so the height follows the page shown.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose height, when not fixed by its parent (wrap_content), is the height of the page
 * now shown, so a slider of short items does not take the height of a screen. It measures again
 * when another page is selected and when a swipe settles.
 */
public class ContentWrappingViewPager extends ViewPager {

    /** The page the height was last taken from, or null when the parent fixed the height. */
    @Nullable
    private View measuredPage;

    public ContentWrappingViewPager(@NonNull Context context) {
        // Instances built in code take the same constructor as inflated ones, so the listener is
        // always added.
        this(context, null);
    }

    public ContentWrappingViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both hooks are needed: selection changes the item, and the idle state is when
                // the new page sits at the scroll position that currentPage looks for.
                requestLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) {
                    requestLayout();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass lets ViewPager add the pages around the current item.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // EXACTLY means the parent fixed the height, so the first measure stands and no page is
        // recorded.
        View page = heightMode == MeasureSpec.EXACTLY ? null : currentPage();
        measuredPage = page;
        if (page == null) {
            return;
        }
        // The page is measured at the pager's inner width with unlimited height, so it reports its
        // natural height.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Example: a 300 px page with 8 px top and bottom padding gives 316. Under AT_MOST 250 it
        // is cut to 250; under UNSPECIFIED it stays 316.
        int height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        // The second pass uses an exact height, so ViewPager measures every page at that height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A page added in the measure pass (a jump to a far item) has no position until this
        // layout; if the height came from another page, measure again now that positions are set.
        if (measuredPage != null && currentPage() != measuredPage) {
            // Posted so that the new pass runs after this layout has finished.
            post(this::requestLayout);
        }
    }

    /**
     * The page shown: once laid out, the page whose left edge is at the scroll position. Before
     * the first layout every page is at 0, and the first page ViewPager added is the current one
     * (it instantiates the current item before its neighbours).
     */
    @Nullable
    private View currentPage() {
        View first = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Decor children of ViewPager are not pages, so they are never picked.
            if (((LayoutParams) child.getLayoutParams()).isDecor) {
                continue;
            }
            // Example: with 16 px left padding and scrollX 720, the page whose left edge is at 736
            // is the one shown.
            if (child.getLeft() - getPaddingLeft() == getScrollX()) {
                return child;
            }
            if (first == null) {
                first = child;
            }
        }
        // Null when the pager has no pages, in which case onMeasure keeps the first measure.
        return first;
    }
}
