/*
 * Hosts a native engine. On creation it sets the native read and write paths, copies packaged
 * assets out of the APK, shows a full-screen SherryView and hands itself to native code. Input
 * then flows one way into native code: touch points, sensor readings filtered by a native flag
 * mask, and menu item indices. While the activity is resumed, the sensors are registered and the
 * view runs, and pausing stops both. The back key opens a quit dialog whose finish leads to
 * endView and process exit.
 */
package com.tordenor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SherryActivity extends Activity implements SensorEventListener
{	
	/**
	 * Single-bit flags tested against the mask from setUseSensor, and onSensorChanged checks the
	 * GRVY, GROS and OREN bits.
	 */
	public static final int SH_CM_USE_GPS	= 0x00000080;
	public static final int SH_CM_USE_GROS	= 0x00000020;
	public static final int SH_CM_USE_GRVY	= 0x00000010;
	public static final int SH_CM_USE_OREN	= 0x00000040;

	private SensorManager mSensorManager;
	
	// Menu resource and the id of its first item
	protected int menu_res_id;
	protected int menu_res_id_first;
	
	/**
	 * Both native libraries load when the class is first initialised, before any native method
	 * below can be called.
	 */
	static
	{
		System.loadLibrary("openal");
		System.loadLibrary("main");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		// No menu unless a subclass sets one
		menu_res_id = 0;
		menu_res_id_first = 0;
        
		// Full screen without title bar, keep the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, so the window is set up before the
		// view is created.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Paths are set and assets copied before SherryView is constructed.
        InitialiseApp();
        
        mView = new SherryView(getApplication());
        

        setContentView(mView);
        
		setThis(this);
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mView.onResume();
		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		{
			// The returned mask does not choose what is registered here, and onSensorChanged reads
			// it again.
			setUseSensor();
			
			List<Sensor> sensors;
	    	// Accelerometer
	    	sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	    	// The first sensor of each type is registered whatever the mask says. A device without
	    	// that type gets no registration for it.
	    	if(sensors.size() > 0)
	    	{
	    		mSensorManager.registerListener(this,
	    				sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
	    	}
			
			// Gyroscope
	    	sensors = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
	    	if(sensors.size() > 0)
	    	{
	    		mSensorManager.registerListener(this,
	    				sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
	    	}

	    	// Orientation
	    	sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
	    	if(sensors.size() > 0)
	    	{
	    		mSensorManager.registerListener(this,
	    				sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
	    	}
		}
	}
	
	@Override                                                                               
	protected void onPause()
	{
		super.onPause();
		
		mView.onPause();
		
		mSensorManager.unregisterListener(this);
	}
    
    @Override
    protected void onDestroy()
    {
    	// endView runs before super.onDestroy, and System.exit then ends the whole process.
    	endView();
	    super.onDestroy();
		System.exit(-1);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// With the default 0 no menu is inflated.
		if(menu_res_id != 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menu_res_id, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/* Passes the selected item's index within the menu to the native side. */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Index relative to the first item: with menu_res_id_first 0x7f040000, an item with id
		// 0x7f040002 passes 2. If no subclass set the field, the raw id is passed.
		int menu_id = id - menu_res_id_first;
		
		callMenuFunc(menu_id);
		
		return super.onOptionsItemSelected(item);
	}
    
    public void OpenWebBrowser(String url)
    {
    	Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(it);
    }
    
	// Sets the native paths and copies the APK's assets into the files directory
	// when they are missing or older than the packaged copy
	protected void InitialiseApp()
	{
	    ApplicationInfo appInfo = getApplication().getApplicationInfo();
	    // The native side also gets the external storage root as a second read path.
	    String ReadPath = appInfo.dataDir + "/files/";
        String ReadPath_SD = Environment.getExternalStorageDirectory().toString();
	    
		setWritePath(appInfo.dataDir + "/");
		setReadPath(ReadPath, ReadPath_SD);
		
		try
		{
			byte[] buffer = new byte[4096];
			
			FileInputStream fIn = new FileInputStream(appInfo.sourceDir);
			ZipInputStream zIn =
				new ZipInputStream(new BufferedInputStream(fIn));
			
			for(ZipEntry entry; (entry = zIn.getNextEntry()) != null; )
			{
				String outFilename = entry.getName();	// file name
				if(outFilename.startsWith("assets/")) {
					// For example, assets/snd/a.ogg becomes <dataDir>/files/snd/a.ogg, and the
					// pattern has no regex metacharacters, so it matches literally.
					outFilename = outFilename.replaceFirst("assets/", ReadPath);
					
					boolean copy = true;
					
					File outFile = new File(outFilename);
				    if(outFile.exists())
				    {
				    	// An existing file is kept when its date is at least the entry's, so
				    	// unchanged assets are not rewritten on each launch.
				    	if(outFile.lastModified() >= entry.getTime())
				    		copy = false;
				    }
					
					if(copy)
					{
						outFile.getParentFile().mkdirs();
						outFile.createNewFile();
						
						FileOutputStream fOut = new FileOutputStream(outFile);
						BufferedOutputStream bOut =
							new BufferedOutputStream(fOut, buffer.length);
						int size;
						// read returns -1 at the end of the current entry, so this copies exactly
						// one entry.
						while((size = zIn.read(buffer, 0, buffer.length)) != -1)
						{
							bOut.write(buffer, 0, size);
						}
						
						bOut.flush();
						bOut.close();
						// The copy takes the entry's date, so a later entry replaces it.
						outFile.setLastModified(entry.getTime());
					}
				}
			}
			
			zIn.close();
			fIn.close();
		}
		catch(IOException e)
		{
			// An I/O failure stops extraction at that entry, files already written stay, and
			// onCreate continues.
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes up to five touch points to the native side.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int pointerCount = event.getPointerCount();
		
		// Clear the native touch state before reporting the current points
		int action = event.getAction();
		resetTouch();
        // The low byte holds the action, and for pointer actions the next bits hold the pointer
        // index. Actions not listed, such as ACTION_UP, leave only the reset, so no point is
        // reported.
        switch(action & MotionEvent.ACTION_MASK)
        {

        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
        	int press = 1;
        	// At most five points are sent, at indices 0 to 4, and further fingers are ignored.
        	int loopMax = pointerCount < 5 ? pointerCount : 5;
        	for(int loop = 0; loop < loopMax; loop++)
        	{
        		setTouch(loop, event.getX(loop), event.getY(loop), press);
        	}
            break;
            
        // A pointer was lifted
        case MotionEvent.ACTION_POINTER_UP:
        	press = 1;
        	loopMax = pointerCount < 5 ? pointerCount : 5;
        	for(int loop = 0; loop < loopMax; loop++)
        	{
        		setTouch(loop, event.getX(loop), event.getY(loop), press);
        		// For action 0x0106 the masked action is ACTION_POINTER_UP and the index is 1, so
        		// point 1 is sent pressed, then released. An index of 5 or more is never marked.
        		if((action & MotionEvent.ACTION_POINTER_ID_MASK) >>
        			MotionEvent.ACTION_POINTER_ID_SHIFT == loop) {
        			// Mark the lifted pointer as released
        			setTouch(loop, event.getX(loop), event.getY(loop), 0);
        		}
        	}
            break;
            
        case MotionEvent.ACTION_MOVE:
        	press = 1;
        	loopMax = pointerCount < 5 ? pointerCount : 5;
        	for(int loop = 0; loop < loopMax; loop++)
        	{
        		setTouch(loop, event.getX(loop), event.getY(loop), press);
        	}
            break;
        }
		
		return super.onTouchEvent(event);
	}
	
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	public void onSensorChanged(SensorEvent event)
	{
		// The mask is read from native code on each event, so native code can switch sensors
		// without re-registering.
		int sensor = setUseSensor();

		// Accelerometer
		if((sensor & SH_CM_USE_GRVY) == SH_CM_USE_GRVY)
		{
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				setAccelerometerGravity(event.values[0], event.values[1], event.values[2]);
			}
		}
		
		// Gyroscope
		if((sensor & SH_CM_USE_GROS) == SH_CM_USE_GROS)
		{
			if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
			{
				setAccelerometer(event.values[0], event.values[1], event.values[2]);
			}
		}
		
		// Orientation
		if((sensor & SH_CM_USE_OREN) == SH_CM_USE_OREN)
		{
			if(event.sensor.getType() == Sensor.TYPE_ORIENTATION)
			{
				setRotationRate(event.values[0], event.values[1], event.values[2]);
			}
		}
	}

	native public static void setThis(SherryActivity ct);
	
	native public static void setWritePath(String path);
	native public static void setReadPath(String readpath, String sdpath);
	
	native public static void endView();
	
    native public static void callMenuFunc(int menu_id);

	native public static void resetTouch();
	
	/**
	 * index runs from 0 to 4, and press is 1 for a held point and 0 for the lifted pointer.
	 */
	native public static void setTouch(int index, float x, float y, int press);
	
	native public static void setAccelerometer(float x, float y, float z);
	native public static void setAccelerometerGravity(float x, float y, float z);
	native public static void setRotationRate(float x, float y, float z);
	
	// Returns the SH_CM_USE_* flags of the sensors in use
	native public static int setUseSensor();
	
	private SherryView mView;
	
	
	@Override                                                                               
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is consumed, and other keys return false.
		boolean ret = false;
		
		// Back key asks before quitting
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			showDialog(0);
			ret = true;
		}
		
		return ret;
	}
	
	// Quit confirmation dialog
	@Override                                                                               
	public Dialog onCreateDialog(int id)
	{
		// Only id 0 builds a dialog, and any other id returns null.
		Dialog dialog = null;
		
		switch(id)
		{
		case 0:
			// Not cancelable, so only the two buttons close it.
			dialog = new AlertDialog.Builder(this)
			.setMessage("アプリを終了しますか？")
			.setCancelable(false)
			.setPositiveButton("終了",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					// Finishing leads to onDestroy, which ends the native view and the process.
					SherryActivity.this.finish();
				}})
			.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				}})
			.create();
			break;
		}
		
		return dialog;
	}

	public String OpenInputDialog(String title, String inptext)
	{
		// The negative button clears the text, so a cancel returns an empty string, while the
		// positive button keeps what was typed.
		final EditText editView = new EditText(this);
		
		editView.setText(inptext);

		// Released when the dialog closes, whichever way.
		final CountDownLatch closed = new CountDownLatch(1);
		
		// Dialogs are shown on the UI thread.
		runOnUiThread(new Runnable() { public void run() {
		new AlertDialog.Builder(SherryActivity.this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setView(editView)
			.setPositiveButton("入力する",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}})
			.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editView.setText("");
					}})
			.show()
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Dismiss follows either button, so the latch is released in both cases.
					closed.countDown();
				}});
		}});
		
		// Another thread waits for the user's answer. The UI thread cannot wait for its own
		// dialog, so there the text is returned as the dialog opens.
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			try {
				// If interrupted, it prints the trace and returns the text as it stands.
				closed.await();
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return editView.getText().toString();
	}
}
