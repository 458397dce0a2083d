package com.valleria.api;

import java.util.TimerTask;

/**
 * Ends a GEN printer's drain of stale input.
 */
class JunkWaitTask extends TimerTask {
    private final Printer_GEN printer;

    JunkWaitTask(Printer_GEN printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        // Runs on the Timer's own thread; it only sets the flag.
        printer.junkDone = true;
    }
}
