package com.android.mixplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.services.OperationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does for the tests what the device does for the app: binds OperationService when the app asks
 * for it (Robolectric hands out no binder by itself), then starts the launcher activity that the
 * manifest names.
 */
public final class AppHost {

	private AppHost() {
	}

	public static ActivityController<BrowseActivity> launch(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, OperationService.class);
		OperationService operations = Robolectric.buildService(OperationService.class, service).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
				new ComponentName(app, OperationService.class), operations.onBind(service));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent != null) {
			launch = intent.setComponent(launch.getComponent());
		}
		@SuppressWarnings("unchecked")
		Class<BrowseActivity> launcher = (Class<BrowseActivity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<BrowseActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}
}
