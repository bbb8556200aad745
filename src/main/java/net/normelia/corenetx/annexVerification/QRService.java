/*
 * Encodes a hash string as a QR code and saves it as a PNG image at the given path, turning
 * library failures into NormeliaException.
 */
package net.normelia.corenetx.annexVerification;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import net.normelia.utility.exception.NormeliaException;

@Slf4j
public class QRService {

    /**
     * Both encoding and write failures become the same NormeliaException message; the underlying
     * cause is only logged, not attached.
     */
    public void generateQRCode(String fileHash, String filePath) throws NormeliaException {
        try {
            log.info("Generating QR code with checksum [{}] to file path [{}]",fileHash, filePath);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The hash text is the QR payload unchanged, requested as a 100 by 100 pixel matrix;
            // ZXing enlarges the matrix if the data needs more room.
            BitMatrix bitMatrix = qrCodeWriter.encode(fileHash, BarcodeFormat.QR_CODE, 100, 100);
            // The image is written as PNG at the path; a failed write, such as a missing parent
            // directory, raises IOException.
            MatrixToImageWriter.writeToPath(bitMatrix, "PNG", Paths.get(filePath));
        } catch (WriterException we) {
            log.error("Failed to generate QR code", we);
            throw new NormeliaException("Failed to generate QR Code");
        } catch (IOException ioe) {
            log.error("Failed to write QR code to file", ioe);
            throw new NormeliaException("Failed to generate QR Code");
        }
    }
}
