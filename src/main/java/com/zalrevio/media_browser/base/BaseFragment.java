/*
 * Base for one media browser page. Its arguments carry a source, a config and a page index;
 * onCreateView unpacks them, inflates the subclass's layout, then calls bindView and init. A
 * parent fragment that implements the listener receives tap, controller and save begin/end
 * notices. The listener is null before attach and after detach, so subclasses check it before use.
 */
package com.zalrevio.media_browser.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;

/**
 * One page of the media browser. Its listener is the parent MediaBrowserFragment.
 */
public abstract class BaseFragment extends Fragment {
    private static final String EXTRA_SOURCE = "extra_source";
    private static final String EXTRA_CONFIG = "extra_config";
    private static final String EXTRA_INDEX = "extra_index";

    public MediaBrowserSource browserSource;
    protected MediaBrowserConfig browserConfig;
    protected int index;
    protected OnFragmentInteractionListener mListener;

    /**
     * The config may be null; a null parcelable is written and read back as null.
     */
    public static Bundle toBundle(MediaBrowserSource source, MediaBrowserConfig config, int index) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SOURCE, source);
        bundle.putParcelable(EXTRA_CONFIG, config);
        bundle.putInt(EXTRA_INDEX, index);
        return bundle;
    }

    protected abstract int layoutId();

    protected abstract void bindView(View view);

    protected abstract void init();

    /** Saves this page's media into the image cache dir and the album. */
    public abstract void onSave();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a parent fragment can be the listener. Hosted directly by an activity, mListener
        // stays null, and VideoFragment's onSave then returns at once.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must have been set with toBundle; without them getArguments returns null and
        // this line fails.
        browserSource = args.getParcelable(EXTRA_SOURCE);
        browserConfig = args.getParcelable(EXTRA_CONFIG);
        index = args.getInt(EXTRA_INDEX);
        View view = inflater.inflate(layoutId(), container, false);
        // bindView runs before init so that init can use the views found there.
        bindView(view);
        init();
        return view;
    }

    /** The long-press menu: save the page's media. */
    protected void showBottomDialog() {
        // A single menu item; choosing it calls the subclass's onSave.
        new AlertDialog.Builder(getActivity())
                .setItems(new String[]{"保存图片"}, (dialog, which) -> onSave())
                .show();
    }

    public interface OnFragmentInteractionListener {
        void onImageSingleTapConfirmed();

        void onVideoControllerChange();

        void onSaveBegin(int index);

        void onSaveEnd(int index);
    }
}
