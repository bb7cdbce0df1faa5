/*
 * Stand-in for the maker's common library (component_common): ImageDisplay with BitmapFactory,
 * decoding at the smallest power-of-two step that still covers the asked size, and a few decoded
 * images kept in memory.
 */
package com.allezo.component_common.img;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

public class ImageDisplayImp implements ImageDisplay {
    private final LruCache<String, Bitmap> decoded = new LruCache<>(8);

    @Override
    public void display(File imgPath, int width, int height, ImageView view) {
        view.setImageBitmap(decode(imgPath, width, height));
    }

    @Override
    public Drawable load(File imgPath, int width, int height) {
        Bitmap bitmap = decode(imgPath, width, height);
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    @Override
    public void prepare(File imgPath, int width, int height) {
        decode(imgPath, width, height);
    }

    private Bitmap decode(File file, int width, int height) {
        String key = file.getAbsolutePath() + "@" + width + "x" + height + "@" + file.lastModified();
        Bitmap bitmap = decoded.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null) {
            decoded.put(key, bitmap);
        }
        return bitmap;
    }
}
