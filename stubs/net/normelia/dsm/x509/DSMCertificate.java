// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.x509;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import lombok.Getter;

import net.normelia.dsm.DSMException;

@Getter
public class DSMCertificate {
    private final X509Certificate certificate;

    private DSMCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public static DSMCertificate getInstance(X509Certificate certificate) throws DSMException {
        if (certificate == null) {
            throw new DSMException("Certificate is null");
        }
        return new DSMCertificate(certificate);
    }

    // Issued by itself and signed with its own key
    public boolean isSelfSigned() {
        if (!certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
