/*
 * STAND-IN for libkdx_offline_ai.so, the on-device language-model runtime behind
 * com.milezo.sdxandroid.ai.offline.KdxOfflineAiNative. It is NOT a language model and not the real
 * library: it lets the offline/hybrid AI path run here.
 *
 * "Model" file it loads: the 4 bytes "GGUF", then text lines
 *     keyword<TAB>ACTION_ID<TAB>read|write<TAB>next step
 * ('#' lines are comments; table order is priority; "write" marks an action that waits for the
 * user's Allow and gets an "## AI evaluation" block). A completion is built from the prompt it is
 * given: the words of the "User request:" (rarer words weigh more) pick the most related lines of the "Current context:"
 * block as findings, DTC-like codes found in the prompt are listed, the first table keyword found in
 * the request chooses the next step and the ACTION line, and the reply uses the "## " headings the
 * system prompt asks for. Deterministic: temperature and threads are ignored; contextTokens bounds
 * how much context is read (about 4 bytes a token), maxTokens how much is written.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_ENTRIES 128
#define MAX_WORDS 32
#define MAX_FINDINGS 4

typedef struct {
    char keyword[64];
    char action[48];
    int write;
    char step[256];
} Entry;

static Entry g_entries[MAX_ENTRIES];
static int g_count = 0;
static int g_loaded = 0;
static int g_context_tokens = 2048;

typedef struct {
    char *data;
    size_t len;
    size_t cap;
} Buf;

static void buf_add(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 1024;
        while (b->len + n + 1 > cap) cap *= 2;
        char *grown = realloc(b->data, cap);
        if (!grown) return;
        b->data = grown;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void copy_field(char *dst, size_t cap, const char *src, size_t n) {
    if (n >= cap) n = cap - 1;
    memcpy(dst, src, n);
    dst[n] = '\0';
}

static void release_model(void) {
    g_count = 0;
    g_loaded = 0;
}

/* Parses "keyword\tACTION\tread|write\tstep" lines after the magic. */
static int parse_model(const char *text, size_t len) {
    size_t pos = 0;
    while (pos < len && g_count < MAX_ENTRIES) {
        size_t end = pos;
        while (end < len && text[end] != '\n') end++;
        const char *line = text + pos;
        size_t n = end - pos;
        if (n > 0 && line[n - 1] == '\r') n--;
        if (n > 0 && line[0] != '#') {
            const char *field[4];
            size_t flen[4];
            int count = 0;
            size_t start = 0;
            for (size_t i = 0; i <= n && count < 4; i++) {
                if (i == n || line[i] == '\t') {
                    field[count] = line + start;
                    flen[count] = i - start;
                    count++;
                    start = i + 1;
                }
            }
            if (count == 4 && flen[0] > 0 && flen[1] > 0) {
                Entry *e = &g_entries[g_count++];
                copy_field(e->keyword, sizeof e->keyword, field[0], flen[0]);
                for (char *c = e->keyword; *c; c++) *c = (char) tolower((unsigned char) *c);
                copy_field(e->action, sizeof e->action, field[1], flen[1]);
                e->write = flen[2] == 5 && strncmp(field[2], "write", 5) == 0;
                copy_field(e->step, sizeof e->step, field[3], flen[3]);
            }
        }
        pos = end + 1;
    }
    return g_count;
}

JNIEXPORT jboolean JNICALL Java_com_milezo_sdxandroid_ai_offline_KdxOfflineAiNative_nativeLoadModel
  (JNIEnv *env, jclass cls, jstring jpath, jint contextTokens, jint threads) {
    (void) cls;
    (void) threads;
    release_model();
    if (jpath == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return JNI_FALSE;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL) return JNI_FALSE;
    Buf text = {0};
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) buf_add(&text, chunk, n);
    fclose(f);
    int ok = text.len > 4 && memcmp(text.data, "GGUF", 4) == 0 && parse_model(text.data + 4, text.len - 4) > 0;
    free(text.data);
    if (!ok) {
        release_model();
        return JNI_FALSE;
    }
    g_context_tokens = contextTokens > 0 ? contextTokens : 2048;
    g_loaded = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_milezo_sdxandroid_ai_offline_KdxOfflineAiNative_nativeReleaseModel
  (JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    release_model();
}

JNIEXPORT jboolean JNICALL Java_com_milezo_sdxandroid_ai_offline_KdxOfflineAiNative_nativeIsModelLoaded
  (JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    return g_loaded ? JNI_TRUE : JNI_FALSE;
}

/* Case-insensitive whole-word search. */
static int has_word(const char *hay, size_t hay_len, const char *word) {
    size_t wl = strlen(word);
    if (wl == 0 || wl > hay_len) return 0;
    for (size_t i = 0; i + wl <= hay_len; i++) {
        if (strncasecmp(hay + i, word, wl) != 0) continue;
        int start_ok = i == 0 || !isalnum((unsigned char) hay[i - 1]);
        int end_ok = i + wl == hay_len || !isalnum((unsigned char) hay[i + wl]);
        if (start_ok && end_ok) return 1;
    }
    return 0;
}

