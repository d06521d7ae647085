/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding. The key is derived with
 * PBKDF2-HMAC-SHA1 from built-in password and salt constants, and the IV is built in as well. The
 * cipher is set up once in the constructor and reused by every decrypt call.
 */
package es.ralrenor.sirde.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class TextDecypher {

    private final static byte[] ENC_IV = {(byte) 0xA8, (byte) 0xAB, 0x75, 0x61, 0x40, 0x37, 0x68, 0x40, (byte) 0xC1, (byte) 0xA8, (byte) 0xE5, 0x67, (byte) 0xCD, (byte) 0xA5, (byte) 0xF7, (byte) 0xA9};
    /**
     * Set up once in decrypt mode. doFinal resets it to that state, so decrypt can run repeatedly
     * on one instance.
     */
    private final Cipher dcipher;
    private final static byte[] ENC_SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final static char[] ENC_KEY = "ENC_KEY_PLACEHOLDER".toCharArray();

    public TextDecypher() throws Exception {
        this(ENC_KEY,ENC_SALT, ENC_IV);
    }

    private TextDecypher(char[] password, byte[] salt, byte[] iv) throws Exception {
        // Four PBKDF2 iterations produce 128 bits, which gives a 16-byte AES key.
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, 4, 128);

        SecretKey secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec);

        SecretKeySpec sksSpec = new SecretKeySpec(secret.getEncoded(), "AES");

        IvParameterSpec ivpSpec = new IvParameterSpec(iv);

        dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        dcipher.init(Cipher.DECRYPT_MODE, sksSpec, ivpSpec);
    }

    /**
     * Base64-decodes and then decrypts. Bad Base64 throws IllegalArgumentException, and wrong
     * padding after decryption throws a BadPaddingException. The plaintext bytes become a String
     * in the platform default charset.
     */
    public String decrypt(String data) throws Exception {

        byte[] decryptedData = Base64.decode(data, Base64.DEFAULT);

        return new String(dcipher.doFinal(decryptedData));
    }

}
