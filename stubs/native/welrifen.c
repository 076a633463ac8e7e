/*
 * Stand-in for the game's native engine, libwelrifen.so, which is not part of this project. It
 * implements each native method of net.welrifen.teste.MainActivity with plain values (scale 2,
 * render factor 1, the frame target equal to the display's refresh rate) and prints every call
 * with its arguments, one line each, to standard output and, when the environment names one, to
 * the file WELRIFEN_ENGINE_LOG.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vprintf(fmt, args);
    va_end(args);
    printf("\n");
    fflush(stdout);
    const char *path = getenv("WELRIFEN_ENGINE_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        va_start(args, fmt);
        vfprintf(log, fmt, args);
        va_end(args);
        fprintf(log, "\n");
        fclose(log);
    }
}

#define FN(name) Java_net_welrifen_teste_MainActivity_##name

JNIEXPORT jfloat JNICALL FN(nativeEscala)(JNIEnv *env, jobject self) {
    say("nativeEscala -> 2");
    return 2.0f;
}

JNIEXPORT jfloat JNICALL FN(nativeEscalaTela)(JNIEnv *env, jobject self, jfloat escala) {
    say("nativeEscalaTela %g -> %g", escala, escala);
    return escala;
}

JNIEXPORT jfloat JNICALL FN(nativeRenderK)(JNIEnv *env, jobject self) {
    say("nativeRenderK -> 1");
    return 1.0f;
}

JNIEXPORT jint JNICALL FN(nativeFpsAlvo)(JNIEnv *env, jobject self, jfloat taxa) {
    jint fps = (jint) lroundf(taxa);
    say("nativeFpsAlvo %g -> %d", taxa, fps);
    return fps;
}

JNIEXPORT void JNICALL FN(nativeIdAparelho)(JNIEnv *env, jobject self, jstring id) {
    const char *text = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    say("nativeIdAparelho %s", text ? text : "(null)");
    if (text) (*env)->ReleaseStringUTFChars(env, id, text);
}

JNIEXPORT void JNICALL FN(nativeFrame)(JNIEnv *env, jobject self) {
    say("nativeFrame");
}

JNIEXPORT void JNICALL FN(nativeToque)(JNIEnv *env, jobject self, jint x, jint y, jint acao) {
    say("nativeToque %d %d %d", x, y, acao);
}

JNIEXPORT void JNICALL FN(nativeTecla)(JNIEnv *env, jobject self, jint tecla) {
    say("nativeTecla %d", tecla);
}

JNIEXPORT void JNICALL FN(nativeLetra)(JNIEnv *env, jobject self, jint codigo) {
    say("nativeLetra %d", codigo);
}

JNIEXPORT void JNICALL FN(nativeFecharTeclado)(JNIEnv *env, jobject self) {
    say("nativeFecharTeclado");
}

JNIEXPORT void JNICALL FN(nativeTelaReal)(JNIEnv *env, jobject self, jint largura, jint altura, jint jogoL, jint jogoA) {
    say("nativeTelaReal %d %d %d %d", largura, altura, jogoL, jogoA);
}

JNIEXPORT void JNICALL FN(nativeSomPausa)(JNIEnv *env, jobject self, jboolean pausado) {
    say("nativeSomPausa %s", pausado ? "true" : "false");
}

JNIEXPORT void JNICALL FN(nativeDedoT)(JNIEnv *env, jobject self, jint id, jint acao, jfloat x, jfloat y, jlong tempo) {
    say("nativeDedoT %d %d %g %g %lld", id, acao, x, y, (long long) tempo);
}

JNIEXPORT void JNICALL FN(nativeDedo)(JNIEnv *env, jobject self, jint id, jint acao, jfloat x, jfloat y) {
    say("nativeDedo %d %d %g %g", id, acao, x, y);
}

JNIEXPORT void JNICALL FN(nativeAreaSegura)(JNIEnv *env, jobject self, jfloat l, jfloat t, jfloat r, jfloat b) {
    say("nativeAreaSegura %g %g %g %g", l, t, r, b);
}
