// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.x509;

public class TrustedCertificateSource extends CertificateSource {
    public void addCertificate(DSMCertificate certificate) {
        certificates.add(certificate);
    }
}
