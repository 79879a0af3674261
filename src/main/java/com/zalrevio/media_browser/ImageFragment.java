/*
 * Shows one image page of the media browser and saves that image on request. init passes the
 * source to setImageSource, which loads it through Glide with fit-center and watermark
 * transformations and shows the progress bar until the request ends. The host can call
 * setImageSource again, after changing tag, to reload a new path. onSave downloads or copies the
 * image on the io scheduler and reports the outcome through MediaEvent on the main thread. It
 * brackets that work with onSaveBegin and onSaveEnd on the listener, so the host can show save
 * progress for this index, and onDestroyView disposes the pipeline.
 */
package com.zalrevio.media_browser;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.media_browser.base.BaseFragment;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.event.MediaEvent;
import com.zalrevio.media_browser.util.FileHelper;
import com.zalrevio.media_browser.util.MediaHelper;
import com.zalrevio.media_browser.util.WaterMarkTransformation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

import okhttp3.Response;

public class ImageFragment extends BaseFragment {
    private ImageViewTouch imageView;
    private ProgressBar progressBar;
    /**
     * Part of the Glide signature, so giving it a new value (the host uses the current time) makes
     * a reload of an unchanged path miss Glide's cache. While it is null, the signature string
     * contains "null".
     */
    public Long tag;
    /**
     * Holds the running save pipeline so onDestroyView can dispose it; each onSave call overwrites
     * it with the newest subscription.
     */
    private Disposable disposable;

    /**
     * The callback argument is not used here; only source, config and index go into the arguments
     * bundle.
     */
    public static ImageFragment newInstance(MediaBrowserSource source, MediaBrowserConfig config,
                                            int index, MediaBrowserFragment callback) {
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(toBundle(source, config,index));
        return fragment;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_image;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void bindView(View view) {
        progressBar = view.findViewById(R.id.progress_bar);
        imageView = view.findViewById(R.id.image_view);
        // A confirmed single tap is forwarded to the host, which toggles its bars; the null check
        // covers a fragment with no listener.
        imageView.setSingleTapListener(new
                ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        if (mListener != null)
                            mListener.onImageSingleTapConfirmed();
                    }
                });

        // The long-press save dialog is wired only when the config allows it; returning true
        // consumes the press so no other long-click handling follows.
        if (browserConfig.isCanLongPressWithSave()) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showBottomDialog();
                    return true;
                }
            });
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops a pending save from calling the listener or showing a toast after this
        // page's view is gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    protected void init() {
        setImageSource(browserSource.getImageSource());
    }

    public void setImageSource(final String imageSource) {
        progressBar.setVisibility(View.VISIBLE);
        if (getActivity() == null) return;
        // The signature mixes the path, this fragment's hashCode and tag, so two pages showing the
        // same URL keep separate cache entries.
        Glide.with(getActivity())
                .load(imageSource)
                .signature(new StringSignature(imageSource + hashCode() + tag))
                .transform(new BitmapTransformation[]{new FitCenter(getContext()), new WaterMarkTransformation(getContext(), browserConfig.getShadow())})
                .listener(new RequestListener<Object, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false from both callbacks lets Glide go on to show the error
                        // drawable or the loaded image itself.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                })
                .error(R.drawable.icon_browser_image_error)
                .crossFade()
                .into(imageView);
    }

    @Override
    public void onSave() {
        // With no listener nothing is saved, because the save flow depends on onSaveBegin and
        // onSaveEnd to drive the host's progress display.
        if (mListener != null) {
            final String imageCacheDir = FileHelper.imageCacheDir(getContext(), browserConfig.getImageCacheDir());
            disposable = Observable.just(browserSource)
                    .map(new Function<MediaBrowserSource, File>() {
                        @Override
                        public File apply(MediaBrowserSource browserSource) throws Exception {
                            // Reads the field rather than the lambda argument; both refer to the
                            // same object, since just() emits browserSource.
                            String path = ImageFragment.this.browserSource.getImageSource();
                            File result = null;
                            // The "http" prefix matches https URLs as well.
                            if (path.startsWith("http")) {
                                try {
                                    String filename = path.substring(path.lastIndexOf("/") + 1);
                                    if (!filename.contains(".")) {
                                        filename += ".jpg";
                                    }
                                    result = new File(imageCacheDir, filename);
                                    // A blocking call, which is acceptable here only because the
                                    // map runs on Schedulers.io().
                                    Response response = OkGo.get(path).execute();
                                    String contentLength = response.header("Content-Length");
                                    // Reuses an earlier download when the Content-Length header
                                    // equals the cached file's size, e.g. header "20480" and a
                                    // 20480-byte file. The response is then closed unread. A
                                    // missing header never matches, so the image is downloaded
                                    // again. This early return skips syncToAlbum.
                                    if (result.exists() && result.isFile() && TextUtils.equals(contentLength, "" + result.length())) {
                                        response.close();
                                        return result;
                                    }
                                    // FileConvert writes the response body into the cache
                                    // directory under the chosen file name.
                                    result = new FileConvert(imageCacheDir, filename).convertResponse(response);
                                } catch (Throwable e) {
                                    // On any download failure, result is null, so the map fails
                                    // and the error consumer treats the save as failed; an
                                    // earlier file of the same name is never taken for it.
                                    MediaEvent.post(2, CallbackWrapper.DEF_ERROR_CODE);
                                    Log.e("ImageFragment", String.valueOf(e.getMessage()));
                                    result = null;
                                }
                            } else {
                                // A local file is copied into the cache directory under its own
                                // name. A missing file is returned unchanged, so the success
                                // consumer's exists check fails and posts code 2.
                                File file = new File(path);
                                if (file.exists()) {
                                    result = new File(imageCacheDir, file.getName());
                                    FileHelper.copy(file, result);
                                } else {
                                    result = file;
                                }
                            }
                            MediaHelper.syncToAlbum(getActivity(), result);
                            return result;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            // Success requires an existing regular file. In that case a short
                            // toast is shown and code 5 is posted with the file's absolute path.
                            if (file != null && file.exists() && file.isFile()) {
                                Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                                MediaEvent.post(5, file.getAbsolutePath());
                            } else {
                                MediaEvent.post(2, CallbackWrapper.DEF_ERROR_CODE);
                            }
                            // Both consumers end by calling onSaveEnd, so the host clears the
                            // progress spinner for this index whether the save succeeded or
                            // failed.
                            mListener.onSaveEnd(index);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Any exception from the map, including a download failure, lands here
                            // and is reported as code 2.
                            MediaEvent.post(2, CallbackWrapper.DEF_ERROR_CODE);
                            mListener.onSaveEnd(index);
                        }
                    });
            // Runs after subscribe returns but before either consumer. The result is delivered on
            // the main thread, which is still busy running this method, so onSaveBegin always
            // precedes onSaveEnd.
            mListener.onSaveBegin(index);
        }
    }


}
