/*
 * Command-line tool with four modes. It can print a file's SHA-256 hash, write that hash as a QR
 * image, validate a signed PDF, or check files against a signed annex PDF. In annex mode the PDF
 * is first validated through DSMService. Each remaining argument is then hashed and compared,
 * ignoring case, with hashes taken from form fields whose name contains "NormeliaHash". When none
 * of those match, the hash is compared with text decoded from QR codes on the rendered pages.
 * User-facing results go to standard output, and details go to the log.
 */
package net.normelia.corenetx.annexVerification;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.normelia.dsm.validation.ValidationResult;
import net.normelia.utility.exception.NormeliaException;
import net.normelia.utility.general.GeneralUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

@Slf4j
public class Main {
    /**
     * args[0] is HASH, QR or SIGNATURE (case-insensitive), or otherwise the annex PDF path, and at
     * least two arguments are required. For example, "annex.pdf a.dwg b.dwg" checks two files
     * against annex.pdf. Every failure path returns normally rather than exiting with a status.
     */
    public static void main(String[] args) {
        log.info("Annex Verification Version: " + GeneralUtils.getPackageVersion("net.normelia.corenetx.annexVerification"));

        DSMService dsmService = new DSMService();
        // Registered before any DSMService method runs. Creating the service earlier does no
        // certificate work, because the class has only field initializers.
        Security.addProvider(new BouncyCastleProvider());
        String filePath = "";

        if (args.length < 2) {
            log.error("Error! Length of arguments should be more than or equals to 2!");
            System.out.println("Error! Length of arguments should be more than or equals to 2!");
            return;
        }

        // If first argument is HASH or QR, create a hash for the file
        if (args[0].equalsIgnoreCase("HASH") || args[0].equalsIgnoreCase("QR")) {
            log.info("Generating [{}]", args[0]);

            filePath = args[1];

            String fileHash = "";

            try {
                log.info("Calculating Checksum of file [{}]", filePath);
                fileHash = calculateFileHash(filePath);
                log.info("Checksum is [{}]", fileHash);
            } catch (NormeliaException e) {
                System.out.println("Error encountered while generating Checksum for file " + filePath);
                System.out.println("You may wish to contact Example customer support support@helpdesk.example for assistance.");
                return;
            }

            // QR mode writes the image next to the input by appending ".png", so "plan.pdf"
            // becomes "plan.pdf.png". The code encodes the hex hash string, not the file itself.
            if (args[0].equalsIgnoreCase("HASH")) {
                System.out.println("Checksum of " + filePath + " is: " + fileHash);
            } else { // If its a QR Code, generate QR Code next to the file
                String destinationFilePath = filePath.concat(".png");
                QRService qrService = new QRService();

                try {
                    qrService.generateQRCode(fileHash, destinationFilePath);
                    System.out.println("Successfully generated QR code of Checksum to " + destinationFilePath);
                    System.out.println("Checksum of " + filePath + " is: " + fileHash);
                } catch (NormeliaException e) {
                    System.out.println("Error encountered while generating QR code of Checksum for file: " + filePath);
                    System.out.println("You may wish to contact Example customer support support@helpdesk.example for assistance.");
                }
            }
        } else if (args[0].equalsIgnoreCase("SIGNATURE")){
            String pdfToBeValidated = args[1];

            // Command-line elements are never null, so this check only rejects an empty string
            // argument.
            if (GeneralUtils.isNullOrEmpty(pdfToBeValidated)) {
                log.error("Error! Input PDF file path is null or empty");
                System.out.println("Error! Input PDF file path is null or empty");
                return;
            }

            log.info("Validating PDF: {}", pdfToBeValidated);
            File pdfFile = new File(pdfToBeValidated);
            List<ValidationResult> validationResult = new ArrayList<>();

            try {
                validationResult = dsmService.validatePDF(pdfToBeValidated);

                // Only null is treated as "no signatures" here. An empty list takes the success
                // branch, and printSignerDn then prints nothing.
                if (GeneralUtils.isNull(validationResult)) {
                    log.info("Validation result list is empty. PDF does not contain any signatures");
                    System.out.println("Warning: The selected " + pdfFile.getName() + " does not contain a valid digital signature. You may wish to contact CORENET X helpdesk to verify the authenticity of the file.");
                } else {
                    System.out.println("Successfully validated the signature in the selected (" + pdfFile.getName() + ") PDF file.");
                    printSignerDn(validationResult, pdfFile.getName());
                }
            } catch (NormeliaException e) {
                log.error("Error! Unable to validate Signature in PDF file.", e);
                System.out.println("Warning: The selected " + pdfFile.getName() + " does not contain a valid digital signature. You may wish to contact CORENET X helpdesk to verify the authenticity of the file.");
            }
        } else { //Else its validating PDF
            String pdfAnnexFilePath = args[0];
            // Holds the split value of the most recent NormeliaHash field. Only index 1 is kept,
            // when the split yields exactly two parts.
            String [] fieldValue = new String[2];
            int numOfFiles = 0;
            File annexPdfFile = new File(pdfAnnexFilePath);
            boolean containsNormeliaHashField = false;

            // Every argument after the annex path is a file to check. Three arguments give two
            // files, at args[1] and args[2].
            numOfFiles = args.length - 1;

            if (GeneralUtils.isNullOrEmpty(pdfAnnexFilePath)) {
                log.error("Error! PDF Annex file path is null or empty");
                System.out.println("Error! PDF Annex file path is null or empty");
                return;
            }

            List<ValidationResult> validationResult = new ArrayList<>();
            List<String> listOfFileHash = new ArrayList<>();
            List<String> listOfQRFileHash = new ArrayList<>();

            try {
                // Validate the PDF to check if its signed or is a tamper proof PDF
                validationResult = dsmService.validatePDF(pdfAnnexFilePath);

                // Stops before any hash matching, so files are never checked against an unsigned
                // or unvalidated annex.
                if (GeneralUtils.isNull(validationResult)) {
                    log.info("Validation result list is empty. PDF does not contain any signatures");
                    System.out.println("Warning: The selected " + annexPdfFile.getName() + " does not contain a valid digital signature. You may wish to contact CORENET X helpdesk to verify the authenticity of the file.");
                    return;
                }
            } catch (NormeliaException e) {
                log.error("Error! Unable to validate Annex PDF.", e);
                System.out.println("Warning: The selected " + annexPdfFile.getName() + " does not contain a valid digital signature. You may wish to contact CORENET X helpdesk to verify the authenticity of the file.");
                return;
            }

            // Open the PDF
            try (PDDocument document = PDDocument.load(annexPdfFile)){
                // Get Form Fill value
                log.info("Validating file hash with Annex PDF.");
                PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();

                if(acroForm != null) {
                    log.info("PDF contains form filling.");

                    for (PDField field : acroForm.getFields())
                    {
                        // Any field whose qualified name contains the substring is read. Its value
                        // is expected as "key=hash". For example, "sha256=ab12" yields "ab12",
                        // while "a=b=c" gives three parts and is skipped. "sha256=" gives one
                        // part, because split drops trailing empty strings, so it is skipped too.
                        if (field.getFullyQualifiedName().contains("NormeliaHash")) {
                            fieldValue = field.getValueAsString().split("=");

                            if (fieldValue.length != 2) {
                                log.info("Invalid normelia form fill found in PDF: [{}].", field.getValueAsString());
                            } else {
                                log.info("Valid Normelia Form Fill found in PDF. Hash value found [{}]", fieldValue[1]);
                                listOfFileHash.add(fieldValue[1]);
                            }

                            containsNormeliaHashField = true;
                        }
                    }
                }

                log.info("Scanning PDF for QR images.");

                // Runs even when form hashes were found, so both lists are ready for the per-file
                // fallback below.
                listOfQRFileHash = scanPDFForQRCode(document);
            } catch (IOException e) {
                log.error("Error encountered while reading/parsing the selected " + annexPdfFile.getName(), e);
                System.out.println("Error encountered while reading/parsing the selected file: " + annexPdfFile.getName());
                System.out.println("You may wish to contact Example customer support support@helpdesk.example for assistance.");
                return;
            }

            boolean foundFileHash = false;

            // Look through all the checksum file path
            for (int i = 1; i <= numOfFiles; i++) {
                foundFileHash = false;
                String baseFilePath = args[i];

                if (GeneralUtils.isNullOrEmpty(baseFilePath)) {
                    log.error("Error! Base file path is null or empty");
                    System.out.println("Error! Base file path is null or empty");
                    // An empty path or a hashing failure stops checking the remaining files. The
                    // signer certificates are still printed afterwards.
                    break;
                }

                log.info("Processing file [{}] with filepath [{}]", i, baseFilePath);

                // Generate Checksum
                String fileHash = "";

                try {
                    log.info("Calculating file hash of file [{}]", baseFilePath);
                    fileHash = calculateFileHash(baseFilePath);
                    log.info("Successfully calculated file hash.");
                } catch (NormeliaException e) {
                    System.out.println("[File " + i + "] Error encountered while generating Checksum for file: " + baseFilePath);
                    System.out.println("You may wish to contact Example customer support support@helpdesk.example for assistance.");
                    break;
                }

                File baseFile = new File(baseFilePath);

                // Match the hash that is in the form fill with the hash we generated from baseFile
                log.info("Matching file hash with file hash found from form fill in PDF");

                // Form-field hashes are tried first. equalsIgnoreCase matters because
                // calculateFileHash returns lowercase hex, while stored values may be uppercase.
                for (String fileHashFromPDF : listOfFileHash) {
                    if (fileHashFromPDF.equalsIgnoreCase(fileHash)) {
                        log.info(baseFile.getName() + " is approved in selected " + annexPdfFile.getName());
                        System.out.println("[File " + i + "] " + baseFile.getName() + " is approved in selected " + annexPdfFile.getName());
                        foundFileHash = true;
                        break;
                    }
                }

                if (!foundFileHash) {
                    log.info("PDF does not contain a valid form fill or File Hash does not match Annex PDF");
                    log.info("Secondary check by scanning PDF file for QR code containing file hash");

                    // The QR fallback uses the same case-insensitive comparison, against every
                    // decoded QR text on every page.
                    for (String fileHashFromQR : listOfQRFileHash) {
                        if (fileHashFromQR.equalsIgnoreCase(fileHash)) {
                            log.info(baseFile.getName() + " is approved in selected " + annexPdfFile.getName());
                            System.out.println("[File " + i + "] " + baseFile.getName() + " is approved in selected " + annexPdfFile.getName());
                            foundFileHash = true;
                            break;
                        }
                    }
                }

                if (!foundFileHash) {
                    log.warn("Error! Checksum of " + baseFile.getName() + " does not match any values in selected " + annexPdfFile.getName());
                    System.out.println("[File " + i + "] Error! Checksum of " + baseFile.getName() + " does not match any values in selected " + annexPdfFile.getName());
                }
            }

            // Printed once after all files, whatever their match results were.
            printSignerDn(validationResult, annexPdfFile.getName());
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KB chunks, so large files are never held in memory
     * whole. Returns 64 lowercase hex characters. An empty file yields the digest of zero bytes.
     * Any lookup or read failure becomes a NormeliaException.
     */
    private static String calculateFileHash(String filePath) throws NormeliaException {
        byte[] buffer = new byte[8192];
        int count;
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            log.error("Error encountered while hashing file", e);
            throw new NormeliaException("Error encountered while hashing file");
        }

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath))) {
            // read returns -1 at end of stream. With a non-empty buffer it otherwise returns at
            // least one byte, so the > 0 test ends the loop exactly at end of file.
            while ((count = bis.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            log.error("Error encountered while retrieving file [{}] for hashing", filePath, e);
            throw new NormeliaException("Error encountered while hashing file");
        } catch (IOException e) {
            log.error("Error encountered while hashing file", e);
            throw new NormeliaException("Error encountered while hashing file");
        }

        // Commons Codec encodeHex uses lowercase digits by default, which is the form compared
        // against PDF and QR values.
        return new String(Hex.encodeHex(digest.digest()));
    }

    // Renders every page as an image and collects the text of all QR codes found on it
    private static List<String> scanPDFForQRCode(PDDocument document) {
        List<String> listOfQRCode = new ArrayList<>();
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        BufferedImage bufferedImage;
        LuminanceSource luminanceSource;
        HybridBinarizer hybridBinarizer;
        BinaryBitmap bitmap;
        QRCodeMultiReader multiReader;
        Result[] result;
        int numOfPages = document.getNumberOfPages();

        log.info("Scanning PDF for QR code on all pages. Number of pages in PDF: [{}]", numOfPages);

        try{
            for (int i = 0; i < numOfPages; i ++) {
                // Renders at 300 DPI as a one-bit black-and-white image, giving the QR reader
                // sharp module edges.
                bufferedImage = pdfRenderer.renderImageWithDPI(i, 300, ImageType.BINARY);
                luminanceSource = new BufferedImageLuminanceSource(bufferedImage);
                hybridBinarizer = new HybridBinarizer(luminanceSource);
                bitmap = new BinaryBitmap(hybridBinarizer);

                multiReader = new QRCodeMultiReader();
                Hashtable<DecodeHintType, Object> qrReaderHints = new Hashtable<>();
                // TRY_HARDER makes zxing search each page more thoroughly, which is slower.
                qrReaderHints.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);

                try {
                    // decodeMultiple returns every QR code it finds on the page, and each decoded
                    // text is added in page order.
                    result = multiReader.decodeMultiple(bitmap, qrReaderHints);
                    log.info("Successfully scanned PDF page [{}]. Number of QR codes in page [{}]", i+1, result.length);

                    for (Result multiResult : result) {
                        listOfQRCode.add(multiResult.getText());
                    }

                } catch (NotFoundException e1) {
                    // A page without a readable QR code throws NotFoundException. Catching it here
                    // lets the scan continue with the next page.
                    log.error("Unable to scan QR code from PDF file for page [{}]", i+1, e1);
                }

            }
        } catch (IOException e1) {
            // A rendering failure ends the scan. Codes collected from earlier pages are still
            // returned.
            log.error("Unable to read PDF file to scan for QR code!", e1);
        }

        return listOfQRCode;
    }

    /**
     * Prints the subject DN of every certificate in every validation result. A null or empty list
     * prints nothing.
     */
    private static void printSignerDn(List<ValidationResult> validationResults, String letterFileName) {
        if (!GeneralUtils.isNullOrEmpty(validationResults)) {
            for(ValidationResult validationResult : validationResults) {
                List<X509Certificate> certificateList = validationResult.getCertificateList();

                for (X509Certificate signingCertificate : certificateList) {
                    if(!GeneralUtils.isNullOrEmpty(signingCertificate)) {
                        System.out.println("Signing Certificate of " + letterFileName + ": "+  signingCertificate.getSubjectX500Principal());
                    }
                }
            }
        }
    }
}
