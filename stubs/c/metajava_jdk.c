/*
 * Stand-in for library metajava_jdk, whose natives read the class blocks of the JDK 1.1 VM.
 * That VM can't be had: each native here only takes its receiver's class (the reflection of a
 * JDKMetaclass, or the defining class and slot of a JDKField, JDKMethod or JDKCode) and asks the
 * static method of the same meaning in cysaren.metajava.jdk.JDKNatives (stubs/), which answers
 * for the running VM. Exceptions those methods throw go on to the native's caller.
 */
#include <jni.h>

#define PACKAGE "cysaren/metajava/jdk/"
#define CLASS "Ljava/lang/Class;"
#define STRING "Ljava/lang/String;"

static jclass natives;

/* The static method of JDKNatives, or NULL with an exception pending. */
static jmethodID answer(JNIEnv *env, const char *name, const char *signature)
{
	if (natives == NULL) {
		jclass local = (*env)->FindClass(env, PACKAGE "JDKNatives");
		if (local == NULL)
			return NULL;
		natives = (*env)->NewGlobalRef(env, local);
	}
	return (*env)->GetStaticMethodID(env, natives, name, signature);
}

/* Returns what the named static method of JDKNatives returns for the arguments. */
#define ASK(TYPE, NAME, SIGNATURE, ...) \
	static jmethodID method; \
	if (method == NULL && (method = answer(env, NAME, SIGNATURE)) == NULL) \
		return 0; \
	return (*env)->CallStatic##TYPE##Method(env, natives, method, __VA_ARGS__)

#define NATIVE(TYPE, CLASSNAME, NAME) \
	JNIEXPORT TYPE JNICALL Java_cysaren_metajava_jdk_##CLASSNAME##_##NAME

/* The Class of a JDKMetaclass. */
static jobject reflection(JNIEnv *env, jobject metaclass)
{
	static jfieldID field;
	if (field == NULL)
		field = (*env)->GetFieldID(env, (*env)->FindClass(env, PACKAGE "JDKMetaclass"), "reflection", CLASS);
	return (*env)->GetObjectField(env, metaclass, field);
}

/* The field ids of a member kind: JDKField, JDKMethod (and its subclasses) or JDKCode. */
struct kind {
	const char *name;
	jfieldID definer, slot;
};

static struct kind fields = {PACKAGE "JDKField"}, methods = {PACKAGE "JDKMethod"}, codes = {PACKAGE "JDKCode"};

/* The slot of a member; its defining class goes to *definer. */
static jint slot(JNIEnv *env, jobject member, struct kind *kind, jobject *definer)
{
	if (kind->slot == NULL) {
		jclass c = (*env)->FindClass(env, kind->name);
		kind->definer = (*env)->GetFieldID(env, c, "definer", "L" PACKAGE "JDKMetaclass;");
		kind->slot = (*env)->GetFieldID(env, c, "slot", "I");
	}
	*definer = reflection(env, (*env)->GetObjectField(env, member, kind->definer));
	return (*env)->GetIntField(env, member, kind->slot);
}

#define MEMBER(KIND) jobject c; jint i = slot(env, self, &KIND, &c)


/* JDKWorld */

NATIVE(jclass, JDKWorld, findClass) (JNIEnv *env, jobject self, jstring name)
{ ASK(Object, "findClass", "(" STRING ")" CLASS, name); }


/* JDKMetaclass */

NATIVE(jclass, JDKMetaclass, findClassFromClass) (JNIEnv *env, jobject self, jstring name)
{ ASK(Object, "findClassFrom", "(" CLASS STRING ")" CLASS, reflection(env, self), name); }

NATIVE(jint, JDKMetaclass, getNativeInterfaceCount) (JNIEnv *env, jobject self)
{ ASK(Int, "interfaceCount", "(" CLASS ")I", reflection(env, self)); }

NATIVE(jclass, JDKMetaclass, getNativeInterface) (JNIEnv *env, jobject self, jint i)
{ ASK(Object, "interfaceAt", "(" CLASS "I)" CLASS, reflection(env, self), i); }

NATIVE(jint, JDKMetaclass, getDeclaredFieldCount) (JNIEnv *env, jobject self)
{ ASK(Int, "fieldCount", "(" CLASS ")I", reflection(env, self)); }

NATIVE(jint, JDKMetaclass, getDeclaredMethodCount) (JNIEnv *env, jobject self)
{ ASK(Int, "methodCount", "(" CLASS ")I", reflection(env, self)); }

NATIVE(jstring, JDKMetaclass, getNativeSourceFile) (JNIEnv *env, jobject self)
{ ASK(Object, "sourceFile", "(" CLASS ")" STRING, reflection(env, self)); }

NATIVE(jboolean, JDKMetaclass, isStaticInitializer) (JNIEnv *env, jobject self, jint slot)
{ ASK(Boolean, "isStaticInitializer", "(" CLASS "I)Z", reflection(env, self), slot); }

