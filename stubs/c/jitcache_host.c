/*
 * Stand-in for the host VM's side of cysaren.jitcache.CacheManager's two natives, the calls into
 * a JDK 1.1-style VM with a JIT-cache interface. That VM can't be had: each native here hands its
 * arguments on to the static method of the same name in cysaren.jitcache.HostVM (stubs/), which
 * plays the host.
 */
#include <stdarg.h>
#include <jni.h>

static void call(JNIEnv *env, const char *name, const char *signature, ...)
{
	va_list args;
	jclass host = (*env)->FindClass(env, "cysaren/jitcache/HostVM");
	jmethodID method;
	if (host == NULL)
		return;
	method = (*env)->GetStaticMethodID(env, host, name, signature);
	if (method == NULL)
		return;
	va_start(args, signature);
	(*env)->CallStaticVoidMethodV(env, host, method, args);
	va_end(args);
}

JNIEXPORT void JNICALL Java_cysaren_jitcache_CacheManager_installCompiledCode
	(JNIEnv *env, jclass manager, jclass definer, jint index, jbyteArray code,
	 jbyteArray tags, jobjectArray classes)
{
	call(env, "installCompiledCode", "(Ljava/lang/Class;I[B[B[Ljava/lang/Class;)V",
	     definer, index, code, tags, classes);
}

JNIEXPORT void JNICALL Java_cysaren_jitcache_CacheManager_disableCompilingMethod
	(JNIEnv *env, jclass manager, jclass definer, jint index)
{
	call(env, "disableCompilingMethod", "(Ljava/lang/Class;I)V", definer, index);
}
