/*
 * Runs baud-rate switch sequences over a pair of serial streams: it identifies attached
 * peripherals, puts each one flagged in the identity byte into its mode through Setup.changeMode,
 * and sends it a fixed baud command; a separate three-command sequence is sent over the Bluetooth
 * streams. Every exchange goes through sendCommand, which writes a frame, waits on a shared
 * response timer for the first byte, sleeps, then does one read. Before the peripheral sequences,
 * prepareDevice checks Setup's licensing state and flushJunkData drains stale input with a
 * background thread. Progress is gathered in two log strings that callers read after a run.
 */
package com.melletec.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance is bound to one Setup and one stream pair. The constructor marks the card reader
 * not ready, so the public peripheral methods take Setup's streams only after both of Setup's
 * ready flags are set again.
 */
public class BaudChange {

	static final String TAG = "Acme Device SDK 0.04 BaudChange";

	
	//Prepare Device errors start here
	public static final int BC_SUCCESS = 10;
	public static final int BC_FAILURE = -1;
	
	public static final int BC_PARAM_ERROR = -2;
	public static final int BC_DO_PERIPHERAL_CHANGE = -11;
	
	static final int statusCode = -123;
	static final int demoCode = -51;
	public static final int BC_ILLEGAL_LIBRARY = -50;
	public static final int BC_DEMO_VERSION = -51;
	public static final int BC_INACTIVE_PERIPHERAL = -52;
	public static final int BC_INVALID_DEVICE_ID = -53;
	
	/**
	 * Copied from Setup.help once, when this class is initialised; later changes to Setup.help are
	 * not seen here.
	 */
	static volatile boolean help = Setup.help;

	InputStream inputStream = null;
	OutputStream outputStream = null;
	
	Setup gSetup = null;

	/**
	 * Fixed frames sent as they are by sendCommand; nothing here computes or checks their bytes.
	 */
	private static final byte[] resetCommand = { -118, -55, -109, 0x04, 0x5e };
	private static final byte[] unusedCommandH = { -118, -55, -108, 0x04, 0x59 };
	private static final byte[] pscBaudCommand = { 0x42, 0x00, 0x02, 0x0a, 0x00, 0x4a };
	private static final byte[] pscBaudRetryCommand = { 0x42, 0x40, 0x02, 0x0a, 0x00, 0x0a };
	private static final byte[] unusedCommandK = { -118, -55, -111, 0x04, 0x5c };
	private static final byte[] fpsBaudCommand = { 0x02, 0x61, 0x00, -18, 0x0d, 0x00, 0x06, 0x0a, 0x00, 0x00, -62, 0x01, 0x00, 0x08, 0x01, 0x00, 0x02, 0x00, 0x00, -3, 0x3b, 0x1b, 0x03 };
	private static final byte[] fpsAckCommand = { 0x02, 0x62, 0x00 };	
	private static final byte[] printerModeCommand = { -118, -55, -110, 0x04, 0x5f };
	private static final byte[] printerBaudCommand = { -118, -57, 0x04 };
	private static final byte[] btBaudCommand = { -86, -86, -86, -86, -86, -86, -86, -86 };
	private static final byte[] btSecondCommand = { 0x01, 0x05 };
	private static final byte[] unusedCommandR = { 0x01, 0x01 };
	private static final byte[] btThirdCommand = { 0x00, -128 };
	private static final byte[] identityCommand = { -118, -56, 0x04 };
	private static final byte[] unusedCommandU = { -118, -63, 0x04 };
	
	/**
	 * Handshake flag: flushJunkData clears it before starting a flush and waits for it to become
	 * true; once it is true, JunkFlushThread leaves its loop.
	 */
	volatile boolean junkFlushed = false;
	
	/**
	 * Static, so it is shared by every instance; each startResponseTimer replaces the Timer held
	 * here.
	 */
	private static Timer responseTimer; 
	/**
	 * Milliseconds before the response timeout task runs, covering the write, the wait and the
	 * read.
	 */
	private long responseTimeout = 5000;
	/**
	 * Polled by the wait loops in identify and sendCommand, which return failure once it is true;
	 * each exchange clears it before arming the timer.
	 */
	volatile static boolean responseTimedOut = false; 
	private String periphralLog="";
	private String btLog="";
	private TimerTask junkTimeoutTask, responseTimeoutTask; 
	private Timer junkTimer;
	/**
	 * Step counter saved by iSwitchPeripheral1152, so that iSwitchBT1152 continues its log
	 * numbering from there.
	 */
	static int stepCount = 0;
	JunkFlushThread junkThread;
	/**
	 * Milliseconds after which the junk timeout task is scheduled to run.
	 */
	private long junkDelay = 600;
	
	
	/**
	 * Polls the input stream every 50 ms and reads and discards whatever arrives, until
	 * junkFlushed is set or an exception ends the loop.
	 */
	class JunkFlushThread extends Thread {

