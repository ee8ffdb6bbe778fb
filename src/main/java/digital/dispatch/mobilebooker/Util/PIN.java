package digital.dispatch.mobilebooker.Util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PIN hashes: PBKDF2 (HMAC-SHA1) over the PIN with a random 16-byte salt, stored as
 * "salt:hash" in hex. The PIN itself is never stored.
 */
public class PIN {

    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    // Returns "salt:hash" for a new random salt.
    public static String getSaltedHash(String pin) throws Exception {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return toHex(salt) + ":" + toHex(hash(pin, salt));
    }

    // True when pin hashes, with the stored salt, to the stored hash.
    public static boolean check(String pin, String stored) throws Exception {
        if (pin == null || stored == null) return false;
        String[] parts = stored.split(":");
        if (parts.length != 2 || parts[0].length() == 0) return false;
        return MessageDigest.isEqual(hash(pin, fromHex(parts[0])), fromHex(parts[1]));
    }

    private static byte[] hash(String pin, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return f.generateSecret(new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS)).getEncoded();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
