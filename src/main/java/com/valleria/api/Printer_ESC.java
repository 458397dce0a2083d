/*
 * Sends ESC and GS style command packets to a printer over one output stream and one input stream,
 * and turns the printer's status bytes into negative return codes. Most public i*, v* and s*
 * methods follow one chain: they check the license through Setup, take fresh streams from Setup
 * when it flags them, run ensureConnected (which resets the device and checks the license mode),
 * and then call a private send* method that appends parameter bytes to a fixed command prefix.
 * Each packet goes through sendCommandWithTimeout, sendCommandAndGetStatus or readResponseBytes.
 * These drop stale input, write the packet, sleep 700 ms, then poll every 100 ms until bytes
 * arrive or the static timedOut flag is true; a Timer runs a ResponseTimerTask after the timeout.
 * Bitmap printing parses a BMP header into one of two field sets, packs the pixels at one bit
 * each, reverses the row order, and sends a row-count packet before the rows; void and String
 * methods report their outcome through returnCode.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.valleria.api.Setup.ActivationType;
import com.valleria.api.Setup.LicenseMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance works with one Setup and one stream pair at a time. The outcome of a void or
 * String call stays in returnCode until a later call overwrites it.
 */
public class Printer_ESC
{
	//region Fields
	private static final String TAG = "Prowess SDK Printer-ESC";
	/**
	 * Copied from Setup.help once, when the class is initialized. It gates debug logging and
	 * nothing else.
	 */
	static volatile boolean help = Setup.help;	
	/**
	 * Class-wide, not per instance. Each wait loop clears it before scheduling its response timer
	 * and then polls it every 100 ms; readTimedOutFlag reads it from outside.
	 */
	static volatile boolean timedOut = false;

	// Return Values
	public static final int SUCCESS = 0;
	/**
	 * Zero is success. The codes from -2 to -7 are the printer states that decodeStatusByte
	 * derives from status bytes, and the codes from -50 to -53 come from license and device checks
	 * made before anything is sent.
	 */
	public static final int FAILURE = -1;
	public static final int PAPER_OUT = -2;
	public static final int PLATEN_OPEN = -3;
	public static final int HIGH_HEADTEMP = -4;
	public static final int LOW_HEADTEMP = -5;
	public static final int PACKET_ERROR = -6;
	public static final int IMPROPER_VOLTAGE = -7;
	public static final int NO_DATA = -8;
	public static final int BMP_FILE_ERROR = -9;
	public static final int PARAM_ERROR = -10;
	public static final int NO_RESPONSE = -11;
	public static final int NOT_ACTIVATED = -50;
	public static final int DEMO_VERSION = -51;
	public static final int NOT_SUPPORTED = -52;
	public static final int INVALID_DEVICE_ID = -53;

	// Enum Values
	// Device info
	public static final int DEVICE_SERIAL_NUMBER = -11;
	/**
	 * Selectors for sGetDeviceInfo only; sendDeviceInfo turns the serial number into parameter
	 * byte 1 and the firmware version into 2.
	 */
	public static final int DEVICE_FIRMWARE_VERSION = -12;

	//Justify Settings
	public static final int JUSTIFY_LEFT = -18;
	/**
	 * sendJustifyCommand turns these into parameter bytes: left 0, centre 1, right 2.
	 */
	public static final int JUSTIFY_RIGHT = -19;
	public static final int JUSTIFY_CENTRE = -20;

	//Print size and mode
	public static final int SET_PAGE_MODE = -17;
	/**
	 * sendPrintMode picks PAGE_MODE_CMD or STANDARD_MODE_CMD from these two values; any other
	 * value gives PARAM_ERROR.
	 */
	public static final int SET_STANDARD_MODE = -16;

	// Barcode type
	public static final int BARCODE_2OF5_COMPRESSED = -21;
	/**
	 * sendBarcode maps the type selectors to type bytes: 3OF9 compressed 0, 3OF9 uncompressed 1,
	 * 2OF5 compressed 2, 2OF5 uncompressed 3, EAN13 4. The POSITION values go to
	 * sendBarcodeTextPosition as top 1, bottom 2 and default 0.
	 */
	public static final int BARCODE_2OF5_UNCOMPRESSED = -22;
	public static final int BARCODE_3OF9_COMPRESSED = -24;
	public static final int BARCODE_3OF9_UNCOMPRESSED = -25;
	public static final int BARCODE_EAN13_STANDARD = -26;
	public static final int BARCODE_POSITION_TOP = -13;
	public static final int BARCODE_POSITION_BOTTOM = -14;
	public static final int BARCODE_POSITION_DEFAULT = -15;

	// Font Sizes
	public static final int FONT_DEFAULT_16X16 = -27;
	/**
	 * The FONT_* values go to sendFontProperties as parameter bytes 0 to 5. Each STYLE_* value
	 * picks one of three commands in sendFontStyle, and those commands take an on/off byte.
	 */
	public static final int FONT_DEFAULT_8X16 = -28;
	public static final int FONT_SET_INVERSE_PRINT = -29;
	public static final int FONT_SET_REVERSE_PRINT = -30;
	public static final int FONT_SET_DOUBLE_HEIGHT = -31;
	public static final int STYLE_UNDERLINE = -33;
	public static final int STYLE_INVERSE = -34;
	public static final int STYLE_REVERSE_180 = -35;
	public static final int FONT_SET_UNDERLINE = -32;

	// ----------------------------------------------------------------
	// Paper feed units
	public static final int FEED_IN_MILLIMETER = -36;
	/**
	 * sendPaperFeed picks FEED_MM_CMD for millimetres and FEED_LINES_CMD for lines; both take a
	 * single count byte from 0 to 255.
	 */
	public static final int FEED_IN_LINES = -37;

	// Setup responseTimer
	private static Timer responseTimer;
	/**
	 * The Timer is static but its task is per instance. startResponseTimer replaces both for every
	 * wait, and cancelResponseTimer sets both to null again.
	 */
	private TimerTask responseTimerTask;

	/**
	 * Used only by startJunkTimer and cancelJunkTimer, to fire a JunkTimerTask junkTimeout
	 * milliseconds after the flush thread starts.
	 */
	private Timer junkTimer; 
	private TimerTask junkTimerTask;
	
	/**
	 * The last outcome, read by iGetReturnCode. sendCommandWithTimeout and readResponseBytes set
	 * it on every send, and the void and String entry points store their early failures here.
	 * Int-returning methods that fail before sending leave it unchanged.
	 */
	int returnCode = 0;

	// Printer status
	private static final byte S_NO_ERROR = (byte) 128;
	/**
	 * Compared byte for byte in decodeStatusByte. The cast matters for S_NO_ERROR: 128 is outside
	 * the byte range, so it is stored as -128, which is the value a received 0x80 byte has in
	 * Java.
	 */
	private static final byte S_PAPER_OUT = 65;
	private static final byte S_PLATEN_OPEN = 66;
	private static final byte S_HEAD_TEMP_HIGH = 72;
	private static final byte S_HEAD_TEMP_LOW = 68;
	private static final byte S_INPUT_VOLTAGE_ERROR = 80;
	private static final byte S_PACKET_ERROR = 96;

	// ----------------------------------------------------------------
	// ESC CMD SET

	// Commands for Page Mode
	private static final byte[] TAB_CMD = {0x09};
	/**
	 * The command arrays are written exactly as they are, or used as prefixes that concatBytes
	 * joins to parameter bytes; nothing in this class modifies their contents.
	 */
	private static final byte[] LINE_FEED_CMD = {0x0A};
	private static final byte[] FORM_FEED_CMD = {0x0C};
	private static final byte[] CARRIAGE_RETURN_CMD = {0x0D};
	private static final byte[] CLEAR_BUFFER_CMD = {0x18};
	private static final byte[] START_PRINTING_CMD_PM = {0x10,0x04,0x01};

	// Commands for Standard Mode
	private static final byte[] START_PRINTING_CMD = {0x1B,0x0C};
	private static final byte[] FONT_PROPERTIES_CMD = {0x1B,0x21};
	private static final byte[] BMP_MAIN_CMD = {0x12, 0x56};
	private static final byte[] UNDERLINE_CMD = {0x1B,0x2D};
	private static final byte[] DEFAULT_LINE_SPACING_CMD = {0x1B,0x32};
	private static final byte[] LINE_SPACING_CMD = {0x1B,0x33};
	private static final byte[] RESET_CMD = {0x1B,0x40,0x1D,0x61,0x01};
	private static final byte[] FEED_MM_CMD = {0x1B,0x4A};
	private static final byte[] PAGE_MODE_CMD = {0x1B,0x4C};
	private static final byte[] STANDARD_MODE_CMD = {0x1B,0x53};
	private static final byte[] PRINT_DIRECTION_CMD = {0x1B,0x54};
	private static final byte[] PAPER_STATUS_CMD = {0x1B,0x76};
	private static final byte[] JUSTIFY_CMD = {0x1B,0x61};
	private static final byte[] PANEL_BUTTON_CMD = {0x1B,0x63,0x35};
	private static final byte[] FEED_LINES_CMD = {0x1B,0x64};
	private static final byte[] TEST_PRINT_CMD = {0x12, 0x54};
	private static final byte[] REVERSE_180_CMD = {0x1B,0x7B};
	private static final byte[] INVERSE_CMD = {0x1D,0x42};

	// GS commands
	private static final byte[] BARCODE_TEXT_POSITION_CMD = {0x1D,0x48};
	private static final byte[] DEVICE_INFO_CMD = {0x1D,0x49};
	private static final byte[] AUTO_STATUS_CMD = {0x1D,0x61};
	private static final byte[] BARCODE_HEIGHT_CMD = {0x1D,0x68};
	private static final byte[] BARCODE_CMD = {0x1D,0x6B};

	// IO Streams
	private InputStream inputStream;
	/**
	 * Set in the constructor and replaced only by reinitializeStreams. The send* helpers take
	 * stream parameters, but every write and read happens through these two fields, inside
	 * sendCommandWithTimeout, sendCommandAndGetStatus and readResponseBytes.
	 */
	private OutputStream outputStream;

