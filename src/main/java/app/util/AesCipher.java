/*
 * Static AES-CBC helpers: one decrypts with zero-byte padding, the other encrypts with PKCS5
 * padding. Because the padding schemes differ, the two are not inverses; each pairs with a peer
 * using the same scheme. Each call builds a fresh Cipher, so no state is shared.
 */
package app.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
  public static byte[] decryptZeroPadding(byte[] iv, byte[] key, byte[] cipherText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // CBC needs a 16-byte IV, and the key must be 16, 24 or 32 bytes; other lengths make init
    // throw.
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    // getInstance throws if no installed provider offers this transformation.
    Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
    return cipher.doFinal(cipherText);
  }

  public static byte[] encryptPkcs5(byte[] iv, byte[] key, byte[] plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
    return cipher.doFinal(plainText);
  }
}
