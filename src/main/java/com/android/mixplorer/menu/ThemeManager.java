/*
 * Resolves the app's look (colors, tints, drawables, fonts, animations and on/off flags) from
 * three sources: an installed skin package, the user's saved custom skin list, and the app's own
 * resources. setThemePackage clears cached values through reset, picks the package context, then
 * loadTheme reads properties.xml from that context's assets and derives the flags, highlight
 * drawables and fonts. Most loaders turn an app resource id into its entry name, look for the same
 * name in the skin package, and fall back to the app's resource. They then apply a plain color or
 * a tint chosen by ThemeKey, where a custom skin value is read before the theme property. Lazily
 * built drawables and color lists stay in static fields until clearCaches runs, and state
 * drawables are copied for each caller.
 */
package com.android.mixplorer.menu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * All state is static, so the whole app shares one active theme. setThemePackage, or loadTheme
 * with themeContext already set, must run before any loader, because themeProperties, themeContext
 * and transparentDrawable are read directly.
 */
public class ThemeManager {
    /**
     * Context of the active skin package, or the app context itself for the default theme. Loaders
     * compare it by identity with AppImpl.appContext to decide whether a skin lookup is needed at
     * all.
     */
    private static Context themeContext;
    /**
     * Key/value pairs read from the skin's properties.xml asset, keyed by ThemeKey.toString();
     * empty when that file can't be read.
     */
    private static Properties themeProperties;
    /**
     * Filled by getGridPrimaryTextColor and getGridSecondaryTextColor; clearCaches sets these four
     * to 0 so the next call loads them again.
     */
    public static int gridPrimaryTextColor;
    public static int gridPrimaryInverseTextColor;
    public static int gridSecondaryTextColor;
    public static int gridSecondaryInverseTextColor;
    private static StateListDrawable genericState;
    private static Drawable highlightDrawable;
    public static Drawable highlightGradient;
    public static Drawable transparentDrawable;
    private static Drawable tabIndicator;
    /**
     * Parsed background dim, 100 when the value is absent or not a number.
     */
    public static int backgroundDim;
    public static boolean uppercaseButtons;
    public static boolean translucentTheme;
    public static boolean translucentStatusBar;
    /**
     * True when the user has saved a customized skin. In that case the skin list in settings,
     * indexed by ThemeKey ordinal, is read before themeProperties.
     */
    public static boolean customTheme;
    public static boolean lollipopMenuStyle;
    public static boolean dialogCloseInHeader;
    public static boolean dialogFooterRight;
    public static boolean boldGridPrimaryText;
    public static Typeface secondaryFont;
    public static Typeface editorFont;
    public static Typeface primaryFont;
    private static Drawable gridBackground;
    private static Drawable gridItemBackground;
    private static Drawable gridItemPressedBackground;
    private static Drawable bookmarkIcon;
    private static Drawable filteredIcon;
    private static Drawable bookmarkFolderSign;
    private static Drawable lockFolderSign;
    private static ColorStateList dialogButtonTextColors;
    private static ColorStateList dialogPrimaryTextColors;
    private static ColorStateList dialogSecondaryTextColors;
    private static ColorStateList menuPrimaryTextColors;
    private static ColorStateList menuSecondaryTextColors;
    private static ColorStateList gridPrimaryTextColors;
    private static ColorStateList drawerPrimaryTextColors;
    private static ColorStateList drawerSecondaryTextColors;
    private static ColorStateList barMainPrimaryTextColors;
    private static ColorStateList barMainSecondaryTextColors;
    private static StateListDrawable checkState;
    private static StateListDrawable radioState;
    private static Drawable actionButton;
    private static Drawable dialogButton;
    private static Drawable barBottomActionsBackground;
    private static Drawable barMainBackground;
    private static Drawable barMainActionsBackground;
    private static Drawable barToolsBackground;
    private static Drawable framedIcons;
    private static Drawable frameImageVideoIcons;
    private static Drawable frameApkIcons;
    private static Drawable barShadowTop;
    private static Drawable editTextBackground;
    private static Drawable imageFileIcon;
    private static Drawable videoFileIcon;
    private static Drawable audioFileIcon;
    private static Drawable apkFileIcon;
    /**
     * Drawables keyed by resource id for getCachedDrawable; emptied by clearCaches.
     */
    private static final Map drawableCache;

    static {
        drawableCache = new HashMap();
    }

    /**
     * Uses colorActive for the pressed, focused, selected and checked states alike. For example,
     * (gray, blue) gives blue in any of those states and gray otherwise.
     */
    public static ColorStateList createColorStateList(int colorNormal, int colorActive) {
        return createColorStateList(colorNormal, colorActive, colorActive, colorActive, colorActive);
    }

    /**
     * ColorStateList returns the color of the first state set that matches the view, so entry
     * order matters: the four single-state sets come first and the empty set, which matches any
     * state, stays last as the fallback for colorNormal. The color array lists checked before
     * selected, the reverse of the parameter order, so each color stays paired with its own state
     * set.
     */
    public static ColorStateList createColorStateList(int colorNormal, int colorPressed, int colorFocused, int colorSelected, int colorChecked) {
        return new ColorStateList(new int[][]{new int[]{16842919}, new int[]{16842908}, new int[]{16842912}, new int[]{16842913}, new int[0]}, new int[]{colorPressed, colorFocused, colorChecked, colorSelected, colorNormal});
    }

    /**
     * Keeps the first font that loads. With a custom skin it first tries a file path from the skin
     * list at the key's ordinal, then an asset path from themeProperties inside the given context.
     * Load failures are swallowed and Typeface.DEFAULT is returned when neither source works, so
     * the result is never null.
     */
    private static Typeface loadTypeface(Context context, ThemeKey key) {
        Typeface ret = null;
        if (customTheme) {
            String path = (String) AppImpl.appSettings.getSkinList().get(key.ordinal());
            if (!TextUtils.isEmpty(path)) {
                try {
                    ret = Typeface.createFromFile(path);
                } catch (Exception e) {
                }
            }
        }
        // Reached both when no custom skin is active and when the custom font path was empty or
        // failed to load.
        if (ret == null) {
            String path = themeProperties.getProperty(key.toString(), null);
            if (!TextUtils.isEmpty(path)) {
                try {
                    ret = Typeface.createFromAsset(context.getAssets(), path);
                } catch (Exception e2) {
                }
            }
        }
        return ret != null ? ret : Typeface.DEFAULT;
    }

