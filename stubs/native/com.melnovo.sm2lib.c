/*
 * Stand-in for libcom.melnovo.sm2lib.so, the Melnovo engine's closed adapter-link library.
 * NOT the real library: a plain replacement written from the Java callers in
 * com.melnovo.sm2lib (AndroidBth0, AndroidUsb1, AndroidWifi0).
 *
 * nativeRegister checks that the link class carries the nativeCb_* callbacks the engine
 * stand-in (com.melnovo.smandroid.c) calls; a missing one leaves NoSuchMethodError pending, so
 * the Java side keeps the link unregistered. findIPV4ByMac looks the MAC up in the kernel's
 * ARP table.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <arpa/inet.h>

static int has_methods(JNIEnv *env, jclass cls, const char *const *methods) {
    for (int i = 0; methods[i] != NULL; i += 2) {
        if ((*env)->GetMethodID(env, cls, methods[i], methods[i + 1]) == NULL) {
            return 0; /* NoSuchMethodError stays pending for the Java caller */
        }
    }
    return 1;
}

static const char *const BTH0_METHODS[] = {
    "nativeCb_open", "(J)I", "nativeCb_request", "([B)I", "nativeCb_reconnect", "()I",
    "nativeCb_close", "()V", "nativeCb_disconnect", "()V", NULL
};

static const char *const USB1_METHODS[] = {
    "nativeCb_open", "(Ljava/nio/ByteBuffer;)I", "nativeCb_reconnect", "()I",
    "nativeCb_getFd", "()I", "nativeCb_close", "()V", "nativeCb_disconnect", "()V", NULL
};

static const char *const WIFI0_METHODS[] = {
    "nativeCb_open", "(IJII)I", "nativeCb_connect", "()I", "nativeCb_getIPV4Address", "()I",
    "nativeCb_close", "()V", "nativeCb_disconnect", "()V", NULL
};

JNIEXPORT void JNICALL Java_com_melnovo_sm2lib_AndroidBth0_nativeRegister(JNIEnv *env, jclass cls) {
    has_methods(env, cls, BTH0_METHODS);
}

JNIEXPORT void JNICALL Java_com_melnovo_sm2lib_AndroidBth0_nativeUnregister(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}

JNIEXPORT void JNICALL Java_com_melnovo_sm2lib_AndroidUsb1_nativeRegister(JNIEnv *env, jclass cls) {
    has_methods(env, cls, USB1_METHODS);
}

JNIEXPORT void JNICALL Java_com_melnovo_sm2lib_AndroidUsb1_nativeUnregister(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}

JNIEXPORT void JNICALL Java_com_melnovo_sm2lib_AndroidWifi0_nativeRegister(JNIEnv *env, jclass cls) {
    has_methods(env, cls, WIFI0_METHODS);
}

JNIEXPORT void JNICALL Java_com_melnovo_sm2lib_AndroidWifi0_nativeUnregister(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
}

/*
 * The MAC is the low 48 bits, first octet highest. Returns the IPv4 address from
 * /proc/net/arp in the byte order of the Wi-Fi callbacks (first octet in the low byte), or 0.
 */
JNIEXPORT jint JNICALL Java_com_melnovo_sm2lib_AndroidWifi0_findIPV4ByMac(JNIEnv *env, jclass cls, jlong mac) {
    (void) env;
    (void) cls;
    char wanted[18];
    snprintf(wanted, sizeof wanted, "%02x:%02x:%02x:%02x:%02x:%02x",
             (unsigned) ((mac >> 40) & 0xff), (unsigned) ((mac >> 32) & 0xff),
             (unsigned) ((mac >> 24) & 0xff), (unsigned) ((mac >> 16) & 0xff),
             (unsigned) ((mac >> 8) & 0xff), (unsigned) (mac & 0xff));
    FILE *arp = fopen("/proc/net/arp", "r");
    if (arp == NULL) {
        return 0;
    }
    char line[256];
    jint found = 0;
    while (fgets(line, sizeof line, arp) != NULL) {
        char ip[64], hw[64];
        if (sscanf(line, "%63s %*s %*s %63s", ip, hw) != 2) {
            continue;
        }
        if (strcasecmp(hw, wanted) == 0) {
            struct in_addr addr;
            if (inet_pton(AF_INET, ip, &addr) == 1) {
                const unsigned char *b = (const unsigned char *) &addr.s_addr;
                found = (jint) (b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned) b[3] << 24));
                break;
            }
        }
    }
    fclose(arp);
    return found;
}
