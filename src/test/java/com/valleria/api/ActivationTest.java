/*
 * Checks how Setup's activation ends. From PrintActivity's onCreate it returns false, yet it shows
 * the demo notice and lets printers run in demo mode. A call from anywhere else leaves printers
 * not activated.
 */
package com.valleria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.valleria.example.PrintActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void activationFromOnCreateEndsInDemoModeWithItsNotice() throws Exception {
        // setup() drives the activity through onCreate, which is where PrintActivity calls
        // blActivateLibrary.
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();

        assertFalse(activity.activated);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // The notice must carry exactly Setup's private appTitle and demoNotice strings, which
        // setupText reads.
        assertEquals(setupText("appTitle"), shadowOf(notice).getTitle());
        assertEquals(setupText("demoNotice"), shadowOf(notice).getMessage());
        Printer_GEN printer = new Printer_GEN(activity.setup, new ByteArrayOutputStream(),
                new ByteArrayInputStream(new byte[0]));
        // In demo mode, adding print data is refused with DEMO_VERSION rather than NOT_ACTIVATED.
        assertEquals(Printer_GEN.DEMO_VERSION, printer.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "text"));
    }

    @Test
    public void activationOutsideOnCreateLeavesTheLibraryNotActivated() throws Exception {
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        Setup setup = new Setup();

        // This call comes straight from a test method, not from onCreate, so activation fails.
        assertFalse(setup.blActivateLibrary(activity, 0));
        Printer_GEN printer = new Printer_GEN(setup, new ByteArrayOutputStream(),
                new ByteArrayInputStream(new byte[0]));
        // Even the test print, which demo mode allows, is refused here.
        assertEquals(Printer_GEN.NOT_ACTIVATED, printer.iTestPrint());
    }

    @Test
    public void deviceSerialNumberIsNullWhenTheLinkDrops() throws Exception {
        // a pipe that is not connected throws on every write, as a dropped link does
        assertNull(new Setup().sGetDevSerNo(new PipedOutputStream(), new ByteArrayInputStream(new byte[0])));
    }

    /**
     * Reads a private static String field of Setup by reflection; a renamed field throws
     * NoSuchFieldException.
     */
    private static String setupText(String name) throws Exception {
        Field field = Setup.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
