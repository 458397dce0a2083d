/*
 * Activates a device library from an encrypted license, then talks to the connected device over a
 * pair of streams. blActivateLibrary reads the license from a raw resource or, if present, from an
 * external-storage file. decryptLicense turns it into lines, and those lines fill licenseMode,
 * activationType, deviceVerified, libraryLocked, fullLicense and deviceList. Activation must run
 * first, because verifyDevice and resetDevice branch on activationType and deviceVerified and
 * match against deviceList. sendCommand guards each exchange with a Timer whose task is built from
 * this instance, and it polls the static commandTimedOut flag. The dialog helpers show license
 * status with a logo loaded from the class resource named support.
 */
package com.valleria.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup {
    static final int VALUE_ONE = 0x01;
    static final int VALUE_NEG_25 = -25;
    static final int VALUE_ZERO = 0x00;
    static final int VALUE_NEG_ONE = -1;
    static final int VALUE_NEG_52 = -52;
    static final String sdkPrefix = "Prowess SDK ";
    static final String logTag = sdkPrefix + "Setup";
    private static final String demoNotice = "The Library being used by this Application is a demo version only.\n"
            + "Rights reserved by Acme Devices Inc.";
    private static final String appTitle = "Prowess Pride SDK";
    private static final String partialActivationMessage = "This License is a Demo Version of Prowess SDK\n"
            + "Partially Activated";
    private static final String fullVersionMessage = "This is a Full Version of Prowess SDK";
    private static final String illegalVersionMessage = "This is an Illegal Version of Prowess SDK and is Inactivated";
    private static final String sdkVersion = "1.02";
    /**
     * Gates most of the debug logging and stack-trace printing in this class; volatile so a change
     * made on another thread is seen by threads already running.
     */
    static volatile boolean help = false;
    /**
     * Length of the IV read from the head of the license stream; 16 bytes matches the AES block
     * size that the IvParameterSpec for CFB8 needs.
     */
    private static final int BLOCK_SIZE = 16;
    private static final byte[] emptyBytesA = {};
    private static final byte[] emptyBytesB = {};
    /**
     * Static, so every instance shares one flag; sendCommand clears it before each exchange and
     * leaves its wait loop once it reads true.
     */
    static volatile boolean commandTimedOut = false;
    /**
     * Static, so one Timer slot is shared by all instances; each startTimer overwrites it and each
     * cancelTimer nulls it.
     */
    private static Timer timer;
    private static String unusedKeyText = "";
    private static String licenseKey = "";
    /**
     * Per-instance task scheduled on the shared timer; a new one is made for each command because
     * a TimerTask cannot be scheduled twice.
     */
    private TimerTask timerTask;
    Context context;
    int retryCount;
    private boolean libraryLocked = false;
    private boolean fullLicense = false;
    byte[] buffer = new byte[10];
    /**
     * Becomes PRINTER_MAG_MODE after a reset or a successful activation; stays INVALID_MODE until
     * then.
     */
    OperatingMode operatingMode = OperatingMode.INVALID_MODE;
    /**
     * Once true, resetDevice skips the reset command entirely until setDeviceReset(false) is
     * called.
     */
    private volatile boolean deviceReset = false;
    /**
     * Delay in milliseconds before the response-timeout task fires; 2000 gives each sendCommand
     * two seconds for the first reply byte.
     */
    private long timeoutMillis = 2000L;
    /**
     * When true, verifyDevice returns 0 at once without any stream I/O; activation sets it true in
     * every mode except Device_List.
     */
    private volatile boolean deviceVerified = false;
    private InputStream responseStream = null;
    /**
     * Starts as DEMO_MODE and keeps that value when the license asks for Validity, because that
     * branch never calls setLicenseMode.
     */
    LicenseMode licenseMode = LicenseMode.DEMO_MODE;
    /**
     * INVALID until a license line matches a token; it picks the serial-parsing path in
     * verifyDevice and whether resetDevice sends anything.
     */
    ActivationType activationType = ActivationType.INVALID;
    private String libraryName = "";
    /**
     * Set true only at the end of a successful activation, after which blActivateLibrary returns
     * true at once without rereading the license.
     */
    private volatile boolean activated = false;
    String[] deviceList = new String[0];
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * setExtraReady(true) also raises secondaryReady, but clearing extraReady leaves
     * secondaryReady as it was.
     */
    boolean extraReady = false;
    boolean secondaryReady = false;


    /**
     * Chosen from license field 5 during activation; DEVICE_LIST is the only mode that leaves the
     * device unverified until verifyDevice finds a match.
     */
    enum LicenseMode {

        DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY,
    }

    ;

    /**
     * This indicates the Type of Device and type of devices ESC or GEN in each Case Under this particular status
     * <ol>
     * <li><b>PRIDE_GEN</b> indicates the SDK is activated with Prowess Pride Device and it is having GEN Type
     * <li><b>PRIDE_ESC</b> indicates the SDK is activated with Prowess Pride Device and it is having ESC Type
     * <li><b>LEGEND_GEN</b> indicates the SDK is activated with Prowess Legend Device and it is having GEN Type
     * <li><b>LEGEND_ESC</b> indicates the SDK is activated with Prowess Legend Device and it is having ESC Type
     * <li><b>BOTH_GEN_ESC</b> indicates the SDK is activated with Prowess Pride and Legend Device and it is having
     * GEN and ESC Type Devices enabled
     * </ol>
     */
    enum ActivationType {
        PRIDE_GEN,
        PRIDE_ESC,
        LEGEND_GEN,
        LEGEND_ESC,
        BOTH_GEN_ESC,
        INVALID
    }

    ;

    /**
     * Only INVALID_MODE and PRINTER_MAG_MODE are assigned in this class; the other values are kept
     * for callers to set.
     */
    enum OperatingMode {
        INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_MODE,
    }

    ;

    /**
     * Clears the reset and activation flags so a new instance starts unactivated and will send its
     * reset command on first use.
     */
    public Setup() throws Exception {
        deviceReset = false;
        activated = false;
        if (activated) {
            throw new Exception();
        }
    }

    /**
     * Builds a non-cancelable alert, so the back key does not dismiss it; the positive button,
     * wired to AlertOkListener with this instance, is its only close path. The icon is decoded
     * from a hex string through HexString.
     */
    private void showAlertDialog(Context context, String title, String contents) {

        String b64Image = "";
        byte[] bytearray = HexString.hexToBuffer(b64Image);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setIcon(image)

                .setMessage(contents).setCancelable(false).setPositiveButton("", new AlertOkListener(this));

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Synchronized on this, so commands from one instance never overlap. The method flushes, waits
     * 50 ms, arms the timeout, writes, then spins until data is available or the timeout flag
     * rises. It returns the trimmed reply when readResponse is true and null otherwise, or null on
     * timeout or on an IOException.
     */
    private synchronized byte[] sendCommand(byte[] cmd, OutputStream wr, InputStream re, boolean readResponse) {
        // A reply is read into at most 30 bytes; anything longer stays in the stream for the next
        // reader.
        byte[] response = new byte[30];
        int rcvCount = 0;
        try {
            if (help) {
                Log.d(logTag, "Command is " + HexString.bufferToHex(cmd));
            }

            // Cleared before the timer is armed, so a timeout left over from an earlier command
            // cannot end this wait immediately.
            commandTimedOut = false;
            wr.flush();
            SystemClock.sleep(50);
            // The timer is armed before the write, so the timeout window also covers the time the
            // device needs to start replying.
            startTimer();
            wr.write(cmd);

            // verifyDevice locks the same stream object around its read, so the two methods never
            // read from one stream at the same time.
            synchronized (re) {
                // wait for data until the response timer fires
                do {
                    if (commandTimedOut) {
                        cancelTimer();
                        if (help) {
                            Log.d(logTag, "No Response ");
                        }
                        return null;
                    }
                } while (readResponse && re.available() <= 0);
                cancelTimer();
                // The 500 ms pause after the first byte shows up lets more of the reply arrive
                // before the single read below, which may still return fewer bytes than were sent.
                SystemClock.sleep(500);
                if (readResponse) {
                    rcvCount = re.read(response);
                }
            }

            if (rcvCount > 0 && readResponse) {
                Thread.sleep(500);
                if (help) {
                    Log.d(logTag, "Response is : " + rcvCount + " : " + HexString.bufferToHex(response));
                }
            } else if (help) {
                Log.d(logTag, "Response is not Expected");
            }
        } catch (IOException e) {
            // the link dropped: no reply, as on a timeout
            cancelTimer();
            return null;
        } catch (Exception e) {
            if (help) {
                Log.e(logTag, "sendrecv Exception Generated : " + e);
                e.printStackTrace();
            }
        }
        if (readResponse) {
            // Converts the first rcvCount bytes to hex and back, so the caller gets an array built
            // from only the received bytes rather than the whole 30-byte buffer.
            response = HexString.hexToBuffer(HexString.bufferToHex(response, 0, rcvCount));
            return response;
        } else {
            return null;
        }
    }

    /**
     * The first 16 stream bytes are the IV and the rest is AES/CFB8 ciphertext with no padding.
     * The key comes from sKey.getBytes() in the platform charset, and its length must be a valid
     * AES key size or init throws. The plaintext is split into lines, and each of the first ten
     * loses its label up to the first colon, so "Library : X" becomes "X".
     */
    private static String[] decryptLicense(InputStream fis, String sKey) throws Exception {
        byte[] adBuffer = new byte[Setup.BLOCK_SIZE];
        // A single read; the stream position after it is where the CipherInputStream starts
        // decrypting.
        fis.read(adBuffer);

        if (help) {
            Log.d(logTag, ">>> Decrypting");
        }
        Cipher dc = Cipher.getInstance("AES/CFB8/NoPadding");

        int iLamda;
        dc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey.getBytes(), "AES"),
                new IvParameterSpec(adBuffer));

        InputStream is = new CipherInputStream(fis, dc);

        byte[] inBuffer = new byte[1024];
        StringBuffer buff = new StringBuffer();
        // Decrypts in 1024-byte chunks; each chunk is decoded to text on its own with the default
        // charset before being appended.
        while ((iLamda = is.read(inBuffer)) >= 0) {
            buff.append(new String(inBuffer, 0, iLamda));
        }
        String decStr = buff.toString();

        if (help) {
            Log.d(logTag, "Decoded Data : " + "\n" + decStr);
        }

        // Splitting on newline alone keeps any carriage return at the end of a line; the labelled
        // lines lose it through trim, but later lines keep it.
        String[] dataStr = decStr.split("\n");

        if (help) {
            Log.d(logTag, "Decoded Data Lines: " + dataStr.length);
        }

        for (int i = 0; i < dataStr.length; i++) {
            // The bound is 10, so indices 0 through 9 are stripped and trimmed, while index 10 and
            // the device lines from 11 onward stay as decrypted. A line without a colon gets
            // indexOf -1, so substring(0) keeps it whole and only trims it.
            if (i < (18 - 8)) {
                dataStr[i] = dataStr[i].substring((dataStr[i].indexOf(":") + 1)).trim();
            }
            if (help) {
                Log.d(logTag, "Data i : " + (i + 1) + " : " + dataStr[i].trim());
            }
        }

        if (help) {
            Log.d(logTag, ">>> Decrypting Over " + dataStr.length);
        }
        return dataStr;

    }

    /**
     * Shows a black, title-less dialog with the logo, a right-aligned title and a left-aligned
     * message, all inside a ScrollView, then hands it to DialogAutoCloseThread. If the logo cannot
     * be read, the IOException is logged and the ImageView gets a null bitmap.
     */
    private void showInfoDialog(Context context, String title, String contents) {
        // Resolved relative to the package of Setup, so the resource must sit beside the class.
        URL url = Setup.class.getResource("support");
        InputStream instream;

        Bitmap bitmap = null;
        try {
            instream = url.openStream();
            bitmap = BitmapFactory.decodeStream(instream);
            instream.close();
        } catch (IOException e1) {
            if (help) {
                Log.i(logTag, "Image 1 Error");
            }
            e1.printStackTrace();
        }
        int textAppearance = android.R.style.TextAppearance_Medium;

        Dialog mSplashDialog = new Dialog(context);

        mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        layoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layoutMain.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutMain.setPadding(5, 5, 5, 5);
        layoutMain.setBackgroundColor(Color.BLACK);

        ScrollView scrollMain = new ScrollView(context);
        scrollMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layoutImage = new LinearLayout(context);
        layoutImage.setOrientation(LinearLayout.HORIZONTAL);
        layoutImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutImage.setGravity(Gravity.LEFT);

        ImageView logoView = new ImageView(context);
        logoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        logoView.setImageBitmap(bitmap);
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        layoutImage.addView(logoView);
        layoutMain.addView(layoutImage);

        LinearLayout layoutTitleText = new LinearLayout(context);
        layoutTitleText.setOrientation(LinearLayout.HORIZONTAL);
        layoutTitleText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutTitleText.setGravity(Gravity.RIGHT);
        layoutTitleText.setPadding(5, 5, 5, 5);

        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(title);
        titleView.setTextAppearance(context, textAppearance);
        layoutTitleText.addView(titleView);
        layoutMain.addView(layoutTitleText);

        LinearLayout layoutTextDis = new LinearLayout(context);
        layoutTextDis.setOrientation(LinearLayout.HORIZONTAL);
        layoutTextDis.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutTextDis.setGravity(Gravity.LEFT);
        layoutTextDis.setPadding(5, 5, 5, 5);

        TextView messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setText(contents);
        messageView.setTextAppearance(context, textAppearance);
        layoutTextDis.addView(messageView);
        layoutMain.addView(layoutTextDis);
        scrollMain.addView(layoutMain);
        mSplashDialog.setContentView(scrollMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSplashDialog.show();

        new DialogAutoCloseThread(this, mSplashDialog).start();
    }

    /**
     * Same layout as showInfoDialog, but with default colours and a full-width button at the
     * bottom that closes through DialogButtonListener; no auto-close thread is started.
     */
    private void showDialogWithButton(Context context, String title, String contents) {
        URL url = Setup.class.getResource("support");
        InputStream instream;
        try {
            instream = url.openStream();
        } catch (IOException e1) {
            if (help) {
                Log.i(logTag, "Image not available");
            }
            instream = null;
        }

        Bitmap bitmap = null;
        try {

            bitmap = BitmapFactory.decodeStream(instream);
            instream.close();

        } catch (IOException e1) {
            if (help) {
                Log.d(logTag, "Try......!>>>>>> Bitmap Exception...! Caught");
            }
            e1.printStackTrace();
        }
        int textAppearance = android.R.style.TextAppearance_Medium;

        Dialog mSplashDialog = new Dialog(context);

        mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        layoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layoutMain.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutMain.setPadding(5, 5, 5, 5);

        ScrollView scrollMain = new ScrollView(context);
        scrollMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layoutImage = new LinearLayout(context);
        layoutImage.setOrientation(LinearLayout.HORIZONTAL);
        layoutImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutImage.setGravity(Gravity.LEFT);

        ImageView logoView = new ImageView(context);
        logoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        logoView.setImageBitmap(bitmap);
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        layoutImage.addView(logoView);
        layoutMain.addView(layoutImage);

        LinearLayout layoutTitleText = new LinearLayout(context);
        layoutTitleText.setOrientation(LinearLayout.HORIZONTAL);
        layoutTitleText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutTitleText.setGravity(Gravity.RIGHT);
        layoutTitleText.setPadding(5, 5, 5, 5);

        TextView titleView = new TextView(context);

        titleView.setText(title);
        titleView.setTextAppearance(context, textAppearance);
        layoutTitleText.addView(titleView);
        layoutMain.addView(layoutTitleText);

        LinearLayout layoutTextDis = new LinearLayout(context);
        layoutTextDis.setOrientation(LinearLayout.HORIZONTAL);
        layoutTextDis.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutTextDis.setGravity(Gravity.LEFT);
        layoutTextDis.setPadding(5, 5, 5, 5);

        TextView messageView = new TextView(context);
        messageView.setText(contents);
        messageView.setTextAppearance(context, textAppearance);
        layoutTextDis.addView(messageView);
        layoutMain.addView(layoutTextDis);
        scrollMain.addView(layoutMain);
        mSplashDialog.setContentView(scrollMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(context);
        closeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        closeButton.setText("");
        // Added after setContentView, which still works because layoutMain is already part of the
        // dialog's view tree.
        layoutMain.addView(closeButton);
        closeButton.setOnClickListener(new DialogButtonListener(this, mSplashDialog));
        mSplashDialog.show();
    }

    /**
     * Returns a fresh task each time, because java.util.Timer refuses a TimerTask that has already
     * been scheduled.
     */
    private TimerTask createTimeoutTask() {
        return new ResponseTimeoutTask(this);
    }

    /**
     * Makes a new Timer on every call, because a cancelled Timer cannot schedule again; any
     * scheduling failure is swallowed, leaving the command with no timeout.
     */
    private void startTimer() {
        try {
            timer = new Timer();
            timerTask = createTimeoutTask();
            if (help) {
                Log.d(logTag, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
            }
            timer.schedule(timerTask, timeoutMillis);
        } catch (Exception e) {

        }
    }

    /**
     * Timer.cancel drops the pending timeout task. When timer is already null, the
     * NullPointerException is swallowed, so sendCommand may call this twice on one path without
     * harm.
     */
    final void cancelTimer() {
        try {
            timer.cancel();
            timerTask = null;
            timer = null;
            if (help) {
                Log.d(logTag, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 if the device was already verified or its reported serial equals a trimmed line of
     * deviceList, and -1 for null streams, an IOException or no match. On a match it sets
     * deviceVerified, so later calls skip the exchange. The whole check holds this object's lock.
     */
    int verifyDevice(String lsDevSno, OutputStream wr, InputStream re) {

        synchronized (this) {
            String sgRecdIMPResp;
            int igRet = -1;
            if (!isDeviceVerified()) {

                if (re != null && wr != null) {
                    // Kept on the instance for later use; nothing in this method reads it back.
                    responseStream = re;

                    int igReadCnt;
                    byte sbTxt[] = {}, sbRecdIMPResp[];

                    // GEN activation types parse the serial from a fixed position in the reply,
                    // while every other type, INVALID included, takes the whole reply.
                    if ((getActivationType() == ActivationType.PRIDE_GEN)
                            || (getActivationType() == ActivationType.LEGEND_GEN)) {
                        try {
                            int sgDevSnoLen = 20;
                            byte sbRecv[] = new byte[30];
                            wr.flush();
                            SystemClock.sleep(100);
                            wr.write(sbTxt);
                            // This path waits a fixed second and does one read instead of using
                            // the response timer of sendCommand.
                            SystemClock.sleep(1000);
                            synchronized (re) {
                                igReadCnt = re.read(sbRecv);
                            }

                            if (help) {
                                Log.d(logTag, "Response 1 is " + HexString.bufferToHex(sbRecv, 0, igReadCnt));
                            }
                            sbRecdIMPResp = new byte[sbRecv.length];
                            // Copies 20 bytes starting at offset 3 of the 30-byte buffer; bytes
                            // the device did not send stay zero, and String.trim later removes
                            // those NUL characters.
                            System.arraycopy(sbRecv, 3, sbRecdIMPResp, 0, sgDevSnoLen);
                            if (help) {
                                Log.d(logTag, "Response 2 is " + HexString.bufferToHex(sbRecdIMPResp));
                            }
                            sgRecdIMPResp = new String(sbRecdIMPResp);
                            if (help) {
                                Log.d(logTag, "Response 3 is " + sgRecdIMPResp.trim());
                            }
                            sgRecdIMPResp = sgRecdIMPResp.trim();
                            // Keeps only the text after the first colon; for example, a trimmed
                            // reply of "SN:AB123" becomes "AB123", and a reply with no colon is
                            // kept whole.
                            sgRecdIMPResp = sgRecdIMPResp.substring(sgRecdIMPResp.indexOf(":") + 1);

                        } catch (IOException exc) {
                            if (help) {
                                Log.d(logTag, "Exception Generated...!");
                            }

                            exc.printStackTrace();
                            return -1;
                        }

                    } else {
                        try {
                            byte sbRecv[] = new byte[30];
                            wr.flush();
                            SystemClock.sleep(100);
                            wr.write(sbTxt);
                            SystemClock.sleep(1000);
                            synchronized (re) {
                                igReadCnt = re.read(sbRecv);
                            }

                            if (help) {
                                Log.d(logTag, "Response 1 is " + HexString.bufferToHex(sbRecv, 0, igReadCnt));
                            }
                            sbRecdIMPResp = new byte[sbRecv.length];
                            // Copies exactly the bytes read; the rest of the 30-byte array stays
                            // zero and trim removes it from the string.
                            System.arraycopy(sbRecv, 0, sbRecdIMPResp, 0, igReadCnt);
                            if (help) {
                                Log.d(logTag, "Response 2 is " + HexString.bufferToHex(sbRecdIMPResp));
                            }
                            sgRecdIMPResp = new String(sbRecdIMPResp);
                            if (help) {
                                Log.d(logTag, "Response 3 is " + sgRecdIMPResp.trim());
                            }
                            sgRecdIMPResp = sgRecdIMPResp.trim();
                        } catch (IOException exc) {
                            if (help) {
                                Log.d(logTag, "Exception Generated...!");
                            }

                            exc.printStackTrace();
                            return -1;
                        }
                    }

                    String sgArAllDevice[] = deviceList;
                    boolean flag = false;

                    if (help) {
                        Log.d(logTag, ">>>> The device is : " + sgRecdIMPResp);
                    }

                    // Takes the first equal line, with each line trimmed before comparing, so a
                    // carriage return left by decryptLicense does not block a match.
                    for (final String element : sgArAllDevice) {
                        if (sgRecdIMPResp.equals(element.trim())) {
                            flag = true;
                            setDeviceVerified(true);
                            if (help) {
                                Log.d(logTag, "The impress device " + element + " is verified");
                            }

                            break;
                        }
                    }
                    if (flag) {
                        if (help) {
                            Log.d(logTag, "The impress device " + sgRecdIMPResp + " is verified");
                        }
                        setDeviceVerified(true);
                        igRet = 0;
                    } else {
                        if (help) {
                            Log.d(logTag, "The impress device " + sgRecdIMPResp + " is NOT verified");
                        }
                        igRet = -1;
                    }
                    return igRet;
                } else {
                    return -1;
                }
            }
            return 0;
        }
    }

    void setActivationType(ActivationType activationType) {
        this.activationType = activationType;
    }

    void setLicenseMode(LicenseMode licenseMode) {
        this.licenseMode = licenseMode;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Runs at most once per instance while deviceReset stays true. The command is sent only for
     * ESC activation types and BOTH_GEN_ESC, and its reply is only logged. The device is marked
     * reset and PRINTER_MAG_MODE is set even when no reply comes back.
     */
    void resetDevice(OutputStream wr, InputStream re) {

        if (help) {
            Log.d(logTag, "doDeviceReset");
        }

        if (isDeviceReset()) {
            if (help) {
                Log.d(logTag, "Already Reset");
            }
        } else {
            if (help) {
                Log.d(logTag, "Resetting");
            }

            byte[] cmdArray = {};
            if ((getActivationType() == ActivationType.LEGEND_ESC) || (getActivationType() == ActivationType.PRIDE_ESC)
                    || (getActivationType() == ActivationType.BOTH_GEN_ESC)) {

                byte[] response = sendCommand(cmdArray, wr, re, true);
                if (response != null) {
                    if (help) {
                        Log.d(logTag, "Reset Deivce : " + HexString.bufferToHex(response));
                    }
                }
            }
            setDeviceReset(true);
            if (help) {
                Log.d(logTag, "Device is Reset");
            }

            operatingMode = OperatingMode.PRINTER_MAG_MODE;
        }
    }

    void setLibraryLocked(boolean libraryLocked) {
        this.libraryLocked = libraryLocked;
    }

    boolean isLibraryLocked() {
        return libraryLocked;
    }

    void setFullLicense(boolean fullLicense) {
        this.fullLicense = fullLicense;
    }

    boolean isFullLicense() {
        return fullLicense;
    }

    /**
     * Returns true at once if already activated. Otherwise it reads the license, sets the mode,
     * type and flags from its fields, and returns true for demo or full licenses. It returns false
     * for an unknown license kind, a wrong header or any exception, the last two after setting
     * BOTH_GEN_ESC and showing the demo notice. Every path after the caller check sets
     * libraryLocked true.
     */
    public boolean blActivateLibrary(Context context, int licFileId) {
        this.context = context;
        InputStream inputStream1;

        if (activated) {
            return true;
        }
        boolean licenseStatus = false;
        // Proceeds only if the method name at index 3 of the current stack trace contains
        // onCreate; any other caller gets false without the license being touched.
        if (Thread.currentThread().getStackTrace()[3].getMethodName().contains("onCreate")) {

            if (help) {
                Log.d(logTag, "onCreate Method Verified");
            }
            try {

                inputStream1 = context.getResources().openRawResource(licFileId);
                BufferedInputStream inputStream;

                inputStream = new BufferedInputStream(inputStream1);


                // A license file at Prowess/ExtLicense under external storage, if it can be
                // opened, replaces the bundled resource; otherwise the resource stream is used.
                String sExternalStoragePath = Environment.getExternalStorageDirectory().toString();
                try {
                    FileInputStream fileStream;

                    if (help) {
                        Log.e(logTag, "Location : " + sExternalStoragePath + "/Prowess/ExtLicense");
                    }

                    fileStream = new FileInputStream(sExternalStoragePath + "/Prowess/ExtLicense");
                    inputStream = new BufferedInputStream(fileStream);
                    if (help) {
                        Log.e(logTag, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
                    }

                } catch (FileNotFoundException exception) {
                    if (help) {
                        Log.e(logTag, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
                    }
                }

                String sData[];

                if (help) {
                    Log.d(logTag, "Enq/Deq Just Started....!");
                }
                sData = decryptLicense(inputStream, licenseKey);
                // The full line array is kept, so verifyDevice later matches the device serial
                // against every license line.
                deviceList = sData;
                // Show Data for Check

                if (help) {
                    Log.d(logTag, "Setup  " + 0 + " Library           : " + sData[0]);
                    Log.d(logTag, "Setup  " + 1 + " Cutomer Name      : " + sData[1]);
                    Log.d(logTag, "Setup  " + 2 + " Customer Address  : " + sData[2]);
                    Log.d(logTag, "Setup  " + 3 + " Customer City     : " + sData[3]);
                    Log.d(logTag, "Setup  " + 4 + " Status Alert Box  : " + sData[4]);
                    Log.d(logTag, "Setup  " + 5 + " Demo/Full Versoin : " + sData[5]);
                    Log.d(logTag, "Setup  " + 6 + " Firmware Version  : " + sData[6]);
                    Log.d(logTag, "Setup  " + 7 + " Issue Date        : " + sData[7] + "\n");
                    Log.d(logTag, "Setup  " + 8 + " Sreial No Disp    : " + sData[8]);
                    Log.d(logTag, "Setup  " + 9 + " Future Use        : " + sData[9] + "\n");
                    Log.d(logTag, "Setup " + 10 + " Extra             : " + sData[10]);
                }

                if (sData[0].equals("Prowess_Legend_Pride_SDK")) {
                    if (help) {
                        System.out.println("Prowess_Legend_Pride_SDK");
                    }

                    // Field 4 decides whether a status dialog is shown; any value other than the
                    // suppression token shows it.
                    boolean alertFlag = !sData[4].equals("Dont_Disp_AlertBox");
                    boolean demoOk = false, fullOk = false;

                    // Field 5 selects the license kind. Demo_Version marks the device verified, so
                    // verifyDevice never queries it.
                    if (sData[5].equals("Demo_Version")) {

                        setLicenseMode(LicenseMode.DEMO_MODE);
                        setDeviceVerified(true);
                        demoOk = true;
                    }

                    if (sData[5].equals("Full_Version") || sData[5].equals("Device_List") || sData[5].equals("Validity")) {
                        if (sData[5].equals("Full_Version")) {
                            fullOk = true;

                            setLicenseMode(LicenseMode.FULL_VERSION);
                            setDeviceVerified(true);
                        } else if (sData[5].equals("Device_List")) {

                            fullOk = true;
                            setLicenseMode(LicenseMode.DEVICE_LIST);
                            // Device_List is the one mode that leaves the device unverified, so a
                            // later verifyDevice call must find the serial in deviceList.
                            setDeviceVerified(false);
                            String sMsg = "";
                            sMsg = sMsg.concat("\n" + "Licensed to connect with below devices" + "\n\n");

                            for (int x = 11; x < sData.length; x++) {

                                sMsg = sMsg.concat(sData[x].trim() + "\n");
                            }
                        } else if (sData[5].equals("Validity")) {

                            fullOk = true;
                        }
                    }

                    // Field 6 is compared against fixed tokens in order; the first match sets
                    // activationType, and with no match the field keeps its earlier value, which
                    // is INVALID on a fresh instance. At least seven lines are needed here, or the
                    // exception path is taken.
                    ActivationType tempActivationType = ActivationType.INVALID;

                    if (sData[6].equals("")) {
                        if (help) {
                            Log.d(logTag, "PRD_GEN Activation");
                        }

                        tempActivationType = ActivationType.PRIDE_GEN;
                        setActivationType(tempActivationType);
                    } else if (sData[6].equals("")) {
                        if (help) {
                            Log.d(logTag, "PRD_ESC Activation");
                        }

                        tempActivationType = ActivationType.PRIDE_ESC;
                        setActivationType(tempActivationType);
                    } else if (sData[6].equals("")) {
                        if (help) {
                            Log.d(logTag, "LEG_GEN Activation");
                        }

                        tempActivationType = ActivationType.LEGEND_GEN;
                        setActivationType(tempActivationType);
                    } else if (sData[6].equals("")) {
                        if (help) {
                            Log.d(logTag, "LEG_ESC Activation");
                        }

                        tempActivationType = ActivationType.LEGEND_ESC;
                        setActivationType(tempActivationType);
                    } else if (sData[6].equals("BOTH_GEN_ESC")) {
                        if (help) {
                            Log.d(logTag, "BOTH_GEN_ESC Activation");
                        }

                        tempActivationType = ActivationType.BOTH_GEN_ESC;
                        setActivationType(tempActivationType);
                    }

                    String sMsg = "";
                    if (alertFlag) {
                        // If True Then It have to Alert Box

                        String cName = sData[1];
                        String cCity = sData[3];

                        if (help) {
                            Log.d(logTag, "Setup Show Aleart Box");
                            Log.d(logTag, "Setup Name: " + cName);
                            Log.d(logTag, "Setup City: " + cCity);
                        }

                        sMsg = sMsg.concat("Acme Devices Inc." + " \n");
                        // When field 5 named no known kind, the dialog text becomes the
                        // illegal-version message instead of the header line.
                        if (!demoOk && !fullOk) {
                            sMsg = illegalVersionMessage;
                        }
                        if (help) {
                            Log.d(logTag, ">>>>>>>>>>>>>>> Msg Preparation ????");
                        }

                        String sDevMsg = "";
                        if (fullOk) {

                            if (help) {
                                Log.d(logTag, ">>>>>>>>>>>>>>> In Full mode");
                            }

                            if (sData[5].equals("Device_List")) {

                                setLicenseMode(LicenseMode.DEVICE_LIST);
                                if (help) {
                                    Log.d(logTag, ">>>>>>>>>>>>>>> Type Device_List ");
                                }
                                sDevMsg = sDevMsg.concat("Acme Devices Inc." + " \n");
                                String sMsg1 = "";
                                sMsg1 = sMsg1.concat("\n" + "Licensed to connect with below devices" + "\n\n");

                                for (int x = 11; x < sData.length; x++) {

                                    sMsg1 = sMsg1.concat(sData[x].trim() + "\n");
                                }
                            }

                        }

                        // In DEVICE_LIST mode the dialog shows sDevMsg, which holds only the
                        // header line; every other mode shows sMsg.
                        if (getLicenseMode() == LicenseMode.DEVICE_LIST) {
                            showInfoDialog(context, appTitle + " " + sdkVersion, sDevMsg);
                        } else {
                            showInfoDialog(context, appTitle + " " + sdkVersion, sMsg);
                            Log.i(logTag, sMsg);
                        }
                    }

                    // The non-short-circuit & gives the same result as && here; since field 5 can
                    // equal only one token, demo and full never hold together.
                    if (demoOk & !fullOk) {
                        if (help) {
                            Log.d(logTag, "Setup Running in Demo Mode " + sMsg);
                        }
                        setLicenseMode(LicenseMode.DEMO_MODE);
                        setDeviceVerified(true);
                        setLibraryLocked(true);
                        setFullLicense(false);
                        licenseStatus = true;
                        if (help) {
                            Log.d(logTag, "Setup Hi.demo......... " + libraryLocked);
                        }
                    } else if (fullOk) {
                        if (help) {
                            Log.d(logTag, "Setup Running in Full Mode " + sMsg);
                        }
                        setFullLicense(true);
                        setLibraryLocked(true);
                        licenseStatus = true;
                        if (help) {
                            Log.d(logTag, "Setup Hi.full......... " + fullLicense);
                        }
                    } else {
                        // An unknown license kind returns false before activated is set, so the
                        // next call reads and decrypts the license again.
                        licenseStatus = false;
                        setLibraryLocked(true);
                        setLicenseMode(LicenseMode.DEMO_MODE);
                        setDeviceVerified(true);
                        setFullLicense(false);
                        if (help) {
                            Log.d(logTag, "Setup Improper Library1");
                        }
                        return licenseStatus;
                    }
                    // Only the demo and full outcomes reach this point, so activated is set only
                    // after a license with a valid kind.
                    this.operatingMode = OperatingMode.PRINTER_MAG_MODE;
                    activated = true;
                    return licenseStatus;
                } else {
                    Log.e(logTag, "Improper License is Obtained");
                    licenseStatus = false;
                    setLibraryLocked(true);
                    setFullLicense(false);
                    setLicenseMode(LicenseMode.DEMO_MODE);
                    setActivationType(ActivationType.BOTH_GEN_ESC);
                    setDeviceVerified(true);
                    showAlertDialog(context, appTitle, demoNotice);

                    return licenseStatus;
                }

            } catch (Exception e) {
                licenseStatus = false;
                setLibraryLocked(true);
                setFullLicense(false);
                setLicenseMode(LicenseMode.DEMO_MODE);
                setActivationType(ActivationType.BOTH_GEN_ESC);
                setDeviceVerified(true);
                showAlertDialog(context, appTitle, demoNotice);
                if (help) {
                    Log.d(logTag, "Setup Activation Exception");
                    e.printStackTrace();
                }
                return licenseStatus;
            }
        } else {
            if (help) {
                Log.e(logTag, "Not in onCreate Method, Library is not Activated");
            }
        }
        return licenseStatus;
    }

    void setDeviceReset(boolean deviceReset) {
        this.deviceReset = deviceReset;
    }

    boolean isDeviceReset() {
        return deviceReset;
    }

    void setDeviceVerified(boolean deviceVerified) {
        this.deviceVerified = deviceVerified;
    }

    boolean isDeviceVerified() {
        return deviceVerified;
    }


    LicenseMode getLicenseMode() {
        return this.licenseMode;
    }

    /**
     * Raising extraReady also raises secondaryReady; lowering it leaves secondaryReady unchanged.
     */
    void setExtraReady(boolean extraReady) {
        this.extraReady = extraReady;
        if (extraReady)
            secondaryReady = true;

    }

    ActivationType getActivationType() {
        return activationType;
    }

    void setSecondaryReady(boolean ready) {
        this.secondaryReady = ready;
    }

    InputStream getInputStream() {
        return this.inputStream;
    }

    OutputStream getOutputStream() {
        return this.outputStream;
    }

    boolean isExtraReady() {
        return this.extraReady;
    }

    boolean isSecondaryReady() {
        return secondaryReady;
    }

    /**
     * Makes up to two sendCommand exchanges. The first reply, if any, is returned whole as a
     * string without trimming. Otherwise the same command array is sent again, and that reply
     * loses its first 3 bytes and is trimmed. The method returns null when neither attempt gets a
     * reply.
     */
    public String sGetDevSerNo(OutputStream wr, InputStream re) {

        if (help) {
            Log.d(logTag, "");
        }

        byte[] cmdArray = {};

        byte[] responseASCII = cmdArray, response = cmdArray;

        response = sendCommand(cmdArray, wr, re, true);
        if (response != null) {

            if (help) {
                Log.d(logTag, "Cmd_Send_Printer_Id : " + HexString.bufferToHex(response));
            }
            try {

                String sIden = new String(response);
                if (help) {
                    Log.d(logTag, "Cmd_Send_Printer_Id : " + sIden);
                }
                return sIden;

            } catch (Exception e) {

                return null;
            }
        } else {
            // second attempt

            response = sendCommand(responseASCII, wr, re, true);
            if (response != null) {
                if (help) {
                    Log.d(logTag, "" + HexString.bufferToHex(response));
                }

                try {
                    // A reply shorter than 3 bytes gives a negative length, and the resulting
                    // NegativeArraySizeException is caught below and becomes null; a 10-byte reply
                    // yields a 7-byte string before trimming.
                    byte sbIden[] = new byte[response.length - 3];
                    System.arraycopy(response, 3, sbIden, 0, (response.length - 3));

                    String sIden = (new String(sbIden)).trim();
                    if (help) {
                        Log.d(logTag, "Cmd_Send_Printer_Id : " + sIden);
                    }
                    return sIden;

                } catch (Exception e) {

                    return null;
                }
            } else {

                return null;
            }
        }
    }

}
