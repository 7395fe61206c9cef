/*
 * Runs the afkoremaka activity under Robolectric and checks what it hands to the native side by
 * reading main.log in the app's data directory, where each native call shows up as its name
 * followed by its arguments. Startup always writes setWritePath, setReadPath and setThis first, so
 * most tests compare only the lines after the last setThis or resetTouch. Asset tests write their
 * own zip and point sourceDir at it before starting. Dialog tests click a button and then drain
 * the main looper so the button's listener has run before they assert.
 */
package com.elroto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordenor.android.SherryView;

@RunWith(RobolectricTestRunner.class)
public class AfkoremakaTest
{
	/**
	 * The tests set sourceDir on this object before start() so the activity takes its assets from
	 * an archive they built.
	 */
	private final ApplicationInfo appInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
	
	/**
	 * setup() takes the activity through create, start and resume, so every call its startup makes
	 * is already in the log on return.
	 */
	private afkoremaka start()
	{
		return Robolectric.buildActivity(afkoremaka.class).setup().get();
	}
	
	private List<String> log() throws Exception
	{
		return Files.readAllLines(new File(appInfo.dataDir, "main.log").toPath());
	}
	
	/**
	 * lastIndexOf gives -1 when the line is absent, so the +1 turns that into 0 and the whole log
	 * comes back; taking the last match keeps only what the newest event produced.
	 */
	private List<String> logAfter(String line) throws Exception
	{
		List<String> log = log();
		return log.subList(log.lastIndexOf(line) + 1, log.size());
	}
	
