/*
 * Holds one RSA key pair in the Android keystore under a fixed alias, creating it on first demand,
 * and serves its public half as PEM text. decryptPayload reverses a two-layer payload: the RSA
 * private key decrypts a hex text of an AES key and IV, which then decrypts the rest with AES/CBC.
 * Key generation uses KeyGenParameterSpec on API 23 and later and KeyPairGeneratorSpec before
 * that. A separate random key pair id is created once and kept in private shared preferences.
 */
package com.pelnetro.smartaccesssdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.util.HexUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

final class KeyStoreHelper
{
    static String getCipherTransformation()
    {
        // Yields "RSA/ECB/PKCS1Padding", matching the block mode and padding allowed when the key
        // pair is generated.
        return String.format("%s/%s/%s", KeyProperties.KEY_ALGORITHM_RSA, KeyProperties.BLOCK_MODE_ECB, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
    }

    /**
     * The id is created once and reused on later calls; apply updates the in-memory preferences at
     * once, so the read below already sees the new value.
     */
    static String getKeyPairId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("com.pelnetro.smartaccesssdk.sensitiveStorage", Context.MODE_PRIVATE);
        if (prefs.getString("keyPairId", null) == null) {
            final String keyId = UUID.randomUUID().toString();
            prefs.edit().putString("keyPairId", keyId).apply();
        }

        return prefs.getString("keyPairId", null);
    }

    /**
     * Expects three hex digits giving the length N of the RSA part, then N Base64 characters of
     * RSA ciphertext, then the Base64 AES ciphertext.
     */
    static String decryptPayload(String key)
    {
        // The first three hex digits give the length of the RSA-encrypted AES key part
        String lenStr = key.substring(0, 3);
        // For example, a prefix of "158" gives N = 344, the Base64 length of a 256-byte block from
        // a 2048-bit key.
        int hexLen = Integer.valueOf(lenStr, 16);
        String remainingStr = key.substring(3);
        String keyToSend = remainingStr.substring(0, hexLen);
        String ecryptedData = remainingStr.substring(hexLen);
        byte [] decryptedInBytes = rsaDecrypt(keyToSend);

        String decryptedStr = new String(decryptedInBytes, StandardCharsets.UTF_8);
        // The RSA plaintext is hex text; its first 32 bytes become the AES key and all remaining
        // bytes the IV.
        byte [] aesKeyAndIV = HexUtils.fromHex(decryptedStr);
        byte [] keyBytes = Arrays.copyOf(aesKeyAndIV, 32);
        byte [] ivBytes = Arrays.copyOfRange(aesKeyAndIV, 32, aesKeyAndIV.length);
        byte [] aesDecryptedInBytes = aesDecrypt(ecryptedData, keyBytes, ivBytes);

        return new String(aesDecryptedInBytes, StandardCharsets.UTF_8);
    }

    static String toPublicKeyPem(Key key)
    {
        // Base64.DEFAULT wraps lines and ends the output with a newline, which puts the END marker
        // on a line of its own.
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(key.getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
    }

    /**
     * Either branch returns null if the keystore provider or algorithm is unavailable.
     */
    static KeyPair generateKeyPair(Context context, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return generateKeyPairMarshmallow(context, key);
        } else {
            return generateKeyPairLegacy(context, key);
        }
    }

    /**
     * input is Base64 without line wrapping; any failure, including bad padding, is rethrown as an
     * unchecked RuntimeException.
     */
    static byte[] aesDecrypt(String input, byte[] key, byte[] iv)
    {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

            byte [] inByteArr = Base64.decode(input, Base64.NO_WRAP);
            int inByteArrLen = inByteArr.length;

            return cipher.doFinal(inByteArr);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes key creation so that two threads finding no key cannot both generate a pair under
     * the alias.
     */
    private static final Object LOCK = new Object();

    /**
     * The first lookup runs without the lock; the lookup is repeated inside the lock because
     * another thread may have created the key in the meantime.
     */
    static String getPublicKeyPem(Context context) {
        KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry("com.pelnetro.smartaccesssdk.SmartAccessAlias");

        PublicKey key;
        if (privateKeyEntry == null) {
            synchronized (LOCK) {
                privateKeyEntry = getPrivateKeyEntry("com.pelnetro.smartaccesssdk.SmartAccessAlias");
                if (privateKeyEntry == null) {
                    key = generateKeyPair(context, "com.pelnetro.smartaccesssdk.SmartAccessAlias").getPublic();
                } else {
                    key = privateKeyEntry.getCertificate().getPublicKey();
                }
            }
        } else {
            key = privateKeyEntry.getCertificate().getPublicKey();
        }

        return toPublicKeyPem(key);
    }

    static KeyPair generateKeyPairLegacy(Context context, String key) {
        try {
            Calendar notBefore = Calendar.getInstance();
            Calendar notAfter = Calendar.getInstance();
            // The self-signed certificate is valid for 20 years from the moment of generation.
            notAfter.add(Calendar.YEAR, 20);

            KeyPairGeneratorSpec spec = null;
            spec = new KeyPairGeneratorSpec.Builder(context).setAlias(key)
                    .setSubject(new X500Principal("CN=" + key))
                    .setSerialNumber(BigInteger.valueOf(Math.abs(key.hashCode())))
                    .setStartDate(notBefore.getTime())
                    .setEndDate(notAfter.getTime())
                    .build();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);

            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            return null;
        }
    }

    static Cipher getRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            // Uses the keystore workaround provider when the device has it and falls back to the
            // default provider otherwise.
            return Cipher.getInstance(getCipherTransformation(), "AndroidKeyStoreBCWorkaround");
        } catch (NoSuchProviderException e) {
            return Cipher.getInstance(getCipherTransformation());
        }
    }

    /**
     * Decrypts Base64 input with the alias's private key; if no key exists yet, the entry is null
     * and the resulting exception surfaces as a RuntimeException.
     */
    static byte[] rsaDecrypt(String input)
    {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry("com.pelnetro.smartaccesssdk.SmartAccessAlias");
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            Cipher cipher = getRsaCipher();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte [] input1 = Base64.decode(input, Base64.NO_WRAP);

            return cipher.doFinal(input1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A 2048-bit key with exponent 65537, usable for encryption and decryption, allowing PKCS1 and
     * OAEP padding and the listed digests.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static KeyPair generateKeyPairMarshmallow(Context context, String key) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(key,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .build());

            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            return null;
        }
    }

    /**
     * Returns null when the alias is missing, holds another entry type, or any keystore error
     * occurs.
     */
    static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String key) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

            // The keystore must be loaded before use; null is the expected argument for the
            // Android keystore.
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(key, null);
            if (entry == null) {
                return null;
            }

            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                return null;
            }

            return ((KeyStore.PrivateKeyEntry)entry);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
