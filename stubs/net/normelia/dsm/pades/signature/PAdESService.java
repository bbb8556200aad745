// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
// It validates the signatures of a PDF with PDFBox (the signature dictionaries) and BouncyCastle (the CMS data).
package net.normelia.dsm.pades.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Getter;

import net.normelia.dsm.DSMException;
import net.normelia.dsm.doc.FileDoc;
import net.normelia.dsm.pades.PAdESSignatureParameters;
import net.normelia.dsm.revocation.RevocationInfoSource;
import net.normelia.dsm.validation.CertificateVerifier;
import net.normelia.dsm.validation.ValidationResult;
import net.normelia.dsm.x509.DSMCertificate;
import net.normelia.dsm.x509.crl.CRLSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

@Getter
public class PAdESService {
    private final CertificateVerifier certificateVerifier;

    public PAdESService(CertificateVerifier certificateVerifier) {
        this.certificateVerifier = certificateVerifier;
    }

    // One result for each signature of the document, or null when it has none
    public List<ValidationResult> validateDocument(PAdESSignatureParameters parameters, FileDoc document, Object unused)
            throws DSMException, IOException {
        List<ValidationResult> results = new ArrayList<>();

        try (PDDocument pdf = PDDocument.load(document.getBytes())) {
            for (PDSignature signature : pdf.getSignatureDictionaries()) {
                results.add(new ValidationResult(validateSignature(parameters, signature, document.getBytes())));
            }
        }

        return results.isEmpty() ? null : results;
    }

    // Verifies each signer over the bytes of /ByteRange and returns the signer certificates
    private List<X509Certificate> validateSignature(PAdESSignatureParameters parameters, PDSignature signature, byte[] pdf)
            throws DSMException, IOException {
        List<X509Certificate> signers = new ArrayList<>();

        try {
            // Read as a stream, so that the zero padding after the CMS data in /Contents is left alone
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                    new ByteArrayInputStream(signature.getContents(pdf)));

            for (SignerInformation signer : cms.getSignerInfos()) {
                Collection<X509CertificateHolder> holders = cms.getCertificates().getMatches(signer.getSID());
                if (holders.isEmpty()) {
                    throw new DSMException("Signer certificate not found in signature");
                }
                X509Certificate signerCert = new JcaX509CertificateConverter().getCertificate(holders.iterator().next());

                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert))) {
                    throw new DSMException("Signature does not match the signed content");
                }

                X509Certificate issuerCert = findTrustedIssuer(signerCert);

                if (!parameters.isIgnoreRevocationInfo() && parameters.getRevocationInfoSource() == RevocationInfoSource.CRL) {
                    checkRevocation(cms, signerCert, issuerCert);
                }

                if (!parameters.isIgnoreExpiryDate()) {
                    signerCert.checkValidity(signature.getSignDate() == null ? new Date() : signature.getSignDate().getTime());
                }

                signers.add(signerCert);
            }
        } catch (CMSException | OperatorCreationException | GeneralSecurityException e) {
            throw new DSMException("Signature validation failed: " + e.getMessage());
        }

        return signers;
    }

    // The trusted certificate whose key signed the given one
    private X509Certificate findTrustedIssuer(X509Certificate cert) throws DSMException {
        for (DSMCertificate trusted : certificateVerifier.getTrustedCertSource().getCertificates()) {
            X509Certificate candidate = trusted.getCertificate();

            if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                } catch (GeneralSecurityException e) {
                    // Same name, other key: try the next one
                }
            }
        }

        throw new DSMException("Error occur during certificate path validation");
    }

    // Adds the CRLs of the signature to the verifier's source and checks the signer against its issuer's CRL
    private void checkRevocation(CMSSignedData cms, X509Certificate signerCert, X509Certificate issuerCert)
            throws DSMException, GeneralSecurityException {
        CRLSource crlSource = certificateVerifier.getCrlSource();

        for (X509CRLHolder holder : cms.getCRLs().getMatches(null)) {
            crlSource.addCRL(new JcaX509CRLConverter().getCRL(holder));
        }

        for (X509CRL crl : crlSource.getCRLs()) {
            if (crl.getIssuerX500Principal().equals(signerCert.getIssuerX500Principal())) {
                crl.verify(issuerCert.getPublicKey());

                if (crl.isRevoked(signerCert)) {
                    throw new DSMException("Signer certificate is revoked");
                }
                return;
            }
        }

        throw new DSMException("No CRLs found for issuer " + signerCert.getIssuerX500Principal().getName());
    }
}
