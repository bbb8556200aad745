/*
 * Validates the signatures in a PDF, then rejects the result unless every certificate reported for
 * each signature is issued by a certificate loaded from a local folder. Each validatePDF call
 * first runs createPadesSvc, which reads the folder into a trusted source and stores a new CRL
 * list and an anonymous CertificateVerifier in fields. generatePadesParam then takes its
 * certificate chain from that verifier, so createPadesSvc has to run first. Issuers are matched by
 * comparing hex key identifiers from the AKI and SKI extensions, and DSMException failures are
 * turned into NormeliaException messages by matching text in the exception message.
 */
package net.normelia.corenetx.annexVerification;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.normelia.dsm.DSMException;
import net.normelia.dsm.SignatureAlgorithm;
import net.normelia.dsm.SignaturePackaging;
import net.normelia.dsm.cades.ExternalSigningParameters;
import net.normelia.dsm.doc.FileDoc;
import net.normelia.dsm.pades.PAdESSignatureParameters;
import net.normelia.dsm.pades.signature.CertificationLevel;
import net.normelia.dsm.pades.signature.PAdESService;
import net.normelia.dsm.pades.signature.VisibleSignatureParameters;
import net.normelia.dsm.revocation.RevocationInfoSource;
import net.normelia.dsm.validation.CertificateVerifier;
import net.normelia.dsm.validation.ValidationResult;
import net.normelia.dsm.x509.CertificateSource;
import net.normelia.dsm.x509.DSMCertificate;
import net.normelia.dsm.x509.TrustedCertificateSource;
import net.normelia.dsm.x509.crl.CRLSource;
import net.normelia.dsm.x509.crl.CRLSourceList;
import net.normelia.utility.exception.NormeliaException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;

@Slf4j
public class DSMService {
    /**
     * Replaced on every createPadesSvc call. The verifier reads this field each time its getter
     * runs, so it sees whatever source the field holds at that moment.
     */
    private TrustedCertificateSource trustedCertSrc;
    private CRLSourceList crlSrcList;
    private CertificateVerifier certificateVerifier;
    /**
     * Handed out by the verifier's getOcspResponseMap. validatePDF clears it only when it is
     * non-null.
     */
    Map<X509Certificate, byte [] > ocspResponseMap = null;