	// Get the setup
	Setup setup;

	// Extra class for flushing junk data
	JunkFlushThread junkThread;

	// image data
	int streamFileType = 0;
	/**
	 * Filled by readBmpHeaderStream from the 14-byte file header and the 40-byte info header, then
	 * read by printImageStream.
	 */
	int streamFileSize = 0;
	int streamDataOffset = 0;
	int streamHeaderSize = 0;
	int streamWidth = 0;
	int streamHeight = 0;
	int streamBitsPerPixel = 0;
	int streamImageSize = 0;
	boolean streamIs24Bit = false;

	/**
	 * The same fields for the File path: readBmpHeader fills them, and printDecodedFile reads
	 * width, height and is24Bit.
	 */
	int fileType = 0;
	int fileSize = 0;
	int dataOffset = 0;
	int headerSize = 0;
	int width = 0;
	int height = 0;
	int bitsPerPixel = 0;
	int imageSize = 0;
	boolean is24Bit = false;

	// Junk Flush definitions
	private long junkTimeout = 200;
	/**
	 * Volatile because the flush thread and the waiting loop in flushJunkData run on different
	 * threads. cancelJunkTimer and the thread's catch block set it to true.
	 */
	volatile boolean junkFlushed = false;
	/**
	 * Timeout in milliseconds for sendCommandAndGetStatus and readResponseBytes. Callers of
	 * sendCommandWithTimeout pass their own timeout, from 2000 to 40000.
	 */
	private long responseTimeout = 6000;

	//----------------------------------------------------------------------------------------------------------
	// Constructor

	/*
	 * Store the setup object and the IO streams used to talk to the printer
	 */
	public Printer_ESC(Setup setupDevice, OutputStream output, InputStream input)
			throws Exception
	{
		// All three are required up front, so a null throws here instead of failing later inside
		// the send loops.
		if (setupDevice == null || output == null || input == null)
			throw new Exception("Null Parameters");

		inputStream = input;
		outputStream = output;
		setup = setupDevice;
		// Clearing the secondary flag keeps the streams given here in use until Setup raises the
		// flag again. After that, the next public call takes Setup's streams through
		// reinitializeStreams.
		setup.setSecondaryReady(false);
	}
	//-----------------------------------------------------------------------------------------------------------
	// Auxiliary Fns

	// Decode the result to error code
	private int decodeStatusByte(byte iStatusByte)
	{
		// Starts as FAILURE, so a byte that matches none of the known status values yields -1
		// without the error delay.
		int iRet = FAILURE;

		// Success returns at once and never waits.
		if (iStatusByte == S_NO_ERROR)
			return SUCCESS;
		
		if (iStatusByte == S_PAPER_OUT)
		{
			iRet = PAPER_OUT;
			// Every recognized error status sleeps three seconds in delayAfterError before its
			// code is returned; for example, a byte of 65 gives PAPER_OUT after that pause.
			delayAfterError();
		}
		else
		{
			if (iStatusByte == S_PLATEN_OPEN)
			{
				iRet = PLATEN_OPEN;
				delayAfterError();
			}
			else
			{
				if (iStatusByte == S_HEAD_TEMP_HIGH)
				{
					iRet = HIGH_HEADTEMP;
					delayAfterError();
				}
				else
				{
					if (iStatusByte == S_HEAD_TEMP_LOW)
					{
						iRet = LOW_HEADTEMP;
						delayAfterError();
					}
					else
					{
						if (iStatusByte == S_INPUT_VOLTAGE_ERROR)
						{
							iRet = IMPROPER_VOLTAGE;
							delayAfterError();
						}
						else
						{
							if (iStatusByte == S_PACKET_ERROR)
							{
								iRet = PACKET_ERROR;
								delayAfterError();
							}
						}
					}
				}
			}
		}

		return iRet;
	}

