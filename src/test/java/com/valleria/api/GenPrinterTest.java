package com.valleria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valleria.example.PrintActivity;
import com.valleria.example.PrintExample;
import com.valleria.stubs.PrinterStandIn;

import java.io.File;
import java.util.Arrays;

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
    public void serialNumberIsThePrinters() {
        assertEquals("GEN-4711", printer.sGetSerialNumber());
    }

    @Test
    public void bmpPacketsAreFramedAndOnlyA384DotBmpIsTaken() throws Exception {
        File dir = activity.getCacheDir();
        byte[][] packets = printer.bGenerateBmpPackets(PrintExample.writeBmp(new File(dir, "a.bmp"), 384, 30));
        assertTrue(packets.length > 0);
        for (byte[] packet : packets) {
            assertArrayEquals(new byte[]{(byte) 0x8A, (byte) 0xC6, (byte) 0x94}, Arrays.copyOf(packet, 3));
            assertEquals(packet.length - 5, packet[3] & 0xFF);
            assertEquals(0x04, packet[packet.length - 1]);
        }

        assertNull(printer.bGenerateBmpPackets(PrintExample.writeBmp(new File(dir, "b.bmp"), 200, 30)));
        assertEquals(Printer_GEN.BMP_FILE_ERROR, printer.iGetReturnCode());
        assertNull(printer.bGenerateBmpPackets(new File(dir, "missing.bmp")));
        assertEquals(Printer_GEN.BMP_FILE_ERROR, printer.iGetReturnCode());
    }

    @Test
    public void printingNeedsTheFullLicence() {
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iAddData(Printer_GEN.FONT_SMALL_BOLD, "text"));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iStartPrinting(1));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iFlushBuf());
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iBarcodePrint(Printer_GEN.BARCODE_EAN_13_STANDARD, "123"));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iBmpPrint(new File("any.bmp")));
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iPaperFeed());
    }
}
