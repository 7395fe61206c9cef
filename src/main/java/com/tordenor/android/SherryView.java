package com.tordenor.android;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.opengl.GLSurfaceView;

/* The game's GL view: hands the surface size and each frame to the native side. */
public class SherryView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public SherryView(Context context)
	{
		super(context);
		
		setRenderer(this);
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
	
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		initView(width, height);
	}
	
	public void onDrawFrame(GL10 gl)
	{
		drawView();
	}
	
	native public static void initView(int width, int height);
	native public static void drawView();
}
