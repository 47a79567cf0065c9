/* Stand-in for the game's native library rust_project (built from Rust in the game). It exports every native method that the
   Java plugins declare: get_jni_env_pointer answers with the JNIEnv pointer it was called with, and each callback writes
   "<callback> <pointer>" to android.util.Log (tag "rust_project"), so that a test can read which callback got which pointer. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_solvaro_android_1jni_AndroidJNI_get_1jni_1env_1pointer(JNIEnv *env, jclass cls)
{
	char text[32];
	snprintf(text, sizeof text, "%p", (void *) env);
	return (*env)->NewStringUTF(env, text);
}

/* mangled is the JNI name of the method, where "_1" stands for "_". */
static void trace(JNIEnv *env, const char *mangled, jlong pointer)
{
	char line[96];
	int n = 0;
	for (const char *c = mangled; *c && n < 64; c++) {
		line[n++] = *c;
		if (c[0] == '_' && c[1] == '1')
			c++;
	}
	snprintf(line + n, sizeof line - n, " %lld", (long long) pointer);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "rust_project"), (*env)->NewStringUTF(env, line));
}

#define CALLBACK(cls, name) \
	JNIEXPORT void JNICALL Java_com_solvaro_##cls##_##name(JNIEnv *env, jclass c, jlong pointer) { trace(env, #name, pointer); }
#define APPLOVIN(name) CALLBACK(android_1applovin_AndroidAppLovin, name)

CALLBACK(android_1review_AndroidReview, reviewFinishedCallback)
APPLOVIN(ad_1initialized)
APPLOVIN(banner_1ad_1loaded)
APPLOVIN(banner_1ad_1load_1failed)
APPLOVIN(banner_1ad_1clicked)
APPLOVIN(banner_1ad_1display_1failed)
APPLOVIN(banner_1ad_1expanded)
APPLOVIN(banner_1ad_1collapsed)
APPLOVIN(banner_1ad_1hide_1failed)
APPLOVIN(interstitial_1ad_1loaded)
APPLOVIN(interstitial_1ad_1displayed)
APPLOVIN(interstitial_1ad_1hidden)
APPLOVIN(interstitial_1ad_1load_1failed)
APPLOVIN(interstitial_1ad_1clicked)
APPLOVIN(interstitial_1ad_1display_1failed)
APPLOVIN(rewarded_1ad_1loaded)
APPLOVIN(rewarded_1ad_1load_1failed)
APPLOVIN(rewarded_1ad_1clicked)
APPLOVIN(rewarded_1ad_1displayed)
APPLOVIN(rewarded_1ad_1hidden)
APPLOVIN(rewarded_1ad_1display_1failed)
APPLOVIN(rewarded_1ad_1video_1started)
APPLOVIN(rewarded_1ad_1video_1completed)
APPLOVIN(rewarded_1ad_1user_1rewarded)
