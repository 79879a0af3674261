/*
 * Shows a full-screen signature pad, saves the signature as a PNG to the path given to start, and
 * reports progress through SignEvent. Creation posts SignEvent 1. submit writes the file on an IO
 * thread, then posts 2 with the path on success or 3 with the error message on failure. Every back
 * press, including the one made after a successful save, posts 4 before the activity closes.
 */
package com.zalrevio.plugin.signpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.utils.UIToast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

@BindLayout("activity_sign_pad")
public class SignPadActivity extends Activity {

    /**
     * Intent extra key for the file path the signature is written to.
     */
    private final static String SAVE_PATH = "save_path";

    @BindView("sign_pad")
    SignPadView signPad;

    @BindView("progress_bar")
    ProgressBar progressBar;

    @BindView("submit")
    TextView submit;

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, SignPadActivity.class);
        intent.putExtra(SAVE_PATH, path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display's real metrics overwrite the resources' density values before
        // ViewInjector.inject runs, so anything built from resources after this sees the display's
        // density.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        getResources().getDisplayMetrics().density = dm.density;
        getResources().getDisplayMetrics().scaledDensity = dm.scaledDensity;
        getResources().getDisplayMetrics().densityDpi = dm.densityDpi;

        if (getWindow() != null) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        SignEvent.post(1);

        ViewInjector.inject(this);
    }

    /**
     * The strings match the view ids listed in the annotation; an id not handled here does
     * nothing.
     */
    @OnClick({"back", "submit", "undo", "clear"})
    public void onClick(String viewId) {
        switch (viewId) {
            case "back":
                onBackPressed();
                break;
            case "submit":
                submit();
                break;
            case "undo":
                signPad.undo();
                break;
            case "clear":
                signPad.clear();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        SignEvent.post(4);
        super.onBackPressed();
    }

    private void submit() {
        // isEmpty stays true until at least one stroke with movement has been finished, so taps
        // alone do not count.
        if (signPad.isEmpty()) {
            UIToast.show(this, "请签名");
            return;
        }
        // The path extra is read at submit time. The file work in map runs on an IO thread, and
        // the results come back on the main thread.
        Observable.just(getIntent().getStringExtra(SAVE_PATH))
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String path) throws Exception {
                        File file = new File(path);
                        // Creates the parent folder first so that the output stream can open a
                        // file in a new directory.
                        IOUtils.createFolder(file.getParentFile());
                        Bitmap bitmap = signPad.getBitmap();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // PNG is lossless, so the quality of 100 has no effect.
                            // Try-with-resources closes the stream even if compress throws.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        return file;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Hiding submit while saving keeps a second tap from starting another
                        // write.
                        progressBar.setVisibility(View.VISIBLE);
                        submit.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(File file) {
                        if (file != null) {
                            SignEvent.post(2, file.getPath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the button comes back so the user can try again.
                        progressBar.setVisibility(View.GONE);
                        submit.setVisibility(View.VISIBLE);
                        SignEvent.post(3, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Closes the screen through onBackPressed, which posts SignEvent 4 after
                        // the 2 from onNext.
                        onBackPressed();
                    }
                });

    }

}
