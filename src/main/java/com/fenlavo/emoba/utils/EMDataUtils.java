/*
 * Converts between numbers, hex text, UUIDs and byte arrays. Most numeric helpers use
 * little-endian order. longToByteArray and the UUID helpers use ByteBuffer's default big-endian
 * order.
 */
package com.fenlavo.emoba.utils;

import com.fenlavo.emoba.bluetooth.EMByteUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

public class EMDataUtils {

    public static ByteBuffer getBuffer(int size){
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /* Numeric values */

    public static byte[] intToByteArray(int a) {
        // Little-endian: 1 becomes {1, 0, 0, 0}.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(a).array();
    }

    public static byte[] intToByteArray16(short a) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(a).array();
    }

    public static byte[] shortToByteArray(short a){
        // Keeps only the low byte: 0x1234 gives {0x34}.
        return new byte[] {  (byte) (a) };
    }

    public static byte[] longToByteArray(long a){
        // No order is set, so this is big-endian: 1 becomes seven zero bytes then 1.
        return ByteBuffer.allocate(8).putLong(a).array();
    }

    public static byte[] floatToByteArray(float a){
        // Writes the IEEE 754 bits little-endian, the layout bytesToFloat reads back.
        return intToByteArray(Float.floatToIntBits(a));
    }

    public static int byteToInt(byte[] b){
        return byteToInt(b, EMByteUtil.DataByteSize.SixteenBit.size);
    }

    /**
     * Reverses b in place, so the caller's array is left reversed, then reads the first size bytes
     * most significant first. For exactly size bytes this decodes little-endian: {0x34, 0x12} with
     * size 2 gives 0x1234. A longer array yields its last size bytes; a shorter one throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int byteToInt(byte[] b, int size){
        if (size > 4) throw new RuntimeException ("Too big to fit in int");
        reverse(b);
        int result = 0;
        for (int i = 0; i < size; i++) {
            result = ( result << 8 ) | (b[i] & 0xFF);
        }
        return result;
    }

    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    public static short bytesToShort(byte[] bytes) {
        // Reads only the first byte, unsigned, giving 0..255.
        return (short)(bytes[0] & 0xff);
    }

    public static float bytesToFloat(byte[] bytes){
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the first four bytes; fewer throws BufferUnderflowException.
        return byteBuffer.getFloat();
    }

    public static long byteToLong(byte[] byteArray) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
        // Reads only four bytes as a signed little-endian int and widens it, so {0xff, 0xff, 0xff,
        // 0xff} gives -1, not 4294967295.
        return byteBuffer.getInt();
    }

    /* String values */

    /** Converts byte array to hex string */
    public static String byteToHex(byte[] bytes) {
        String strHex;
        // Null or empty input yields the literal text NULL; otherwise two lowercase hex digits per
        // byte.
        if(bytes != null && bytes.length > 0) {
            Formatter formatter = new Formatter();
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            strHex = formatter.toString();
            formatter.close();
        } else {
            strHex = "NULL";
        }
        return strHex;
    }

    /** Converts hex string to byte array */
    public static byte[] bytesFromHexString(String hex) {
        // BigInteger drops leading zeros and adds a sign byte when the top bit is set, so its bytes
        // are right-aligned into an array of one byte per two hex digits: "0001" gives {0x00,
        // 0x01} and "ff" gives {0xff}. Non-hex text throws NumberFormatException.
        byte[] value = new BigInteger(hex,16).toByteArray();
        // Odd-length text rounds up: abc gives two bytes, 0x0a then 0xbc.
        byte[] bytes = new byte[(hex.length() + 1) / 2];
        int length = Math.min(value.length, bytes.length);
        System.arraycopy(value, value.length - length, bytes, bytes.length - length, length);
        return bytes;
    }

    /* UUID values */

    /** Turns the UUID into bytes */
    public static byte[] asBytes(UUID u) {
        // Most significant half first, big-endian, the layout getUUIDFromBytes expects.
        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.putLong(u.getMostSignificantBits());
        b.putLong(u.getLeastSignificantBits());
        return b.array();
    }

    /** Decodes UUID bytes back into UUID */
    public static UUID getUUIDFromBytes(byte[] uuid){
        // Needs at least 16 bytes; any beyond 16 are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(uuid);
        Long high = byteBuffer.getLong();
        Long low = byteBuffer.getLong();
        return new UUID(high, low);
    }

    /**
     * An empty array counts as empty too.
     */
    public static boolean checkDataEmpty(byte[] data) {
        for (byte b : data) {
            if (b != 0) return false;
        }
        return true;
    }

    public static List<Byte> byteArrayToList(byte[] data) {
        List<Byte> byteList = new ArrayList<>();
        for (byte b : data) {
            byteList.add(b);
        }
        return byteList;
    }

}