    /**
     * Returns the library's results only after every certificate in every result has an issuer
     * among the trusted folder certificates. A self-signed signer, or one whose AKI equals its own
     * SKI, is rejected. All failures leave as NormeliaException, with the message chosen by the
     * kind of failure.
     */
    public List<ValidationResult> validatePDF(String filePath) throws NormeliaException {
        try {
            PAdESService padesSvc = createPadesSvc();

            // Passes ECDSA_SHA256, no certification level, the current time, no visible signature
            // and CRL revocation. The certificate chain is filled inside generatePadesParam from
            // the trusted source just built.
            PAdESSignatureParameters signatureParameters = generatePadesParam(padesSvc.getCertificateVerifier(),
                    SignatureAlgorithm.ECDSA_SHA256, CertificationLevel.NONE, new Date(), null, RevocationInfoSource.CRL, false);
            ((CRLSourceList) certificateVerifier.getCrlSource()).clearCRLs();

            if (ocspResponseMap != null) {
                certificateVerifier.getOcspResponseMap().clear();
            }

            // Set on the returned parameters because generatePadesParam does not set it.
            signatureParameters.setIgnoreExpiryDate(true);

            FileDoc signedDoc = new FileDoc(new File(filePath));
            List<ValidationResult> listOfValidationResult = padesSvc.validateDocument(signatureParameters, signedDoc, null);
            // Reset for each certificate, so a match found for one certificate never carries over
            // to the next.
            boolean foundIssuerCert = false;

            for(ValidationResult validationResult : listOfValidationResult) {
                List<X509Certificate> certificateList = validationResult.getCertificateList();

                for (X509Certificate signerCert : certificateList) {
                    String signerCertAKI = getAuthorityKeyIdentifier(signerCert);
                    String signerCertSKI = getSubjectKeyIdentifier(signerCert);
                    foundIssuerCert = false;
                    DSMCertificate signerDsmCert = DSMCertificate.getInstance(signerCert);

                    // A certificate whose AKI matches its own SKI names itself as issuer, so it is
                    // treated like a self-signed one. For example, AKI "ab12" and SKI "AB12" match
                    // because the comparison ignores case.
                    if (signerDsmCert.isSelfSigned() ||
                            signerCertAKI.equalsIgnoreCase(signerCertSKI)) {
                        log.error("Signer certificate is a self signed certificate");
                        // This exact text is matched in the DSMException handler below to pick the
                        // untrusted-chain message. Rewording it changes the message the caller
                        // gets.
                        throw new DSMException("Error occur during certificate path validation");
                    } else {
                        // Linear scan that stops at the first trusted certificate whose SKI equals
                        // the signer's AKI. Only the key identifiers are compared here.
                        for (DSMCertificate trustedCertificate : certificateVerifier.getTrustedCertSource().getCertificates()) {
                            if (signerCertAKI.equalsIgnoreCase(getSubjectKeyIdentifier(trustedCertificate.getCertificate()))) {
                                log.info("Found issuing certificate from trusted source");
                                log.info("Issuer certificate: " + trustedCertificate.getCertificate().getSubjectX500Principal().getName());
                                foundIssuerCert = true;
                                break;
                            }
                        }

                        if (!foundIssuerCert) {
                            log.error("Failed to chain signer certificate to trusted certificate source");
                            throw new DSMException("Error occur during certificate path validation");
                        }
                    }
                }
            }

            return listOfValidationResult;
        } catch (NormeliaException e) {
            log.error("validatePDF - Failed to validate PDF: ", e);
            throw e;
        } catch (DSMException e) {
            log.error("validatePDF - Failed to validate PDF: ", e);

            // Maps library failures by substring. For example, a message containing "No CRLs found
            // for issuer" becomes the missing-revocation-data message, and any text not matched
            // gets the generic one.
            if (e.getMessage().contains("No CRLs found for issuer")) {
                throw new NormeliaException("validatePDF - Missing revocation data for Certificate Chain (either OCSP or CRL)");
            } else if (e.getMessage().contains("Error occur during certificate path validation")) {
                throw new NormeliaException("validatePDF - Untrusted Certificate Authority chain detected, trust the certificate chain prior to validation");
            } else {
                throw new NormeliaException("validatePDF - Failed to validate PDF");
            }
        } catch (IOException e) {
            log.error("Failed to open signed file (for validation): ", e);
            // The message names the input path and not the underlying cause, which is only logged.
            throw new NormeliaException("Failed to open signed file (for validation): " + filePath);
        } catch (Exception e) {
            if (e instanceof NormeliaException) {
                throw e;
            }

            log.error("Unexpected Error encountered during verification.", e);
            throw new NormeliaException("Unexpected Error encountered during verification!");
        }
    }

    /**
     * Rebuilds the trusted source from "./Normelia CA", which is resolved against the working
     * directory. Only regular files whose names end in ".cer" (case-sensitive) are parsed, one
     * certificate each. Any parse, read or wrapping failure aborts the whole load.
     */
    private PAdESService createPadesSvc() throws NormeliaException {
        List<X509Certificate> combinedList = new ArrayList<>();

        trustedCertSrc = new TrustedCertificateSource();

        File certificateFolder = new File("./Normelia CA");
        for (File certificate : certificateFolder.listFiles()) {

            try {
                if (certificate.isFile() && certificate.getName().endsWith(".cer")) {
                    try (InputStream inStream = new FileInputStream(certificate.getAbsolutePath())) {
                        // The standard X.509 factory accepts both DER and Base64 PEM-style
                        // encodings, and reads the first certificate in the stream.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);

                        combinedList.add(cert);

                        trustedCertSrc.addCertificate(DSMCertificate.getInstance(cert));
                    }
                }
            } catch (CertificateException e) {
                log.error("Error encountered while generating certificate object: ", e);
                throw new NormeliaException("Error encountered while generating certificate object");
            } catch (IOException e) {
                log.error("File not found when picking up certificate: " , e);
                throw new NormeliaException("File not found when picking up certificate");
            } catch (DSMException e) {
                log.error("Failed to instantiate DSM Certificate while populating DSM Trust Store: ", e);
                throw new NormeliaException("Failed to instantiate DSM Certificate while populating DSM Trust Store");
            }
        }

        // A new empty CRL list for each call, so no CRLs carry over from one validation to the
        // next.
        crlSrcList = new CRLSourceList();

        // Each getter reads the field at call time and does not capture a value, so later
        // reassignments of these fields are visible to the service.
        certificateVerifier = new CertificateVerifier() {

            @Override
            public CRLSource getCrlSource() { return crlSrcList; }
            @Override
            public CertificateSource getTrustedCertSource() { return trustedCertSrc; }
            @Override
            public Map<X509Certificate,byte[]> getOcspResponseMap() { return ocspResponseMap; }
        };

        return new PAdESService(certificateVerifier);
    }

