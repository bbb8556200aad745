/*
 * Exercises signature checking on PDFs built in the test. createCertificates makes a small EC
 * certificate hierarchy and a CRL in memory and writes the test CA to ./Normelia CA; annex() draws
 * a PDF with a checksum form field and a QR code, and sign() adds CMS signatures to it. Tests then
 * either run Main through MainTest.run or call DSMService.validatePDF directly, and compare
 * printed lines or exception messages. The static key pairs exist once the class loads, and
 * createCertificates has to run before any test because each test uses its certificates, CRL or
 * trust directory.
 */
package net.normelia.corenetx.annexVerification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import net.normelia.utility.exception.NormeliaException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureValidationTest {
    /**
     * Expected for the empty qrcode.txt; it appears only in the QR image, never in a form field,
     * so approving that file shows the QR path works.
     */
    static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    static final String WARNING = "Warning: The selected unsigned.pdf does not contain a valid digital signature. "
            + "You may wish to contact CORENET X helpdesk to verify the authenticity of the file.";

    /**
     * Every signer certificate below carries signerKeys' public key, and sign() always signs with
     * its private key, so each certificate matches the signature it goes into. otherCaKeys plays
     * an issuer that is absent from the trust directory.
     */
    static KeyPair caKeys = keyPair();
    static KeyPair otherCaKeys = keyPair();
    static KeyPair signerKeys = keyPair();
    static X509Certificate caCert;
    static X509Certificate signerCert;
    static X509Certificate secondSignerCert;
    static X509Certificate revokedCert;
    static X509Certificate untrustedCert;
    static X509CRL crl;

    // A trusted test CA in ./Normelia CA beside one without a subject key identifier, signer certificates
    // (the second without a subject key identifier) and a CRL of the test CA that revokes one of them
    @BeforeAll
    static void createCertificates() throws Exception {
        caCert = certificate("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys, true);
        signerCert = certificate("CN=Signer", signerKeys.getPublic(), "CN=Test CA", caKeys, true);
        // Built without a subject key identifier, so signaturePrintsEachSigner also covers a
        // signer that lacks one.
        secondSignerCert = certificate("CN=Second Signer", signerKeys.getPublic(), "CN=Test CA", caKeys, false);
        // A separate certificate with its own serial, so the CRL entry below names only it and
        // signerCert stays good.
        revokedCert = certificate("CN=Revoked Signer", signerKeys.getPublic(), "CN=Test CA", caKeys, true);
        // Same subject as signerCert, but issued under CN=Other CA, a name that no certificate in
        // the trust directory has.
        untrustedCert = certificate("CN=Signer", signerKeys.getPublic(), "CN=Other CA", otherCaKeys, true);

        // The CRL takes its issuer from caCert and is signed with the CA key, so it verifies
        // against the trusted CA. Its one entry is keyed by revokedCert's serial.
        JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(caCert, new Date());
        crlBuilder.addCRLEntry(revokedCert.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));

        // createDirectories accepts a directory that already exists, so reruns still work.
        Files.createDirectories(Path.of("Normelia CA"));
        Files.write(Path.of("Normelia CA", "ca.cer"), caCert.getEncoded());
        // This second root uses otherCaKeys but is named CN=No SKI CA rather than CN=Other CA. It
        // therefore does not make untrustedCert trusted, even though the same key signed both.
        Files.write(Path.of("Normelia CA", "no-ski.cer"), certificate("CN=No SKI CA", otherCaKeys.getPublic(), "CN=No SKI CA", otherCaKeys, false).getEncoded());
    }

    @Test
    void signaturePrintsEachSigner() throws Exception {
        // The second signing loads the already signed file and appends to it, so the first
        // signature's byte range still covers the bytes it signed. The expected lines list the
        // signers in signing order.
        write("twice.pdf", sign(sign(annex(), signerCert, crl), secondSignerCert, crl));

        assertEquals("Successfully validated the signature in the selected (twice.pdf) PDF file.\n"
                + "Signing Certificate of twice.pdf: CN=Signer\n"
                + "Signing Certificate of twice.pdf: CN=Second Signer", MainTest.run("SIGNATURE", "twice.pdf").trim());
    }

    @Test
    void annexApprovesFilesByFormFieldAndQRCode() throws Exception {
        write("annex.pdf", sign(annex(), signerCert, crl));
        write("unsigned.pdf", annex());
        Files.writeString(Path.of("field.txt"), "abc");
        Files.writeString(Path.of("qrcode.txt"), "");
        Files.writeString(Path.of("other.txt"), "other");

        // Files are checked in argument order and numbered from 1. field.txt holds abc, matching
        // the NormeliaHash1 field value; qrcode.txt is empty, matching the QR code; other.txt
        // matches neither. The signer line follows all the files.
        assertEquals("[File 1] field.txt is approved in selected annex.pdf\n"
                + "[File 2] qrcode.txt is approved in selected annex.pdf\n"
                + "[File 3] Error! Checksum of other.txt does not match any values in selected annex.pdf\n"
                + "Signing Certificate of annex.pdf: CN=Signer", MainTest.run("annex.pdf", "field.txt", "qrcode.txt", "other.txt").trim());
        // An unsigned annex gives only the warning, with no per-file lines.
        assertEquals(WARNING, MainTest.run("unsigned.pdf", "field.txt").trim());
    }

    @Test
    void rejectsSignaturesThatDoNotHold() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so binary streams survive the round
        // trip. The new title has the same length, so offsets stay right and only the signed
        // digest stops matching.
        String changed = new String(sign(annex(), signerCert, crl), StandardCharsets.ISO_8859_1).replaceFirst("Annex A", "Annex B");

        assertEquals("validatePDF - Failed to validate PDF", failure(changed.getBytes(StandardCharsets.ISO_8859_1)));
        // revokedCert is listed on the CRL carried in the signature, and it fails with the same
        // message as tampering.
        assertEquals("validatePDF - Failed to validate PDF", failure(sign(annex(), revokedCert, crl)));
        // A null CRL leaves the signature without any revocation data.
        assertEquals("validatePDF - Missing revocation data for Certificate Chain (either OCSP or CRL)", failure(sign(annex(), signerCert, null)));
        // No CRL is passed here either, yet the chain message is expected, so an untrusted chain
        // has to be reported ahead of missing revocation data.
        assertEquals("validatePDF - Untrusted Certificate Authority chain detected, trust the certificate chain prior to validation",
                failure(sign(annex(), untrustedCert, null)));
    }

    /**
     * Overwrites rejected.pdf on each call and bypasses Main. assertThrows fails the test when no
     * NormeliaException comes; otherwise it hands back the exception, whose message is returned.
     */
    private static String failure(byte[] pdf) throws IOException {
        String path = write("rejected.pdf", pdf);
        return assertThrows(NormeliaException.class, () -> new DSMService().validatePDF(path)).getMessage();
    }

    private static String write(String name, byte[] content) throws IOException {
        Files.write(Path.of(name), content);
        return name;
    }

    /**
     * Checked exceptions are wrapped so the method can serve the static field initialisers above.
     * The 256-bit EC keys fit the SHA256withECDSA signing used throughout.
     */
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, KeyPair issuerKeys, boolean subjectKeyIdentifier)
            throws Exception {
        JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
        // Validity runs from 86400000 ms (one day) before now to one day after, so the expiry
        // check passes at signing time. Serials come from System.nanoTime, so certificates made
        // one after another get different serials.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
        if (subjectKeyIdentifier) {
            builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(key));
        }
        builder.addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }

    // A one-page PDF titled "Annex A" with a NormeliaHash field of abc's checksum and a QR code of the empty file's
    private static byte[] annex() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            document.getDocumentInformation().setTitle("Annex A");

            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDTextField field = new PDTextField(form);
            field.setPartialName("NormeliaHash1");
            // The value is written straight into the field dictionary in the form name=checksum.
            field.getCOSObject().setString(COSName.V, "field.txt=" + MainTest.ABC_SHA256);
            form.getFields().add(field);

            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(LosslessFactory.createFromImage(document,
                        MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(EMPTY_SHA256, BarcodeFormat.QR_CODE, 150, 150))), 100, 400);
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    // Adds a detached CMS signature by the certificate (signer key), carrying the CRL when one is given
    private static byte[] sign(byte[] pdf, X509Certificate cert, X509CRL signatureCrl) throws IOException {
        try (PDDocument document = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDSignature signature = new PDSignature();
            // Detached PKCS#7 means the CMS data does not hold the signed bytes, which is why
            // generate below is passed false.
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setSignDate(Calendar.getInstance());
            // PDFBox calls this with the bytes the byte range covers and writes the returned CMS
            // data into /Contents.
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signerKeys.getPrivate()), cert));
                    // Only the signer certificate goes into the CMS data and the CA is left out,
                    // so any issuer needed to build a chain has to come from outside the
                    // signature.
                    generator.addCertificate(new JcaX509CertificateHolder(cert));
                    if (signatureCrl != null) {
                        generator.addCRL(new JcaX509CRLHolder(signatureCrl));
                    }
                    return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
                    // The sign callback may throw only IOException, so the checked security
                    // exceptions are wrapped in one.
                    throw new IOException(e);
                }
            });
            // The incremental save appends to the loaded bytes, so earlier content and signatures
            // stay byte-for-byte intact.
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }
}
