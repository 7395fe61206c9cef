/*
 * Prints which activity the launcher entry of the manifest points to and the native calls its
 * startup recorded in main.log.
 */
package com.elroto.android;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/* Starts the app as its host would: the manifest's launcher activity, created, started, resumed. */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(context.getPackageName());
		// Takes the first matching activity; get(0) throws when no launcher activity is declared.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> launcher =
			Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() creates, starts and resumes the activity, so startup's log lines are written
		// before they are read.
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		System.out.println("started " + activity.getClass().getName());
		// The log is printed as it is, with no check on its content.
		System.out.print(new String(Files.readAllBytes(Paths.get(
			activity.getApplicationInfo().dataDir, "main.log"))));
	}
}
