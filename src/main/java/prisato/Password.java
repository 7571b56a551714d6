/*
 * Encrypts the clear text once, with a fresh AES key and a random 12-byte IV in GCM mode, and
 * keeps only the key and the Base64 text of the IV followed by the cipher text and tag.
 * getClearTextPassword splits the decoded bytes at the 12-byte mark and decrypts them with the
 * same key. Because the key is made per call, a string decrypts only with the key of the Password
 * that made it.
 */
package prisato;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A password kept only in encrypted form (AES-GCM, Base64 of IV and cipher text), with its own key.
 */
public class Password implements Serializable {
    private static final int IV_LENGTH = 12;

    private final Key key;
    private final String encryptedPassword;

    private Password(Key key, String encryptedPassword) {
        this.key = key;
        this.encryptedPassword = encryptedPassword;
    }

    public static Password makePassword(String clearText) {
        try {
            Key key = KeyGenerator.getInstance("AES").generateKey();
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            // A null clear text throws NullPointerException here. With the 128-bit tag, 6 bytes of
            // UTF-8 give 22 sealed bytes, 34 bytes with the IV, which Base64 turns into 48
            // characters.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            byte[] all = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return new Password(key, Base64.getEncoder().encodeToString(all));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt password.", e);
        }
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public String getClearTextPassword() {
        // A string that is not valid Base64 throws IllegalArgumentException here, outside the try,
        // so that exception is not wrapped.
        byte[] all = Base64.getDecoder().decode(encryptedPassword);
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, IV_LENGTH));
            // A changed byte fails the GCM tag check, which reaches the caller as an
            // IllegalStateException.
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt password.", e);
        }
    }

    private static Cipher cipher(int mode, Key key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