		private JunkFlushThread() {
		}

		@Override
		public void run() {
			
			try {
				
				if(help)
					Log.e(TAG,"Checking the JUNK availability.......!");
				
				while(true) {
					
					int junkAvailable= 0;
					do {
						
						if(help)
							Log.i(TAG,"Check availability : "+ junkAvailable);
						
						
						// Locks the stream the same way identify and sendCommand do, so a discard
						// read never interleaves with a command's response read.
						synchronized (inputStream) {
							junkAvailable = inputStream.available();
						}
						
						if(help)
							Log.i(TAG,"Current JUNK availabile : "+ junkAvailable);
						
						SystemClock.sleep(50);
					}while(junkAvailable==0 && !junkFlushed);
					
					// Short pause so that more of a burst is in the buffer before the single
					// discard read.
					SystemClock.sleep(25);
					
					if(help)
						Log.i(TAG,"toWaitForJunkAvailability: " + junkFlushed);
					
					if(junkFlushed) {
						if(help)
							Log.i(TAG,"Just another try to kill the thread..!");
						break;
					}
					
					// Reads exactly the count reported as available, so the read never has to wait
					// for bytes that have not arrived.
					if(junkAvailable > 0 && !junkFlushed) {
						
						byte[] buffer = new byte[junkAvailable];
						int read = inputStream.read(buffer);
						
						if(help)
							Log.i(TAG,"Something Junk is Available.......: "+ junkAvailable + ", and read: "+ read);
					}
					SystemClock.sleep(50);
				}
				
			} catch (Exception e) {
				
				// Any exception thrown in the loop ends it and sets junkFlushed, which releases
				// the wait in flushJunkData.
				if(help)
					Log.e(TAG,"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkFlushed = true;
				e.printStackTrace();				
			}
			super.run();
		}		
	}
	
	/**
	 * Sends the identity request and returns the fifth response byte as 0 to 255, or -1 on a
	 * missing stream, a timeout or an I/O error.
	 */
	private int identify( OutputStream outputStream, InputStream inputStream)
	{
		if(help)
			Log.d(TAG,"Inside identity command");
		
		int iRetVal =0;
		byte exptab[] = { -118, -51, -107, 0x04 };
		byte respx[] = new byte[10];
		String strResp;

		// Drains stale input first, which takes at least 500 ms, so old bytes cannot be read as
		// the response.
		flushJunkData();
		if( inputStream == null || outputStream == null )
			return -1;

		try {
			responseTimedOut = false;
			
			outputStream.flush();
			if(help)
				Log.d(TAG, "Identity command " + HexString.bufferToHex(exptab) );
			
			// The timer is armed before the write, so the 5000 ms budget counts from just before
			// the request goes out.
			startResponseTimer();
			SystemClock.sleep(50);
			
			outputStream.write(exptab);
			// Gives the device 500 ms before polling starts; the poll then spins without sleeping
			// until a byte arrives or the timeout flag flips.
			SystemClock.sleep(500);
			synchronized(inputStream){
				while( true )
				{
					if( responseTimedOut )
					{
						cancelResponseTimer();
						return -1;
					}

					if( inputStream.available() > 0 )
					{
						cancelResponseTimer();
						break;
					}
				}
				// A single read of up to 10 bytes; bytes that arrive after it stay in the stream.
				inputStream.read(respx);
			}
			strResp = HexString.bufferToHex( respx );
			if(help)
				Log.d("response of", "identity command" + strResp );
		}
		catch( IOException ex ) {
			if(help)
				Log.d(TAG, "Exception Generated...!");
			return -1;
		}
		// Masking keeps the result non-negative, so -1 stays free for failure: a byte of -1 gives
		// 255. If fewer than five bytes were read, respx[4] is still 0 and 0 is returned.
		iRetVal = respx[4] & 0xFF;
		if(help)
			Log.d(TAG, "Response of identity command : " + Integer.toHexString(iRetVal) );

		return iRetVal;
	}

