package com.jaltemex.common.compressor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The LZO natives. */
@RunWith(RobolectricTestRunner.class)
public class MinilzoTest {
    private static final byte[] INPUT = "ABCABCABCABCABCAB C'est super de compresser des donnees ABCABCABCABCABCABCABCABC".getBytes();

    @Test
    public void compressesRepetitiveInputAndDecompressesItBack() {
        Minilzo lzo = new Minilzo();
        byte[] compressed = new byte[1024];
        int[] length = new int[1];
        // A return of 0 means success, and the compressed size comes back in length[0].
        assertEquals(0, lzo.LZOCompress(INPUT, INPUT.length, compressed, length));
        assertTrue(length[0] < INPUT.length);

        byte[] output = new byte[1024];
        int compressedLength = length[0];
        // length works both ways: before the call it holds the output capacity, and after it holds
        // the bytes written.
        length[0] = output.length;
        assertEquals(0, lzo.LZODecompress(compressed, compressedLength, output, length));
        assertArrayEquals(INPUT, Arrays.copyOf(output, length[0]));
    }

    @Test
    public void decompressingIntoTooSmallCapacityFails() {
        Minilzo lzo = new Minilzo();
        byte[] compressed = new byte[1024];
        int[] length = new int[1];
        lzo.LZOCompress(INPUT, INPUT.length, compressed, length);
        int compressedLength = length[0];
        // A capacity of 10 is smaller than the decompressed input, so the call returns a nonzero
        // code.
        length[0] = 10;
        assertNotEquals(0, lzo.LZODecompress(compressed, compressedLength, new byte[1024], length));
    }
}
