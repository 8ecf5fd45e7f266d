/*
 * Stand-in for the native CSP library cptumar, used by the tests and the example in place of the
 * real library, which can't be had here. This is its JNI half, libcptumar.so: each export is a
 * long-handle native of kz.prilano.tumarcsp.LibraryWrapper (plus cpGetTumarCspBit and
 * cpGetTumarCspBuild) and hands its arguments to the static method of the same name in
 * cptumar.CspStandIn (CspStandIn.java beside this file). That class does the work and keeps the
 * state: profiles in the folder named by the system property cptumar.dir, containers as files in
 * its own format, keys and passwords in clear. A stand-in for tests, not a secure CSP.
 *
 * The int-handle overloads are not exported: the stand-in reports 64 bits, so they are never
 * called. The Java side catches its own exceptions and turns them into a failed call (0 or null
 * with the thread's last error set); only a missing class or method leaves an exception pending.
 */
#include <jni.h>

static jclass standIn;

/* cptumar.CspStandIn, found through the class loader of LibraryWrapper (FindClass inside one of
 * its natives) and kept as a global reference; a thread that loses the race drops its own. */
static jclass javaHalf(JNIEnv *env)
{
    if (standIn == NULL) {
        jclass found = (*env)->FindClass(env, "cptumar/CspStandIn");
        if (found == NULL)
            return NULL;
        jclass ref = (*env)->NewGlobalRef(env, found);
        (*env)->DeleteLocalRef(env, found);
        if (!__sync_bool_compare_and_swap(&standIn, NULL, ref))
            (*env)->DeleteGlobalRef(env, ref);
    }
    return standIn;
}

#define EXPORT(type, name) JNIEXPORT type JNICALL Java_kz_prilano_tumarcsp_LibraryWrapper_##name

/* Sets c and m to the Java class and its static method NAME of signature SIG, or returns 0 from
 * the export with the Java exception pending. Racing threads find the same method id. */
#define LOOKUP(name, sig)                                                                       \
    static jmethodID m;                                                                         \
    jclass c = javaHalf(env);                                                                   \
    if (c == NULL || (m == NULL && (m = (*env)->GetStaticMethodID(env, c, name, sig)) == NULL)) \
        return 0;

#define STR "Ljava/lang/String;"

EXPORT(jint, cpGetTumarCspBit)(JNIEnv *env, jclass self)
{
    LOOKUP("cpGetTumarCspBit", "()I");
    return (*env)->CallStaticIntMethod(env, c, m);
}

