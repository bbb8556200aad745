// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.x509.crl;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

public class CRLSourceList implements CRLSource {
    private final List<X509CRL> crls = new ArrayList<>();

    @Override
    public void addCRL(X509CRL crl) {
        crls.add(crl);
    }

    @Override
    public List<X509CRL> getCRLs() {
        return crls;
    }

    public void clearCRLs() {
        crls.clear();
    }
}
