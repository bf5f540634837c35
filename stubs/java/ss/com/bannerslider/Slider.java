package ss.com.bannerslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.event.OnSlideClickListener;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

/**
 * Small replacement of the Banner-Slider library's Slider view, written for this project: a
 * ViewPager of image slides from the app's SliderAdapter, loaded through the ImageLoadingService
 * given to init. It moves to the next slide every interval (from the last back to the first when
 * slides loop) and reports slide clicks. It draws no page indicators.
 */
public class Slider extends FrameLayout {

    private static ImageLoadingService imageLoadingService;

    private final ViewPager pager;
    private OnSlideClickListener onSlideClickListener;
    private boolean loopSlides;
    private int interval;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = pager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            int position = pager.getCurrentItem() + 1;
            if (position >= count && loopSlides) position = 0;
            if (position < count) pager.setCurrentItem(position, position != 0);
            schedule();
        }
    };

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void init(ImageLoadingService imageLoadingService) {
        Slider.imageLoadingService = imageLoadingService;
    }

    public static ImageLoadingService getImageLoadingService() {
        return imageLoadingService;
    }

    public void setAdapter(final SliderAdapter sliderAdapter) {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return sliderAdapter.getItemCount();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSlideClickListener != null) onSlideClickListener.onSlideClick(position);
                    }
                });
                sliderAdapter.onBindImageSlide(position, new ImageSlideViewHolder(imageView));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        schedule();
    }

    public void setLoopSlides(boolean loopSlides) {
        this.loopSlides = loopSlides;
    }

    /** Milliseconds between slides; 0 stops the automatic change. */
    public void setInterval(int interval) {
        this.interval = interval;
        schedule();
    }

    /** This replacement draws no indicators. */
    public void hideIndicators() {
    }

    public void setOnSlideClickListener(OnSlideClickListener onSlideClickListener) {
        this.onSlideClickListener = onSlideClickListener;
    }

    private void schedule() {
        removeCallbacks(next);
        if (interval > 0 && isAttachedToWindow()) postDelayed(next, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