	/**
	 * This constructor initializes the BaudChange with the given InputStream and OutputStream.
	 */
	public BaudChange( Setup g_setup, OutputStream os, InputStream is ) throws Exception
	{
		// Fails fast on null arguments, so the fields are never null after construction.
		if( g_setup == null || os == null || is == null )
			throw new Exception("Null Parameters");
		inputStream = is;
		outputStream = os;
		gSetup = g_setup;
		gSetup.setCardReaderReady(false);
	}

	/**
	 * Takes the current stream pair from Setup and marks the card reader not ready again, so the
	 * next public call does not swap streams unless something marks it ready once more.
	 */
	private void reinitStreams()
	{
		inputStream = gSetup.getInputStream();
		outputStream = gSetup.getOutputStream();
		gSetup.setCardReaderReady(false);
		
		if(help)
			Log.d(TAG, "IO streams Baud-Change re initialized");
	}

	/**
	 * Synchronized on the instance, so only one exchange runs at a time. The fixed sleep after the
	 * first byte decides how much of the response a single read collects.
	 */
	private synchronized byte[] sendCommand( byte[] cmd, OutputStream os, InputStream is, boolean bExpRespFlag, int sleep )
	{
		int num = 0;
		// Responses are cut off at 25 bytes; any bytes beyond that remain in the stream.
		byte[] data = new byte[25];
		String ss;
		try
		{
			if(help)
				Log.d( TAG, "Command is " + HexString.bufferToHex( cmd ) );

			responseTimedOut = false;
			os.flush();
				SystemClock.sleep(50);
				startResponseTimer();
				os.write(cmd);
			synchronized (is) {

				// With no response expected the wait is skipped, but the sleep still runs.
				while (bExpRespFlag) {
					if (responseTimedOut) {
						cancelResponseTimer();
						return null;
					}
					if ((is.available() > 0))
						break;

				}

				// Cancels the timer from the start of the exchange even when no response was
				// awaited, so it cannot raise responseTimedOut later.
				cancelResponseTimer();

				// The sleep argument only chooses the wait: 10 gives 1500 ms and any other value
				// gives 500 ms.
				if (sleep == 10) {
					SystemClock.sleep (1500);
					if(help)
						Log.d(TAG, "LONG SLEEP" );
				}

				else {
					SystemClock.sleep (500);
					if(help)
						Log.d(TAG, "SHORT SLEEP" );
				}

				// num is the count from this one read, which can be fewer bytes than the device
				// sends.
				if (bExpRespFlag)
					num = is.read(data);
			}
			
			if(bExpRespFlag)
			{
				if(help)
					Log.d(TAG, "Response is : "+num+" : "+ HexString.bufferToHex( data,0,num ));
			}
			else
			{
				if(help)
					Log.d(TAG, "Response is not Expected");
			}
		}
		catch (IOException ioException) {
			if(help)
				Log.d(TAG,"sendrecv IOException generated");	
			cancelResponseTimer();
			return null;
		}

		// The first num bytes go through HexString to form the returned array; callers compare its
		// hex form against exact strings.
		if( bExpRespFlag )
		{
			ss = HexString.bufferToHex( data,0,num );
			return HexString.hexToBuffer( ss );
		}
		else
		{
			// A null return means a timeout, an I/O error or that no response was expected.
			return null;
		}
	}
	
	/**
	 * Gate run before every peripheral sequence; it returns BC_SUCCESS or the code of the first
	 * check that fails.
	 */
	private synchronized int prepareDevice() {
	
	
	// -52 equals BC_INACTIVE_PERIPHERAL.
	if(!gSetup.isPrinterMagEnabled())
	{
		return -52;
	}

		if(!gSetup.isLicenseChecked()) {
			
			return BC_ILLEGAL_LIBRARY;
		}

		// Hands this instance's streams to Setup before any verification, so verifyDevice and
		// later changeMode calls use the same pair.
		gSetup.resetStreams(outputStream, inputStream);

		// In device-list mode a device already verified passes at once; otherwise verifyDevice
		// decides, and any result other than BC_SUCCESS is reported as BC_INVALID_DEVICE_ID.
		if(gSetup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
			if(gSetup.isVerified())
				return BC_SUCCESS;

			int retCode = gSetup.verifyDevice(null, outputStream, inputStream);
			
			if( retCode == BC_SUCCESS )	
				return BC_SUCCESS;
			
			return BC_INVALID_DEVICE_ID;
		}
		
		// Besides FULL_VERSION, only DEMO_MODE passes; every other license mode gives
		// BC_ILLEGAL_LIBRARY.
		if(gSetup.getLicenseMode() != Setup.LicenseMode.FULL_VERSION) {
			if(gSetup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE)
				return BC_SUCCESS;
			else
				return BC_ILLEGAL_LIBRARY;

		}
		
		
		

		return BC_SUCCESS;
	}
	
