/*
 * Hosts the media browser: a pager of image and video pages built from the static mBrowserSources
 * list, a top bar with page number, close and save controls, and an optional bottom bar with two
 * configurable text buttons. Pages call back through OnFragmentInteractionListener for taps, video
 * controller changes and save progress. Outward signals go out as numbered MediaEvent codes on
 * EventBus, and the fragment subscribes to EventBus to take code 9 requests that replace an image
 * page's path. mBrowserSources must be filled before newInstance, because toBundle clamps the
 * index against it; onDestroy clears it.
 */
package com.zalrevio.media_browser;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.base.PreviewViewPager;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.bean.TextPropertyConfig;
import com.zalrevio.media_browser.event.MediaEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MediaBrowserFragment extends Fragment implements
        BaseFragment.OnFragmentInteractionListener {

    private PreviewViewPager viewPager;
    private FrameLayout topBar;
    private ImageView closeBtn;
    private TextView pageNumber;
    private TextView saveBtn;
    private ProgressBar saveProgress;
    /**
     * One page per source, index-aligned with mBrowserSources; rebuilt each time initView runs.
     */
    private List<BaseFragment> browserFragments = new ArrayList<>();
    private FragmentStatePagerAdapter browserAdapter;
    /**
     * True for an index while its save is running, with one entry per source. It survives
     * recreation through the saved-state bundle.
     */
    private boolean[] saveState;
    private static final String EXTRA_CURRENT_INDEX = "extra_current_index";
    private static final String EXTRA_BROWSER_CONFIG = "extra_browser_config";
    private static final String EXTRA_SAVE_STATE = "extra_save_state";
    /**
     * Shared input list, set by callers before newInstance and reset to null in onDestroy.
     */
    public static ArrayList<MediaBrowserSource> mBrowserSources;

    private int currentIndex;
    private MediaBrowserConfig browserConfig;
    private boolean isShowBar = true;
    /**
     * Generated once, when the class loads; View.generateViewId needs API 17, which matches the
     * class's RequiresApi level.
     */
    public static final int mFragmentId = View.generateViewId();

    private LinearLayout bottomBar;
    private TextView bottomLeft;
    private TextView bottomRight;


    public static MediaBrowserFragment newInstance(int currentIndex, MediaBrowserConfig config) {
        MediaBrowserFragment fragment = new MediaBrowserFragment();
        fragment.setArguments(toBundle(currentIndex, config));
        return fragment;
    }

    /**
     * Clamps the index into the source range, e.g. with 5 sources, 7 becomes 4 and -2 becomes 0.
     * An empty list yields -1, and mBrowserSources must be non-null here.
     */
    protected static Bundle toBundle(int currentIndex, MediaBrowserConfig config) {
        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex >= mBrowserSources.size())
            currentIndex = mBrowserSources.size() - 1;
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CURRENT_INDEX, currentIndex);
        bundle.putParcelable(EXTRA_BROWSER_CONFIG, config);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_media_browser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter reads browserFragments live, so refilling the list followed by
        // notifyDataSetChanged is enough to change the pages.
        browserAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return browserFragments.get(position);
            }

            @Override
            public int getCount() {
                return browserFragments.size();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // 返回 POSITION_NONE，notifyDataSetChanged 时所有页面都会重新创建
                return POSITION_NONE;
            }
        };
        // Registration is paired with the unregister in onDestroyView, and code 1 is posted each
        // time the view is created.
        EventBus.getDefault().register(this);
        MediaEvent.post(1);

        // The first creation reads the arguments. A recreation restores index, config and save
        // flags from saved state instead, so saves that were running still show progress.
        if (savedInstanceState == null) {
            currentIndex = getArguments().getInt(EXTRA_CURRENT_INDEX, 0);
            browserConfig = getArguments().getParcelable(EXTRA_BROWSER_CONFIG);
            if (mBrowserSources != null) {
                saveState = new boolean[mBrowserSources.size()];
            }
        } else {
            currentIndex = savedInstanceState.getInt(EXTRA_CURRENT_INDEX, 0);
            browserConfig = savedInstanceState.getParcelable(EXTRA_BROWSER_CONFIG);
            saveState = savedInstanceState.getBooleanArray(EXTRA_SAVE_STATE);
        }

        initView(view);
        addListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt(EXTRA_CURRENT_INDEX, currentIndex);
        outState.putParcelable(EXTRA_BROWSER_CONFIG, browserConfig);
        outState.putBooleanArray(EXTRA_SAVE_STATE, saveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by onViewCreated when the view comes back.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, updatePageSelected returns early, and a new browser must supply a fresh
        // list.
        mBrowserSources = null;
    }

    private void initView(View view) {
        viewPager = view.findViewById(R.id.view_pager);
        topBar = view.findViewById(R.id.top_bar);
        closeBtn = view.findViewById(R.id.close_btn);
        pageNumber = view.findViewById(R.id.page_number);
        saveBtn = view.findViewById(R.id.save_btn);
        saveProgress = view.findViewById(R.id.save_progress);
        bottomBar = view.findViewById(R.id.bottom_bar);
        bottomLeft = view.findViewById(R.id.tv_bottom_left);
        bottomRight = view.findViewById(R.id.tv_bottom_right);
        viewPager.setAdapter(browserAdapter);
        // With no sources, the pager keeps an empty adapter and no bars are configured.
        if (null == mBrowserSources || mBrowserSources.isEmpty()) return;
        // A view created again (back from the back stack) builds its pages anew.
        browserFragments.clear();
        for (int i = 0; i < mBrowserSources.size(); i++) {
            MediaBrowserSource mediaBrowserSource = mBrowserSources.get(i);
            // Video sources become VideoFragment pages; every other source becomes an
            // ImageFragment that also gets the config.
            if (mediaBrowserSource.isVideo()) {
                browserFragments.add(VideoFragment.newInstance(mediaBrowserSource, i, this));
            } else {
                browserFragments.add(ImageFragment.newInstance(mediaBrowserSource, browserConfig, i, this));
            }
        }
        browserAdapter.notifyDataSetChanged();

        if (this.browserConfig.isShowBottomBar()) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // Clamped again against the actual page count before the pager is positioned.
        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex >= browserAdapter.getCount()) currentIndex = browserAdapter.getCount() - 1;
        viewPager.setCurrentItem(currentIndex, false);

        // Called directly because the page-change listener is only added afterwards, in
        // addListener, so this first selection would otherwise never refresh the bars.
        updatePageSelected(currentIndex);

        if (browserConfig != null && browserConfig.getLeftBtn() != null) {
            TextPropertyConfig left = browserConfig.getLeftBtn();
            bottomLeft.setText(left.getText());
            try {
                // Accepts colors written as "0xFF0000" by turning the prefix into "#". A null or
                // unparseable color falls back to white.
                bottomLeft.setTextColor(Color.parseColor(left.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                bottomLeft.setTextColor(Color.WHITE);
            }
            bottomLeft.setTextSize(left.getSize());
        }

        if (browserConfig != null && browserConfig.getRightBtn() != null) {
            TextPropertyConfig right = browserConfig.getRightBtn();
            bottomRight.setText(right.getText());
            try {
                bottomRight.setTextColor(Color.parseColor(right.getColor().replace("0x", "#")));
            } catch (Exception e) {
                e.printStackTrace();
                bottomRight.setTextColor(Color.WHITE);
            }
            bottomRight.setTextSize(right.getSize());
        }

    }

    private void addListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                MediaEvent.post(8, position);
                updatePageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaEvent.post(4);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is delegated to the page currently shown; each page type decides what
                // onSave does.
                browserFragments.get(viewPager.getCurrentItem()).onSave();
            }
        });

        bottomLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaEvent.post(12);
            }
        });

        bottomRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaEvent.post(13);
            }
        });

    }

    /**
     * Expects a JSON array of [path, index]. Every rejected input is reported as code 11 with
     * error PARAMS_ERROR_CODE, and success is reported as code 10.
     */
    public void setNewPathPhoto(Object obj) {
        JSONArray array = ((JSONArray) obj);
        try {
            String path = array.getString(0);
            int index = array.getInt(1);
            // The index is checked against the page list before the path, so an out-of-range index
            // is reported even when a path is present.
            if (index < 0 || index >= browserFragments.size()) {
                MediaEvent.post(11, MediaEvent.errorJSON(CallbackWrapper.PARAMS_ERROR_CODE, "入参错误"));
                return;
            }
            if (null == path) {
                MediaEvent.post(11, MediaEvent.errorJSON(CallbackWrapper.PARAMS_ERROR_CODE, "入参错误"));
                return;
            }
            if (!(browserFragments.get(index) instanceof ImageFragment)) {
                MediaEvent.post(11, MediaEvent.errorJSON(CallbackWrapper.PARAMS_ERROR_CODE, "替换位置入参错误，android目前只支持图片替换"));
                return;
            }
            ImageFragment item = (ImageFragment) browserFragments.get(index);
            // The shared source is updated first, so pages rebuilt later by initView also use the
            // new path.
            MediaBrowserSource browserSource = mBrowserSources.get(index);
            browserSource.setImageSource(path);
            // A live page gets the new path plus a fresh tag, which changes its Glide signature
            // and forces a reload even when the path string is unchanged.
            if (null != item.browserSource) {
                item.browserSource.setImageSource(path);
                item.tag = System.currentTimeMillis();
                item.setImageSource(path);
            } else {
                ImageFragment.newInstance(browserSource, browserConfig, index, this);
            }
            MediaEvent.post(10);
        } catch (JSONException e) {
            e.printStackTrace();
            MediaEvent.post(11, MediaEvent.errorJSON(CallbackWrapper.PARAMS_ERROR_CODE, "入参错误"));
        }


    }

    @Override
    public void onImageSingleTapConfirmed() {
        // A tap toggles both bars together; the bottom bar comes back only if the config enables
        // it.
        isShowBar = !isShowBar;
        if (isShowBar) {
            topBar.setVisibility(View.VISIBLE);
            if (browserConfig.isShowBottomBar()) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoControllerChange() {
        // The video controller toggles only the top bar, sharing the same isShowBar flag as image
        // taps.
        isShowBar = !isShowBar;
        topBar.setVisibility(isShowBar ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void onSaveBegin(int index) {
        // Only the visible page is refreshed now; other pages pick up their flag when they are
        // selected.
        saveState[index] = true;
        if (index == viewPager.getCurrentItem()) {
            updatePageSelected(index);
        }
    }

    @Override
    public synchronized void onSaveEnd(int index) {
        saveState[index] = false;
        if (index == viewPager.getCurrentItem()) {
            updatePageSelected(index);
        }
    }

    private void updatePageSelected(int position) {
        if (mBrowserSources == null) return;
        // Shows a one-based counter, e.g. position 0 of 3 sources reads "1/3".
        pageNumber.setText((position + 1) + "/" + mBrowserSources.size());
        MediaBrowserSource mediaBrowserSource = mBrowserSources.get(position);
        // The bottom bar shows only for image pages while the bars are visible. An empty
        // description leaves whatever text bottomRight already had.
        if (browserConfig.isShowBottomBar() && isShowBar && !mediaBrowserSource.isVideo()) {
            bottomBar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mediaBrowserSource.getImageDesc())) {
                bottomRight.setText(mediaBrowserSource.getImageDesc());
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // While saving, the button turns INVISIBLE rather than GONE, so it keeps its layout space
        // and the spinner sits in its place.
        if (saveState[position]) {
            saveBtn.setVisibility(View.INVISIBLE);
            saveProgress.setVisibility(View.VISIBLE);
        } else {
            saveBtn.setVisibility(View.VISIBLE);
            saveProgress.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        // Only code 9 is handled, and it runs on the main thread because setNewPathPhoto touches
        // views.
        if (event.code == 9) {
            setNewPathPhoto(event.obj);
        }
    }
}
