/*
 * Encrypts text with AES-GCM, using either an Android Keystore key or a key derived from a
 * passphrase, and reads streams into memory with a size cap. encrypt writes the header, one
 * IV-length byte, the IV, then ciphertext with the tag; decrypt checks that layout and accepts
 * only a 12-byte IV. backup puts a random 16-byte salt in front of a payload encrypted under a
 * PBKDF2 key from that salt, and restore splits the salt off to reverse it.
 */
package app.lanvotia.local;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class Vault {
  static final byte[] header = new byte[] {'W', 'Q', '4', '\n'};

  /**
   * Synchronized so that two concurrent first calls cannot both see the alias missing and both
   * generate a key.
   */
  static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // The Android keystore must be loaded, with null parameters, before aliases can be queried.
    store.load(null);
    if (!store.containsAlias("lanvotia-v4")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          "lanvotia-v4",
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    // Keystore entries here have no password, hence null.
    return (SecretKey) store.getKey("lanvotia-v4", null);
  }

  // Layout: header, IV length, IV, ciphertext with GCM tag.
  static byte[] encrypt(String text, SecretKey gcmKey) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, gcmKey);
    // No IV was supplied to init, so the cipher generates a fresh one on each call.
    byte[] initializationVector = cipher.getIV();
    byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(header);
    // write(int) keeps only the low byte, so the IV length must fit in one byte.
    output.write(initializationVector.length);
    output.write(initializationVector);
    output.write(encrypted);
    return output.toByteArray();
  }

  static String decrypt(byte[] bytes, SecretKey gcmKey) throws Exception {
    // 33 is 4 header bytes plus 1 length byte plus a 12-byte IV plus a 16-byte tag, the shortest
    // blob possible, which holds empty plaintext.
    if (
      bytes.length < 33 ||
      !Arrays.equals(Arrays.copyOf(bytes, header.length), header) ||
      (bytes[header.length] & 255) != 12
    ) {
      throw new IOException();
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The IV sits at offset 5 after the header and length byte, and the tag is 128 bits.
    cipher.init(Cipher.DECRYPT_MODE, gcmKey, new GCMParameterSpec(128, bytes, 5, 12));
    // Ciphertext starts at 5 + 12 = 17; doFinal checks the tag and throws on a wrong key or
    // altered bytes.
    byte[] plain = cipher.doFinal(bytes, 17, bytes.length - 17);
    return new String(plain, StandardCharsets.UTF_8);
  }

  static SecretKey derive(char[] passphrase, byte[] salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(passphrase, salt, 310000, 256);
    try {
      byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return new SecretKeySpec(secret, "AES");
    } finally {
      // Clears the spec's copy of the passphrase; the caller's array is left as it is.
      spec.clearPassword();
    }
  }

  // Backup file: 16-byte salt followed by the encrypted payload.
  static byte[] backup(String json, char[] passphrase) throws Exception {
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(salt);
    output.write(encrypt(json, derive(passphrase, salt)));
    return output.toByteArray();
  }

  static String restore(byte[] file, char[] passphrase) throws Exception {
    byte[] salt = Arrays.copyOf(file, 16);
    // A file shorter than 16 bytes makes copyOfRange throw, because its start index then exceeds
    // its end.
    return decrypt(Arrays.copyOfRange(file, 16, file.length), derive(passphrase, salt));
  }

  static byte[] read(InputStream input) throws IOException {
    byte[] buffer = new byte[8192];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (int read; (read = input.read(buffer)) != -1;) {
      // The check runs before each write, so the buffer never grows past 64,000,000 bytes.
      if (output.size() + read > 64_000_000) {
        throw new IOException();
      }
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }
}
