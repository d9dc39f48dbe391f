/*
 * Checks that Crypter turns text into something else and back again with a 16-character key. It
 * also checks that a short key, empty text and bad cipher text each raise CryptException.
 */
package jalvazo.com.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CrypterTest {

    @Test
    void encryptsAndDecryptsBack() throws Exception {
        Crypter crypter = new Crypter("0123456789abcdef");
        String code = crypter.encrypt("secret text");
        assertNotEquals("secret text", code);
        assertEquals("secret text", crypter.decrypt(code));
    }

    @Test
    void refusesBadKeyAndBadInput() {
        // A bad key fails on encrypt, not in the constructor.
        assertThrows(CryptException.class, () -> new Crypter("short key").encrypt("secret text"));
        Crypter crypter = new Crypter("0123456789abcdef");
        assertThrows(CryptException.class, () -> crypter.encrypt(""));
        assertThrows(CryptException.class, () -> crypter.decrypt("not hex"));
        // Well-formed hex that is not valid cipher text must fail too.
        assertThrows(CryptException.class, () -> crypter.decrypt("00112233"));
    }
}
