/*
 * Stand-in for the hidden-string decryption. The packaged values it decrypts are hidden from a
 * reader on purpose, so this decodes nothing: it always throws, and callers fall back to their
 * defaults.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class PEncryption {

    public static byte[] os_decrypt(byte[] data, int len, String key) {
        throw new UnsupportedOperationException("the packaged values stay hidden: nothing is decrypted");
    }
}
