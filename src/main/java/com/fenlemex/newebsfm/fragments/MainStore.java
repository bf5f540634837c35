/*
 * Builds a store screen that loads a banner list and a product list from web endpoints and shows
 * them in a looping banner slider, two horizontal carousels and a category-filtered grid.
 * onCreateView inflates the layout and wires adapters in initView, then starts two AsyncTasks.
 * Their onPostExecute callbacks replace the shared JSONArray fields and update the views, and
 * setUserVisibleHint repeats both fetches when the fragment becomes visible. The grid reads
 * productMArray, which setStoreMode rebuilds from productCurrentArray, so the grid stays empty
 * until a product response has arrived and setStoreMode has run. Tapping an item, a slide or a tab
 * either opens a Purchase, Package or Subscribe fragment from the activity's top fragment or
 * switches the grid filter.
 */
package com.fenlemex.newebsfm.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.ExpandableHeightGridView;
import com.fenlemex.newebsfm.views.TextViewR;
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.com.bannerslider.ImageLoadingService;
import ss.com.bannerslider.Slider;
import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.event.OnSlideClickListener;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class MainStore extends Fragment
{
    /**
     * Reassigned on every getInstance call, so it refers to the most recently created fragment
     * rather than a single shared one.
     */
    private static MainStore instance = null;
    private SupportActivity baseActivity;
    private SupportFragment fragment;

    private ScalableLayout mSpace;
    private StickyScrollView mScroll;

    private Slider mBanner;
    private SliderAdapter mBAdapter;
    private JSONArray bannerArray = new JSONArray();

    private ScalableLayout newLayout, oldLayout;
    private newAdapter mNAdapter;
    private RecyclerView newList;
    private oldAdapter mOAdapter;
    private RecyclerView oldList;

    private ExpandableHeightGridView mLectureList;
    private productAdapter mLectureAdapter;

    private TextViewR mAll, mEnglish, mChinese, mJapanese;
    private int storeMode = 0;

    private JSONArray productOldArray = new JSONArray();
    private JSONArray productNewArray = new JSONArray();
    private JSONArray productCurrentArray = new JSONArray();
    private JSONArray productMArray = new JSONArray();

    /**
     * Each call builds a fresh fragment and stores it in instance; no earlier fragment is reused.
     */
    public static MainStore getInstance()
    {
        return instance = new MainStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_main_store, container, false);
        initView(view);
        // Runs before any product response, while productCurrentArray is still empty, so only the
        // tab colours take effect here; the product response handler calls it again to fill the
        // grid.
        setStoreMode(0);

        // Only read in getProductList.onPostExecute, which AsyncTask posts to the main thread
        // after this method has returned, so the decoration exists by the time it is attached.
        decoration = new EqualSpacingItemDecoration(28, EqualSpacingItemDecoration.HORIZONTAL);

        // The cast requires the host activity to be a MainActivity; any other host fails here with
        // a ClassCastException.
        baseActivity = (MainActivity)getActivity();
        fragment = (SupportFragment)baseActivity.getTopFragment();
        // Both requests run independently and each shows its own progress dialog, so the two
        // responses can be handled in either order.
        new getBanner(S.getUrl("banner_list")).execute();
        new getProductList(S.getUrl("fix_product_list_new")).execute();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Refetches only once the fragment is attached to an activity; the first load comes from
        // onCreateView, so becoming visible after creation starts a second pair of requests.
        if (isVisibleToUser && getActivity() != null)
        {
            new getBanner(S.getUrl("banner_list")).execute();
            new getProductList(S.getUrl("fix_product_list_new")).execute();
        }
    }

    /**
     * Looks up the views and attaches the adapters. The adapters read the array fields when they
     * bind, so arrays replaced later appear once the adapter is notified or reattached.
     */
    private void initView(View view)
    {
        S.Log("initView");

        oldLayout = view.findViewById(R.id.main_store_old_layout);
        newLayout = view.findViewById(R.id.main_store_new_layout);

        oldList = view.findViewById(R.id.main_store_old_scroll);
        newList = view.findViewById(R.id.main_store_new_scroll);

        // The carousels get their adapters now, but a layout manager only after a non-empty
        // response, and a RecyclerView lays out no items until it has one.
        mOAdapter = new oldAdapter();
        oldList.setAdapter(mOAdapter);

        mNAdapter = new newAdapter();
        newList.setAdapter(mNAdapter);

        // Each of the three loaders applies fitCenter and a signature built from the current time.
        // The Glide cache key therefore changes with every millisecond, earlier cached entries
        // never match, and every slide image is fetched again.
        Slider.init(new ImageLoadingService()
        {
            @Override
            public void loadImage(String url, ImageView imageView)
            {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.fitCenter();
                requestOptions.signature(new ObjectKey(System.currentTimeMillis()));

                Glide.with(getActivity())
                        .load(url)
                        .apply(requestOptions)
                        .into(imageView);
            }

            @Override
            public void loadImage(int resource, ImageView imageView)
            {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.fitCenter();
                requestOptions.signature(new ObjectKey(System.currentTimeMillis()));

                Glide.with(getActivity())
                        .load(resource)
                        .apply(requestOptions)
                        .into(imageView);
            }

            @Override
            public void loadImage(String url, int placeHolder, int errorDrawable, ImageView imageView)
            {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.fitCenter();
                requestOptions.signature(new ObjectKey(System.currentTimeMillis()));

                Glide.with(getActivity())
                        .load(url)
                        .apply(requestOptions)
                        .into(imageView);
            }
        });

        mBanner = view.findViewById(R.id.main_store_banner);
        // Reads bannerArray at bind time, so the count and images follow whichever array the
        // banner response last stored; the adapter is handed to the slider only in
        // getBanner.onPostExecute.
        mBAdapter = new SliderAdapter()
        {
            @Override
            public int getItemCount()
            {
                return bannerArray.length();
            }

            @Override
            public void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder)
            {
                try
                {
                    // Each banner object needs an "image" string; a missing key or a bad position
                    // is caught and printed, and that slide is left without an image.
                    imageSlideViewHolder.bindImageSlide(bannerArray.getJSONObject(position).getString("image"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }
            }
        };

        mScroll = view.findViewById(R.id.main_store_scroll);

        mScroll.setBackgroundColor(getResources().getColor(android.R.color.white));
        mScroll.setClipToPadding(true);

        mLectureList = view.findViewById(R.id.main_store_lecture_list);
        mLectureList.setExpanded(true);
        mLectureAdapter = new productAdapter();
        mLectureList.setAdapter(mLectureAdapter);
        // The grid position indexes productMArray directly, which setStoreMode rebuilds for the
        // selected tab, so positions match the filtered list as long as the adapter was notified
        // after the rebuild.
        mLectureList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Stops before any navigation when there is no network and shows a short toast
                // instead.
                if (!S.isNetwork(getActivity()))
                {
                    Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                    return;
                }

                SupportActivity baseActivity = (MainActivity) getActivity();
                baseActivity.setFragmentAnimator(new DefaultNoAnimator());
                SupportFragment fragment = (SupportFragment)baseActivity.getTopFragment();

                try
                {
                    Bundle bundle = new Bundle();
                    // The selected product object is passed whole, as its JSON text under the key
                    // "json".
                    bundle.putString("json", productMArray.getJSONObject(position).toString());

                    SupportFragment purchase = Purchase.newInstance();
                    purchase.setArguments(bundle);
                    fragment.start(purchase, SupportFragment.SINGLETASK);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        mAll = view.findViewById(R.id.main_store_all);
        mEnglish = view.findViewById(R.id.main_store_english);
        mChinese = view.findViewById(R.id.main_store_chinese);
        mJapanese = view.findViewById(R.id.main_store_japanese);

        // All four tabs share one listener, which tells them apart by view id.
        mAll.setOnClickListener(listener);
        mEnglish.setOnClickListener(listener);
        mChinese.setOnClickListener(listener);
        mJapanese.setOnClickListener(listener);
    }


    /**
     * Inner AsyncTask that holds a reference to the fragment. onPreExecute shows a spinner on the
     * main thread, doInBackground performs the request off the main thread, and onPostExecute
     * parses the result and sets up the slider on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class getBanner extends AsyncTask<Void, Void, String>
    {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        String url;

        getBanner(String url)
        {
            this.url = url;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            progress = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (progress != null)
            {
                progress.dismiss();
            }

            try
            {
                // Expects an object holding a "list" array. If the result is not such JSON, the
                // exception is caught after the dialog has been dismissed, and the slider keeps
                // its previous state.
                JSONObject object = new JSONObject(result);
                bannerArray = object.getJSONArray("list");

                // The adapter is set only after bannerArray has been replaced, so the first bind
                // reads the new list; slides loop and advance every 5000 milliseconds.
                mBanner.setAdapter(mBAdapter);
                mBanner.setLoopSlides(true);
                mBanner.setInterval(5000);
                mBanner.hideIndicators();
                // A new click listener is installed on every banner response, replacing the
                // previous one.
                mBanner.setOnSlideClickListener(new OnSlideClickListener()
                {
                    @Override
                    public void onSlideClick(int position)
                    {
                        if (!S.isNetwork(getActivity()))
                        {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        SupportActivity baseActivity = (MainActivity) getActivity();
                        baseActivity.setFragmentAnimator(new DefaultNoAnimator());
                        SupportFragment fragment = (SupportFragment) baseActivity.getTopFragment();

                        try
                        {
                            // A "p" flag opens Package and an "s" flag opens Subscribe with the
                            // current product list. Any other flag opens the banner's "link" URL
                            // in an external viewer. If no products have loaded yet, Subscribe
                            // receives "[]", the text of an empty JSONArray.
                            String link_flag = bannerArray.getJSONObject(position).getString("link_flag");
                            if (link_flag.equals("p"))
                            {
                                fragment.start(com.fenlemex.newebsfm.fragments.Package.getInstance(), SupportFragment.SINGLETASK);
                            }
                            else if (link_flag.equals("s"))
                            {
                                SupportFragment subscribe = Subscribe.getInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("json", productCurrentArray.toString());
                                subscribe.setArguments(bundle);
                                fragment.start(subscribe, SupportFragment.SINGLETASK);
                            }
                            else
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // If no activity can handle the intent, startActivity throws
                                // ActivityNotFoundException, and the catch below prints it.
                                intent.setDataAndType(Uri.parse(bannerArray.getJSONObject(position).getString("link")), "text/html");
                                startActivity(intent);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                        }
                    }
                });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread; the returned string becomes the result passed to
            // onPostExecute.
            return new WebRequest().makeWebServiceCall(url, 2);
        }
    }

    /**
     * Same AsyncTask pattern as getBanner, but fills the old, new and current product arrays and
     * refreshes the carousels and the grid.
     */
    @SuppressLint("StaticFieldLeak")
    private class getProductList extends AsyncTask<Void, Void, String>
    {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        String url;

        getProductList(String url)
        {
            this.url = url;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progress = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The dialog is dismissed before parsing, so a malformed response does not leave it
            // showing.
            progress.dismiss();

            try
            {
                // The response must hold "old", "new" and "current" arrays. They are read in that
                // order, so if "current" is missing, the old and new arrays are already replaced
                // but visibility and the grid are not updated.
                JSONObject object = new JSONObject(result);
                productOldArray = object.getJSONArray("old");
                productNewArray = object.getJSONArray("new");
                productCurrentArray = object.getJSONArray("current");

                // Two separate managers are needed because a LayoutManager can be attached to only
                // one RecyclerView.
                LinearLayoutManager oldLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
                LinearLayoutManager newLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);

                // An empty list hides its whole section. A non-empty list shows it and attaches
                // the layout manager and the spacing.
                if (productOldArray.length() == 0)
                {
                    oldLayout.setVisibility(View.GONE);
                }
                else
                {
                    oldLayout.setVisibility(View.VISIBLE);

                    oldList.setLayoutManager(oldLayoutManager);
                    // Removing first keeps repeated responses from stacking the same decoration;
                    // removing a decoration that is not attached does nothing.
                    oldList.removeItemDecoration(decoration);
                    oldList.addItemDecoration(decoration);
                }

                if (productNewArray.length() == 0)
                {
                    newLayout.setVisibility(View.GONE);
                }
                else
                {
                    newLayout.setVisibility(View.VISIBLE);

                    newList.setLayoutManager(newLayoutManager);
                    newList.removeItemDecoration(decoration);
                    newList.addItemDecoration(decoration);
                }

                // Rebuilds the grid from the new current array and resets the filter to all
                // products, whichever tab was selected before.
                setStoreMode(0);

            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebRequest().makeWebServiceCall(url, 2);
        }
    }

    /**
     * One instance is shared by both carousels: a 28-pixel gap in HORIZONTAL mode, set in
     * onCreateView.
     */
    RecyclerView.ItemDecoration decoration;

    /**
     * Gives items even gaps, with layout chosen by displayMode. Outer edges are handled per mode,
     * so the first item in a row or the last in a column does not get a doubled gap.
     */
    public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration
    {
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL   = 1;
        public static final int GRID       = 2;

        private final int spacing;
        private       int displayMode;

        /**
         * A mode of -1 means the mode is resolved from the layout manager on the first offsets
         * call and then kept in displayMode.
         */
        public EqualSpacingItemDecoration(int spacing)
        {
            this(spacing, -1);
        }

        public EqualSpacingItemDecoration(int spacing, int displayMode)
        {
            this.spacing = spacing;
            this.displayMode = displayMode;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state)
        {
            // getAdapterPosition can be NO_POSITION, which is -1, for items whose adapter position
            // is pending. Such an item is treated as not first and not last.
            int position = parent.getChildViewHolder(view)
                    .getAdapterPosition();
            int itemCount = state.getItemCount();

            setSpacingForDirection(outRect, parent.getLayoutManager(), position, itemCount);
        }

        private void setSpacingForDirection(Rect outRect,
                                            RecyclerView.LayoutManager layoutManager,
                                            int position,
                                            int itemCount)
        {
            // Resolve display mode automatically
            if (displayMode == -1)
            {
                displayMode = resolveDisplayMode(layoutManager);
            }

            switch (displayMode)
            {
                // With spacing 28, item 0 gets left 0 and every later item gets left 28, so gaps
                // appear only between items; top and bottom are 28 for all.
                case HORIZONTAL:
                    outRect.left = position == 0 ? 0 : spacing;
                    outRect.right = 0;
                    outRect.top = spacing;
                    outRect.bottom = spacing;
                    break;
                // Every item gets spacing on the left, right and top; only the last item (position
                // itemCount - 1) also gets bottom spacing.
                case VERTICAL:
                    outRect.left = spacing;
                    outRect.right = spacing;
                    outRect.top = spacing;
                    outRect.bottom = position == itemCount - 1 ? spacing : 0;
                    break;
                // Example with 3 spans and 7 items: rowCount is 7 / 3 = 2. Position 5 gives 5 % 3
                // = 2, the last column, so it gets right spacing, and 5 / 3 = 1 = rowCount - 1, so
                // it gets bottom spacing. Without a GridLayoutManager the offsets are left as
                // RecyclerView passed them.
                case GRID:
                    if (layoutManager instanceof GridLayoutManager)
                    {
                        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                        int totalSpanCount = gridLayoutManager.getSpanCount();
                        int rowCount = itemCount / totalSpanCount;

                        outRect.left = spacing;

                        // Item is in the rightmost column
                        outRect.right = position % totalSpanCount == (totalSpanCount - 1) ? spacing : 0;

                        outRect.top = spacing;

                        // Item is in the bottom row
                        outRect.bottom = position / totalSpanCount == (rowCount - 1) ? spacing : 0;
                    }
                    break;
            }
        }

        /**
         * GridLayoutManager is tested first because it is a subclass of LinearLayoutManager. After
         * that, horizontal scrolling decides between HORIZONTAL and VERTICAL.
         */
        private int resolveDisplayMode(RecyclerView.LayoutManager layoutManager)
        {
            if (layoutManager instanceof GridLayoutManager)
            {
                return GRID;
            }
            else if (layoutManager.canScrollHorizontally())
            {
                return HORIZONTAL;
            }
            else
            {
                return VERTICAL;
            }
        }
    }

    /**
     * Binds productOldArray into the first horizontal carousel; the item count follows that
     * array's current length.
     */
    private class oldAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
    {

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_main_store_lecture_item, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position)
        {
            try
            {
                // The badge view is always hidden in this carousel.
                holder.icon.setVisibility(View.GONE);

                // A new listener is created on each bind and captures this position, so a recycled
                // view always opens the product it currently shows.
                holder.img.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!S.isNetwork(getActivity()))
                        {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        SupportActivity baseActivity = (MainActivity) getActivity();
                        baseActivity.setFragmentAnimator(new DefaultNoAnimator());
                        SupportFragment fragment = (SupportFragment)baseActivity.getTopFragment();

                        try
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("json", productOldArray.getJSONObject(position).toString());
                            // Only this carousel adds the "old" flag to the arguments; the other
                            // entry points pass just "json".
                            bundle.putBoolean("old", true);

                            SupportFragment purchase = Purchase.newInstance();
                            purchase.setArguments(bundle);
                            fragment.start(purchase, SupportFragment.SINGLETASK);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // Loads the same URL twice: once into the view, and once as a bitmap that skips
                // disk and memory caches and is handed to S.saveImage keyed by the product's
                // product_id.
                Glide.with(getActivity())
                        .load(productOldArray.getJSONObject(position).getString("main_an_img"))
                        .into(holder.img);

                Glide.with(getActivity())
                        .asBitmap()
                        .load(productOldArray.getJSONObject(position).getString("main_an_img"))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                            {
                                try
                                {
                                    S.saveImage(getActivity(), resource, productOldArray.getJSONObject(position).getString("product_id"));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
        }

        @Override
        public int getItemCount()
        {
            return productOldArray.length();
        }
    }

    /**
     * Mirrors oldAdapter but reads productNewArray and does not add the "old" flag.
     */
    private class newAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
    {
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_main_store_lecture_item, parent, false);
            return new RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position)
        {
            try
            {
                holder.icon.setVisibility(View.GONE);

                holder.img.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!S.isNetwork(getActivity()))
                        {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        SupportActivity baseActivity = (MainActivity) getActivity();
                        baseActivity.setFragmentAnimator(new DefaultNoAnimator());
                        SupportFragment fragment = (SupportFragment)baseActivity.getTopFragment();

                        try
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("json", productNewArray.getJSONObject(position).toString());

                            SupportFragment purchase = Purchase.newInstance();
                            purchase.setArguments(bundle);
                            fragment.start(purchase, SupportFragment.SINGLETASK);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                Glide.with(getActivity())
                        .load(productNewArray.getJSONObject(position).getString("main_an_img"))
                        .into(holder.img);

                Glide.with(getActivity())
                        .asBitmap()
                        .load(productNewArray.getJSONObject(position).getString("main_an_img"))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                            {
                                try
                                {
                                    S.saveImage(getActivity(), resource, productNewArray.getJSONObject(position).getString("product_id"));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
        }

        @Override
        public int getItemCount()
        {
            return productNewArray.length();
        }
    }

    /**
     * Shared by both carousel adapters, which inflate the same item layout.
     */
    private class RecyclerViewHolder extends RecyclerView.ViewHolder
    {
        ImageView img;
        ImageView icon;

        public RecyclerViewHolder(View itemView)
        {
            super(itemView);

            img = itemView.findViewById(R.id.main_store_item_bg);
            icon = itemView.findViewById(R.id.main_store_item_new);
        }
    }

    /**
     * Grid adapter over productMArray. Instead of recycling convertView, it keeps one inflated
     * view per position in sparseArray. Each position inflates only once, and its view is rebound
     * on every getView call, even after a filter change.
     */
    private class productAdapter extends BaseAdapter
    {
        ViewHolder holder;
        SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount()
        {
            return productMArray.length();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            // The cache is looked up by position only and is never cleared, so after a filter
            // change a position reuses its old view with the new product's data.
            if (sparseArray.get(position) == null)
            {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_main_store_lecture_item, parent, false);

                holder = new ViewHolder();

                holder.bg = view.findViewById(R.id.main_store_item_bg);
                holder.icon = view.findViewById(R.id.main_store_item_new);

                view.setTag(holder);
                sparseArray.put(position, view);
            }
            else
            {
                view = sparseArray.get(position);
                holder = (ViewHolder)view.getTag();
            }

            try
            {
                // The "new" badge appears when this item's product_id matches any entry in
                // productNewArray, and is hidden otherwise.
                holder.icon.setVisibility(View.GONE);
                // Linear scan for a matching product_id. If the id matches index 2 of
                // productNewArray, indexes 0 and 1 hide the badge, index 2 shows it, and the loop
                // stops. An empty productNewArray leaves the badge hidden.
                for (int i = 0; i < productNewArray.length(); i++)
                {
                    if (productMArray.getJSONObject(position).getString("product_id").equals(productNewArray.getJSONObject(i).getString("product_id")))
                    {
                        holder.icon.setVisibility(View.VISIBLE);
                        break;
                    }
                    else
                    {
                        holder.icon.setVisibility(View.GONE);
                    }
                }

                // Guards against a position past the current list length, which can happen if
                // productMArray shrank before this call.
                if (position < productMArray.length())
                {
                    Glide.with(getActivity())
                            .load(productMArray.getJSONObject(position).getString("main_an_img"))
                            .into(holder.bg);

                    // Read now into a local so the callback saves under the id this image was
                    // requested for, even if productMArray is rebuilt before the bitmap arrives.
                    String productId = productMArray.getJSONObject(position).getString("product_id");
                    Glide.with(getActivity())
                            .asBitmap()
                            .load(productMArray.getJSONObject(position).getString("main_an_img"))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .into(new SimpleTarget<Bitmap>()
                            {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                                {
                                    try
                                    {
                                        S.saveImage(getActivity(), resource, productId);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Cached as each grid view's tag so a reused view finds its image views without another
     * lookup.
     */
    private class ViewHolder
    {
        ImageView bg;
        ImageView icon;
        TextViewR title;
    }

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            SupportActivity baseActivity = (MainActivity) getActivity();
            baseActivity.setFragmentAnimator(new DefaultNoAnimator());
            SupportFragment fragment = (SupportFragment)baseActivity.getTopFragment();

            // Maps the four tab ids to modes 0 to 3; any other id does nothing.
            switch (v.getId())
            {
                case R.id.main_store_all:
                    setStoreMode(0);
                    break;

                case R.id.main_store_english:
                    setStoreMode(1);
                    break;

                case R.id.main_store_chinese:
                    setStoreMode(2);
                    break;

                case R.id.main_store_japanese:
                    setStoreMode(3);
                    break;
            }
        }
    };

    /**
     * Rebuilds productMArray from productCurrentArray for the chosen mode, recolours the tabs, and
     * notifies the adapters.
     */
    private void setStoreMode(int mode)
    {
        try
        {
            // A fresh array on every call, so results from the previous filter never carry over.
            productMArray = new JSONArray();

            // Mode 0 shows everything. Modes 1 and 2 keep items whose category_flag is "e" and "c"
            // respectively, and any other mode value keeps "j". The comparisons ignore case. The
            // selected tab gets textColor and the other tabs get hintColor.
            if (mode == 0)
            {
                mAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
                mEnglish.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mChinese.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mJapanese.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            }
            else if (mode == 1)
            {
                mAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mEnglish.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
                mChinese.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mJapanese.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            }
            else if (mode == 2)
            {
                mAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mEnglish.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mChinese.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
                mJapanese.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            }
            else
            {
                mAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mEnglish.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mChinese.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
                mJapanese.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            }

            // Keeps server order. Example: with flags "e", "c", "E" and "j", mode 1 keeps entries
            // 0 and 2 because of the case-insensitive match. An entry without a category_flag
            // string throws, which ends the loop before any adapter is notified.
            for (int i = 0; i < productCurrentArray.length(); i++)
            {
                S.Log("what category ... " + productCurrentArray.getJSONObject(i).getString("category_flag") + " / " +  productCurrentArray.length() + " / " + mode + " / " + i + " / " + productCurrentArray.getJSONObject(i).getString("product_id"));

                if (mode == 0)
                {
                    productMArray.put(productCurrentArray.get(i));
                }
                else if (mode == 1)
                {
                    if (productCurrentArray.getJSONObject(i).getString("category_flag").equalsIgnoreCase("e"))
                    {
                        productMArray.put(productCurrentArray.get(i));
                    }
                }
                else if (mode == 2)
                {
                    if (productCurrentArray.getJSONObject(i).getString("category_flag").equalsIgnoreCase("c"))
                    {
                        productMArray.put(productCurrentArray.get(i));
                    }
                }
                else
                {
                    if (productCurrentArray.getJSONObject(i).getString("category_flag").equalsIgnoreCase("j"))
                    {
                        productMArray.put(productCurrentArray.get(i));
                    }
                }
            }

            S.Log("aaaaaaaaaaaaaa " + productMArray.length());

            // The grid rebuilds from the new productMArray; the old carousel is asked to rebind as
            // well.
            mLectureAdapter.notifyDataSetChanged();
            mOAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Assigned after the try block, so storeMode reflects the requested mode even when the
        // rebuild failed.
        storeMode = mode;
    }


    /**
     * Copies the objects into a list, sorts them in ascending numeric order of product_ordernum,
     * and returns a new JSONArray; the input array is left unchanged.
     */
    public static JSONArray sortJsonArray(JSONArray array)
    {
        //Jsonarray to ArrayList
        List<JSONObject> jsons = new ArrayList<JSONObject>();

        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                // An entry that is not a JSONObject is printed and skipped, so the result can be
                // shorter than the input.
                jsons.add(array.getJSONObject(i));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Collections.sort(jsons, new Comparator<JSONObject>()
        {
            @Override
            public int compare(JSONObject a, JSONObject b)
            {
                int val1;
                int val2;

                try
                {
                    // Compared as integers rather than strings, so "3" against "10" gives 3 - 10 =
                    // -7 and "3" sorts first.
                    val1 = Integer.parseInt(a.getString("product_ordernum"));
                    val2 = Integer.parseInt(b.getString("product_ordernum"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // If either object lacks a parseable number, the pair is treated as equal;
                    // Collections.sort is stable, so such pairs keep their relative input order.
                    return 0;
                }

                return val1 - val2;
            }
        });

        return new JSONArray(jsons);
    }
}