NATIVE(jint, JDKMetaclass, getInstanceSize) (JNIEnv *env, jobject self)
{ ASK(Int, "instanceSize", "(" CLASS ")I", reflection(env, self)); }

NATIVE(jint, JDKMetaclass, matchJDKMethod) (JNIEnv *env, jobject self, jobject other)
{
	jobject c;
	jint i = slot(env, other, &methods, &c);
	ASK(Int, "matchMethod", "(" CLASS CLASS "I)I", reflection(env, self), c, i);
}

NATIVE(jboolean, JDKMetaclass, isNativeSuperclass) (JNIEnv *env, jobject self, jobject other)
{ ASK(Boolean, "isSuperclass", "(" CLASS CLASS ")Z", reflection(env, self), reflection(env, other)); }

NATIVE(jint, JDKMetaclass, getConstantPoolSize) (JNIEnv *env, jobject self)
{ ASK(Int, "poolSize", "(" CLASS ")I", reflection(env, self)); }

NATIVE(jint, JDKMetaclass, getConstantTag) (JNIEnv *env, jobject self, jint index)
{ ASK(Int, "tag", "(" CLASS "I)I", reflection(env, self), index); }

NATIVE(jint, JDKMetaclass, getConstantIntValue) (JNIEnv *env, jobject self, jint index)
{ ASK(Int, "intValue", "(" CLASS "I)I", reflection(env, self), index); }

NATIVE(jlong, JDKMetaclass, getConstantLongValue) (JNIEnv *env, jobject self, jint index)
{ ASK(Long, "longValue", "(" CLASS "I)J", reflection(env, self), index); }

NATIVE(jfloat, JDKMetaclass, getConstantFloatValue) (JNIEnv *env, jobject self, jint index)
{ ASK(Float, "floatValue", "(" CLASS "I)F", reflection(env, self), index); }

NATIVE(jdouble, JDKMetaclass, getConstantDoubleValue) (JNIEnv *env, jobject self, jint index)
{ ASK(Double, "doubleValue", "(" CLASS "I)D", reflection(env, self), index); }

NATIVE(jstring, JDKMetaclass, getConstantStringObject) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "stringObject", "(" CLASS "I)" STRING, reflection(env, self), index); }

NATIVE(jclass, JDKMetaclass, getConstantClassObject) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "classObject", "(" CLASS "I)" CLASS, reflection(env, self), index); }

NATIVE(jclass, JDKMetaclass, getConstantFieldClass) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "fieldClass", "(" CLASS "I)" CLASS, reflection(env, self), index); }

NATIVE(jstring, JDKMetaclass, getConstantFieldName) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "memberName", "(" CLASS "I)" STRING, reflection(env, self), index); }

NATIVE(jclass, JDKMetaclass, getConstantMethodClass) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "methodClass", "(" CLASS "I)" CLASS, reflection(env, self), index); }

NATIVE(jstring, JDKMetaclass, getConstantMethodName) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "memberName", "(" CLASS "I)" STRING, reflection(env, self), index); }

NATIVE(jstring, JDKMetaclass, getConstantMethodSignature) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "memberSignature", "(" CLASS "I)" STRING, reflection(env, self), index); }

NATIVE(jobject, JDKMetaclass, resolvePoolItem) (JNIEnv *env, jobject self, jint index)
{ ASK(Object, "resolve", "(" CLASS "I)Ljava/lang/Object;", reflection(env, self), index); }


/* JDKField */

NATIVE(jstring, JDKField, getNativeName) (JNIEnv *env, jobject self)
{ MEMBER(fields); ASK(Object, "fieldName", "(" CLASS "I)" STRING, c, i); }

NATIVE(jstring, JDKField, getNativeSignature) (JNIEnv *env, jobject self)
{ MEMBER(fields); ASK(Object, "fieldSignature", "(" CLASS "I)" STRING, c, i); }

NATIVE(jint, JDKField, getNativeAccessBits) (JNIEnv *env, jobject self)
{ MEMBER(fields); ASK(Int, "fieldAccess", "(" CLASS "I)I", c, i); }

NATIVE(jint, JDKField, getJDKInstanceOffset) (JNIEnv *env, jobject self)
{ MEMBER(fields); ASK(Int, "fieldOffset", "(" CLASS "I)I", c, i); }


/* JDKMethod, JDKSimpleMethod and JDKConstructor */

NATIVE(jstring, JDKMethod, getNativeName) (JNIEnv *env, jobject self)
{ MEMBER(methods); ASK(Object, "methodName", "(" CLASS "I)" STRING, c, i); }

NATIVE(jstring, JDKMethod, getNativeSignature) (JNIEnv *env, jobject self)
{ MEMBER(methods); ASK(Object, "methodSignature", "(" CLASS "I)" STRING, c, i); }