static int is_stop_word(const char *w) {
    static const char *stop[] = {"the", "and", "for", "what", "why", "how", "this", "that", "with",
                                 "does", "are", "can", "you", "please", "should", "there", "from", NULL};
    for (int i = 0; stop[i]; i++) if (strcmp(stop[i], w) == 0) return 1;
    return 0;
}

/* Appends at most max bytes of s, never splitting a UTF-8 sequence. */
static void add_clipped(Buf *b, const char *s, size_t n, size_t max) {
    if (n > max) {
        n = max;
        while (n > 0 && ((unsigned char) s[n] & 0xC0) == 0x80) n--;
    }
    buf_add(b, s, n);
}

typedef struct {
    const char *text;
    size_t len;
    int score;
} Line;

JNIEXPORT jstring JNICALL Java_com_milezo_sdxandroid_ai_offline_KdxOfflineAiNative_nativeComplete
  (JNIEnv *env, jclass cls, jstring jsystem, jstring juser, jint maxTokens, jfloat temperature) {
    (void) cls;
    (void) temperature;
    if (!g_loaded || juser == NULL) return NULL;
    const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
    if (user == NULL) return NULL;
    const char *system = jsystem != NULL ? (*env)->GetStringUTFChars(env, jsystem, NULL) : NULL;
    size_t user_len = strlen(user);

    /* Request and context as buildUserMessage lays them out; without markers all is request. */
    const char *request = user;
    size_t request_len = user_len;
    const char *context = "";
    size_t context_len = 0;
    const char *req_mark = strstr(user, "User request:");
    const char *ctx_mark = strstr(user, "Current context:");
    if (req_mark) {
        request = req_mark + strlen("User request:");
        request_len = (ctx_mark && ctx_mark > request ? (size_t) (ctx_mark - request) : strlen(request));
    }
    if (ctx_mark) {
        context = ctx_mark + strlen("Current context:");
        context_len = strlen(context);
    }
    while (request_len > 0 && isspace((unsigned char) *request)) { request++; request_len--; }
    while (request_len > 0 && isspace((unsigned char) request[request_len - 1])) request_len--;
    size_t context_cap = (size_t) g_context_tokens * 4;
    if (context_len > context_cap) context_len = context_cap;

    /* Request words (3+ letters, no stop words). */
    char words[MAX_WORDS][32];
    int word_count = 0;
    for (size_t i = 0; i < request_len && word_count < MAX_WORDS;) {
        while (i < request_len && !isalnum((unsigned char) request[i])) i++;
        size_t start = i;
        while (i < request_len && isalnum((unsigned char) request[i])) i++;
        size_t n = i - start;
        if (n >= 3 && n < sizeof words[0]) {
            for (size_t k = 0; k < n; k++) words[word_count][k] = (char) tolower((unsigned char) request[start + k]);
            words[word_count][n] = '\0';
            if (!is_stop_word(words[word_count])) word_count++;
        }
    }

    /* Context lines scored by how many request words they hold. */
    Line lines[256];
    int line_count = 0;
    Line warnings[3];
    int warning_count = 0;
    for (size_t pos = 0; pos < context_len && line_count < 256;) {
        size_t end = pos;
        while (end < context_len && context[end] != '\n') end++;
        const char *s = context + pos;
        size_t n = end - pos;
        pos = end + 1;
        while (n > 0 && (isspace((unsigned char) *s) || *s == '-' || *s == '*')) { s++; n--; }
        while (n > 0 && isspace((unsigned char) s[n - 1])) n--;
        if (n < 3 || *s == '#' || *s == '=' || strncmp(s, "---", 3) == 0) continue;
        int duplicate = 0;
        for (int i = 0; i < line_count && !duplicate; i++) {
            duplicate = lines[i].len == n && memcmp(lines[i].text, s, n) == 0;
        }
        if (duplicate) continue;
        lines[line_count].text = s;
        lines[line_count].len = n;
        lines[line_count].score = 0;
        line_count++;
        if (warning_count < 3 && (has_word(s, n, "warning") || has_word(s, n, "warnings")
                || has_word(s, n, "battery") || has_word(s, n, "ignition") || has_word(s, n, "safety"))) {
            warnings[warning_count++] = lines[line_count - 1];
        }
    }

    /* A request word scores more in a line the fewer context lines hold it. */
    for (int w = 0; w < word_count; w++) {
        int holders = 0;
        for (int i = 0; i < line_count; i++) holders += has_word(lines[i].text, lines[i].len, words[w]);
        if (holders == 0) continue;
        for (int i = 0; i < line_count; i++) {
            if (has_word(lines[i].text, lines[i].len, words[w])) lines[i].score += 1000 / holders;
        }
    }

    /* Findings: best-scoring lines; with no overlap the first session lines. */
    int picked[MAX_FINDINGS];
    int picked_count = 0;
    while (picked_count < MAX_FINDINGS) {
        int best = -1;
        for (int i = 0; i < line_count; i++) {
            int taken = 0;
            for (int k = 0; k < picked_count; k++) taken |= picked[k] == i;
            if (!taken && (best < 0 || lines[i].score > lines[best].score)) best = i;
        }
        if (best < 0 || (lines[best].score == 0 && picked_count > 0 && lines[picked[0]].score > 0)) break;
        picked[picked_count++] = best;
    }

    /* First model keyword in the request chooses the step and the action. */
    const Entry *match = NULL;
    for (int i = 0; i < g_count && !match; i++) {
        if (has_word(request, request_len, g_entries[i].keyword)) match = &g_entries[i];
    }

    size_t budget = maxTokens > 0 ? (size_t) maxTokens * 6 : 1536;
    Buf out = {0};
    int headings = system != NULL && strstr(system, "## Findings") != NULL;
    buf_str(&out, headings ? "## Findings\n" : "Findings:\n");
    if (picked_count == 0) {
        buf_str(&out, "- The question came without vehicle or ECU session details.\n");
    }
    for (int i = 0; i < picked_count; i++) {
        buf_str(&out, "- ");
        add_clipped(&out, lines[picked[i]].text, lines[picked[i]].len, 200);
        buf_str(&out, "\n");
    }
    buf_str(&out, headings ? "\n## What to try next\n" : "\nWhat to try next:\n");
    buf_str(&out, "1. ");
    if (match) {
        buf_str(&out, match->step);
    } else {
        buf_str(&out, "Compare the session lines above with your question: ");
        add_clipped(&out, request, request_len, 160);
    }
    buf_str(&out, "\n");

    buf_str(&out, headings ? "\n## Error codes noted\n" : "\nError codes noted:\n");
    int codes = 0;
    char seen[8][6];
    for (size_t i = 0; i + 5 <= user_len && codes < 8; i++) {
        char c = user[i];
        if (!(c == 'P' || c == 'B' || c == 'C' || c == 'U')) continue;
        if (i > 0 && isalnum((unsigned char) user[i - 1])) continue;
        if (!isdigit((unsigned char) user[i + 1])) continue;
        int ok = 1;
        for (int k = 2; k < 5; k++) if (!isxdigit((unsigned char) user[i + k])) ok = 0;
        if (!ok || (i + 5 < user_len && isalnum((unsigned char) user[i + 5]))) continue;
        int repeated = 0;
        for (int k = 0; k < codes; k++) repeated |= memcmp(seen[k], user + i, 5) == 0;
        if (repeated) continue;
        memcpy(seen[codes], user + i, 5);
        seen[codes][5] = '\0';
        buf_str(&out, "- ");
        buf_str(&out, seen[codes]);
        buf_str(&out, "\n");
        codes++;
    }
    if (codes == 0) buf_str(&out, "None noted\n");

    buf_str(&out, headings ? "\n## Safety warnings\n" : "\nSafety warnings:\n");
    if (match && match->write) {
        buf_str(&out, "- This step acts on the vehicle and waits for your Allow; keep battery support connected and the ignition on.\n");
    }
    for (int i = 0; i < warning_count; i++) {
        buf_str(&out, "- ");
        add_clipped(&out, warnings[i].text, warnings[i].len, 200);
        buf_str(&out, "\n");
    }
    if (warning_count == 0 && !(match && match->write)) {
        buf_str(&out, "- No extra prerequisites were listed in the session context.\n");
    }

    if (match && match->write) {
        buf_str(&out, "\n## AI evaluation\n**Situation:** ");
        if (picked_count > 0) add_clipped(&out, lines[picked[0]].text, lines[picked[0]].len, 200);
        else buf_str(&out, "no session details were given");
        buf_str(&out, "\n**Reason:** ");
        add_clipped(&out, request, request_len, 160);
        buf_str(&out, "\n**Warning:** This step acts on the vehicle; confirm the prerequisites first.\n**If you tap Allow:** ");
        buf_str(&out, match->step);
        buf_str(&out, "\n");
    }

    if (out.len > budget) {
        size_t n = budget;
        while (n > 0 && ((unsigned char) out.data[n] & 0xC0) == 0x80) n--;
        out.len = n;
        out.data[n] = '\0';
    }
    buf_str(&out, "\nACTION: ");
    buf_str(&out, match ? match->action : "NONE");
    buf_str(&out, "\n");

    if (system != NULL) (*env)->ReleaseStringUTFChars(env, jsystem, system);
    (*env)->ReleaseStringUTFChars(env, juser, user);
    jstring result = (*env)->NewStringUTF(env, out.data ? out.data : "");
    free(out.data);
    return result;
}
