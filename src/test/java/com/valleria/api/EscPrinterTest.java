/*
 * Connects a Printer_ESC to a device that answers with set status bytes, using the demo-mode Setup
 * of a started PrintActivity. Test print and diagnose report that status, while the other commands
 * tested here are refused.
 */
package com.valleria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valleria.example.PrintActivity;
import com.valleria.stubs.PrinterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EscPrinterTest {
    private PrinterStandIn device;
    private Printer_ESC printer;

    @Before
    public void connect() throws Exception {
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        device = new PrinterStandIn("ESC-0815");
        // Each test gets a fresh device, so a status set in one test does not carry into another.
        printer = new Printer_ESC(activity.setup, device.getOutputStream(), device.getInputStream());
    }

    @Test
    public void testPrintReportsReadyAndPlatenOpen() {
        assertEquals(Printer_ESC.SUCCESS, printer.iTestPrint());
        // From here the device answers 0x42 to every command, and iTestPrint maps that to
        // PLATEN_OPEN.
        device.setStatus(PrinterStandIn.PLATEN_OPEN);
        assertEquals(Printer_ESC.PLATEN_OPEN, printer.iTestPrint());
    }

    @Test
    public void diagnoseReportsReady() {
        assertEquals(Printer_ESC.SUCCESS, printer.iDiagnose());
    }

    @Test
    public void commandsNeedTheFullLicence() {
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iTextPrint("text"));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iBarcodePrint(Printer_ESC.BARCODE_EAN13_STANDARD, "123".getBytes()));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iBmpPrint(new java.io.File("any.bmp")));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iSetFontProperties(Printer_ESC.FONT_DEFAULT_8X16));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iSetMode(Printer_ESC.SET_PAGE_MODE));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iPaperFeed(Printer_ESC.FEED_IN_LINES, 2));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iReset());
        // sGetDeviceInfo returns a String, so in demo mode it gives null and leaves the reason in
        // the return code checked next.
        assertNull(printer.sGetDeviceInfo(Printer_ESC.DEVICE_SERIAL_NUMBER));
        assertEquals(Printer_ESC.DEMO_VERSION, printer.iGetReturnCode());
    }
}
