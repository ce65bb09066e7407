/*
 * JNI glue for com.jaltemex.common.compressor.Minilzo, built as the library minilzo_jni over
 * liblzo2. Both calls return LZO's code (LZO_E_OK, 0, on success) and put the output length in
 * o_dlen[0]; LZODecompress takes the output capacity in o_dlen[0].
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <lzo/lzo1x.h>

static int lzo_ready(void)
{
    static int ready;
    if (!ready && lzo_init() == LZO_E_OK)
        ready = 1;
    return ready;
}

JNIEXPORT jint JNICALL Java_com_jaltemex_common_compressor_Minilzo_LZOCompress(JNIEnv *env, jobject self,
        jbyteArray source, jint i_slen, jbyteArray dest, jintArray o_dlen)
{
    jsize capacity = (*env)->GetArrayLength(env, dest);
    lzo_uint out_len = 0;
    jint length;
    int result;
    unsigned char *out;
    void *work;
    jbyte *in;

    if (!lzo_ready())
        return LZO_E_ERROR;
    if (i_slen < 0 || i_slen > (*env)->GetArrayLength(env, source))
        return LZO_E_INPUT_OVERRUN;
    /* LZO1X-1 may write up to slen + slen/16 + 67 bytes: compress into room of that size */
    out = malloc(i_slen + i_slen / 16 + 67);
    work = malloc(LZO1X_1_MEM_COMPRESS);
    in = (*env)->GetByteArrayElements(env, source, NULL);
    if (out == NULL || work == NULL || in == NULL) {
        result = LZO_E_OUT_OF_MEMORY;
    } else {
        result = lzo1x_1_compress((unsigned char *) in, i_slen, out, &out_len, work);
        if (result == LZO_E_OK && out_len > (lzo_uint) capacity)
            result = LZO_E_OUTPUT_OVERRUN;
        if (result == LZO_E_OK)
            (*env)->SetByteArrayRegion(env, dest, 0, out_len, (jbyte *) out);
    }
    if (in != NULL)
        (*env)->ReleaseByteArrayElements(env, source, in, JNI_ABORT);
    free(work);
    free(out);
    length = result == LZO_E_OK ? (jint) out_len : 0;
    (*env)->SetIntArrayRegion(env, o_dlen, 0, 1, &length);
    return result;
}

JNIEXPORT jint JNICALL Java_com_jaltemex_common_compressor_Minilzo_LZODecompress(JNIEnv *env, jobject self,
        jbyteArray source, jint i_slen, jbyteArray dest, jintArray o_dlen)
{
    jsize capacity = (*env)->GetArrayLength(env, dest);
    jint wanted;
    lzo_uint out_len;
    jint length;
    int result;
    jbyte *in, *out;

    if (!lzo_ready())
        return LZO_E_ERROR;
    if (i_slen < 0 || i_slen > (*env)->GetArrayLength(env, source))
        return LZO_E_INPUT_OVERRUN;
    (*env)->GetIntArrayRegion(env, o_dlen, 0, 1, &wanted);
    out_len = wanted >= 0 && wanted < capacity ? (lzo_uint) wanted : (lzo_uint) capacity;
    in = (*env)->GetByteArrayElements(env, source, NULL);
    out = (*env)->GetByteArrayElements(env, dest, NULL);
    if (in == NULL || out == NULL) {
        result = LZO_E_OUT_OF_MEMORY;
        out_len = 0;
    } else {
        result = lzo1x_decompress_safe((unsigned char *) in, i_slen, (unsigned char *) out, &out_len, NULL);
    }
    if (out != NULL)
        (*env)->ReleaseByteArrayElements(env, dest, out, 0);
    if (in != NULL)
        (*env)->ReleaseByteArrayElements(env, source, in, JNI_ABORT);
    length = (jint) out_len;
    (*env)->SetIntArrayRegion(env, o_dlen, 0, 1, &length);
    return result;
}
