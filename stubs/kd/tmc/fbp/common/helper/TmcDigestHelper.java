/*
 * Stand-in for the treasury library's digest helper.
 */
package kd.tmc.fbp.common.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class TmcDigestHelper {

    /**
     * SHA-256 of the text's UTF-8 bytes, as Base64.
     */
    public static String getSHA256Base64Str(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
