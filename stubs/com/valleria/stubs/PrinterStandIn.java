package com.valleria.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * A stand-in for the Bluetooth thermal printer: the device end of the two streams that an app takes
 * from its Bluetooth socket. The library writes its commands to {@link #getOutputStream()} and reads
 * the printer's answers from {@link #getInputStream()}.
 * <p>
 * Each non-empty write is one command, answered with the printer's status byte: 0x80 when ready, or
 * the status set with {@link #setStatus(int)}. The GEN serial-number request 8A CD 99 04 is answered
 * with three frame bytes, a label ending in ':' and the serial number. An empty write gets no answer,
 * and a printer that is switched off answers nothing.
 */
public class PrinterStandIn {
    private static final int READY = 0x80;
    public static final int PAPER_OUT = 0x41;
    public static final int PLATEN_OPEN = 0x42;
    public static final int HEAD_TOO_HOT = 0x48;

    private static final byte[] SERIAL_NUMBER_REQUEST = {(byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04};

    private final String serialNumber;
    private final ArrayDeque<Byte> answers = new ArrayDeque<>();
    private volatile int status = READY;
    private volatile boolean switchedOn = true;

    private final OutputStream commands = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            byte[] command = new byte[len];
            System.arraycopy(b, off, command, 0, len);
            answer(command);
        }
    };

    private final InputStream replies = new InputStream() {
        @Override
        public int available() {
            synchronized (answers) {
                return answers.size();
            }
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
        }

        /**
         * Blocks, as a socket does, until the printer has answered something.
         */
        @Override
        public int read(byte[] b, int off, int len) {
            synchronized (answers) {
                // A zero len still blocks here until an answer is queued, where InputStream
                // returns 0 at once.
                while (answers.isEmpty()) {
                    try {
                        answers.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // Interrupted, this returns 0, which InputStream allows only when len is
                        // 0.
                        return 0;
                    }
                }
                int count = 0;
                while (count < len && !answers.isEmpty()) {
                    b[off + count++] = answers.poll();
                }
                return count;
            }
        }
    };

    public PrinterStandIn(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public OutputStream getOutputStream() {
        return commands;
    }

    public InputStream getInputStream() {
        return replies;
    }

    /**
     * The status byte that the printer answers from now on: READY, or a fault such as PAPER_OUT,
     * PLATEN_OPEN, HEAD_TOO_HOT, head too cold 0x44 or wrong voltage 0x50.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void switchOff() {
        switchedOn = false;
    }

    private void answer(byte[] command) {
        if (!switchedOn || command.length == 0) {
            return;
        }
        if (Arrays.equals(command, SERIAL_NUMBER_REQUEST)) {
            reply(new byte[]{(byte) 0x8A, (byte) 0xCD, (byte) 0x99});
            reply(("S/N:" + serialNumber).getBytes());
        } else {
            reply(new byte[]{(byte) status});
        }
    }

    private void reply(byte[] bytes) {
        synchronized (answers) {
            for (byte b : bytes) {
                answers.add(b);
            }
            answers.notifyAll();
        }
    }
}
