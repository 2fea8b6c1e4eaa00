/*
 * Encrypts and decrypts strings with an AES key that is read once from a stream at construction.
 * Encrypted output is Base64 text, and decrypt reverses both steps: it Base64-decodes first, then
 * deciphers. The string-to-byte conversions use the platform default charset on both sides.
 */
package by.obtevan.gifstory;

import com.danikula.android.garden.io.IoUtils;
import com.google.api.client.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

    private static final String ALGORYTHM = "AES";

    private final Key key;

    public Encryptor(InputStream keyInputStream) {
        key = readKey(keyInputStream);
    }

    public String encrypt(String src) {
        byte[] data = update(Cipher.ENCRYPT_MODE, src.getBytes());
        return Base64.encodeBase64String(data);
    }

    public String decrypt(String src) {
        byte[] encryptedBytes = Base64.decodeBase64(src);
        byte[] decryptedBytes = update(Cipher.DECRYPT_MODE, encryptedBytes);
        return new String(decryptedBytes);
    }

    /**
     * A fresh Cipher is created on each call, so no cipher state carries over between calls. A key
     * length that AES rejects surfaces here as an IllegalStateException wrapping the security
     * error.
     */
    private byte[] update(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORYTHM);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Error updating source", e);
        }
    }

    /**
     * Reads the whole stream as raw key bytes. The input stream is closed in the finally block
     * whether or not reading succeeds.
     */
    private Key readKey(InputStream keyInputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            IoUtils.copy(keyInputStream, outputStream);
            outputStream.close();

            byte[] data = outputStream.toByteArray();
            return new SecretKeySpec(data, ALGORYTHM);
        } catch (IOException e) {
            throw new IllegalStateException("Error restoring key", e);
        } finally {
            IoUtils.closeSilently(keyInputStream);
        }
    }
}
