/*
 * Stand-in for libcom.melnovo.smandroid.so, the Melnovo diagnostic engine (the maker's closed
 * native code). NOT the real engine: a small plain replacement written from its Java callers
 * (MelnovoApplication, NativeThread, MenuView, LcString, ServiceInfo).
 *
 * - jniOnCreate keeps the application and reads the engine database, a text file named by the
 *   Java system property melnovo.engine.data, else the environment variable MELNOVO_ENGINE_DATA,
 *   else stubs/data/melnovo-engine.txt (relative to the working directory). Its format is
 *   described at the top of that file.
 * - NativeThread.nativeThreadProc offers the root menu through
 *   MelnovoApplication.nativeCb_doMenuActivityCheckQuickSettings; a selected item
 *   (jniOnMenuItemSelected) opens its submenu or hands its service to nativeCb_service, after
 *   which the root menu is offered again. A cancelled menu (false) ends the procedure.
 * - ServiceInfo.jnihdr_open connects to the adapter through the registered com.melnovo.sm2lib
 *   link callbacks: Wi-Fi (nativeCb_open, nativeCb_connect, then a TCP link of its own to the
 *   adapter at melnovo.vci.address "host:port", else the database's vci line) or Bluetooth
 *   (frames through AndroidBth0.nativeCb_request). jnihdr_read asks the adapter for the
 *   service's DTCs or live values; jnihdr_close closes the link (nativeCb_close).
 *
 * Adapter frames (both directions): command, payload length (2 bytes, little-endian),
 * checksum (command + 0x55 + both length bytes, low 8 bits), payload. A reply echoes the
 * command; its payload is a status byte (0 = ok) and text:
 *   0x01 identify          -> "serial|firmware"
 *   0x21 read DTCs [ecu]   -> "P0101,47;P0300,8"
 *   0x22 read value [ecu] key -> value text
 *   0x23 clear DTCs [ecu]  -> ""
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/time.h>

#define TEXT_MAX 128
#define MAX_MENUS 16
#define MAX_ITEMS 32
#define MAX_SERVICES 32
#define MAX_TABLES 8
#define MAX_LIVE 32
#define MAX_ACTIONS 16
#define MAX_DTCS 64
#define FRAME_MAX 4096
/* Same "no adapter" code as MelnovoTransportCallbackHost. */
#define VCI_ERROR 0x0d

typedef struct {
    char text[TEXT_MAX];
} lc_string;

typedef struct {
    lc_string text;
    int icon;
    int is_menu;
    int target;
} menu_item;

typedef struct {
    int number;
    lc_string title;
    int auto_single;
    int count;
    menu_item items[MAX_ITEMS];
    volatile int selected;
} menu_t;

typedef struct {
    int id;
    lc_string name;
    lc_string units;
    char key[32];
    char value[TEXT_MAX];
} live_item;

typedef struct {
    char code[16];
    int flags;
} dtc_item;

typedef struct {
    int number;
    int service_id;
    char name[TEXT_MAX];
    int ecu;
    int table_count;
    char tables[MAX_TABLES][TEXT_MAX];
    int live_count;
    live_item live[MAX_LIVE];
    int action_count;
    int actions[MAX_ACTIONS];
    int opened;
    int dtc_count;
    dtc_item dtcs[MAX_DTCS];
} service_t;

static struct {
    int loaded;
    char vci_host[64];
    int vci_port;
    int menu_count;
    menu_t menus[MAX_MENUS];
    int service_count;
    service_t services[MAX_SERVICES];
} db;

enum { LINK_NONE, LINK_WIFI, LINK_BLUETOOTH };

static struct {
    int kind;
    jobject callbacks;
    int fd;
} link_state = { LINK_NONE, NULL, -1 };

static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject app_ref;
static char language[16] = "en";

/* ------------------------------------------------------------------ helpers -- */

static void copy_text(char *dst, size_t size, const char *src) {
    snprintf(dst, size, "%s", src == NULL ? "" : src);
}

