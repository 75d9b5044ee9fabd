/*
 * Stand-in for libcom.melnovo.hklib.so, one of the Melnovo engine's closed native libraries.
 * NOT the real library: the Java code declares no native method that lives here, it only loads
 * the library (MelnovoApplication's static block, MelnovoNativeBridge.ensureLoaded), so this
 * stand-in only answers the load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
