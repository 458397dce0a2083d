package com.valleria.api;

import java.util.TimerTask;

/**
 * Ends a GEN printer's wait for a response.
 */
class TimeoutTask extends TimerTask {
    TimeoutTask(Printer_GEN printer) {
    }

    @Override
    public void run() {
        // The flag is static, so one timeout reaches every Printer_GEN.
        Printer_GEN.timedOut = true;
    }
}
