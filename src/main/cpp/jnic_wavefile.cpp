// JNICWaveFile: WAV files of the EOChildMV library (RIFF/WAVE PCM, 44-byte header, little-endian).
// Files are C FILE streams and headers are CWaveHeader structs, both handed to Java as a jlong.
#include <jni.h>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <unistd.h>

#define WAVE_HEADER_SIZE 44
#define READ_PCM_LOOP 1

struct CWaveHeader {
    int32_t m_PcmFormat;        // 1 = PCM
    int32_t m_ChannelCount;
    int32_t m_SampleRate;
    int32_t m_BitRate;          // bytes per second, as the header stores it
    int32_t m_BlockAlign;
    int32_t m_BitWidth;
    int32_t m_PcmDataSize;
    int32_t m_State;            // what BeginReadWaveFile found: 0 a usable header, < 0 not
};

static inline FILE *ToFile(jlong vStream) { return (FILE *)(intptr_t)vStream; }
static inline CWaveHeader *ToHeader(jlong vWaveHeader) { return (CWaveHeader *)(intptr_t)vWaveHeader; }

static void PutInt(uint8_t *p, int32_t v) { for (int i = 0; i < 4; i++) p[i] = (uint8_t)((uint32_t)v >> (8 * i)); }
static void PutShort(uint8_t *p, int32_t v) { p[0] = (uint8_t)v; p[1] = (uint8_t)((uint32_t)v >> 8); }
static int32_t GetInt(const uint8_t *p) { return (int32_t)((uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24)); }
static int32_t GetShort(const uint8_t *p) { return (int32_t)(int16_t)(p[0] | (p[1] << 8)); }

static void SetFormat(CWaveHeader *hdr, int32_t vSampleRate, int32_t vChannels, int32_t vBitWidth)
{
    hdr->m_PcmFormat = 1;
    hdr->m_SampleRate = vSampleRate;
    hdr->m_ChannelCount = vChannels;
    hdr->m_BitWidth = vBitWidth;
    hdr->m_BlockAlign = vChannels * vBitWidth / 8;
    hdr->m_BitRate = vSampleRate * hdr->m_BlockAlign;
}

// Writes the 44-byte header at the start of the file and leaves the position at the data start.
static int WriteHeader(FILE *f, const CWaveHeader *hdr)
{
    uint8_t h[WAVE_HEADER_SIZE];
    memcpy(h, "RIFF", 4);
    PutInt(h + 4, 36 + hdr->m_PcmDataSize);
    memcpy(h + 8, "WAVEfmt ", 8);
    PutInt(h + 16, 16);
    PutShort(h + 20, hdr->m_PcmFormat);
    PutShort(h + 22, hdr->m_ChannelCount);
    PutInt(h + 24, hdr->m_SampleRate);
    PutInt(h + 28, hdr->m_BitRate);
    PutShort(h + 32, hdr->m_BlockAlign);
    PutShort(h + 34, hdr->m_BitWidth);
    memcpy(h + 36, "data", 4);
    PutInt(h + 40, hdr->m_PcmDataSize);
    if (fseek(f, 0, SEEK_SET) != 0 || fwrite(h, 1, WAVE_HEADER_SIZE, f) != WAVE_HEADER_SIZE)
        return -1;
    return 0;
}

