/*
 * Copies each server certificate chain it is shown into the array passed to the constructor, up to
 * that array's length, so whoever holds the array can read the chain; client checks do nothing.
 */
package prg.run;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CapturingTrustManager implements X509TrustManager {

  private final X509Certificate[] chain;

  public CapturingTrustManager(X509Certificate[] chain) {
    this.chain = chain;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] certs, String authType) {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certs, String authType) {
    if (certs != null && certs.length > 0) {
      System.arraycopy(certs, 0, chain, 0, Math.min(certs.length, chain.length));
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
