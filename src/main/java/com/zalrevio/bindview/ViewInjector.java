/*
 * Wires an activity's views by reflection from the annotations on its own class. The layout is set
 * first, then each annotated field receives the view found by its id name, then each annotated
 * method becomes the click listener of every view it names. Fields must be filled after
 * setContentView, because findViewById searches the layout just set. Only members declared in the
 * activity's own class are scanned, not those of its superclasses.
 */
package com.zalrevio.bindview;

import android.app.Activity;
import android.content.res.Resources;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sets the @BindLayout layout, fills the @BindView fields and routes the @OnClick views' clicks.
 * Names are resolved through the app's resources at run time.
 */
public final class ViewInjector {
    private ViewInjector() {
    }

    public static void inject(Activity activity) {
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        Class<?> cls = activity.getClass();
        BindLayout layout = cls.getAnnotation(BindLayout.class);
        if (layout != null) {
            activity.setContentView(res.getIdentifier(layout.value(), "layout", pkg));
        }
        try {
            for (Field field : cls.getDeclaredFields()) {
                BindView bind = field.getAnnotation(BindView.class);
                if (bind != null) {
                    field.setAccessible(true);
                    field.set(activity, activity.findViewById(res.getIdentifier(bind.value(), "id", pkg)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Method method : cls.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick == null) {
                continue;
            }
            method.setAccessible(true);
            for (String name : onClick.value()) {
                // The method is called with the clicked view's name, so it must take one String
                // parameter; a failing call is rethrown unchecked from the click.
                activity.findViewById(res.getIdentifier(name, "id", pkg)).setOnClickListener(v -> {
                    try {
                        method.invoke(activity, name);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }
}
