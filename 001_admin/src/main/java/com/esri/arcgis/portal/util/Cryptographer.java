package com.esri.arcgis.portal.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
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
      key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("com.esri.arcgis.portal".getBytes(StandardCharsets.UTF_8)), "AES");
    }
    catch (GeneralSecurityException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  public String encrypt(String text) throws GeneralSecurityException
  {
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
  }
}
