/*
 * Puts both touch entry points of ViewPager behind one flag. While the flag is false, no touch
 * reaches ViewPager, so drags stay with the pages' own views and setCurrentItem still changes the
 * page.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose swiping can be switched off (pages then change only through setCurrentItem). */
public class UnScrollableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public UnScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture with the child page instead of letting the pager take
        // it.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not handling the event means a drag that starts on the pager itself does not scroll it.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
