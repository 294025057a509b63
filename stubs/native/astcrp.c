/* Stand-in for the native library astcrp (not served here): JNI trampolines of ru.sylenix.assistant.AstCrp
 * into the static methods of standin.natives.AstCrpBackend. */
#include "jnibridge.h"

#define BACKEND "standin.natives.AstCrpBackend"

JNIEXPORT jstring JNICALL Java_ru_sylenix_assistant_AstCrp_getVersion(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "getVersion", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, be, m);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstCrp_Encrypt(JNIEnv *env, jclass cls, jobject param)
{
    STANDIN_METHOD(BACKEND, "Encrypt", "(Lru/sylenix/assistant/classes/AstCrpParam;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, param);
}

JNIEXPORT jint JNICALL Java_ru_sylenix_assistant_AstCrp_Decrypt(JNIEnv *env, jclass cls, jobject param)
{
    STANDIN_METHOD(BACKEND, "Decrypt", "(Lru/sylenix/assistant/classes/AstCrpParam;)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, be, m, param);
}

JNIEXPORT void JNICALL Java_ru_sylenix_assistant_AstCrp_AddKeys(JNIEnv *env, jclass cls, jobject item)
{
    STANDIN_METHOD(BACKEND, "AddKeys", "(Lru/sylenix/assistant/classes/AstCrpShareItem;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, be, m, item);
}
