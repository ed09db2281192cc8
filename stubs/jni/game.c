/* Stand-in for the game's native library "game" (the cocos2d-x game is not rebuilt): keeps the
   last thing the game is told in the system property "game.told". */
#include <jni.h>

static void told(JNIEnv *env, jstring what) {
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
