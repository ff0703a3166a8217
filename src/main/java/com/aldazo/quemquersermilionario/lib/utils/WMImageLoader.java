/*
 * Wraps the Universal Image Loader singleton. A static block configures it when the class loads,
 * and displayImage passes each request to it, configuring it again first if that setup did not
 * take.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.widget.ImageView;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class WMImageLoader {

    static {
        init();
    }

    /**
     * Every setup also empties the disk and memory caches, so images cached by an earlier run are
     * fetched again.
     */
    private static void init() {
        try {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(App.Companion.getContext())
                    .memoryCacheExtraOptions(480, 800) // maxImageWidthForMemoryCache, maxImageHeightForMemoryCache
                    .memoryCacheSize(10 * 1024 * 1024) // 10MiB
                    .diskCacheSize(100 * 1024 * 1024) // 100MiB
                    .threadPoolSize(10)
                    .build();
            ImageLoader.getInstance().init(config);
            ImageLoader.getInstance().clearDiskCache();
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void displayImage(String imageUri, ImageView imageView, DisplayImageOptions displayImageOptions) {
        WMImageLoader.displayImage(imageUri, imageView, displayImageOptions, null);
    }

    public static void displayImage(String imageUri, ImageView imageView, DisplayImageOptions displayImageOptions, ImageLoadingListener imageLoadingListener) {
        // A null URI, view or options returns without doing anything. Failures inside are printed
        // and not rethrown.
        if (imageUri == null || imageView == null || displayImageOptions == null) return;

        try {
            if (!ImageLoader.getInstance().isInited()) {
                init();
            }
            // The three-argument overload reaches this branch by passing null as the listener.
            if (imageLoadingListener == null) {
                ImageLoader.getInstance().displayImage(imageUri, imageView, displayImageOptions);
            } else {
                ImageLoader.getInstance().displayImage(imageUri, imageView, displayImageOptions, imageLoadingListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