	// Validations
	private int sendBarcodePosition(int iPosition)
	{
		// The same guard order as the public entry points, plus the LEGEND_ESC restriction:
		// license, stream refresh, activation type, then ensureConnected, which resets the device
		// before anything is sent.
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		if (setup.getActivationType() != ActivationType.LEGEND_ESC)
			return NOT_SUPPORTED;

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendBarcodeTextPosition(outputStream, inputStream, iPosition);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// iBMP Print

	private int printImageStream(InputStream isInputStream)
	{
		int iRet = 0;

		if (help)
			Log.d(TAG, ">>>>>>>>> convertAndPrintNew...");

		try
		{
			// 4 channels per pixel for a 32-bit image
			int iNoOfChannelsToBeRead = 4;
			// Sized for four channels so the same array serves both depths; a 24-bit pixel fills
			// only the first three slots.
			int[] iRgbValues = new int[iNoOfChannelsToBeRead];
			int iChar = 0, byteIndex = 0, mask = 0x80, maskedValue = 0, inputVal = 0;
			// One bit per pixel: the largest accepted image, 384 by 60, has 23040 pixels and packs
			// into 2880 bytes.
			int[] bmpbufferTemp = new int[(streamWidth * streamHeight) / 8];

			Log.d("Image Info", "About to start printing.......!\n");
			
			// A 24-bit header sets streamIs24Bit, so each pixel is 3 bytes here. A 32-bit header
			// keeps 4 bytes, where the fourth byte is read and ignored.
			if(streamIs24Bit)
			{
				iNoOfChannelsToBeRead = 3; // 3 channels per pixel for a 24-bit image
			}
			
			// Only an image exactly 384 pixels wide and at most 60 rows high is printed. Any other
			// size closes the caller's stream and returns BMP_FILE_ERROR.
			if(streamWidth != 384 ||  streamHeight > 60)
			{
				if (help)
				{
					Log.e(TAG, "File size not supported");
				}
				
				isInputStream.close();
				return BMP_FILE_ERROR;
			}
			else
			{
				if (help)
					Log.e(TAG, "Not Yet printing.......!\n"+ streamIs24Bit+ " , " +iNoOfChannelsToBeRead);
				
				// readBmpHeaderStream leaves the stream at the pixel data offset.
				for (int y = 0; y < (streamWidth * streamHeight); y++)
				{

					// Channels are read one byte at a time in stream order. BMP stores them as
					// blue, green, red, plus a fourth byte for 32-bit, and the test below treats
					// the first three alike, so their order does not matter. No row padding has to
					// be skipped: 384 pixels at 3 or 4 bytes make 1152 or 1536 bytes, and both are
					// multiples of 4.
					for (iChar = 0; iChar < iNoOfChannelsToBeRead; iChar++)
					{
						try
						{
							if ((inputVal = isInputStream.read()) != -1)
							{
								iRgbValues[iChar] = inputVal;
							}
							else
							{
								// the pixel data ends before the size in the header
								isInputStream.close();
								return BMP_FILE_ERROR;
							}
						}
						catch (Exception e)
						{
							isInputStream.close();
							return FAILURE;
						}
					}

					if(streamIs24Bit == false)
					{
						// For a byte v from 0 to 255, v ^ 0xff equals 255 - v, so the test passes
						// when each of the first three channels is below 155, and such a dark
						// pixel sets its bit. For example, (120, 130, 140) sets the bit and (200,
						// 10, 10) leaves it clear. The 24-bit branch uses the same test.
						if (((iRgbValues[0] ^ 0xff) > 100)
								&& ((iRgbValues[1] ^ 0xff) > 100)
								&& ((iRgbValues[2] ^ 0xff) > 100))
						{
							maskedValue |= mask;
						}
					}
					else
					{
						if (((iRgbValues[0] ^ 0xff) > 100)
								&& ((iRgbValues[1] ^ 0xff) > 100)
								&& ((iRgbValues[2] ^ 0xff) > 100))
						{
							maskedValue |= mask;
						}
					}

					// The mask walks from 0x80 down to 0x01, so the first of every eight pixels
					// lands in the high bit. After the eighth shift the byte is stored and the
					// mask restarts, so a 384-pixel row fills exactly 48 bytes.
					if ((mask = mask >> 1) == 0)
					{
						bmpbufferTemp[byteIndex] = maskedValue;
						byteIndex++;

						mask = 0x80;
						maskedValue = 0;
					}
				}
			}

			if (isInputStream != null)
			{

				try
				{
					isInputStream.close();
				}
				catch (Exception e)
				{
					if (help)
						Log.d(TAG, "Image Pack Exception in packet formation\n" + e);
					return FAILURE;
				}

			}

			// The bmp buffer must be a multiple of 48 bytes or 384 pixels
			iRet = bmpbufferTemp.length % 48;

			if (help)
			{
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
				Log.d(TAG, "infoWidth : " + streamWidth + ", infoHeight : " + streamHeight);
				Log.d(TAG, "The bmpbuffer after decoding - Length: " + bmpbufferTemp.length + ", is multiple of 48....> " + iRet);
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
			}

			// With the width fixed at 384, the buffer length is 48 times the height, so this check
			// passes for every image that got this far.
			if (iRet != 0)
				iRet = BMP_FILE_ERROR;
			else
			{
				iRet = 0;

				// bmpbuffer holds the packed rows in file order; bmpbufferInv receives the same
				// bytes with the row order reversed.
				byte[] bmpbuffer = new byte[bmpbufferTemp.length];
				byte[] bmpbufferInv = new byte[bmpbufferTemp.length];

				// copy the bitmap contents in temp structure
				for (int j = 0; j < bmpbufferTemp.length; j++)
				{
					bmpbuffer[j] = (byte) (bmpbufferTemp[j] & 0xFF);
				}

				if (help)
					Log.d(TAG,"The Decoded Content:\n" + HexString.bufferToHex(bmpbuffer, 0, 20));

				if (help)
					Log.d(TAG, "TRY....\n");

				// the image data from the file is starts from the bottommost line, so
				// we will have to reverse and print each line

				byte[][] temp = new byte[streamHeight][streamWidth / 8];
				int k = 0, l = 0, m = 0;

				byteIndex = 0;
				// A BMP with a positive height stores its bottom row first, so the copy starts
				// from the last row and the top row is sent first. For example, with height 2,
				// bytes 48 to 95 of bmpbuffer become bytes 0 to 47 of bmpbufferInv.
				for (k = streamHeight - 1; k >= 0; k--)
				{
					m = 47;
					for (l = 0; l < streamWidth / 8; l++)
					{
						bmpbufferInv[byteIndex] = bmpbuffer[((streamWidth / 8) * k) + l];
						temp[k][m] = bmpbuffer[((streamWidth / 8) * k) + l];
						m--;
						byteIndex++;
					}
				}

				if (help)
				{
					Log.d(TAG,"The Decoded INVERTED Content Length :" + bmpbufferInv.length);
					Log.d(TAG,"Content:\n" + HexString.bufferToHex(bmpbufferInv));
					Log.e(TAG, "FILE IS SUCCESSFULLY DECODED............! >>>>> ");
					Log.d(TAG, "\n OlD is stoppedTRY....\n");
					Log.d(TAG, "The Command is: ");
				}

				// Each image row is 48 bytes and one printed line, so nlines equals the height.
				// The count is split low byte first; for example, 60 gives nL 60 and nH 0.
				int nlines = bmpbufferInv.length / 48;

				byte L = (byte) (nlines & 0x0ff);
				byte H = (byte) (nlines >> 8 & 0x0ff);
				byte[] nLnH = { L, H };

				// Create 1256nLnH Packet
				ByteBuffer packet1256nLnH = new ByteBuffer();
				packet1256nLnH.appendBytes(BMP_MAIN_CMD);
				packet1256nLnH.appendBytes(nLnH);
				// b1256nLnH is BMP_MAIN_CMD followed by nL and nH, four bytes in all, and it
				// announces how many rows follow.
				byte[] b1256nLnH = packet1256nLnH.getBuffer();

				if (help)
				{
					Log.d(TAG, "BMP MAIN Packet : " + HexString.bufferToHex(b1256nLnH));
				}

				if (streamHeight > 60)
				{
					return BMP_FILE_ERROR;
				}
				else
				{
					// Send all commands
					iRet = sendCommandWithTimeout(concatBytes(b1256nLnH, null), 2000);

					if (help)
						Log.d(TAG, "1256nLnH Resp: " + iRet);

					// The count packet must be acknowledged within two seconds before the rows are
					// written. The rows then go through sendCommandAndGetStatus, which waits
					// responseTimeout and checks every returned status byte instead of only the
					// first.
					if (iRet != 0)
						return iRet;
					else
						iRet = sendCommandAndGetStatus(concatBytes(bmpbufferInv, null), streamHeight);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			if (help)
			{
				Log.d(TAG, "Exception File IO occoured");
				e.printStackTrace();
			}
			// A missing file surfaces as BMP_FILE_ERROR; any other exception becomes FAILURE.
			return BMP_FILE_ERROR;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return FAILURE;
		}

		return iRet;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// iBMP Print from files

	private int printBmpFile(OutputStream outputStream, File imgFile)
	{
		int iRet = 0;

		if (help)
			Log.d(TAG, "iBmpPrint_Esc_576");

		// The header pass only fills the File-path fields and closes its own stream;
		// printDecodedFile then opens the file again to read the pixels.
		if (!readBmpHeader(imgFile))
			return BMP_FILE_ERROR;
		else
		{
			if (help)
				Log.d(TAG, "Got the file INFO........!");

			// Now decode that file and print
			iRet = printDecodedFile(imgFile);
		}

		return iRet;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Test Print

	private int sendTestPrint(OutputStream outputStream,
			InputStream inputStream)
	{
		if (help)
			Log.d(TAG, "iTestPrint_Esc");

		// Send the command
		byte[] toSend = concatBytes(TEST_PRINT_CMD, null);
		// A test print gets six seconds to return its first status byte.
		return sendCommandWithTimeout(toSend, 6000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Paper Feed

	private int sendPaperFeed(OutputStream outputStream,
			InputStream inputStream, int commandID, int iLines)
	{
		byte[] commandSet = null;
		byte[] toSend;
		
		int iRet = PARAM_ERROR;
		
		// The count travels as a single byte, so only 0 to 255 is accepted. A count of 300, for
		// example, returns PARAM_ERROR before the unit is even checked.
		if (iLines >= 0 && iLines <= 0x000000FF)
		{
			if (help)
				Log.d(TAG, "iPaperFeed_Esc");

			// Prepare the param of the cmd
			ByteBuffer param = new ByteBuffer();
			param.appendByte((byte) iLines);
			byte[] iLinesParam = param.getBuffer();

			// Determine commandSet
			switch (commandID)
			{
				case FEED_IN_MILLIMETER:
				{
					commandSet = FEED_MM_CMD;
					break;
				}
				case FEED_IN_LINES:
				{
					commandSet = FEED_LINES_CMD;
					break;
				}
				default:
				{
					// An unknown unit returns PARAM_ERROR with nothing written.
					return PARAM_ERROR;
				}
			}

			toSend = concatBytes(commandSet, iLinesParam);
			Log.d(TAG, HexString.bufferToHex(toSend));
			iRet = sendCommandWithTimeout(toSend, 4000);
		}
		return iRet;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Font Style
	private int sendFontStyle(OutputStream outputStream, InputStream inputStream, int commandID, boolean bMode)
	{
		// Prepare the param of the cmd
		ByteBuffer param = new ByteBuffer();

		// true switches the style on by sending 1; false sends 0.
		if (bMode == true)
			param.appendByte((byte) 0x01);
		else
			param.appendByte((byte) 0x00);

		byte[] commandSet;
		byte[] stylemode = param.getBuffer();

		switch (commandID)
		{
			case STYLE_UNDERLINE:
			{
				commandSet = UNDERLINE_CMD;
				break;
			}
			case STYLE_INVERSE:
			{
				commandSet = INVERSE_CMD;
				break;
			}
			case STYLE_REVERSE_180:
			{
				commandSet = REVERSE_180_CMD;
				break;
			}
			default:
			{
				// Only the three STYLE_* values are accepted here; the FONT_* values belong to
				// sendFontProperties.
				return PARAM_ERROR;
			}
		}

		byte[] toSend = concatBytes(commandSet, stylemode);
		return sendCommandWithTimeout(toSend, 2000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Barcode Print

	/*
	 * To print a barcode,One needs to pass the the barcode type and the actual data that needs to
	 * be printed. Parameter 0 - Output Stream Parameter   1 - Input Sream Parameter 2 - Barcode type
	 * Parameter 3 - barcode data
	 */

	private int sendBarcode(OutputStream outputStream,
			InputStream inputStream, int iBarcodeType, byte[] barcodeData)
	{
		if (help)
			Log.d(TAG, "iPrintBarcode_Esc");

		// Verify the barcode
		if ((inputStream != null) && (outputStream != null) && (barcodeData != null))
		{
			// If a stream or the data is null, the call falls through to PARAM_ERROR at the end
			// rather than FAILURE. An empty payload is refused here.
			if (barcodeData.length == 0)
				return PARAM_ERROR;

			// Valid case
			int iBarcodeLength = barcodeData.length;

			try
			{
				ByteBuffer param = new ByteBuffer();

				// Each type has its own limit. 2OF5 compressed takes up to 25 digits, and 2OF5
				// uncompressed and EAN13 take up to 12 digits. The 3OF9 types take any bytes, up
				// to 25 or 12.
				if (iBarcodeType == BARCODE_2OF5_COMPRESSED)
				{
					if (!isNumeric(new String(barcodeData), 25))
						return PARAM_ERROR;

					// Valid
					param.appendByte((byte) 2);
				}
				else
				{
					if (iBarcodeType == BARCODE_2OF5_UNCOMPRESSED)
					{
						if (!isNumeric(new String(barcodeData), 12))
							return PARAM_ERROR;

						// Valid
						param.appendByte((byte) 3);
					}
					else
					{
						if (iBarcodeType == BARCODE_3OF9_COMPRESSED)
						{
							if (barcodeData.length > 25)
								return PARAM_ERROR;

							// Valid
							param.appendByte((byte) 0);
						}
						else
						{
							if (iBarcodeType == BARCODE_3OF9_UNCOMPRESSED)
							{
								if (barcodeData.length > 12)
									return PARAM_ERROR;

								// Valid
								param.appendByte((byte) 1);
							}
							else
							{
								if (iBarcodeType == BARCODE_EAN13_STANDARD)
								{
									if (!isNumeric(new String(barcodeData), 12))
										return PARAM_ERROR;

									// Valid
									param.appendByte((byte) 4);
								}
								else
									return PARAM_ERROR;
							}
						}
					}
				}

				// Send the command
				param.appendByte((byte) iBarcodeLength);
				// The length goes out as one byte, which always fits because every accepted
				// payload is at most 25 bytes. The packet is BARCODE_CMD, type, length, then data,
				// so a 12-digit EAN13 payload makes 16 bytes.
				param.appendBytes(barcodeData);
				byte[] commandParam = param.getBuffer();

				byte[] toSend = concatBytes(BARCODE_CMD, commandParam);

				return sendCommandWithTimeout(toSend, 2000);
			} catch (Exception e)
			{
				e.printStackTrace();
				return FAILURE;
			}
		}
		return PARAM_ERROR;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Send Text
	private int sendText(OutputStream outputStream,
			InputStream inputStream, String sTextToPrint)
	{
		// A null or empty string returns PARAM_ERROR without touching the printer.
		if (sTextToPrint == null || sTextToPrint.length() == 0)
			return PARAM_ERROR;

		ByteBuffer textPacket = new ByteBuffer();

		// getBytes uses the platform default charset, so non-ASCII text is sent in that encoding.
		byte[] textData = sTextToPrint.getBytes();

		textPacket.appendBytes(textData);
		// A line ending is added only when the text does not already end in \n or \r: "Hi" goes
		// out as "Hi\n", while "Hi\r" is sent unchanged.
		if (textData[textData.length - 1] != '\n'
				&& textData[textData.length - 1] != '\r')
			textPacket.appendByte((byte) '\n');

		byte[] toSend = concatBytes(textPacket.getBuffer(), null);
		// Text gets twelve seconds; only the panel button command waits longer.
		return sendCommandWithTimeout(toSend, 12000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Panel Button Enable/Disable
	private int sendPanelButtonCommand(OutputStream outputStream, InputStream inputStream, boolean bMode)
	{
		// prepare the param
		ByteBuffer str = new ByteBuffer();

		// The parameter is inverted relative to bMode: true sends 0 and false sends 1.
		if (bMode == true)
			str.appendByte((byte) 0x00);
		else
			str.appendByte((byte) 0x01);

		// Prepare the param of the cmd
		byte[] strPacket = str.getBuffer();

		byte[] toSend = concatBytes(PANEL_BUTTON_CMD, strPacket);
		// Forty seconds is the longest response wait in this class.
		return sendCommandWithTimeout(toSend, 40000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Sends a command and decodes every status byte of the response
	private int sendCommandAndGetStatus(byte command[], int filelength) 
	{
		// The 15-byte buffer is only a fallback; once a response shows up, it is replaced by one
		// sized to the pending bytes.
		byte response[] = new byte[15];
		int availableBytes = 0;
		int iRet = 0;
		int i = 0;
		try 
		{
			// Send the command
			outputStream.flush();
			// Flushing and skipping whatever input is already pending makes sure the status read
			// afterwards belongs to this command, not to an earlier one.
			inputStream.skip(inputStream.available());
			outputStream.write(command);
			int iReslen = 0;

			if (help)
				Log.d(TAG, "Command Sent: " + HexString.bufferToHex(command));
			// The flag is cleared before the 700 ms pause and the timer start, so the whole wait
			// can last about 700 ms plus responseTimeout plus one polling step.
			timedOut = false;
			Thread.sleep(700);

			// Start responseTimer
			startResponseTimer(responseTimeout);

			if (help)
				Log.d(TAG, "Response Length : " + inputStream.available());
			
			while (true) 
			{
				// Checked before each 100 ms sleep; bytes arriving end the loop early, and the
				// timer is then cancelled.
				if (timedOut == true) 
				{
					cancelResponseTimer();
					return NO_RESPONSE;
				}

				// Otherwise just wait more and more
				Thread.sleep(100);

				if (inputStream.available() > 0) 
				{	
					// If there is some response
					break;
				}
			}

			// Cancel the responseTimer
			cancelResponseTimer();

			// Sizing the buffer to available() lets one read take everything the printer has sent
			// so far.
			availableBytes = inputStream.available();
			if (availableBytes > 0)
				response = new byte[availableBytes];

			iReslen = inputStream.read(response);

			if (iReslen > 0 && help)
				Log.d(TAG, "Response Received: " + HexString.bufferToHex(response, 0, iReslen));

			// Starting at FAILURE means a read of zero or -1 bytes fails the call.
			iRet = FAILURE;
			// Every byte is decoded up to the first non-success. A reply of two no-error bytes
			// gives SUCCESS, while a no-error byte followed by 65 gives PAPER_OUT after the
			// three-second error delay. Unlike sendCommandWithTimeout, this method does not store
			// its result in returnCode.
			for (i = 0; i < iReslen; i++) 
			{
				iRet = decodeStatusByte(response[i]);
				if (iRet != SUCCESS)
					break;
			}

			if (help)
				Log.d(TAG, "Value i: " + i + ", iReslen: " + iReslen + ", iRet: " + iRet);

			return iRet;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			cancelResponseTimer();
			return FAILURE;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Reads a 16-bit value from the buffer

	private int readUnsignedShort(byte[] aBuffer, int iOffset, boolean bBigEndian)
	{
		// The two bytes are reordered, turned into hex text and parsed base 16, which gives an
		// unsigned 0..65535 value. With bBigEndian=false the bytes are treated as
		// little-endian: {0x42,0x4D} gives 0x4D42.
		byte[] aValBuffer = new byte[2];

		if(bBigEndian)
		{
			aValBuffer[0] = aBuffer[iOffset];
			aValBuffer[1] = aBuffer[iOffset+1];
		}
		else
		{
			aValBuffer[0] = aBuffer[iOffset+1];
			aValBuffer[1] = aBuffer[iOffset];
		}

		return Integer.parseInt(HexString.bufferToHex(aValBuffer), 16);
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	// Sends a command and decodes the first status byte of the response
	private int sendCommandWithTimeout(byte[] toSend, long maxTime)
	{
		// The same send-and-wait steps as sendCommandAndGetStatus, but with the caller's timeout,
		// only the first response byte decoded, and returnCode set on every exit.
		int availableBytes = 0;
		int readBytes = 0;
		byte response[] = new byte[15];
		
		timedOut = false;
		
		try
		{
			// Send the command
			outputStream.flush();
			// Pending input is skipped so that a late reply to a previous command is not taken as
			// this command's status.
			inputStream.skip(inputStream.available());
			outputStream.write(toSend);

			if (help)
				Log.d(TAG,"Command Sent: " + HexString.bufferToHex(toSend));

			// 700 ms pass before the timer starts, so the real limit is maxTime plus 700 ms plus
			// up to one 100 ms poll.
			Thread.sleep(700);
			// Start responseTimer
			startResponseTimer(maxTime);

			if (help)
				Log.d(TAG,"Response Length : " + inputStream.available());

			while (true)
			{
				// Polled before each 100 ms sleep; the loop ends as soon as any byte is available.
				if (timedOut == true)
				{
					cancelResponseTimer();
					
					returnCode = NO_RESPONSE;
					return NO_RESPONSE;
				}

				// Otherwise just wait more and more
				Thread.sleep(100);

				if (inputStream.available() > 0)
				{
					// If there is some response
					break;
				}
			}
			
			// Cancel the responseTimer
			cancelResponseTimer();

			availableBytes = inputStream.available();
			if (availableBytes > 0)
					response = new byte[availableBytes];

			readBytes = inputStream.read(response);
			// Only the first byte counts: a no-error byte followed by 65 still returns SUCCESS.
			if (readBytes > 0)
			{
				if (help)
				{
					Log.d(TAG,"Response Received: " + HexString.bufferToHex(response, 0, readBytes));
				}

				// Translate response
				returnCode = decodeStatusByte(response[0]);
				return returnCode;
			}

			// Reached when read returns 0 or -1 even though bytes were reported available.
			returnCode = FAILURE;
			return FAILURE;
		} catch (Exception e)
		{
			e.printStackTrace();
			cancelResponseTimer();
			returnCode = FAILURE;
			return FAILURE;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------
	// Get Device Info

	private String sendDeviceInfo(OutputStream outputStream, InputStream inputStream, int deviceID)
	{
		String sInfo;
		ByteBuffer param = new ByteBuffer();
		int iParam;

		// Only the two DEVICE_* selectors are accepted; anything else sets PARAM_ERROR and returns
		// null.
		if (deviceID == DEVICE_FIRMWARE_VERSION)
			iParam = 2;
		else if (deviceID == DEVICE_SERIAL_NUMBER)
			iParam = 1;
		else
		{
			returnCode = PARAM_ERROR;
			return null;
		}

		// Prepare the param of the cmd
		param.appendByte((byte) iParam);

		byte[] paramBytes = param.getBuffer();

		byte[] toSend = concatBytes(DEVICE_INFO_CMD, paramBytes);

		// readResponseBytes reads into a 15-byte buffer, so at most 15 bytes of the reply become
		// the string.
		byte[] info = readResponseBytes(toSend);
		// readResponseBytes returns null on timeout or error, with the reason in returnCode.
		if (info == null)
			return null;
		// new String decodes with the platform default charset.
		sInfo = new String(info);

		if (help)
			Log.d(TAG, "The response is : " + sInfo);
		return sInfo;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Starts the response timeout timer

	private void startResponseTimer(long delay)
	{
		try
		{
			// A fresh Timer is made for every wait, and the wait loops cancel it on each of their
			// exits through cancelResponseTimer.
			responseTimer = new Timer();
			responseTimerTask = createResponseTask();

			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");

			// One-shot: the task runs once, after delay milliseconds, unless it is cancelled
			// first.
			responseTimer.schedule(responseTimerTask, delay);
		}
		catch (Exception e)
		{
			returnCode = FAILURE;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Reads the BMP headers of a file

	private boolean readBmpHeader(File imgFile)
	{
		boolean retVal = true;
		// The header is read as two fixed blocks: the 14-byte file header and the first 40 bytes
		// of the info header.
		byte[] imageBuffer = new byte[14];

		// second buffer for BITMAP

		byte[] bitMapBuffer = new byte[40];

		try
		{
			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  1  ");
			FileInputStream fin = new FileInputStream(imgFile);

			if (!imgFile.exists())
			{
				Log.d(TAG, "File Not exist");
			}

			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  1 a ");
			// Read image buffer
			int iReadDataLength = fin.read(imageBuffer, 0, 14);

			if (iReadDataLength > 0 || iReadDataLength == 14)
			{
				byte[] buffer;

				Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  1 b ");
				// Get Type
				buffer = new byte[2];
				System.arraycopy(imageBuffer, 0, buffer, 0, 2);
				// All header fields are little-endian, so the BM signature reads as 0x4D42.
				fileType = readUnsignedShort(buffer, 0, false);

				// Get File Size
				buffer = new byte[4];
				Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  2  ");
				System.arraycopy(imageBuffer, 2, buffer, 0, 4);
				// Offsets 2 and 10 of the file header hold the file size and the pixel data
				// offset.
				fileSize = readInt32(buffer, 0, false);

				// Get Data Offset
				buffer = new byte[4];
				System.arraycopy(imageBuffer, 10, buffer, 0, 4);
				dataOffset = readInt32(buffer, 0, false);

				// Anything without the BM signature is refused.
				if (0x4D42 == fileType)
				{
					// This a valid BMP file

					// Read the Bitmap Info
					int iReslen = fin.read(bitMapBuffer, 0, 40);
					if (iReslen > 0 || iReslen == 40)
					{

						Log.d(TAG, "Data is :\n" + HexString.bufferToHex(bitMapBuffer));
						
						// Get Header Size
						buffer = new byte[4];
						System.arraycopy(bitMapBuffer, 0, buffer, 0, 4);
						// Info header offsets: 0 is the header size, 4 the width, 8 the height, 14
						// the bit count and 20 the image size.
						headerSize = readInt32(buffer, 0, false);

						// Get Width
						buffer = new byte[4];
						Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  3  ");
						System.arraycopy(bitMapBuffer, 4, buffer, 0, 4);
						width = readInt32(buffer, 0, false);

						// Get Height
						buffer = new byte[4];
						System.arraycopy(bitMapBuffer, 8, buffer, 0, 4);
						height = readInt32(buffer, 0, false);

						// Get Bits per pixel - color depth
						buffer = new byte[2];
						System.arraycopy(bitMapBuffer, 14, buffer, 0, 2);

						Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  4  ");
						is24Bit = false;
						// Only 24-bit (0x18) and 32-bit (0x20) images pass; any other depth
						// returns false at once.
						if (buffer[0] == 0x18 && buffer[1] == 0x00)
						{
							// 24 bits per pixel
							is24Bit = true;
						}
						else if (buffer[0] == 0x20 && buffer[1] == 0x00)
						{
							// 32 bits per pixel
							is24Bit = false;
						}
						else
						{
							is24Bit = false;
							return false;
						}

						bitsPerPixel = readUnsignedShort(buffer, 0, false);

						// Get Image Size - Number of bytes
						buffer = new byte[4];
						System.arraycopy(bitMapBuffer, 20, buffer, 0, 4);
						imageSize = readInt32(buffer, 0, false);

						// The stream can be closed here because printDecodedFile opens the file
						// again and skips the header itself.
						fin.close();
						fin.close();
					}
					else
					{
						retVal = false;
					}
				}
				else
				{
					fin.close();
					fin.close();
					retVal = false;
				}

			}
			else
			{
				Log.d(TAG, "Header missing");
				retVal = false;
			}

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			retVal = false;
		} catch (Exception e)
		{
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Checks that the text is numeric and not longer than the given length

	private boolean isNumeric(String toCheck, int length)
	{
		boolean valid = true;
		if (toCheck != null)
		{
			// An over-long string is marked invalid but the digit loop still runs; either way the
			// result is false.
			if (toCheck.length() > length)
				valid = false;

			byte[] toCheckBytes = toCheck.getBytes();
			for (int i = 0; i < toCheckBytes.length; i++)
			{
				// Checked on the encoded bytes, so only ASCII 0 to 9 pass: "0123" is valid, while
				// "12a" and "-1" are not. A null string is invalid, but an empty string passes, so
				// callers must refuse empty input first, as sendBarcode does.
				if (toCheckBytes[i] < '0' || toCheckBytes[i] > '9')
				{
					valid = false;
					break;
				}
			}
		}
		else
			valid = false;
		return valid;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Sends a command and returns the raw response bytes

	private byte[] readResponseBytes(byte[] command)
	{
		int readBytes = 0;
		byte returnBytes[] = null;
		// The reply is read into this fixed 15-byte buffer, so any bytes past 15 stay in the
		// stream until the next send skips them.
		byte response[] = new byte[15];

		timedOut = false;

		try
		{
			// Send the command
			outputStream.flush();
			inputStream.skip(inputStream.available());
			outputStream.write(command);

			if (help)
				Log.d(TAG, "Command Sent: " + HexString.bufferToHex(command));

			Thread.sleep(700);
			// Start responseTimer
			startResponseTimer(responseTimeout);

			if (help)
				Log.d(TAG, "Response Length : " + inputStream.available());
			
			while (true)
			{
				if (timedOut == true)
				{
					cancelResponseTimer();
					returnCode = NO_RESPONSE;
					// On timeout, null comes back with NO_RESPONSE in returnCode.
					return null;
				}

				// Otherwise wait more and more
				Thread.sleep(100);

				if (inputStream.available() > 0)
				{
					// If there is some response
					break;
				}
			}

			// Cancel the responseTimer
			cancelResponseTimer();

			readBytes = inputStream.read(response);
			if (readBytes > 0)
			{
				// Only the bytes actually read are copied out, so the array length equals the
				// reply length.
				returnBytes = new byte[readBytes];
				System.arraycopy(response, 0, returnBytes, 0, readBytes);

				if (help)
					Log.d(TAG, "Response Received: " + HexString.bufferToHex(returnBytes));

				returnCode = SUCCESS;

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cancelResponseTimer();
			returnCode = FAILURE;
		}
		return returnBytes;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Joins two byte arrays

	private byte[] concatBytes(byte[] v1, byte[] v2)
	{
		ByteBuffer buffer = new ByteBuffer();
		try
		{
			buffer.appendBytes(v1);
			buffer.appendBytes(v2);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception while appending yields null instead of a partial packet.
			return null;
		}

		return buffer.getBuffer();
	}


	//-------------------------------------------------------------------------------------------------------------------
	// Justify

	private int setJustify(int type)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		// Only LEGEND_ESC activation can justify text. Because this check comes before
		// ensureConnected, other types get NOT_SUPPORTED without a device reset.
		if (setup.getActivationType() != ActivationType.LEGEND_ESC)
			return NOT_SUPPORTED;

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendJustifyCommand(outputStream, inputStream, type);

	}

	//-------------------------------------------------------------------------------------------------------------------
	// Line spacing

	private int setLineSpacing(int iLine)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		// As with justify, the activation check runs before ensureConnected, so unsupported
		// devices are refused without a reset.
		if (setup.getActivationType() != ActivationType.LEGEND_ESC)
			return NOT_SUPPORTED;

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendLineSpacingCommand(outputStream, inputStream, iLine);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Decodes a 576 pixel wide BMP file and prints it

	private int printDecodedFile(File imgFile)
	{
		int iRet = 0;

		if (help)
			Log.d(TAG, ">>>>>>>>> convertAndPrintNew1...");

		try
		{
			// 4 channels per pixel for a 32-bit image
			int iNoOfChannelsToBeRead = 4;
			int[] iRgbValues = new int[iNoOfChannelsToBeRead];
			int iChar = 0, byteIndex = 0, mask = 0x80, maskedValue = 0, inputVal = 0;
			// The file is opened again and positioned past the 54 header bytes. Pixels are read
			// from there on, which matches files whose data offset is 54.
			FileInputStream fin = new FileInputStream(imgFile);

			int[] bmpbufferTemp = new int[(width * height) / 8];

			Log.d(TAG, "About to start printing.......!\n");

			fin.skip(54);  //Skip the file header
			if (is24Bit)
			{
				iNoOfChannelsToBeRead = 3; // 3 channels per pixel for a 24-bit image
			}

			if (help)
				Log.e(TAG, "Check..........>>>>    con 1   >>>");

			// Only images 576 pixels wide and up to 136 rows high are printed. 576 pixels at 3 or
			// 4 bytes make 1728 or 2304 bytes per row, both multiples of 4, so there is no row
			// padding to skip.
			if(width != 576 ||  height > 136)
			{
				if (help)
				{
					Log.e(TAG, "File size not supported");
				}

				return BMP_FILE_ERROR;
			}
			else
			{
				if (help)
					Log.e(TAG, "Not Yet printing.......!\n"+ is24Bit+ " , " +iNoOfChannelsToBeRead);
				
				for (int y = 0; y < (width * height); y++)
				{
					for (iChar = 0; iChar < iNoOfChannelsToBeRead; iChar++)
					{
						try
						{
							if ((inputVal = fin.read()) != -1)
							{
								iRgbValues[iChar] = inputVal;
							}
							else
							{
								// At end of file the channel loop stops early, and the pixel is
								// judged with the values left from the previous one; the pixel
								// loop itself still runs to the end.
								break;
							}
						}
						catch (Exception e)
						{
							return FAILURE;
						}
					}

					if(is24Bit == false)
					{
						// The same threshold as printImageStream: a pixel is black only when all
						// three channels are below 155.
						if (((iRgbValues[0] ^ 0xff) > 100)
								&& ((iRgbValues[1] ^ 0xff) > 100)
								&& ((iRgbValues[2] ^ 0xff) > 100))
						{
							maskedValue |= mask;
						}
					}
					else
					{
						if (((iRgbValues[0] ^ 0xff) > 100)
								&& ((iRgbValues[1] ^ 0xff) > 100)
								&& ((iRgbValues[2] ^ 0xff) > 100))
						{
							maskedValue |= mask;
						}
					}

					if ((mask = mask >> 1) == 0)
					{
						bmpbufferTemp[byteIndex] = maskedValue;
						byteIndex++;

						mask = 0x80;
						maskedValue = 0;
					}

				}
			}

			if (fin != null)
			{

				try
				{
					fin.close();
					fin.close();
				}
				catch (Exception e)
				{
					if (help)
						Log.d(TAG, "Image Pack Exception in packet formation\n" + e);
				}
			}

			// The bmp buffer must be a multiple of 72 bytes or 576 pixels
			iRet = bmpbufferTemp.length % 72;

			if (help)
			{
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
				Log.d(TAG, "infoWidth : " + width + ", infoHeight : " + height);
				Log.d(TAG, "The bmpbuffer after decoding - Length: " + bmpbufferTemp.length + ", is multiple of 72....> " + iRet);
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
			}

			// 576 pixels pack into 72 bytes per row, so the length is 72 times the height and this
			// check passes for every accepted size.
			if (iRet != 0)
				return BMP_FILE_ERROR;
			else
			{
				iRet = 0;

				byte[] bmpbuffer = new byte[bmpbufferTemp.length];
				byte[] bmpbufferInv = new byte[bmpbufferTemp.length];

				// copy the bitmap contents in temp structure
				for (int j = 0; j < bmpbufferTemp.length; j++)
				{
					bmpbuffer[j] = (byte) (bmpbufferTemp[j] & 0xFF);
				}

				if (help)
					Log.d(TAG,"The Decoded Content:\n" + HexString.bufferToHex(bmpbuffer, 0, 20));

				if (help)
					Log.d(TAG, "TRY....\n");

				// the image data from the file is starts from the bottommost line, so
				// we will have to reverse and print each line

				int k = 0, l = 0;

				byteIndex = 0;
				// Rows are reversed as in printImageStream: with height 136, the 9792 bytes are
				// sent top row first.
				for (k = height - 1; k >= 0; k--)
				{
					for (l = 0; l < width / 8; l++)
					{
						bmpbufferInv[byteIndex] = bmpbuffer[((width / 8) * k) + l];						
						byteIndex++;
					}
				}

				if (help)
				{
					Log.d(TAG,"The Decoded INVERTED Content:\n" + HexString.bufferToHex(bmpbufferInv, 0, 20));
					Log.e(TAG, "FILE IS SUCCESSFULLY DECODED............! >>>>> ");
					Log.d(TAG, "\n OlD is stoppedTRY....\n");
					Log.d(TAG, "The Command is: ");
				}

				// nlines is the row count; 136 gives nL 136 (stored as the byte -120) and nH 0.
				int nlines = bmpbufferInv.length / 72;
				if (help)
					Log.d(TAG, "nlines: " + nlines);

				byte L = (byte) (nlines & 0x0ff);
				byte H = (byte) (nlines >> 8 & 0x0ff);
				byte[] nLnH = { L, H };

				// Create 1256nLnH Packet
				ByteBuffer packet1256nLnH = new ByteBuffer();
				packet1256nLnH.appendBytes(BMP_MAIN_CMD);
				packet1256nLnH.appendBytes(nLnH);
				byte[] b1256nLnH = packet1256nLnH.getBuffer();

				if (help)
				{
					Log.d(TAG, "1256nLnH Packet : " + HexString.bufferToHex(b1256nLnH));
				}

				if (streamHeight > 60)
				{
					return BMP_FILE_ERROR;
				}
				else
				{
					// The row-count packet goes first, with a two-second wait; then the rows are
					// sent and every status byte is checked.
					iRet = sendCommandWithTimeout(concatBytes(b1256nLnH, null), 2000);
					if (help)
						Log.d(TAG, "1256nLnH Resp: " + iRet);

					if (iRet != 0)
						return iRet;
					else
						iRet = sendCommandAndGetStatus(concatBytes(bmpbufferInv, null), streamHeight);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			if (help) 
			{
				Log.d(TAG, "Exception File IO occoured");
				e.printStackTrace();
			}
			return BMP_FILE_ERROR;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return FAILURE;
		}

		return iRet;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Reset

	private int sendReset(OutputStream outputStream, InputStream inputStream)
	{

		// Send the command
		byte[] toSend = concatBytes(RESET_CMD, null);
		// Reset gets four seconds to return its status.
		return sendCommandWithTimeout(toSend, 4000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Set barcode height

	private int sendBarcodeHeight(OutputStream outputStream,
			InputStream inputStream, int iBarcodeHeight)
	{
		// Heights from 0xA2 to 0xFF (162 to 255) are sent as one byte; 100, for example, returns
		// PARAM_ERROR.
		if (iBarcodeHeight >= 0xA2 && iBarcodeHeight <= 0xFF)
		{
			ByteBuffer param = new ByteBuffer();
			param.appendByte((byte) iBarcodeHeight);
			byte[] heightParam = param.getBuffer();

			// Send the command
			byte[] toSend = concatBytes(BARCODE_HEIGHT_CMD, heightParam);
			return sendCommandWithTimeout(toSend, 2000);
		}
		return PARAM_ERROR;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Page mode text

	private int sendPageModeText(OutputStream outputStream,
			InputStream inputStream, String sTextToPrint)
	{
		// The text is trimmed, so a blank string is refused like a missing one.
		if (sTextToPrint == null || sTextToPrint.trim().length() == 0)
		{
			returnCode = PARAM_ERROR;
			return returnCode;
		}

		ByteBuffer textPacket = new ByteBuffer();
		byte[] textData = sTextToPrint.trim().getBytes();

		textPacket.appendBytes(textData);
		// trim has already removed any trailing \n and \r, so a newline is always appended: "
		// abc\n" goes out as "abc\n".
		if (textData[textData.length - 1] != '\n'
				&& textData[textData.length - 1] != '\r')
			textPacket.appendByte((byte) '\n');

		byte[] toSend = concatBytes(textPacket.getBuffer(), null);
		// Stored in returnCode as well, because vAddDataToPageMode returns nothing.
		returnCode = sendCommandWithTimeout(toSend, 2000);
		return returnCode;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Panel button

	private int setPanelButton(boolean bMode)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		if (setup.getActivationType() != ActivationType.LEGEND_ESC)
			return NOT_SUPPORTED;

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendPanelButtonCommand(outputStream, inputStream, bMode);

	}

	//------------------------------------------------------------------------------------------------------------------
	// Reads a 32-bit value from the buffer

	private int readInt32(byte aBuffer[], int iOffset, boolean bBigEndian)
	{
		byte[] aValBuffer = new byte[4];

		if(bBigEndian)
		{
			aValBuffer[0] = aBuffer[iOffset];
			aValBuffer[1] = aBuffer[iOffset+1];
			aValBuffer[2] = aBuffer[iOffset+2];
			aValBuffer[3] = aBuffer[iOffset+3];
		}
		else
		{
			aValBuffer[0] = aBuffer[iOffset+3];
			aValBuffer[1] = aBuffer[iOffset+2];
			aValBuffer[2] = aBuffer[iOffset+1];
			aValBuffer[3] = aBuffer[iOffset];
		}
		// The four bytes are put in big-endian order, printed as hex and parsed base 16, so {0x80,
		// 0x01, 0x00, 0x00} read little-endian gives 384. A value with the top bit set is too
		// large for parseInt and throws NumberFormatException, which the header readers catch and
		// report as false.
		return Integer.parseInt(HexString.bufferToHex(aValBuffer), 16);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Whether the response timer has fired
	static boolean readTimedOutFlag()
	{			
		// Static read of the class-wide flag that the wait loops poll.
		return timedOut;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Reads the BMP headers of a stream

	private boolean readBmpHeaderStream(InputStream imgStream)
	{
		// Works like readBmpHeader but reads from the caller's stream. It fills the stream* fields
		// and leaves the stream open and positioned at the pixels for printImageStream.
		boolean retVal = true;
		byte[] imageBuffer = new byte[14];

		// second buffer for BITMAP

		byte[] bitMapBuffer = new byte[40];

		try
		{
			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  1  ");

			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  1 a ");
			// Read image buffer
			int iReadDataLength = imgStream.read(imageBuffer, 0, 14);

			if (iReadDataLength > 0 || iReadDataLength == 14)
			{
				byte[] buffer;

				Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  1 b ");
				// Get Type
				buffer = new byte[2];
				System.arraycopy(imageBuffer, 0, buffer, 0, 2);
				streamFileType = readUnsignedShort(buffer, 0, false);

				// Get File Size
				buffer = new byte[4];
				Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  2  ");
				System.arraycopy(imageBuffer, 2, buffer, 0, 4);
				streamFileSize = readInt32(buffer, 0, false);

				// Get Data Offset
				buffer = new byte[4];
				System.arraycopy(imageBuffer, 10, buffer, 0, 4);
				streamDataOffset = readInt32(buffer, 0, false);

				if (0x4D42 == streamFileType)
				{
					// This a valid BMP file

					// Read the Bitmap Info
					int iReslen = imgStream.read(bitMapBuffer, 0, 40);
					if (iReslen > 0 || iReslen == 40)
					{
						Log.d(TAG, "Data is :\n" + HexString.bufferToHex(bitMapBuffer));
						
						// Get Header Size
						buffer = new byte[4];
						System.arraycopy(bitMapBuffer, 0, buffer, 0, 4);
						streamHeaderSize = readInt32(buffer, 0, false);

						// Get Width
						buffer = new byte[4];
						Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  3  ");
						System.arraycopy(bitMapBuffer, 4, buffer, 0, 4);
						streamWidth = readInt32(buffer, 0, false);

						// Get Height
						buffer = new byte[4];
						System.arraycopy(bitMapBuffer, 8, buffer, 0, 4);
						streamHeight = readInt32(buffer, 0, false);

						// Get Bits per pixel - color depth
						buffer = new byte[2];
						System.arraycopy(bitMapBuffer, 14, buffer, 0, 2);

						Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>  4  ");
						streamIs24Bit = false;
						if (buffer[0] == 0x18 && buffer[1] == 0x00)
						{
							// 24 bits per pixel
							streamIs24Bit = true;
						}
						else if (buffer[0] == 0x20 && buffer[1] == 0x00)
						{
							// 32 bits per pixel
							streamIs24Bit = false;
						}
						else
						{
							streamIs24Bit = false;
							return false;
						}

						streamBitsPerPixel = readUnsignedShort(buffer, 0, false);

						// Get Image Size - Number of bytes
						buffer = new byte[4];
						System.arraycopy(bitMapBuffer, 20, buffer, 0, 4);
						// 54 header bytes have been read at this point, so the skip below moves
						// past the rest; a data offset of 138 skips 84 more bytes.
						streamImageSize = readInt32(buffer, 0, false);
						// the pixels start at the data offset, after a larger info header or a palette
						if (streamDataOffset > 54)
							imgStream.skip(streamDataOffset - 54);
					}
					else
					{
						retVal = false;
					}
				}
				else
				{
					// A stream without the BM signature is refused, and printBmpStream then closes
					// it.
					retVal = false;
				}

			}
			else
			{
				Log.d(TAG, "Header missing");
				retVal = false;
			}

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			retVal = false;
		} catch (Exception e)
		{
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Send barcode text position
	private int sendBarcodeTextPosition(OutputStream outputStream, InputStream inputStream, int iPosition)
	{
		ByteBuffer param = new ByteBuffer();
		byte toAppend = 0;

		// Any value other than the three POSITION selectors returns PARAM_ERROR with nothing sent.
		if (iPosition == BARCODE_POSITION_TOP)
			toAppend = 0x01;
		else
			if (iPosition == BARCODE_POSITION_BOTTOM)
				toAppend = 0x02;
			else
				if (iPosition == BARCODE_POSITION_DEFAULT)
					toAppend = 0x00;
				else
					return PARAM_ERROR;

		param.appendByte(toAppend);

		byte[] paramBytes = param.getBuffer();

		byte[] toSend = concatBytes(BARCODE_TEXT_POSITION_CMD, paramBytes);
		return sendCommandWithTimeout(toSend, 2000);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Take the IO streams from the setup again
	private void reinitializeStreams()
	{
		// Takes Setup's current streams and clears the secondary flag, so the swap happens once
		// each time Setup raises the flag.
		inputStream = setup.getInputStream();
		outputStream = setup.getOutputStream();
		setup.setSecondaryReady(false);

		if (help)
			Log.d(TAG, "IO streams Printer re initialized");
	}

	//------------------------------------------------------------------------------------------------------------------
	// BMP print from a stream

	private int printBmpStream(OutputStream outputStream,  InputStream imgStream)
	{
		int iRet = 0;

		if (help)
			Log.d(TAG, "iBmpPrint_Esc");

		// From here on, printImageStream reads the pixels from where the header parse left the
		// stream, and closes the stream when it finishes decoding or rejects the size.
		if (!readBmpHeaderStream(imgStream))
		{
			// the header was refused, so the pixels are never read
			try
			{
				imgStream.close();
			}
			catch (Exception e)
			{
			}
			return BMP_FILE_ERROR;
		}
		else
		{
			if (help)
				Log.d(TAG, "Got the file INFO........!");

			// Now decode that file and print
			iRet = printImageStream(imgStream);
		}

		return iRet;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Print mode
	private int sendPrintMode(OutputStream outputStream, InputStream inputStream, int iMode)
	{
		byte[] commandSet =null;
		// Any value other than the two mode selectors returns PARAM_ERROR; a mode change waits up
		// to six seconds.
		if (iMode == SET_PAGE_MODE)
			commandSet = PAGE_MODE_CMD;
		else
			if (iMode == SET_STANDARD_MODE)
				commandSet = STANDARD_MODE_CMD;
			else
				return PARAM_ERROR;

		// Send the command
		byte[] toSend = concatBytes(commandSet, null);

		return sendCommandWithTimeout(toSend, 6000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Create Junk Timer Task
	private TimerTask createJunkTask()
	{			
		// The task is built with a reference to this printer.
		return new JunkTimerTask(this);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Start printing
	private int sendStartPrinting(OutputStream outputStream, InputStream inputStream)
	{
		// Send the command
		byte[] toSend = concatBytes(START_PRINTING_CMD, null);

		return sendCommandWithTimeout(toSend, 4000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Font Properties
	private int sendFontProperties(OutputStream outputStream, InputStream inputStream, int iFontProperty)
	{
		byte font = 0;

		// Selector to parameter byte: 16x16 gives 0, 8x16 gives 1, inverse 2, reverse 3, double
		// height 4 and underline 5; any other value gives PARAM_ERROR.
		switch (iFontProperty)
		{
			case FONT_DEFAULT_16X16:
			{
				font = 0;
				break;
			}

			case FONT_DEFAULT_8X16:
			{
				font = 1;
				break;
			}

			case FONT_SET_INVERSE_PRINT:
			{
				font = 2;
				break;
			}

			case FONT_SET_REVERSE_PRINT:
			{
				font = 3;
				break;
			}

			case FONT_SET_DOUBLE_HEIGHT:
			{
				font = 4;
				break;
			}

			case FONT_SET_UNDERLINE:
			{
				font = 5;
				break;
			}

			default:
			{
				return PARAM_ERROR;
			}
		}

		ByteBuffer param = new ByteBuffer();
		param.appendByte(font);

		byte[] paramBytes = param.getBuffer();

		byte[] toSend = concatBytes(FONT_PROPERTIES_CMD, paramBytes);
		return sendCommandWithTimeout(toSend, 2000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Start the junk flush thread and timer
	private void startJunkTimer()
	{
		try
		{
			if (help)
				Log.i(TAG, "Start Junk Timer.........");

			// The flush thread starts reading first; the timer task follows junkTimeout (200 ms)
			// later.
			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();
			junkTimerTask = createJunkTask();

			junkTimer.schedule(junkTimerTask, junkTimeout);

		}
		catch (Exception e)
		{
			returnCode = FAILURE;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Clear buffer

	private int sendClearBuffer(OutputStream outputStream, InputStream inputStream)
	{
	 	if (help)
	 		Log.d(TAG, "ClearBuffer_PM");

		// Send the command
		byte[] toSend = concatBytes(CLEAR_BUFFER_CMD, null);
		int iRet = sendCommandWithTimeout(toSend, 2000);
		// A missing reply counts as success here, so only an error status or an exception fails a
		// buffer clear. returnCode still holds NO_RESPONSE from sendCommandWithTimeout.
		if (iRet == NO_RESPONSE)
			iRet = SUCCESS;

		return iRet;
	}

	// Send justify
	private int sendJustifyCommand(OutputStream outputStream,
			InputStream inputStream, int iJustifyType)
	{
		ByteBuffer param = new ByteBuffer();
		byte toAppend = 0;

		// Any value other than the three JUSTIFY selectors returns PARAM_ERROR with nothing sent.
		if (iJustifyType == JUSTIFY_LEFT)
			toAppend = 0x00;
		else
			if (iJustifyType == JUSTIFY_CENTRE)
				toAppend = 0x01;
			else
				if (iJustifyType == JUSTIFY_RIGHT)
					toAppend = 0x02;
				else
					return PARAM_ERROR;

		param.appendByte(toAppend);
		byte[] paramBytes = param.getBuffer();

		byte[] toSend = concatBytes(JUSTIFY_CMD, paramBytes);
		return sendCommandWithTimeout(toSend, 2000);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Stop the junk flush thread and timer

	private void cancelJunkTimer()
	{
		try
		{
			if (help)
				Log.i(TAG, "Cancel Junk Timer.........");

			// Interrupting the thread makes its current Thread.sleep throw InterruptedException,
			// and the thread's catch turns that into junkFlushed = true and the end of run.
			junkThread.interrupt();
			junkThread = null;

			junkTimer.cancel();
			junkTimerTask = null;
			junkTimer = null;
			junkThread = null;

			// Setting junkFlushed also ends the thread's polling and any wait on the flag.
			junkFlushed = true;
		}
		catch (Exception e)
		{
			returnCode = FAILURE;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Send line spacing command
	private int sendLineSpacingCommand(OutputStream outputStream,InputStream inputStream, int iLine)
	{
		// Spacing travels as one byte, so only 0 to 255 is accepted.
		if (iLine >= 0 && iLine <= 0x000000FF)
		{
			ByteBuffer param = new ByteBuffer();
			param.appendByte((byte) iLine);
			byte[] lineParam = param.getBuffer();
			// Send the command
			byte[] toSend = concatBytes(LINE_SPACING_CMD, lineParam);
			return sendCommandWithTimeout(toSend, 2000);
		}
		return PARAM_ERROR;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Flush can be done here
	private void flushJunkData()
	{
		try
		{
			if (help)
				Log.i(TAG, "FlushJunkData");

			// Cleared before the thread starts, so a true value left from an earlier flush cannot
			// end this wait early.
			junkFlushed = false;

			// Now start the Junk Timer.....
			startJunkTimer();

			do
			{
				if (help)
					Log.e(TAG, "Waiting for Junk......!");
				// Polls every 50 ms. Nothing in this method ends the loop, so another thread must
				// set junkFlushed.
				Thread.sleep(50);
			}
			while(!junkFlushed);
			
			//Cancel Junk timer twice
			cancelJunkTimer();
			cancelJunkTimer();

			if (help)
				Log.i(TAG, "Just a sleep......!");
			
			// After the flush, a fixed half-second pause before returning.
			Thread.sleep(500);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Stop the response timeout timer

	final void cancelResponseTimer()
	{
		try
		{
			// When no timer is running, responseTimer is null; the resulting exception is caught
			// and returnCode becomes FAILURE.
			responseTimer.cancel();
			this.responseTimerTask = null;
			responseTimer = null;

			if (help)
				Log.d(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
		}
		catch (Exception e)
		{
			returnCode = FAILURE;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Send horizontal tab
	private void sendHorizontalTab(OutputStream outputStream,
			InputStream inputStream)
	{
		// Send the command
		byte[] toSend = concatBytes(TAB_CMD, null);
		// The tab's status goes only to returnCode, since vHorizontalTab returns nothing.
		returnCode = sendCommandWithTimeout(toSend, 2000);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Checks activation, license mode and device
	private synchronized int ensureConnected()
	{
		// Synchronized on this printer, so two calls on the same instance cannot reset or verify
		// the device at the same time. If the library is not locked, the result is NOT_ACTIVATED
		// before anything is sent.
		if (!setup.isLibraryLocked())
			return NOT_ACTIVATED;

		ActivationType actType = setup.getActivationType();
		// Only these three activation types are handled, and any other returns NOT_SUPPORTED. An
		// accepted type first calls Setup.resetDevice on the current streams, so each public
		// operation that reaches this point starts with that reset.
		if (actType == ActivationType.PRIDE_ESC || actType == ActivationType.LEGEND_ESC || actType == ActivationType.BOTH_GEN_ESC)
		{
			// Now reset the device
			setup.resetDevice(outputStream, inputStream);

			// Ok, now just look at the license mode
			if (setup.getLicenseMode() != LicenseMode.DEVICE_LIST)
			{
				// FULL_VERSION and DEMO_MODE succeed without checking the device; any other mode
				// that is not DEVICE_LIST is NOT_ACTIVATED.
				if (setup.getLicenseMode() == LicenseMode.FULL_VERSION)
				{
					// No need to verify device
					return SUCCESS;
				}
				else if (setup.getLicenseMode() == LicenseMode.DEMO_MODE)
				{
					// No need to check for legitimacy of the device
						return SUCCESS;
				}
				else
					return NOT_ACTIVATED;
			}

			// Ok if here that means licence mode is device list
			// Make sure that the device is authorized
			if (setup.isDeviceVerified())
			{
				// Well then we don't need to do anything
				return SUCCESS;
			}
			else
			{
				// Well we need to verify the device first
				int iRet = setup.verifyDevice(null, outputStream, inputStream);
				// In DEVICE_LIST mode, an already verified device passes at once. Otherwise
				// verifyDevice decides, and any result other than SUCCESS becomes
				// INVALID_DEVICE_ID.
				if (iRet == SUCCESS)
					return SUCCESS; // Device is now authorized
				else
					return INVALID_DEVICE_ID; // Device invalid
			}
		}

		return NOT_SUPPORTED;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Wait after a printer error

	private void delayAfterError()
	{
		if (help)
			Log.d(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");

		try
		{
			// SystemClock.sleep waits the full three seconds even if the thread is interrupted, so
			// every error status blocks the sender for that long.
			SystemClock.sleep(3000);
		}
		catch (Exception e)
		{
			return;
		}

		if (help)
			Log.d(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Create Timer Task
	private TimerTask createResponseTask()
	{
		// The task is built with a reference to this printer.
		return new ResponseTimerTask(this);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Default line spacing
	private int sendDefaultLineSpacing()
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		// LEGEND_ESC only. The null check after ensureConnected returns FAILURE when no streams
		// are set.
		if (setup.getActivationType() != ActivationType.LEGEND_ESC)
			return NOT_SUPPORTED;

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		if ((inputStream != null) && (outputStream != null))
			return sendDefaultLineSpacingCommand(outputStream, inputStream);
		else
			return FAILURE;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Diagnostic code
	private int sendDiagnose(OutputStream outputStream, InputStream inputStream)
	{
		if (help)
			Log.d(TAG, "iDiagnose_Esc");

		// Send the command
		byte[] toSend = concatBytes(START_PRINTING_CMD_PM, null);
		// The diagnose command is START_PRINTING_CMD_PM, with a two-second wait.
		return sendCommandWithTimeout(toSend, 2000);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Send default line spacing
	private int sendDefaultLineSpacingCommand(OutputStream outputStream, InputStream inputStream)
	{
		// Send the command
		byte[] toSend = concatBytes(DEFAULT_LINE_SPACING_CMD, null);
		return sendCommandWithTimeout(toSend, 2000);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iBarcodePrint(int barcodeType, byte[] barcodeData)
	{
		// Unlike the justify and line spacing helpers, barcode printing accepts all three
		// activation types that ensureConnected allows.
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendBarcode(outputStream, inputStream, barcodeType, barcodeData);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iBmpPrint(Context context, int imageResourceId)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		InputStream imgStream = null;
		
		try
		{
			if (help)
				Log.d(TAG, "Extracting the resourse");

			// openRawResource throws for an unknown id, and that is caught here as BMP_FILE_ERROR.
			imgStream = context.getResources().openRawResource(imageResourceId);

			if (help)
				Log.d(TAG, "Resourse extracted");
		}
		catch (Exception e)
		{
			if (help)
				Log.d(TAG, "Resource not found");

			return BMP_FILE_ERROR;

		}

		ActivationType actType = setup.getActivationType();

		// PRIDE_ESC and BOTH_GEN_ESC print through the 384-pixel stream path; LEGEND_ESC gets
		// NOT_SUPPORTED.
		if(actType == ActivationType.PRIDE_ESC)
		{
			return printBmpStream(outputStream, imgStream);
		}
		else if((actType == ActivationType.LEGEND_ESC))
		{
			return NOT_SUPPORTED;
		}
		else if (actType == ActivationType.BOTH_GEN_ESC)
		{
			return printBmpStream(outputStream, imgStream);
		}
		
		return NOT_SUPPORTED;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iBmpPrint(File imgFile)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		InputStream imgStream = null;
		
		try 
		{
			// The file is read as a stream, so the 384-pixel limits of printImageStream apply here
			// too.
			imgStream = new FileInputStream(imgFile);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return BMP_FILE_ERROR;
		}

		ActivationType actType = setup.getActivationType();

		if(actType == ActivationType.PRIDE_ESC)
		{
			return printBmpStream(outputStream, imgStream);
		}
		else if((actType == ActivationType.LEGEND_ESC))
		{
			return NOT_SUPPORTED;
		}
		else if (actType == ActivationType.BOTH_GEN_ESC)
		{
			return printBmpStream(outputStream, imgStream);
		}
		
		return NOT_SUPPORTED;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iBmpPrint(InputStream isInputStream)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;
		
		ActivationType actType = setup.getActivationType();

		// The caller's stream is read by printBmpStream, which closes it on a bad header;
		// printImageStream closes it when it finishes decoding or rejects the size.
		if(actType == ActivationType.PRIDE_ESC)
		{
			return printBmpStream(outputStream, isInputStream);
		}
		else if((actType == ActivationType.LEGEND_ESC))
		{
			return NOT_SUPPORTED;
		}
		else if (actType == ActivationType.BOTH_GEN_ESC)
		{
			return printBmpStream(outputStream, isInputStream);
		}

		return NOT_SUPPORTED;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iChangeFontStyle(int iCommand, boolean bState)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		if ((inputStream != null) && (outputStream != null))
			return sendFontStyle(outputStream, inputStream, iCommand, bState);
		else
			return FAILURE;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iClearBuffer_PM()
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendClearBuffer(outputStream, inputStream);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iDiagnose()
	{
		// No license check, so this runs in demo mode too; only ensureConnected's checks apply.
		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendDiagnose(outputStream, inputStream);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iGetReturnCode()
	{
		// Reflects the last send or the last void or String call; int results from early checks
		// are not stored here.
		return returnCode;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iPaperFeed(int commandID, int iParam)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;
		
		return sendPaperFeed(outputStream, inputStream, commandID, iParam);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iReset()
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendReset(outputStream, inputStream);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iSetBarcodeHeight(int iBarcodeHeight)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendBarcodeHeight(outputStream, inputStream, iBarcodeHeight);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iSetFontProperties(int iFontProperty)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendFontProperties(outputStream, inputStream, iFontProperty);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iSetMode(int iMode)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendPrintMode(outputStream, inputStream, iMode);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iStartPrinting_PM()
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendStartPrinting(outputStream, inputStream);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iTestPrint()
	{
		// Like iDiagnose, there is no license check, so a test print works in demo mode.
		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendTestPrint(outputStream, inputStream);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public int iTextPrint(String sTextToPrint)
	{
		if (setup.isFullLicense() == false)
			return DEMO_VERSION;

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
			return iRet;

		return sendText(outputStream, inputStream, sTextToPrint);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public String sGetDeviceInfo(int iDeviceID)
	{
		// In demo mode the call only records DEMO_VERSION and returns null.
		if (setup.isFullLicense() == false)
			returnCode = DEMO_VERSION;
		else
		{
			if (setup.isExtraReady() && setup.isSecondaryReady())
				reinitializeStreams();

			int iRet = ensureConnected();

			if (iRet != 0)
			{
				returnCode = iRet;
				return null;
			}
			try
			{
				// A null result leaves the reason in returnCode for a bad selector, a timeout or
				// an exception.
				return sendDeviceInfo(outputStream, inputStream, iDeviceID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				returnCode = FAILURE;
			}
		}
		return null;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void vAddDataToPageMode(String sTextToAdd)
	{
		// Every outcome goes to returnCode: the license and connection failures here, and
		// PARAM_ERROR or the send status from sendPageModeText.
		if (setup.isFullLicense() == false)
		{
			returnCode = DEMO_VERSION;
			return;
		}

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
		{
			returnCode = iRet;
			return;
		}

		if ((inputStream != null) && (outputStream != null))
			sendPageModeText(outputStream, inputStream, sTextToAdd);
		else
			returnCode = FAILURE;
	}

	//-------------------------------------------------------------------------------------------------------------------
	public void vHorizontalTab()
	{
		if (setup.isFullLicense() == false)
		{
			returnCode = DEMO_VERSION;
			return;
		}

		if (setup.isExtraReady() && setup.isSecondaryReady())
			reinitializeStreams();

		int iRet = ensureConnected();

		if (iRet != 0)
		{
			returnCode = iRet;
			return;
		}

		sendHorizontalTab(outputStream, inputStream);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Reads and discards pending input until the flush is marked done
	class JunkFlushThread extends Thread
	{
		/**
		 * Created only by startJunkTimer.
		 */
		private JunkFlushThread()
		{

		}

		/**
		 * Alternates between waiting for input and discarding it, until junkFlushed turns true or
		 * the thread is interrupted.
		 */
		@Override
		public void run()
		{
			try
			{
				if (help)
					Log.e(TAG, "Checking the JUNK availability.......!");

				while (true)
				{
					int available = 0;

					// Polls available() every 50 ms while holding the inputStream lock, until
					// bytes show up or the flush is marked done.
					do
					{
						if (help)
							Log.i(TAG, "Check availability : " + available);

						synchronized (inputStream)
						{
							available = inputStream.available();
						}

						if (help)
							Log.i(TAG, "Current JUNK availabile : " + available);

						Thread.sleep(50);
					}
					while(available == 0 && !junkFlushed);

					// Lets give another chance.....
					Thread.sleep(25);

					if (help)
						Log.i(TAG, "toWaitForJunkAvailability: " + junkFlushed);

					// A completed flush ends the loop even if bytes are still waiting.
					if (junkFlushed)
					{

						if (help)
							Log.i(TAG, "Just another try to kill the thread..!");
						break;
					}

					if (available > 0 && !junkFlushed)
					{
						// Reads the amount that was reported available and drops it.
						byte[] junk = new byte[available];
						int readBytes = 0;

						synchronized (inputStream)
						{
							readBytes = inputStream.read(junk);
						}
						if (help)
							Log.i(TAG, "Something Junk is Available.......: " + available	+ ", and read: " + readBytes);
					}
					Thread.sleep(50);
				}
			}
			catch (Exception e)
			{
				// Any exception, including the InterruptedException that cancelJunkTimer's
				// interrupt raises during a sleep, ends the thread and marks the flush done.
				if (help)
					Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");

				junkFlushed = true;
				e.printStackTrace();
			}
			// Thread.run without a Runnable does nothing, so this only returns.
			super.run();
		}
	}
}
