// JNICInc: small buffer helpers of the EOChildMV library.
#include <jni.h>
#include <cstring>

#define EOCHILDMV_VERSION 1

extern "C" {

JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICInc_JNIVerTest(JNIEnv *, jclass)
{
    return EOCHILDMV_VERSION;
}

// Fills vLength bytes from vPos with the byte value vOp.
JNIEXPORT void JNICALL Java_cn_velravia_app_util_JNICInc_CResetBuffer(JNIEnv *env, jclass, jbyteArray vBuffer, jint vPos, jint vLength, jint vOp)
{
    jbyte *buf = env->GetByteArrayElements(vBuffer, nullptr);
    memset(buf + vPos, vOp, vLength);
    env->ReleaseByteArrayElements(vBuffer, buf, 0);
}

}
