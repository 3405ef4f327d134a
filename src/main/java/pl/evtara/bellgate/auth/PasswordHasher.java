/*
 * Creates and checks password hashes stored as one string. hash draws a fresh 16-byte salt from
 * the shared SecureRandom, runs PBKDF2-HMAC-SHA256 and packs the iteration count, salt and result
 * into a $-separated record. verify splits a record back apart and recomputes it with the stored
 * count, and it also accepts double SHA-256 records in the AuthMe layout. needsRehash marks every
 * record not in the own format, so a caller can replace it with hash after a successful verify.
 * randomPassword draws from the same generator.
 */
package pl.evtara.bellgate.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashowanie hasel. Format wlasny: {@code $PBKDF2$<iteracje>$<sol base64>$<hash base64>}
 * (PBKDF2WithHmacSHA256). verify przyjmuje tez hashe z importu AuthMe
 * ({@code $SHA$<sol>$<sha256hex(sha256hex(haslo) + sol)>}), ktore needsRehash zglasza do wymiany.
 */
public class PasswordHasher {

    private static final String PREFIX = "$PBKDF2$";
    private static final String AUTHME_PREFIX = "$SHA$";
    /**
     * Only new hashes use this count; verify reads the count from each stored record, so older
     * records still match after it changes.
     */
    private static final int ITERATIONS = 310_000;
    private static final int SALT_BYTES = 16;
    /**
     * 256 bits is 32 bytes, which is 44 Base64 characters. Standard Base64 never emits '$', so the
     * separator cannot appear inside the salt or hash fields.
     */
    private static final int HASH_BITS = 256;
    /** Bez 0/O/o/1/l/I, jak kody LinkService. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    /**
     * One shared generator supplies both the salts and randomPassword.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public String hash(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder b64 = Base64.getEncoder();
        return PREFIX + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
                + b64.encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    /** Hash w nieznanym formacie nigdy nie pasuje. */
    public boolean verify(String password, String stored) {
        if (stored.startsWith(PREFIX)) {
            // "", "PBKDF2", iteracje, sol, hash
            String[] parts = stored.split("\\$");
            // Because the record starts with '$', splitting "$PBKDF2$310000$<salt>$<hash>" gives
            // five parts, and the first one is empty. A record with an empty last field loses that
            // trailing part in split and is rejected here.
            if (parts.length != 5) return false;
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] expected = b64.decode(parts[4]);
            byte[] actual = pbkdf2(password, b64.decode(parts[3]), Integer.parseInt(parts[2]));
            // isEqual checks every byte instead of stopping at the first difference. Arrays of
            // different lengths give false.
            return MessageDigest.isEqual(expected, actual);
        }
        if (stored.startsWith(AUTHME_PREFIX)) {
            // "", "SHA", sol, hash
            String[] parts = stored.split("\\$");
            if (parts.length != 4) return false;
            String actual = sha256Hex(sha256Hex(password) + parts[2]);
            return MessageDigest.isEqual(parts[3].toLowerCase().getBytes(StandardCharsets.US_ASCII),
                    actual.getBytes(StandardCharsets.US_ASCII));
        }
        return false;
    }

    /** True dla hashy spoza formatu wlasnego (np. z AuthMe) - wymieniane przy logowaniu. */
    public boolean needsRehash(String stored) {
        // True for AuthMe records and for any other unrecognised string, and verify never matches
        // the latter.
        return !stored.startsWith(PREFIX);
    }

    /**
     * ALPHABET holds 56 symbols, so each character carries about 5.8 bits, or about 58 bits for
     * the 10 characters that BellGateCommand asks for. A length of 0 gives an empty string.
     */
    public String randomPassword(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException ex) {
            // A missing algorithm is turned into an unchecked exception, so hash and verify
            // declare no checked exceptions.
            throw new IllegalStateException("PBKDF2WithHmacSHA256", ex);
        } finally {
            // The finally block wipes the spec's copy of the password on both success and failure.
            spec.clearPassword();
        }
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256", ex);
        }
    }
}
