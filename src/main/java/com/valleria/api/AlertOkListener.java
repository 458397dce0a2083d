package com.valleria.api;

import android.content.DialogInterface;

/**
 * Dismisses Setup's alert when its button is pressed.
 */
class AlertOkListener implements DialogInterface.OnClickListener {
    AlertOkListener(Setup setup) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button closes the alert; which one was pressed is not examined.
        dialog.dismiss();
    }
}
