/* Stand-in for the game's native library "game" (the cocos2d-x game is not rebuilt): prints what
   the game is told and keeps the last of it in the system property "game.told". */
#include <jni.h>
#include <stdio.h>

static void told(JNIEnv *env, jstring what) {
    const char *s = (*env)->GetStringUTFChars(env, what, NULL);
    printf("game told: %s\n", s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, what, s);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, "game.told"), what);
}

JNIEXPORT void JNICALL Java_com_lorlera_mds_MDS_postNotification(JNIEnv *env, jclass cls, jstring msg) {
    told(env, msg);
}

JNIEXPORT void JNICALL Java_com_lorlera_mds_MDS_paySucceedFormJava(JNIEnv *env, jobject self) {
    told(env, (*env)->NewStringUTF(env, "paySucceed"));
}
