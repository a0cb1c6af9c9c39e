/*
 * alfanum_tts_jni.c - a stand-in for the alfanum-tts-jni native engine,
 * written on espeak-ng.
 *
 * The real native library of AlfanumTTSEngine is not available, so this file
 * implements all of its native methods on libespeak-ng's Serbian voice "sr".
 * Each voice of the "voices" file in the voices folder given to open (lines of
 * name,locale,gender) speaks with espeak-ng's Serbian voice of its gender.
 * sendToTtsNative returns at once: a native thread of its own synthesizes the
 * text and hands each chunk to Java while it runs, as 16-bit little-endian mono
 * PCM resampled to the requested rate, then calls endSynthesisCallback.
 *
 * Build:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libalfanum-tts-jni.so alfanum_tts_jni.c -lespeak-ng
 */
#include <jni.h>
#include <espeak-ng/speak_lib.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define CHUNK_BYTES 4096
#define MAX_VOICES 16

/* One synthesis call: Java objects, resampler state and pending output. */
struct synth {
    JNIEnv *env;
    jobject self;       /* global reference to the engine */
    jmethodID chunk_cb;
    jmethodID end_cb;
    char *text;
    double step;        /* input samples per output sample */
    double pos;         /* read position in the current input buffer */
    short prev;         /* last input sample of the previous buffer */
    float volume;
    int failed;         /* a Java call failed; stop synthesis */
    unsigned char out[CHUNK_BYTES];
    int out_len;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* open/send/release */
static int initialized;          /* espeak_Initialize done */
static int opened;               /* between a successful open and release */
static int espeak_rate;          /* espeak's own sample rate */
static volatile int stop_requested;
static struct synth *current;    /* the call in progress (sends are serialized) */
static JavaVM *jvm;
static pthread_t worker;
static int worker_running;       /* worker started and not joined yet */

static struct { char name[256]; int gender; } voices[MAX_VOICES];
static int voice_count;

static int logging_enabled;
static int special_pronunciation_enabled;
static int character_substitution_enabled;

static int is_dir(JNIEnv *env, jstring path)
{
    struct stat st;
    const char *p;
    int ok;

    if (path == NULL)
        return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return 0;
    ok = stat(p, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

static int clamp_int(int v, int lo, int hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

/* Waits for the running synthesis thread, if any; called with the lock held. */
static void join_worker(void)
{
    if (worker_running)
        pthread_join(worker, NULL);
    worker_running = 0;
}

/* Reads the voices file's "name,locale,gender" lines; gender as espeak's (1 male, 2 female). */
static void read_voices(JNIEnv *env, jstring dir)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[1024], line[256];
    FILE *f;

    voice_count = 0;
    if (d == NULL)
        return;
    snprintf(path, sizeof path, "%s/voices", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    f = fopen(path, "r");
    if (f == NULL)
        return;
    while (voice_count < MAX_VOICES && fgets(line, sizeof line, f) != NULL) {
        char *comma = strchr(line, ',');
        char *gender = comma ? strchr(comma + 1, ',') : NULL;

        if (gender == NULL)
            continue;
        *comma = '\0';
        snprintf(voices[voice_count].name, sizeof voices[0].name, "%s", line);
        voices[voice_count++].gender = strncmp(gender + 1, "female", 6) == 0 ? 2
                : strncmp(gender + 1, "male", 4) == 0 ? 1 : 0;
    }
    fclose(f);
}

/* Selects espeak's Serbian voice of the named voice's gender. */
static void select_voice(JNIEnv *env, jstring voiceName)
{
    espeak_VOICE props;
    const char *name = voiceName ? (*env)->GetStringUTFChars(env, voiceName, NULL) : NULL;
    int i;

    memset(&props, 0, sizeof props);
    props.languages = "sr";
    for (i = 0; name != NULL && i < voice_count; i++)
        if (strcmp(voices[i].name, name) == 0)
            props.gender = voices[i].gender;
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, voiceName, name);
    espeak_SetVoiceByProperties(&props);
}

/* Hands the pending bytes to Java's endChunkSynthesisCallback. */
static void flush_chunk(struct synth *s)
{
    JNIEnv *env = s->env;
    jbyteArray arr;

    if (s->out_len == 0 || s->failed)
        return;
    arr = (*env)->NewByteArray(env, s->out_len);
    if (arr == NULL) {
        s->failed = 1;
        return;
    }
    (*env)->SetByteArrayRegion(env, arr, 0, s->out_len, (const jbyte *)s->out);
    (*env)->CallVoidMethod(env, s->self, s->chunk_cb, arr, (jint)s->out_len);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env))
        s->failed = 1;
    s->out_len = 0;
}

static void put_sample(struct synth *s, double value)
{
    int v = (int)(value * s->volume + (value >= 0 ? 0.5 : -0.5));

    v = clamp_int(v, -32768, 32767);
    s->out[s->out_len++] = (unsigned char)(v & 0xff);
    s->out[s->out_len++] = (unsigned char)((v >> 8) & 0xff);
    if (s->out_len == CHUNK_BYTES)
        flush_chunk(s);
}

/*
 * espeak's synth callback: linear-interpolation resampling across buffers.
 * The input stream is seen as prev, wav[0], ..., wav[n-1]; position -1 is prev.
 */
static int synth_callback(short *wav, int n, espeak_EVENT *events)
{
    struct synth *s = current;
    int i;

    (void)events;
    if (s == NULL)
        return 1;
    if (wav != NULL && n > 0) {
        while (s->pos < n - 1 && !s->failed) {
            double f;
            short a;

            i = (int)(s->pos + 1.0) - 1; /* floor for pos >= -1 */
            f = s->pos - i;
            a = i < 0 ? s->prev : wav[i];
            put_sample(s, a + f * (wav[i + 1] - a));
            s->pos += s->step;
        }
        s->pos -= n;
        s->prev = wav[n - 1];
    }
    return (stop_requested || s->failed) ? 1 : 0;
}

JNIEXPORT jboolean JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_openTtsNative(JNIEnv *env, jobject self,
        jstring frontEndPath, jstring voicesPath, jobject context)
{
    int dirs_ok = is_dir(env, frontEndPath) && is_dir(env, voicesPath);
    jboolean ok = JNI_FALSE;

    (void)self;
    (void)context;
    pthread_mutex_lock(&lock);
    if (dirs_ok && !initialized) {
        int rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
        if (rate > 0) {
            espeak_rate = rate;
            espeak_SetSynthCallback(synth_callback);
            initialized = 1;
        }
    }
    join_worker();
    if (dirs_ok && initialized && espeak_SetVoiceByName("sr") == EE_OK) {
        read_voices(env, voicesPath);
        ok = JNI_TRUE;
    }
    opened = ok;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* The synthesis thread: speaks s->text, streams its chunks, then ends the synthesis. */
static void *synthesize(void *arg)
{
    struct synth *s = arg;
    JNIEnv *env;

    if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    s->env = env;
    current = s;
    espeak_Synth(s->text, strlen(s->text) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
    current = NULL;
    flush_chunk(s);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->CallVoidMethod(env, s->self, s->end_cb);
    (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, s->self);
    free(s->text);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_sendToTtsNative(JNIEnv *env, jobject self,
        jstring text, jstring voiceName, jint sampleRate,
        jfloat pitchScale, jfloat rateScale, jfloat volume)
{
    static struct synth s;  /* large buffer; one synthesis runs at a time */
    jclass cls;
    const char *utf;

    if (text == NULL || sampleRate <= 0)
        return -2;

    pthread_mutex_lock(&lock);
    join_worker();
    stop_requested = 0;
    if (!opened) {
        pthread_mutex_unlock(&lock);
        return -1;
    }

    cls = (*env)->GetObjectClass(env, self);
    memset(&s, 0, sizeof s);
    s.chunk_cb = (*env)->GetMethodID(env, cls, "endChunkSynthesisCallback", "([BI)V");
    s.end_cb = s.chunk_cb ? (*env)->GetMethodID(env, cls, "endSynthesisCallback", "()V") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    utf = s.end_cb ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (utf == NULL || (*env)->GetJavaVM(env, &jvm) != JNI_OK) {
        pthread_mutex_unlock(&lock);
        return -3;
    }
    s.text = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, text, utf);

    s.step = (double)espeak_rate / sampleRate;
    s.volume = volume;
    select_voice(env, voiceName);
    espeak_SetParameter(espeakRATE, clamp_int((int)(175.0f * rateScale + 0.5f), 80, 450), 0);
    espeak_SetParameter(espeakPITCH, clamp_int((int)(50.0f * pitchScale + 0.5f), 0, 99), 0);

    s.self = (*env)->NewGlobalRef(env, self);
    worker_running = pthread_create(&worker, NULL, synthesize, &s) == 0;
    if (!worker_running) {
        (*env)->DeleteGlobalRef(env, s.self);
        free(s.text);
    }
    pthread_mutex_unlock(&lock);
    return worker_running ? 0 : -4;
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_stopSpeechNative(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    stop_requested = 1;
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_releaseTtsNative(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    stop_requested = 1; /* let a running synthesis end quickly */
    pthread_mutex_lock(&lock);
    join_worker();
    /*
     * espeak is closed here but not terminated: with espeak-ng 1.51,
     * espeak_Terminate after a second espeak_Initialize can hang forever,
     * so espeak stays initialized and a later open reuses it.
     */
    opened = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_setLoggingNative(JNIEnv *env, jobject self,
        jboolean enabled)
{
    (void)env;
    (void)self;
    logging_enabled = enabled;
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_setSpecialPronounciationNative(JNIEnv *env,
        jobject self, jboolean enabled)
{
    (void)env;
    (void)self;
    special_pronunciation_enabled = enabled;
}

JNIEXPORT void JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_setCharacterSubstitutionNative(JNIEnv *env,
        jobject self, jboolean enabled)
{
    (void)env;
    (void)self;
    character_substitution_enabled = enabled;
}
