/*
 * An entry of a dialog list with an icon, title, subtitle, optional extras and flags, sorted by an
 * integer key. When extras[0] is a ResolveInfo, a missing icon, title or subtitle is loaded
 * through PackageUtils on first request and kept in its field. A lazy item instead loads its icon
 * as a drawable resource whose id is the sort key.
 */
package com.android.mixplorer.dialogs;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;

public class ListItem implements Comparable {
    public boolean enabled = true;
    public boolean selected;
    private Drawable icon;
    private CharSequence title;
    private CharSequence subtitle;
    /**
     * Holds the icon given to the constructor or one loaded on demand; getResolvedIcon fills it
     * only while it is null.
     */
    private Drawable resolvedIcon;
    /**
     * Optional values read by index; the lazy getters read extras[0] whenever the array is
     * non-null and their field is null, so a given array must not be empty.
     */
    private final Object[] extras;
    private int sortKey;
    private int flags = 0;
    private boolean visible = true;
    private boolean lazyIcon = false;

    public ListItem(int sortKey, Drawable icon, CharSequence title) {
        // The subtitle defaults to an empty string, so getSubtitle never loads one for items built
        // this way.
        this(sortKey, icon, title, "");
    }

    public ListItem(int sortKey, Drawable icon, CharSequence title, CharSequence subtitle) {
        this(sortKey, icon, title, subtitle, null);
    }

    public ListItem(int sortKey, Drawable icon, CharSequence title, CharSequence subtitle,
            Object[] extras) {
        this(sortKey, icon, title, subtitle, extras, 0);
    }

    public ListItem(int sortKey, Drawable icon, CharSequence title, CharSequence subtitle,
            Object[] extras, int flags) {
        this(sortKey, icon, title, subtitle, extras, flags, false);
    }

    public ListItem(int sortKey, Drawable icon, CharSequence title, CharSequence subtitle, Object[] extras,
            int flags, boolean lazyIcon) {
        this.sortKey = sortKey;
        this.resolvedIcon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.extras = extras;
        this.flags = flags;
        this.lazyIcon = lazyIcon;
    }

    public ListItem(int sortKey, Drawable icon, CharSequence title, Object[] extras, int flags) {
        this(sortKey, icon, title, "", extras, flags);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setResolvedIcon(Drawable drawable) {
        resolvedIcon = drawable;
    }

    public void setTitle(CharSequence s) {
        this.title = s;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns null when no extras were given; otherwise index must lie within the array.
     */
    public Object getExtra(int index) {
        return extras != null ? extras[index] : null;
    }

    public boolean isVisible() {
        return visible;
    }

    public final int getFlags() {
        return flags;
    }

    @Override
    public final int compareTo(Object another) {
        // Sorts ascending by sort key: keys 3 and 5 give -2, so 3 comes first.
        return sortKey - ((ListItem) another).sortKey;
    }

    public final int getSortKey() {
        return sortKey;
    }

    public Drawable getResolvedIcon() {

        // Lazy items use the sort key as a drawable resource id
        if (resolvedIcon == null && lazyIcon) {
            // A null result is not kept as final, so later calls load again.
            resolvedIcon = ThemeManager.loadDrawable(sortKey, false);
        } else if (resolvedIcon == null && extras != null && extras[0] instanceof ResolveInfo) {
            resolvedIcon = PackageUtils.loadResolveIcon((ResolveInfo) extras[0]);
            if (resolvedIcon == null) {
                // Apps without a loadable icon fall back to the generic apk file icon.
                resolvedIcon = FileIcons.getInstance().getIcon("apk");
            }
        }

        return resolvedIcon;
    }

    public final CharSequence getTitle() {
        // A missing label becomes the localized unknown string, which is then kept in title.
        if (title == null && extras != null && extras[0] instanceof ResolveInfo) {
            title = PackageUtils.loadResolveLabel((ResolveInfo) extras[0]);
            if (title == null) {
                title = StringResources.getPlainString(R.string.unknown);
            }
        }
        return title;
    }

    public final CharSequence getSubtitle() {
        if (subtitle == null && extras != null && extras[0] instanceof ResolveInfo) {
            ResolveInfo resolveInfo = (ResolveInfo) extras[0];
            // Without activityInfo the subtitle becomes an empty string.
            if (resolveInfo.activityInfo != null) {
                subtitle = PackageUtils.loadAppLabel(resolveInfo.activityInfo.applicationInfo);
            }
            if (subtitle == null) {
               subtitle = "";
            }
        }
        return subtitle;
    }

    @Override
    public int hashCode() {
        // The hash follows toString, so it changes whenever the title or sort key changes.
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        // Builds sortKey-title, so key 5 with title Open gives 5-Open; getTitle may load the title
        // here.
        return getSortKey() + "-" + getTitle();
    }
}