    /**
     * force is !customTheme, so the user's skin list is consulted for the tint only when a custom
     * skin is active.
     */
    private static Drawable tintDrawable(int resId, Drawable drawable, boolean menuContext) {
        String colorStr = getTintProperty(resId, !customTheme, menuContext);
        // In menu context the drawable is mutated and copied, so the filter below is set on a
        // separate copy instead of the passed drawable. Outside menus the given instance itself
        // receives the filter.
        Drawable tinted = menuContext ? copyDrawable(drawable.mutate()) : drawable;
        // A null or empty tint string clears any filter already on the drawable.
        if (TextUtils.isEmpty(colorStr)) {
            tinted.clearColorFilter();
        } else {
            try {
                // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint;
                // for example, a white icon tinted #FF0000 draws as a red icon of the same shape.
                // A malformed color string makes Color.parseColor throw, and the filter is then
                // cleared.
                tinted.setColorFilter(Color.parseColor(colorStr), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                tinted.clearColorFilter();
            }
        }
        return tinted;
    }

    /**
     * Same as the three-argument form, outside a menu context.
     */
    public static Drawable loadDrawable(int resId, boolean keepSize) {
        return loadDrawable(resId, keepSize, false);
    }

    /**
     * Resolution order: a plain background color from the theme wins outright; otherwise a
     * same-named drawable from the skin package, tinted; otherwise the app's own drawable, tinted.
     * Non-positive ids return null.
     */
    public static Drawable loadDrawable(int resId, boolean keepSize, boolean menuContext) {
        Drawable drawable = null;
        if (resId <= 0) {
            return null;
        }
        int bgColor = getBackgroundColor(resId, !customTheme, menuContext);
        // 1001 means the theme defines no plain color for this resource
        if (bgColor != 1001) {
            // A ColorDrawable replaces the image entirely, so no tint is applied in this case.
            return new ColorDrawable(bgColor);
        }
        Resources appResources = AppImpl.appContext.getResources();
        // Only a skin package needs the name lookup. With the default theme, themeContext is the
        // app context and this branch is skipped.
        if (themeContext != AppImpl.appContext) {
            try {
                // getResourceName gives 'package:type/entry', and the text after the last slash is
                // the bare entry name. For example, '...:drawable/bar_main' becomes 'bar_main',
                // which is then looked up in the skin package.
                String fileName = appResources.getResourceName(resId);
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                // With keepSize false the app's own resource is the fallback when the skin lacks
                // the name. With keepSize true the fallback id is 0, so a skin without that
                // drawable yields transparentDrawable instead of the app's image.
                drawable = tintDrawable(resId, loadDrawableFromPackage(themeContext, fileName, !keepSize ? resId : 0), menuContext);
                return drawable;
            } catch (Exception e) {
            }
        }
        // Reached for the default theme and whenever the skin lookup threw.
        drawable = appResources.getDrawable(resId);
        return tintDrawable(resId, drawable, menuContext);
    }

    /**
     * Looks up fileName as a drawable in the given package. Returns, in order, that drawable, the
     * app's drawable for a nonzero defaultResource, or the shared transparentDrawable.
     * loadPressableDrawable compares the result with transparentDrawable by identity to detect
     * 'not found'.
     */
    private static Drawable loadDrawableFromPackage(Context context, String fileName, int defaultResource) {
        int resourceId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
        if (resourceId != 0) {
            return context.getResources().getDrawable(resourceId);
        }
        if (defaultResource != 0) {
            return AppImpl.appContext.getResources().getDrawable(defaultResource);
        }
        return transparentDrawable;
    }

    /**
     * TintedStateDrawable supplies its own copy. Any other drawable is rebuilt from its constant
     * state, which requires getConstantState() to be non-null.
     */
    public static Drawable copyDrawable(Drawable drawable) {
        return drawable instanceof TintedStateDrawable ? ((TintedStateDrawable) drawable).copy() : drawable.getConstantState().newDrawable();
    }

    /**
     * Only bitmap drawables are rotated; anything else gives null. tintProperty is a resource id
     * used only to choose the tint key, so the rotated bitmap is tinted like that resource. With
     * degrees 90, a 40x20 bitmap becomes 20x40, because createBitmap applies the matrix to the
     * whole source.
     */
    public static Drawable rotateDrawable(Drawable drawable, int tintProperty, int degrees) {
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
        Matrix mat = new Matrix();
        mat.postRotate((float) degrees);
        return tintDrawable(tintProperty, new BitmapDrawable(themeContext.getResources(), Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true)), false);
    }

