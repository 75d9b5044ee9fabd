/*
 * Stand-in for the Maxi Diag (AP200) adapter's closed library libj2534.so, NOT the real thing.
 * It holds only the natives of com.ixteto.mobvdt200.jnilibs.vci.VciForJni that the app calls
 * (the identity read in MaxiAp200NativeBridge.identitySummary): getSerialNumber, JnigetSerial,
 * getVersionName, JniGetVCIInfoFirmwareVersion. The "adapter" is a small key=value file,
 * $AP200_STUB_DEVICE or else stubs/ap200/device.txt (relative to the working directory);
 * without it every value is "", which the app shows as an unreadable identity.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Copies the value of key from the device file into out ("" when absent). */
static void read_device_value(const char *key, char *out, size_t out_len) {
    const char *path = getenv("AP200_STUB_DEVICE");
    char line[256];
    size_t key_len = strlen(key);
    FILE *f;
    out[0] = '\0';
    if (path == NULL || path[0] == '\0') path = "stubs/ap200/device.txt";
    f = fopen(path, "r");
    if (f == NULL) return;
    while (fgets(line, sizeof line, f) != NULL) {
        if (line[0] == '#' || strncmp(line, key, key_len) != 0 || line[key_len] != '=') continue;
        strncpy(out, line + key_len + 1, out_len - 1);
        out[out_len - 1] = '\0';
        out[strcspn(out, "\r\n")] = '\0';
        break;
    }
    fclose(f);
}

static jstring device_string(JNIEnv *env, const char *key) {
    char value[128];
    read_device_value(key, value, sizeof value);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_com_ixteto_mobvdt200_jnilibs_vci_VciForJni_getSerialNumber(JNIEnv *env, jclass cls) {
    (void) cls;
    return device_string(env, "serial");
}

JNIEXPORT jstring JNICALL Java_com_ixteto_mobvdt200_jnilibs_vci_VciForJni_JnigetSerial(JNIEnv *env, jclass cls) {
    (void) cls;
    return device_string(env, "serial");
}

JNIEXPORT jstring JNICALL Java_com_ixteto_mobvdt200_jnilibs_vci_VciForJni_getVersionName(JNIEnv *env, jclass cls) {
    (void) cls;
    return device_string(env, "version");
}

JNIEXPORT jstring JNICALL Java_com_ixteto_mobvdt200_jnilibs_vci_VciForJni_JniGetVCIInfoFirmwareVersion(JNIEnv *env, jclass cls) {
    (void) cls;
    return device_string(env, "firmware");
}
