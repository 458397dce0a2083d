package com.valleria.example;

import com.valleria.api.Printer_ESC;
import com.valleria.api.Printer_GEN;
import com.valleria.stubs.PrinterStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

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
        // 48 bytes a row make 384 dots, the width bGenerateBmpPackets accepts; rows 8 to 15 form a
        // black bar.
        byte[][] band = new byte[24][48];
        for (int y = 8; y < 16; y++) {
            Arrays.fill(band[y], (byte) 0xFF);
        }
        File image = writeBmp(new File(activity.getCacheDir(), "logo.bmp"), band);
        byte[][] packets = gen.bGenerateBmpPackets(image);
        System.out.println("GEN bGenerateBmpPackets: " + (packets == null ? "null" : packets.length + " packets"));
        System.out.println("GEN iAddData: " + gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "Hello"));

        Printer_ESC esc = new Printer_ESC(activity.setup, printer.getOutputStream(), printer.getInputStream());
        System.out.println("ESC iTestPrint: " + esc.iTestPrint());
        System.out.println("ESC iDiagnose: " + esc.iDiagnose());
        System.out.println("ESC iTextPrint: " + esc.iTextPrint("Hello"));
    }

    /**
     * Writes rows of dots, one bit a dot with the leftmost in 0x80, as a 24-bit BMP of black dots
     * on white. BMP keeps the bottom row first.
     */
    public static File writeBmp(File file, byte[][] rows) throws IOException {
        int width = rows[0].length * 8;
        int height = rows.length;
        // 54 header bytes: 14 of file header and 40 of info header. Rows need no padding to 4
        // bytes while the width is a multiple of 8; 384 dots give 1152 bytes a row.
        ByteBuffer bmp = ByteBuffer.allocate(54 + width * 3 * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
        // A positive height marks the rows bottom-up; 2835 dots a metre is about 72 dpi.
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(width * 3 * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                // Dot x is bit 7 - x % 8 of byte x / 8; a set bit gives black 00, a clear one
                // white FF.
                byte shade = ((rows[y][x / 8] >> (7 - x % 8)) & 1) != 0 ? 0 : (byte) 0xFF;
                bmp.put(shade).put(shade).put(shade);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bmp.array());
        }
        return file;
    }
}
