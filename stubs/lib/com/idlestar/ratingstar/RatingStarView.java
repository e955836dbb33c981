/*
 * Plain stand-in for the star-rating view library com.idlestar.ratingstar (RatingStarView), which
 * no registry serves here. Written from its callers: the course page's layout inflates it and the
 * page hides the section it sits in; no code calls a member of it, so it is a plain view.
 */
package com.idlestar.ratingstar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RatingStarView extends View {

    public RatingStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
