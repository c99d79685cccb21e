package com.selderix.utils;

/**
 * Byte and hex helpers for the sled's frames.
 */
public class ByteUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * "0269" gives {0x02, 0x69}; two hex digits a byte, either case.
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd trailing digit is ignored. A pair that isn't hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex, two digits a byte, like the request constants.
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension: (byte) 0xE8 gives "E8".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 0 when the first len bytes of a and b match, -1 otherwise.
     */
    public static int comparabytes(byte[] a, byte[] b, int len) {
        // Arrays shorter than len never match.
        if (a.length < len || b.length < len) {
            return -1;
        }
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * The first len bytes read as an unsigned big-endian number.
     */
    public static int bigEndianConvertToInt(byte[] bytes, int len) {
        int value = 0;
        // {0x0E, 0x10} gives 3600. With 4 bytes, a set top bit gives a negative number; beyond 4,
        // the high bytes shift out.
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * CRC-16/ARC (reflected poly 0xA001, init 0, no final xor) of the length and payload bytes,
     * as 4 hex digits in frame order: low byte first.
     */
    public static String CrcCall(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // {02, 00, 15, 01} gives CRC 0xE8CE, written low byte first as "CEE8". Empty data gives
        // "0000".
        return bytes2HexString(new byte[]{(byte) crc, (byte) (crc >> 8)});
    }
}
