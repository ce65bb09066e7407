/*
 * Declares native LZO compress and decompress entry points and loads their JNI library once, when
 * the class initialises, recording in opened whether loading succeeded.
 */
package com.jaltemex.common.compressor;

public class Minilzo {
    native public int LZOCompress(byte[] source, int i_slen, byte[] dest, int[] o_dlen);
    native public int LZODecompress(byte[] source, int i_slen, byte[] dest, int[] o_dlen);
    static boolean opened;

    public Minilzo() {
    }
    static {
        try {
            System.loadLibrary("minilzo_jni");
            System.out.println("Minilzo codec init");
            opened = true;
        }
        catch (Throwable e) {
            opened = false;
            e.printStackTrace();
            System.out.println("Minilzo codec init failed");
        }
    }
}
