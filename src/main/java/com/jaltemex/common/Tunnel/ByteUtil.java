package com.jaltemex.common.Tunnel;

public class ByteUtil {

    ///read 1 byte
    static int byte_read_u8(byte[] b,int jb){
        // Reads one unsigned byte, range 0 to 255.
        return  (b[jb] & 0xff);
    }
    ///read 2 bytes
    static int byte_read_u16(byte b[],int j){
        // Big-endian unsigned 16 bits, e.g. bytes 0x01 0x02 give 258.
        return ( ((b[j] & 0xff) << 8) | ((b[j+1] & 0xff) ) );

    }

    ///read 4 bytes
    static long byte_read_u32(byte[] b,int j){
        int by = ((b[j] & 0xff) << 24) | ((b[j+1] & 0xff) << 16)
                | ((b[j+2] & 0xff) << 8) | ((b[j+3] & 0xff) ) ;
        // The bytes are combined as an int, then widened without the sign, so the range is 0 to
        // 4294967295.
        return by & 0xffffffffL;
    }
    //read ip
    static String byte_read_ip(byte[] b,int j)
    {
        return Integer.toString(b[j] & 0xff)+"."+Integer.toString(b[j+1] & 0xff)+
                "."+Integer.toString(b[j+2] & 0xff)+"."+Integer.toString(b[j+3] & 0xff);
    }
    //get packet type
    static int header_getpacket_type(byte[] b,int j){
        // High 4 bits of the 2-byte header, e.g. 0x3A 0xBC gives type 3.
        return (((b[j] & 0xff) << 8 | (b[j+1] & 0xff)) & 0xf000) >> 12;
    }

    //get packet length
    static int header_getpacket_len(byte[] b,int j){
        // Low 12 bits, so lengths run from 0 to 4095; 0x3A 0xBC gives 0xABC = 2748.
        int len = (((b[j] & 0xff) << 8) | (b[j+1] & 0xff)) & 0xfff;
        System.out.println(" Lenth of Header "+len);
        return len;
    }

    //write byte
    static void byte_write_u8(int i, byte b[],int j){
        b[j]= (byte)(i & 0xff);
    }
    //write byte 16
    static void byte_write_u16(int i, byte b[],int j){
        b[j] = (byte) ((i >> 8) & 0xff);
        b[j+1] = (byte)(i & 0xff);
    }
    //write 4 bytes

    static void byte_write_u32(long i, byte[] b, int j) {
        b[j] = (byte) ((i >> 24) & 0xff);
        b[j+1] = (byte) ((i >> 16) & 0xff);
        b[j+2] = (byte) ((i >> 8) & 0xff);
        b[j+3] = (byte)  (i & 0xff);
    }

    // packet type in the high 4 bits, length in the low 12 bits
    public static  void byte_write_header(int packet_type,int len,byte[] b,int j){
        // Length bits above 12 spill into the type nibble; callers must keep len at or below 4095.
        b[j] = (byte) (((packet_type  & 0xf) << 4) | (((len >> 8) & 0xff)));
        b[j+1] = (byte) (len & 0xff);

    }
}
