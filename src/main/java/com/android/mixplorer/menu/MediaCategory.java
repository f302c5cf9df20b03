/*
 * Enumerates media categories, each pairing a drawable resource for its colour icon with a string
 * resource for its name; getters expose both ids and a static helper returns the subset shown for
 * browsing.
 */
package com.android.mixplorer.menu;

import com.android.mixplorer.R;

public enum MediaCategory {
    ALL(R.drawable.category_color_other, R.string.media_all),
    IMAGE(R.drawable.category_color_image, R.string.media_image),
    AUDIO(R.drawable.category_color_audio, R.string.media_audio),
    VIDEO(R.drawable.category_color_video, R.string.media_video),
    DOCUMENT(R.drawable.category_color_doc, R.string.media_document),
    ARCHIVE(R.drawable.category_color_archive, R.string.media_archive),
    APK(R.drawable.category_color_apk, R.string.media_apk),
    MISC(R.drawable.category_color_other, R.string.media_misc),
    PACKAGE(R.drawable.category_color_apk, R.string.media_package);

    private int iconRes;
    private int nameRes;

    private MediaCategory(int iconRes, int nameRes) {
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }

    /**
     * Returns a new array on each call, in this order, leaving out ALL and PACKAGE; APK and
     * PACKAGE share an icon, as do ALL and MISC.
     */
    public static MediaCategory[] getBrowsableCategories() {
        return new MediaCategory[]{IMAGE, AUDIO, VIDEO, DOCUMENT, ARCHIVE, APK, MISC};
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getNameRes() {
        return this.nameRes;
    }
}