NATIVE(jint, JDKMethod, getNativeAccessBits) (JNIEnv *env, jobject self)
{ MEMBER(methods); ASK(Int, "methodAccess", "(" CLASS "I)I", c, i); }

NATIVE(jint, JDKMethod, getNativeExceptionCount) (JNIEnv *env, jobject self)
{ MEMBER(methods); ASK(Int, "exceptionCount", "(" CLASS "I)I", c, i); }

NATIVE(jclass, JDKMethod, getNativeException) (JNIEnv *env, jobject self, jint n)
{ MEMBER(methods); ASK(Object, "exceptionAt", "(" CLASS "II)" CLASS, c, i, n); }

NATIVE(jint, JDKMethod, getNativeMethodTableIndex) (JNIEnv *env, jobject self)
{ MEMBER(methods); ASK(Int, "methodTableIndex", "(" CLASS "I)I", c, i); }

NATIVE(jboolean, JDKMethod, descriptorMatches) (JNIEnv *env, jobject self, jstring descriptor)
{ MEMBER(methods); ASK(Boolean, "descriptorMatches", "(" CLASS "I" STRING ")Z", c, i, descriptor); }

NATIVE(jint, JDKSimpleMethod, getJDKMethodTableIndex) (JNIEnv *env, jobject self)
{ MEMBER(methods); ASK(Int, "methodTableIndex", "(" CLASS "I)I", c, i); }

/* The slot of the reflected method or constructor the receiver holds. */
static jint slotInClass(JNIEnv *env, jobject self, const char *type)
{
	jobject c;
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "reflection", type);
	slot(env, self, &methods, &c);
	ASK(Int, "slotOf", "(" CLASS "Ljava/lang/reflect/Member;)I", c, (*env)->GetObjectField(env, self, field));
}

NATIVE(jint, JDKSimpleMethod, getSlotInClass) (JNIEnv *env, jobject self)
{ return slotInClass(env, self, "Ljava/lang/reflect/Method;"); }

NATIVE(jint, JDKConstructor, getSlotInClass) (JNIEnv *env, jobject self)
{ return slotInClass(env, self, "Ljava/lang/reflect/Constructor;"); }


/* JDKCode */

NATIVE(jint, JDKCode, getMaxStack) (JNIEnv *env, jobject self)
{ MEMBER(codes); ASK(Int, "maxStack", "(" CLASS "I)I", c, i); }

NATIVE(jint, JDKCode, getMaxLocals) (JNIEnv *env, jobject self)
{ MEMBER(codes); ASK(Int, "maxLocals", "(" CLASS "I)I", c, i); }

NATIVE(jint, JDKCode, getCodeLength) (JNIEnv *env, jobject self)
{ MEMBER(codes); ASK(Int, "codeLength", "(" CLASS "I)I", c, i); }

NATIVE(jint, JDKCode, getBytecodeI1) (JNIEnv *env, jobject self, jint pc)
{ MEMBER(codes); ASK(Int, "bytecode", "(" CLASS "II)I", c, i, pc); }

NATIVE(jint, JDKCode, getBytecodeU1) (JNIEnv *env, jobject self, jint pc)
{
	return Java_cysaren_metajava_jdk_JDKCode_getBytecodeI1(env, self, pc) & 0xff;
}

NATIVE(jint, JDKCode, getHandlerCount) (JNIEnv *env, jobject self)
{ MEMBER(codes); ASK(Int, "handlerCount", "(" CLASS "I)I", c, i); }

/* Item 0 (start pc), 1 (end pc), 2 (handler pc) or 3 (catch type index) of a handler. */
static jint handlerItem(JNIEnv *env, jobject self, jint handler, jint item)
{ MEMBER(codes); ASK(Int, "handlerItem", "(" CLASS "III)I", c, i, handler, item); }

NATIVE(jint, JDKCode, getHandlerStartPC) (JNIEnv *env, jobject self, jint handler)
{ return handlerItem(env, self, handler, 0); }

NATIVE(jint, JDKCode, getHandlerEndPC) (JNIEnv *env, jobject self, jint handler)
{ return handlerItem(env, self, handler, 1); }

NATIVE(jint, JDKCode, getHandlerTargetPC) (JNIEnv *env, jobject self, jint handler)
{ return handlerItem(env, self, handler, 2); }

NATIVE(jint, JDKCode, getHandlerExceptionClass) (JNIEnv *env, jobject self, jint handler)
{ return handlerItem(env, self, handler, 3); }


/* JDKNatives: the reflection of a field, which the VM gives where reflection hides it. */

NATIVE(jobject, JDKNatives, reflectField) (JNIEnv *env, jclass cls, jclass c, jstring name, jstring signature)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *s = (*env)->GetStringUTFChars(env, signature, NULL);
	jfieldID field = (*env)->GetFieldID(env, c, n, s);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, signature, s);
	return field == NULL ? NULL : (*env)->ToReflectedField(env, c, field, JNI_FALSE);
}
