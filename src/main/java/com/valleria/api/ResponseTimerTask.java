package com.valleria.api;

import java.util.TimerTask;

/**
 * Ends an ESC printer's wait for a response.
 */
class ResponseTimerTask extends TimerTask {
    ResponseTimerTask(Printer_ESC printer) {
    }

    @Override
    public void run() {
        // Sets a static flag, shared by all Printer_ESC instances.
        Printer_ESC.timedOut = true;
    }
}
