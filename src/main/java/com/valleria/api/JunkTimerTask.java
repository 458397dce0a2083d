package com.valleria.api;

import java.util.TimerTask;

/**
 * Ends an ESC printer's drain of stale input.
 */
class JunkTimerTask extends TimerTask {
    private final Printer_ESC printer;

    JunkTimerTask(Printer_ESC printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        // Runs on the Timer's own thread, not the thread that drains.
        printer.junkFlushed = true;
    }
}
