/*
 * Creates and reads the PKCS12 key store file in the SSL directory, and reads and writes the SSL
 * config in the config store. createKeyStore and listCertificates both use getKeyStoreFile and
 * DEFAULT_KS_PASSWORD, so the file keytool writes is the one later opened.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SSLManager
{
  public static final String DEFAULT_KS_FILE = "portal.p12";
  public static final String DEFAULT_KS_PASSWORD = "portal.secret";
  public static final String DEFAULT_ALIAS = "portal";

  public String getKeyStoreFile()
  {
    return PathFinder.getSSLDir() + File.separator + DEFAULT_KS_FILE;
  }

  public void createKeyStore() throws IOException, InterruptedException
  {
    File keyStore = new File(getKeyStoreFile());
    // An existing file is kept, so repeated calls never replace the key.
    if (keyStore.isFile())
    {
      return;
    }
    keyStore.getParentFile().mkdirs();
    // keytool is taken from the running JVM's bin directory.
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", DEFAULT_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
      "-validity", "3650", "-dname", "CN=" + IPUtil.getFQLocalHost(), "-storetype", "PKCS12",
      "-keystore", keyStore.getPath(), "-storepass", DEFAULT_KS_PASSWORD, "-keypass", DEFAULT_KS_PASSWORD)
      .redirectErrorStream(true).start();
    // stderr is merged in and read fully before waitFor, so the child process cannot stall on a
    // full pipe and the error text ends up in the exception.
    String output = new String(process.getInputStream().readAllBytes());
    if (process.waitFor() != 0)
    {
      throw new IOException("keytool failed: " + output);
    }
  }

  public List<String> listCertificates() throws IOException, GeneralSecurityException
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream is = new FileInputStream(getKeyStoreFile()))
    {
      keyStore.load(is, DEFAULT_KS_PASSWORD.toCharArray());
    }
    List<String> aliases = new ArrayList<String>();
    for (String alias : Collections.list(keyStore.aliases()))
    {
      // Only key entries are listed; entries that hold just a certificate are skipped.
      if (keyStore.isKeyEntry(alias))
      {
        aliases.add(alias);
      }
    }
    return aliases;
  }

  public SSLConfig getSSLConfig()
  {
    SSLConfig config = ConfigStoreFactory.getConfigStore().getSSLConfig();
    // Never null: an empty config makes each getter use its default.
    return config != null ? config : SSLConfig.fromJSONString("{}");
  }

  public void updateWebServerCertificateConfigLocal(Map<?, ?> config)
  {
    ConfigStoreFactory.getConfigStore().putSSLConfig(new SSLConfig(config));
  }
}
