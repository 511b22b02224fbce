/*
 * jniutils: the native side of MobileExtension_LoadJNIUtils. It keeps the activity that Java
 * hands it, so that native code can reach it later.
 */
#include <jni.h>

static jobject g_activity = NULL;

JNIEXPORT void JNICALL
Java_com_quavovel_mobile_MobileExtensionContext_SetActivity( JNIEnv *env, jclass clazz, jobject activity )
{
	(void) clazz;
	if ( g_activity != NULL ) {
		(*env)->DeleteGlobalRef( env, g_activity );
		g_activity = NULL;
	}
	if ( activity != NULL ) {
		g_activity = (*env)->NewGlobalRef( env, activity );
	}
}