	/**
	 * Idling runs the work the click posted, so the dialog's effect is visible to the next
	 * assertion.
	 */
	private void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void startHandsPathsAndActivityToNativeAndShowsSherryView() throws Exception
	{
		afkoremaka activity = start();
		
		String external = android.os.Environment.getExternalStorageDirectory().toString();
		// The read path holds the files directory and then external storage, separated by one
		// space.
		assertEquals(Arrays.asList("setWritePath " + appInfo.dataDir + "/",
			"setReadPath " + appInfo.dataDir + "/files/ " + external, "setThis"), log());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof SherryView);
	}
	
	/**
	 * Each entry's content is its name plus the time, and its timestamp is that time, so a test
	 * can tell which archive and which entry a copied file came from.
	 */
	private void apk(long entryTime, String... names) throws Exception
	{
		File apk = new File(appInfo.dataDir, "test.apk");
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			for(String name : names)
			{
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(entryTime);
				zip.putNextEntry(entry);
				zip.write((name + entryTime).getBytes());
			}
		}
		appInfo.sourceDir = apk.getPath();
	}
	
	@Test
	public void assetsAreCopiedWhenMissingOrOlder() throws Exception
	{
		File files = new File(appInfo.dataDir, "files");
		// older.txt is dated 100 s before the archive's entries and newer.txt 100 s after, so only
		// older.txt should be overwritten.
		long entryTime = 1600000000000L;
		File older = new File(files, "older.txt"), newer = new File(files, "newer.txt");
		files.mkdirs();
		Files.write(older.toPath(), "old".getBytes());
		Files.write(newer.toPath(), "mine".getBytes());
		older.setLastModified(entryTime - 100000);
		newer.setLastModified(entryTime + 100000);
		apk(entryTime, "assets/img/a.txt", "assets/older.txt", "assets/newer.txt", "res/b.txt");
		
		start();
		
		File copied = new File(files, "img/a.txt");
		assertEquals("assets/img/a.txt" + entryTime, new String(Files.readAllBytes(copied.toPath())));
		assertEquals("assets/older.txt" + entryTime, new String(Files.readAllBytes(older.toPath())));
		assertEquals("mine", new String(Files.readAllBytes(newer.toPath())));
		// Only entries under assets/ are copied, with that prefix dropped; res/b.txt lands
		// nowhere.
		assertFalse(new File(files, "b.txt").exists() || new File(files, "res").exists());
		// An update built before that copy was made still replaces it.
		apk(entryTime + 200000, "assets/img/a.txt");
		start();
		// The second archive's time, 1600000200000, now appears in the copied file's content.
		assertEquals("assets/img/a.txt" + (entryTime + 200000), new String(Files.readAllBytes(copied.toPath())));
	}
	
	@Test
	public void unreadableApkLeavesStartGoing() throws Exception
	{
		// No file exists at this path, so reading the archive fails.
		appInfo.sourceDir = new File(appInfo.dataDir, "missing.apk").getPath();
		
		start();
		
		// Index 2 is the third call, so startup still reached setThis after the failed read.
		assertEquals("setThis", log().get(2));
	}
	
	@Test
	public void menuIsInflatedAndSelectionGivesItsIndex() throws Exception
	{
		afkoremaka activity = start();
		
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(R.id.menu_id1, menu.getItem(0).getItemId());
		activity.onOptionsItemSelected(menu.getItem(0));
		// Selecting the first item sends its index, 0, to the native menu call.
		assertEquals(Arrays.asList("callMenuFunc 0"), logAfter("setThis"));
	}
	
	/**
	 * Pointer i has id i and sits at (10·i, 20·i), so pointer 1 is at (10, 20).
	 */
	private MotionEvent touch(int action, int count)
	{
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for(int i = 0; i < count; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * i;
			coords[i].y = 20 * i;
		}
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
	
	@Test
	public void touchReportsUpToFivePointsAndTheLiftedOneReleased() throws Exception
	{
		afkoremaka activity = start();
		
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		// Each setTouch line reads as pointer, x, y and a flag that is 1 while the pointer is
		// down.
		assertEquals(Arrays.asList("resetTouch", "setTouch 0 0 0 1"), logAfter("setThis"));
		// The pointer index 1 is shifted into the action, marking pointer 1 as the one that went
		// down.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
			| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2));
		assertEquals(Arrays.asList("setTouch 0 0 0 1", "setTouch 1 10 20 1"), logAfter("resetTouch"));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP
			| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2));
		// The lifted pointer is reported again with its flag 0.
		assertEquals(Arrays.asList("setTouch 0 0 0 1", "setTouch 1 10 20 1", "setTouch 1 10 20 0"),
			logAfter("resetTouch"));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 6));
		// Six pointers give five lines after the newest resetTouch, so only the first five points
		// are reported.
		assertEquals(5, logAfter("resetTouch").size());
	}
	
	@Test
	public void sensorsReachTheirNativeCallsUntilPause() throws Exception
	{
		// Only create() runs here so the sensors exist before start and resume register the
		// listener.
		ActivityController<afkoremaka> controller = Robolectric.buildActivity(afkoremaka.class).create();
		ShadowSensorManager sensors = shadowOf((SensorManager)
			controller.get().getSystemService(Context.SENSOR_SERVICE));
		// Each event's first value is its sensor type (1, 4 and 3), which shows below that the
		// accelerometer feeds setAccelerometerGravity, the gyroscope setAccelerometer and
		// orientation setRotationRate.
		int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ORIENTATION};
		for(int type : types)
			sensors.addSensor(ShadowSensor.newInstance(type));
		controller.start().resume();
		
		for(int type : types)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getSensorList(type).get(0))
				.setValues(new float[] {type, 2, 3}).setTimestamp(1).build());
		assertEquals(Arrays.asList("setAccelerometerGravity 1 2 3", "setAccelerometer 4 2 3",
			"setRotationRate 3 2 3"), logAfter("setThis"));
		controller.pause();
		// Pausing removes the activity as a sensor listener.
		assertFalse(sensors.hasListener(controller.get()));
	}
	
	@Test
	public void backKeyAsksBeforeFinishing()
	{
		afkoremaka activity = start();
		
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("アプリを終了しますか？", shadowOf(dialog).getMessage().toString());
		// The negative button closes the dialog and leaves the activity running.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void openWebBrowserViewsTheUrl()
	{
		afkoremaka activity = start();
		
		activity.OpenWebBrowser("https://example.com/a");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/a"), intent.getData());
	}
	
	@Test
	public void inputDialogShowsAndReturnsTheTextAndCancelEmptiesIt() throws Exception
	{
		afkoremaka activity = start();
		
		// Called on the main thread, it returns the default text at once.
		assertEquals("name", activity.OpenInputDialog("Title", "name"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals(android.R.drawable.ic_dialog_info, shadowOf(dialog).getIconId());
		EditText field = (EditText)shadowOf(dialog).getView();
		// Cancelling empties the field that held the default text.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", field.getText().toString());
		// Called from another thread, as the native side does, it waits for the typed text.
		String[] typed = new String[1];
		Thread caller = new Thread(() -> typed[0] = activity.OpenInputDialog("Title", "name"));
		caller.start();
		// The dialog is built on the main thread, so the looper is drained until a new dialog
		// replaces the old one or the caller ends.
		while(caller.isAlive() && ShadowAlertDialog.getLatestAlertDialog() == dialog)
			shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText("typed");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// join waits for the caller to receive the text from the positive button before it is
		// checked.
		caller.join();
		assertEquals("typed", typed[0]);
	}
	
	@Test
	public void sherryViewHandsSizeAndFramesToNative() throws Exception
	{
		ViewGroup content = start().findViewById(android.R.id.content);
		SherryView view = (SherryView)content.getChildAt(0);
		
		// The GL argument is passed as null since these callbacks only pass the size and the frame
		// on.
		view.onSurfaceChanged(null, 320, 480);
		view.onDrawFrame(null);
		assertEquals(Arrays.asList("initView 320 480", "drawView"), logAfter("setThis"));
	}
}
