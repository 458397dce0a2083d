package com.valleria.api;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses one of Setup's dialogs when its button is pressed.
 */
class DialogButtonListener implements View.OnClickListener {
    private final Dialog dialog;

    DialogButtonListener(Setup setup, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Any click on the view closes the dialog; the view itself is not examined.
        dialog.dismiss();
    }
}
