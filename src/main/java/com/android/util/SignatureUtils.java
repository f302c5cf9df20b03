/*
 * Hashes the public key of an installed package's signing certificate. getPackageInfo supplies the
 * signatures, an X.509 CertificateFactory parses the first one, and its encoded public key bytes
 * go to HashUtils.secondHash. Any failure, such as an unknown package, is printed and yields null.
 */
package com.android.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.android.mixplorer.AppImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

public class SignatureUtils {

  public static String getSignatureHash(String packageName) {
    String hash = null;
    try {
      PackageInfo info = AppImpl.pkgManager().getPackageInfo(packageName,
          PackageManager.GET_SIGNATURES);
      Signature[] signatures = info.signatures;
      // A package reporting no signatures also yields null.
      if (signatures != null && signatures.length > 0) {
        InputStream is = null;
        byte[] raw;
        try {
          is = new ByteArrayInputStream(signatures[0].toByteArray());
          CertificateFactory cf = CertificateFactory.getInstance("X509");
          raw = cf.generateCertificate(is).getPublicKey().getEncoded();
        } finally {
          IoUtils.closeQuietly(is);
        }
        hash = HashUtils.secondHash(new ByteArrayInputStream(raw), false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return hash;
  }
}
