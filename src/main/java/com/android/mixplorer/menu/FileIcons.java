/*
 * Maps file extensions to icon drawables and decides what picture an image view or file list row
 * shows: a folder image, a thumbnail from the shared ThumbLoader, or the extension's icon. One
 * instance is built lazily by getInstance, whose constructor fills the extension table. destroy
 * stops and clears the loader and drops the instance, so the next getInstance builds a fresh one.
 * The lifecycle methods forward pause, resume, trim and eviction to the current instance's loader,
 * and do nothing once it has been destroyed.
 */
package com.android.mixplorer.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.ViewMode;
import com.android.mixplorer.thumb.ThumbLoader;
import com.android.mixplorer.thumb.ThumbRequest;

import java.util.HashMap;
import java.util.Map;

public class FileIcons {

  /**
   * One loader serves both loadIcon's direct thumbnail fetches and setItemIcon's requests, so the
   * lifecycle calls below affect both.
   */
  private final ThumbLoader thumbCache = new ThumbLoader();
  // Keyed by the hash code of the file extension
  private final Map iconMap = new HashMap<Integer, Integer>(149);
  /**
   * Null until the first getInstance call, and null again after destroy.
   */
  private static FileIcons instance;

  private FileIcons() {
    registerExtensions(FileUtils.split("png,jpg,jpeg,jpe,gif,bmp,wbmp,webp,tif,tiff,picture", ","), R.drawable.file_icon_image);
    registerExtensions(FileUtils.split("apk", ","), R.drawable.file_icon_apk);
    registerExtensions(FileUtils.split("doc,docx,rtf,odt", ","), R.drawable.file_icon_doc);
    registerExtensions(FileUtils.split("pdf", ","), R.drawable.file_icon_pdf);
    registerExtensions(FileUtils.split("mp3,wma,wav,mid,ogg,wv,mpc,ape,amr,m4a,3gpp,flac,aif,aiff", ","), R.drawable.file_icon_audio);
    registerExtensions(FileUtils.split("txt,log", ","), R.drawable.file_icon_read);
    registerExtensions(FileUtils.split("snappy,arj,lzma,tgz,tbz2,txz,gz,bz2,xz,zip,rar,tar,pack,mtz,mib,jar,dump,ar,cpio,b1,cbz,gtar,ejb3,par,ear,sar,gzip,bzip2", ","), R.drawable.file_icon_archive);
    // Later registrations overwrite earlier ones for the same extension: rar is also in the
    // archive list above, so it ends up mapped to file_icon_rar.
    registerExtensions(FileUtils.split("cbr,rar", ","), R.drawable.file_icon_rar);
    registerExtensions(FileUtils.split("7z", ","), R.drawable.file_icon_7z);
    registerExtensions(FileUtils.split("torrent", ","), R.drawable.file_icon_torrent);
    registerExtensions(FileUtils.split("mp4,wmv,mpeg,m4v,3gp,3g2,3gpp2,asf,mkv,mpg,flv,webm,ts,avi,rmvb,mts,m2ts,mov,m2v,mod,mpe,mpeg2,mpeg4,mpv,nsv,rm,tod,trp,tp,vob,vro,ogm,ogv", ","), R.drawable.file_icon_video);
    registerExtensions(FileUtils.split("m3u,java,cs,htaccess,php,js,ssjs,jsp,cfm,sql,py,fstab,sh,rb,rbw,smx,lasso,cgi,ipl,pl,c,csp,aspx,asp,avfp,lp,op,tcl,dna,tpl,r,w,ini,conf,config,cfg,prop,bat,vcf,micfg", ","), R.drawable.file_icon_script);
    registerExtensions(FileUtils.split("aes,lrc,rc,sw,so,db,db-journal,trace,nomedia,nosearch", ","), R.drawable.file_icon_system);
    registerExtensions(FileUtils.split("tex,xml,htm,html,xhtml,css,json", ","), R.drawable.file_icon_markup);
    registerExtensions(FileUtils.split("xslx,xls,xlsx,ods", ","), R.drawable.file_icon_excel);
    registerExtensions(FileUtils.split("ppt,pptx,ppsx,pps,odp", ","), R.drawable.file_icon_ppoint);
    registerExtensions(FileUtils.split("swf", ","), R.drawable.file_icon_swf);
    registerExtensions(FileUtils.split("ttf", ","), R.drawable.file_icon_ttf);
  }

  /**
   * destroy resets the field, so a later call rebuilds the extension table and creates a new
   * loader.
   */
  public static FileIcons getInstance() {
    if (instance == null) {
      instance = new FileIcons();
    }
    return instance;
  }

