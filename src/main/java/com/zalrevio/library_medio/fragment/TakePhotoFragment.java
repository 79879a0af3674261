/*
 * Shows a captured photo and lets the user retake it or submit it. The JPEG bytes are handed over
 * through a static field that newInstance sets and onDestroyView clears. On submit, an RxJava
 * chain decodes the bytes on the IO scheduler and re-encodes them into a cache file. Back on the
 * main thread, it returns that file's path to the host activity as its result and finishes the
 * activity.
 */
package com.zalrevio.library_medio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_medio.R;
import com.otaliastudios.cameraview.CameraUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

/**
 *
 *  sImageData = null清理引用
 */

public class TakePhotoFragment extends Fragment {

    private ImageView imageView;
    private TextView reTake;
    private TextView submit;
    private ProgressBar progressBar;

    private Activity activity;

    /**
     * Shared by every instance rather than kept per fragment. A later newInstance call replaces
     * the bytes that any live instance would load or submit.
     */
    private static byte[] sImageData;

    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * The bytes go into the static field, not into the fragment's arguments bundle, so the
     * fragment itself carries no copy of them.
     */
    public static TakePhotoFragment newInstance(byte[] data) {
        TakePhotoFragment fragment = new TakePhotoFragment();
        sImageData = data;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_take_photo, container, false);
        imageView = root.findViewById(R.id.image_view);
        reTake = root.findViewById(R.id.re_take);
        submit = root.findViewById(R.id.submit);
        progressBar = root.findViewById(R.id.progress_bar);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Disposing cancels an in-flight submit, so its callbacks do not touch views after they
        // are destroyed.
        if (disposable != null) {
            disposable.dispose();
        }
        // Drops the static reference so the image bytes can be collected once the view is gone.
        sImageData = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for the click handlers, which need the host to go back, finish, or give the cache
        // directory.
        activity = getActivity();

        // Glide decodes the raw byte array directly, so no temporary file is written just for the
        // preview.
        Glide.with(this).load(sImageData).into(imageView);

        reTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake simply goes back, leaving the host's back handling to return to the
                // camera.
                activity.onBackPressed();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // just() reads sImageData when the button is clicked, not when the chain later
                // runs on the IO thread.
                Observable.just(sImageData)
                        .map(new Function<byte[], File>() {
                            @Override
                            public File apply(byte[] data) throws Exception {
                                // Every submit writes the same fixed file name in the cache
                                // directory, so each submit replaces the previous result.
                                File file = new File(activity.getCacheDir(), "test.jpg");
                                // The previous file is removed first, so the stream below starts
                                // from a fresh file.
                                IOUtils.delFileOrFolder(file);
                                // The decode reads the mapped argument, the bytes taken when
                                // submit was pressed.
                                Bitmap bitmap = CameraUtils.decodeBitmap(data, -1, -1, new BitmapFactory.Options());
                                FileOutputStream fos = new FileOutputStream(file);
                                // Re-encodes at quality 100, the highest JPEG quality setting.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                IOUtils.closeQuietly(fos);
                                // Frees the bitmap's pixel memory once the file has been written,
                                // because only the file is passed on.
                                bitmap.recycle();
                                return file;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<File>() {

                            @Override
                            public void onSubscribe(Disposable d) {
                                // Tracked in the composite so onDestroyView can cancel it. Both
                                // buttons are disabled until the work ends, so the user cannot
                                // start a second submit or leave mid-write.
                                disposable.add(d);
                                progressBar.setVisibility(View.VISIBLE);
                                reTake.setEnabled(false);
                                submit.setEnabled(false);
                            }

                            @Override
                            public void onNext(File file) {
                                Intent intent = new Intent();
                                // The caller reads the absolute cache path from the "take_result"
                                // extra.
                                intent.putExtra("take_result", file.getPath());
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e);
                                // On failure the error is logged and the controls come back, so
                                // the user can retry or retake.
                                progressBar.setVisibility(View.GONE);
                                reTake.setEnabled(true);
                                submit.setEnabled(true);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        });
    }
}
