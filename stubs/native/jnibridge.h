/* Stand-in helper for the JNI trampolines of the four native libraries (not served here): finds the Java
 * back-end class through the class loader of the class that declares the native method. */
#ifndef STANDIN_JNIBRIDGE_H
#define STANDIN_JNIBRIDGE_H

#include <jni.h>
#include <stdlib.h>

typedef struct {
    jclass declaring;
    jclass backend;
} standin_cache;

static standin_cache *standin_cached = NULL;

/* The back-end class (dotted name) seen by the loader of `declaring`; NULL with a pending exception on failure.
 * The pair is cached as global references; a new class loader (another Robolectric sandbox) replaces it. */
static jclass standin_backend(JNIEnv *env, jclass declaring, const char *dotted)
{
    standin_cache *c = __atomic_load_n(&standin_cached, __ATOMIC_ACQUIRE);
    if (c != NULL && (*env)->IsSameObject(env, c->declaring, declaring)) {
        return c->backend;
    }
    jclass classClass = (*env)->GetObjectClass(env, declaring);
    jmethodID getLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
    if (getLoader == NULL) {
        return NULL;
    }
    jobject loader = (*env)->CallObjectMethod(env, declaring, getLoader);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jclass found;
    if (loader == NULL) {
        /* boot loader: plain FindClass with the slashed name */
        size_t n = 0;
        while (dotted[n]) n++;
        char *slashed = malloc(n + 1);
        if (slashed == NULL) return NULL;
        for (size_t i = 0; i <= n; i++) slashed[i] = dotted[i] == '.' ? '/' : dotted[i];
        found = (*env)->FindClass(env, slashed);
        free(slashed);
    } else {
        jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
        jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        jstring name = (*env)->NewStringUTF(env, dotted);
        found = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, name);
    }
    if (found == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }
    standin_cache *fresh = malloc(sizeof(standin_cache));
    if (fresh == NULL) {
        return found;
    }
    fresh->declaring = (jclass) (*env)->NewGlobalRef(env, declaring);
    fresh->backend = (jclass) (*env)->NewGlobalRef(env, found);
    /* the old pair is kept (never freed): another thread may still be using it */
    __atomic_store_n(&standin_cached, fresh, __ATOMIC_RELEASE);
    return fresh->backend;
}

/* Declares `be` and `m` for the static back-end method `name` with signature `sig`. */
#define STANDIN_METHOD(backendName, name, sig) \
    jclass be = standin_backend(env, cls, backendName); \
    jmethodID m = be != NULL ? (*env)->GetStaticMethodID(env, be, name, sig) : NULL

#endif
