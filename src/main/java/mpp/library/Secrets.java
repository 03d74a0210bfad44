package mpp.library;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and ciphers for the secured links. Every key string and every cipher text is Base64 on one
 * line, so it fits in a text frame. RSA carries short messages to the server; a client's AES key
 * carries the rest.
 */
public class Secrets {
    private static final String RSA = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String AES = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    /**
     * A client's AES key, held and passed by the callers.
     */
    public static class AesSecretKey {
        private final SecretKeySpec key;

        private AesSecretKey(byte[] encoded) {
            key = new SecretKeySpec(encoded, "AES");
        }
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String getKeyString(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String getKeyString(AesSecretKey key) {
        return getKeyString(key.key);
    }

    public static PublicKey getPublicKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    public static AesSecretKey getAesSecretKey(String key) {
        return new AesSecretKey(Base64.getDecoder().decode(key));
    }

    /**
     * The cipher text is the random IV followed by the GCM output, so a wrong key fails the tag check.
     */
    public static String encrypt(String text, AesSecretKey key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, key.key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, all, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public static String decrypt(String text, AesSecretKey key) throws GeneralSecurityException {
        if (text == null) return null;
        byte[] all = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, key.key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    public static String encrypt(String text, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, PrivateKey key) throws GeneralSecurityException {
        if (text == null) return null;
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, key);
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException e) {
            // Android's provider reports text encrypted under another key with a larger modulus this way; callers take
            // every wrong key as a BadPaddingException.
            throw new BadPaddingException(e.getMessage());
        }
    }
}
