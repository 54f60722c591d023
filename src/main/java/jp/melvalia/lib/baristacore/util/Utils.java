/*
 * Static helpers for debug logging, hex dumps of byte arrays and reading a whole file.
 */
package jp.melvalia.lib.baristacore.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jp.melvalia.lib.baristacore.model.Preference;

public class Utils {
    /**
     * Logs only while Preference.DEBUG is on.
     */
    public static void LogDebug(String tag, String message) {
        if (Preference.DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Hexadecimal bytes separated by spaces, e.g. {0x0A, (byte) 0xFF} gives "0A FF".
     */
    public static String getStringFromBytes(byte[] bytes) {
        if (bytes == null) {
            // A null array prints as the text null instead of throwing.
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Spaces go only between bytes, so an empty array gives an empty string.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Masking with 0xFF prints a negative byte such as -1 as FF.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        // Reads the entire file into memory; an IOException goes to the caller.
        return Files.readAllBytes(file.toPath());
    }
}
