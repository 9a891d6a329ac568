/*
 * Encrypts and decrypts strings with AES-GCM under a key held in the Android Keystore, obtained
 * once when the class loads. An encrypted value is the Base64 text, without line wrapping, of a
 * 12-byte random IV followed by the ciphertext and its 16-byte tag. Decryption splits that same
 * layout back apart. Null or empty input, or any failure, gives an empty string, so callers cannot
 * tell failure from empty input.
 */
package com.prilavio.vpsxprint;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class VxSecureString {

  private static final String ENCRYPTION_MODE = "AES/GCM/NoPadding";
  /**
   * Both directions depend on this length, since it marks where the IV ends inside the combined
   * bytes.
   */
  private static final int INITIALIZATION_VECTOR_LENGTH = 12;
  /**
   * Runs getEncryptionKey once at class load. The constants declared after it are compile-time
   * constants, so they are already set when it runs.
   */
  private static final SecretKey ENCRYPTION_KEY = getEncryptionKey();
  /**
   * The tag length is given in bits: 128 bits means doFinal appends 16 tag bytes to the
   * ciphertext.
   */
  private static final int GCM_TAG_LENGTH = 128;
  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

  public static String getDecryptedValue(String value) {

    if (value == null) {
      return "";
    }
    if (value.length() ==  0) {
      return "";
    }

    try {
      // Example: a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which encode to 44 Base64
      // characters.
      byte[] combined = Base64.decode(value, Base64.NO_WRAP);
      byte[] iv = Arrays.copyOfRange(combined, 0, INITIALIZATION_VECTOR_LENGTH);
      // Input shorter than 12 bytes makes this copy throw; the exception is caught and an empty
      // string is returned.
      byte[] encryptedValue = Arrays.copyOfRange(combined, INITIALIZATION_VECTOR_LENGTH, combined.length);

      Cipher decryptCipher = Cipher.getInstance(ENCRYPTION_MODE);
      decryptCipher.init(Cipher.DECRYPT_MODE, ENCRYPTION_KEY, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
      // doFinal checks the tag, so altered data or a value sealed with another key throws instead
      // of returning bytes.
      byte[] decryptedValue = decryptCipher.doFinal(encryptedValue);
      return new String(decryptedValue, StandardCharsets.UTF_8);
    }
    catch(Exception e){
      Message.logException("getDecryptedValue", "", e);
    }
    return "";
  }

  public static String getEncryptedValue(String value) {

    if (value == null) {
      return "";
    }
    if (value.length() ==  0) {
      return "";
    }

    try {
      byte[] iv = new byte[INITIALIZATION_VECTOR_LENGTH];
      // A fresh random IV per call makes equal plaintexts encrypt differently; GCM must not reuse
      // an IV with the same key.
      new SecureRandom().nextBytes(iv);

      Cipher encryptCipher = Cipher.getInstance(ENCRYPTION_MODE);
      encryptCipher.init(Cipher.ENCRYPT_MODE, ENCRYPTION_KEY, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
      byte[] encryptedValue = encryptCipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(getCombined(iv, encryptedValue), Base64.NO_WRAP);
    }
    catch(Exception e){
      Message.logException("getEncryptedValue", "", e);
    }
    return "";
  }

  private static byte[] getCombined(byte[] iv, byte[] encryptedValue) {

    // The result is the IV followed by the ciphertext, the exact layout getDecryptedValue splits
    // at INITIALIZATION_VECTOR_LENGTH.
    byte[] combined = new byte[iv.length + encryptedValue.length];
    for (int i = 0; i < combined.length; ++i) {
      if (i < iv.length) {
        combined[i] = iv[i];
      }
      else {
        combined[i] = encryptedValue[i - iv.length];
      }
    }
    return combined;
  }

  private static SecretKey getEncryptionKey() {

    String product = BuildConfig.FLAVOR;
    // product is this build's flavor, so the alias is always the second one. A different alias selects
    // another key, and values stored under the old one would no longer decrypt.
    String alias = product.equals("hpadvance") || product.equals("hpadvanceintune")
                  ? "HPAdvance"
                  : "VPSXPrint";

    try {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
      // The Android Keystore must be loaded before use; it takes no input stream.
      keyStore.load(null);
      // The key is generated only the first time, and later class loads reuse the stored key under
      // the same alias.
      if (!keyStore.containsAlias(alias)) {
        // Create the keys if necessary
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        // Turning off randomized encryption lets this class supply its own IV, which the Keystore
        // would otherwise reject.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build());
        return keyGenerator.generateKey();
      }
      else {
        // The cast assumes the alias holds a secret key; any other entry type throws, which is
        // caught and leaves the key null.
        KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry)keyStore.getEntry(alias, null);
        return secret.getSecretKey();
      }
    }
    catch(Exception e){
      Message.logException("getEncryptionKey", "", e);
    }
    // A null key makes every later init call throw, so each encrypt or decrypt call then returns
    // an empty string.
    return null;
  }
}
