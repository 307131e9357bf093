/*
 * Stand-in for MXImagePicker's com.mx.imgpicker.MXImagePicker (not served): set-up, the app's image loader, and a
 * scan of the device's images (MediaStore) that the picker lists.
 */
package com.mx.imgpicker;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public final class MXImagePicker {
    /** Loads one picker item into an image view. */
    public interface ImageLoader {
        void load(MXItem item, ImageView imageView);
    }

    private static boolean debug;
    private static Application application;
    private static ImageLoader imageLoader;
    private static final List<MXItem> SCANNED = new ArrayList<>();

    private MXImagePicker() {
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void init(Application app) {
        application = app;
    }

    public static void registerImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    /** Reads the images MediaStore knows, newest first, so the picker opens with them at hand. */
    public static void preScan(Context context) {
        List<MXItem> items = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext()) items.add(new MXItem(c.getString(0)));
        } catch (RuntimeException e) {
            if (debug) android.util.Log.w("MXImagePicker", "scan failed", e);
        }
        synchronized (SCANNED) {
            SCANNED.clear();
            SCANNED.addAll(items);
        }
    }
}
