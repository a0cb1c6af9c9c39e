/*
 * alfanum_tts_jni.c - a stand-in for the alfanum-tts-jni native engine,
 * written on espeak-ng.
 *
 * The real native library of AlfanumTTSEngine is not available, so this file
 * implements all of its native methods on libespeak-ng (Serbian voice "sr").
 * The audio is espeak-ng's real synthesis, resampled to the requested rate and
 * handed to Java as 16-bit little-endian mono PCM.
 *
 * Build:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libalfanum-tts-jni.so alfanum_tts_jni.c -lespeak-ng
 */
#include <jni.h>
#include <espeak-ng/speak_lib.h>
#include <pthread.h>
#include <string.h>
#include <sys/stat.h>

#define CHUNK_BYTES 4096

/* One synthesis call: Java objects, resampler state and pending output. */
struct synth {
    JNIEnv *env;
    jobject self;
    jmethodID chunk_cb;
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
    if (dirs_ok && initialized && espeak_SetVoiceByName("sr") == EE_OK)
        ok = JNI_TRUE;
    opened = ok;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jint JNICALL
Java_alfanum_co_rs_alfanumtts_AlfanumTTSEngine_sendToTtsNative(JNIEnv *env, jobject self,
        jstring text, jstring voiceName, jint sampleRate,
        jfloat pitchScale, jfloat rateScale, jfloat volume)
{
    static struct synth s;  /* large buffer; calls are serialized by the lock */
    jclass cls;
    jmethodID end_cb;
    const char *utf;
    int result = 0;

    (void)voiceName;
    stop_requested = 0;
    if (text == NULL || sampleRate <= 0)
        return -2;

    pthread_mutex_lock(&lock);
    if (!opened) {
        pthread_mutex_unlock(&lock);
        return -1;
    }

    cls = (*env)->GetObjectClass(env, self);
    memset(&s, 0, sizeof s);
    s.env = env;
    s.self = self;
    s.chunk_cb = (*env)->GetMethodID(env, cls, "endChunkSynthesisCallback", "([BI)V");
    end_cb = s.chunk_cb ? (*env)->GetMethodID(env, cls, "endSynthesisCallback", "()V") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    utf = end_cb ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (utf == NULL) {
        pthread_mutex_unlock(&lock);
        return -3;
    }

    s.step = (double)espeak_rate / sampleRate;
    s.volume = volume;
    espeak_SetParameter(espeakRATE, clamp_int((int)(175.0f * rateScale + 0.5f), 80, 450), 0);
    espeak_SetParameter(espeakPITCH, clamp_int((int)(50.0f * pitchScale + 0.5f), 0, 99), 0);

    current = &s;
    if (espeak_Synth(utf, strlen(utf) + 1, 0, POS_CHARACTER, 0,
                     espeakCHARS_UTF8, NULL, NULL) != EE_OK)
        result = -4;
    current = NULL;
    (*env)->ReleaseStringUTFChars(env, text, utf);

    flush_chunk(&s);
    if (s.failed)
        result = -5;
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, self, end_cb);
    pthread_mutex_unlock(&lock);
    return result;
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
