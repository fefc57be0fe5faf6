/*
 * Wraps one X.509 certificate, which may be null, and reports its subject, issuer and validity
 * dates as text. fromJar reads every entry of a jar with verification on, requires all entries
 * outside META-INF to share one signer, and returns that signer, or null when none is signed.
 * equals and hashCode go by the certificate alone, so two unsigned jars compare equal.
 */
package prg.run;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class CertInfo {

  private final X509Certificate certificate;

  public CertInfo(X509Certificate certificate) {
    this.certificate = certificate;
  }

  public static CertInfo fromJar(File file) throws IOException {
    if (!file.isFile()) {
      throw new IOException("No existe: " + file);
    }
    X509Certificate signer = null;
    boolean unsigned = false;
    byte[] buf = new byte[8192];
    try (
      JarFile jar = new JarFile(file, true)
    ) {
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
          continue;
        }
        try (
          InputStream in = jar.getInputStream(entry)
        ) {
          // Each entry must be read to the end before getCodeSigners returns anything, because the
          // signature check runs during the read.
          while (in.read(buf) != -1) {
            // la verificación de la firma se hace al leer
          }
        }
        X509Certificate entrySigner = firstCertificate(entry.getCodeSigners());
        // An unsigned entry after a signed one, or a different signer, throws; an unsigned entry
        // before any signed one only marks the jar as unsigned.
        if (entrySigner == null || (signer != null && !signer.equals(entrySigner))) {
          if (signer != null) {
            throw new SecurityException("Firma incompleta: " + entry.getName());
          }
          unsigned = true;
          continue;
        }
        // A signed entry after an unsigned one throws, so a jar mixing signed and unsigned entries
        // fails in either order.
        if (unsigned) {
          throw new SecurityException("Firma incompleta: " + entry.getName());
        }
        signer = entrySigner;
      }
    }
    // signer is null when no entry outside META-INF was signed, including a jar that holds only
    // directories.
    return new CertInfo(signer);
  }

  private static X509Certificate firstCertificate(CodeSigner[] signers) {
    if (signers == null || signers.length == 0) {
      return null;
    }
    // Only the first code signer counts, and of its cert path only the first X509 certificate.
    for (Certificate cert: signers[0].getSignerCertPath().getCertificates()) {
      if (cert instanceof X509Certificate) {
        return (X509Certificate) cert;
      }
    }
    return null;
  }

  public String subjectName() {
    return certificate == null ? "(sin firma)" : certificate.getSubjectX500Principal().getName();
  }

  public String issuerName() {
    return certificate == null ? "(sin firma)" : certificate.getIssuerX500Principal().getName();
  }

  public String notBefore() {
    return certificate == null ? "" : format(certificate.getNotBefore());
  }

  public String notAfter() {
    return certificate == null ? "" : format(certificate.getNotAfter());
  }

  private static String format(Date date) {
    // A new formatter is made on each call and uses the default time zone, since SimpleDateFormat
    // keeps mutable state.
    return new SimpleDateFormat("dd-MM-yyyy").format(date);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CertInfo && Objects.equals(certificate, ((CertInfo) obj).certificate);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(certificate);
  }

  @Override
  public String toString() {
    return subjectName();
  }
}
