/*
 * Stand-in for libmain.so, the game's native code, which this repository does not hold.
 * It implements the natives that SherryActivity and SherryView declare, keeps the activity
 * handed over by setThis, and appends one line a call (its name and arguments) to main.log
 * in the write path. setUseSensor answers the three sensors that SherryActivity forwards.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define SH_CM_USE_GRVY 0x00000010
#define SH_CM_USE_GROS 0x00000020
#define SH_CM_USE_OREN 0x00000040

static char logPath[4096];
static jobject activity;

static void trace(const char *format, ...)
{
	FILE *f;
	va_list args;

	if(logPath[0] == '\0' || (f = fopen(logPath, "a")) == NULL)
		return;
	va_start(args, format);
	vfprintf(f, format, args);
	va_end(args);
	fputc('\n', f);
	fclose(f);
}

#define ACTIVITY(name) JNICALL Java_com_tordenor_android_SherryActivity_##name
#define VIEW(name) JNICALL Java_com_tordenor_android_SherryView_##name

JNIEXPORT void ACTIVITY(setWritePath)(JNIEnv *env, jclass cls, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);

	snprintf(logPath, sizeof logPath, "%smain.log", s);
	trace("setWritePath %s", s);
	(*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void ACTIVITY(setReadPath)(JNIEnv *env, jclass cls, jstring readpath, jstring sdpath)
{
	const char *r = (*env)->GetStringUTFChars(env, readpath, NULL);
	const char *sd = (*env)->GetStringUTFChars(env, sdpath, NULL);

	trace("setReadPath %s %s", r, sd);
	(*env)->ReleaseStringUTFChars(env, readpath, r);
	(*env)->ReleaseStringUTFChars(env, sdpath, sd);
}

JNIEXPORT void ACTIVITY(setThis)(JNIEnv *env, jclass cls, jobject ct)
{
	if(activity)
		(*env)->DeleteGlobalRef(env, activity);
	activity = (*env)->NewGlobalRef(env, ct);
	trace("setThis");
}

JNIEXPORT void ACTIVITY(endView)(JNIEnv *env, jclass cls)
{
	if(activity)
		(*env)->DeleteGlobalRef(env, activity);
	activity = NULL;
	trace("endView");
}

JNIEXPORT void ACTIVITY(callMenuFunc)(JNIEnv *env, jclass cls, jint menu_id)
{
	trace("callMenuFunc %d", menu_id);
}

JNIEXPORT void ACTIVITY(resetTouch)(JNIEnv *env, jclass cls)
{
	trace("resetTouch");
}

JNIEXPORT void ACTIVITY(setTouch)(JNIEnv *env, jclass cls, jint index, jfloat x, jfloat y, jint press)
{
	trace("setTouch %d %g %g %d", index, x, y, press);
}

JNIEXPORT void ACTIVITY(setAccelerometer)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	trace("setAccelerometer %g %g %g", x, y, z);
}

JNIEXPORT void ACTIVITY(setAccelerometerGravity)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	trace("setAccelerometerGravity %g %g %g", x, y, z);
}

JNIEXPORT void ACTIVITY(setRotationRate)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	trace("setRotationRate %g %g %g", x, y, z);
}

JNIEXPORT jint ACTIVITY(setUseSensor)(JNIEnv *env, jclass cls)
{
	return SH_CM_USE_GRVY | SH_CM_USE_GROS | SH_CM_USE_OREN;
}

JNIEXPORT void VIEW(initView)(JNIEnv *env, jclass cls, jint width, jint height)
{
	trace("initView %d %d", width, height);
}

JNIEXPORT void VIEW(drawView)(JNIEnv *env, jclass cls)
{
	trace("drawView");
}
