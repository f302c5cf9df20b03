package com.android.mixplorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.services.OperationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
		idle();
		return controller;
	}

	/** Starts the app and answers the first-run lock prompt with Cancel, as a user who sets no lock. */
	public static ActivityController<BrowseActivity> start(Intent intent) throws Exception {
		ActivityController<BrowseActivity> controller = launch(intent);
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.cancel).performClick();
		idle();
		return controller;
	}

	/** Lets the browse threads finish and their results reach the screen. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
	}
}
