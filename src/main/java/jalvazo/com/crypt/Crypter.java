/*
 * Encrypts and decrypts strings with a symmetric cipher through javax.crypto, turning text into
 * UTF-8 bytes and cipher output into uppercase hex. The key bytes, IV bytes and algorithm names
 * are fixed at construction. Encrypt and decrypt each build a fresh Cipher from them on every
 * call. Decrypt therefore only recovers text that was encrypted with the same key, IV and
 * transformation.
 */
package jalvazo.com.crypt;

import jakarta.xml.bind.DatatypeConverter;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {

    private String algorithm;

    private String transformation;

    private byte[] byteKey;

    private byte[] byteIv;

    /**
     * Uses the built-in IV with AES in CBC mode and PKCS5 padding. The key's UTF-8 byte length
     * must suit AES (16, 24 or 32 bytes); otherwise every encrypt and decrypt call fails with
     * CryptException.
     */
    public Crypter(String key) {
        this(key, "8qgJBSB9upVMhiTN", "AES", "AES/CBC/PKCS5Padding");
    }

    private Crypter(String key, String iv, String algorithm, String transformation) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key is empty.");
        }

        if (iv == null || iv.isEmpty()) {
            throw new IllegalArgumentException("iv is empty.");
        }

        if (algorithm == null || algorithm.isEmpty()) {
            throw new IllegalArgumentException("algorithm is empty.");
        }

        if (transformation == null || transformation.isEmpty()) {
            throw new IllegalArgumentException("transformation is empty.");
        }

        // UTF-8 is always supported, so the catch only satisfies the checked-exception signature.
        // A non-empty key cannot give empty bytes.
        try {
            this.byteKey = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.byteKey = null;
        }
        if (this.byteKey == null || this.byteKey.length < 1) {
            throw new RuntimeException("byteKey is empty.");
        }

        try {
            this.byteIv = iv.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.byteIv = null;
        }
        if (this.byteIv == null || this.byteIv.length < 1) {
            throw new RuntimeException("byteIv is empty.");
        }

        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    /**
     * Returns uppercase hex of the cipher text. With PKCS5 padding on a 16-byte block, a 5-byte
     * input pads to 16 bytes and so gives 32 hex characters. Empty input is rejected rather than
     * encrypted.
     */
    public String encrypt(String source) throws CryptException {
        if (source == null || source.isEmpty()) {
            throw new CryptException("source is empty.");
        }

        byte[] byteSource = null;
        try {
            byteSource = source.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            byteSource = null;
        }
        if (byteSource == null || byteSource.length < 1) {
            throw new CryptException("byteSource is empty.");
        }

        byte[] byteCode = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(this.byteKey, this.algorithm);
            IvParameterSpec ivParamSpec = new IvParameterSpec(this.byteIv);
            Cipher cipher = Cipher.getInstance(this.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);
            byteCode = cipher.doFinal(byteSource);
        } catch (Exception e) {
            throw new CryptException(e);
        }
        if (byteCode == null || byteCode.length < 1) {
            throw new CryptException("byteCode is empty.");
        }

        String code = null;
        try {
            code = DatatypeConverter.printHexBinary(byteCode);
        } catch (Exception e) {
            throw new CryptException(e);
        }

        return code;
    }

    /**
     * Reverses encrypt: it parses the hex, decrypts with the same key and IV, and decodes the
     * result as UTF-8. Odd-length or non-hex input fails while parsing and is wrapped.
     */
    public String decrypt(String code) throws CryptException {
        if (code == null || code.isEmpty()) {
            throw new CryptException("code is empty.");
        }

        byte[] byteCode = null;
        try {
            byteCode = DatatypeConverter.parseHexBinary(code);
        } catch (Exception e) {
            throw new CryptException(e);
        }
        if (byteCode == null || byteCode.length < 1) {
            throw new CryptException("byteCode is empty.");
        }

        byte[] byteSource = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(this.byteKey, this.algorithm);
            IvParameterSpec ivParamSpec = new IvParameterSpec(this.byteIv);
            Cipher cipher = Cipher.getInstance(this.transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);
            // Wrong key or corrupted data usually fails here on padding and surfaces as
            // CryptException.
            byteSource = cipher.doFinal(byteCode);
        } catch (Exception e) {
            throw new CryptException(e);
        }
        // Plaintext that decrypts to zero bytes is reported as an error, matching encrypt's
        // refusal of empty input.
        if (byteSource == null || byteSource.length < 1) {
            throw new CryptException("byteSource is empty.");
        }

        try {
            return new String(byteSource, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptException(e);
        }
    }
}
