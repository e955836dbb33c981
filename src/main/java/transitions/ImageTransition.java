package transitions;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ImageTransition {

    public static DrawableTransitionOptions create() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
