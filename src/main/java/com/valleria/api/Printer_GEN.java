/*
 * Drives a serial thermal printer through a command and reply protocol. Text is queued with a font
 * byte and later cut into fixed-width lines and framed packets. BMP data exactly 384 dots wide is
 * packed into 1-bit dots and run-length encoded into checksummed packets, while barcodes, paper
 * feed, diagnosis, test print and serial number each send one short command. Most public methods
 * first check the license and device state through Setup and may reload the streams from it; each
 * send starts a Timer, polls until a reply byte arrives or the shared timedOut flag turns true,
 * and maps that byte through statusToCode. Before a barcode or a BMP stream is printed,
 * flushJunkData drains stray input with a helper thread, and the queue, current font and timeout
 * timer are static, so every instance shares them.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Provides an interface to the thermal printer of the device.
 */

public class Printer_GEN {

    private static final String LOG_TAG = "Prowess SDK Printer-GEN ";
    /**
     * wrapPacket frames text packets as PACKET_HEADER, PACKET_TYPE, payload and PACKET_TRAILER;
     * bitmap packets use a different header, built in encodeBitmapRows and buildPacketsFromBitmap.
     */
    private static final byte PACKET_HEADER = (byte) 0x8A;
    private static final byte PACKET_TYPE = (byte) 0xC3;
    private static final byte PACKET_TRAILER = (byte) 0x04;
    /**
     * END_BYTE both closes each bitmap packet and is XORed into that packet's checksum.
     */
    private static final byte END_BYTE = 0x04;
    /**
     * sendPacketByte sends nothing while this is true.
     */
    private static boolean disabled = false;
    /**
     * Copied from Setup.help once, when the class initializes; it gates every debug log line in
     * this class.
     */
    static volatile boolean help = Setup.help;
    /**
     * Shared by every wait loop: each sender clears it before writing and polls it while waiting
     * for a reply byte. Only false is assigned in this class, and a waiting loop returns
     * NO_RESPONSE once it reads true.
     */
    static volatile boolean timedOut = false;

    /**
     * Barcode type 2 of 5, compressed.
     */
    public static final byte BARCODE_2OF5_COMPRESSED = 1;
    /**
     * Barcode type 2 of 5, uncompressed.
     */
    public static final byte BARCODE_2OF5_UNCOMPRESSED = 2;
    /**
     * Barcode type 3 of 9, compressed.
     */
    public static final byte BARCODE_3OF9_COMPRESSED = 3;
    /**
     * Barcode type 3 of 9, uncompressed.
     */
    public static final byte BARCODE_3OF9_UNCOMPRESSED = 4;
    /**
     * Barcode type EAN-13.
     */
    public static final byte BARCODE_EAN_13_STANDARD = 5;

    /**
     * A Large font with normal style.
     */
    public static final byte FONT_LARGE_NORMAL = 1;
    /**
     * A Large font with bold style.
     */
    public static final byte FONT_LARGE_BOLD = 2;
    /**
     * A small font with normal style.
     */
    public static final byte FONT_SMALL_NORMAL = 3;
    /**
     * A small font with bold style.
     */
    public static final byte FONT_SMALL_BOLD = 4;
    /**
     * A Large font with normal style, underlined.
     */
    public static final byte FONT_UL_LARGE_NORMAL = 5;
    /**
     * A Large font with bold style, underlined.
     */
    public static final byte FONT_UL_LARGE_BOLD = 6;
    /**
     * A small font with normal style, underlined.
     */
    public static final byte FONT_UL_SMALL_NORMAL = 7;
    /**
     * A small font with bold style, underlined.
     */
    public static final byte FONT_UL_SMALL_BOLD = 8;
    /**
     * A Large font with normal style, 180 degree rotated.
     */
    public static final byte FONT_180_LARGE_NORMAL = 9;
    /**
     * A Large font with bold style, 180 degree rotated.
     */
    public static final byte FONT_180_LARGE_BOLD = 10;
    /**
     * A small font with normal style, 180 degree rotated.
     */
    public static final byte FONT_180_SMALL_NORMAL = 11;
    /**
     * A small font with bold style, 180 degree rotated.
     */
    public static final byte FONT_180_SMALL_BOLD = 12;
    /**
     * A Large font with normal style, underlined, 180 degree rotated.
     */
    public static final byte FONT_180_UL_LARGE_NORMAL = 13;
    /**
     * A Large font with bold style, underlined, 180 degree rotated.
     */
    public static final byte FONT_180_UL_LARGE_BOLD = 14;
    /**
     * A small font with normal style, underlined, 180 degree rotated.
     */
    public static final byte FONT_180_UL_SMALL_NORMAL = 15;
    /**
     * A small font with bold style, underlined, 180 degree rotated.
     */
    public static final byte FONT_180_UL_SMALL_BOLD = 16;


    /**
     * The bitmap could not be opened or is not supported.
     */
    public static final int BMP_FILE_ERROR = -9;

    /**
     * Parameter Error
     */
    public static final int PARAM_ERROR = -10;
    /**
     * No response from device
     */
    public static final int NO_RESPONSE = -11;
    /**
     * The library is activated with the demo version.
     */
    public static final int DEMO_VERSION = -51;

    /**
     * Throws an Exception when any argument is null, so an instance always starts with a Setup and
     * both streams.
     */
    public Printer_GEN(Setup setupDevice, OutputStream output, InputStream input) throws Exception {
        super();
        if (setupDevice != null && output != null && input != null) {
            this.input = input;
            this.output = output;
            // printQueue is static, so this replaces the queue for all instances and drops text
            // added through any earlier instance.
            printQueue = new Vector();
            setup = setupDevice;
            // With the flag cleared, the isExtraReady and isSecondaryReady test at the start of
            // the public methods does not reload streams from Setup until the flag is set again.
            setup.setSecondaryReady(false);

        } else throw new Exception("Null Parameters");

    }


    /**
     * Maps the first reply byte to a result code: 0x80 is SUCCESS, five exact error values map to
     * their constants after waitAfterError pauses 3 seconds, and anything else is FAILURE. That
     * includes the 0 that callers leave in their response array when a read fails. Values are
     * matched exactly, so a byte such as 0x43, which has both the paper-out and the platen-open
     * bits, becomes FAILURE with no pause.
     */
    private int statusToCode(byte status) {
        if (help) Log.d("RETURNCODE", "INSIDE VERIFY"+ status);
        int resultCode;
        if (status == (byte) 0x80) {
            resultCode = SUCCESS;
        } else if (status == 65) {
            //Out of paper error
            waitAfterError();
            resultCode = PAPER_OUT;
        } else if (status == 66) {
            //Platen open error
            waitAfterError();
            resultCode = PLATEN_OPEN;
        } else if (status == 72) {
            //High head temperature error
            waitAfterError();
            resultCode = HIGH_HEADTEMP;
        } else if (status == 68) {
            //Low head temperature error
            waitAfterError();
            resultCode = LOW_HEADTEMP;
        } else if (status == 80) {
            //Voltage is improper
            waitAfterError();
            resultCode = IMPROPER_VOLTAGE;
        } else
            resultCode = FAILURE;
        return resultCode;
    }

    /**
     * Reads the pixels of an already parsed 384-dot BMP from input, packs them into 1-bit dots and
     * prints them with encodeBitmapRows. Returns -9 for an unsupported size or pixel data that ends
     * early, and -1 on read errors, with input closed in each case.
     */
    private int printBmpImage(File file, OutputStream output, InputStream input) {
        // A 32-bit pixel carries four bytes of which only the first three are tested;
        // readBmpHeader accepts only 24- and 32-bit data, so these are the only two sizes seen
        // here.
        int bytesPerPixel = 4;
        int[] colors = new int[4];
        try {
            if (is24Bit) {
                bytesPerPixel = 3;
            }

            // Besides the width rule in hasPrintableBmpSize, the height must be even here, and an
            // odd height falls through to BMP_FILE_ERROR. 384 dots at 8 per byte gives 48 bytes
            // per row, and 384 * 3 and 384 * 4 are both multiples of 4, so the BMP rows carry no
            // padding to skip.
            if (hasPrintableBmpSize() && (bmpHeight % 2) == 0) {
                // One int per 8 dots: a 384 x 100 image needs 38400 / 8 = 4800 entries.
                int[] pixels = new int[(bmpWidth * bmpHeight) / 8];
                int bits = 0;
                // mask walks from bit 7 down to bit 0, so the leftmost of each group of eight
                // pixels lands in the high bit.
                int mask = 128;
                int pixelIndex = 0;
                for (int k = 0; k < (bmpWidth * bmpHeight); k++) {
                    int l = 0;
                    // A stream that ends before the last pixel is refused with -9.
                    while (l < bytesPerPixel) {
                        // A read that throws closes the stream and returns FAILURE; a read of -1
                        // leaves the try block and reaches the BMP_FILE_ERROR return below it.
                        try {
                            int value = input.read();
                            if (value != -1) {
                                colors[l] = value;
                                l++;
                                continue;
                            }
                        } catch (Exception e) {
                            input.close();
                            return FAILURE;
                        }
                        input.close();
                        return BMP_FILE_ERROR;
                    }

                    if (is24Bit) {
                        // For a byte, value ^ 0xFF equals 255 - value, so a dot is set only when
                        // all three colour bytes are below 155. For example 120, 130 and 140 give
                        // 135, 125 and 115, all above 100, and print black, while white 255 gives
                        // 0 and stays blank.
                        if (((colors[0] ^ 0xFF) > 100) && ((colors[1] ^ 0xFF) > 100) && ((colors[2] ^ 0xFF) > 100))
                            bits |= mask;
                    } else {
                        // The 32-bit path applies the same test to the first three bytes and
                        // ignores the fourth.
                        if (((colors[0] ^ 0xFF) > 100) && ((colors[1] ^ 0xFF) > 100) && ((colors[2] ^ 0xFF) > 100))
                            bits |= mask;
                    }
                    mask = mask >> 1;

                    // After eight pixels the byte is stored; with a width of 384 whole bytes end
                    // each row, so bits never run over into the next row.
                    if (mask == 0) {
                        pixels[pixelIndex] = bits;
                        pixelIndex++;
                        bits = 0;
                        mask = 128;
                    }

                }
                // The stream is closed before encoding, so encodeBitmapRows works only on the
                // packed array and the bmp fields.
                if (input != null)
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                // encodeBitmapRows returns 0 when every packet is accepted, otherwise the first
                // failing sendPacket code.
                int ret = encodeBitmapRows(pixels, output);
                if (help)
                    Log.d("retvalue ", "" + ret);
                return ret;
            }
            if (help)
                Log.e(LOG_TAG, "File size not supported");

            input.close();
            return BMP_FILE_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return FAILURE;
        }
    }


    /**
     * Sends one barcode command and reads a single status byte. Streams must be non-null, data
     * non-null and type 1 to 5, otherwise PARAM_ERROR; these checks come before flushJunkData, so
     * a bad call costs no drain time.
     */
    private int printBarcode(OutputStream output, InputStream input, byte type, String data) {
        byte[] response = new byte[1];

        if (input != null && output != null) {
            if (data == null)
                return PARAM_ERROR;

            // Junk is drained only once the type passes, and before the command is written, so
            // stale bytes cannot be taken as this command's reply.
            if (type > 0) {
                if (type <= 5)

                    flushJunkData();
                else return PARAM_ERROR;

            } else return PARAM_ERROR;

            byte command[] = {};
            String s = "";

            timedOut = false;

            // Each type picks a third command byte after 0x8A 0xC4, followed by the data
            // characters as hex text and a closing 04; HexString turns the whole hex string back
            // into bytes. With type 5, the string starts 8AC494 and ends 04.
            if (type == BARCODE_2OF5_COMPRESSED) {
                s = "8AC492" + HexString.stringToHex(data) + "04";
                command = HexString.hexToBuffer(s);
                if (help) Log.d(LOG_TAG, "Barcode print 1 command :\n" + HexString.bufferToHex(command));
            } else if (type == BARCODE_2OF5_UNCOMPRESSED) {
                s = "8AC493" + HexString.stringToHex(data) + "04";
                command = HexString.hexToBuffer(s);
                if (help) Log.d(LOG_TAG, "Barcode print 2 command :\n" + HexString.bufferToHex(command));

            } else if (type == BARCODE_3OF9_COMPRESSED) {
                s = "8AC490" + HexString.stringToHex(data) + "04";
                command = HexString.hexToBuffer(s);
                if (help) Log.d(LOG_TAG, "Barcode print 3 command :\n" + HexString.bufferToHex(command));

            } else if (type == BARCODE_3OF9_UNCOMPRESSED) {
                s = "8AC491" + HexString.stringToHex(data) + "04";
                command = HexString.hexToBuffer(s);
                if (help) Log.d(LOG_TAG, "Barcode print 4 command :\n" + HexString.bufferToHex(command));

            } else if (type == BARCODE_EAN_13_STANDARD) {
                s = "8AC494" + HexString.stringToHex(data) + "04";
                command = HexString.hexToBuffer(s);
                if (help) Log.d(LOG_TAG, "Barcode print 5 command :\n" + HexString.bufferToHex(command));

            }
            try {
                // The timer starts before the write, so the 500 ms pause below and the polling
                // both count against timeoutMillis.
                startTimeout();
                output.flush();
                output.write(command);

                SystemClock.sleep(500);
                // Polling holds the input lock, which JunkReaderThread also takes, so the drain
                // thread cannot take the reply between the availability check and the read.
                synchronized (input) {
                    do {
                        if (timedOut) {
                            // Setting returnCode as well lets iGetReturnCode report NO_RESPONSE
                            // after this call.
                            returnCode = NO_RESPONSE;
                            cancelTimeout();
                            return NO_RESPONSE;
                        }
                    } while (input.available() <= 0);

                    cancelTimeout();
                    // Only one byte is read into the one-byte array; any further reply bytes stay
                    // in the stream for the next drain.
                    input.read(response);
                }

                if (help) Log.d(LOG_TAG, "barcode print success" + HexString.bufferToHex(response));

            } catch (IOException e) {
                if (help) Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
                // An IOException leaves response[0] at 0, which statusToCode turns into FAILURE.
                // If the timer was already cancelled above, this second cancel finds no timer and
                // sets returnCode to FAILURE.
                cancelTimeout();
            }

            return statusToCode(response[0]);
        } else return PARAM_ERROR;
    }


