/* Stand-in for the native library astclient (not served here): JNI trampolines of ru.sylenix.assistant.AstClient
 * into the static methods of standin.natives.AstClientBackend. */
#include "jnibridge.h"

#define BACKEND "standin.natives.AstClientBackend"
#define TAGS "Lru/sylenix/assistant/classes/SendRecvDataTags;"

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstClient_linkToCln(JNIEnv *env, jclass cls, jstring a, jstring b)
{
    STANDIN_METHOD(BACKEND, "linkToCln", "(Ljava/lang/String;Ljava/lang/String;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, a, b);
}

JNIEXPORT jstring JNICALL Java_ru_sylenix_assistant_AstClient_getVersion(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "getVersion", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, be, m);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstClient_sendData(JNIEnv *env, jclass cls, jstring a, jstring b, jobject tags)
{
    STANDIN_METHOD(BACKEND, "sendData", "(Ljava/lang/String;Ljava/lang/String;" TAGS ")I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, a, b, tags);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstClient_recvData(JNIEnv *env, jclass cls, jstring a, jobject tags)
{
    STANDIN_METHOD(BACKEND, "recvData", "(Ljava/lang/String;" TAGS ")I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, a, tags);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstClient_SetProperty(JNIEnv *env, jclass cls, jint property, jobjectArray options)
{
    STANDIN_METHOD(BACKEND, "SetProperty", "(I[Ljava/lang/String;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, property, options);
}

JNIEXPORT jstring JNICALL Java_ru_sylenix_assistant_AstClient_GetProperty(JNIEnv *env, jclass cls, jint property)
{
    STANDIN_METHOD(BACKEND, "GetProperty", "(I)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, be, m, property);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstClient_logAdd(JNIEnv *env, jclass cls, jint level, jstring tag, jstring message)
{
    STANDIN_METHOD(BACKEND, "logAdd", "(ILjava/lang/String;Ljava/lang/String;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, level, tag, message);
}
