/*
 * Stand-in for the on-device model engine (not a language model): the natives that Llm calls.
 * load opens a GGUF file (checks its magic); generate answers with the words of the last user
 * turn of the ChatML prompt, one word a token. Built by the Maven build under each library name
 * that Llm.init loads.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int aberto = 0;
static volatile int cancelado = 0;
static int ultimos = 0;

JNIEXPORT jstring JNICALL Java_br_com_dravolix_app_Llm_load(JNIEnv *env, jclass c, jstring caminho,
                                                            jint nCtx, jint threads) {
    const char *p = (*env)->GetStringUTFChars(env, caminho, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, caminho, p);
    aberto = 0;
    if (!f) return (*env)->NewStringUTF(env, "Não consegui abrir o arquivo do modelo.");
    char magic[4] = {0};
    size_t n = fread(magic, 1, 4, f);
    fclose(f);
    if (n != 4 || memcmp(magic, "GGUF", 4) != 0)
        return (*env)->NewStringUTF(env, "O arquivo do modelo não é um GGUF válido.");
    aberto = 1;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_br_com_dravolix_app_Llm_unload(JNIEnv *env, jclass c) { aberto = 0; }

JNIEXPORT jboolean JNICALL Java_br_com_dravolix_app_Llm_loaded(JNIEnv *env, jclass c) { return aberto; }

JNIEXPORT void JNICALL Java_br_com_dravolix_app_Llm_cancel(JNIEnv *env, jclass c) { cancelado = 1; }

JNIEXPORT jstring JNICALL Java_br_com_dravolix_app_Llm_stats(JNIEnv *env, jclass c) {
    char s[32];
    snprintf(s, sizeof s, "%d tokens", ultimos);
    return (*env)->NewStringUTF(env, s);
}

/* Hands one piece of UTF-8 to cb.onToken as a Java String; returns what onToken returned. */
static jboolean token(JNIEnv *env, jobject cb, jmethodID on, jclass str, jmethodID novo, jstring utf8,
                      const char *p, int n) {
    jbyteArray b = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) p);
    jobject s = (*env)->NewObject(env, str, novo, b, utf8);
    jboolean r = (*env)->CallBooleanMethod(env, cb, on, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, b);
    return r && !(*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL Java_br_com_dravolix_app_Llm_generate(JNIEnv *env, jclass c, jbyteArray q,
                                                             jint maxTokens, jfloat temp, jobject cb) {
    if (!aberto) return -1;
    cancelado = 0;
    ultimos = 0;
    jsize n = (*env)->GetArrayLength(env, q);
    char *prompt = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, q, 0, n, (jbyte *) prompt);
    prompt[n] = 0;
    /* the last user turn */
    const char *ini = NULL, *marca = "<|im_start|>user\n";
    for (const char *p = strstr(prompt, marca); p; p = strstr(p + 1, marca)) ini = p + strlen(marca);
    const char *fim = ini ? strstr(ini, "<|im_end|>") : NULL;
    if (!fim) fim = prompt + n;
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jmethodID novo = (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V");
    jmethodID on = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onToken", "(Ljava/lang/String;)Z");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    struct timespec passo = {0, 10 * 1000 * 1000};   /* paced like an engine: 10 ms a token */
    /* one word a token; after the first, each keeps the white space before it */
    for (const char *p = ini; p && ultimos < maxTokens && !cancelado;) {
        const char *s = p + strspn(p, " \t\n"), *e = s;
        if (s >= fim) break;
        while (e < fim && !strchr(" \t\n", *e)) e++;
        if (ultimos == 0) p = s;
        nanosleep(&passo, NULL);
        ultimos++;
        if (!token(env, cb, on, str, novo, utf8, p, (int) (e - p))) break;
        p = e;
    }
    free(prompt);
    return ultimos;
}
