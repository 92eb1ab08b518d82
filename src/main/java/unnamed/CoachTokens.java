/*
 * Builds a signed token from a user and a URL with HMAC-SHA256 under a random per-process key.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The id that the coaching form posts: the user and the URL, signed with this process's key,
 * so that the coaching page can tell which user went on to which URL.
 */
public final class CoachTokens {

    /**
     * Filled once at class load, so tokens made before a restart no longer carry a matching
     * signature.
     */
    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private CoachTokens() {
    }

    public static String create(String user, String url) {
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The newline separates the user from the URL inside the payload.
        final String payload = encoder.encodeToString((user + "\n" + url).getBytes(StandardCharsets.UTF_8));
        try {
            // A new Mac on each call, since a Mac instance is not thread-safe.
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            // The token is "<payload>.<signature>", both URL-safe Base64 without padding, so it
            // fits in a form field or a URL.
            return payload + "." + encoder.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
