/*
 * Stand-in for the outside com.skymobi.common package (no registry serves it): the access
 * protocol's body cipher, a keyed XOR stream of this stand-in's own (each data byte XORed with the
 * key byte at its position and with its position's low byte). The same XOR encodes and decodes.
 */
package com.skymobi.common;

public class EncryptedUtils {

    public static byte[] encode(byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length] ^ i);
        }
        return out;
    }

    public static byte[] decode(byte[] key, byte[] data) {
        return encode(key, data);
    }
}