static jstring new_string(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text == NULL ? "" : text);
}

/* Returns a Java system property as a malloc'd string, or NULL. */
static char *system_property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    if ((*env)->ExceptionCheck(env) || value == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Splits line at '|' in place; returns the field count. */
static int split_fields(char *line, char **fields, int max) {
    int count = 0;
    char *p = line;
    while (count < max) {
        fields[count++] = p;
        char *bar = strchr(p, '|');
        if (bar == NULL) {
            break;
        }
        *bar = '\0';
        p = bar + 1;
    }
    return count;
}

static menu_t *menu_by_number(int number) {
    for (int i = 0; i < db.menu_count; i++) {
        if (db.menus[i].number == number) return &db.menus[i];
    }
    return NULL;
}

static service_t *service_by_number(int number) {
    for (int i = 0; i < db.service_count; i++) {
        if (db.services[i].number == number) return &db.services[i];
    }
    return NULL;
}

/* Pointers handed to Java are checked against the tables before use. */
static menu_t *menu_from_ptr(jlong ptr) {
    for (int i = 0; i < db.menu_count; i++) {
        if ((jlong) (intptr_t) &db.menus[i] == ptr) return &db.menus[i];
    }
    return NULL;
}

static service_t *service_from_ptr(jlong ptr) {
    for (int i = 0; i < db.service_count; i++) {
        if ((jlong) (intptr_t) &db.services[i] == ptr) return &db.services[i];
    }
    return NULL;
}

/* --------------------------------------------------------------- database -- */

static void load_database(const char *path) {
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        fprintf(stderr, "melnovo engine stand-in: cannot read %s: %s\n", path, strerror(errno));
        return;
    }
    char line[512];
    char *f[8];
    while (fgets(line, sizeof line, file) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '#' || line[0] == '\0') continue;
        int n = split_fields(line, f, 8);
        if (strcmp(f[0], "vci") == 0 && n >= 3) {
            copy_text(db.vci_host, sizeof db.vci_host, f[1]);
            db.vci_port = atoi(f[2]);
        } else if (strcmp(f[0], "menu") == 0 && n >= 4 && db.menu_count < MAX_MENUS) {
            menu_t *m = &db.menus[db.menu_count++];
            m->number = atoi(f[1]);
            copy_text(m->title.text, TEXT_MAX, f[2]);
            m->auto_single = atoi(f[3]);
            m->selected = -1;
        } else if (strcmp(f[0], "item") == 0 && n >= 6) {
            menu_t *m = menu_by_number(atoi(f[1]));
            if (m == NULL || m->count >= MAX_ITEMS) continue;
            menu_item *item = &m->items[m->count++];
            copy_text(item->text.text, TEXT_MAX, f[2]);
            item->icon = atoi(f[3]);
            item->is_menu = strcmp(f[4], "menu") == 0;
            item->target = atoi(f[5]);
        } else if (strcmp(f[0], "service") == 0 && n >= 5 && db.service_count < MAX_SERVICES) {
            service_t *s = &db.services[db.service_count++];
            s->number = atoi(f[1]);
            s->service_id = atoi(f[2]);
            copy_text(s->name, TEXT_MAX, f[3]);
            s->ecu = atoi(f[4]);
        } else if (strcmp(f[0], "table") == 0 && n >= 3) {
            service_t *s = service_by_number(atoi(f[1]));
            if (s == NULL || s->table_count >= MAX_TABLES) continue;
            copy_text(s->tables[s->table_count++], TEXT_MAX, f[2]);
        } else if (strcmp(f[0], "live") == 0 && n >= 6) {
            service_t *s = service_by_number(atoi(f[1]));
            if (s == NULL || s->live_count >= MAX_LIVE) continue;
            live_item *item = &s->live[s->live_count++];
            item->id = atoi(f[2]);
            copy_text(item->name.text, TEXT_MAX, f[3]);
            copy_text(item->units.text, TEXT_MAX, f[4]);
            copy_text(item->key, sizeof item->key, f[5]);
        } else if (strcmp(f[0], "action") == 0 && n >= 3) {
            service_t *s = service_by_number(atoi(f[1]));
            if (s == NULL || s->action_count >= MAX_ACTIONS) continue;
            s->actions[s->action_count++] = atoi(f[2]);
        }
    }
    fclose(file);
    db.loaded = 1;
}

