package com.valleria.example;

import com.valleria.api.Printer_ESC;
import com.valleria.api.Printer_GEN;
import com.valleria.stubs.PrinterStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts {@link PrintActivity} under Robolectric, connects a GEN and an ESC printer to a stand-in
 * printer, and prints the result of each job that demo mode allows. Run it with
 * {@code mvn -B test -Dtest=PrintExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void run() throws Exception {
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        PrinterStandIn printer = new PrinterStandIn("EX-0001");
        System.out.println("activated with the full licence: " + activity.activated);

        Printer_GEN gen = new Printer_GEN(activity.setup, printer.getOutputStream(), printer.getInputStream());
        System.out.println("GEN iTestPrint: " + gen.iTestPrint());
        System.out.println("GEN iDiagnose: " + gen.iDiagnose());
        System.out.println("GEN sGetSerialNumber: " + gen.sGetSerialNumber());
        File image = writeBmp(new File(activity.getCacheDir(), "logo.bmp"), 384, 24);
        byte[][] packets = gen.bGenerateBmpPackets(image);
        System.out.println("GEN bGenerateBmpPackets: " + (packets == null ? "null" : packets.length + " packets"));
        System.out.println("GEN iAddData: " + gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "Hello"));

        Printer_ESC esc = new Printer_ESC(activity.setup, printer.getOutputStream(), printer.getInputStream());
        System.out.println("ESC iTestPrint: " + esc.iTestPrint());
        System.out.println("ESC iDiagnose: " + esc.iDiagnose());
        System.out.println("ESC iTextPrint: " + esc.iTextPrint("Hello"));
    }

    /**
     * Writes a 24-bit BMP of the given size, white with a black band across its middle third.
     */
    public static File writeBmp(File file, int width, int height) throws IOException {
        int rowBytes = (width * 3 + 3) / 4 * 4;
        java.nio.ByteBuffer bmp = java.nio.ByteBuffer.allocate(54 + rowBytes * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(rowBytes * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < height; y++) {
            byte shade = (y >= height / 3 && y < 2 * height / 3) ? 0 : (byte) 0xFF;
            for (int x = 0; x < rowBytes; x++) {
                bmp.put(x < width * 3 ? shade : 0);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bmp.array());
        }
        return file;
    }
}
