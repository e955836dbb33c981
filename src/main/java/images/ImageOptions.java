package images;

import com.bumptech.glide.request.RequestOptions;

public class ImageOptions {

    /** Round pictures, as profile pictures are shown. */
    public static RequestOptions create() {
        return RequestOptions.circleCropTransform();
    }
}
