// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.pades;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.normelia.dsm.SignatureAlgorithm;
import net.normelia.dsm.SignaturePackaging;
import net.normelia.dsm.cades.ExternalSigningParameters;
import net.normelia.dsm.pades.signature.CertificationLevel;
import net.normelia.dsm.pades.signature.VisibleSignatureParameters;
import net.normelia.dsm.revocation.RevocationInfoSource;
import net.normelia.dsm.x509.DSMCertificate;

@Getter
@Setter
public class PAdESSignatureParameters {
    private ExternalSigningParameters externalSigningParameters = new ExternalSigningParameters();
    private SignaturePackaging signaturePackaging;
    private SignatureAlgorithm signatureAlgorithm;
    private boolean ignoreRevocationInfo;
    private boolean ignoreExpiryDate;
    private RevocationInfoSource revocationInfoSource;
    private CertificationLevel certificationLevel;
    private Date signingDatetime;
    private List<DSMCertificate> certificateChain;
    private VisibleSignatureParameters visibleSignatureParameters;
}