extern "C" {

// Returns the FILE* of fopen(vFileName, vMode), or 0 when it cannot be opened.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_COpenFile(JNIEnv *env, jclass, jstring vFileName, jstring vMode)
{
    const char *name = env->GetStringUTFChars(vFileName, nullptr);
    const char *mode = env->GetStringUTFChars(vMode, nullptr);
    FILE *f = fopen(name, mode);
    env->ReleaseStringUTFChars(vMode, mode);
    env->ReleaseStringUTFChars(vFileName, name);
    return (jlong)(intptr_t)f;
}

// 0 when closed, -1 for no file.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_CCloseFile(JNIEnv *, jclass, jlong vStream)
{
    FILE *f = ToFile(vStream);
    if (f == nullptr) return -1;
    return fclose(f) == 0 ? 0 : -1;
}

// fseek with origin 0/1/2 = SEEK_SET/SEEK_CUR/SEEK_END; 0 on success, -1 on failure.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_CSeekFile(JNIEnv *, jclass, jlong vStream, jlong vOffset, jlong vOrigin)
{
    FILE *f = ToFile(vStream);
    if (f == nullptr) return -1;
    return fseeko(f, (off_t)vOffset, (int)vOrigin) == 0 ? 0 : -1;
}

// A header with the given format and no data yet; zeros leave the format to BeginReadWaveFile.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_CreateWaveHeader(JNIEnv *, jclass, jint vSampleRate, jint vChannels, jint vBitWidth)
{
    CWaveHeader *hdr = new CWaveHeader();
    SetFormat(hdr, vSampleRate, vChannels, vBitWidth);
    hdr->m_PcmDataSize = 0;
    hdr->m_State = -1;
    return (jlong)(intptr_t)hdr;
}

JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_ReleaseWaveHeader(JNIEnv *, jclass, jlong vWaveHeader)
{
    delete ToHeader(vWaveHeader);
    return 0;
}

// Reads the file's header and leaves the position at the data start. Returns (and keeps for
// CheckWaveHeader) 0 when it is a PCM WAV header whose format matches the one the header was
// created with (any, when created with zeros), taking its format and data size; -1 when the file is
// shorter than a header, -2 when it is no PCM WAV, -3 when the format differs. On an error the
// header keeps its own format, so it can still be written.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_BeginReadWaveFile(JNIEnv *, jclass, jlong vStream, jlong vWaveHeader)
{
    FILE *f = ToFile(vStream);
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (f == nullptr || hdr == nullptr) return -1;
    uint8_t h[WAVE_HEADER_SIZE];
    if (fseek(f, 0, SEEK_SET) != 0 || fread(h, 1, WAVE_HEADER_SIZE, f) != WAVE_HEADER_SIZE)
        return hdr->m_State = -1;
    int32_t format = GetShort(h + 20), channels = GetShort(h + 22), rate = GetInt(h + 24), bits = GetShort(h + 34);
    if (memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVEfmt ", 8) != 0 || memcmp(h + 36, "data", 4) != 0
            || format != 1 || channels <= 0 || rate <= 0 || bits <= 0 || bits % 8 != 0)
        return hdr->m_State = -2;
    if (hdr->m_SampleRate != 0 && (hdr->m_SampleRate != rate || hdr->m_ChannelCount != channels || hdr->m_BitWidth != bits))
        return hdr->m_State = -3;
    SetFormat(hdr, rate, channels, bits);
    hdr->m_PcmDataSize = GetInt(h + 40);
    // A positioning call between reading and writing, which a file opened "rb+" needs.
    fseek(f, WAVE_HEADER_SIZE, SEEK_SET);
    return hdr->m_State = 0;
}

// Writes a header with no data yet and leaves the position at the data start; 0, or -1 on failure.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_BeginWriteWaveFile(JNIEnv *, jclass, jlong vStream, jlong vWaveHeader)
{
    FILE *f = ToFile(vStream);
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (f == nullptr || hdr == nullptr) return -1;
    hdr->m_PcmDataSize = 0;
    hdr->m_State = WriteHeader(f, hdr);
    return hdr->m_State;
}

// Writes the final header (data size, RIFF size = 36 + data size) and cuts the file after the data,
// so nothing of an older, longer file stays behind; 0, or -1 on failure.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_EndWriteWaveFile(JNIEnv *, jclass, jlong vStream, jlong vWaveHeader)
{
    FILE *f = ToFile(vStream);
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (f == nullptr || hdr == nullptr) return -1;
    if (WriteHeader(f, hdr) != 0 || fflush(f) != 0) return -1;
    return ftruncate(fileno(f), (off_t)WAVE_HEADER_SIZE + hdr->m_PcmDataSize) == 0 ? 0 : -1;
}

// 0 when BeginReadWaveFile found a usable header of the wanted format, else its negative code.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_util_JNICWaveFile_CheckWaveHeader(JNIEnv *, jclass, jlong vWaveHeader)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (hdr == nullptr) return -1;
    return hdr->m_State;
}

