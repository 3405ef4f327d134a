/*
 * Checks PasswordHasher on two formats: its own hashes differ on each call for one password,
 * verify only the exact case and need no rehash, while a salted $SHA$ hash still verifies but is
 * reported as needing a rehash.
 */
package pl.evtara.bellgate.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

    private final PasswordHasher hasher = new PasswordHasher();

    @Test
    void nativeHashIsSaltedVerifiesAndNeedsNoRehash() {
        String h = hasher.hash("Sekret123");
        assertNotEquals(h, hasher.hash("Sekret123"));
        assertTrue(hasher.verify("Sekret123", h));
        assertFalse(hasher.verify("sekret123", h));
        assertFalse(hasher.needsRehash(h));
    }

    @Test
    void authMeSha256HashVerifiesAndNeedsRehash() {
        // sha256hex(sha256hex("haslo") + salt), computed outside Java
        String h = "$SHA$1a2b3c4d5e6f7a8b$67a45d38ba3c8808487c961e8a327c2cae000f1a39c6047d553b714a82a5fabc";
        assertTrue(hasher.verify("haslo", h));
        assertFalse(hasher.verify("Haslo", h));
        assertTrue(hasher.needsRehash(h));
    }
}
