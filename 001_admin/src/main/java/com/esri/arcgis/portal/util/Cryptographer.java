/*
 * Encrypts strings with AES-GCM under a key read from portal.key in the portal SSL folder. The
 * first instance to find no such file creates a random 32-byte key there, and later instances
 * reuse the file. Each encrypt call draws a new 12-byte IV and returns Base64 of the IV followed
 * by the ciphertext and its 128-bit tag.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer
{
  private final SecretKeySpec key;

  public Cryptographer()
  {
    try
    {
      Path file = Paths.get(PathFinder.getSSLDir(), "portal.key");
      if (!Files.isRegularFile(file))
      {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        // Creates the SSL folder if it is missing, so the first write succeeds on a new install.
        Files.createDirectories(file.getParent());
        Files.write(file, secret);
      }
      // The file's bytes are used directly as the key, and their length sets the AES key size: 32
      // bytes gives AES-256.
      key = new SecretKeySpec(Files.readAllBytes(file), "AES");
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  public String encrypt(String text) throws GeneralSecurityException
  {
    byte[] iv = new byte[12];
    // A new random IV on each call keeps equal plaintexts from encrypting to equal output, and GCM
    // must never reuse an IV under one key.
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    // For a 5-byte text the result holds 12 IV bytes, 5 ciphertext bytes and a 16-byte tag, 33
    // bytes in all, which Base64 writes as 44 characters.
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
  }
}
