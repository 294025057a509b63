/* Stand-in for the native library hatls (not served here): the JNI trampoline of ru.sylenix.assistant.AstHatls
 * into standin.natives.AstHatlsBackend. */
#include "jnibridge.h"

#define BACKEND "standin.natives.AstHatlsBackend"

JNIEXPORT jstring JNICALL Java_ru_sylenix_assistant_AstHatls_getVersion(JNIEnv *env, jclass cls)
{
    STANDIN_METHOD(BACKEND, "getVersion", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, be, m);
}
