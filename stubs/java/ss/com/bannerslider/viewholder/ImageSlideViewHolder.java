package ss.com.bannerslider.viewholder;

import android.widget.ImageView;

import ss.com.bannerslider.Slider;

/**
 * Small replacement of the Banner-Slider library's slide holder, written for this project: one
 * slide's ImageView, loaded through the ImageLoadingService given to Slider.init.
 */
public class ImageSlideViewHolder {

    private final ImageView imageView;

    public ImageSlideViewHolder(ImageView imageView) {
        this.imageView = imageView;
    }

    public void bindImageSlide(String imageUrl) {
        Slider.getImageLoadingService().loadImage(imageUrl, imageView);
    }
}