  /**
   * Each extension is stored by its String hashCode, so a lookup only matches text with the same
   * case; "PNG" hashes differently from "png" and gets the default icon.
   */
  private void registerExtensions(String[] extensions, int iconRes) {
    for (String ext : extensions) {
      iconMap.put(ext.hashCode(), iconRes);
    }
  }

  /**
   * Stops the loader before clearing it, then drops the instance; the instance-guarded methods do
   * nothing until getInstance is called again.
   */
  public static void destroy() {
    if (instance != null) {
      instance.thumbCache.stop();
      instance.thumbCache.clearAll();
      instance = null;
    }
  }

  /**
   * With an ImageView, the picture is set on the view and null is returned; without one, the
   * bitmap is returned for the caller to use.
   */
  public Bitmap loadIcon(ImageView iv, String fullPath, boolean folder, String ext) {
    Bitmap res = null;
    if (folder) {
      if (iv != null) {
        FileUtils.setBackground(iv, null);
        iv.setImageDrawable(ThemeManager.loadDrawable(R.drawable.folder, false));
      } else {
        // With no view to draw into, the folder bitmap is tinted with the theme's folder colour
        // and returned.
        res = BitmapUtils.tintBitmap(ThemeManager.loadBitmap(R.drawable.folder), ThemeManager.getColor(ThemeKey.TINT_FOLDER));
      }
    } else {
      if (iv != null) {
        // The framed background is set first so it stays for the extension-icon fallback; a found
        // image or video thumbnail swaps it below.
        FileUtils.setBackground(iv, ThemeManager.getFramedIcons());
      }
      MediaCategory mc = FileTypes.getCategory(ext);
      Bitmap thumb = null;
      // Only APK, image and video files get a thumbnail attempt, and only with a non-empty path,
      // because the request is keyed by fullPath.hashCode().
      if ((mc == MediaCategory.APK || (mc == MediaCategory.IMAGE) || (mc == MediaCategory.VIDEO)) && !TextUtils.isEmpty(fullPath)) {
        thumb = thumbCache.loadThumbnail(new ThumbRequest(null, fullPath, fullPath.hashCode(), mc, "", ext));
        if (iv != null && thumb != null) {
          // APK thumbnails keep the framed-icon background set above.
          if (mc != MediaCategory.APK) {
            FileUtils.setBackground(iv, ThemeManager.getFrameImageVideoIcons());
          }
          iv.setImageBitmap(thumb);
          return null;
        }
      }
      if (thumb == null) {
        Drawable d = getIcon(ext);
        // Assumes the themed icon is a BitmapDrawable; any other drawable type makes this cast
        // throw.
        thumb = ((BitmapDrawable) d).getBitmap();
        if (iv != null && thumb != null) {
          iv.setImageBitmap(thumb);
          return null;
        }
      }
      // Reached only when there is no view or the bitmap is null, so the caller receives the
      // thumbnail or icon bitmap itself.
      res = thumb;
    }
    return res;
  }

  public Drawable getIcon(String ext) {
    // ext must not be null, since its hashCode is taken; an unregistered extension falls back to
    // file_icon_default.
    Integer val = (Integer) iconMap.get(ext.hashCode());
    return ThemeManager.getCachedDrawable(val != null ? val : R.drawable.file_icon_default);
  }

  /**
   * Only clears the current loader's disk cache using the given activity; the activity is not
   * kept.
   */
  public void bindActivity(Activity act) {
    if (instance != null) {
      instance.thumbCache.clearDiskCache(act);
    }
  }

