/* Stand-in for the native library astrct (not served here): JNI trampolines of ru.sylenix.assistant.AstRct
 * into the static methods of standin.natives.AstRctBackend. */
#include "jnibridge.h"

#define BACKEND "standin.natives.AstRctBackend"
#define TAGS "Lru/sylenix/assistant/classes/SendRecvDataTags;"

JNIEXPORT jstring JNICALL Java_ru_sylenix_assistant_AstRct_getVersion(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "getVersion", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, be, m);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstRct_callAction(JNIEnv *env, jclass cls, jint type, jobjectArray args)
{
    STANDIN_METHOD(BACKEND, "callAction", "(I[Ljava/lang/String;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, type, args);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstRct_ProcessRecvData(JNIEnv *env, jclass cls, jstring data, jobject tags)
{
    STANDIN_METHOD(BACKEND, "ProcessRecvData", "(Ljava/lang/String;" TAGS ")I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, data, tags);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstRct_sendKey(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d)
{
    STANDIN_METHOD(BACKEND, "sendKey", "(IIII)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, a, b, c, d);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstRct_sendMouse(JNIEnv *env, jclass cls, jint a, jint b, jint c, jint d)
{
    STANDIN_METHOD(BACKEND, "sendMouse", "(IIII)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, a, b, c, d);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstRct_sendCmd(JNIEnv *env, jclass cls, jobject tags)
{
    STANDIN_METHOD(BACKEND, "sendCmd", "(" TAGS ")I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, tags);
}

JNIEXPORT void JNICALL Java_ru_sylenix_assistant_AstRct_screenSizeChanged(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "screenSizeChanged", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, be, m);
}

JNIEXPORT void JNICALL Java_ru_sylenix_assistant_AstRct_vedThreadStart(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "vedThreadStart", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, be, m);
}

JNIEXPORT void JNICALL Java_ru_sylenix_assistant_AstRct_vedThreadStop(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "vedThreadStop", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, be, m);
}

JNIEXPORT void JNICALL Java_ru_sylenix_assistant_AstRct_sendClipboardToCln(JNIEnv *env, jclass cls, jint from, jbyteArray a, jbyteArray b)
{
    STANDIN_METHOD(BACKEND, "sendClipboardToCln", "(I[B[B)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, be, m, from, a, b);
}
