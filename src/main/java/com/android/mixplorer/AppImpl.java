/*
 * Holds process-wide state in static fields that the rest of the program reads directly, and fills
 * them once in onCreate: the application context, history, bookmarks, the two settings stores,
 * icons, language and theme. Static helpers use appContext to post or cancel notifications and to
 * query the package manager, screen size and free heap. setActivity and getActivity share the
 * current BaseActivity. exitApp stops file work and then either ends the process or only asks for
 * garbage collection, depending on a settings flag.
 */
package com.android.mixplorer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;

import com.android.mixplorer.activities.BaseActivity;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.FileNode;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.menu.VolumeManager;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.services.OperationService;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.SettingsStore;

public class AppImpl extends Application
{

    /**
     * Two different classes share the simple name SettingsStore: this field holds the one from the
     * menu package, while appSettings below holds the options package type.
     */
    public static com.android.mixplorer.menu.SettingsStore settings;
    public static SettingsStore               appSettings;
    public static Context                     appContext;
    public static FileNode                    history;
    public static VolumeManager               bookmarks;
    /**
     * exitApp sets this to false; nothing in this class sets it to true.
     */
    public static boolean                     running;
    private static BaseActivity     activity;

    public static void runGc()
    {
        Runtime.getRuntime().gc();
    }

    public static void cancelNotification(int id)
    {
        // Uses the id as both tag and id, the same pair showNotification posts with, so only a
        // notification posted through these helpers with this id is removed.
        getNotificationManager().cancel("" + id, id);
    }

    public static void showNotification(int id, Notification noti)
    {
        getNotificationManager().notify("" + id, id, noti);
    }

    public static void showNotificationWithIntent(Intent intent,
            String bottom, String top, int icon, int id)
    {
        // A null intent falls back to opening BrowseActivity when the notification is tapped.
        if (intent == null)
        {
            intent = new Intent(appContext, BrowseActivity.class);
        }
        Notification noti = new Notification(icon, top,
                java.lang.System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it; default lights are also
        // requested.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.defaults |= Notification.DEFAULT_LIGHTS;
        noti.tickerText = top;
        // bottom becomes the title and top the body text; FLAG_ONE_SHOT makes the pending intent
        // usable only once.
        noti = Notification.Builder.recoverBuilder(appContext, noti).setContentTitle(bottom).setContentText(top).setContentIntent(PendingIntent
                .getActivity(appContext, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT)).build();
        showNotification(id, noti);
    }

    public static void setActivity(BaseActivity input)
    {
        activity = input;
    }

    public static PackageManager pkgManager()
    {
        return appContext.getPackageManager();
    }

    public static Point getScreenSize()
    {
        return new Point(appContext.getResources().getDisplayMetrics().widthPixels, appContext
                .getResources().getDisplayMetrics().heightPixels);
    }

    public static BaseActivity getActivity()
    {
        return activity;
    }

    public static void exitApp()
    {
        running = false;
        FileUtils.shutdown();
        FileSystemRegistry.reset();
        // When the settings event flag is true, System.exit(0) ends the process and all static
        // state with it; otherwise the process stays alive and only a collection is requested.
        boolean killMp = appSettings.getEventFlag();
        if (killMp)
        {
            System.exit(0);
        }
        else
        {
            runGc();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public static long getFreeMemory()
    {
        // Heap the VM may still grow into: with a 256 MB limit and 100 MB already reserved this
        // returns 156 MB; free space inside the reserved part is not counted.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
    }

    public static NotificationManager getNotificationManager()
    {
        return ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public void onCreate()
    {
        // appContext is assigned first because the static helpers in this class read it.
        appContext = getApplicationContext();
        super.onCreate();
        history = new FileNode();
        bookmarks = new VolumeManager();
        // appSettings must exist before the lines below, which read its language and skin names.
        appSettings = new SettingsStore();
        settings = new com.android.mixplorer.menu.SettingsStore();
        FileUtils.init();
        // Called only to create the icon singleton up front; the returned instance is discarded.
        FileIcons.getInstance();
        StringResources.setPackageContext(appSettings.getLangs());
        ThemeManager.setThemePackage(appSettings.getSkinsName());
        startService(new Intent(this, OperationService.class));
    }

    @Override
    public void onLowMemory()
    {
        // Lets FileIcons release what it holds through onStop, then requests a collection.
        FileIcons.getInstance().onStop();
        runGc();
        super.onLowMemory();
    }

}
