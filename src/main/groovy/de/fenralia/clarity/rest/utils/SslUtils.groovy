/*
 * Builds a javax.net.ssl SSLContext from an SslInfo. The protocol name picks the context. A key
 * store or trust store is loaded from its file only when both its type and its path are set. Each
 * loaded store is opened with its password and then wrapped by the platform's default
 * KeyManagerFactory or TrustManagerFactory algorithm.
 */
package de.fenralia.clarity.rest.utils

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

class SslUtils {
  
  protected static KeyManager[] getKeyManagers(String keyStoreType, String keyStoreFilePath, String keyStorePassword) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(keyStoreType)
    keyStore.load(new FileInputStream(keyStoreFilePath), keyStorePassword.toCharArray())
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    // The store password is also used to recover the private keys, so key entries protected by a
    // different password cannot be used here.
    kmf.init(keyStore, keyStorePassword.toCharArray())
    return kmf.getKeyManagers()
  }

  protected static TrustManager[] getTrustManagers(String trustStoreType, String trustStoreFilePath, String trustStorePassword) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(trustStoreType)
    trustStore.load(new FileInputStream(trustStoreFilePath), trustStorePassword.toCharArray())
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(trustStore)
    return tmf.getTrustManagers()
  }
  
  public static SSLContext initSslContext(SslInfo sslInfo) {
    SSLContext sslContext = SSLContext.getInstance(sslInfo.sslProtocol)                                              // e.g. TLSv1.2 or TLSv1.3
    // When the type and path are set, the password must be non-null, because toCharArray is called
    // on it.
    KeyManager[] keyManagers = (sslInfo.keyStoreType && sslInfo.keyStoreFilePath ? getKeyManagers(sslInfo.keyStoreType, sslInfo.keyStoreFilePath, sslInfo.keyStorePassword) : null)
    TrustManager[] trustManagers = (sslInfo.trustStoreType && sslInfo.trustStoreFilePath ? getTrustManagers(sslInfo.trustStoreType, sslInfo.trustStoreFilePath, sslInfo.trustStorePassword) : null)
    // A null array makes SSLContext fall back to the installed default managers. For example, with
    // no trust store configured, the JVM default trust store is used.
    sslContext.init(keyManagers, trustManagers, new SecureRandom())
    sslContext
  }
  
}