    /**
     * The public variant always builds a TintedStateDrawable.
     */
    public static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed, Drawable checked, Drawable selected) {
        return createStateDrawable(normal, pressed, checked, selected, true);
    }

    private static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed, Drawable checked, Drawable selected, boolean tintable) {
        // A TintedStateDrawable is built when tintable and a plain StateListDrawable otherwise;
        // copyDrawable copies the two differently.
        StateListDrawable drawable = tintable ? new TintedStateDrawable() : new StateListDrawable();
        // The pressed drawable is registered for two state sets, so it shows in either state.
        // StateListDrawable picks the first matching set, so the specific states go in before the
        // catch-all.
        if (pressed != null) {
            drawable.addState(new int[]{16842919}, pressed);
            drawable.addState(new int[]{16842908}, pressed);
        }
        if (checked != null) {
            drawable.addState(new int[]{16842912}, checked);
        }
        if (selected != null) {
            drawable.addState(new int[]{16842913}, selected);
        }
        // The empty state set matches every state, so it is added last; a state added after it
        // would never be chosen. normal is needed even when every other argument is null.
        drawable.addState(new int[0], normal);
        return drawable;
    }

    /**
     * Looks for a skin image named '<entry>_pressed'; for example, 'button_copy' looks for
     * 'button_copy_pressed'. The fallback id is 0, so a missing pressed image comes back as
     * transparentDrawable, detected by identity below, and the plain themed drawable is returned
     * instead.
     */
    public static Drawable loadPressableDrawable(int resId, boolean menuContext) {
        String fileName = AppImpl.appContext.getResources().getResourceName(resId);
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        Drawable pressedDrawable = loadDrawableFromPackage(themeContext, new StringBuilder(String.valueOf(fileName)).append("_pressed").toString(), 0);
        if (pressedDrawable == transparentDrawable) {
            return loadDrawable(resId, false, menuContext);
        }
        // The pressed image fills both the pressed and the selected slots. The normal image is
        // loaded outside menu context, so menuContext only affects the branch above.
        return createStateDrawable(loadDrawable(resId, false), pressedDrawable, null, pressedDrawable);
    }

    /**
     * Default and pressed spinner images from the theme, with no checked or selected layer.
     */
    public static Drawable createSpinnerBackground() {
        return createStateDrawable(loadDrawable(R.drawable.spinner_default, false), loadDrawable(R.drawable.spinner_pressed, false), null, null);
    }

    /**
     * Transparent in the normal and checked states and the highlight color when pressed. The
     * result is copied so each caller gets its own state drawable; highlightDrawable itself is set
     * by loadTheme.
     */
    public static Drawable createHighlightDrawable() {
        return copyDrawable(createStateDrawable(transparentDrawable, highlightDrawable, transparentDrawable, null));
    }

    /**
     * Loads once and keeps one shared instance until clearCaches. Every caller gets the same
     * object, so bounds or filters set on it reach all of them.
     */
    public static Drawable getTabIndicator() {
        if (tabIndicator == null) {
            tabIndicator = loadDrawable(R.drawable.tab_indicator_selected, false);
        }
        return tabIndicator;
    }

    /**
     * keepSize true means a skin without bg_grid yields a transparent drawable rather than the
     * app's image.
     */
    public static Drawable getGridBackground() {
        if (gridBackground == null) {
            gridBackground = loadDrawable(R.drawable.bg_grid, true);
        }
        return gridBackground;
    }

    public static Drawable getGridItemBackground() {
        if (gridItemBackground == null) {
            gridItemBackground = loadDrawable(R.drawable.grid_item_bg_default, false);
        }
        return gridItemBackground;
    }

    public static Drawable getGridItemPressedBackground() {
        if (gridItemPressedBackground == null) {
            gridItemPressedBackground = loadDrawable(R.drawable.grid_item_bg_pressed, false);
        }
        return gridItemPressedBackground;
    }

    public static Drawable getBookmarkIcon() {
        if (bookmarkIcon == null) {
            bookmarkIcon = loadDrawable(R.drawable.icon_bookmark, false);
        }
        return bookmarkIcon;
    }

    public static Drawable getFilteredIcon() {
        if (filteredIcon == null) {
            filteredIcon = loadDrawable(R.drawable.icon_filtered, false);
        }
        return filteredIcon;
    }

    public static Drawable getBookmarkFolderSign() {
        if (bookmarkFolderSign == null) {
            bookmarkFolderSign = loadDrawable(R.drawable.folder_sign_bookmark, false);
        }
        return bookmarkFolderSign;
    }

    public static Drawable getLockFolderSign() {
        if (lockFolderSign == null) {
            lockFolderSign = loadDrawable(R.drawable.folder_sign_lock, false);
        }
        return lockFolderSign;
    }

    /**
     * The state drawable is built once, but each call returns a copy from copyDrawable so callers
     * don't share one instance. The focused image uses keepSize true.
     */
    public static Drawable getEditTextBackground() {
        if (editTextBackground == null) {
            editTextBackground = createStateDrawable(loadDrawable(R.drawable.edit_text_default, false), loadDrawable(R.drawable.edit_text_focused, true), null, null);
        }
        return copyDrawable(editTextBackground);
    }

    public static Drawable getBarShadowTop() {
        if (barShadowTop == null) {
            barShadowTop = loadDrawable(R.drawable.bar_shadow_top, true);
        }
        return barShadowTop;
    }

    /**
     * The 'on' image goes only into the checked slot; there is no pressed layer.
     */
    public static Drawable getCheckBackground() {
        if (checkState == null) {
            checkState = createStateDrawable(loadDrawable(R.drawable.btn_check_off, false), null, loadDrawable(R.drawable.btn_check_on, false), null);
        }
        return copyDrawable(checkState);
    }

    public static Drawable getRadioBackground() {
        if (radioState == null) {
            radioState = createStateDrawable(loadDrawable(R.drawable.btn_radio_off, false), null, loadDrawable(R.drawable.btn_radio_on, false), null);
        }
        return copyDrawable(radioState);
    }

    /**
     * On Lollipop and later no pressed layer is added, leaving only the normal image. Below that,
     * the pressed image is loaded with keepSize true.
     */
    public static Drawable getActionButtonBackground() {
        if (actionButton == null) {
            actionButton = createStateDrawable(loadDrawable(R.drawable.btn_action, true), FileUtils.getSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP ? null : loadDrawable(R.drawable.btn_action_pressed, true), null, null);
        }
        return copyDrawable(actionButton);
    }

    public static Drawable getDialogButtonBackground() {
        if (dialogButton == null) {
            dialogButton = createStateDrawable(loadDrawable(R.drawable.btn_dialog, false), loadDrawable(R.drawable.btn_dialog_pressed, true), null, null);
        }
        return copyDrawable(dialogButton);
    }

    /**
     * bar_main can come back as a plain ColorDrawable when BG_BAR_MAIN is set, because
     * loadDrawable checks background colors first.
     */
    public static Drawable getBarMainBackground() {
        if (barMainBackground == null) {
            barMainBackground = loadDrawable(R.drawable.bar_main, true);
        }
        return barMainBackground;
    }

    /**
     * Shares the BG_BAR_ACTION color key with the bottom actions bar.
     */
    public static Drawable getBarMainActionsBackground() {
        if (barMainActionsBackground == null) {
            barMainActionsBackground = loadDrawable(R.drawable.bar_main_actions, true);
        }
        return barMainActionsBackground;
    }

    public static Drawable getBarToolsBackground() {
        if (barToolsBackground == null) {
            barToolsBackground = loadDrawable(R.drawable.bar_tools, true);
        }
        return barToolsBackground;
    }

    public static Drawable getBarBottomActionsBackground() {
        if (barBottomActionsBackground == null) {
            barBottomActionsBackground = loadDrawable(R.drawable.bar_bottom_actions, true);
        }
        return barBottomActionsBackground;
    }

    /**
     * frame_icons uses keepSize true, unlike the image/video and apk frames below, which fall back
     * to the app's images.
     */
    public static Drawable getFramedIcons() {
        if (framedIcons == null) {
            framedIcons = loadDrawable(R.drawable.frame_icons, true);
        }
        return framedIcons;
    }

    public static Drawable getFrameImageVideoIcons() {
        if (frameImageVideoIcons == null) {
            frameImageVideoIcons = loadDrawable(R.drawable.frame_image_video_icons, false);
        }
        return frameImageVideoIcons;
    }

    public static Drawable getFrameApkIcons() {
        if (frameApkIcons == null) {
            frameApkIcons = loadDrawable(R.drawable.frame_apk_icons, false);
        }
        return frameApkIcons;
    }

    /**
     * keepSize false, so a skin lacking this icon falls back to the app's own image.
     */
    public static Drawable getApkFileIcon() {
        if (apkFileIcon == null) {
            apkFileIcon = loadDrawable(R.drawable.file_icon_apk, false);
        }
        return apkFileIcon;
    }

    public static Drawable getAudioFileIcon() {
        if (audioFileIcon == null) {
            audioFileIcon = loadDrawable(R.drawable.file_icon_audio, false);
        }
        return audioFileIcon;
    }

    public static Drawable getVideoFileIcon() {
        if (videoFileIcon == null) {
            videoFileIcon = loadDrawable(R.drawable.file_icon_video, false);
        }
        return videoFileIcon;
    }

    public static Drawable getImageFileIcon() {
        if (imageFileIcon == null) {
            imageFileIcon = loadDrawable(R.drawable.file_icon_image, false);
        }
        return imageFileIcon;
    }

    public static Animation loadAnimation(int resId) {
        return (Animation) loadAnimationOrInterpolator(resId, true);
    }

    public static Interpolator loadInterpolator(int resId) {
        return (Interpolator) loadAnimationOrInterpolator(resId, false);
    }

    /**
     * Uses the same name mapping as loadDrawable, but looks in the skin's 'anim' type. A missing
     * name or any exception falls through to the app's resource. isAnimation picks
     * AnimationUtils.loadAnimation or loadInterpolator for both sources.
     */
    private static Object loadAnimationOrInterpolator(int resId, boolean isAnimation) {
        Object animationOrInterpolator = null;
        if (resId <= 0) {
            return null;
        }
        Resources appResources = AppImpl.appContext.getResources();
        if (themeContext != AppImpl.appContext) {
            try {
                String fileName = appResources.getResourceName(resId);
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                int animRes = themeContext.getResources().getIdentifier(fileName, "anim", themeContext.getPackageName());
                if (animRes != 0) {
                    return isAnimation ? AnimationUtils.loadAnimation(themeContext, animRes) : AnimationUtils.loadInterpolator(themeContext, animRes);
                }
            } catch (Exception e) {
            }
        }
        animationOrInterpolator = isAnimation ? AnimationUtils.loadAnimation(AppImpl.appContext, resId) : AnimationUtils.loadInterpolator(AppImpl.appContext, resId);
        return animationOrInterpolator;
    }

    /**
     * Loads the normal and inverse colors together and returns one of them according to the flag.
     */
    public static int getGridPrimaryTextColor(boolean inverse) {
        if (gridPrimaryTextColor <= 0) {
            gridPrimaryTextColor = getColor(ThemeKey.TEXT_GRID_PRIMARY);
            gridPrimaryInverseTextColor = getColor(ThemeKey.TEXT_GRID_PRIMARY_INVERSE);
        }
        return inverse ? gridPrimaryInverseTextColor : gridPrimaryTextColor;
    }

    public static int getGridSecondaryTextColor(boolean inverse) {
        if (gridSecondaryTextColor <= 0) {
            gridSecondaryTextColor = getColor(ThemeKey.TEXT_GRID_SECONDARY);
            gridSecondaryInverseTextColor = getColor(ThemeKey.TEXT_GRID_SECONDARY_INVERSE);
        }
        return inverse ? gridSecondaryInverseTextColor : gridSecondaryTextColor;
    }

    /**
     * Index 0 of loadSkins is always the built-in default entry, so index 1 is the first installed
     * skin, and extra 0 holds its package name. Returns null when no skin package is installed.
     */
    public static String getFirstSkinPackage() {
        List skins = loadSkins();
        return skins.size() >= 2 ? (String) ((ListItem) skins.get(1)).getExtra(0) : null;
    }

    /**
     * Lists the default theme first, then each installed application whose package name starts
     * with the app's own package name plus '.skin.'. For app package p, 'p.skin.dark' matches and
     * 'p.skins' does not. Each entry carries its package name as extra 0, the form setThemePackage
     * takes.
     */
    public static List loadSkins() {
        List ret = new ArrayList();
        String defaultPackage = AppImpl.appContext.getPackageName();
        List<ApplicationInfo> packages = AppImpl.pkgManager().getInstalledApplications(128);
        ret.add(new ListItem(0, loadDrawable(R.drawable.skin, false), StringResources.getPlainString(R.string.def), "", new Object[]{defaultPackage}));
        int pos = 0;
        for (ApplicationInfo pack : packages) {
            if (pack.packageName.startsWith(defaultPackage + ".skin.")) {
                // A package whose label, description or icon can't be loaded is skipped.
                try {
                    String name = pack.loadLabel(AppImpl.pkgManager()).toString();
                    // Empty labels and descriptions are replaced with placeholders before the
                    // ListItem is built.
                    if (TextUtils.isEmpty(name)) {
                        name = "Null";
                    }
                    CharSequence descr = pack.loadDescription(AppImpl.pkgManager());
                    if (TextUtils.isEmpty(descr)) {
                        descr = "";
                    }
                    // pos numbers the skins 1, 2 and so on after the default entry at 0.
                    pos++;
                    // The markers 'MiSkin' and 'MiX-SKIN' are removed before trimming, so
                    // 'MiX-SKIN Dark' becomes 'Dark'.
                    ret.add(new ListItem(pos, pack.loadIcon(AppImpl.pkgManager()), name.replace("MiSkin", "").replace("MiX-SKIN", "").trim(), descr, new Object[]{pack.packageName}));
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * The normal color is used in the plain state and the inverse color when pressed, focused,
     * checked or selected.
     */
    public static ColorStateList getGridPrimaryTextColors() {
        if (gridPrimaryTextColors == null) {
            gridPrimaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_GRID_PRIMARY), getColor(ThemeKey.TEXT_GRID_PRIMARY_INVERSE));
        }
        return gridPrimaryTextColors;
    }

    public static ColorStateList getDrawerPrimaryTextColors() {
        if (drawerPrimaryTextColors == null) {
            drawerPrimaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_DRAWER_PRIMARY), getColor(ThemeKey.TEXT_DRAWER_PRIMARY_INVERSE));
        }
        return drawerPrimaryTextColors;
    }

    public static ColorStateList getDrawerSecondaryTextColors() {
        if (drawerSecondaryTextColors == null) {
            drawerSecondaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_DRAWER_SECONDARY), getColor(ThemeKey.TEXT_DRAWER_SECONDARY_INVERSE));
        }
        return drawerSecondaryTextColors;
    }

    public static ColorStateList getBarMainPrimaryTextColors() {
        if (barMainPrimaryTextColors == null) {
            barMainPrimaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY), getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY_INVERSE));
        }
        return barMainPrimaryTextColors;
    }

    public static ColorStateList getBarMainSecondaryTextColors() {
        if (barMainSecondaryTextColors == null) {
            barMainSecondaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_BAR_MAIN_SECONDARY), getColor(ThemeKey.TEXT_BAR_MAIN_SECONDARY_INVERSE));
        }
        return barMainSecondaryTextColors;
    }

    /**
     * Built anew on each call, unlike the cached lists around it.
     */
    public static ColorStateList getLinkTextColors() {
        return createColorStateList(getColor(ThemeKey.TEXT_LINK), getColor(ThemeKey.TEXT_LINK_PRESSED));
    }

    public static ColorStateList getDialogPrimaryTextColors() {
        if (dialogPrimaryTextColors == null) {
            dialogPrimaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_DIALOG_PRIMARY), getColor(ThemeKey.TEXT_DIALOG_PRIMARY_INVERSE));
        }
        return dialogPrimaryTextColors;
    }

    public static ColorStateList getMenuPrimaryTextColors() {
        if (menuPrimaryTextColors == null) {
            menuPrimaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_MENU_PRIMARY), getColor(ThemeKey.TEXT_MENU_PRIMARY_INVERSE));
        }
        return menuPrimaryTextColors;
    }

    public static ColorStateList getMenuSecondaryTextColors() {
        if (menuSecondaryTextColors == null) {
            menuSecondaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_MENU_SECONDARY), getColor(ThemeKey.TEXT_MENU_SECONDARY_INVERSE));
        }
        return menuSecondaryTextColors;
    }

    public static ColorStateList getDialogSecondaryTextColors() {
        if (dialogSecondaryTextColors == null) {
            dialogSecondaryTextColors = createColorStateList(getColor(ThemeKey.TEXT_DIALOG_SECONDARY), getColor(ThemeKey.TEXT_DIALOG_SECONDARY_INVERSE));
        }
        return dialogSecondaryTextColors;
    }

    public static ColorStateList getDialogButtonTextColors() {
        if (dialogButtonTextColors == null) {
            dialogButtonTextColors = createColorStateList(getColor(ThemeKey.TEXT_DIALOG_BUTTON), getColor(ThemeKey.TEXT_DIALOG_BUTTON_INVERSE));
        }
        return dialogButtonTextColors;
    }

    /**
     * A custom skin entry at the key's ordinal wins when it parses as a color. An empty or
     * malformed entry falls back to the theme property and then to defaultColor. For example,
     * 'blue' parses through Color.parseColor's named colors, while 'bluish' throws and falls back.
     */
    public static int getColor(ThemeKey key, String defaultColor) {
        if (customTheme) {
            String color = (String) AppImpl.appSettings.getSkinList().get(key.ordinal());
            if (!TextUtils.isEmpty(color)) {
                try {
                    return Color.parseColor(color);
                } catch (Exception e) {
                }
            }
        }
        return getColorProperty(key, defaultColor);
    }

    /**
     * '#000000' is opaque black, used when neither source defines the key.
     */
    public static int getColor(ThemeKey key) {
        return getColor(key, "#000000");
    }

    /**
     * Reads only the theme's own value and ignores the custom skin; the default string also goes
     * through Color.parseColor.
     */
    public static int getColorProperty(ThemeKey key, String defaultColor) {
        return Color.parseColor(themeProperties.getProperty(key.toString(), defaultColor));
    }

    /**
     * Only the listed bar, page, main and drawer backgrounds can become plain colors, and any
     * other id returns the 1001 marker. force skips the user's skin list, so with force true only
     * themeProperties is read.
     */
    private static int getBackgroundColor(int res, boolean force, boolean menuContext) {
        ThemeKey key = null;
        switch (res) {
            case R.drawable.bar_bottom_actions:
            case R.drawable.bar_main_actions:
                key = ThemeKey.BG_BAR_ACTION;
                break;
            case R.drawable.bar_drawer:
                key = ThemeKey.BG_BAR_DRAWER;
                break;
            case R.drawable.bar_main:
                key = ThemeKey.BG_BAR_MAIN;
                break;
            case R.drawable.bar_tab:
                key = ThemeKey.BG_BAR_TAB;
                break;
            case R.drawable.bar_tools:
                key = ThemeKey.BG_BAR_TOOLS;
                break;
            case R.drawable.bg_main:
                key = ThemeKey.BG_MAIN;
                break;
            case R.drawable.bg_page:
                key = ThemeKey.BG_PAGE;
                break;
            case R.drawable.drawer_bg:
                key = ThemeKey.BG_DRAWER;
                break;
        }
        if (key != null) {
            String color = null;
            if (!force) {
                color = (String) AppImpl.appSettings.getSkinList().get(key.ordinal());
            }
            // An empty skin entry falls back to the theme property. A value that fails to parse
            // also ends in the marker, so loadDrawable goes on to load an image.
            if (TextUtils.isEmpty(color)) {
                color = themeProperties.getProperty(key.toString(), null);
            }
            if (!TextUtils.isEmpty(color)) {
                try {
                    return Color.parseColor(color);
                } catch (Exception e) {
                }
            }
        }
        return 1001;
    }

    /**
     * Maps a drawable id to its tint ThemeKey, then reads the color string as getBackgroundColor
     * does, skin list first unless force. Returns null for unlisted ids or when neither source has
     * a value, and tintDrawable then clears the filter. The string is not parsed here.
     */
    private static String getTintProperty(int res, boolean force, boolean menuContext) {
        String property = null;
        ThemeKey key = null;
        switch (res) {
            case R.drawable.arrow_action_bar:
            case R.drawable.button_copy:
            case R.drawable.button_delete:
            case R.drawable.button_down:
            case R.drawable.button_info:
            case R.drawable.button_move:
            case R.drawable.button_overflow_action:
            case R.drawable.button_rename:
            case R.drawable.button_replace:
            case R.drawable.button_share:
            case R.drawable.button_up:
                key = ThemeKey.TINT_BAR_ACTION_ICONS;
                break;
            case R.drawable.arrow_drawer_bar:
            case R.drawable.button_clear:
            case R.drawable.button_lock:
            case R.drawable.button_new:
            case R.drawable.icon_drag:
                key = ThemeKey.TINT_DRAWER_BUTTONS;
                break;
            case R.drawable.arrow_top_bar:
            case R.drawable.button_overflow_main:
            case R.drawable.button_redo:
            case R.drawable.button_save:
            case R.drawable.button_tasks:
            case R.drawable.button_undo:
            case R.drawable.icon_bookmark:
            case R.drawable.icon_filtered:
            case R.drawable.twitter:
                key = ThemeKey.TINT_BAR_MAIN_ICONS;
                break;
            case R.drawable.bg_grid:
            case R.drawable.icon_empty:
                key = ThemeKey.TINT_PAGE_ICONS;
                break;
            case R.drawable.btn_action:
            case R.drawable.btn_check_off:
            case R.drawable.btn_dialog:
            case R.drawable.btn_radio_off:
            case R.drawable.edit_text_default:
            case R.drawable.icon_widget_server_off:
            case R.drawable.spinner_default:
            case R.drawable.toggle_default:
                key = ThemeKey.TINT_STATE_DEFAULT;
                break;
            case R.drawable.btn_action_pressed:
            case R.drawable.btn_check_on:
            case R.drawable.btn_dialog_pressed:
            case R.drawable.btn_radio_on:
            case R.drawable.edit_text_focused:
            case R.drawable.icon_widget_server_on:
            case R.drawable.spinner_pressed:
            case R.drawable.toggle_pressed:
                key = ThemeKey.TINT_STATE_PRESSED;
                break;
            case R.drawable.button_sort_date_newer:
            case R.drawable.button_sort_date_older:
            case R.drawable.button_sort_name_az:
            case R.drawable.button_sort_name_za:
            case R.drawable.button_sort_size_bigger:
            case R.drawable.button_sort_size_smaller:
            case R.drawable.button_sort_type_asc:
            case R.drawable.button_sort_type_desc:
            case R.drawable.button_view_grid:
            case R.drawable.button_view_grid_analyzed:
            case R.drawable.button_view_grid_detailed:
            case R.drawable.button_view_grid_large:
            case R.drawable.button_view_list:
            case R.drawable.button_view_list_analyzed:
            case R.drawable.button_view_list_cleared:
            case R.drawable.button_view_list_detailed:
            case R.drawable.icon_folder:
            case R.drawable.icon_storage:
                // Sort and view icons get the menu tint only in menu context.
                if (menuContext) {
                    key = ThemeKey.TINT_MENU_ICONS;
                    break;
                }
                // outside menus these are tinted like the toolbar icons below
            case R.drawable.button_add:
            case R.drawable.button_back_bottom_bar:
            case R.drawable.button_find:
            case R.drawable.button_refresh:
            case R.drawable.button_servers:
            case R.drawable.icon_find_clear:
            case R.drawable.icon_find_match:
                // When the configuration's orientation equals 2 the main bar tint is used;
                // otherwise the tools bar tint is used.
                key = AppImpl.appContext.getResources().getConfiguration().orientation == 2 ? ThemeKey.TINT_BAR_MAIN_ICONS : ThemeKey.TINT_BAR_TOOLS_ICONS;
                break;
            case R.drawable.button_tab_menu:
                // Follows the tab bar setting: the tab bar tint when the tab bar is shown, the
                // main bar tint otherwise.
                key = AppImpl.appSettings.isShowTabBar() ? ThemeKey.TINT_BAR_TAB_ICONS : ThemeKey.TINT_BAR_MAIN_ICONS;
                break;
            case R.drawable.dialog_body:
                key = ThemeKey.TINT_DIALOG_BODY;
                break;
            case R.drawable.dialog_footer:
                key = ThemeKey.TINT_DIALOG_FOOTER;
                break;
            case R.drawable.dialog_header:
                key = ThemeKey.TINT_DIALOG_HEADER;
                break;
            case R.drawable.dialog_list_divider:
                key = ThemeKey.TINT_DIVIDER_DIALOG_LIST;
                break;
            case R.drawable.drawer_divider:
                key = ThemeKey.TINT_DIVIDER_DRAWER;
                break;
            case R.drawable.folder:
                key = ThemeKey.TINT_FOLDER;
                break;
            case R.drawable.folder_sign_audio:
            case R.drawable.folder_sign_bookmark:
            case R.drawable.folder_sign_encfs:
            case R.drawable.folder_sign_lock:
            case R.drawable.folder_sign_sym:
                key = ThemeKey.TINT_FOLDER_SIGNS;
                break;
            case R.drawable.frame_apk_icons:
            case R.drawable.frame_icons:
            case R.drawable.frame_image_video_icons:
                key = ThemeKey.TINT_ICONS_FRAME;
                break;
            case R.drawable.grid_column_divider:
                key = ThemeKey.TINT_DIVIDER_FILES;
                break;
            case R.drawable.grid_item_bg_default:
                key = ThemeKey.TINT_GRID_ITEM_DEFAULT;
                break;
            case R.drawable.grid_item_bg_pressed:
                key = ThemeKey.TINT_GRID_ITEM_PRESSED;
                break;
            case R.drawable.icon_arrow_down:
            case R.drawable.icon_arrow_left:
            case R.drawable.icon_arrow_right:
            case R.drawable.icon_arrow_up:
            case R.drawable.icon_delete:
            case R.drawable.icon_edit:
            case R.drawable.icon_pause:
            case R.drawable.icon_resume:
                key = ThemeKey.TINT_DIALOG_ICONS;
                break;
            case R.drawable.icon_cancel:
                // Outside menus this takes the dialog header text color key rather than a tint
                // key.
                key = menuContext ? ThemeKey.TINT_MENU_ICONS : ThemeKey.TEXT_DIALOG_HEADER;
                break;
            case R.drawable.menu_divider:
                key = ThemeKey.TINT_DIVIDER_POPUP_MENU;
                break;
            case R.drawable.ntf_pause:
            case R.drawable.ntf_resume:
            case R.drawable.ntf_stop:
                key = ThemeKey.TINT_NOTIFICATION_BUTTONS;
                break;
            case R.drawable.page_section_divider:
                key = ThemeKey.TINT_DIVIDER_SETTINGS;
                break;
            case R.drawable.page_separator:
                key = ThemeKey.TINT_PAGE_SEPARATOR;
                break;
            case R.drawable.popup_bg:
                key = ThemeKey.TINT_MENU_POPUP;
                break;
            case R.drawable.popup_spinner_bg:
                key = ThemeKey.TINT_MENU_SPINNER;
                break;
            case R.drawable.progress_front:
            case R.drawable.progress_handle:
                key = ThemeKey.TINT_PROGRESS_BAR;
                break;
            case R.drawable.progress_track:
                key = ThemeKey.TINT_PROGRESS_TRACK;
                break;
            case R.drawable.scroll_overlay:
            case R.drawable.scroll_thumb_editor:
            case R.drawable.scroll_thumb_grid:
            case R.drawable.scroll_thumb_list:
                key = ThemeKey.TINT_SCROLL_THUMBS;
                break;
            case R.drawable.tab_indicator_selected:
                key = ThemeKey.TINT_TAB_INDICATOR;
                break;
        }
        if (key != null) {
            String color = null;
            // With force true this stays null, so the isEmpty check sends the lookup to
            // themeProperties.
            if (!force) {
                color = (String) AppImpl.appSettings.getSkinList().get(key.ordinal());
            }
            if (TextUtils.isEmpty(color)) {
                color = themeProperties.getProperty(key.toString(), null);
            }
            property = color;
        }
        return property;
    }

    public static Bitmap loadBitmap(int res) {
        return loadBitmap(res, null);
    }

    /**
     * Decodes a same-named drawable from the skin package when it exists, otherwise the app's
     * resource; opts passes through to BitmapFactory in both cases. Unlike loadDrawable, no tint
     * or background color is applied.
     */
    public static Bitmap loadBitmap(int res, BitmapFactory.Options opts) {
        if (res <= 0) {
            return null;
        }
        Resources appResources = AppImpl.appContext.getResources();
        if (themeContext != AppImpl.appContext) {
            try {
                String fileName = appResources.getResourceName(res);
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                int bitmapRes = themeContext.getResources().getIdentifier(fileName, "drawable", themeContext.getPackageName());
                if (bitmapRes != 0) {
                    return BitmapFactory.decodeResource(themeContext.getResources(), bitmapRes, opts);
                }
            } catch (Exception e) {
            }
        }
        return BitmapFactory.decodeResource(AppImpl.appContext.getResources(), res, opts);
    }

    /**
     * Opens path in the skin's assets first. Any failure there, including a missing file, falls
     * back to the app's assets, whose IOException reaches the caller.
     */
    public static InputStream openAsset(String path) throws IOException {
        if (themeContext != AppImpl.appContext) {
            try {
                return themeContext.getAssets().open(path);
            } catch (Exception e) {
            }
        }
        return AppImpl.appContext.getAssets().open(path);
    }

    /**
     * reset runs first so nothing cached from the old skin survives, and the app's own package
     * name selects the app context directly. If the package context can't be created, for example
     * when the skin is no longer installed, the saved skin name reverts to the app package and the
     * default theme is used. loadTheme then reads that context's properties.
     */
    public static void setThemePackage(String packageName) {
        reset();
        try {
            themeContext = AppImpl.appContext.getPackageName().equals(packageName) ? AppImpl.appContext : AppImpl.appContext.createPackageContext(packageName, 2);
        } catch (Exception e) {
            AppImpl.appSettings.setSkinsName(AppImpl.appContext.getPackageName());
            themeContext = AppImpl.appContext;
        }
        loadTheme();
    }

    /** A missing or non-numeric background dim falls back to the theme default of 100. */
    public static int parseBackgroundDim(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 100;
        }
    }

    /**
     * If properties.xml cannot be read, the theme is loaded from empty properties, so every flag,
     * drawable and font takes its default value.
     */
    public static void loadTheme() {
        InputStream in = null;
        try {
            // A fresh Properties object is created before opening, and the catch replaces it
            // again, so a failure during loadFromXML leaves no partial keys.
            themeProperties = new Properties();
            in = themeContext.getAssets().open("properties.xml");
            themeProperties.loadFromXML(in);
        } catch (Exception e) {
            themeProperties = new Properties();
        } finally {
            // Runs on both success and failure.
            IoUtils.closeQuietly((Closeable) in);
        }
        // customTheme decides below whether each flag is read from the skin list or from
        // themeProperties.
        customTheme = !TextUtils.isEmpty(AppImpl.appSettings.getSavedCustomized());
        // With a custom skin the list entry is used with no theme fallback, and a null or empty
        // entry fails Integer.parseInt and gives 100.
        backgroundDim = parseBackgroundDim(customTheme ? (String) AppImpl.appSettings.getSkinList().get(ThemeKey.BACKGROUND_DIM.ordinal()) : themeProperties.getProperty(ThemeKey.BACKGROUND_DIM.toString(), "100"));
        try {
            // new StringBuilder() + entry turns a null skin entry into the text 'null', which
            // Boolean.parseBoolean reads as false; only a case-insensitive 'true' gives true.
            translucentTheme = Boolean.parseBoolean(customTheme ? new StringBuilder() + ((String) AppImpl.appSettings.getSkinList().get(ThemeKey.TRANSLUCENT_THEME.ordinal())) : themeProperties.getProperty(ThemeKey.TRANSLUCENT_THEME.toString(), "false"));
        } catch (Exception e) {
        }
        try {
            translucentStatusBar = Boolean.parseBoolean(customTheme ? new StringBuilder() + ((String) AppImpl.appSettings.getSkinList().get(ThemeKey.TRANSLUCENT_STATUS_BAR.ordinal())) : themeProperties.getProperty(ThemeKey.TRANSLUCENT_STATUS_BAR.toString(), "false"));
        } catch (Exception e2) {
        }
        try {
            // The theme default is true here, unlike the other flags. With a custom skin, an empty
            // entry still gives false.
            uppercaseButtons = Boolean.parseBoolean(customTheme ? new StringBuilder() + ((String) AppImpl.appSettings.getSkinList().get(ThemeKey.UPPERCASE_BUTTONS.ordinal())) : themeProperties.getProperty(ThemeKey.UPPERCASE_BUTTONS.toString(), "true"));
        } catch (Exception e3) {
        }
        lollipopMenuStyle = Boolean.parseBoolean(customTheme ? new StringBuilder() + ((String) AppImpl.appSettings.getSkinList().get(ThemeKey.LOLLIPOP_MENU_STYLE.ordinal())) : themeProperties.getProperty(ThemeKey.LOLLIPOP_MENU_STYLE.toString(), "false"));
        // These two flags come only from the theme's properties, even with a custom skin.
        dialogCloseInHeader = Boolean.parseBoolean(themeProperties.getProperty(ThemeKey.DIALOG_CLOSE_IN_HEADER.toString(), "false"));
        dialogFooterRight = Boolean.parseBoolean(themeProperties.getProperty(ThemeKey.DIALOG_FOOTER_RIGHT.toString(), "false"));
        boldGridPrimaryText = Boolean.parseBoolean(customTheme ? new StringBuilder() + ((String) AppImpl.appSettings.getSkinList().get(ThemeKey.BOLD_GRID_PRIMARY_TEXT.ordinal())) : themeProperties.getProperty(ThemeKey.BOLD_GRID_PRIMARY_TEXT.toString(), "false"));
        // HIGHLIGHT goes through getColor, so a custom skin value wins over the theme's.
        int color = getColor(ThemeKey.HIGHLIGHT);
        highlightDrawable = new ColorDrawable(color);
        Resources resources = themeContext.getResources();
        Integer[] colors = new Integer[1];
        colors[0] = Integer.valueOf(color);
        // The gradient is built from the single highlight color. The numbers 130, 20 and 0 are
        // passed as they stand to BitmapUtils.createColorGrid.
        highlightGradient = new BitmapDrawable(resources, BitmapUtils.createColorGrid(colors, 130, 20, 0));
        // ColorDrawable(0) is fully transparent. loadDrawableFromPackage returns this object as
        // its not-found result, and it is replaced each time the theme loads.
        transparentDrawable = new ColorDrawable(0);
        // Fonts come last because loadTypeface reads themeProperties and customTheme, both set
        // above; each falls back to Typeface.DEFAULT.
        primaryFont = loadTypeface(themeContext, ThemeKey.FONT_PRIMARY);
        secondaryFont = loadTypeface(themeContext, ThemeKey.FONT_SECONDARY);
        editorFont = loadTypeface(themeContext, ThemeKey.EDITOR_FONT_PATH);
    }

    /**
     * Drops the context and cached drawables but leaves themeProperties, the flags and the fonts
     * in place until the next loadTheme replaces them.
     */
    public static void reset() {
        themeContext = null;
        clearCaches();
        highlightDrawable = null;
        highlightGradient = null;
        transparentDrawable = null;
    }

    /**
     * Zeroing the four grid colors makes their getters load them again, and each lazily built
     * drawable and color list set to null here is rebuilt from the current theme on its next
     * getter call. Objects already handed to callers are not affected.
     */
    public static void clearCaches() {
        drawableCache.clear();
        gridPrimaryTextColor = 0;
        gridPrimaryInverseTextColor = 0;
        gridSecondaryTextColor = 0;
        gridSecondaryInverseTextColor = 0;
        genericState = null;
        gridBackground = null;
        gridItemBackground = null;
        gridItemPressedBackground = null;
        bookmarkIcon = null;
        filteredIcon = null;
        bookmarkFolderSign = null;
        lockFolderSign = null;
        gridPrimaryTextColors = null;
        drawerPrimaryTextColors = null;
        drawerSecondaryTextColors = null;
        barMainPrimaryTextColors = null;
        barMainSecondaryTextColors = null;
        dialogButtonTextColors = null;
        dialogPrimaryTextColors = null;
        dialogSecondaryTextColors = null;
        menuPrimaryTextColors = null;
        menuSecondaryTextColors = null;
        checkState = null;
        radioState = null;
        actionButton = null;
        dialogButton = null;
        tabIndicator = null;
        barBottomActionsBackground = null;
        barMainBackground = null;
        barMainActionsBackground = null;
        barToolsBackground = null;
        framedIcons = null;
        frameImageVideoIcons = null;
        frameApkIcons = null;
        apkFileIcon = null;
        audioFileIcon = null;
        videoFileIcon = null;
        imageFileIcon = null;
        editTextBackground = null;
        barShadowTop = null;
    }

    /**
     * Returns the same instance to every caller for a given id until clearCaches. The drawable is
     * loaded outside menu context with keepSize false.
     */
    public static Drawable getCachedDrawable(int res) {
        Drawable drawable = (Drawable) drawableCache.get(Integer.valueOf(res));
        if (drawable != null) {
            return drawable;
        }
        drawable = loadDrawable(res, false);
        drawableCache.put(Integer.valueOf(res), drawable);
        return drawable;
    }

    /**
     * Non-menu variant of loadPressableDrawable; the result is not cached.
     */
    public static Drawable getPressableDrawable(int res) {
        return loadPressableDrawable(res, false);
    }
}
