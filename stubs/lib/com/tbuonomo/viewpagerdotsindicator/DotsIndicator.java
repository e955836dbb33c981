/*
 * Plain stand-in for the DotsIndicator library (com.tbuonomo.viewpagerdotsindicator), which no
 * registry serves here. Written from its callers: the course page's layout inflates it and the
 * page hides it; no code sets it to a pager or calls any other member, so it is a plain view.
 */
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DotsIndicator extends View {

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
