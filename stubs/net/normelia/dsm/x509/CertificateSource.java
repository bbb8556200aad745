// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.x509;

import java.util.ArrayList;
import java.util.List;

import net.normelia.dsm.DSMException;

public class CertificateSource {
    protected final List<DSMCertificate> certificates = new ArrayList<>();

    public List<DSMCertificate> getCertificates() throws DSMException {
        return certificates;
    }
}
