/*
 * Sleeps on its own thread and then dismisses the dialog it was given.
 */
package com.valleria.api;

import android.app.Dialog;

/**
 * Dismisses one of Setup's dialogs after a few seconds.
 */
class DialogAutoCloseThread extends Thread {
    private static final long SHOW_MILLIS = 5000L;
    private final Dialog dialog;

    DialogAutoCloseThread(Setup setup, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(SHOW_MILLIS);
        } catch (InterruptedException e) {
            // An interrupt ends the thread early and leaves the dialog showing.
            return;
        }
        dialog.dismiss();
    }
}
