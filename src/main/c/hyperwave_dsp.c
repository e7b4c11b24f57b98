/*
 * libhyperwave_dsp.so: the native entry points of io.github.valvolin.hyperwave.audio.NativeDsp.
 *
 * capture reads mono float PCM from an AudioRecord in blocks of BLOCK frames until the callback
 * reports a stop or a read fails, and hands each block's six bar levels (0..1), its RMS and its
 * 1-based index to CaptureCallback.onBlock. Bar i measures the level of one band, found with the
 * Goertzel filter at BAND_HZ[i], on a 60 dB scale. sumArtworkBrightness adds the luminance (0..1)
 * of each ARGB pixel to a running total, and returns -1 for a bad length. blurArtwork blurs the
 * 96x96 ARGB image at the start of the array in place with three box passes each way.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK 1024
#define BARS 6
#define SIDE 96

static const double BAND_HZ[BARS] = {60.0, 160.0, 400.0, 1000.0, 2500.0, 6000.0};

static float band_level(const float *samples, int count, double hz, double rate) {
    if (hz >= rate / 2.0) return 0.0f;
    const double coefficient = 2.0 * cos(2.0 * M_PI * hz / rate);
    double previous = 0.0, before = 0.0;
    for (int i = 0; i < count; i++) {
        /* A Hann window keeps a strong band from leaking into its neighbours. */
        const double window = 0.5 - 0.5 * cos(2.0 * M_PI * i / (count - 1));
        const double current = samples[i] * window + coefficient * previous - before;
        before = previous;
        previous = current;
    }
    const double power = previous * previous + before * before - coefficient * previous * before;
    /* A full-scale sine gives amplitude 1: the window halves the sum, hence 4 / count. */
    const double amplitude = 4.0 * sqrt(power > 0.0 ? power : 0.0) / count;
    const double db = 20.0 * log10(amplitude + 1e-9);
    const double level = (db + 60.0) / 60.0;
    return (float) (level < 0.0 ? 0.0 : level > 1.0 ? 1.0 : level);
}

JNIEXPORT void JNICALL Java_io_github_valvolin_hyperwave_audio_NativeDsp_capture(
        JNIEnv *env, jclass type, jobject recorder, jobject callback) {
    jclass recordClass = (*env)->GetObjectClass(env, recorder);
    jclass callbackClass = (*env)->GetObjectClass(env, callback);
    jmethodID read = (*env)->GetMethodID(env, recordClass, "read", "([FIII)I");
    jmethodID sampleRate = (*env)->GetMethodID(env, recordClass, "getSampleRate", "()I");
    jmethodID onBlock = (*env)->GetMethodID(env, callbackClass, "onBlock", "([FFJ)V");
    jmethodID isStopped = (*env)->GetMethodID(env, callbackClass, "isStopped", "()Z");
    if (!read || !sampleRate || !onBlock || !isStopped) return;
    const double rate = (*env)->CallIntMethod(env, recorder, sampleRate);
    jfloatArray buffer = (*env)->NewFloatArray(env, BLOCK);
    if (!buffer) return;
    float samples[BLOCK];
    jlong block = 0;
    while (!(*env)->CallBooleanMethod(env, callback, isStopped) && !(*env)->ExceptionCheck(env)) {
        int filled = 0;
        /* READ_BLOCKING is 0; a read of zero or less ends capture. */
        while (filled < BLOCK) {
            const jint count = (*env)->CallIntMethod(env, recorder, read, buffer, filled, BLOCK - filled, 0);
            if ((*env)->ExceptionCheck(env) || count <= 0) return;
            filled += count;
        }
        (*env)->GetFloatArrayRegion(env, buffer, 0, BLOCK, samples);
        double sum = 0.0;
        for (int i = 0; i < BLOCK; i++) sum += (double) samples[i] * samples[i];
        float bars[BARS];
        for (int i = 0; i < BARS; i++) bars[i] = band_level(samples, BLOCK, BAND_HZ[i], rate);
        jfloatArray levels = (*env)->NewFloatArray(env, BARS);
        if (!levels) return;
        (*env)->SetFloatArrayRegion(env, levels, 0, BARS, bars);
        (*env)->CallVoidMethod(env, callback, onBlock, levels, (jfloat) sqrt(sum / BLOCK), ++block);
        (*env)->DeleteLocalRef(env, levels);
    }
}

JNIEXPORT jdouble JNICALL Java_io_github_valvolin_hyperwave_audio_NativeDsp_sumArtworkBrightness(
        JNIEnv *env, jclass type, jintArray pixels, jint length, jdouble total) {
    if (length < 0 || length > (*env)->GetArrayLength(env, pixels)) return -1.0;
    jint *values = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (!values) return -1.0;
    for (jint i = 0; i < length; i++) {
        const unsigned int argb = (unsigned int) values[i];
        total += (0.2126 * ((argb >> 16) & 0xff) + 0.7152 * ((argb >> 8) & 0xff) + 0.0722 * (argb & 0xff)) / 255.0;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, values, JNI_ABORT);
    return total;
}

/* One box pass of the given radius over SIDE values spaced step apart, edges clamped. */
static void box_pass(const int *in, int *out, int step, int radius) {
    for (int i = 0; i < SIDE; i++) {
        int sum[4] = {0, 0, 0, 0};
        for (int k = -radius; k <= radius; k++) {
            int j = i + k;
            j = j < 0 ? 0 : j >= SIDE ? SIDE - 1 : j;
            const unsigned int argb = (unsigned int) in[j * step];
            for (int c = 0; c < 4; c++) sum[c] += (argb >> (c * 8)) & 0xff;
        }
        unsigned int result = 0;
        for (int c = 0; c < 4; c++) result |= (unsigned int) (sum[c] / (2 * radius + 1)) << (c * 8);
        out[i * step] = (int) result;
    }
}

JNIEXPORT jboolean JNICALL Java_io_github_valvolin_hyperwave_audio_NativeDsp_blurArtwork(
        JNIEnv *env, jclass type, jintArray pixels, jint radius) {
    if (radius < 1 || (*env)->GetArrayLength(env, pixels) < SIDE * SIDE) return JNI_FALSE;
    jint *values = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (!values) return JNI_FALSE;
    int *scratch = malloc(sizeof(int) * SIDE * SIDE);
    if (!scratch) {
        (*env)->ReleaseIntArrayElements(env, pixels, values, JNI_ABORT);
        return JNI_FALSE;
    }
    /* Each pass radius is a third of the requested one, so three passes approach a Gaussian. */
    const int pass = radius / 3 > 0 ? radius / 3 : 1;
    for (int round = 0; round < 3; round++) {
        memcpy(scratch, values, sizeof(int) * SIDE * SIDE);
        for (int row = 0; row < SIDE; row++) box_pass(scratch + row * SIDE, (int *) values + row * SIDE, 1, pass);
        memcpy(scratch, values, sizeof(int) * SIDE * SIDE);
        for (int column = 0; column < SIDE; column++) box_pass(scratch + column, (int *) values + column, SIDE, pass);
    }
    free(scratch);
    (*env)->ReleaseIntArrayElements(env, pixels, values, 0);
    return JNI_TRUE;
}
