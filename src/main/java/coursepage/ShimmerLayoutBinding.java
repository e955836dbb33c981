/*
 * Wraps the shimmer placeholder's root FrameLayout so the landing page can show or hide it through
 * getRoot(); bind is the only way to build one.
 */
package coursepage;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of shimmer_layout, the loading placeholder included in activity_course_landing_page
 * under shimmer_layout_vertical. The layout has no view with an id, so the root is all it holds.
 */
public final class ShimmerLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private ShimmerLayoutBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ShimmerLayoutBinding bind(@NonNull View rootView) {
        // The cast throws ClassCastException if the given view is not a FrameLayout.
        return new ShimmerLayoutBinding((FrameLayout) rootView);
    }
}