EXPORT(jbyteArray, cpGetTumarCspBuild)(JNIEnv *env, jclass self)
{
    LOOKUP("cpGetTumarCspBuild", "()[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m);
}

EXPORT(jlong, cpAcquireContext__Ljava_lang_String_2IJ)(JNIEnv *env, jclass self, jstring url, jint flags,
        jlong reserved)
{
    LOOKUP("cpAcquireContext", "(" STR "IJ)J");
    return (*env)->CallStaticLongMethod(env, c, m, url, flags, reserved);
}

EXPORT(jint, cpReleaseContext__JI)(JNIEnv *env, jclass self, jlong prov, jint flags)
{
    LOOKUP("cpReleaseContext", "(JI)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, flags);
}

EXPORT(jint, cpSetProvParam__JI_3BI)(JNIEnv *env, jclass self, jlong prov, jint param, jbyteArray data,
        jint flags)
{
    LOOKUP("cpSetProvParam", "(JI[BI)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, param, data, flags);
}

EXPORT(jint, cpGetProvParamSize__JII)(JNIEnv *env, jclass self, jlong prov, jint param, jint flags)
{
    LOOKUP("cpGetProvParamSize", "(JII)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, param, flags);
}

/* The wrapper passes (prov, param, flags, field) whatever LibraryWrapper names them. */
EXPORT(jbyteArray, cpGetProvParamByte__JIII)(JNIEnv *env, jclass self, jlong prov, jint param, jint flags,
        jint field)
{
    LOOKUP("cpGetProvParamByte", "(JIII)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, param, flags, field);
}

EXPORT(jstring, cpCreateProfile__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IIJ)(
        JNIEnv *env, jclass self, jstring name, jstring dev, jstring user, jstring pass, jstring path,
        jstring type, jint algExch, jint algSign, jlong reserved)
{
    LOOKUP("cpCreateProfile", "(" STR STR STR STR STR STR "IIJ)" STR);
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, name, dev, user, pass, path, type, algExch,
            algSign, reserved);
}

EXPORT(jstring, cpCreateUrl__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IIJ)(
        JNIEnv *env, jclass self, jstring name, jstring dev, jstring user, jstring pass, jstring path,
        jstring type, jint algExch, jint algSign, jlong reserved)
{
    LOOKUP("cpCreateUrl", "(" STR STR STR STR STR STR "IIJ)" STR);
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, name, dev, user, pass, path, type, algExch,
            algSign, reserved);
}

EXPORT(jstring, cpUrlToNewUrl__Ljava_lang_String_2Ljava_lang_String_2IJ)(JNIEnv *env, jclass self,
        jstring url, jstring value, jint mode, jlong reserved)
{
    LOOKUP("cpUrlToNewUrl", "(" STR STR "IJ)" STR);
    return (jstring) (*env)->CallStaticObjectMethod(env, c, m, url, value, mode, reserved);
}

EXPORT(jbyteArray, cpGetDataFromUrl__JLjava_lang_String_2I)(JNIEnv *env, jclass self, jlong prov,
        jstring url, jint part)
{
    LOOKUP("cpGetDataFromUrl", "(J" STR "I)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, url, part);
}

EXPORT(jlong, cpGenKey__JII)(JNIEnv *env, jclass self, jlong prov, jint alg, jint flags)
{
    LOOKUP("cpGenKey", "(JII)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, alg, flags);
}

EXPORT(jlong, cpGetUserKey__JI)(JNIEnv *env, jclass self, jlong prov, jint spec)
{
    LOOKUP("cpGetUserKey", "(JI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, spec);
}

EXPORT(jint, cpSetKeyParam__JJI_3BI)(JNIEnv *env, jclass self, jlong prov, jlong key, jint param,
        jbyteArray data, jint flags)
{
    LOOKUP("cpSetKeyParam", "(JJI[BI)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, key, param, data, flags);
}

EXPORT(jint, cpGetKeyParamSize__JJII)(JNIEnv *env, jclass self, jlong prov, jlong key, jint param,
        jint flags)
{
    LOOKUP("cpGetKeyParamSize", "(JJII)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, key, param, flags);
}

EXPORT(jbyteArray, cpGetKeyParamData__JJII)(JNIEnv *env, jclass self, jlong prov, jlong key, jint param,
        jint flags)
{
    LOOKUP("cpGetKeyParamData", "(JJII)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, key, param, flags);
}

/* TumarCspFunctions passes (prov, key, flags), though LibraryWrapper names them otherwise. */
EXPORT(jlong, cpDuplicateKey__JJI)(JNIEnv *env, jclass self, jlong prov, jlong key, jint flags)
{
    LOOKUP("cpDuplicateKey", "(JJI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, key, flags);
}

EXPORT(jint, cpDestroyKey__JJ)(JNIEnv *env, jclass self, jlong prov, jlong key)
{
    LOOKUP("cpDestroyKey", "(JJ)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, key);
}

EXPORT(jint, cpExportKeySize__JJJII)(JNIEnv *env, jclass self, jlong prov, jlong key, jlong expKey,
        jint blobType, jint flags)
{
    LOOKUP("cpExportKeySize", "(JJJII)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, key, expKey, blobType, flags);
}

EXPORT(jbyteArray, cpExportKeyData__JJJII)(JNIEnv *env, jclass self, jlong prov, jlong key, jlong expKey,
        jint blobType, jint flags)
{
    LOOKUP("cpExportKeyData", "(JJJII)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, key, expKey, blobType, flags);
}

EXPORT(jbyteArray, cpExportKeyDataSecond__JJ_3BII)(JNIEnv *env, jclass self, jlong prov, jlong key,
        jbyteArray peerKey, jint blobType, jint flags)
{
    LOOKUP("cpExportKeyDataSecond", "(JJ[BII)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, key, peerKey, blobType, flags);
}

EXPORT(jlong, cpImportKey__J_3BIJI)(JNIEnv *env, jclass self, jlong prov, jbyteArray data, jint len,
        jlong pubKey, jint flags)
{
    LOOKUP("cpImportKey", "(J[BIJI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, data, len, pubKey, flags);
}

EXPORT(jlong, cpImportKeySecond__J_3BI_3BI)(JNIEnv *env, jclass self, jlong prov, jbyteArray data, jint len,
        jbyteArray peerKey, jint flags)
{
    LOOKUP("cpImportKeySecond", "(J[BI[BI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, data, len, peerKey, flags);
}

EXPORT(jbyteArray, cpGenRandom__JI)(JNIEnv *env, jclass self, jlong prov, jint len)
{
    LOOKUP("cpGenRandom", "(JI)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, len);
}

EXPORT(jlong, cpDeriveKey__JIJI)(JNIEnv *env, jclass self, jlong prov, jint alg, jlong hash, jint flags)
{
    LOOKUP("cpDeriveKey", "(JIJI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, alg, hash, flags);
}

EXPORT(jbyteArray, cpEncrypt__JJJII_3BII)(JNIEnv *env, jclass self, jlong prov, jlong key, jlong hash,
        jint final, jint flags, jbyteArray data, jint len, jint bufLen)
{
    LOOKUP("cpEncrypt", "(JJJII[BII)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, key, hash, final, flags, data, len,
            bufLen);
}

EXPORT(jbyteArray, cpDecrypt__JJJII_3BI)(JNIEnv *env, jclass self, jlong prov, jlong key, jlong hash,
        jint final, jint flags, jbyteArray data, jint len)
{
    LOOKUP("cpDecrypt", "(JJJII[BI)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, key, hash, final, flags, data, len);
}

EXPORT(jlong, cpCreateHash__JIJI)(JNIEnv *env, jclass self, jlong prov, jint alg, jlong key, jint flags)
{
    LOOKUP("cpCreateHash", "(JIJI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, alg, key, flags);
}

/* TumarCspFunctions passes (prov, hash, flags), though LibraryWrapper names them otherwise. */
EXPORT(jlong, cpDuplicateHash__JJI)(JNIEnv *env, jclass self, jlong prov, jlong hash, jint flags)
{
    LOOKUP("cpDuplicateHash", "(JJI)J");
    return (*env)->CallStaticLongMethod(env, c, m, prov, hash, flags);
}

EXPORT(jint, cpDestroyHash__JJ)(JNIEnv *env, jclass self, jlong prov, jlong hash)
{
    LOOKUP("cpDestroyHash", "(JJ)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash);
}

EXPORT(jint, cpHashData__JJ_3BII)(JNIEnv *env, jclass self, jlong prov, jlong hash, jbyteArray data,
        jint len, jint flags)
{
    LOOKUP("cpHashData", "(JJ[BII)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash, data, len, flags);
}

EXPORT(jint, cpHashSessionKey__JJJI)(JNIEnv *env, jclass self, jlong prov, jlong hash, jlong key,
        jint flags)
{
    LOOKUP("cpHashSessionKey", "(JJJI)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash, key, flags);
}

EXPORT(jint, cpSetHashParam__JJI_3BI)(JNIEnv *env, jclass self, jlong prov, jlong hash, jint param,
        jbyteArray data, jint flags)
{
    LOOKUP("cpSetHashParam", "(JJI[BI)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash, param, data, flags);
}

EXPORT(jint, cpGetHashParamSize__JJII)(JNIEnv *env, jclass self, jlong prov, jlong hash, jint param,
        jint flags)
{
    LOOKUP("cpGetHashParamSize", "(JJII)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash, param, flags);
}

EXPORT(jbyteArray, cpGetHashParamData__JJII)(JNIEnv *env, jclass self, jlong prov, jlong hash, jint param,
        jint flags)
{
    LOOKUP("cpGetHashParamData", "(JJII)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, hash, param, flags);
}

EXPORT(jint, cpSignHashSize__JJILjava_lang_String_2I)(JNIEnv *env, jclass self, jlong prov, jlong hash,
        jint spec, jstring description, jint flags)
{
    LOOKUP("cpSignHashSize", "(JJI" STR "I)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash, spec, description, flags);
}

EXPORT(jbyteArray, cpSignHashData__JJILjava_lang_String_2I)(JNIEnv *env, jclass self, jlong prov, jlong hash,
        jint spec, jstring description, jint flags)
{
    LOOKUP("cpSignHashData", "(JJI" STR "I)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, prov, hash, spec, description, flags);
}

EXPORT(jint, cpVerifySignature__JJ_3BIJLjava_lang_String_2I)(JNIEnv *env, jclass self, jlong prov,
        jlong hash, jbyteArray signature, jint len, jlong pubKey, jstring description, jint flags)
{
    LOOKUP("cpVerifySignature", "(JJ[BIJ" STR "I)I");
    return (*env)->CallStaticIntMethod(env, c, m, prov, hash, signature, len, pubKey, description, flags);
}