    /**
     * Prints the whole queue printTimes times and stops at the first nonzero code. The queue is
     * not emptied, so every pass sends the same items: three copies of a queue holding two texts
     * send each text three times if all succeed.
     */
    private int printCopies(OutputStream output, InputStream input, int printTimes) {
        pendingPrint = true;
        printIndex = 0;
        lastData = null;
        int code = 0;
        // The passed streams become the instance streams, because sendPacketArray writes to and
        // reads from the fields.
        this.output = output;
        this.input = input;
        if (printTimes > 1) {
            if (help) Log.d(LOG_TAG, "no of prints first " + printTimes);
            for (int i = 0; i < printTimes; i++) {
                pendingPrint = true;
                printIndex = 0;
                // A 100 ms pause comes before each copy.
                SystemClock.sleep(100);
                code = handlePrinting();
                if (code != 0) break;

            }
        } else {
            code = handlePrinting();
        }
        if (help) Log.d(LOG_TAG, "Loop continious : " + code);
        return code;
    }


    /**
     * Sends prebuilt bitmap packets, such as those from bGenerateBmpPackets, one at a time and
     * waits for a reply after each. It stops at the first reply whose first byte is not 0x80 and
     * returns statusToCode of the last reply. An empty packet array leaves response[0] at 0 and
     * yields FAILURE.
     */
    private int printGraphicsPackets(OutputStream output, InputStream input, byte[][] packets) {
        packetIndex = 0;
        byte[] response = new byte[10];
        if (input != null && output != null && packets != null) {
            try {
                for (int i = 0; i < packets.length; i++) {
                    // Each packet gets its own timer window of timeoutMillis.
                    timedOut = false;
                    output.flush();
                    startTimeout();

                    output.write(packets[i]);
                    synchronized (input) {
                        do {
                            if (timedOut) {
                                returnCode = NO_RESPONSE;
                                cancelTimeout();


                                return NO_RESPONSE;
                            }
                        } while (input.available() <= 0);

                        cancelTimeout();
                        // The 100 ms pause lets the rest of the reply arrive before up to 10 bytes
                        // are read; only the first is checked.
                        SystemClock.sleep(100);
                        input.read(response);
                    }
                    // Stopping here leaves the refused status in response[0], which decides the
                    // returned code.
                    if (response[0] != (byte) 0x80) break;
                }
                if (help) Log.d(LOG_TAG, "Graphics print success" + HexString.bufferToHex(response));

            } catch (IOException e) {
                if (help) Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
                cancelTimeout();
                // an earlier packet's 0x80 must not stand for this lost one
                response[0] = 0;
            }
            return statusToCode(response[0]);

        } else return PARAM_ERROR;
    }


    /**
     * Writes one framed bitmap packet and returns statusToCode of the first reply byte. The write
     * goes to the output passed in, but the wait and read use the input field, so the instance
     * streams must already be set. An IOException leaves the first byte at 0 and gives FAILURE.
     */
    private int sendPacket(OutputStream output, byte[] data) {
        timedOut = false;
        byte[] response = new byte[10];
        try {
            output.flush();
            startTimeout();
            output.write(data);
            if (help) Log.d(LOG_TAG, " sendPrinterPackets success option" + HexString.bufferToHex(data));
            // Only 5 ms pass before polling starts; the timer started above bounds the wait.
            SystemClock.sleep(5);
            synchronized (input) {
                do {
                    if (timedOut) {
                        cancelTimeout();
                        return NO_RESPONSE;
                    }
                } while (input.available() <= 0);

                cancelTimeout();

                input.read(response);
            }

            if (help) Log.d(LOG_TAG, "SendPrinterPackets Success" + HexString.bufferToHex(response));
        } catch (IOException e) {

            e.printStackTrace();
            cancelTimeout();
        }
        return statusToCode(response[0]);
    }

