package com.valleria.api;

import java.util.TimerTask;

/**
 * Ends Setup's wait for a command's response.
 */
class ResponseTimeoutTask extends TimerTask {
    ResponseTimeoutTask(Setup setup) {
    }

    @Override
    public void run() {
        // The flag is static, so a timeout reaches every Setup.
        Setup.commandTimedOut = true;
    }
}
