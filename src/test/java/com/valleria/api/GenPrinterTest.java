/*
 * Runs Printer_GEN against a device on a demo-mode Setup. Status replies map to result codes, and
 * the serial number is read from its framed reply. BMP files become checksummed run-length
 * packets, which are decoded back and compared with the image. Printing commands are refused.
 */
package com.valleria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valleria.example.PrintActivity;
import com.valleria.example.PrintExample;
import com.valleria.stubs.PrinterStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenPrinterTest {
    private PrintActivity activity;
    private PrinterStandIn device;
    private Printer_GEN printer;

    @Before
    public void connect() throws Exception {
        activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        device = new PrinterStandIn("GEN-4711");
        printer = new Printer_GEN(activity.setup, device.getOutputStream(), device.getInputStream());
    }

    @Test
    public void testPrintReportsReadyPaperOutAndNoResponse() {
        assertEquals(Printer_GEN.SUCCESS, printer.iTestPrint());
        device.setStatus(PrinterStandIn.PAPER_OUT);
        assertEquals(Printer_GEN.PAPER_OUT, printer.iTestPrint());
        // A switched-off device never answers, so the command waits until its timeout and ends
        // with NO_RESPONSE.
        device.switchOff();
        assertEquals(Printer_GEN.NO_RESPONSE, printer.iTestPrint());
    }

    @Test
    public void diagnoseReportsReadyAndHeadTemperature() {
        assertEquals(Printer_GEN.SUCCESS, printer.iDiagnose());
        device.setStatus(PrinterStandIn.HEAD_TOO_HOT);
        assertEquals(Printer_GEN.HIGH_HEADTEMP, printer.iDiagnose());
    }

    @Test
    public void serialNumberIsThePrinters() throws Exception {
        assertEquals("GEN-4711", printer.sGetSerialNumber());

        // The reply holds only the two leading frame bytes and no serial number, so the read
        // fails.
        Printer_GEN shortReply = new Printer_GEN(activity.setup, new ByteArrayOutputStream(),
                new ByteArrayInputStream(new byte[]{(byte) 0x8A, (byte) 0xCD}));
        assertNull(shortReply.sGetSerialNumber());
        assertEquals(Printer_GEN.FAILURE, shortReply.iGetReturnCode());
    }

    @Test
    public void bmpPacketsAreFramedAndOnlyA384DotBmpIsTaken() throws Exception {
        File dir = activity.getCacheDir();
        // 48 bytes a row make 384 dots across, the one width taken; all-zero rows give a white
        // image.
        byte[][] packets = printer.bGenerateBmpPackets(PrintExample.writeBmp(new File(dir, "a.bmp"), new byte[30][48]));
        assertTrue(packets.length > 0);
        for (byte[] packet : packets) {
            assertArrayEquals(new byte[]{(byte) 0x8A, (byte) 0xC6, (byte) 0x94}, Arrays.copyOf(packet, 3));
            // Four header bytes (three frame bytes and the length) and two trailing bytes surround
            // the payload.
            int length = packet.length - 6;
            assertEquals(length, packet[3] & 0xFF);
            assertEquals(0x04, packet[packet.length - 2]);
            // The checksum XORs 0x0D, the length, the end byte 0x04 and each payload byte; with
            // length 3 the start value is 0x0D ^ 0x03 ^ 0x04 = 0x0A.
            int checksum = 0x0D ^ length ^ 0x04;
            for (int i = 4; i < 4 + length; i++) {
                checksum ^= packet[i] & 0xFF;
            }
            assertEquals(checksum, packet[packet.length - 1] & 0xFF);
        }

        // 25 bytes a row give 200 dots, which is refused.
        assertNull(printer.bGenerateBmpPackets(PrintExample.writeBmp(new File(dir, "b.bmp"), new byte[30][25])));
        assertEquals(Printer_GEN.BMP_FILE_ERROR, printer.iGetReturnCode());
        assertNull(printer.bGenerateBmpPackets(new File(dir, "missing.bmp")));
        assertEquals(Printer_GEN.BMP_FILE_ERROR, printer.iGetReturnCode());
        File topDown = PrintExample.writeBmp(new File(dir, "c.bmp"), new byte[30][48]);
        try (RandomAccessFile file = new RandomAccessFile(topDown, "rw")) {
            // Offset 22 holds the BMP height; E2 FF FF FF is -30 in little-endian order, a
            // negative height that marks a top-down bitmap, which is refused.
            file.seek(22);
            file.write(new byte[]{(byte) 0xE2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        }
        assertNull(printer.bGenerateBmpPackets(topDown));
        assertEquals(Printer_GEN.BMP_FILE_ERROR, printer.iGetReturnCode());
    }

    /**
     * Each packet holds rows from the top down, each a repeat count, then 24 n literal bytes,
     * 5E n zero bytes or 40 n FF bytes, and 25 to end the row; the end byte and checksum follow.
     */
    @Test
    public void bmpPacketsRunLengthEncodeTheImageRows() throws Exception {
        // Fixed seeds make each random image reproducible, and the failure message names the seed.
        for (int seed = 0; seed < 20; seed++) {
            Random random = new Random(seed);
            byte[][] rows = new byte[1 + random.nextInt(150)][48];
            for (int y = 0; y < rows.length; y++) {
                // About one row in three copies the row above, so repeat counts above one occur.
                if (y > 0 && random.nextInt(3) == 0) {
                    rows[y] = rows[y - 1].clone();
                    continue;
                }
                for (int x = 0; x < 48; ) {
                    // Runs of one to six bytes that are all zero, all 0xFF or random, so that each
                    // segment kind appears.
                    int kind = random.nextInt(3);
                    for (int n = 1 + random.nextInt(6); n > 0 && x < 48; n--) {
                        rows[y][x++] = (byte) (kind == 0 ? 0 : kind == 1 ? 0xFF : random.nextInt(256));
                    }
                }
            }
            File image = PrintExample.writeBmp(new File(activity.getCacheDir(), "r.bmp"), rows);

            ByteArrayOutputStream dots = new ByteArrayOutputStream();
            for (byte[] packet : printer.bGenerateBmpPackets(image)) {
                // Skips the four header bytes and stops before the end byte and checksum.
                for (int i = 4; i < packet.length - 2; i++) {
                    int count = packet[i++];
                    ByteArrayOutputStream row = new ByteArrayOutputStream();
                    // Segments follow until 0x25; each is an opcode and a count, and a literal
                    // segment also skips over its n data bytes.
                    for (; packet[i] != 0x25; i += 2) {
                        int n = packet[i + 1] & 0xFF;
                        if (packet[i] == 0x24) {
                            row.write(packet, i + 2, n);
                            i += n;
                        } else {
                            byte[] run = new byte[n];
                            // Any opcode other than 0x24 and 0x40 is taken as a zero run.
                            Arrays.fill(run, packet[i] == 0x40 ? (byte) 0xFF : 0);
                            row.write(run);
                        }
                    }
                    // The decoded row is written as many times as the count byte says.
                    for (int c = 0; c < count; c++) {
                        dots.write(row.toByteArray());
                    }
                }
            }
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            for (byte[] row : rows) {
                expected.write(row);
            }
            // The rows joined from top to bottom must equal the decoded dots byte for byte.
            assertArrayEquals("seed " + seed, expected.toByteArray(), dots.toByteArray());
        }
    }

    @Test
    public void printingNeedsTheFullLicence() {
        // Each printing command tested here, including paper feed, is refused in demo mode.
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iAddData(Printer_GEN.FONT_SMALL_BOLD, "text"));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iStartPrinting(1));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iFlushBuf());
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iBarcodePrint(Printer_GEN.BARCODE_EAN_13_STANDARD, "123"));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iBmpPrint(new File("any.bmp")));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iPaperFeed());
    }
}
