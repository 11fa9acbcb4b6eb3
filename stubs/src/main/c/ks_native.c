/*
 * Stand-in for the native core library that KSNative loads (lib<name>.so). Each JNI function
 * forwards its arguments unchanged to the static Java method of the same name and descriptor in
 * stubs.core.NativeCore, which does the work; nothing else happens here.
 */
#include <jni.h>

#define CORE_CLASS "stubs/core/NativeCore"

static jmethodID core_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, CORE_CLASS);
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jint forward_int(JNIEnv *env, const char *name, const char *sig, const jvalue *args)
{
    jclass cls;
    jmethodID m = core_method(env, &cls, name, sig);
    return m == NULL ? -1 : (*env)->CallStaticIntMethodA(env, cls, m, args);
}

static void forward_void(JNIEnv *env, const char *name, const char *sig, const jvalue *args)
{
    jclass cls;
    jmethodID m = core_method(env, &cls, name, sig);
    if (m != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, m, args);
}

static jobject forward_object(JNIEnv *env, const char *name, const char *sig, const jvalue *args)
{
    jclass cls;
    jmethodID m = core_method(env, &cls, name, sig);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethodA(env, cls, m, args);
}

JNIEXPORT jintArray JNICALL Java_com_selvetra_ks_KSNative_PKCS10CertReq(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jint a3, jstring a4, jstring a5, jstring a6, jstring a7, jstring a8, jstring a9, jint a10)
{
    jvalue args[] = {{.l = a0}, {.i = a1}, {.l = a2}, {.i = a3}, {.l = a4}, {.l = a5}, {.l = a6}, {.l = a7}, {.l = a8}, {.l = a9}, {.i = a10}};
    return (jintArray) forward_object(env, "PKCS10CertReq", "([BI[BILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)[I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_checkSign(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jint a3)
{
    jvalue args[] = {{.l = a0}, {.i = a1}, {.l = a2}, {.i = a3}};
    return forward_int(env, "checkSign", "([BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_pkcs1Verify(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jint a3, jbyteArray a4, jint a5)
{
    jvalue args[] = {{.l = a0}, {.i = a1}, {.l = a2}, {.i = a3}, {.l = a4}, {.i = a5}};
    return forward_int(env, "pkcs1Verify", "([BI[BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_UCPIDRequestInfo(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyte a5, jbyteArray a6, jint a7)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.b = a5}, {.l = a6}, {.i = a7}};
    return forward_int(env, "UCPIDRequestInfo", "([B[BI[BIB[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_getDHPubKey(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "getDHPubKey", "([B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_getDHK(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jvalue args[] = {{.l = a0}, {.l = a1}};
    return forward_int(env, "getDHK", "([B[B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpIssueInit(JNIEnv *env, jobject self, jstring a0, jstring a1, jbyteArray a2, jint a3, jint a4, jint a5)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.i = a3}, {.i = a4}, {.i = a5}};
    return forward_int(env, "cmpIssueInit", "(Ljava/lang/String;Ljava/lang/String;[BIII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpIssueInitBill(JNIEnv *env, jobject self, jstring a0, jstring a1, jbyteArray a2, jint a3, jint a4, jint a5)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.i = a3}, {.i = a4}, {.i = a5}};
    return forward_int(env, "cmpIssueInitBill", "(Ljava/lang/String;Ljava/lang/String;[BIII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpIssue1(JNIEnv *env, jobject self, jbyteArray a0, jint a1)
{
    jvalue args[] = {{.l = a0}, {.i = a1}};
    return forward_int(env, "cmpIssue1", "([BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpIssue2(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jint a3)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.i = a3}};
    return forward_int(env, "cmpIssue2", "([B[BII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpIssue3(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jint a3)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.i = a3}};
    return forward_int(env, "cmpIssue3", "([B[BII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpIssueFinal(JNIEnv *env, jobject self)
{
    return forward_int(env, "cmpIssueFinal", "()I", NULL);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpUpdateInit(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.i = a3}, {.i = a4}};
    return forward_int(env, "cmpUpdateInit", "([B[B[BII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpUpdateInitBill(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.i = a3}, {.i = a4}};
    return forward_int(env, "cmpUpdateInitBill", "([B[B[BII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpUpdate1(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpUpdate1", "([B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpUpdate2(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}};
    return forward_int(env, "cmpUpdate2", "([B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpUpdate3(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}};
    return forward_int(env, "cmpUpdate3", "([B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpUpdateFinal(JNIEnv *env, jobject self)
{
    return forward_int(env, "cmpUpdateFinal", "()I", NULL);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpRevokeInit(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4)
{
    jvalue args[] = {{.i = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.l = a4}};
    return forward_int(env, "cmpRevokeInit", "(I[B[B[B[B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpRevoke1(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpRevoke1", "([B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpRevoke2(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpRevoke2", "([B)I", args);
}

JNIEXPORT void JNICALL Java_com_selvetra_ks_KSNative_cmpRevokeFinal(JNIEnv *env, jobject self)
{
    forward_void(env, "cmpRevokeFinal", "()V", NULL);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpGetUserCert(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpGetUserCert", "([B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpGetUserKey(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpGetUserKey", "([B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpGetKmCert(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpGetKmCert", "([B)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_cmpGetKmKey(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    return forward_int(env, "cmpGetKmKey", "([B)I", args);
}

JNIEXPORT void JNICALL Java_com_selvetra_ks_KSNative_cmpGetErrMsg(JNIEnv *env, jobject self, jbyteArray a0)
{
    jvalue args[] = {{.l = a0}};
    forward_void(env, "cmpGetErrMsg", "([B)V", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_qrdecrypt(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}};
    return forward_int(env, "qrdecrypt", "([B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_icrpcore(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.i = a4}};
    return forward_int(env, "icrpcore", "([B[B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_icrpcore2(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.i = a4}};
    return forward_int(env, "icrpcore2", "([B[B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_EnvIDNandRandom(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}};
    return forward_int(env, "EnvIDNandRandom", "([B[BI[BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_EnvIDNandRandomWhitoutIDN(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}};
    return forward_int(env, "EnvIDNandRandomWhitoutIDN", "([B[BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_SHA1(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}};
    return forward_int(env, "SHA1", "([B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_SHA256(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}};
    return forward_int(env, "SHA256", "([B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_MD5(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}};
    return forward_int(env, "MD5", "([B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_KoscomBriefSign(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.i = a3}};
    return forward_int(env, "KoscomBriefSign", "([B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_KoscomSign(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.i = a4}};
    return forward_int(env, "KoscomSign", "([B[B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_BriefSign(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.i = a3}};
    return forward_int(env, "BriefSign", "([B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_GpkiBriefSign(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.i = a4}};
    return forward_int(env, "GpkiBriefSign", "([B[B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_CmsSign(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.i = a4}};
    return forward_int(env, "CmsSign", "([B[B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_CmsSignWithSigningTime(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jint a5)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.l = a2}, {.l = a3}, {.l = a4}, {.i = a5}};
    return forward_int(env, "CmsSignWithSigningTime", "([B[B[B[B[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_CmsSignFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6, jbyteArray a7, jint a8, jbyteArray a9, jint a10, jint a11)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}, {.l = a7}, {.i = a8}, {.l = a9}, {.i = a10}, {.i = a11}};
    return forward_int(env, "CmsSignFile", "([B[BI[BI[BI[BI[BII)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_SEEDCBCencrypt(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}};
    return forward_int(env, "SEEDCBCencrypt", "([B[BI[BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_SEEDCBCdecrypt(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}};
    return forward_int(env, "SEEDCBCdecrypt", "([B[BI[BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_AESencrypt(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6, jbyte a7)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}, {.b = a7}};
    return forward_int(env, "AESencrypt", "([B[BI[BI[BIB)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_AESdecrypt(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6, jbyte a7)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}, {.b = a7}};
    return forward_int(env, "AESdecrypt", "([B[BI[BI[BIB)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_TDESCBCdecrypt(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6)
{
    jvalue args[] = {{.l = a0}, {.l = a1}, {.i = a2}, {.l = a3}, {.i = a4}, {.l = a5}, {.i = a6}};
    return forward_int(env, "TDESCBCdecrypt", "([B[BI[BI[BI)I", args);
}

JNIEXPORT jint JNICALL Java_com_selvetra_ks_KSNative_KSVerifyChain(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jint a3)
{
    jvalue args[] = {{.l = a0}, {.i = a1}, {.l = a2}, {.i = a3}};
    return forward_int(env, "KSVerifyChain", "([BI[BI)I", args);
}
