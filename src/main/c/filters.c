/*
 * Native part of com.alvovel.sbir.filters.Filters: converts the gauge's 8-bit pressure
 * samples to 16 bits and filters a pressure trace, giving its peak and impulse.
 */
#include <jni.h>

/* Half width of the moving-average window that smooths the trace. */
#define HALF_WINDOW 2

/* Convert from i8 format to i16 format: each signed byte becomes one sample; samples past
 * the end of the input stay 0. */
JNIEXPORT void JNICALL Java_com_alvovel_sbir_filters_Filters_decompress(
        JNIEnv *env, jclass cls, jbyteArray buf_i8, jshortArray buf_i16) {
    if (buf_i8 == NULL || buf_i16 == NULL) {
        return;
    }
    jsize in_len = (*env)->GetArrayLength(env, buf_i8);
    jsize out_len = (*env)->GetArrayLength(env, buf_i16);
    jbyte *in = (*env)->GetByteArrayElements(env, buf_i8, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, buf_i16, NULL);
    for (jsize i = 0; i < out_len; i++) {
        out[i] = i < in_len ? (jshort) in[i] : 0;
    }
    (*env)->ReleaseByteArrayElements(env, buf_i8, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buf_i16, out, 0);
}

static jshort get_short(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->GetShortField(env, obj, (*env)->GetFieldID(env, cls, name, "S"));
}

/* Smooths the samples with a moving average and returns them with their peak above the
 * reference level (in quarter kPa, as the gauge reports peaks) and their positive impulse
 * (kPa times ms, from the sample rate in kHz). */
JNIEXPORT jobject JNICALL Java_com_alvovel_sbir_filters_Filters_processRawData(
        JNIEnv *env, jclass cls, jobject raw) {
    jclass raw_cls = (*env)->GetObjectClass(env, raw);
    jshortArray samples = (jshortArray) (*env)->GetObjectField(env, raw,
            (*env)->GetFieldID(env, raw_cls, "pressureSamples", "[S"));
    jshort freq_khz = get_short(env, raw, raw_cls, "pressureSampleFreqKhz");
    jshort count = get_short(env, raw, raw_cls, "pressureSampleCount");
    jshort ref = get_short(env, raw, raw_cls, "pressureRefLevel");
    jshort kpa_q8 = get_short(env, raw, raw_cls, "kpa_per_lsb_q8");

    jsize n = samples == NULL ? 0 : (*env)->GetArrayLength(env, samples);
    if (count > 0 && count < n) {
        n = count;
    }
    jshortArray filtered = (*env)->NewShortArray(env, n);
    jshort peak = 0;
    double impulse = 0.0;
    if (n > 0) {
        jshort *in = (*env)->GetShortArrayElements(env, samples, NULL);
        jshort *out = (*env)->GetShortArrayElements(env, filtered, NULL);
        double kpa_per_lsb = kpa_q8 / 256.0;
        double ms_per_sample = freq_khz > 0 ? 1.0 / freq_khz : 0.0;
        long max_above = 0;
        for (jsize i = 0; i < n; i++) {
            long sum = 0;
            int used = 0;
            for (jsize j = i - HALF_WINDOW; j <= i + HALF_WINDOW; j++) {
                if (j >= 0 && j < n) {
                    sum += in[j];
                    used++;
                }
            }
            out[i] = (jshort) (sum / used);
            long above = (long) out[i] - ref;
            if (above > max_above) {
                max_above = above;
            }
            if (above > 0) {
                impulse += above * kpa_per_lsb * ms_per_sample;
            }
        }
        double peak_q = max_above * kpa_per_lsb * 4.0;
        peak = (jshort) (peak_q > 32767.0 ? 32767 : peak_q);
        (*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
        (*env)->ReleaseShortArrayElements(env, filtered, out, 0);
    }

    jclass out_cls = (*env)->FindClass(env, "com/alvovel/sbir/filters/Filters$ProcessedData");
    jobject result = (*env)->NewObject(env, out_cls, (*env)->GetMethodID(env, out_cls, "<init>", "()V"));
    (*env)->SetObjectField(env, result,
            (*env)->GetFieldID(env, out_cls, "pressureSamples", "[S"), filtered);
    (*env)->SetShortField(env, result, (*env)->GetFieldID(env, out_cls, "pressurePeak", "S"), peak);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, out_cls, "pressureImpulse", "I"),
            (jint) impulse);
    return result;
}
