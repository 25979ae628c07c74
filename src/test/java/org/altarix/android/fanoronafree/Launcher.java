/*
 * Starts the activity that the package manager resolves for a MAIN/LAUNCHER intent in the app's
 * package, so tests run whatever activity the manifest marks as launcher.
 */
package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does: the activity comes from the manifest's launcher entry.
 */
public class Launcher {
	public static Activity launch() throws ClassNotFoundException {
		return controller().get();
	}

	public static ActivityController<? extends Activity> controller() throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolves the launcher intent to the activity's package and class names, which are then
		// set on the intent.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup() takes the activity through create, start and resume, so launch() returns it
		// visible.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
				.setup();
	}
}
