package ss.com.bannerslider;

import android.widget.ImageView;

/**
 * Small replacement of the Banner-Slider library's image loader interface, written for this
 * project: the app's own loader, given once to Slider.init.
 */
public interface ImageLoadingService {

    void loadImage(String url, ImageView imageView);

    void loadImage(int resource, ImageView imageView);

    void loadImage(String url, int placeHolder, int errorDrawable, ImageView imageView);
}