    /**
     * Opens a BMP by path and prints it like iBmpPrint(File), after the same license, stream
     * reload and device checks; a file that FileInputStream cannot open gives BMP_FILE_ERROR.
     */
    private int printBmpPath(String filePath) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            FileInputStream inputStream;
            try {
                File f = new File(filePath);
                inputStream = new FileInputStream(f);
            } catch (Exception e) {
                e.printStackTrace();
                return BMP_FILE_ERROR;
            }
            return printBmpStream(output, inputStream);
        } else return FAILURE;
    }


    /**
     * Builds an unsigned 16-bit value by placing two bytes most significant first, printing them
     * as hex and parsing base 16. With bigEndian false, the bytes 0x42 0x4D become 0x4D42, the
     * value readBmpHeader compares the signature against.
     */
    private int readInt16(byte[] dataBuffer, int dataIndex, boolean bigEndian) {
        byte[] tempBuffer = new byte[2];
        if (bigEndian) {
            tempBuffer[0] = dataBuffer[dataIndex];
            tempBuffer[1] = dataBuffer[dataIndex + 1];
        } else {
            tempBuffer[1] = dataBuffer[dataIndex];
            tempBuffer[0] = dataBuffer[dataIndex + 1];
        }
        return Integer.parseInt(HexString.bufferToHex(tempBuffer), 16);
    }

    /**
     * Accepts only a width of exactly 384 dots and a positive height small enough that width *
     * height fits in an int, at most Integer.MAX_VALUE / 384 = 5592405 rows, so the pixel loops
     * and array sizes cannot overflow.
     */
    private boolean hasPrintableBmpSize() {
        return bmpWidth == 384 && bmpHeight > 0 && bmpHeight <= Integer.MAX_VALUE / bmpWidth;
    }

    /**
     * XORs the first len entries; callers then fold in 0x0D, the data length and END_BYTE. For
     * data 0x01 0x5E 0x30 0x25 the XOR is 0x4A, with 0x0D it is 0x47, with length 4 it is 0x43,
     * and with END_BYTE 0x04 it is 0x47 again.
     */
    private int xorChecksum(int[] data, int len) {
        int xor = 0x00;
        for (int i = 0; i < len; i++) {
            xor ^= data[i];
        }
        return xor;
    }

    /**
     * Run-length encodes the bitmap rows from bottom to top and sends them to the printer.
     * In a row, 0x24 starts literal bytes, 0x5E a run of 0x00, 0x40 a run of 0xFF and 0x25 ends the row.
     */
    private int encodeBitmapRows(int[] pixels, OutputStream output) {
        // header holds the bitmap frame 0x8A 0xC6 0x94, followed by the data length, which is
        // filled in before each send.
        int[] header = new int[4];
        // pending counts the literal bytes held in literal that have not yet been written to
        // currentRow; it is reset at the end of each row.
        int pending = 0;
        header[0] = 0x8A;
        header[1] = 0xC6;
        header[2] = 0x94;
        int[] trailer = new int[2];
        // Sized for 384 dots: 48 bytes per row, and a literal block can hold a whole row.
        int[] rowBytes = new int[48];
        int[] literal = new int[48];
        // Encoded rows keep their repeat count at index 0 and start their tokens at index 1.
        int[] previousRow = new int[75];
        int[] currentRow = new int[75];
        // outBuffer gathers encoded rows until adding one more would pass 112 bytes; its contents
        // are then framed and sent.
        int[] outBuffer = new int[200];
        // Starts at the last packed row, which is the last row read from the stream, and walks
        // down to row 0.
        int row = bmpHeight - 1;
        int previousLength = 0;
        int outLength = 0;

        while (row >= 0) {
            for (int col = 0; col < bmpWidth / 8; col++) {
                rowBytes[col] = pixels[row * (bmpWidth / 8) + col];
            }

            // state is 0 before the first byte, 1 inside a run of 0x00, 2 inside a run of 0xFF and
            // 3 inside literal bytes; zeroRun and ffRun count the current run.
            int state = 0;
            int zeroRun = 0;
            int ffRun = 0;
            int pos = 1;
            for (int col = 0; col < bmpWidth / 8; col++) {
                int value = rowBytes[col];
                // A zero byte starts or extends a zero run. Runs shorter than 3 are later merged
                // into the literal block instead of getting their own 0x5E token.
                if (value == 0) {
                    if (state != 0) {
                        if (state == 1) {
                            // A third zero after pending literals makes the run worth a token: the
                            // literal block is written out now and the run keeps counting.
                            if (pending != 0 && zeroRun == 2) {
                                zeroRun++;
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                pending = 0;
                                ffRun = 0;
                            } else
                                zeroRun++;
                        } else if (state == 2) {
                            // Leaving a 0xFF run: with no literals pending, one or two 0xFF become
                            // literals and three or more become a 0x40 token. With literals
                            // pending, a run longer than 3 is written as a token after them, and
                            // otherwise the 0xFF bytes join the literals.
                            if (pending == 0) {
                                if (ffRun < 3) {
                                    literal[0] = 255;
                                    literal[1] = 255;
                                    pending = ffRun;
                                } else {
                                    currentRow[pos++] = 64;
                                    currentRow[pos++] = ffRun;
                                }
                            } else if (ffRun > 3) {
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                currentRow[pos++] = 64;
                                currentRow[pos++] = ffRun;
                                pending = 0;
                            } else {
                                for (int n = 0; n < ffRun; n++)
                                    literal[pending + n] = 255;
                                pending += ffRun;
                            }
                            zeroRun = 1;
                            ffRun = 0;
                        } else
                            zeroRun = 1;
                    } else {
                        pending = 0;
                        zeroRun = 1;
                        ffRun = 0;
                    }
                    state = 1;
                } else if (value == 255) {
                    if (state != 0) {
                        if (state == 2) {
                            if (pending != 0 && ffRun == 2) {
                                ffRun++;
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                pending = 0;
                                zeroRun = 0;
                            } else
                                ffRun++;
                        } else if (state == 1) {
                            if (pending == 0) {
                                if (zeroRun < 3) {
                                    literal[0] = 0;
                                    literal[1] = 0;
                                    pending = zeroRun;
                                } else {
                                    currentRow[pos++] = 94;
                                    currentRow[pos++] = zeroRun;
                                }
                            } else if (zeroRun > 3) {
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                currentRow[pos++] = 94;
                                currentRow[pos++] = zeroRun;
                                pending = 0;
                            } else {
                                for (int n = 0; n < zeroRun; n++)
                                    literal[pending + n] = 0;
                                pending += zeroRun;
                            }
                            ffRun = 1;
                            zeroRun = 0;
                        } else
                            ffRun = 1;
                    } else {
                        pending = 0;
                        ffRun = 1;
                        zeroRun = 0;
                    }
                    state = 2;
                } else {
                    // Any other byte is a literal. A preceding short run is copied into the
                    // literal block in front of it, and a run of three or more is first written as
                    // its own token. Example: 0x00 0x00 0x18 at the start of a row leaves literal
                    // 0x00 0x00 0x18 with pending 3.
                    if (state == 0) {
                        literal[0] = value;
                        pending = 1;
                    } else if (state == 1) {
                        if (pending == 0) {
                            if (zeroRun < 3) {
                                literal[0] = 0;
                                if (zeroRun == 2) {
                                    literal[1] = 0;
                                    literal[2] = value;
                                    pending = 3;
                                } else {
                                    literal[1] = value;
                                    pending = 2;
                                }
                            } else {
                                currentRow[pos++] = 94;
                                currentRow[pos++] = zeroRun;
                                literal[0] = value;
                                pending = 1;
                            }
                        } else if (zeroRun > 3) {
                            currentRow[pos++] = 36;
                            currentRow[pos++] = pending;
                            for (int n = 0; n < pending; n++)
                                currentRow[pos++] = literal[n];
                            currentRow[pos++] = 94;
                            currentRow[pos++] = zeroRun;
                            literal[0] = value;
                            pending = 1;
                        } else {
                            literal[pending++] = 0;
                            if (zeroRun == 2)
                                literal[pending++] = 0;
                            literal[pending++] = value;
                        }
                    } else if (state == 2) {
                        if (pending == 0) {
                            if (ffRun < 3) {
                                literal[0] = 255;
                                if (ffRun == 2) {
                                    literal[1] = 255;
                                    literal[2] = value;
                                    pending = 3;
                                } else {
                                    literal[1] = value;
                                    pending = 2;
                                }
                            } else {
                                currentRow[pos++] = 64;
                                currentRow[pos++] = ffRun;
                                literal[0] = value;
                                pending = 1;
                            }
                        } else if (ffRun > 3) {
                            currentRow[pos++] = 36;
                            currentRow[pos++] = pending;
                            for (int n = 0; n < pending; n++)
                                currentRow[pos++] = literal[n];
                            currentRow[pos++] = 64;
                            currentRow[pos++] = ffRun;
                            literal[0] = value;
                            pending = 1;
                        } else {
                            literal[pending++] = 255;
                            if (ffRun == 2)
                                literal[pending++] = 255;
                            literal[pending++] = value;
                        }
                    } else {
                        literal[pending++] = value;
                    }
                    // A literal byte ends both runs.
                    zeroRun = 0;
                    ffRun = 0;
                    state = 3;
                }
            }

            // End of row: whatever run or literal block is still open is written out. A trailing
            // run of three or more gets its own token; a shorter one is appended to the literal
            // block, whose count then includes it.
            if (state == 1) {
                if (pending != 0) {
                    if (zeroRun > 2) {
                        currentRow[pos++] = 36;
                        currentRow[pos++] = pending;
                        for (int n = 0; n < pending; n++)
                            currentRow[pos++] = literal[n];
                        currentRow[pos++] = 94;
                        currentRow[pos++] = zeroRun;
                    } else {
                        currentRow[pos++] = 36;
                        currentRow[pos++] = pending + zeroRun;
                        for (int n = 0; n < pending; n++)
                            currentRow[pos++] = literal[n];
                        currentRow[pos++] = 0;
                        if (zeroRun == 2)
                            currentRow[pos++] = 0;
                    }
                } else if (zeroRun > 2) {
                    currentRow[pos++] = 94;
                    currentRow[pos++] = zeroRun;
                } else {
                    currentRow[pos++] = 36;
                    currentRow[pos++] = zeroRun;
                    currentRow[pos++] = 0;
                    if (zeroRun == 2)
                        currentRow[pos++] = 0;
                }
            } else if (state != 2) {
                currentRow[pos++] = 36;
                currentRow[pos++] = pending;
                for (int n = 0; n < pending; n++)
                    currentRow[pos++] = literal[n];
            } else if (pending != 0) {
                if (ffRun > 2) {
                    currentRow[pos++] = 36;
                    currentRow[pos++] = pending;
                    for (int n = 0; n < pending; n++)
                        currentRow[pos++] = literal[n];
                    currentRow[pos++] = 64;
                    currentRow[pos++] = ffRun;
                } else {
                    currentRow[pos++] = 36;
                    currentRow[pos++] = pending + ffRun;
                    for (int n = 0; n < pending; n++)
                        currentRow[pos++] = literal[n];
                    currentRow[pos++] = 255;
                    if (ffRun == 2)
                        currentRow[pos++] = 255;
                }
            } else if (ffRun > 2) {
                currentRow[pos++] = 64;
                currentRow[pos++] = ffRun;
            } else {
                currentRow[pos++] = 36;
                currentRow[pos++] = ffRun;
                currentRow[pos++] = 255;
                if (ffRun == 2)
                    currentRow[pos++] = 255;
            }

            // Every row ends with 0x25. An all-zero row encodes as 94, 48, 0x25 after the count
            // slot, so pos is 4; a row of 0x18 followed by 47 zero bytes encodes as 36, 1, 0x18,
            // 94, 47, 0x25, so pos is 7.
            currentRow[pos++] = 0x25;

            // A row equal to the previous one only raises the repeat count kept in its first byte
            boolean sameAsPrevious = false;
            // Rows are compared from index 1, since index 0 of previousRow holds its repeat count.
            if (previousLength == pos) {
                sameAsPrevious = true;
                for (int n = 1; n < pos; n++) {
                    if (previousRow[n] != currentRow[n]) {
                        sameAsPrevious = false;
                        break;
                    }
                }
            }
            byte headerBytes[] = null;
            byte dataBytes[] = null;
            byte checksumBytes[] = null;

            // A different row pushes the previous row, with its count, into outBuffer; if that
            // would pass 112 bytes, outBuffer is first framed into a packet and emptied.
            if (!sameAsPrevious) {
                // previousLength is 0 only for the first row, which has nothing before it to push.
                if (previousLength != 0) {
                    if ((outLength + previousLength) > 112) {
                        // The length is at most 112 here, since outBuffer is flushed whenever
                        // another row would pass that size, so it fits in one byte.
                        header[3] = outLength;
                        try {
                            headerBytes = new byte[header.length];
                            for (int n = 0; n < header.length; n++) {
                                headerBytes[n] = (byte) header[n];
                            }
                            // Checksum is the XOR of the data, 0x0D, the length and END_BYTE;
                            // xorChecksum shows a worked value.
                            int checkSum = xorChecksum(outBuffer, outLength);
                            checkSum ^= 0x0D;
                            checkSum ^= outLength;
                            checkSum ^= END_BYTE;
                            dataBytes = new byte[outLength];
                            for (int n = 0; n < outLength; n++) {
                                dataBytes[n] = (byte) outBuffer[n];
                            }
                            trailer[0] = END_BYTE;
                            trailer[1] = checkSum;
                            checksumBytes = new byte[2];
                            for (int n = 0; n < 2; n++) {
                                checksumBytes[n] = (byte) trailer[n];
                            }

                            // The buffer restarts empty, and the pushed row lands at its start
                            // just below.
                            outLength = 0;

                        } catch (Exception e) {
                            return FAILURE;
                        }
                    }

                    System.arraycopy(previousRow, 0, outBuffer, outLength, previousLength);
                    outLength = outLength + previousLength;
                }

                for (int n = 0; n < pos; n++) {
                    previousRow[n] = currentRow[n];
                }
                // A newly held row starts with a count of 1.
                previousRow[0] = 1;

            } else {
                // An identical row only counts up, but at 60 the held row is pushed with count 60
                // and the count restarts at 0, then 1 below. For 130 identical rows the pushed
                // counts are 60, 60 and finally 10.
                if (previousRow[0] >= 60) {

                    if ((outLength + pos) > 112) {
                        header[3] = outLength;
                        try {
                            headerBytes = new byte[header.length];
                            for (int n = 0; n < header.length; n++) {
                                headerBytes[n] = (byte) header[n];
                            }
                            int checkSum = xorChecksum(outBuffer, outLength);
                            checkSum ^= 0x0D;
                            checkSum ^= outLength;
                            checkSum ^= END_BYTE;
                            dataBytes = new byte[outLength];
                            for (int n = 0; n < outLength; n++) {
                                dataBytes[n] = (byte) outBuffer[n];
                            }
                            trailer[0] = END_BYTE;
                            trailer[1] = checkSum;
                            checksumBytes = new byte[2];
                            for (int n = 0; n < 2; n++) {
                                checksumBytes[n] = (byte) trailer[n];
                            }
                            outLength = 0;

                        } catch (Exception e) {
                            return FAILURE;
                        }
                    }

                    // pos equals previousLength here, because the rows matched.
                    System.arraycopy(previousRow, 0, outBuffer, outLength, pos);
                    outLength = outLength + pos;
                    previousRow[0] = 0;
                }

                previousRow[0] = previousRow[0] + 1;

            }

            // A packet exists only when outBuffer was flushed for this row; otherwise all three
            // parts stay null and nothing is sent.
            int packetSizeTotal = 0;
            int packetOffset = 0;

            if (headerBytes != null && headerBytes.length > 0)
                packetSizeTotal += headerBytes.length;

            if (dataBytes != null && dataBytes.length > 0)
                packetSizeTotal += dataBytes.length;

            if (checksumBytes != null && checksumBytes.length > 0)
                packetSizeTotal += checksumBytes.length;

            // Layout: 4 header bytes, the data, END_BYTE and the checksum, so a flush of 100 data
            // bytes makes a 106-byte packet.
            byte packet[] = new byte[packetSizeTotal];

            if (headerBytes != null && headerBytes.length > 0) {
                System.arraycopy(headerBytes, 0, packet, packetOffset, headerBytes.length);
                packetOffset += headerBytes.length;
            }
            if (dataBytes != null && dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, packet, packetOffset, dataBytes.length);
                packetOffset += dataBytes.length;
            }
            if (checksumBytes != null && checksumBytes.length > 0) {
                System.arraycopy(checksumBytes, 0, packet, packetOffset, checksumBytes.length);
            }

            if (packet.length > 0) {
                // The first nonzero status ends the image and is returned; the remaining rows are
                // never encoded or sent.
                int returnValue = sendPacket(output, packet);
                if (returnValue != 0) {
                    return returnValue;
                }
            }

            row--;
            // The row just encoded becomes the one the next row is compared against.
            previousLength = pos;
            pending = 0;
        }

        // After the loop the last held row is appended and a final packet always goes out, even
        // when outBuffer was emptied by an earlier flush.
        System.arraycopy(previousRow, 0, outBuffer, outLength, previousLength);
        int totalLength = outLength + previousLength;
        header[3] = totalLength;
        byte headerBytes[];
        byte dataBytes[];
        byte checksumBytes[];

        try {
            headerBytes = new byte[header.length];
            for (int n = 0; n < headerBytes.length; n++) {
                headerBytes[n] = (byte) header[n];
            }
            int check = xorChecksum(outBuffer, totalLength);
            check ^= 0x0D;
            check ^= totalLength;
            check ^= END_BYTE;

            dataBytes = new byte[totalLength];
            for (int n = 0; n < dataBytes.length; n++) {
                dataBytes[n] = (byte) outBuffer[n];
            }
            trailer[0] = END_BYTE;
            trailer[1] = check;
            checksumBytes = new byte[2];
            for (int n = 0; n < checksumBytes.length; n++) {
                checksumBytes[n] = (byte) trailer[n];
            }

        } catch (Exception e) {
            return FAILURE;
        }


        int packetSize = 0;

        if (headerBytes != null && headerBytes.length > 0)
            packetSize += headerBytes.length;
        if (dataBytes != null && dataBytes.length > 0)
            packetSize += dataBytes.length;
        if (checksumBytes != null && checksumBytes.length > 0)
            packetSize += checksumBytes.length;

        byte packet[] = new byte[packetSize];

        int offset = 0;
        if (headerBytes != null && headerBytes.length > 0) {
            System.arraycopy(headerBytes, 0, packet, offset, headerBytes.length);
            offset += headerBytes.length;
        }
        if (dataBytes != null && dataBytes.length > 0) {
            System.arraycopy(dataBytes, 0, packet, offset, dataBytes.length);
            offset += dataBytes.length;
        }
        if (checksumBytes != null && checksumBytes.length > 0) {
            System.arraycopy(checksumBytes, 0, packet, offset, checksumBytes.length);
        }
        // packet always holds at least the 4 header bytes, so the result is the final packet's
        // status.
        int code = 0;
        if (packet.length > 0) {
            code = sendPacket(output, packet);
            if (help)
                Log.d("value2", "value1" + code);
        }

        return code;
    }

    /**
     * Sends packets starting at packetIndex and records the index where it stopped. A packet whose
     * write or read throws IOException stops the loop with FAILURE.
     */
    private int sendPacketArray(byte[][] packets) {
        // Stays FAILURE only until the loop ends; it is then replaced by 0 or by the mapped
        // status.
        int retCode = FAILURE;
        int i = packetIndex;
        byte[] response = new byte[10];
        pendingPrint = true;
        for (; i < packets.length; i++) {

            if (help) {
                Log.e(LOG_TAG, "<<<Packet>>>\n" + HexString.bufferToHex(packets[i]));
            }
            timedOut = false;
            byte status;
            try {
                output.flush();
                // A 50 ms pause before each write spaces the packets; the timer starts just before
                // the write.
                SystemClock.sleep(50);
                startTimeout();
                output.write(packets[i]);

                SystemClock.sleep(5);
                synchronized (input) {
                    do {
                        // A timeout returns at once without updating packetIndex, so it keeps the
                        // value it had on entry.
                        if (timedOut) {
                            cancelTimeout();
                            return NO_RESPONSE;

                        }
                    } while (input.available() <= 0);
                    cancelTimeout();
                    input.read(response);
                }
                if (help) Log.d(LOG_TAG, " sendPrinterPackets success" + HexString.bufferToHex(response));
                status = response[0];
            } catch (IOException e) {

                if (help) Log.d(LOG_TAG, "exception in send data");
                e.printStackTrace();
                cancelTimeout();
                response[0] = 0;
                break;
            }
            // The first non-0x80 reply stops the loop; i then still points at the refused packet.
            if (status != (byte) 0x80)
                break;

        }
        // After full success i equals packets.length. An empty array, or a packetIndex already at
        // the end, never sets response[0], so the result is FAILURE.
        packetIndex = i;
        if (response[0] == (byte) 0x80) {
            if (help)
                Log.d(LOG_TAG, "Packet Print Success");
            pendingPrint = true;
            retCode = 0;
        } else {
            retCode = statusToCode(response[0]);
        }

        return retCode;
    }


    /**
     * Sends the serial number request 0x8A 0xCD 0x99 0x04 and parses the reply. It returns null
     * and sets returnCode to NO_RESPONSE on timeout, and to FAILURE on a short reply, an
     * IOException or a null stream.
     */
    private String readSerialNumber(OutputStream output, InputStream input) {
        final byte[] response = new byte[30];
        String serialNumber;
        int num;
        byte[] pkt = new byte[]{(byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04};


        if (input != null && output != null) {
            try {
                timedOut = false;
                output.flush();
                startTimeout();
                // The 200 ms before the write, 50 ms after it and 200 ms between polls all fall
                // inside the timeout window started above.
                SystemClock.sleep(200);
                output.write(pkt);
                SystemClock.sleep(50);
                synchronized (input) {
                    do {
                        if (timedOut) {
                            returnCode = NO_RESPONSE;
                            cancelTimeout();
                            return null;
                        }
                        SystemClock.sleep(200);
                    } while (input.available() <= 0);
                    cancelTimeout();
                    // The extra 100 ms lets more of the reply arrive before a single read of up to
                    // 30 bytes.
                    SystemClock.sleep(100);
                    num = input.read(response);
                }

                // A reply shorter than the 3 frame bytes holds no serial number.
                if (num >= 3) {
                    // tmp is num long but receives num - 3 bytes, so it ends in three zero bytes;
                    // String.trim drops them, since it removes every char up to U+0020 from both
                    // ends. Three frame bytes then "SN: 123" give "123"; with no colon indexOf
                    // returns -1 and all the text is kept, and a reply of exactly 3 bytes gives
                    // "".
                    byte[] tmp = new byte[num];
                    System.arraycopy(response, 3, tmp, 0, num - 3);
                    String serialNum = new String(tmp);
                    serialNumber = serialNum.substring(serialNum.indexOf(":") + 1).trim();
                    if (help) Log.d(LOG_TAG, "Serial No : " + serialNumber);
                    return serialNumber;
                } else {
                    returnCode = FAILURE;
                    return null;
                }
            } catch (IOException e) {
                if (help) Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
                cancelTimeout();
                returnCode = FAILURE;
            }
        } else {
            returnCode = FAILURE;
        }
        return null;
    }

    /**
     * Splits on any character in delimiter. StringTokenizer skips empty tokens, so "a\n\nb" gives
     * only "a" and "b", and an empty line gives an empty array.
     */
    private static String[] tokenize(String line, String delimiter) {
        StringTokenizer st = new StringTokenizer(line, delimiter);
        ArrayList tokens = new ArrayList(line.length());
        while (st.hasMoreTokens())
            tokens.add(st.nextToken());
        return (String[]) tokens.toArray(new String[0]);
    }

    /**
     * Cuts text into pieces of row characters and joins them with '\n', in reverse order when r is
     * set. "abcdefg" with row 3 gives "abc\ndef\ng", or "g\ndef\nabc" reversed. Empty text gives
     * "", and row 0 throws ArithmeticException.
     */
    private static String wrapText(String text, int row, boolean r) {
        String[] lineArray;
        int lines = text.length() / row;
        int extraIndicator = text.length() % row == 0 ? 0 : 1;
        lineArray = new String[lines + extraIndicator];
        for (int i = 0; i < lineArray.length; i++) {
            lineArray[i] = text.substring(i * row, Math.min((i + 1) * row, text.length()));
        }

        String data = "";


        if (!r) {

            for (int i = 0; i < lineArray.length; i++) {
                if (i == (lineArray.length - 1)) {
                    data += lineArray[i];
                } else {
                    data += lineArray[i] + "\n";
                }
            }
        } else {

            for (int i = lineArray.length - 1; i >= 0; i--) {
                if (i == 0) {
                    data += lineArray[i];
                } else {
                    data += lineArray[i] + "\n";
                }
            }
        }
        return data;
    }

    /**
     * Same approach with four bytes. The hex text is parsed as an int, so a value of 0x80000000 or
     * more throws NumberFormatException, which readBmpHeader catches. Little-endian 0x80 0x01 0x00
     * 0x00 gives 0x00000180, which is 384.
     */
    private int readInt32(byte[] dataBuffer, int dataIndex, boolean bigEndian) {
        byte[] tempBuffer = new byte[4];
        if (bigEndian) {
            tempBuffer[0] = dataBuffer[dataIndex];
            tempBuffer[1] = dataBuffer[dataIndex + 1];
            tempBuffer[2] = dataBuffer[dataIndex + 2];
            tempBuffer[3] = dataBuffer[dataIndex + 3];
        } else {
            tempBuffer[3] = dataBuffer[dataIndex];
            tempBuffer[2] = dataBuffer[dataIndex + 1];
            tempBuffer[1] = dataBuffer[dataIndex + 2];
            tempBuffer[0] = dataBuffer[dataIndex + 3];
        }
        return Integer.parseInt(HexString.bufferToHex(tempBuffer), 16);
    }


    /**
     * Sends value blank large-font lines through sendPacketArray and drops its result.
     * sendPacketArray starts at packetIndex, so lines before that index are not sent.
     */
    private void sendPacketByte(short value) {
        if (!disabled) {
            byte[][] packets = buildPaddingRows(value);
            sendPacketArray(packets);
        }
    }

    /**
     * Every slot refers to the same 28-byte packet: 0x8A 0xC3, font byte 0x90 as used for
     * FONT_LARGE_NORMAL, 24 spaces and 0x04. A value of 0 gives an empty array.
     */
    private byte[][] buildPaddingRows(short value) {
        byte[][] lineArray = new byte[value][];
        byte[] spaceArray = wrapPacket(new byte[]{
                (byte) 0x90,
                0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20
        });

        for (int i = 0; i < lineArray.length; i++) {
            lineArray[i] = spaceArray;
        }
        return lineArray;
    }

    /**
     * Returns a new array one byte longer with command first; data itself is not changed.
     */
    private static byte[] prefixByte(byte command, byte[] data) {
        byte[] newData = new byte[data.length + 1];
        newData[0] = command;
        System.arraycopy(data, 0, newData, 1, data.length);
        return newData;
    }

    /**
     * Used by getPrintCommands to give every line the same font byte.
     */
    private static byte[] fillBytes(int size, byte v) {
        byte[] r = new byte[size];
        for (int i = 0; i < r.length; i++)
            r[i] = v;
        return r;
    }

    /**
     * Frames a text payload as 0x8A 0xC3, the payload, then 0x04, three bytes longer than data.
     * Unlike bitmap packets it carries no length or checksum.
     */
    private byte[] wrapPacket(byte[] data) {
        byte[] paddedData = new byte[data.length + 3];
        paddedData[0] = PACKET_HEADER;
        paddedData[1] = PACKET_TYPE;
        System.arraycopy(data, 0, paddedData, 2, data.length);
        paddedData[paddedData.length - 1] = PACKET_TRAILER;
        return paddedData;
    }

    /**
     * Cuts data into pieces of subSize characters, the last one holding the rest: "abcdefghij"
     * with 4 gives "abcd", "efgh" and "ij". For an empty string the array has no slots and writing
     * the last one throws ArrayIndexOutOfBoundsException; iAddData refuses empty data before text
     * gets here.
     */
    private static String[] splitFixed(String data, int subSize) {
        String[] splitData = new String[(int) Math.ceil(data.length() / (double) subSize)];
        for (int i = 0, s = 0, e = subSize; i < splitData.length - 1; i++, s = e, e += subSize) {
            splitData[i] = data.substring(s, e);
        }
        splitData[splitData.length - 1] = data.substring(splitData.length * subSize - subSize);
        return splitData;
    }

    /**
     * Reads the pixels of an already parsed BMP and returns encoded packets, with returnCode 0. On
     * an unsupported size, pixel data that ends early or a read error it closes input, returns null
     * and sets returnCode to BMP_FILE_ERROR or -1. Unlike printBmpImage, it does not check for an
     * even height.
     */
    private byte[][] convertBmpToPackets(File file, InputStream input) {

        if (help) Log.d(LOG_TAG, "convertAndPrintNew...");
        byte[][] responseArray;
        int bytesPerPixel = 4;
        int colors[] = new int[4];
        // The size is checked before the pixel array is allocated, so an unsupported image reads
        // no pixel data.
        if (!hasPrintableBmpSize()) {
            if (help)
                Log.e(LOG_TAG, "File size not supported");
            try {
                input.close();
            } catch (IOException e) {
            }
            returnCode = BMP_FILE_ERROR;
            return null;
        }
        try {
            // Packing matches printBmpImage: one int per 8 dots, high bit first, a dot set when
            // all three colour bytes are below 155.
            int pixels[] = new int[(bmpWidth * bmpHeight) / 8];

            if (is24Bit) {
                bytesPerPixel = 3;
            }

            int bits = 0;
            int mask = 128;
            int pixelIndex = 0;

            for (int k = 0; k < (bmpWidth * bmpHeight); k++) {
                int l = 0;
                while (l < bytesPerPixel) {
                    try {
                        int value = input.read();
                        if (value != -1) {
                            colors[l] = value;
                            l++;
                            continue;
                        }
                    } catch (Exception e) {
                        returnCode = FAILURE;
                        input.close();
                        return null;
                    }
                    input.close();
                    returnCode = BMP_FILE_ERROR;
                    return null;
                }

                if (is24Bit) {
                    if (((colors[0] ^ 0xFF) > 100) && ((colors[1] ^ 0xFF) > 100) && ((colors[2] ^ 0xFF) > 100))
                        bits |= mask;
                } else {
                    if (help)
                        Log.d(LOG_TAG, "Image Info Byte 1\n");
                    if (((colors[0] ^ 0xFF) > 100) && ((colors[1] ^ 0xFF) > 100) && ((colors[2] ^ 0xFF) > 100))
                        bits |= mask;
                }
                mask = mask >> 1;

                if (mask == 0) {
                    pixels[pixelIndex] = bits;
                    pixelIndex++;
                    bits = 0;
                    mask = 128;
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    if (help)
                        Log.d(LOG_TAG, "Image Pack Exception in packet formation\n");
                }
            }
            // Only the last step differs from printBmpImage: packets are collected instead of
            // sent.
            responseArray = buildPacketsFromBitmap(pixels);

        } catch (Exception e) {
            e.printStackTrace();
            returnCode = FAILURE;
            return null;
        }
        // returnCode 0 marks success for callers that only look at the array.
        returnCode = 0;
        return responseArray;
    }

    /**
     * The header must be consumed first, so that the stream is positioned at the pixel bytes when
     * printBmpImage reads them. readBmpHeader leaves it at bmpDataOffset.
     */
    private int printBmpStream(OutputStream output, InputStream inputs) {
        // A header that fails to parse closes the stream here; on the other paths printBmpImage
        // closes it.
        if(!readBmpHeader(null,inputs)) {
            try {
                inputs.close();
            } catch (IOException e) {
            }
            return BMP_FILE_ERROR;
        }
        // Stray bytes are drained after the header is read and before the first packet is written,
        // so the first reply byte read belongs to the image.
        flushJunkData();
        int value = printBmpImage(null, output, inputs);
        if (help)
            Log.d(LOG_TAG, "value reg" + value);
        return value;
    }

    /**
     * Turns one queued text into printer packets. The text is cut into lines of 42 characters when
     * smallFont is set, or 24 otherwise. Each line gets the font code as a prefix byte,
     * and lines are grouped size at a time into packets.
     */
    private byte[][] getPrintCommands(String text, byte fontCode, byte size, boolean smallFont) {
        if (help) Log.e(LOG_TAG, ">>>getPrintCommands : \n" + HexString.bufferToHex(text.getBytes()));
        byte[][] lineArray = null;
        // Example: 100 characters in a large font give four lines of 24 and one of 4.
        String[] aList = splitFixed(text, smallFont?42:24);

        lineArray = new byte[aList.length][];
        if (help) Log.e(LOG_TAG, "No of Lines :" + lineArray.length);
        for (int i = 0; i < lineArray.length; i++) {
            lineArray[i] = aList[i].getBytes();
            if (help) Log.e(LOG_TAG, "<" + i + "> Line data :" + new String(lineArray[i]));
        }

        byte[] fontCodes = fillBytes(lineArray.length, fontCode);
        for (int i = 0; i < lineArray.length; i++) {
            lineArray[i] = prefixByte(fontCodes[i], lineArray[i]);
        }

        int l = lineArray.length;
        // Packet count is the line count divided by size, rounded up: five lines with size 4 give
        // 2 packets, the first with four lines and the last with one.
        int newSize = l % size == 0 ? l / size : (l / size) + 1;
        byte[][] packets = new byte[newSize][];
        int index = 0;
        for (int i = 0; i < packets.length; i++) {
            // Only the last packet shrinks size to the lines left; the loop ends right after, so
            // the change affects nothing else.
            if (i == (packets.length - 1))
                size = (byte) (l - index);
            ByteBuffer buffer = new ByteBuffer();
            for (int j = 0; j < size; j++) {
                buffer.appendBytes(lineArray[index]);
                index++;
            }
            // Each packet is 0x8A 0xC3, then each line as its font byte plus its characters, then
            // 0x04; four full large-font lines make 2 + 4 * 25 + 1 = 103 bytes.
            packets[i] = wrapPacket(buffer.getBuffer());
            if (help) Log.d(LOG_TAG, "Packet : <" + i + "> : " + HexString.bufferToHex(packets[i]));
        }

        // For rotated fonts the packet order is reversed, so the last packet is sent first; the
        // lines inside each packet keep their order.
        if(isRotatedFontCode(fontCode)) {
            byte[][] tempPackets = new byte[packets.length][];
            for (int i = packets.length - 1, j = 0; j < packets.length; i--, j++) {
                tempPackets[i] = packets[j];
            }
            packets = tempPackets;
        }
        return packets;
    }

    /**
     * Splits text at '\n' and keeps empty lines. "a\n" gives "a" and "". Each line becomes a fixed
     * row of 42 bytes when smallFont is set, otherwise 24.
     */
    private static byte[][] textToRows(String text, boolean smallFont) {
        Vector tokens = new Vector();
        int index = 0;
        while (true) {
            int newIndex = text.indexOf('\n', index);
            if (newIndex == -1)
                newIndex = text.length();
            tokens.addElement(text.substring(index, newIndex));
            // Stopping when the search reaches the end keeps a final empty line after a trailing
            // '\n', and makes "" give one empty line.
            if (newIndex == text.length())
                break;
            index = newIndex + 1;
        }
        return vectorToRows(tokens, (smallFont ? (byte)42:(byte)24));
    }

    /**
     * Copies each string's bytes into a fixed row, cutting longer text and filling the rest with
     * 0x20: "hi" in a 24-byte row becomes 'h', 'i' and 22 spaces. getBytes uses the platform
     * charset, so one character may take several bytes of the width.
     */
    private static byte[][] vectorToRows(Vector tokens, byte row) {

        byte[][] rows = new byte[tokens.size()][row];
        byte[] source;
        for (int i = 0; i < rows.length; i++) {
            source = ((String) tokens.elementAt(i)).getBytes();
            int numBytesToCopy = source.length > row ? row : source.length;
            System.arraycopy(source, 0, rows[i], 0, numBytesToCopy);
            for (int j = row - 1; j >= numBytesToCopy; j--) {
                rows[i][j] = 0x20;
            }
        }
        return rows;
    }

    /**
     * Run-length encodes the bitmap rows like {@link #encodeBitmapRows} but collects the packets instead of sending them.
     */
    private byte[][] buildPacketsFromBitmap(int[] pixels) {
        if (help) Log.d(LOG_TAG, "finalPacketFnNew...");

        // Holds up to 2000 packets; one more raises ArrayIndexOutOfBoundsException, which
        // convertBmpToPackets turns into FAILURE.
        byte[][] packets = new byte[2000][];
        int[] header = new int[4];
        int pending = 0;
        header[0] = 0x8A;
        header[1] = 0xC6;
        header[2] = 0x94;
        int[] trailer = new int[2];
        int[] rowBytes = new int[48];
        int[] literal = new int[48];
        int[] previousRow = new int[75];
        int[] currentRow = new int[75];
        int[] outBuffer = new int[200];
        int row = bmpHeight - 1;
        int previousLength = 0;
        int outLength = 0;
        int packetNumber = 1;
        int totalPackets = 0;

        while (row >= 0) {
            for (int col = 0; col < bmpWidth / 8; col++) {
                rowBytes[col] = pixels[row * (bmpWidth / 8) + col];
            }

            // The row state machine, repeat counting and 112-byte flushing below work exactly as
            // in encodeBitmapRows.
            int state = 0;
            int zeroRun = 0;
            int ffRun = 0;
            int pos = 1;
            for (int col = 0; col < bmpWidth / 8; col++) {
                int value = rowBytes[col];
                if (value == 0) {
                    if (state != 0) {
                        if (state == 1) {
                            if (pending != 0 && zeroRun == 2) {
                                zeroRun++;
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                pending = 0;
                                ffRun = 0;
                            } else
                                zeroRun++;
                        } else if (state == 2) {
                            if (pending == 0) {
                                if (ffRun < 3) {
                                    literal[0] = 255;
                                    literal[1] = 255;
                                    pending = ffRun;
                                } else {
                                    currentRow[pos++] = 64;
                                    currentRow[pos++] = ffRun;
                                }
                            } else if (ffRun > 3) {
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                currentRow[pos++] = 64;
                                currentRow[pos++] = ffRun;
                                pending = 0;
                            } else {
                                for (int n = 0; n < ffRun; n++)
                                    literal[pending + n] = 255;
                                pending += ffRun;
                            }
                            zeroRun = 1;
                            ffRun = 0;
                        } else
                            zeroRun = 1;
                    } else {
                        pending = 0;
                        zeroRun = 1;
                        ffRun = 0;
                    }
                    state = 1;
                } else if (value == 255) {
                    if (state != 0) {
                        if (state == 2) {
                            if (pending != 0 && ffRun == 2) {
                                ffRun++;
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                pending = 0;
                                zeroRun = 0;
                            } else
                                ffRun++;
                        } else if (state == 1) {
                            if (pending == 0) {
                                if (zeroRun < 3) {
                                    literal[0] = 0;
                                    literal[1] = 0;
                                    pending = zeroRun;
                                } else {
                                    currentRow[pos++] = 94;
                                    currentRow[pos++] = zeroRun;
                                }
                            } else if (zeroRun > 3) {
                                currentRow[pos++] = 36;
                                currentRow[pos++] = pending;
                                for (int n = 0; n < pending; n++)
                                    currentRow[pos++] = literal[n];
                                currentRow[pos++] = 94;
                                currentRow[pos++] = zeroRun;
                                pending = 0;
                            } else {
                                for (int n = 0; n < zeroRun; n++)
                                    literal[pending + n] = 0;
                                pending += zeroRun;
                            }
                            ffRun = 1;
                            zeroRun = 0;
                        } else
                            ffRun = 1;
                    } else {
                        pending = 0;
                        ffRun = 1;
                        zeroRun = 0;
                    }
                    state = 2;
                } else {
                    if (state == 0) {
                        literal[0] = value;
                        pending = 1;
                    } else if (state == 1) {
                        if (pending == 0) {
                            if (zeroRun < 3) {
                                literal[0] = 0;
                                if (zeroRun == 2) {
                                    literal[1] = 0;
                                    literal[2] = value;
                                    pending = 3;
                                } else {
                                    literal[1] = value;
                                    pending = 2;
                                }
                            } else {
                                currentRow[pos++] = 94;
                                currentRow[pos++] = zeroRun;
                                literal[0] = value;
                                pending = 1;
                            }
                        } else if (zeroRun > 3) {
                            currentRow[pos++] = 36;
                            currentRow[pos++] = pending;
                            for (int n = 0; n < pending; n++)
                                currentRow[pos++] = literal[n];
                            currentRow[pos++] = 94;
                            currentRow[pos++] = zeroRun;
                            literal[0] = value;
                            pending = 1;
                        } else {
                            literal[pending++] = 0;
                            if (zeroRun == 2)
                                literal[pending++] = 0;
                            literal[pending++] = value;
                        }
                    } else if (state == 2) {
                        if (pending == 0) {
                            if (ffRun < 3) {
                                literal[0] = 255;
                                if (ffRun == 2) {
                                    literal[1] = 255;
                                    literal[2] = value;
                                    pending = 3;
                                } else {
                                    literal[1] = value;
                                    pending = 2;
                                }
                            } else {
                                currentRow[pos++] = 64;
                                currentRow[pos++] = ffRun;
                                literal[0] = value;
                                pending = 1;
                            }
                        } else if (ffRun > 3) {
                            currentRow[pos++] = 36;
                            currentRow[pos++] = pending;
                            for (int n = 0; n < pending; n++)
                                currentRow[pos++] = literal[n];
                            currentRow[pos++] = 64;
                            currentRow[pos++] = ffRun;
                            literal[0] = value;
                            pending = 1;
                        } else {
                            literal[pending++] = 255;
                            if (ffRun == 2)
                                literal[pending++] = 255;
                            literal[pending++] = value;
                        }
                    } else {
                        literal[pending++] = value;
                    }
                    zeroRun = 0;
                    ffRun = 0;
                    state = 3;
                }
            }

            if (state == 1) {
                if (pending != 0) {
                    if (zeroRun > 2) {
                        currentRow[pos++] = 36;
                        currentRow[pos++] = pending;
                        for (int n = 0; n < pending; n++)
                            currentRow[pos++] = literal[n];
                        currentRow[pos++] = 94;
                        currentRow[pos++] = zeroRun;
                    } else {
                        currentRow[pos++] = 36;
                        currentRow[pos++] = pending + zeroRun;
                        for (int n = 0; n < pending; n++)
                            currentRow[pos++] = literal[n];
                        currentRow[pos++] = 0;
                        if (zeroRun == 2)
                            currentRow[pos++] = 0;
                    }
                } else if (zeroRun > 2) {
                    currentRow[pos++] = 94;
                    currentRow[pos++] = zeroRun;
                } else {
                    currentRow[pos++] = 36;
                    currentRow[pos++] = zeroRun;
                    currentRow[pos++] = 0;
                    if (zeroRun == 2)
                        currentRow[pos++] = 0;
                }
            } else if (state != 2) {
                currentRow[pos++] = 36;
                currentRow[pos++] = pending;
                for (int n = 0; n < pending; n++)
                    currentRow[pos++] = literal[n];
            } else if (pending != 0) {
                if (ffRun > 2) {
                    currentRow[pos++] = 36;
                    currentRow[pos++] = pending;
                    for (int n = 0; n < pending; n++)
                        currentRow[pos++] = literal[n];
                    currentRow[pos++] = 64;
                    currentRow[pos++] = ffRun;
                } else {
                    currentRow[pos++] = 36;
                    currentRow[pos++] = pending + ffRun;
                    for (int n = 0; n < pending; n++)
                        currentRow[pos++] = literal[n];
                    currentRow[pos++] = 255;
                    if (ffRun == 2)
                        currentRow[pos++] = 255;
                }
            } else if (ffRun > 2) {
                currentRow[pos++] = 64;
                currentRow[pos++] = ffRun;
            } else {
                currentRow[pos++] = 36;
                currentRow[pos++] = ffRun;
                currentRow[pos++] = 255;
                if (ffRun == 2)
                    currentRow[pos++] = 255;
            }

            currentRow[pos++] = 0x25;

            boolean sameAsPrevious = false;
            if (previousLength == pos) {
                sameAsPrevious = true;
                for (int n = 1; n < pos; n++) {
                    if (previousRow[n] != currentRow[n]) {
                        sameAsPrevious = false;
                        break;
                    }
                }
            }
            byte headerBytes[] = null;
            byte dataBytes[] = null;
            byte checksumBytes[] = null;

            if (!sameAsPrevious) {
                if (previousLength != 0) {
                    if ((outLength + previousLength) > 112) {
                        header[3] = outLength;
                        try {
                            headerBytes = new byte[header.length];
                            for (int n = 0; n < header.length; n++) {
                                headerBytes[n] = (byte) header[n];
                            }
                            // Same checksum as encodeBitmapRows, written as one expression.
                            int checkSum = xorChecksum(outBuffer, outLength) ^ 0x0D ^ outLength ^ END_BYTE;
                            dataBytes = new byte[outLength];
                            for (int n = 0; n < outLength; n++) {
                                dataBytes[n] = (byte) outBuffer[n];
                            }
                            trailer[0] = END_BYTE;
                            trailer[1] = checkSum;
                            checksumBytes = new byte[2];
                            for (int n = 0; n < 2; n++) {
                                checksumBytes[n] = (byte) trailer[n];
                            }
                        } catch (Exception e) {
                            // On an exception the packet is kept without its checksum bytes
                            // instead of failing the image.
                            checksumBytes = null;
                        }
                        // outLength is cleared whether or not framing succeeded.
                        outLength = 0;
                    }

                    System.arraycopy(previousRow, 0, outBuffer, outLength, previousLength);
                    outLength = outLength + previousLength;
                }

                for (int n = 0; n < pos; n++) {
                    previousRow[n] = currentRow[n];
                }
                previousRow[0] = 1;

            } else {
                if (previousRow[0] >= 60) {

                    if ((outLength + pos) > 112) {
                        header[3] = outLength;
                        try {
                            headerBytes = new byte[header.length];
                            for (int n = 0; n < header.length; n++) {
                                headerBytes[n] = (byte) header[n];
                            }
                            int checkSum = xorChecksum(outBuffer, outLength) ^ 0x0D ^ outLength ^ END_BYTE;
                            dataBytes = new byte[outLength];
                            for (int n = 0; n < outLength; n++) {
                                dataBytes[n] = (byte) outBuffer[n];
                            }
                            trailer[0] = END_BYTE;
                            trailer[1] = checkSum;
                            checksumBytes = new byte[2];
                            for (int n = 0; n < 2; n++) {
                                checksumBytes[n] = (byte) trailer[n];
                            }
                        } catch (Exception e) {
                            checksumBytes = null;
                        }
                        outLength = 0;
                    }

                    System.arraycopy(previousRow, 0, outBuffer, outLength, pos);
                    outLength = outLength + pos;
                    previousRow[0] = 0;
                }

                previousRow[0] = previousRow[0] + 1;
            }

            int packetSizeTotal = 0;
            int packetOffset = 0;

            if (headerBytes != null && headerBytes.length > 0)
                packetSizeTotal += headerBytes.length;

            if (dataBytes != null && dataBytes.length > 0)
                packetSizeTotal += dataBytes.length;

            if (checksumBytes != null && checksumBytes.length > 0)
                packetSizeTotal += checksumBytes.length;

            byte packet[] = new byte[packetSizeTotal];

            if (headerBytes != null && headerBytes.length > 0) {
                System.arraycopy(headerBytes, 0, packet, packetOffset, headerBytes.length);
                packetOffset += headerBytes.length;
            }
            if (dataBytes != null && dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, packet, packetOffset, dataBytes.length);
                packetOffset += dataBytes.length;
            }
            if (checksumBytes != null && checksumBytes.length > 0) {
                System.arraycopy(checksumBytes, 0, packet, packetOffset, checksumBytes.length);
            }

            if (packet.length > 0) {
                if (help)
                    Log.d(LOG_TAG, "==================================================");
                if (help)
                    Log.d(LOG_TAG, "Packet :" + packetNumber++ + " Length : " + packet.length);
                if (help)
                    Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(packet, 0, packet.length));
                // Packets are collected in send order; a row that caused no flush adds nothing.
                packets[totalPackets] = packet;
                totalPackets++;
            }

            row--;
            previousLength = pos;
            pending = 0;
        }

        // As in encodeBitmapRows, the last held row always goes into a final packet.
        System.arraycopy(previousRow, 0, outBuffer, outLength, previousLength);
        int totalLength = outLength + previousLength;
        header[3] = totalLength;
        byte headerBytes[] = null;
        byte dataBytes[] = null;
        byte checksumBytes[] = null;
        try {
            headerBytes = new byte[header.length];
            for (int n = 0; n < header.length; n++) {
                headerBytes[n] = (byte) header[n];
            }
            int check = xorChecksum(outBuffer, totalLength) ^ 0x0D ^ totalLength ^ END_BYTE;
            dataBytes = new byte[totalLength];
            for (int n = 0; n < totalLength; n++) {
                dataBytes[n] = (byte) outBuffer[n];
            }
            trailer[0] = END_BYTE;
            trailer[1] = check;
            checksumBytes = new byte[2];
            for (int n = 0; n < 2; n++) {
                checksumBytes[n] = (byte) trailer[n];
            }
        } catch (Exception e) {
            checksumBytes = null;
        }

        int packetSize = 0;
        if (headerBytes != null && headerBytes.length > 0)
            packetSize += headerBytes.length;
        if (dataBytes != null && dataBytes.length > 0)
            packetSize += dataBytes.length;
        if (checksumBytes != null && checksumBytes.length > 0)
            packetSize += checksumBytes.length;

        byte lastPacket[] = new byte[packetSize];
        int offset = 0;
        if (headerBytes != null && headerBytes.length > 0) {
            System.arraycopy(headerBytes, 0, lastPacket, 0, headerBytes.length);
            offset += headerBytes.length;
        }
        if (dataBytes != null && dataBytes.length > 0) {
            System.arraycopy(dataBytes, 0, lastPacket, offset, dataBytes.length);
            offset += dataBytes.length;
        }
        if (checksumBytes != null && checksumBytes.length > 0) {
            try {
                System.arraycopy(checksumBytes, 0, lastPacket, offset, checksumBytes.length);
            } catch (Exception e) {
                if (help)
                    Log.d(LOG_TAG, "Error in logo packet...");
                e.printStackTrace();
            }
        }
        if (lastPacket.length > 0) {
            if (help)
                Log.d(LOG_TAG, "==================================================1");
            if (help)
                Log.d(LOG_TAG, "Packet :" + packetNumber + " Length : " + lastPacket.length);
            if (help)
                Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(lastPacket, 0, lastPacket.length));
            packets[totalPackets] = lastPacket;
            totalPackets++;
        }
        if (help)
            Log.d(LOG_TAG, "Total packets : " + totalPackets);

        int newPacketNumber = 0;
        for (int i = 0; i < totalPackets; i++) {
            if (help)
                Log.d(LOG_TAG, "<><><><><><><><><><><><><><><><><><><><><><><><>");
            if (help) {
                Log.d(LOG_TAG, "NewPacket :" + newPacketNumber + " Length : " + packets[i].length);
                newPacketNumber++;
            }
            if (help)
                Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(packets[i], 0, packets[i].length));
        }

        byte fullPackets[][] = null;
        try {
            // Copies the filled slots into an array of exactly totalPackets entries, so callers
            // get no null slots.
            fullPackets = new byte[totalPackets][];
            if (help)
                Log.d(LOG_TAG, "#########################################");
            if (help)
                Log.d(LOG_TAG, "#########################################");
            if (help)
                Log.d(LOG_TAG, "Total packets : " + fullPackets.length);

            for (int i = 0; i < totalPackets; i++) {
                int len = packets[i].length;
                fullPackets[i] = new byte[len];
                if (help)
                    Log.d(LOG_TAG, "Row : " + i + " Curr Len : " + len);
                System.arraycopy(packets[i], 0, fullPackets[i], 0, len);
                if (help)
                    Log.d(LOG_TAG, "Content : " + HexString.bufferToHex(fullPackets[i]));
            }

            if (help)
                Log.d(LOG_TAG, "Total packets : " + fullPackets.length);
            int fullPacketNumber = 1;
            for (int i = 0; i < totalPackets; i++) {
                if (help)
                    Log.d(LOG_TAG, "************************************************");
                if (help) {
                    Log.d(LOG_TAG, "NewPacket :" + fullPacketNumber + " Length : " + fullPackets[i].length);
                    fullPacketNumber++;
                }
                if (help)
                    Log.d(LOG_TAG, "Packet Data :\n" + HexString.bufferToHex(fullPackets[i], 0, fullPackets[i].length));
            }
            return fullPackets;
        } catch (Exception e) {
            e.printStackTrace();
            return fullPackets;
        }
    }

    /**
     * Sends the test print command 0x8A 0xC1 0x04. On a 0x80 reply it blocks another 4.5 seconds
     * before returning SUCCESS; any other reply is mapped at once by statusToCode, and an
     * IOException returns FAILURE directly.
     */
    private int sendTestPrint(OutputStream output, InputStream input) {
        byte[] response = new byte[10];
        byte[] command = new byte[3];
        command[0] = (byte) 0x8A;
        command[1] = (byte) 0xC1;
        command[2] = (byte) 0x04;

        if (input != null && output != null) {

            try {
                timedOut = false;
                output.flush();
                startTimeout();
                SystemClock.sleep(200);
                output.write(command);
                SystemClock.sleep(50);

                synchronized (input) {
                    do {
                        if (timedOut) {
                            returnCode = NO_RESPONSE;
                            cancelTimeout();
                            return NO_RESPONSE;
                        }
                        SystemClock.sleep(200);
                    } while (input.available() <= 0);
                    cancelTimeout();
                    SystemClock.sleep(100);

                    input.read(response);
                }
                if (response[0] == (byte) 0x80) {
                    if (help) Log.e(LOG_TAG, "Just Waiting........");
                    SystemClock.sleep(4500);
                    if (help) Log.e(LOG_TAG, "Waiting OVER");
                    if (help)
                        Log.d(LOG_TAG, "Test print success" + response[0] + "\n" + HexString.bufferToHex(response));
                } else {
                    return statusToCode(response[0]);
                }
            } catch (IOException e) {
                if (help) Log.d(LOG_TAG, "Exception Generated...!");
                e.printStackTrace();
                cancelTimeout();
                return FAILURE;
            }
            if (help) Log.e(LOG_TAG, "Out of API");
            return statusToCode(response[0]);
        } else return FAILURE;
    }

    /**
     * True when all the bits of 0xD0 are set: 0xD0 to 0xD7 pass, since 0xD3 & 0xD0 = 0xD0, while
     * 0x90 to 0x97 fail, since 0x93 & 0xD0 = 0x90.
     */
    private static boolean isRotatedFontCode(byte fontCode) {
        if (help) Log.d(LOG_TAG, "getFontOrientation Font : " + fontCode);
        int j = fontCode & 0xFF;
        if ((j & 0xD0) == 0xD0) {
            if (help) Log.d(LOG_TAG, "getFontOrientation True: " + j);
            return true;
        } else {
            if (help) Log.d(LOG_TAG, "getFontOrientation False : " + j);
            return false;
        }
    }

    /**
     * Parses the 14-byte BMP file header and the first 40 bytes of the info header. Fields are
     * read little-endian. File header: signature at 0, file size at 2, data offset at 10. Info
     * header: width at 4, height at 8, bit count at 14, image size at 20. A field of 0x80000000 or
     * above, such as the negative height of a top-down BMP, does not parse, and the header is refused.
     */
    private boolean readBmpHeader(File file, InputStream inputStream) {
        byte[] headerBuffer = new byte[14];
        byte[] infoBuffer = new byte[40];
        byte[] tempBuffer;
        int readLen;
        try {
            readLen = inputStream.read(headerBuffer, 0, 14);
            // Any positive count lets parsing go on; a short read leaves the rest of headerBuffer
            // at zero.
            if (readLen > 0 || readLen == 14) {
                tempBuffer = new byte[2];
                System.arraycopy(headerBuffer, 0, tempBuffer, 0, 2);

                bmpSignature = readInt16(tempBuffer, 0, false);
                tempBuffer = new byte[4];
                System.arraycopy(headerBuffer, 2, tempBuffer, 0, 4);

                bmpFileSize = readInt32(tempBuffer, 0, false);
                tempBuffer = new byte[4];
                System.arraycopy(headerBuffer, 10, tempBuffer, 0, 4);

                bmpDataOffset = readInt32(tempBuffer, 0, false);
                // Only the little-endian value 0x4D42 is accepted as a signature; anything else
                // returns false with the info header unread.
                if (0x4D42 == bmpSignature) {
                    readLen = inputStream.read(infoBuffer, 0, 40);
                    if (readLen > 0 || readLen == 40) {
                        tempBuffer = new byte[4];
                        System.arraycopy(infoBuffer, 0, tempBuffer, 0, 4);
                        bmpHeaderSize = readInt32(tempBuffer, 0, false);
                        tempBuffer = new byte[4];
                        System.arraycopy(infoBuffer, 4, tempBuffer, 0, 4);

                        bmpWidth = readInt32(tempBuffer, 0, false);
                        tempBuffer = new byte[4];
                        System.arraycopy(infoBuffer, 8, tempBuffer, 0, 4);

                        bmpHeight = readInt32(tempBuffer, 0, false);
                        tempBuffer = new byte[2];
                        System.arraycopy(infoBuffer, 14, tempBuffer, 0, 2);

                        // Bit counts 24 and 32 are the only ones accepted; any other count returns
                        // false before the data offset is applied.
                        is24Bit = false;
                        if (tempBuffer[0] == 24 && tempBuffer[1] == 0)
                            is24Bit = true;
                        else if (tempBuffer[0] == 32 && tempBuffer[1] == 0)
                            is24Bit = false;
                        else return false;

                        bitsPerPixel = readInt16(tempBuffer, 0, false);
                        tempBuffer = new byte[4];
                        System.arraycopy(infoBuffer, 20, tempBuffer, 0, 4);

                        bmpImageSize = readInt32(tempBuffer, 0, false);
                        // the pixels start at the data offset, after a larger info header or a palette
                        if (bmpDataOffset > 54)
                            inputStream.skip(bmpDataOffset - 54);
                        // On success the stream stands at the first pixel byte, and bmpWidth,
                        // bmpHeight and is24Bit are set for the pixel readers.
                        return true;
                    } else return false;
                } else return false;
            } else return false;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the JVM for a garbage collection and always returns null.
     */
    private static byte[][] runGarbageCollect(String str) {
        System.gc();
        return null;
    }

    /**
     * Sends 0x8A 0xC0 0x04 and returns statusToCode of the first reply byte. On timeout it returns
     * NO_RESPONSE but sets returnCode to FAILURE; after a reply it keeps the input lock for a
     * further second.
     */
    private int sendDiagnose(OutputStream output, InputStream input) {
        byte[] response = new byte[10];
        final byte[] command = {(byte) 0x8A, (byte) 0xC0, (byte) 0x04};
        if (input != null && output != null) {
            timedOut = false;
            try {
                output.flush();
                startTimeout();
                SystemClock.sleep(200);
                output.write(command);
                SystemClock.sleep(500);
                synchronized (input) {
                    do {
                        if (timedOut) {
                            returnCode = FAILURE;
                            cancelTimeout();
                            return NO_RESPONSE;
                        }
                    } while (input.available() <= 0);
                    cancelTimeout();
                    input.read(response);
                    SystemClock.sleep(1000);
                }
                if (help) Log.d(LOG_TAG, "Printer diagnose success" + HexString.bufferToHex(response));
            } catch (IOException e) {
                if (help) Log.d(LOG_TAG, "printer diagnose exception");
                e.printStackTrace();
                cancelTimeout();
            }
            return statusToCode(response[0]);

        } else return FAILURE;


    }

    /**
     * Reloads the printer's input and output streams from the setup.
     */
    private void reinitStreams() {
        input = setup.getInputStream();
        output = setup.getOutputStream();
        // Clearing the flag means the public methods reload streams once per time the flag is set
        // again.
        setup.setSecondaryReady(false);
        if (help) Log.d(LOG_TAG, "IO streams Printer re initialized");
    }

    /**
     * Sends 0x8A 0xC2 0x04 and returns statusToCode of the reply byte. Here the write comes before
     * startTimeout and the polling runs without the input lock; the byte is read after a 500 ms
     * pause and followed by a 1.8 s wait.
     */
    private int paperFeed(OutputStream output, InputStream input) {
        byte[] response = new byte[1];
        byte[] command = {(byte) 0x8A, (byte) 0xC2, (byte) 0x04};
        if (input == null || output == null)
            return FAILURE;
        timedOut = false;
        try {
            output.flush();
            output.write(command);
            startTimeout();
            do {
                if (timedOut) {
                    cancelTimeout();
                    return NO_RESPONSE;
                }
                Thread.sleep(100);
            } while (input.available() <= 0);
            cancelTimeout();
            Thread.sleep(500);

            synchronized (input) {
                input.read(response);
            }

            Thread.sleep(1800);
            if (help) Log.d(LOG_TAG, "PaperFeed" + HexString.bufferToHex(response));
        } catch (Exception e) {
            if (help) Log.d(LOG_TAG, "Exception Generated...!");
            e.printStackTrace();
            cancelTimeout();
        }
        return statusToCode(response[0]);
    }

    private Timer junkTimer;
    private TimerTask junkTimerTask;
    private TimerTask createJunkTask() {
        return new JunkWaitTask(this);
    }
    /**
     * Each call makes a new reader thread and a new Timer, and schedules a JunkWaitTask given this
     * printer to run after junkDelay ms.
     */
    private void startJunkTimer() {
        try {
            if(help)
                Log.i(LOG_TAG,"Start Junk Timer.........");
            junkThread = new JunkReaderThread();
            junkThread.start();
            junkTimer = new Timer();
            junkTimerTask = createJunkTask();
            junkTimer.schedule(junkTimerTask, junkDelay);
        }catch(Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Interrupting the reader ends it through the InterruptedException its next sleep raises. Once
     * the fields are null, a further call throws NullPointerException inside the try and sets
     * returnCode to FAILURE.
     */
    private void cancelJunkTimer() {
        try {
            if(help)
                Log.i(LOG_TAG, "Cancel Junk Timer.........");
            junkThread.interrupt();
            junkThread = null;
            junkTimer.cancel();
            junkTimerTask = null;
            junkTimer = null;
            junkThread = null;
            junkDone = true;
        }catch(Exception e) {
            returnCode = FAILURE;
        }
    }

    /**
     * Drains bytes already waiting on input before a command: it clears junkDone, starts the
     * reader thread and timer, polls every 50 ms until junkDone is true, stops them and sleeps 500
     * ms. The loop has no time limit of its own; it ends only when junkDone becomes true.
     */
    private void flushJunkData() {
        try {
            if(help)
                Log.i(LOG_TAG, "FlushJunkData");
            junkDone = false;
            startJunkTimer();
            do {
                if(help)
                    Log.e(LOG_TAG, "Waiting for Junk......!");
                Thread.sleep(50);
            } while(junkDone != true);
            cancelJunkTimer();
            cancelJunkTimer();
            if(help)
                Log.i(LOG_TAG, "Just a sleep......!");
            Thread.sleep(500);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private TimerTask timeoutTask;
    /**
     * Static, so all instances share one timer; startTimeout on one printer replaces the timer
     * that another printer's cancelTimeout would stop.
     */
    private static Timer timeoutTimer;

    private TimerTask createTimeoutTask() {
        return new TimeoutTask(this);
    }

    /**
     * Creates a new Timer and schedules a TimeoutTask given this printer, after timeoutMillis.
     * Each call replaces the static timer, so every start needs a matching cancelTimeout; a
     * replaced timer that was never cancelled still runs its task.
     */
    private void startTimeout() {
        try {
            timeoutTimer = new Timer();
            timeoutTask = createTimeoutTask();
            if (help)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
            timeoutTimer.schedule(timeoutTask, timeoutMillis);
        }catch(Exception e)
        {
            returnCode = FAILURE;
        }
    }

    /**
     * Timer.cancel discards the scheduled task if it has not run yet. With no current timer, the
     * NullPointerException is caught and returnCode becomes FAILURE.
     */
    final void cancelTimeout() {
        try {
            timeoutTimer.cancel();
            timeoutTask = null;
            timeoutTimer = null;
            if (help)
                Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
        }catch(Exception e)
        {
            returnCode = FAILURE;
        }
    }

    /**
     * volatile because the caller's thread and JunkReaderThread both read and write it.
     */
    volatile boolean junkDone = false;
    JunkReaderThread junkThread;

    /**
     * Drains and discards input while flushJunkData waits. It polls available() every 50 ms under
     * the input lock, reads whatever is there, and stops when junkDone is true or when an
     * interrupt makes a sleep throw, which also sets junkDone.
     */
    class JunkReaderThread extends Thread {
        private JunkReaderThread() {
        }

        @Override
        public void run() {
            try {
                if (help)
                    Log.e(LOG_TAG, "Checking the JUNK availability.......!");

                while (true) {
                    int available = 0;
                    do {
                        if (help)
                            Log.i(LOG_TAG, "Check availability : " + available);
                        // The input lock is shared with the senders' wait loops, so draining and
                        // reply reading never run at the same time.
                        synchronized (input) {
                            available = input.available();
                        }
                        if (help)
                            Log.i(LOG_TAG, "Current JUNK availabile : " + available);
                        Thread.sleep(50);
                    } while (available == 0 && !junkDone);
                    Thread.sleep(25);
                    if (help)
                        Log.i(LOG_TAG, "toWaitForJunkAvailability: " + junkDone);
                    if (junkDone) {
                        if (help)
                            Log.i(LOG_TAG, "Just another try to kill the thread..!");
                        break;
                    }
                    if (available > 0 && !junkDone) {
                        byte[] junk = new byte[available];
                        int read;
                        synchronized (input) {
                            read = input.read(junk);
                        }
                        if (help)
                            Log.i(LOG_TAG, "Something Junk is Available.......: " + available + ", and read: " + read);
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                if (help)
                    Log.e(LOG_TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                junkDone = true;
                e.printStackTrace();
            }
            // Thread.run does nothing for a thread created without a Runnable, so this only
            // returns.
            super.run();
        }
    }

    /**
     * Turns each queued item into packets of four lines and sends them in order; the first nonzero
     * code stops the loop and is returned. An empty queue gives NO_DATA, and items stay queued
     * after printing.
     */
    private int printQueuedItems()
    {
        int loopIndex;
        int size = printQueue.size();

        if (printQueue.isEmpty()) {
            if (help)
                Log.e(LOG_TAG, " NO DATA IN VECTOR");
            return NO_DATA;
        } else {
            if (help)
                Log.e(LOG_TAG, " loop to print Total size : " + size);

            for (loopIndex = 0; loopIndex < size; loopIndex++) {
                int code;
                try {
                    if (help)
                        Log.d(LOG_TAG, "Going to getPrintCommands");
                    if (help)
                        Log.e(LOG_TAG, "Packet Index Value: " + (loopIndex));
                    PrintItem item = (PrintItem) printQueue.elementAt(loopIndex);

                    commands = getPrintCommands(item.text, item.fontCode, (byte) 4, item.smallFont);
                    // packetIndex is reset per item, so sendPacketArray starts at the item's first
                    // packet.
                    packetIndex = 0;
                    code = sendPacketArray(commands);
                    if (help)
                        Log.d(LOG_TAG, "Packet loop to print : " + code);
                } catch (Exception e) {
                    if (help)
                        Log.d(LOG_TAG, "Exception is in loopToPrint " + e);
                    if (help)
                        e.printStackTrace();
                    return FAILURE;
                }
                if (code != 0) {
                    return code;
                }
            }
        }
        // Reached only when every item succeeded.
        printIndex = loopIndex;
        return 0;
    }

    /**
     * Thin wrapper returning the result of printQueuedItems.
     */
    private int handlePrinting() {

        if (help)
            Log.d(LOG_TAG, "Inside handle Printing");
        int status = printQueuedItems();

        if (help)
            Log.d(LOG_TAG, "loop inside" + status);

        return status;
    }

    /**
     * Returns 0 when the device may be used, otherwise NOT_ACTIVATED, NOT_SUPPORTED or
     * INVALID_DEVICE_ID; isLibraryLocked returning false means NOT_ACTIVATED. Only the three
     * listed activation types pass, and for them resetDevice runs with the current streams on
     * every check. The device-list license also needs a verified device or a verifyDevice result
     * of 0, and synchronized makes concurrent checks on one instance run one at a time.
     */
    private synchronized int checkDeviceStatus()
    {
        if (!setup.isLibraryLocked()) {
            return NOT_ACTIVATED;
        } else {
            Setup.ActivationType type = setup.getActivationType();
            if (type == Setup.ActivationType.PRIDE_GEN || type == Setup.ActivationType.LEGEND_GEN || type ==Setup.ActivationType.BOTH_GEN_ESC) {
                setup.resetDevice(output, input);
                if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
                    if (setup.isDeviceVerified()) {
                        return 0;
                    } else {
                        if (setup.verifyDevice(null, output,input) == 0) {
                            return 0;
                        }else
                            return INVALID_DEVICE_ID;
                    }
                } else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
                    return 0;
                } else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
                    return 0;
                } else return NOT_ACTIVATED;
            } else {
                return NOT_SUPPORTED;
            }
        }
    }

    /**
     * Blocks 3 seconds after a printer error, before statusToCode returns. SystemClock.sleep
     * ignores interrupts, so the full time always passes.
     */
    private void waitAfterError() {
        if (help)
            Log.d(LOG_TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");

        try {
           SystemClock.sleep(3000);
        } catch (Exception e) {

            return;
        }
        if (help)
            Log.d(LOG_TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
    }

    /**
     * Reads a BMP file into printer packets without printing them, for later use with
     * iBmpPrint(byte[][]). It returns null with returnCode set when the device check fails, the
     * file cannot be opened, or the header or pixels are refused. Unlike the print methods it
     * skips the isFullLicense check and does not drain junk, since nothing is sent.
     */
    public byte[][] bGenerateBmpPackets(File file) {
        if (help)
            Log.e(LOG_TAG, "bGenerateBmpPackets");
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) {
            returnCode = ret;
            return null;
        }
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            returnCode = BMP_FILE_ERROR;
            return null;
        }
        if (!readBmpHeader(null, inputStream)) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            returnCode = BMP_FILE_ERROR;
            return null;
        }
        try {
            byte[][] packets = convertBmpToPackets(null, inputStream);
            // With help set, a null result fails on packets.length and the catch below leads to
            // FAILURE; with help off, null is returned with the code convertBmpToPackets set.
            if (help)
                Log.d(LOG_TAG, "bGetBmpSavedPackets....1:\n" + packets.length);
            return packets;
        } catch (NullPointerException e) {
        }
        returnCode = FAILURE;
        return null;
    }

    /**
     * Queues text for iStartPrinting without sending anything. Checks run in order: license,
     * stream reload, empty data, device status, then fontStyle 1 to 16, where a value out of range
     * gives FAILURE rather than PARAM_ERROR.
     */
    public int iAddData(byte fontStyle, String data) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        if (data == null || data.length() == 0)
            return PARAM_ERROR;
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (help) Log.d(LOG_TAG, "printer mode add text");
        if (fontStyle < 1 || fontStyle > 16)
            return FAILURE;

        // Each style picks a font byte and a line width: small fonts use 42 characters per line,
        // large ones 24. Codes 0x90 to 0x97 are upright and 0xD0 to 0xD7 rotated, which
        // isRotatedFontCode tells apart; currentFont and smallFont are static, so calls on
        // different instances share them.
        switch (fontStyle) {
            case FONT_LARGE_NORMAL:
                smallFont = false;
                currentFont = (byte) 0x90;
                break;
            case FONT_LARGE_BOLD:
                smallFont = false;
                currentFont = (byte) 0x91;
                break;
            case FONT_SMALL_NORMAL:
                smallFont = true;
                currentFont = (byte) 0x92;
                break;
            case FONT_SMALL_BOLD:
                smallFont = true;
                currentFont = (byte) 0x93;
                break;
            case FONT_UL_LARGE_NORMAL:
                smallFont = false;
                currentFont = (byte) 0x94;
                break;
            case FONT_UL_LARGE_BOLD:
                smallFont = false;
                currentFont = (byte) 0x95;
                break;
            case FONT_UL_SMALL_NORMAL:
                smallFont = true;
                currentFont = (byte) 0x96;
                break;
            case FONT_UL_SMALL_BOLD:
                smallFont = true;
                currentFont = (byte) 0x97;
                break;
            case FONT_180_LARGE_NORMAL:
                smallFont = false;
                currentFont = (byte) 0xD0;
                break;
            case FONT_180_LARGE_BOLD:
                smallFont = false;
                currentFont = (byte) 0xD1;
                break;
            case FONT_180_SMALL_NORMAL:
                smallFont = true;
                currentFont = (byte) 0xD2;
                break;
            case FONT_180_SMALL_BOLD:
                smallFont = true;
                currentFont = (byte) 0xD3;
                break;
            case FONT_180_UL_LARGE_NORMAL:
                smallFont = false;
                currentFont = (byte) 0xD4;
                break;
            case FONT_180_UL_LARGE_BOLD:
                smallFont = false;
                currentFont = (byte) 0xD5;
                break;
            case FONT_180_UL_SMALL_NORMAL:
                smallFont = true;
                currentFont = (byte) 0xD6;
                break;
            case FONT_180_UL_SMALL_BOLD:
                smallFont = true;
                currentFont = (byte) 0xD7;
                break;
        }

        // a line break becomes one full line of spaces (42 for small fonts, 24 for large)
        String text = data.replace("\n",
                smallFont ? "                                          " : "                        ");
        if (text.contains("\n")) {
            String[] lines = tokenize(text, "\n");
            if (help) Log.e(LOG_TAG, "Newlines found : " + lines.length);
            for (int i = 0; i < lines.length; i++) {
                PrintItem item = new PrintItem();
                item.fontCode = currentFont;
                if (lines[i].length() == 0)
                    lines[i] = " ";
                if (help) Log.e(LOG_TAG, "Adding Data : " + lines[i]);
                item.text = lines[i];
                item.smallFont = smallFont;
                printQueue.addElement(item);
            }
            return 0;
        }
        // For a large font, "a\nb" becomes "a", 24 spaces and "b", 26 characters, which
        // getPrintCommands cuts into "a" with 23 spaces, then a space and "b".
        PrintItem item = new PrintItem();
        item.fontCode = currentFont;
        item.text = text;
        // getPrintCommands uses smallFont to choose 42 characters per line instead of 24.
        item.smallFont = smallFont;
        // Each item keeps the font chosen when it was queued, so mixed styles print in queue
        // order.
        printQueue.addElement(item);
        if (help) Log.d(LOG_TAG, ">> Add text :\n" + item.text);
        return 0;
    }

    /**
     * Prints a barcode at once instead of queuing it. After the license, stream reload and device
     * checks it hands over to printBarcode, which validates type and data.
     */
    public int iBarcodePrint(byte type, String data) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            return printBarcode(output, input, type, data);
        } else return FAILURE;
    }

    /**
     * Prints a raw resource as a BMP; any exception from openRawResource, such as an unknown id,
     * gives BMP_FILE_ERROR.
     */
    public int iBmpPrint(Context context, int resourceId) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            InputStream inputStream;
            try {
                if (help) Log.d(LOG_TAG, "Extracting the resourse");
                inputStream = context.getResources().openRawResource(resourceId);
                if (help) Log.d(LOG_TAG, "Resourse extracted");
            } catch (Exception e) {
                if (help) Log.d(LOG_TAG, "Resource not found");
                return BMP_FILE_ERROR;
            }
            return printBmpStream(output, inputStream);
        } else return FAILURE;
    }

    /**
     * A file FileInputStream cannot open gives BMP_FILE_ERROR before anything is sent.
     */
    public int iBmpPrint(File file) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
                return BMP_FILE_ERROR;
            }
            return printBmpStream(output, inputStream);
        } else return FAILURE;
    }

    /**
     * The caller's stream is read from its current position and is closed by this call when the
     * header is refused or the pixels have been read.
     */
    public int iBmpPrint(InputStream inputStream) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            return printBmpStream(output, inputStream);
        } else return FAILURE;
    }

    /**
     * Prints packets from bGenerateBmpPackets. Null streams or packets give PARAM_ERROR before the
     * device check, while the other print methods return FAILURE for missing streams.
     */
    public int iBmpPrint(byte[][] packets) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        if (input != null && output != null && packets != null) {
            int ret = checkDeviceStatus();
            if (ret != 0) return ret;
            return printGraphicsPackets(output, input, packets);
        } else return PARAM_ERROR;
    }

    /**
     * Skips the isFullLicense check that the print methods make, but still needs checkDeviceStatus
     * to pass.
     */
    public int iDiagnose() {
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            return sendDiagnose(output, input);
        } else return FAILURE;
    }

    /**
     * Empties the shared queue, so the next iStartPrinting prints only text added after this;
     * nothing is sent to the printer.
     */
    public int iFlushBuf() {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        pendingPrint = true;
        printQueue.removeAllElements();
        if (help) Log.d(LOG_TAG, "REMOVE ALL ELEMENTS CLEAR ");
        return 0;
    }

    /**
     * Reports the code last stored in returnCode, set mainly by methods that return null or
     * arrays, such as sGetSerialNumber and bGenerateBmpPackets, and by timeouts; int-returning
     * methods do not always update it, so it can be left from an earlier call.
     */
    public int iGetReturnCode() {
        return returnCode;
    }

    /**
     * After the license, stream reload and device checks, hands over to paperFeed, whose reply
     * byte decides the result.
     */
    public int iPaperFeed() {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            return paperFeed(output, input);
        } else return FAILURE;
    }

    /**
     * Streams are tested first, then printTimes below 1 gives PARAM_ERROR, and only then does the
     * device check run.
     */
    public int iStartPrinting(int printTimes) {
        if (!setup.isFullLicense()) {
            return DEMO_VERSION;
        }
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        if (input != null && output != null) {
            if (printTimes < 1)
                return PARAM_ERROR;
            int ret = checkDeviceStatus();
            if (ret != 0) return ret;
            return printCopies(output, input, printTimes);
        } else return FAILURE;
    }

    /**
     * Skips the isFullLicense check; after the device check it hands over to sendTestPrint.
     */
    public int iTestPrint() {
        if (help) Log.e(LOG_TAG, "In the API");
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) return ret;
        if (input != null && output != null) {
            return sendTestPrint(output, input);
        } else return FAILURE;
    }

    /**
     * Returns null with returnCode holding the device-check result or FAILURE; otherwise
     * readSerialNumber's result and codes apply.
     */
    public String sGetSerialNumber() {
        if (help) Log.e(LOG_TAG, "In the API");
        if (setup.isExtraReady() && setup.isSecondaryReady()) {
            reinitStreams();
        }
        int ret = checkDeviceStatus();
        if (ret != 0) {
            returnCode = ret;
            return null;
        }
        if (input != null && output != null) {
            return readSerialNumber(output, input);
        }
        returnCode = FAILURE;
        return null;
    }

    /**
     * Static: the font of the most recent iAddData call on any instance.
     */
    private static byte currentFont ;
    private static boolean smallFont;
    /**
     * Result codes of the public int methods; statusToCode yields SUCCESS and the codes from -1 to
     * -7.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;
    public static final int PAPER_OUT = -2;
    public static final int PLATEN_OPEN = -3;
    public static final int HIGH_HEADTEMP = -4;
    public static final int LOW_HEADTEMP = -5;
    public static final int IMPROPER_VOLTAGE = -7;
    /**
     * NO_DATA comes from iStartPrinting when the queue is empty.
     */
    public static final int NO_DATA = -8;

    public static final int NOT_ACTIVATED = -50;
    public static final int NOT_SUPPORTED = -52;
    public static final int INVALID_DEVICE_ID = -53;

    /**
     * Replaced by reinitStreams and by printCopies; sendPacket and sendPacketArray use these
     * fields rather than parameters.
     */
    private InputStream input;
    private OutputStream output;
    Setup setup;
    byte statusByte = 0;
    /**
     * Read through iGetReturnCode; only some paths write it.
     */
    int returnCode = SUCCESS;

    /**
     * Static queue of PrintItem, filled by iAddData and emptied by iFlushBuf or by constructing
     * another instance.
     */
    private static Vector printQueue;
    /**
     * Next packet sendPacketArray sends; reset to 0 by printQueuedItems for each item and by
     * printGraphicsPackets.
     */
    private int packetIndex = 0;
    private int printIndex = 1;
    private boolean pendingPrint = false;
    byte[] lastData;
    byte[] spareData;
    private byte[][] commands;
    /**
     * Delay in ms before the junk timer task runs.
     */
    private long junkDelay = 200;
    /**
     * Timeout in ms for each reply wait, counted from startTimeout.
     */
    private long timeoutMillis = 8000;

    /**
     * One queued text with the font byte and line-width flag in force when it was added.
     */
    private class PrintItem {
        public byte fontCode;
        public String text;
        public boolean smallFont;
    }


    /**
     * Filled by readBmpHeader; outside it, only bmpWidth, bmpHeight and is24Bit are read, by the
     * pixel and encoding code.
     */
    private int bmpSignature;
    private int bmpFileSize;
    private int bmpDataOffset;
    private int bmpHeaderSize;
    private int bmpWidth;
    private int bmpHeight;
    private boolean is24Bit = false;
    private int bitsPerPixel;
    private int bmpImageSize;

}
