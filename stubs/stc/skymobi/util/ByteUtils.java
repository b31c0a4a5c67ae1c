/*
 * Stand-in for the outside stc.skymobi.util package (no registry serves it): joins byte arrays and
 * dumps them as hex text for the logs.
 */
package stc.skymobi.util;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ByteUtils {

    public static byte[] union(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Hex dump of at most max bytes, 16 a line. */
    public static String bytesAsHexString(byte[] bytes, int max) {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(bytes.length, max);
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02x", bytes[i] & 0xff)).append(i % 16 == 15 ? "\r\n" : " ");
        }
        if (count < bytes.length) {
            sb.append("...(").append(bytes.length).append(" bytes)");
        }
        return sb.toString();
    }

    /** Hex dump of at most max bytes, a TLV item (4-byte tag, 4-byte length, value) a line. */
    public static String bytesAsTLVHexString(byte[] bytes, int max) {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(bytes.length, max);
        int pos = 0;
        while (pos + 8 <= count) {
            int length = ((bytes[pos + 4] & 0xff) << 24) | ((bytes[pos + 5] & 0xff) << 16)
                    | ((bytes[pos + 6] & 0xff) << 8) | (bytes[pos + 7] & 0xff);
            int end = (length < 0 || length > count - pos - 8) ? count : pos + 8 + length;
            for (int i = pos; i < end; i++) {
                sb.append(String.format("%02x", bytes[i] & 0xff)).append(i == pos + 3 || i == pos + 7 ? " | " : " ");
            }
            sb.append("\r\n");
            pos = end;
        }
        if (pos < count) {
            sb.append(bytesAsHexString(java.util.Arrays.copyOfRange(bytes, pos, count), max));
        }
        return sb.toString();
    }
}
