/* Stand-in for the engine's native library libnexeditorsdk: NexTextEffect's calls run, but no GL blur is done, so shadows and glows come back empty. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *result;
    size_t resultLen;
} Effect;

static jfieldID handleField(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nativeHandle", "J");
}

static Effect *effect(JNIEnv *env, jobject thiz) {
    return (Effect *) (intptr_t) (*env)->GetLongField(env, thiz, handleField(env, thiz));
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_lanlaza_kminternal_nexvideoeditor_NexTextEffect_##name

FN(jint, initNative)(JNIEnv *env, jobject thiz) {
    Effect *e = calloc(1, sizeof(Effect));
    if (!e) return -1;
    (*env)->SetLongField(env, thiz, handleField(env, thiz), (jlong) (intptr_t) e);
    return 0;
}

FN(jint, releaseNative)(JNIEnv *env, jobject thiz) {
    Effect *e = effect(env, thiz);
    if (e) {
        free(e->result);
        free(e);
    }
    (*env)->SetLongField(env, thiz, handleField(env, thiz), 0);
    return 0;
}

FN(jint, setSourceTex)(JNIEnv *env, jobject thiz, jint tex, jint width, jint height) {
    Effect *e = effect(env, thiz);
    if (!e || width <= 0 || height <= 0) return -1;
    size_t len = (size_t) width * (size_t) height * 4;
    if (len != e->resultLen) {
        unsigned char *r = calloc(1, len);
        if (!r) return -1;
        free(e->result);
        e->result = r;
        e->resultLen = len;
    }
    return 0;
}

/* With no blur to run, the shadow's settings are not kept. */
FN(jint, setDropShadow)(JNIEnv *env, jobject thiz, jfloat distance, jfloat size, jfloat spread, jfloat angle, jint color) {
    return effect(env, thiz) ? 0 : -1;
}

/* The blur would run here on the GPU; the stand-in only clears the result when asked. */
FN(jboolean, makeEffectResult)(JNIEnv *env, jobject thiz, jboolean clearTarget) {
    Effect *e = effect(env, thiz);
    if (!e || !e->result) return JNI_FALSE;
    if (clearTarget) memset(e->result, 0, e->resultLen);
    return JNI_TRUE;
}

/* There is no GL texture: 0 names the result that getResultBuffer hands back. */
FN(jint, getResultTex)(JNIEnv *env, jobject thiz) {
    return effect(env, thiz) ? 0 : -1;
}

FN(jlong, getResultBuffer)(JNIEnv *env, jobject thiz, jobject buffer) {
    Effect *e = effect(env, thiz);
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (!e || !e->result || !dst || cap < 0) return 0;
    size_t n = (size_t) cap < e->resultLen ? (size_t) cap : e->resultLen;
    memcpy(dst, e->result, n);
    return (jlong) n;
}
