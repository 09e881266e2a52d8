/* Stand-in for the app's native key library libAWSWEBCREDENTAIL: the credential getters hand back
   the stand-in S3 bucket's credentials from the environment (HI5GIF_S3_ACCESS_KEY/SECRET_KEY). */
#include <jni.h>
#include <stdlib.h>

static jstring fromEnv(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_tornerio_ndk_AWS_GetMYACCESSKEYID(JNIEnv *env, jclass cls) {
    return fromEnv(env, "HI5GIF_S3_ACCESS_KEY");
}

JNIEXPORT jstring JNICALL Java_com_tornerio_ndk_AWS_GetMYSECRETKEY(JNIEnv *env, jclass cls) {
    return fromEnv(env, "HI5GIF_S3_SECRET_KEY");
}
