/*
 * Holds one thumbnail job: the target view, the id (the view's index when the request was made),
 * the source path, the media category, the alternate path used for some remote protocols, and the
 * extension that selects PNG output. The loader compares the id with the view's current index to
 * skip jobs whose view has been rebound.
 */
package com.android.mixplorer.thumb;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.menu.MediaCategory;

public class ThumbRequest {
    int id;
    String path;
    FileItemView target;
    MediaCategory fileType;
    String altPath;
    String extension;

    public ThumbRequest(FileItemView view, String str, int i, MediaCategory category, String altPath, String ext){
        this.path = str;
        this.id = i;
        this.target = view;
        this.fileType = category;
        this.altPath = altPath;
        this.extension = ext;
    }
}
