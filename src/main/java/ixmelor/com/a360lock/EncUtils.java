/*
 * Static AES helpers keyed by a password. getHash turns the password into a SHA-256 digest,
 * generateKey uses that digest as the AES key, and encryptMsg and decryptMsg convert UTF-8 text to
 * cipher bytes and back under that key.
 */
package ixmelor.com.a360lock;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncUtils {

    /**
     * SHA-256 always yields 32 bytes, so the key built from this hash in generateKey is a 256-bit
     * AES key.
     */
    public static byte[] getHash(String password) {
    	MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	digest.reset();
    	return digest.digest(password.getBytes());
    }

    static String bin2hex(byte[] data) {
        // The width of data.length*2 puts back the leading zeros that BigInteger drops: {0x00,
        // 0x0A} becomes the number 10, and "%04X" prints it as "000A".
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }

    public static SecretKey  generateKey(String password){
        return new SecretKeySpec(getHash(password), "AES");
    }
    
    public static byte[] encryptMsg(String message, SecretKey secret) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
    {
    	Cipher cipher;

		// PKCS5 padding rounds the output up to whole 16-byte blocks, so a 5-byte message encrypts
		// to 16 bytes and a 16-byte message to 32.
		cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		/* Encrypt the message. */
		return cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }


    public static String decryptMsg(byte[] cipherText, SecretKey secret) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException
    {
    	// Decryption only works with the key that encrypted the text, that is, one generated from
    	// the same password.
    	Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    	cipher.init(Cipher.DECRYPT_MODE, secret);
    	return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

}