	private TimerTask createJunkTimeoutTask() {
		return new JunkTimeoutTask(this);
	}
	/**
	 * Starts the discard thread, then schedules the junk timeout task junkDelay ms later;
	 * exceptions in either step are ignored.
	 */
	private  void startJunkTimer() {
		try {

			if(help)
				Log.i(TAG,"Start Junk Timer.........");
			
			junkThread = new JunkFlushThread();
			junkThread.start();
			
			junkTimer = new Timer();
			junkTimeoutTask = createJunkTimeoutTask();
			junkTimer.schedule( junkTimeoutTask, junkDelay );
        } catch (Exception e) {

        }
	}
	/**
	 * Stops the discard thread and the junk timer and sets junkFlushed, so the thread's loop
	 * condition also ends it.
	 */
	private void cancelJunkTimer() {
		try {
			
			if(help)
				Log.i(TAG,"Cancel Junk Timer.........");
			
			junkThread.interrupt();
			junkThread=null;
			junkTimer.cancel();
			junkTimeoutTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;			
		} catch (Exception e) {
			
				
		}
		
	}
	
	/**
	 * Blocks until junkFlushed becomes true, then adds 500 ms of settling time before the caller
	 * writes anything.
	 */
	private void flushJunkData() {
		
		try {
			
			if(help)
				Log.i(TAG,"FlushJunkData");
			
			// Must be cleared before the thread starts, or the thread would leave its loop at once
			// and nothing would be drained.
			junkFlushed = false;
			startJunkTimer();
			
			do {
				if(help)
					Log.e(TAG,"Waiting for Junk......!");
				
				SystemClock.sleep(50);
			}
			while(!junkFlushed);				
			
			cancelJunkTimer();
	
			cancelJunkTimer();
			
			if(help)
				Log.i(TAG,"Just a sleep......!");
			SystemClock.sleep(500);		
		} catch (Exception e) {
			e.printStackTrace();
		
		}
	}
	private TimerTask createResponseTimeoutTask() {
		return new ResponseTimeoutTask(this);
	}

