/*
 * JNI bridge of com.kk.poem.media.MP3Encoder to the system's LAME library (libmp3lame.so.0).
 * Built as libmp3lame.so by build/android-prepare.sh, so that System.loadLibrary("mp3lame") finds it.
 * Like the Java side, it keeps one encoder for the whole process: init replaces it, close frees it.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_kk_poem_media_MP3Encoder_init(JNIEnv *env, jclass cls, jint inSampleRate,
        jint inChannels, jint outSampleRate, jint bitrate, jint quality) {
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, inChannels);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, bitrate);
    lame_set_quality(lame, quality);
    if (inChannels == 1) {
        lame_set_mode(lame, MONO);
    }
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_kk_poem_media_MP3Encoder_encode(JNIEnv *env, jclass cls, jshortArray bufferL,
        jshortArray bufferR, jint samples, jbyteArray mp3buf) {
    if (lame == NULL) {
        return -1;
    }
    jshort *left = (*env)->GetShortArrayElements(env, bufferL, NULL);
    /* mono input may pass the same array, or null, for the right channel */
    jshort *right = bufferR != NULL ? (*env)->GetShortArrayElements(env, bufferR, NULL) : left;
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);

    int result = lame_encode_buffer(lame, left, right, samples, (unsigned char *) out, outSize);

    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    if (bufferR != NULL) {
        (*env)->ReleaseShortArrayElements(env, bufferR, right, JNI_ABORT);
    }
    (*env)->ReleaseShortArrayElements(env, bufferL, left, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_com_kk_poem_media_MP3Encoder_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    if (lame == NULL) {
        return -1;
    }
    jsize outSize = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(lame, (unsigned char *) out, outSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_com_kk_poem_media_MP3Encoder_close(JNIEnv *env, jclass cls) {
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
