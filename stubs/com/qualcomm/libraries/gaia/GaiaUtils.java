/*
 * Stand-in for the GAIA library (com.qualcomm.libraries.gaia), which no registry serves: a small
 * working replacement written from this project's calls.
 */
package com.qualcomm.libraries.gaia;

/**
 * Byte helpers: GAIA numbers are big-endian unless reverse is asked for.
 */
public final class GaiaUtils {
    private GaiaUtils() {
    }

    /**
     * Reads length (at most 4) unsigned bytes from offset as one number.
     */
    public static int extractIntFromByteArray(byte[] source, int offset, int length, boolean reverse) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            int index = reverse ? offset + length - 1 - i : offset + i;
            result = (result << 8) | (source[index] & 0xFF);
        }
        return result;
    }

    /**
     * Writes the low length bytes of value into target from offset.
     */
    public static void copyIntIntoByteArray(int value, byte[] target, int offset, int length, boolean reverse) {
        for (int i = 0; i < length; i++) {
            int shift = 8 * (length - 1 - i);
            int index = reverse ? offset + length - 1 - i : offset + i;
            target[index] = (byte) (value >>> shift);
        }
    }

    public static String getHexadecimalStringFromInt(int value) {
        return String.format("%04X", value);
    }

    public static String getGAIACommandToString(int command) {
        return "0x" + getHexadecimalStringFromInt(command);
    }
}
