/*
 * Stand-in for the maker's common library (component_common): shows image files scaled to a size.
 */
package com.allezo.component_common.img;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

public interface ImageDisplay {
    void display(File imgPath, int width, int height, ImageView view);

    Drawable load(File imgPath, int width, int height);

    /** Decodes ahead, so that a later display or load is quick. */
    void prepare(File imgPath, int width, int height);
}