    /**
     * Builds detached, externally signed PAdES parameters with revocation checking on and the
     * given algorithm, level, time and revocation source. The certificate chain is every
     * certificate in the verifier's trusted source.
     */
    private PAdESSignatureParameters generatePadesParam(CertificateVerifier certificateVerifier, SignatureAlgorithm sigAlgorithm, CertificationLevel certificationLevel,
                                                        Date currentDate, VisibleSignatureParameters visibleSignatureParam, RevocationInfoSource revocationInfoSrc, boolean isMaskNric, X509Certificate... userCert)
            throws NormeliaException {
        PAdESSignatureParameters signatureParameters = new PAdESSignatureParameters();

        ExternalSigningParameters externalSignParam = signatureParameters.getExternalSigningParameters();
        externalSignParam.setIsExternalSigning(true);
        signatureParameters.setExternalSigningParameters(externalSignParam);
        signatureParameters.setSignaturePackaging(SignaturePackaging.DETACHED);
        signatureParameters.setSignatureAlgorithm(sigAlgorithm);
        signatureParameters.setIgnoreRevocationInfo(false);
        signatureParameters.setRevocationInfoSource(revocationInfoSrc);
        signatureParameters.setCertificationLevel(certificationLevel);
        signatureParameters.setSigningDatetime(currentDate);

        try {
            signatureParameters.setCertificateChain(certificateVerifier.getTrustedCertSource().getCertificates());
        } catch (DSMException e) {
            throw new NormeliaException("Failed to set certificate chain while creating pades param");
        }

        // Visible-signature settings are kept only for levels other than the three certified ones.
        // With CertificationLevel.NONE, as validatePDF passes, non-null settings are applied. With
        // CERTIFIED_NO_CHANGES_ALLOWED they are dropped.
        if(certificationLevel != CertificationLevel.CERTIFIED_FORM_FILLING && certificationLevel != CertificationLevel.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS
                && certificationLevel != CertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED) {
            if (visibleSignatureParam != null) {
                signatureParameters.setVisibleSignatureParameters(visibleSignatureParam);
            }
        }

        return signatureParameters;
    }

    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is unwrapped
     * once before parsing. Returns lowercase hex, or null when the certificate has no SKI
     * extension.
     */
    private String getSubjectKeyIdentifier(X509Certificate cert) {
        byte[] extensionValue = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (extensionValue == null) {
            return null;
        }
        byte[] octets = DEROctetString.getInstance(extensionValue).getOctets();

        SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(octets);
        byte[] keyIdentifier = subjectKeyIdentifier.getKeyIdentifier();
        return new String(Hex.encode(keyIdentifier));
    }

    /**
     * Same unwrapping as for the SKI. Only the keyIdentifier field of the AKI is used, so the
     * optional issuer-name and serial parts are ignored.
     */
    private String getAuthorityKeyIdentifier(X509Certificate cert) {
        byte[] extensionValue = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
        if (extensionValue == null) {
            return null;
        }
        byte[] octets = DEROctetString.getInstance(extensionValue).getOctets();

        AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(octets);
        byte[] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();
        return new String(Hex.encode(keyIdentifier));
    }
}
