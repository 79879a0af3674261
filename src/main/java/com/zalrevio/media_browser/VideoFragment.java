/*
 * Plays one page's video from its source path or URL in a VideoView with a media controller, and
 * tells the parent whenever a touch on it ends. Saving runs off the main thread: the video is
 * downloaded or copied into the image cache folder and added to the gallery. The outcome is posted
 * as a MediaEvent, and the parent is told when the save begins and ends.
 */
package com.zalrevio.media_browser;

import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.event.MediaEvent;
import com.zalrevio.media_browser.util.FileHelper;
import com.zalrevio.media_browser.util.MediaHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * One pager page that plays a video with the platform's controls, and can save the video as the
 * image page saves images.
 */
public class VideoFragment extends BaseFragment {
    private VideoView videoView;
    private Disposable disposable;

    public static VideoFragment newInstance(MediaBrowserSource source, int index, MediaBrowserFragment callback) {
        VideoFragment fragment = new VideoFragment();
        // No config is bundled, so browserConfig is null on video pages.
        fragment.setArguments(toBundle(source, null, index));
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_video;
    }

    @Override
    protected void bindView(View view) {
        videoView = view.findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(getContext()));
        // Returning false leaves the touch to the VideoView so its controller still responds; the
        // parent hears only the finger lifting.
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
                mListener.onVideoControllerChange();
            }
            return false;
        });
    }

    @Override
    protected void init() {
        videoView.setVideoPath(browserSource.getImageSource());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback and cancels a running save so its result no longer reaches a page whose
        // view is gone.
        videoView.stopPlayback();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onSave() {
        if (mListener == null) {
            return;
        }
        // Resolved on the main thread before the background work starts; a null dir means the
        // default images folder in the cache.
        final String cacheDir = FileHelper.imageCacheDir(getContext(), null);
        disposable = Observable.fromCallable(() -> {
            String path = browserSource.getImageSource();
            File source = new File(path);
            String name = path.substring(path.lastIndexOf("/") + 1);
            // A name with no dot gets .mp4: a source ending in /v/123 saves as 123.mp4, while
            // clip.mov keeps its name.
            File result = new File(cacheDir, name.contains(".") ? name : name + ".mp4");
            // A source starting with http is fetched synchronously with OkGo on the io thread, and
            // FileConvert writes it under the same name. Anything else is treated as a local path
            // and copied over any existing file.
            if (path.startsWith("http")) {
                result = new FileConvert(cacheDir, result.getName()).convertResponse(OkGo.get(path).execute());
            } else {
                FileHelper.copy(source, result);
            }
            MediaHelper.syncToAlbum(getActivity(), result);
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    // Success shows a toast and posts event 5 with the saved path. Failure posts
                    // event 2 with the default error code. Both end the save for this page index.
                    Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                    MediaEvent.post(5, file.getAbsolutePath());
                    mListener.onSaveEnd(index);
                }, e -> {
                    MediaEvent.post(2, CallbackWrapper.DEF_ERROR_CODE);
                    mListener.onSaveEnd(index);
                });
        // Called after subscribing. Results are delivered through the main thread's queue, so when
        // onSave runs on the main thread, onSaveEnd still follows onSaveBegin.
        mListener.onSaveBegin(index);
    }
}
