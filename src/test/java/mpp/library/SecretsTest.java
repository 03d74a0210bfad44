/*
 * Tests Secrets: an RSA key pair and an AES key are turned into strings and back, text is
 * encrypted with each and decrypted, and decrypting with a different key must throw. Every key and
 * ciphertext string is checked to be one line of printable ASCII. A second test checks that
 * AndroidSecrets.removeSecretKey drops the secretKey preference and leaves password.
 */
package mpp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecretsTest {
    private static Secrets.AesSecretKey newAesKey() {
        // 16 random bytes make a 128-bit AES key, handed over as Base64 text.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Secrets.getAesSecretKey(Base64.getEncoder().encodeToString(key));
    }

    private static void assertOneLine(String text) {
        // 0x21 to 0x7e is printable ASCII without space, so no line break or whitespace may
        // appear.
        assertTrue(text, text.matches("[\\x21-\\x7e]+"));
    }

    @Test
    public void roundTripsOneLineStringsAndWrongKeys() throws Exception {
        KeyPair pair = Secrets.generateKeyPair();
        String publicKey = Secrets.getKeyString(pair.getPublic());
        assertOneLine(publicKey);
        assertOneLine(Secrets.getKeyString(pair.getPrivate()));
        PublicKey serverKey = Secrets.getPublicKey(publicKey);

        Secrets.AesSecretKey clientKey = newAesKey();
        String clientKeyString = Secrets.getKeyString(clientKey);
        assertOneLine(clientKeyString);
        // Parsing the key string and writing it again must give the same text.
        assertEquals(clientKeyString, Secrets.getKeyString(Secrets.getAesSecretKey(clientKeyString)));

        // GcmServer's registration: JSON with the client's name, time and key, under the server key
        String auth = "{\"clientName\":\"A phone with a rather long client name\",\"time\":1700000000000,\"clientKey\":\"" + clientKeyString + "\"}";
        String rsa = Secrets.encrypt(auth, serverKey);
        assertOneLine(rsa);
        assertEquals(auth, Secrets.decrypt(rsa, pair.getPrivate()));
        // A private key from a fresh pair fails the padding check.
        assertThrows(BadPaddingException.class, () -> Secrets.decrypt(rsa, Secrets.generateKeyPair().getPrivate()));

        String aes = Secrets.encrypt("6541D0", Secrets.getAesSecretKey(clientKeyString));
        assertOneLine(aes);
        assertEquals("6541D0", Secrets.decrypt(aes, clientKey));
        // Any GeneralSecurityException subclass is accepted for the wrong AES key.
        assertThrows(GeneralSecurityException.class, () -> Secrets.decrypt(aes, newAesKey()));

        // A null ciphertext gives null with either kind of key.
        assertNull(Secrets.decrypt(null, clientKey));
        assertNull(Secrets.decrypt(null, pair.getPrivate()));
    }

    @Test
    public void removeSecretKeyDropsTheStoredSecret() {
        Context context = RuntimeEnvironment.getApplication();
        // Called first on empty preferences to show that it does not fail when nothing is stored.
        AndroidSecrets.removeSecretKey(context); // nothing stored
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("secretKey", "x").putString("password", "p").commit();
        AndroidSecrets.removeSecretKey(context);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("secretKey"));
        // The password preference is left untouched.
        assertEquals("p", PreferenceManager.getDefaultSharedPreferences(context).getString("password", null));
    }
}