/* ------------------------------------------------------------ adapter link -- */

static jobject new_callbacks(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    /* Only links whose Java class recorded a successful nativeRegister are used. */
    jfieldID registered = (*env)->GetStaticFieldID(env, cls, "isLibRegistered", "Z");
    if (registered == NULL || !(*env)->GetStaticBooleanField(env, cls, registered)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject obj = init == NULL ? NULL : (*env)->NewObject(env, cls, init);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return obj;
}

static int call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return VCI_ERROR;
    }
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallIntMethodV(env, obj, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return VCI_ERROR;
    }
    return result;
}

static void call_close(JNIEnv *env, jobject obj) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "nativeCb_close", "()V");
    if (method != NULL) (*env)->CallVoidMethod(env, obj, method);
    (*env)->ExceptionClear(env);
}

static void vci_address(JNIEnv *env, char *host, size_t host_size, int *port) {
    copy_text(host, host_size, db.vci_host);
    *port = db.vci_port;
    char *value = system_property(env, "melnovo.vci.address");
    if (value != NULL) {
        char *colon = strrchr(value, ':');
        if (colon != NULL) {
            *colon = '\0';
            *port = atoi(colon + 1);
        }
        copy_text(host, host_size, value);
        free(value);
    }
}

static int tcp_connect(const char *host, int port) {
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t) port);
    if (inet_pton(AF_INET, host, &addr.sin_addr) != 1) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    struct timeval timeout = { 7, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static void link_close(JNIEnv *env) {
    if (link_state.fd >= 0) close(link_state.fd);
    link_state.fd = -1;
    if (link_state.callbacks != NULL) {
        call_close(env, link_state.callbacks);
        (*env)->DeleteGlobalRef(env, link_state.callbacks);
    }
    link_state.callbacks = NULL;
    link_state.kind = LINK_NONE;
}

/* Opens the first registered link whose Java side reports a connected transport. */
static int link_open(JNIEnv *env) {
    if (link_state.kind != LINK_NONE) return 0;

    jobject wifi = new_callbacks(env, "com/melnovo/sm2lib/AndroidWifi0");
    if (wifi != NULL) {
        char host[64];
        int port;
        vci_address(env, host, sizeof host, &port);
        struct in_addr ip;
        jint default_ip = inet_pton(AF_INET, host, &ip) == 1 ? (jint) ip.s_addr : 0;
        int result = call_int(env, wifi, "nativeCb_open", "(IJII)I", (jint) 1, (jlong) 0, default_ip, (jint) port);
        if (result == 0) result = call_int(env, wifi, "nativeCb_connect", "()I");
        if (result == 0) {
            int fd = tcp_connect(host, port);
            if (fd >= 0) {
                link_state.kind = LINK_WIFI;
                link_state.fd = fd;
                link_state.callbacks = (*env)->NewGlobalRef(env, wifi);
                return 0;
            }
            call_close(env, wifi);
        }
    }

    jobject bluetooth = new_callbacks(env, "com/melnovo/sm2lib/AndroidBth0");
    if (bluetooth != NULL && call_int(env, bluetooth, "nativeCb_open", "(J)I", (jlong) 0) == 0) {
        link_state.kind = LINK_BLUETOOTH;
        link_state.callbacks = (*env)->NewGlobalRef(env, bluetooth);
        return 0;
    }

    /* USB needs the adapter's bulk protocol on the file descriptor, which this stand-in lacks. */
    return VCI_ERROR;
}

static int write_all(int fd, const unsigned char *data, int length) {
    while (length > 0) {
        ssize_t n = send(fd, data, (size_t) length, 0);
        if (n <= 0) return -1;
        data += n;
        length -= (int) n;
    }
    return 0;
}

static int read_exact(int fd, unsigned char *data, int length) {
    while (length > 0) {
        ssize_t n = recv(fd, data, (size_t) length, 0);
        if (n <= 0) return -1;
        data += n;
        length -= (int) n;
    }
    return 0;
}

static unsigned char checksum(int command, int length) {
    return (unsigned char) (command + 0x55 + ((length >> 8) & 0xff) + (length & 0xff));
}

/*
 * Sends one request and copies the reply's text (after the status byte) into reply.
 * Returns the status byte, or -1 when the exchange failed.
 */
static int link_request(JNIEnv *env, int command, const unsigned char *payload, int length,
                        char *reply, int reply_size) {
    unsigned char frame[FRAME_MAX];
    if (length + 4 > FRAME_MAX) return -1;
    frame[0] = (unsigned char) command;
    frame[1] = (unsigned char) (length & 0xff);
    frame[2] = (unsigned char) ((length >> 8) & 0xff);
    frame[3] = checksum(command, length);
    if (length > 0) memcpy(frame + 4, payload, (size_t) length);
    int reply_length;

    if (link_state.kind == LINK_WIFI) {
        if (write_all(link_state.fd, frame, length + 4) != 0) return -1;
        if (read_exact(link_state.fd, frame, 4) != 0) return -1;
        reply_length = frame[1] | (frame[2] << 8);
        if (frame[3] != checksum(frame[0], reply_length) || reply_length + 4 > FRAME_MAX) return -1;
        if (read_exact(link_state.fd, frame + 4, reply_length) != 0) return -1;
    } else if (link_state.kind == LINK_BLUETOOTH) {
        jbyteArray buffer = (*env)->NewByteArray(env, FRAME_MAX);
        (*env)->SetByteArrayRegion(env, buffer, 0, length + 4, (const jbyte *) frame);
        int got = call_int(env, link_state.callbacks, "nativeCb_request", "([B)I", buffer);
        if (got < 4 || got > FRAME_MAX) return -1;
        (*env)->GetByteArrayRegion(env, buffer, 0, got, (jbyte *) frame);
        (*env)->DeleteLocalRef(env, buffer);
        reply_length = got - 4;
    } else {
        return -1;
    }
    if (frame[0] != command || reply_length < 1) return -1;
    int text_length = reply_length - 1;
    if (text_length >= reply_size) text_length = reply_size - 1;
    memcpy(reply, frame + 5, (size_t) text_length);
    reply[text_length] = '\0';
    return frame[4];
}

/* "P0101,47;P0300,8" */
static void parse_dtcs(service_t *s, char *text) {
    s->dtc_count = 0;
    char *saved = NULL;
    for (char *entry = strtok_r(text, ";", &saved); entry != NULL && s->dtc_count < MAX_DTCS;
         entry = strtok_r(NULL, ";", &saved)) {
        char *comma = strchr(entry, ',');
        dtc_item *dtc = &s->dtcs[s->dtc_count++];
        if (comma != NULL) *comma = '\0';
        copy_text(dtc->code, sizeof dtc->code, entry);
        dtc->flags = comma != NULL ? atoi(comma + 1) : 0;
    }
}

/* SAE two-byte form: P=0, C=1, B=2, U=3 in the top two bits, then the four hex digits. */
static int dtc_dword(const char *code) {
    static const char letters[] = "PCBU";
    const char *letter = code[0] != '\0' ? strchr(letters, code[0]) : NULL;
    if (letter == NULL || strlen(code) != 5) return 0;
    return (int) (((letter - letters) << 14) | (strtol(code + 1, NULL, 16) & 0x3fff));
}

/* ------------------------------------------------------- MelnovoApplication -- */

JNIEXPORT void JNICALL Java_com_melnovo_MelnovoApplication_jniOnCreate(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&engine_lock);
    if (app_ref != NULL) (*env)->DeleteGlobalRef(env, app_ref);
    app_ref = (*env)->NewGlobalRef(env, thiz);
    if (!db.loaded) {
        char *path = system_property(env, "melnovo.engine.data");
        const char *chosen = path != NULL ? path : getenv("MELNOVO_ENGINE_DATA");
        load_database(chosen != NULL ? chosen : "stubs/data/melnovo-engine.txt");
        free(path);
    }
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_melnovo_MelnovoApplication_jniOnTerminate(JNIEnv *env, jobject thiz) {
    (void) thiz;
    pthread_mutex_lock(&engine_lock);
    if (app_ref != NULL) (*env)->DeleteGlobalRef(env, app_ref);
    app_ref = NULL;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_melnovo_MelnovoApplication_jniOnPreferenceChange(JNIEnv *env, jobject thiz) {
    /* The stand-in keeps no preference-driven settings. */
    (void) env;
    (void) thiz;
}

JNIEXPORT void JNICALL Java_com_melnovo_MelnovoApplication_jniOnMenuItemSelected(JNIEnv *env, jobject thiz,
                                                                                jlong menu_ptr, jint index) {
    (void) env;
    (void) thiz;
    menu_t *m = menu_from_ptr(menu_ptr);
    if (m != NULL && index >= 0 && index < m->count) m->selected = index;
}

JNIEXPORT void JNICALL Java_com_melnovo_MelnovoApplication_jniNameValueBoxResultCallBack(
        JNIEnv *env, jobject thiz, jlong box, jlong result, jdouble number, jstring text) {
    /* The stand-in never opens a name/value box, so no result is awaited. */
    (void) env; (void) thiz; (void) box; (void) result; (void) number; (void) text;
}

/* ------------------------------------------------------------- NativeThread -- */

JNIEXPORT void JNICALL Java_com_melnovo_NativeThread_nativeThreadProc(JNIEnv *env, jobject thiz) {
    (void) thiz;
    pthread_mutex_lock(&engine_lock);
    jobject app = app_ref == NULL ? NULL : (*env)->NewLocalRef(env, app_ref);
    pthread_mutex_unlock(&engine_lock);
    if (app == NULL || db.menu_count == 0) return;

    jclass cls = (*env)->GetObjectClass(env, app);
    jmethodID show_menu = (*env)->GetMethodID(env, cls, "nativeCb_doMenuActivityCheckQuickSettings", "(JZ)Z");
    jmethodID service = (*env)->GetMethodID(env, cls, "nativeCb_service", "(J)I");
    if (show_menu == NULL || service == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }

    menu_t *current = &db.menus[0];
    while (current != NULL) {
        current->selected = -1;
        jboolean chosen = (*env)->CallBooleanMethod(env, app, show_menu, (jlong) (intptr_t) current, JNI_FALSE);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
            return;
        }
        if (!chosen) return; /* cancelled: back to the host */
        int index = current->selected;
        if (index < 0 || index >= current->count) continue; /* nothing chosen: offer again */
        menu_item *item = &current->items[index];
        if (item->is_menu) {
            current = menu_by_number(item->target);
            continue;
        }
        service_t *s = service_by_number(item->target);
        if (s != NULL) {
            (*env)->CallIntMethod(env, app, service, (jlong) (intptr_t) s);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        current = &db.menus[0]; /* back to the root menu for the next service */
    }
}

/* ----------------------------------------------------------- MenuView, LcString -- */

JNIEXPORT jint JNICALL Java_com_melnovo_MenuView_jniGetItemCount(JNIEnv *env, jclass cls, jlong menu_ptr) {
    (void) env; (void) cls;
    menu_t *m = menu_from_ptr(menu_ptr);
    return m == NULL ? 0 : m->count;
}

JNIEXPORT jboolean JNICALL Java_com_melnovo_MenuView_jniIsAutoSelectSingleItem(JNIEnv *env, jclass cls, jlong menu_ptr) {
    (void) env; (void) cls;
    menu_t *m = menu_from_ptr(menu_ptr);
    return m != NULL && m->auto_single ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_melnovo_MenuView_jniGetItemLcText(JNIEnv *env, jclass cls, jlong menu_ptr, jint index) {
    (void) env; (void) cls;
    menu_t *m = menu_from_ptr(menu_ptr);
    if (m == NULL || index < 0 || index >= m->count) return 0;
    return (jlong) (intptr_t) &m->items[index].text;
}

JNIEXPORT jint JNICALL Java_com_melnovo_MenuView_jniGetItemIconId(JNIEnv *env, jclass cls, jlong menu_ptr, jint index) {
    (void) env; (void) cls;
    menu_t *m = menu_from_ptr(menu_ptr);
    if (m == NULL || index < 0 || index >= m->count) return -1;
    return m->items[index].icon;
}

JNIEXPORT jlong JNICALL Java_com_melnovo_MenuView_jniGetLcTitle(JNIEnv *env, jclass cls, jlong menu_ptr) {
    (void) env; (void) cls;
    menu_t *m = menu_from_ptr(menu_ptr);
    return m == NULL ? 0 : (jlong) (intptr_t) &m->title;
}

JNIEXPORT void JNICALL Java_com_melnovo_LcString_setDefaultLanguage(JNIEnv *env, jclass cls, jobject locale) {
    (void) cls;
    if (locale == NULL) return;
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, locale), "getLanguage", "()Ljava/lang/String;");
    jstring value = get == NULL ? NULL : (jstring) (*env)->CallObjectMethod(env, locale, get);
    if ((*env)->ExceptionCheck(env) || value == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy_text(language, sizeof language, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* The stand-in's database holds one text per string, used whatever the default language. */
JNIEXPORT jstring JNICALL Java_com_melnovo_LcString_getLocalized(JNIEnv *env, jclass cls, jlong lc_ptr) {
    (void) cls;
    if (lc_ptr == 0) return NULL;
    return new_string(env, ((const lc_string *) (intptr_t) lc_ptr)->text);
}

/* -------------------------------------------------------------- ServiceInfo -- */

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1open(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    service_t *s = service_from_ptr(ptr);
    if (s == NULL) return VCI_ERROR;
    if (link_open(env) != 0) return VCI_ERROR;
    char reply[TEXT_MAX];
    if (link_request(env, 0x01, NULL, 0, reply, sizeof reply) != 0) {
        link_close(env);
        return VCI_ERROR;
    }
    s->opened = 1;
    s->dtc_count = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1read(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    service_t *s = service_from_ptr(ptr);
    if (s == NULL || !s->opened) return VCI_ERROR;
    unsigned char request[40];
    char reply[FRAME_MAX];
    request[0] = (unsigned char) s->ecu;
    if (s->service_id == 1) {
        int status = link_request(env, 0x21, request, 1, reply, sizeof reply);
        if (status != 0) return status < 0 ? VCI_ERROR : status;
        parse_dtcs(s, reply);
    } else if (s->service_id == 0) {
        for (int i = 0; i < s->live_count; i++) {
            live_item *item = &s->live[i];
            size_t key_length = strlen(item->key);
            memcpy(request + 1, item->key, key_length);
            int status = link_request(env, 0x22, request, (int) key_length + 1, reply, sizeof reply);
            if (status < 0) return VCI_ERROR;
            copy_text(item->value, sizeof item->value, status == 0 ? reply : "");
        }
    }
    return 0;
}

/* Writing a DTC service clears the ECU's fault memory; other services have nothing to write. */
JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1write(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    service_t *s = service_from_ptr(ptr);
    if (s == NULL || !s->opened) return VCI_ERROR;
    if (s->service_id != 1) return 0;
    unsigned char request[1] = { (unsigned char) s->ecu };
    char reply[TEXT_MAX];
    int status = link_request(env, 0x23, request, 1, reply, sizeof reply);
    if (status == 0) s->dtc_count = 0;
    return status < 0 ? VCI_ERROR : status;
}

JNIEXPORT void JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1close(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    service_t *s = service_from_ptr(ptr);
    if (s != NULL) s->opened = 0;
    link_close(env);
}

JNIEXPORT jstring JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1getName(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return new_string(env, s == NULL ? "" : s->name);
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1getServiceId(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL ? -1 : s->service_id;
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1getActionButtonCount(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL ? 0 : s->action_count;
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jnihdr_1getActionButtonId(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL || index < 0 || index >= s->action_count ? -1 : s->actions[index];
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1getEcuId(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL ? 0 : s->ecu;
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItemCount(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL ? 0 : s->live_count;
}

static live_item *live_at(jlong ptr, jint index) {
    service_t *s = service_from_ptr(ptr);
    return s == NULL || index < 0 || index >= s->live_count ? NULL : &s->live[index];
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItem_1Id(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) env; (void) thiz;
    live_item *item = live_at(ptr, index);
    return item == NULL ? -1 : item->id;
}

/* Flag 1: the adapter returned no value for the item. */
JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItem_1Flags(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) env; (void) thiz;
    live_item *item = live_at(ptr, index);
    return item == NULL || item->value[0] == '\0' ? 1 : 0;
}

JNIEXPORT jstring JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItem_1NameLocalized(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) thiz;
    live_item *item = live_at(ptr, index);
    return new_string(env, item == NULL ? "" : item->name.text);
}

JNIEXPORT jstring JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItem_1UnitsLocalized(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) thiz;
    live_item *item = live_at(ptr, index);
    return new_string(env, item == NULL ? "" : item->units.text);
}

JNIEXPORT jstring JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItem_1ValueStringLocalized(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) thiz;
    live_item *item = live_at(ptr, index);
    return new_string(env, item == NULL ? "" : item->value);
}

JNIEXPORT jdouble JNICALL Java_com_melnovo_ServiceInfo_jniLiveData_1GetItem_1ValueFloat(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) env; (void) thiz;
    live_item *item = live_at(ptr, index);
    return item == NULL ? 0.0 : strtod(item->value, NULL);
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniDtc_1GetItemCount(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL ? 0 : s->dtc_count;
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniDtc_1GetDtcTableCount(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return s == NULL ? 0 : s->table_count;
}

JNIEXPORT jstring JNICALL Java_com_melnovo_ServiceInfo_jniDtc_1GetDtcTableName(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) thiz;
    service_t *s = service_from_ptr(ptr);
    return new_string(env, s == NULL || index < 0 || index >= s->table_count ? "" : s->tables[index]);
}

static dtc_item *dtc_at(jlong ptr, jint index) {
    service_t *s = service_from_ptr(ptr);
    return s == NULL || index < 0 || index >= s->dtc_count ? NULL : &s->dtcs[index];
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniDtc_1GetItem_1CodeDword(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) env; (void) thiz;
    dtc_item *dtc = dtc_at(ptr, index);
    return dtc == NULL ? 0 : dtc_dword(dtc->code);
}

JNIEXPORT jstring JNICALL Java_com_melnovo_ServiceInfo_jniDtc_1GetItem_1CodeString(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) thiz;
    dtc_item *dtc = dtc_at(ptr, index);
    return new_string(env, dtc == NULL ? "" : dtc->code);
}

JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniDtc_1GetItem_1Flags(JNIEnv *env, jobject thiz, jlong ptr, jint index) {
    (void) env; (void) thiz;
    dtc_item *dtc = dtc_at(ptr, index);
    return dtc == NULL ? 0 : dtc->flags;
}

/* The stand-in's services carry no table data. */
JNIEXPORT jint JNICALL Java_com_melnovo_ServiceInfo_jniTableData_1GetRowCount(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz; (void) ptr;
    return 0;
}