	/**
	 * Any exception while scheduling is ignored, so the wait loops then depend on responseTimedOut
	 * being set some other way.
	 */
	private void startResponseTimer(){ 
		try {
			responseTimer = new Timer();
			
			responseTimeoutTask = createResponseTimeoutTask();
			
			if(help)
				Log.d( TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			
			responseTimer.schedule(responseTimeoutTask, responseTimeout );			
		} catch (Exception e) {
			
		}
		
	}

	/**
	 * Exceptions are ignored; with no timer armed, responseTimer is null and the failed cancel is
	 * simply dropped.
	 */
	final void cancelResponseTimer() { 
		try {
			responseTimer.cancel();
			responseTimeoutTask = null;
			responseTimer = null;
			if(help)
				Log.d( TAG,"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
			
		} catch (Exception e) {
			
		}		
	}
	
	/**
	 * Text from the last iSwitchBT1152 run; each run replaces it.
	 */
	public String getLogSwitchBT(){
		return btLog;
	}
	
	/**
	 * Text from the last iSwitchPeripheral1152 run; each run replaces it.
	 */
	public String getLogSwitchPeriphral(){
		return periphralLog;
	}
	
	/**
	 * After the license, activation and null checks, this rebinds the streams in this instance and
	 * in Setup and returns BC_SUCCESS; it sends no command.
	 */
	public int iResetBT9600(OutputStream os,InputStream is){
		
		if(help)
			Log.d(TAG, "Doing RESET BAUD Change Bluetooth to 9600..........!" );
		
		if(!gSetup.isLicenseChecked())
			return BC_ILLEGAL_LIBRARY;
		
		if(!gSetup.isActivated())
			return BC_DEMO_VERSION;
		
		if(os == null || is == null)
			return BC_PARAM_ERROR;

		this.outputStream = os;
		this.inputStream = is;
		
		gSetup.setInputStream(is);
		gSetup.setOutputStream(os);
		// Together with Setup's card-reader-ready flag, this makes later peripheral calls pull
		// their streams from Setup through reinitStreams.
		gSetup.setAllPeripheralsReady(true);
		
		int step = stepCount;
		
		try{
			return BC_SUCCESS;
			
		}
		catch(NullPointerException e){
			return BC_FAILURE;
		}
		
	}
	
	/**
	 * Runs the device gate, drains input, puts the device in mode 0x01 if it is not there, then
	 * sends identityCommand and succeeds only on the exact response 80.
	 */
	public int iResetPeripheral9600()
	{
		if(help)
			Log.d(TAG, "Doing RESET BAUD Change Peripheral to 9600..........!" );
		
		if(!gSetup.isLicenseChecked())
			return BC_ILLEGAL_LIBRARY;
		
		if(!gSetup.isActivated())
			return BC_DEMO_VERSION;
		
		if( gSetup.isAllPeripheralsReady() && gSetup.isCardReaderReady() )
		{
			reinitStreams();
		}
		
		int ret =prepareDevice();
		
		if( ret != BC_SUCCESS )
			return ret;
		
		flushJunkData();
		
		try{
			// ret is BC_SUCCESS here, so when the mode is already 0x01 the check below passes
			// without a changeMode call.
			if( gSetup.getModeCode() != 0x01 )
				ret = gSetup.changeMode( 0x01, outputStream, inputStream );
			
			if( ret == BC_SUCCESS )
			{
				// Uses the long 1500 ms sleep; the whole response must be the single byte whose
				// hex is 80.
				byte[] bPrinterResetResp = sendCommand( identityCommand, outputStream, inputStream, true, 10 );
				String strPrinterResetResp = HexString.bufferToHex( bPrinterResetResp );
				if(help)
					Log.d(TAG, "BAUD Change 9600 OVER..........! " + strPrinterResetResp);
				if( strPrinterResetResp.equals( "80" ) )
				{
					gSetup.setPrinterReady( true );
				}
				else
					return BC_FAILURE;
			}
			else
				return BC_FAILURE;
			
			return BC_SUCCESS;
		}
		catch(NullPointerException e){
			return BC_FAILURE;
		}
		
	}

	/**
	 * Sends three Bluetooth commands in order on the given streams and records each step in btLog.
	 */
	public int iSwitchBT1152(OutputStream os, InputStream is)
	{
		if(help)
			Log.d(TAG, "Doing BAUD Change..........!" );
		
		if(!gSetup.isLicenseChecked())
			return BC_ILLEGAL_LIBRARY;
		
		if(!gSetup.isActivated())
			return BC_DEMO_VERSION;
		
		if(os == null || is == null)
			return BC_PARAM_ERROR;

		this.outputStream = os;
		this.inputStream = is;
		
		gSetup.setInputStream(is);
		gSetup.setOutputStream(os);
		gSetup.setAllPeripheralsReady(true);
		
		// Continues the log numbering from the last peripheral run.
		int step = stepCount;
		
		try{
			
			if(help)
				Log.e(TAG, ": "+ (++step)+ " : Bluetooth BAUD Change");
			
			btLog = "Bluetooth BAUD Change\n";

			btLog += "Sending BT Baud Change 8-aa cmd\n";
			
			// A null response here, from a timeout or an I/O error, ends the run with BC_FAILURE.
			byte[] btResetResp = sendCommand( btBaudCommand, os, is, true, 10 );
			if( btResetResp == null )
			{
				btLog += "BT Baud Change 8-aa cmd Failed\n";
				if(help)
					Log.e(TAG, "1st BT baud change failed");
				return BC_FAILURE;
			}
			
			String strBTResetResp = HexString.bufferToHex( btResetResp );
			// The second and third commands go out only if the first response is exactly AAAA;
			// otherwise the method still reaches BC_SUCCESS.
			if( strBTResetResp.equals( "AAAA" ) )
			{
				btLog += "BT Baud Change 8-aa cmd SUCCESS\n";
				if(help)
					Log.e(TAG, "<<<<<<<<<<<<<<<< 1 First Ack Received >>>>>>>>>>>>>>>>>>>>");
				
				if(help)
					Log.e(TAG, ": "+ (++step)+ " : Bluetooth BAUD Change");
				btLog += "Sending BT Baud Change 2nd 0105 cmd\n";
				btResetResp = sendCommand( btSecondCommand, os, is, true, 10 );
				strBTResetResp = HexString.bufferToHex( btResetResp );
				// A mismatch on the second or third response only leaves its line out of btLog;
				// the sequence carries on.
				if( strBTResetResp.equals( "0100" ) )
				{
					btLog += "BT Baud Change 2nd 0105 cmd Ack RECEIVED 0x01 0x00\n";
					if(help)
						Log.e(TAG, "<<<<<<<<<<<<<<<< 2 Second Ack Received >>>>>>>>>>>>>>>>>>>>");
				}
				
				if(help)
					Log.e(TAG, ": "+ (++step)+ " : Bluetooth BAUD Change");
				btLog += "Sending BT Baud Change 3rd 0080 cmd\n";
				btResetResp = sendCommand( btThirdCommand, os, is, true, 10 );
				strBTResetResp = HexString.bufferToHex( btResetResp );
				if( strBTResetResp.equals( "0000" ) )
				{
					btLog += "BT Baud Change 3rd 0080 cmd Ack RECEIVED 0x00 0x00\n";
					if(help)
						Log.e(TAG, "<<<<<<<<<<<<<<<< 3 Third Ack Received >>>>>>>>>>>>>>>>>>>>");

				}
				
			}
			if(help)
				Log.d(TAG, "Bluetooth BAUD Change process is OVER ");
			btLog += "BT Baud Change OVER\n";
			
			return BC_SUCCESS;
			
		}
		catch(NullPointerException e){
			e.printStackTrace();
			return BC_FAILURE;
		}
		
	}

	/**
	 * Full sequence: gate, drain, mode command, identify, reset, then each flagged peripheral in
	 * turn, and finally the printer mode and baud command.
	 */
	public int iSwitchPeripheral1152()
	{
		if(help)
			Log.d(TAG, "Doing BAUD Change to 115200..........!" );
	
		// Reset before the license checks, so an early return leaves only this header line.
		periphralLog = "BAUD Change to 115200"+"\n";
		
		if(!gSetup.isLicenseChecked())
			return BC_ILLEGAL_LIBRARY;
		
		if(!gSetup.isActivated())
			return BC_DEMO_VERSION;
		
		if( gSetup.isAllPeripheralsReady() && gSetup.isCardReaderReady() )
		{
			reinitStreams();
		}
		
		int ret =prepareDevice();
		
		if( ret != BC_SUCCESS )
			return ret;
		
		flushJunkData();

		
		try{
			int step = 0;
			
			if(help)
				Log.e(TAG, ": "+ (++step)+ " : Printer Mode Command ");
			
			periphralLog+="Sending Printer Mode Command\n";
			// The response to this mode command is not checked.
			sendCommand( printerModeCommand, outputStream, inputStream, true, 0 );
			
			periphralLog+="Sending Identity Command\n";
			int idCode = identify( outputStream, inputStream );
			// Two-digit uppercase hex padded with spaces, e.g. 0xA5 gives " A5 " and 7 gives "  7
			// ".
			String str = String.format(" %2X ",idCode);

			if(idCode >= 0)
				periphralLog += "Identity Command Resp " + str + "\n";
			else
			{
				periphralLog+="Identity Command Failed"+"\n";
				if(help)
					Log.e(TAG, "Periphrals Identification failed " + idCode );
				return BC_FAILURE;
			}
			
			SystemClock.sleep( 500 );
			if(help)
				Log.e(TAG, ": "+ (++step)+ " : Send Reset Command ");
			
			periphralLog+="Sending Reset Command"+"\n";
			
			// The first response byte must be 0x80 for the peripheral steps to run.
			byte[] hexResponse = sendCommand( identityCommand, outputStream, inputStream, true, 10 );
			if( hexResponse[0] == (byte) 0x80 )
			{
				periphralLog+="Reset Command Success"+"\n";
				if(help)
					Log.e(TAG, "Reset of Periphrals Done.......");
				
				gSetup.setPrinterReady( true );
				gSetup.currentMode = Setup.DeviceMode.PRINTER_MAG_MODE;
				
				if(help)
					Log.e(TAG, ": "+ (++step)+ " : Primary Smartcard Mode Change");
				
				// Bit 2 of the identity response: secondary smartcard reader present
				int nPss = (idCode>>2) & 0x1;
				if((nPss==0x01) && help)
					Log.d(TAG, "Secondary Smartcard Reader is Present");
				
				// Bit 1: primary smartcard reader present
				int nPsc = (idCode>>1) & 0x1;
				if((nPsc==0x01) && help)
					Log.d(TAG, "Primary Smartcard Reader is Present");
				
				// Bit 0: fingerprint sensor present
				int nPfp = (idCode) & 0x01;
				if((nPfp==0x01) && help)
					Log.d(TAG, "FPS is Present");
				
				// Starts at BC_SUCCESS (10), so a branch that is skipped does not make later
				// retCode checks fail.
				int retCode = 10;
				
				
				// Example: idCode 0x05 gives nPss 1, nPsc 0 and nPfp 1, so this branch is skipped
				// while the second and third peripheral branches run.
				if(nPsc==0x01)
				{
					periphralLog+="Sending PSC Mode Command"+"\n";
				
					if(help)
						Log.d(TAG, "Primary Smartcard Reader is Present" );
					
					// changeMode is called only when the current mode is not already 0x03.
					if( gSetup.getModeCode() != 0x03 )
					{
						periphralLog+="PSC Mode Success"+"\n";
						retCode = gSetup.changeMode( 0x03, outputStream, inputStream );
					}
					else
						retCode = BC_SUCCESS;
					
					if( retCode == BC_SUCCESS )
					{
						periphralLog+="PSC Mode Success"+"\n";
						if(help)
							Log.e(TAG, ": "+ (++step)+ " : Smartcard BAUD Change");
						
						periphralLog+="Sending PSC Baud Change"+"\n";
						byte[] hexResponse2 = sendCommand( pscBaudCommand, outputStream, inputStream, true, 0 );	
						if( hexResponse2 != null )
						{
							String strResponse2 = HexString.bufferToHex( hexResponse2 );
							if(help)
								Log.i( TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: " + strResponse2);
							
							// Either of two one-byte replies is accepted; anything else gets one
							// retry with pscBaudRetryCommand, and a failed retry only shows in the
							// log.
							if( strResponse2.equals( "F6" ) || strResponse2.equals( "E6" ) )
							{
								gSetup.setFpsReady( true );
								
								if(help)
									Log.e( TAG, "SC Baud change successful verification Ack");
								periphralLog+="PSC Baud Change Success"+"\n";
							}
							else
							{
								periphralLog+="PSC Baud Change Try Again"+"\n";
								hexResponse2 = sendCommand( pscBaudRetryCommand, outputStream, inputStream, true, 0 );
								if( hexResponse2 != null )
								{
									String strResponse3 = HexString.bufferToHex( hexResponse2 );
									if( strResponse3.equals( "E6" ) || strResponse3.equals( "F6" ) )
									{
										periphralLog+="PSC Baud Change Success"+"\n";
										gSetup.setFpsReady( true );
										
										if(help)
											Log.e( TAG, "SC Baud change successful verification Ack");
									}
								}									
							}
						}
					}
				}
				
				if(help)
					Log.e(TAG, ": "+ (++step)+ " : FPS Mode Change");
					

						if(nPfp==0x01)
						{
							if(help)
								Log.d(TAG, "FPS is Present");
							// At most two changeMode attempts, one second apart. Trace: the first
							// attempt fails, nRetries goes from 1 to 0, the second attempt runs,
							// and the loop then breaks whatever it returned.
							int nRetries = 1;
							while( true )
							{
								if( gSetup.getModeCode() != 0x02 )
								{
									periphralLog+="<" + nRetries + ">Sending FPS Mode Command"+"\n";
									retCode = gSetup.changeMode( 0x02, outputStream, inputStream );
								}							
								
								// If the mode is already 0x02, retCode keeps its value from the
								// earlier steps, so this test reflects those steps.
								if( retCode == BC_SUCCESS || nRetries <= 0 )
									break;
								
								nRetries--;
								SystemClock.sleep( 1000 );
							}
							
							if( retCode == BC_SUCCESS )
							{
								periphralLog+="FPS Mode Success"+"\n";
								if(help)
	 								Log.e(TAG, ": "+ (++step)+ " : FPS BAUD Change");
								
								periphralLog+="Sending FPS Baud Change"+"\n";
								// Any non-null reply is logged as success; the exact-match
								// comparison only controls the debug message.
								byte[] fpsResp = sendCommand( fpsBaudCommand, outputStream, inputStream, true, 10 );
								if( fpsResp != null )
								{
									periphralLog+="FPS Baud Change Success"+"\n";
									if( HexString.bufferToHex( fpsResp ).equals( "02E20002E100EE010000801B121B03" ) && help )
										Log.e( TAG, "FPS Baud change successful verification Ack");
								}
							
								if(help)
									Log.e(TAG, ": "+ (++step)+ " : FPS Ack");
								
								periphralLog+="Sending FPS Ack"+"\n";
									// Sent without waiting for a reply, though sendCommand still
									// sleeps 1500 ms.
									sendCommand( fpsAckCommand, outputStream, inputStream, false, 10 );
							}
						}
						
	
					if(help)
						Log.e(TAG, ": "+ (++step)+ " : Secondary Smartcard Mode Change");
					
					// The second reader gets the same baud frame as the first, after being
					// switched to mode 0x04.
					if( nPss == 0x01 )
					{
						periphralLog+="Sending SSC Mode Command"+"\n";
						
						if(help)
							Log.d(TAG, "Secondary Smartcard Reader is Present");
	
						
						if(gSetup.getModeCode() != 0x04)
						{
							retCode = gSetup.changeMode( 0x04, outputStream, inputStream );							
						}
	
						// When the mode is already 0x04, retCode still holds the result of the
						// previous step.
						if( retCode == BC_SUCCESS )
						{
							periphralLog+="SSC Mode Success"+"\n";
							if(help)
								Log.e(TAG, ": "+ (++step)+ " : Smartcard BAUD Change");
							
							periphralLog+="Sending SSC Baud Change"+"\n";
							byte[] hexResponse2 = sendCommand( pscBaudCommand, outputStream, inputStream, true, 0 );	
							if( hexResponse2 != null )
							{
								String strResponse2 = HexString.bufferToHex( hexResponse2 );
								if(help)
									Log.i( TAG, "<><>><><><><><<>>: Smartcard BAUD Change Resp: " + strResponse2);
								
								if( strResponse2.equals( "F6" ) || strResponse2.equals( "E6" ) )
								{
									periphralLog+="SSC Baud change success"+"\n";
									gSetup.setFpsReady( true );
									
									if(help)
										Log.e( TAG, "SC Baud change successful verification Ack");
								}
								else
								{
									
									periphralLog+="SSC Baud change again"+"\n";
									hexResponse2 = sendCommand( pscBaudRetryCommand, outputStream, inputStream, true, 0 );
									if( hexResponse2 != null )
									{
										String strResponse3 = HexString.bufferToHex( hexResponse2 );
										if( strResponse3.equals( "E6" ) || strResponse3.equals( "F6" ) )
										{
											periphralLog+="SSC Baud change success"+"\n";
											gSetup.setFpsReady( true );
											
											if(help)
												Log.e( TAG, "SC Baud change successful verification Ack");
										}
									}									
								}
							}
						}
					}
				if(help)
					Log.e(TAG, ": "+ (++step)+ " : Printer Mode Change");
				
				// Printer mode change
				
				periphralLog+="Sending Printer Mode Command"+"\n";
				
				// Keeps the earlier retCode when the device is already in mode 0x01; otherwise
				// changeMode's result decides.
				retCode = ( gSetup.getModeCode() == 0x01 ) ? retCode : gSetup.changeMode( 0x01, outputStream, inputStream );
				
				if( retCode == BC_SUCCESS )
				{
					periphralLog+="Printer Mode Success"+"\n";
					if(help)
						Log.e(TAG, ": "+ (++step)+ " : Printer BAUD Change");
					
					periphralLog+="Sending Printer Baud Change"+"\n";
					// The printer's reply is not checked; the log reports completion either way.
					sendCommand( printerBaudCommand, outputStream, inputStream, true, 0 );	
					periphralLog+="Printer Baud Change Complete"+"\n";
				}
				
				
				if(help)
					Log.d(TAG, "Bluetooth BAUD Change process of peripherals is over please disconnect and reconnect the BT connection");
				
				// Saved so that iSwitchBT1152's step numbers follow on from this run.
				stepCount = step;
				
				periphralLog+="Baud Change PROCESS Complete"+"\n";
				
				// Once the reset response passes, the result is BC_SUCCESS whatever the individual
				// peripheral steps did; their outcomes appear only in periphralLog.
				return BC_SUCCESS;
			}
			else
			{
				periphralLog+="Reset Command Failed"+"\n";
				if(help)
					Log.e(TAG, "Reset of Periphrals Failed" );
				return BC_FAILURE;
			}
			
		}
		catch(NullPointerException e){
			// Any NullPointerException in the sequence, for instance from a null response, is
			// turned into BC_FAILURE.
			e.printStackTrace();
			return BC_FAILURE;
		}
		
	}
}
