// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.validation;

import java.security.cert.X509Certificate;
import java.util.Map;

import net.normelia.dsm.x509.CertificateSource;
import net.normelia.dsm.x509.crl.CRLSource;

public interface CertificateVerifier {
    CRLSource getCrlSource();

    CertificateSource getTrustedCertSource();

    Map<X509Certificate, byte[]> getOcspResponseMap();
}
