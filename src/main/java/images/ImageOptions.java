package images;

import com.bumptech.glide.request.RequestOptions;

public class ImageOptions {

    /** Round pictures, as profile pictures are shown. */
    public static RequestOptions create() {
        return RequestOptions.circleCropTransform();
    }

    /** Pictures that fill their frame, cut to fit, as covers are shown. */
    public static RequestOptions centerCrop() {
        return RequestOptions.centerCropTransform();
    }
}
