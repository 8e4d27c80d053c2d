// JNICMD5: MD5 (RFC 1321) of the EOChildMV library; the context is handed to Java as a jlong.
#include <jni.h>
#include <cstdint>
#include <cstring>

struct CMD5Context {
    uint32_t m_State[4];
    uint64_t m_Count;           // bytes hashed so far
    uint8_t  m_Block[64];       // bytes waiting for a full block
};

static const uint32_t MD5_K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const int MD5_R[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5,  9, 14, 20, 5,  9, 14, 20, 5,  9, 14, 20, 5,  9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void MD5Block(uint32_t state[4], const uint8_t block[64])
{
    uint32_t m[16];
    for (int i = 0; i < 16; i++)
        m[i] = (uint32_t)block[i * 4] | ((uint32_t)block[i * 4 + 1] << 8) | ((uint32_t)block[i * 4 + 2] << 16) | ((uint32_t)block[i * 4 + 3] << 24);

    uint32_t a = state[0], b = state[1], c = state[2], d = state[3];
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16)      { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d;          g = (3 * i + 5) % 16; }
        else             { f = c ^ (b | ~d);       g = (7 * i) % 16; }
        uint32_t t = a + f + MD5_K[i] + m[g];
        a = d; d = c; c = b;
        b = b + ((t << MD5_R[i]) | (t >> (32 - MD5_R[i])));
    }
    state[0] += a; state[1] += b; state[2] += c; state[3] += d;
}

static void MD5Add(CMD5Context *ctx, const uint8_t *data, size_t len)
{
    size_t used = (size_t)(ctx->m_Count % 64);
    ctx->m_Count += len;
    while (len > 0) {
        size_t n = 64 - used;
        if (n > len) n = len;
        memcpy(ctx->m_Block + used, data, n);
        used += n; data += n; len -= n;
        if (used == 64) {
            MD5Block(ctx->m_State, ctx->m_Block);
            used = 0;
        }
    }
}

extern "C" {

JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICMD5_MD5Init(JNIEnv *, jclass)
{
    CMD5Context *ctx = new CMD5Context();
    ctx->m_State[0] = 0x67452301;
    ctx->m_State[1] = 0xefcdab89;
    ctx->m_State[2] = 0x98badcfe;
    ctx->m_State[3] = 0x10325476;
    ctx->m_Count = 0;
    return (jlong)(intptr_t)ctx;
}

// Hashes vLength bytes of vBuffer from vPos.
JNIEXPORT void JNICALL Java_cn_velravia_app_util_JNICMD5_MD5Update(JNIEnv *env, jclass, jlong vContext, jbyteArray vBuffer, jint vPos, jint vLength)
{
    CMD5Context *ctx = (CMD5Context *)(intptr_t)vContext;
    if (ctx == nullptr || vLength <= 0) return;
    jbyte *buf = env->GetByteArrayElements(vBuffer, nullptr);
    MD5Add(ctx, (const uint8_t *)buf + vPos, (size_t)vLength);
    env->ReleaseByteArrayElements(vBuffer, buf, JNI_ABORT);
}

// Writes the 16-byte digest of everything hashed so far into vDigest. The padding is added to a
// copy, so the context stays as it was and a second call gives the same digest.
JNIEXPORT void JNICALL Java_cn_velravia_app_util_JNICMD5_MD5Final(JNIEnv *env, jclass, jlong vContext, jbyteArray vDigest)
{
    CMD5Context *ctx = (CMD5Context *)(intptr_t)vContext;
    if (ctx == nullptr) return;
    CMD5Context fin = *ctx;
    uint64_t bits = fin.m_Count * 8;
    uint8_t pad[72] = { 0x80 };
    size_t used = (size_t)(fin.m_Count % 64);
    size_t padLen = (used < 56) ? (56 - used) : (120 - used);
    MD5Add(&fin, pad, padLen);
    uint8_t len[8];
    for (int i = 0; i < 8; i++) len[i] = (uint8_t)(bits >> (8 * i));
    MD5Add(&fin, len, 8);

    jbyte digest[16];
    for (int i = 0; i < 16; i++) digest[i] = (jbyte)(fin.m_State[i / 4] >> (8 * (i % 4)));
    env->SetByteArrayRegion(vDigest, 0, 16, digest);
}

}
