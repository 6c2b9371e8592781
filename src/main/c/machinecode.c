/*
 * Library machinecode: the natives of cysaren.machinecode.ProcessorInfo, which tell the processor
 * the VM runs on. A processor the compiler has no code generator for reports architecture 0,
 * which ProcessorInfo.getArchitectureName refuses.
 */
#include <jni.h>

#if defined(__i386__) || defined(__x86_64__)
#include <cpuid.h>
#endif

/* The codes of ProcessorInfo. */
#define INTEL86 0x56
#define ALPHA 0x40
#define UNKNOWN 0

/* The feature bit Arch86CodeStream tests before it emits CMOVcc. */
#define INTEL86_CMOV 4

JNIEXPORT jint JNICALL
Java_cysaren_machinecode_ProcessorInfo_getCurrentArchitecture(JNIEnv *env, jclass cls)
{
#if defined(__i386__) || defined(__x86_64__)
	return INTEL86;
#elif defined(__alpha__)
	return ALPHA;
#else
	return UNKNOWN;
#endif
}

/*
 * On x86 the family of CPUID leaf 1 (4 for the 486, 5 for the Pentium, 6 for the P6 line; family
 * 15 adds the extended family), or 0 for a processor without CPUID. On Alpha the IMPLVER (0 for
 * EV4, 1 for EV5, 2 for EV6).
 */
JNIEXPORT jint JNICALL
Java_cysaren_machinecode_ProcessorInfo_getCurrentVersion(JNIEnv *env, jclass cls)
{
#if defined(__i386__) || defined(__x86_64__)
	unsigned int eax, ebx, ecx, edx, family;

	if (!__get_cpuid(1, &eax, &ebx, &ecx, &edx))
		return 0;
	family = (eax >> 8) & 0xf;
	if (family == 0xf)
		family += (eax >> 20) & 0xff;
	return family;
#elif defined(__alpha__)
	return __builtin_alpha_implver();
#else
	return 0;
#endif
}

/*
 * On x86 INTEL86_CMOV if CPUID leaf 1 lists CMOV. On Alpha the architecture extensions (BWX, FIX,
 * CIX, MVI...), the bits AMASK clears.
 */
JNIEXPORT jint JNICALL
Java_cysaren_machinecode_ProcessorInfo_getCurrentFeatures(JNIEnv *env, jclass cls)
{
#if defined(__i386__) || defined(__x86_64__)
	unsigned int eax, ebx, ecx, edx;

	if (!__get_cpuid(1, &eax, &ebx, &ecx, &edx))
		return 0;
	return (edx & bit_CMOV) ? INTEL86_CMOV : 0;
#elif defined(__alpha__)
	return ~__builtin_alpha_amask(0xffff) & 0xffff;
#else
	return 0;
#endif
}
