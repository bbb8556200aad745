// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.x509.crl;

import java.security.cert.X509CRL;
import java.util.List;

public interface CRLSource {
    void addCRL(X509CRL crl);

    List<X509CRL> getCRLs();
}
