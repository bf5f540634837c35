package ss.com.bannerslider.event;

/** Small replacement of the Banner-Slider library's click listener, written for this project. */
public interface OnSlideClickListener {

    void onSlideClick(int position);
}
