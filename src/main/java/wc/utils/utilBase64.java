/*
 * Encodes a string's UTF-8 bytes as standard, padded Base64; for example, "hi" gives "aGk=".
 */
package wc.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of text (UTF-8).
 */
public final class utilBase64 {

    private utilBase64() {
    }

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