  /**
   * Chooses a border and an icon for one list row. Folders first decide which path and category
   * represent them; then folders and files each walk an ordered chain of cases, where the first
   * match wins.
   */
  public void setItemIcon(FileItemView v, FileItem ci, ViewMode fsViewMode) {
    v.reset();
    v.dimmed = ci.isHidden();
    boolean isThumbNailsEnabled = AppImpl.appSettings.isThumbnailsEnabled();
    MediaCategory category;
    String path;
    boolean thumb = false;
    if (ci.isDirectory()) {
      path = ci.getPath();
      // Analyzed views show a preview thumbnail only for visible, non-aliased folders whose scan
      // filled both info and subCategory, and only when thumbnails are enabled.
      if (fsViewMode.isAnalyzed() && !ci.isHidden() && ci.getInfo().length() > 0 && ci.subCategory != null && ci.getAlias().length() <= 0) {
        // The thumbnail is the preview file's, which the folder scan put in the item's info.
        path = ci.getInfo();
        category = ci.subCategory;
        thumb = isThumbNailsEnabled;
      } else {
        category = ci.category;
      }
    } else {
      // Aliased files use the alias as their path and MISC as their category, which keeps them out
      // of the thumbnail branches below.
      path = ci.getAlias().length() > 0 ? ci.getAlias() : ci.getPath();
      if (ci.getAlias().length() <= 0) {
        category = ci.category;
      } else {
        category = MediaCategory.MISC;
      }
    }
    if (ci.isDirectory()) {
      v.setFolderBorder(ThemeManager.getCachedDrawable(R.drawable.folder));
      // The folder order is: highlighted mark, then preview thumbnail, symlink sign, analyzed
      // audio sign, and otherwise a transparent overlay on the folder border.
      if (v.highlighted) {
        v.setIcon(ThemeManager.getCachedDrawable(R.drawable.folder_sign_encfs));
      } else if (thumb) {
        // The extension comes from the preview file's name, not the folder's; if the request is
        // declined, the overlay is cleared to transparent.
        if (!thumbCache.requestThumbnail(v, path, category, ci.getPath(), FileUtils.getExtension(FileUtils.getName(path)))) {
          v.setIcon(ThemeManager.transparentDrawable);
        }
      } else if (ci.getAlias().length() > 0) {
        v.setIcon(ThemeManager.getCachedDrawable(R.drawable.folder_sign_sym));
      } else if (fsViewMode.isAnalyzed() && ci.category == MediaCategory.AUDIO) {
        v.setIcon(ThemeManager.getCachedDrawable(R.drawable.folder_sign_audio));
      } else {
        v.setIcon(ThemeManager.transparentDrawable);
      }
    } else if (!v.viewMode.isNotClear()) {
      v.setFolderBorder(null);
      v.setIcon(null);
    } else if (ci.getAlias().length() > 0) {
      v.setFolderBorder(ThemeManager.getFramedIcons());
      v.setIcon(ThemeManager.loadDrawable(R.drawable.file_icon_sym, false));
    } else if (isThumbNailsEnabled && ci.isRoot && category == MediaCategory.AUDIO && "mp3".equalsIgnoreCase(ci.typeName)) {
      v.setFolderBorder(ThemeManager.getFramedIcons());
      // When foldersFirst is set or requestThumbnail returns false, the generic category icon is
      // shown instead; the same pattern repeats for APK, video and image.
      if (!ci.foldersFirst && thumbCache.requestThumbnail(v, path, category, ci.getPath(), ci.typeName)) {
        // work is done in requestThumbnail
      } else {
        v.setIcon(ThemeManager.getAudioFileIcon());
      }
    } else if (isThumbNailsEnabled && category == MediaCategory.APK) {
      v.setFolderBorder(ThemeManager.getFrameApkIcons());
      if (!ci.foldersFirst && thumbCache.requestThumbnail(v, path, category, ci.getPath(), ci.typeName)) {
        // work is done in requestThumbnail
      } else {
        v.setIcon(ThemeManager.getApkFileIcon());
      }
    } else if (isThumbNailsEnabled && category == MediaCategory.VIDEO) {
      v.setFolderBorder(ThemeManager.getFrameImageVideoIcons());
      if (!ci.foldersFirst && thumbCache.requestThumbnail(v, path, category, ci.getPath(), ci.typeName)) {
        // work is done in requestThumbnail
      } else {
        v.setIcon(ThemeManager.getVideoFileIcon());
      }
    } else if (isThumbNailsEnabled && category == MediaCategory.IMAGE) {
      v.setFolderBorder(ThemeManager.getFrameImageVideoIcons());
      if (!ci.foldersFirst && thumbCache.requestThumbnail(v, path, category, ci.getPath(), ci.typeName)) {
        // work is done in requestThumbnail
      } else {
        v.setIcon(ThemeManager.getImageFileIcon());
      }
    } else {
      // Everything else, including the thumbnail categories when thumbnails are off, gets the
      // extension icon from getIcon.
      v.setFolderBorder(ThemeManager.getFramedIcons());
      v.setIcon(getIcon(ci.typeName));
    }
  }

  /**
   * Returns the loader's removeThumb result for the hash, or false when no instance exists.
   */
  public boolean hasCachedIcon(int hash) {
    return instance != null && instance.thumbCache.removeThumb(hash);
  }

  public void onPause() {
    if (instance != null) {
      instance.thumbCache.pause();
    }
  }

  public void onResume() {
    if (instance != null) {
      instance.thumbCache.resume();
    }
  }

  /**
   * Stopping only trims the loader's memory; the loader itself is stopped by destroy.
   */
  public void onStop() {
    if (instance != null) {
      instance.thumbCache.trimMemory();
    }
  }

  public void onLowMemory() {
    if (instance != null) {
      instance.thumbCache.evictUnused();
    }
  }
}
