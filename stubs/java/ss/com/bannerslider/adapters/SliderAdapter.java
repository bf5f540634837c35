package ss.com.bannerslider.adapters;

import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

/**
 * Small replacement of the Banner-Slider library's adapter, written for this project: the app
 * says how many slides there are and binds each slide's image.
 */
public abstract class SliderAdapter {

    public abstract int getItemCount();

    public abstract void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder);
}
