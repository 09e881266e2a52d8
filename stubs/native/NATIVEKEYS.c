/* Stand-in for the app's native key library libNATIVEKEYS: the S3 credential getters hand back the
   stand-in bucket's credentials from the environment; the ad-unit getters have no unit (null), so
   the app keeps its placeholder ad ids. */
#include <jni.h>
#include <stdlib.h>

static jstring fromEnv(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_example_manoj_c_1native_Bitmap_get3DKey(JNIEnv *env, jclass cls) {
    return fromEnv(env, "HI5GIF_S3_ACCESS_KEY");
}

JNIEXPORT jstring JNICALL Java_com_example_manoj_c_1native_Bitmap_get3Dsceratekey(JNIEnv *env, jclass cls) {
    return fromEnv(env, "HI5GIF_S3_SECRET_KEY");
}

JNIEXPORT jstring JNICALL Java_com_example_manoj_c_1native_Bitmap_simpleB(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_example_manoj_c_1native_Bitmap_simpleI(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_example_manoj_c_1native_Bitmap_simpleMN(JNIEnv *env, jclass cls) { return NULL; }