// Writes vLen bytes of vPcmData from vPos at the current position; the data then ends where the
// write ended, which also holds after SeekToDataSizePos. Returns the bytes written, -1 for no file.
JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_WritePcmData(JNIEnv *env, jclass, jlong vStream, jlong vWaveHeader, jbyteArray vPcmData, jint vPos, jint vLen)
{
    FILE *f = ToFile(vStream);
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (f == nullptr || hdr == nullptr) return -1;
    if (vLen <= 0) return 0;
    jbyte *buf = env->GetByteArrayElements(vPcmData, nullptr);
    size_t n = fwrite(buf + vPos, 1, (size_t)vLen, f);
    env->ReleaseByteArrayElements(vPcmData, buf, JNI_ABORT);
    hdr->m_PcmDataSize = (int32_t)(ftello(f) - WAVE_HEADER_SIZE);
    return (jint)n;
}

// Reads up to vLen bytes into vPcmData from vPos. With vLoop READ_PCM_LOOP the read goes on from
// the data start (offset 44) whenever it reaches the end of the file, so it fills vLen unless the
// file has no data. Bytes not read are set to 0 (silence). Returns the bytes read, 0 at the end,
// -1 for no file.
JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_ReadPcmData(JNIEnv *env, jclass, jlong vStream, jbyteArray vPcmData, jint vPos, jint vLen, jint vLoop)
{
    FILE *f = ToFile(vStream);
    if (f == nullptr) return -1;
    if (vLen <= 0) return 0;
    jbyte *buf = env->GetByteArrayElements(vPcmData, nullptr);
    size_t total = 0;
    bool wrapped = false;
    while (total < (size_t)vLen) {
        size_t n = fread(buf + vPos + total, 1, (size_t)vLen - total, f);
        total += n;
        if (total >= (size_t)vLen || vLoop != READ_PCM_LOOP || (n == 0 && wrapped))
            break;
        if (fseek(f, WAVE_HEADER_SIZE, SEEK_SET) != 0)
            break;
        wrapped = true;
    }
    memset(buf + vPos + total, 0, (size_t)vLen - total);
    env->ReleaseByteArrayElements(vPcmData, buf, 0);
    return (jint)total;
}

// Bytes of vDuration seconds, in whole sample frames; a negative vDuration gives the data size.
JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetDataSize(JNIEnv *, jclass, jlong vWaveHeader, jdouble vDuration)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (hdr == nullptr) return 0;
    if (vDuration < 0) return hdr->m_PcmDataSize;
    if (hdr->m_BlockAlign <= 0) return 0;
    int64_t frames = (int64_t)(vDuration * hdr->m_SampleRate);
    return (jint)(frames * hdr->m_BlockAlign);
}

// Seconds of vLen bytes; a negative vLen gives the data size in seconds. 0 without a format.
JNIEXPORT jdouble JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetDuration(JNIEnv *, jclass, jlong vWaveHeader, jint vLen)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (hdr == nullptr || hdr->m_BitRate <= 0) return 0;
    if (vLen < 0) vLen = hdr->m_PcmDataSize;
    return (double)vLen / hdr->m_BitRate;
}

// Sets the data size to vLen and returns the file offset where that much data ends (44 + vLen).
JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_SetDataSize(JNIEnv *, jclass, jlong vWaveHeader, jint vLen)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    if (hdr == nullptr) return -1;
    hdr->m_PcmDataSize = vLen;
    return WAVE_HEADER_SIZE + vLen;
}

// The header's format tag (1 = PCM).
JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetPcmFormat(JNIEnv *, jclass, jlong vWaveHeader)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    return hdr == nullptr ? 0 : hdr->m_PcmFormat;
}

JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetSampleRate(JNIEnv *, jclass, jlong vWaveHeader)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    return hdr == nullptr ? 0 : hdr->m_SampleRate;
}

JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetChannelCount(JNIEnv *, jclass, jlong vWaveHeader)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    return hdr == nullptr ? 0 : hdr->m_ChannelCount;
}

JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetBitWidth(JNIEnv *, jclass, jlong vWaveHeader)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    return hdr == nullptr ? 0 : hdr->m_BitWidth;
}

// Bytes per second (rate x channels x bits / 8), the header's byte-rate field.
JNIEXPORT jint JNICALL Java_cn_velravia_app_util_JNICWaveFile_GetBitRate(JNIEnv *, jclass, jlong vWaveHeader)
{
    CWaveHeader *hdr = ToHeader(vWaveHeader);
    return hdr == nullptr ? 0 : hdr->m_BitRate;
}

}
