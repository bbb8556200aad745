/*
 * Checks the command-line entry point end to end: run swaps System.out for a buffer, calls
 * Main.main with the given arguments and returns what it printed. Each test compares that text
 * with the expected messages, using files written to the working directory.
 */
package net.normelia.corenetx.annexVerification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MainTest {
    /**
     * The well-known SHA-256 digest of the three bytes abc, the content each test below writes.
     */
    static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    // Runs the program as its start does and returns what it printed
    static String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush sends each println straight to the buffer, and the finally below restores the
        // console even when main throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    @Test
    void hashPrintsChecksum() throws Exception {
        Files.writeString(Path.of("abc.txt"), "abc");
        assertEquals("Checksum of abc.txt is: " + ABC_SHA256, run("HASH", "abc.txt").trim());
    }

    @Test
    void qrWritesCodeOfChecksum() throws Exception {
        Files.writeString(Path.of("qr.txt"), "abc");
        // Removing any older image means the decode below can only pass on a file written by this
        // run.
        Files.deleteIfExists(Path.of("qr.txt.png"));

        assertTrue(run("QR", "qr.txt").contains("Successfully generated QR code of Checksum to qr.txt.png"));
        // ZXing reads the PNG back, so the test checks that the code holds the checksum of the
        // file's bytes rather than its name.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new File("qr.txt.png")))));
        assertEquals(ABC_SHA256, new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    void refusesTooFewArgumentsAndMissingFile() {
        assertEquals("Error! Length of arguments should be more than or equals to 2!", run("HASH").trim());
        assertTrue(run("HASH", "missing.txt").startsWith("Error encountered while generating Checksum for file missing.txt"));
    }
}
