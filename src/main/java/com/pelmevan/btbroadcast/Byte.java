/*
 * Converts between ASCII hex text and byte arrays. Decoding writes into a buffer whose size is
 * fixed at construction, and encoding produces uppercase hex with no separators.
 */
package com.pelmevan.btbroadcast;

public class Byte {
    /**
     * Reused by every hexStringToBytes call, which returns this same array and not a copy.
     */
    private byte[] bytes;
    Byte(int size){
        bytes = new byte[size];
    }

    /**
     * Reads two ASCII codes per output byte, high digit first, so hexString must hold at least
     * twice as many bytes as it converts; "3F" gives 3 and 15, stored as 0x3F. Characters outside
     * 0-9, a-f and A-F count as 0.
     */
    public byte[] hexStringToBytes(byte[] hexString) {
        for (int index = 0; index < bytes.length - 1; index ++) {
            int d = index * 2;
            byte b1,b2;
            if (hexString[d] >= 48 && hexString[d] <= 57)           // 0 - 9
                b1 = (byte) (hexString[d] - 48);
            else if (hexString[d] >= 97 && hexString[d] <= 102)     // a - f
                b1 = (byte) (hexString[d] - 97 + 10);
            else if (hexString[d] >= 65 && hexString[d] <= 70)      // A - F
                b1 = (byte) (hexString[d] - 65 + 10);
            else
                b1 = 0;

            d ++;
            if (hexString[d] >= 48 && hexString[d] <= 57)           // 0 - 9
                b2 = (byte) (hexString[d] - 48);
            else if (hexString[d] >= 97 && hexString[d] <= 102)     // a - f
                b2 = (byte) (hexString[d] - 97 + 10);
            else if (hexString[d] >= 65 && hexString[d] <= 70)      // A - F
                b2 = (byte) (hexString[d] - 65 + 10);
            else
                b2 = 0;

            bytes[index] = (byte) ((b1 << 4) + b2);
        }
        return bytes;
    }

    /*
     * 功能：将字节数组（负数用补码表示）转换成16进制表示的字符串（不包含长度位）
     */
    public String bytesToHexString(byte[] src) {
        char[] hexChars ="0123456789ABCDEF".toCharArray();
        char[] hexData = new char[src.length*2];
        for (int j=0; j<src.length; j++) {
            // Masking with 0xFF stops sign extension, so v stays in 0 to 255 and v>>>4 indexes a
            // valid digit; (byte)0xF3 gives "F3".
            int v = src[j] & 0xFF;
            hexData[j*2]=hexChars[v>>>4];
            hexData[j*2+1]=hexChars[v&0x0f];
        }
        return new String(hexData);
    }

    /*
     * 功能：将字节数组（负数用补码表示）的前len个字节转换成16进制表示的字符串；len超出实际数据的长度时，只转换为实际数据的长度
     */
    public String bytesToHexString(byte[] src, int len) {
        char[] hexChars ="0123456789ABCDEF".toCharArray();

        // len is capped at src.length, so {0x0A, 0x1B} with len 5 still gives "0A1B".
        int length =  len > src.length ? src.length : len;
        char[] hexData = new char[length*2];
        for (int j=0; j<length; j++) {
            int v = src[j] & 0xFF;
            hexData[j*2]=hexChars[v>>>4];
            hexData[j*2+1]=hexChars[v&0x0f];
        }
        return new String(hexData);
    }
}
