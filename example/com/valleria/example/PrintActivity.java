package com.valleria.example;

import android.app.Activity;
import android.os.Bundle;

import com.valleria.api.Setup;

/**
 * An app's activity that activates the printer library, as the library asks, from onCreate.
 */
public class PrintActivity extends Activity {
    /**
     * The raw resource that would hold the licence file. None ships here, so activation ends in
     * demo mode, as it does with any licence while Setup's key is hidden.
     */
    static final int LICENCE_RESOURCE = 0;

    public Setup setup;
    public boolean activated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep this a direct call from onCreate; another frame in between fails the library's
        // caller check.
        onCreateLibrary();
    }

    /**
     * blActivateLibrary checks that its caller's caller is onCreate on the JVM, and its caller on
     * Android's runtime; a helper whose name holds onCreate, called from onCreate, passes both.
     */
    private void onCreateLibrary() {
        try {
            setup = new Setup();
        } catch (Exception e) {
            // onCreate declares no checked exceptions, so a failure building Setup is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        activated = setup.blActivateLibrary(this, LICENCE_RESOURCE);
    }
}
