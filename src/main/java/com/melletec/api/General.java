package com.melletec.api;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class General {
  private final static String TAG = "Acme Device SDK 0.04 Printer";
  
  /**
   * Copied once from Setup.help when the class loads, so later changes to Setup.help are not seen
   * here.
   */
  static volatile boolean help = Setup.help;  

  Setup gSetup;
  byte unusedByte = (byte) 0;
  private InputStream input;
  private OutputStream output;
  byte[] unusedBuffer1;
  byte[] unusedBuffer2;
  int returnCode = 0;//placeholder for return code from func
  static volatile boolean aborted = false;//checked while waiting for a device response

  public final static int FAILURE = -1;
  public final static int SUCCESS = 0;
  public final static int ILLEGAL_LIBRARY = -50;//unlicensed
  public final static int DEMO_VERSION = -51;//demo version
  public final static int INACTIVE_PERIPHERAL = -52;//not available
  public final static int INVALID_DEVICE_ID = -53;//invalid device ID
  public final static int IMPROPER_VOLTAGE = -7;
  public final static int PARAM_ERROR = -10;//null parameters error
  public final static int NO_RESPONSE = -11;//no response from device when expected.
  
  private long timeoutMillis = 15000L;
  private TimerTask timeoutTask;
  private static Timer timeoutTimer;
  private Timer flushTimer;
  private TimerTask flushTask;
  private long flushDelay = 200L;
  InputDrainThread drainThread;
  volatile boolean drainStopped = false;
  
  /**
   * Any null argument is rejected before a field is set.
   */
  public General(Setup setup, OutputStream output, InputStream input)
    throws Exception
  {
    //initialize instance variables
    if ((setup == null) || (output == null) || (input == null)) {
      throw new Exception("Null Parameters");//checking if null parameters are passed.
    }
    this.input = input; //stream from device
    this.output = output; //stream to device
    this.gSetup = setup;//shared setup object
    // Cleared so that a later call reloads the streams from the setup only after barcode ready is
    // set again.
    this.gSetup.setBarcodeReady(false);//set the barcode ready status to false.
  }
  
  private int sendIdentity(OutputStream output, InputStream input)
  { 
   
    // Returns a value from 0 to 255 read from the reply, or PARAM_ERROR, NO_RESPONSE or FAILURE.
    int idStatus = -1;//final number which is recd. from the device.
    if (help) Log.d("inside","identity command");
    
    byte[] ctl = new byte[10];//response from the device
    //start char, command type, command cat, sub cat : identify peripherals
    byte[] cmd = {(byte) 0x8a, (byte) 0xCD, (byte) 0x95, (byte) 0x04};
    
    
    if ((input == null) || (output == null)) {//check whether stream is null
      return PARAM_ERROR;
    } else {
      aborted = false;//reset the timeout flag
      try {
        output.flush();//flush the output stream
        if (help) Log.d(TAG,"inside1 identity command1");
        this.startTimeout();//timeout started
              
        SystemClock.sleep(50L);
        output.write(cmd);
        SystemClock.sleep(500L);
        //read
        synchronized(input){//Ensures all the reading is done for this particular synchronized block, without any other interruptions, while the part of the code enclosed in this is getting executed.
          // Busy wait with no sleep. It ends only when bytes arrive or when aborted is set.
          // aborted is volatile, so a write from another thread is seen here. It is cleared before
          // each command so an earlier abort cannot end this wait.
          while (true) {//wait until the device replies or the timeout aborts
            if (aborted) {
              returnCode = FAILURE;
              cancelTimeout();
              return NO_RESPONSE;
            }
            int avai2 = input.available();//check if the device has replied
            if (avai2 > 0) {
              break;
            }
          }
          cancelTimeout();//cancel the timer started above as the response has come.
          // One read takes only what has already arrived, up to 10 bytes. The 500 ms sleep before
          // the wait gives the reply time to arrive in full.
          input.read(ctl);
        }
        if (help) Log.d("response of", "identity command"+HexString.bufferToHex(ctl));  
      } catch (IOException e1) {
        if (help) Log.d(TAG,"Exception Generated...!");
        return FAILURE;
      }
      // The status byte is masked to 0..255, so it can never collide with the negative error codes
      // this method also returns.
      idStatus = (ctl[4] & 0xFF);
      if (help) Log.d(TAG,"Response of identity command : "+Integer.toHexString(idStatus));
      return idStatus;
    }
  }

  private static byte[] prependByte(byte first, byte[] rest)
  {
    byte[] joined = new byte[1 + rest.length];
    joined[0] = first;
    System.arraycopy(rest, 0, joined, 1, rest.length);
    return joined;
  }
  /**
   * Method To Read The Battery Status
   * @param output stream to the device
   * @param input stream from the device
   * @return battery status, or an error code
   */
  private int readBatteryStatus(OutputStream output, InputStream input)
  { 
    if (help) Log.d(TAG,"inside iGetBatteryStatus1 command");

    byte[] ctl = new byte[10];//response from the device
    //start char, command type, command cat, sub cat : Get Battery status
    byte[] cmd = {(byte) 0x8a, (byte) 0xCD, (byte) 0x96, (byte) 0x04};
    int i;//parsed battery status
        
    if ((input == null) || (output == null)) {//check whether stream is null
      return PARAM_ERROR;
    } else {
      flushJunkData();//clean all the junk to be read from device if any
      aborted = false;//reset the timeout flag
      int readCount = 0;
      try {
        output.flush();
        startTimeout();//timeout started
        SystemClock.sleep(50L);
        output.write(cmd);
        if (help) Log.e(TAG, "Batery status Cmd: " + HexString.bufferToHex(cmd));
        SystemClock.sleep(500L);
        synchronized(input){//Ensures all the reading is done for this particular synchronized block, without any other interruptions, while the part of the code enclosed in this is getting executed.
          while (true) {//wait until the device replies or the timeout aborts
            if (aborted) {
              returnCode = FAILURE;
              cancelTimeout();
              return NO_RESPONSE;
            }
            int avail = input.available();//check if the device has replied
            if (avail > 0) {
              break;
            }
          }
          cancelTimeout();//cancel the timer started above as the response has come.
          readCount =input.read(ctl);
        }
        if (help) Log.e(TAG, "response of Batery status: " + HexString.bufferToHex(ctl));
        
        if(readCount > 0){
                
        if((ctl[0] == (byte)0x80) && (ctl[1] == (byte)0x8A)){
        if (help) Log.d(TAG,"Flushing the 80 received as first byte");
        // The reply is shifted left by one byte so that the 0x8A start byte lands at ctl[0], and
        // readCount drops by one to count the reply alone.
        int shifted = --readCount;//one byte of the 80 will be ignored.
        byte[] cpy = new byte[shifted];
        System.arraycopy(ctl, 1, cpy, 0, shifted);
        System.arraycopy(cpy, 0, ctl, 0, shifted);
        } 
          
        if(ctl[0] != (byte)0x8A){
          if (help) Log.d(TAG, "8a Not Received....");
          return FAILURE;
        }
        }
                   
        // Only replies of exactly 7 or 8 bytes are parsed. Any other count, including zero, falls
        // through to FAILURE.
        if(readCount == 7){
        if(help)Log.d(TAG,"Response of Batry stat for 2 bytes");
        byte[] digits = new byte[1];
        // Each of ctl[3] and ctl[4] is taken as one decimal digit and packed as two nibbles, so
        // the hex text reads as the decimal value: digits 3 and 7 give byte 0x37, "37" and a
        // result of 37.
        digits[0] = (byte)(((ctl[3] & 0xF) << 4) | (ctl[4] & 0xF));
        String s = HexString.bufferToHex(digits);//convert bytes to hex char
      if (help) Log.d(TAG,"Response of Batry stat command <1>: "+s);
      i= Integer.parseInt(s);//convert string char to integer
      if (help) Log.d(TAG,"Response of Batry stat command <2>: "+i);
      return i;
        }
        else if(readCount == 8){
        if(help)Log.d(TAG,"Response of Batry stat for 3 bytes");
        byte[] digits = new byte[2];
        digits[0] = (byte)(ctl[3] & 0xF);
        // Three digits: ctl[3] alone fills the first byte and ctl[4], ctl[5] share the second, so
        // digits 1, 0, 0 give 0x01 0x00, "0100" and a result of 100.
        digits[1] = (byte)(((ctl[4] & 0xF) << 4) | (ctl[5] & 0xF));
        String s = HexString.bufferToHex(digits);
        if (help) Log.d(TAG,"Response of Batry stat command <1>: "+s);
        i= Integer.parseInt(s);
        if (help) Log.d(TAG,"Response of Batry stat command <2>: "+i);
        return i;
        }
      } catch (Exception e){
  if (help) Log.d(TAG,"Exception Generated...!");
  return FAILURE;
        }
  }
    return FAILURE;
    }
  
  private TimerTask createFlushTask()
  {
    return new FlushTimeoutTask(this);
  }
  
  private String readSerialNumber(OutputStream output, InputStream input){
    byte[] ctl = new byte[25];//response from the device
    //start char, command type, command cat, sub cat : Get serial Number
    byte[] cmd = {(byte) 0x8a, (byte) 0xCD, (byte) 0x99, (byte) 0x04};
    int i;//number of bytes recd.
        
    
    try {
      flushJunkData();
      aborted = false;
      output.flush();
      
      SystemClock.sleep(200L);
      if (help) Log.d(TAG, "Get Serial Number Command : " + HexString.bufferToHex(cmd));
      output.write(cmd);
      this.startTimeout();//timeout started
      SystemClock.sleep(300L);
      synchronized(input){//Ensures all the reading is done for this particular synchronized block, without any other interruptions, while the part of the code enclosed in this is getting executed.
        while (true) {//wait until the device replies or the timeout aborts
					if (aborted) {
						returnCode = FAILURE;
						cancelTimeout();
						returnCode = NO_RESPONSE;
						return null;
					}
					
					int avai = input.available();//check if the device has replied
					if (avai > 0) {
						break;
					}
				}
				cancelTimeout();//cancel the timer as the response has come.
				i=input.read(ctl);
        
      }
      
      if (help) Log.e(TAG, "Get Serial status: " + HexString.bufferToHex(ctl));
      String serialNumber = "";
      if (i > 0){
        // Skips the first 3 reply bytes and drops the last one. For example, i = 14 gives 10
        // characters from index 3 to 12. If i is below 4 the length is negative, the constructor
        // throws, and the catch returns null with FAILURE.
        serialNumber = new String(ctl, 3, i-4);
        serialNumber = serialNumber.trim();
        if (help) Log.e(TAG, "Get Serial status: " + serialNumber);
        returnCode = SUCCESS;
        return serialNumber;
      }
      returnCode = FAILURE;
      return null;
    } catch (Exception e) {
      if (help) Log.d(TAG,"Exception Generated...!");
      returnCode = FAILURE;
    }
    return null;
  }
  
  private void startFlushDrain()
  {
    try
    {
    	drainThread = new InputDrainThread();
    	drainThread.start();
    	flushTimer = new Timer();
    	flushTask = createFlushTask();
    	flushTimer.schedule(flushTask, flushDelay);
    }
    catch (Exception e)
    {
      returnCode = FAILURE;
    }
  }
  
  
  
  /**
   * Any byte other than 0x80 or 0x50 maps to FAILURE.
   */
  private int checkReturnByte(byte statusByte)
  {
    int result = FAILURE;
    if (help) Log.d("RETURNCODE","INSIDE VERIFY"+(int)statusByte);
    if (statusByte == (byte)0x80)
    {
    	result = SUCCESS;
    }    
   
    else if (statusByte == (byte)0x50)
    {
      result = IMPROPER_VOLTAGE;
      delayAfterFailure();
    }
    return result;
  }
  
  private String readFirmwareVersion(OutputStream output, InputStream input){
    byte[] ctl = new byte[25];//response from the device
    //start char, command cat, sub cat : Get Firmware Version
    byte[] cmd = {(byte) 0x8a, (byte) 0xCA, (byte) 0x04};
    int i=0;//number of bytes recd.
        
    
    try {
      flushJunkData();
      aborted = false;
      output.flush();
      
      SystemClock.sleep(200L);
      if (help) Log.d(TAG, "Get Firmware Number Command : " + HexString.bufferToHex(cmd));
      output.write(cmd);
      this.startTimeout();//timeout started
      SystemClock.sleep(500L);
      synchronized(input){//Ensures all the reading is done for this particular synchronized block, without any other interruptions, while the part of the code enclosed in this is getting executed.
        while (true) {//wait until the device replies or the timeout aborts
					if (aborted) {
						returnCode = FAILURE;
						cancelTimeout();
						returnCode = NO_RESPONSE;
						return null;
					}
					
					int avai = input.available();//check if the device has replied
					if (avai > 0) {
						break;
					}
				}
				cancelTimeout();//cancel the timer started above as the response has come.
				i=input.read(ctl);
        
      }
      
      if ((help)&&(i > 0)) Log.e(TAG, "Get Firmware Number status: " + HexString.bufferToHex(ctl));
      String serialNumber = "";
      if (i > 0){
        // Skips the first 2 reply bytes and drops the last one. For example, i = 12 gives 9
        // characters. If i is below 3 the constructor throws, and the catch returns null with
        // FAILURE.
        serialNumber = new String(ctl, 2, i-3);
        serialNumber = serialNumber.trim();
        Log.e(TAG, "Get Firmware Number Status: " + serialNumber);
        returnCode = SUCCESS;
        return serialNumber;
      }
      returnCode = FAILURE;
      return null;
    } catch (Exception e) {
    	if (help) {
    		Log.d(TAG,"Exception Generated...!");
    		e.printStackTrace();
    	}
      returnCode = FAILURE;
    }
    return null;
  }
  
  private void stopFlushDrain()
  {
    try
    {
    	drainThread.interrupt();
    	drainThread = null;
    	flushTimer.cancel();
    	flushTask = null;
    	flushTimer = null;
    	drainThread = null;
    	drainStopped = true;
    }
    catch (Exception e)
    {
      returnCode = FAILURE;
    }
  }

  private int printerDiagnose(OutputStream output, InputStream input){
    byte[] ctl = new byte[10];//response from the device
    //start char, command type, sub cat : printer diagnose
    byte[] cmd = {(byte) 0x8a, (byte) 0xC0, (byte) 0x04};
        
    
    if ((input == null) || (output == null)) {//check if input or output stream is null
        return FAILURE;
    }else{
        flushJunkData();//clean all the junk data that may be there on device
        aborted = false;//reset the timeout flag
        try {
        
        output.flush();
        output.write(cmd);
      if (help) Log.d(TAG, "Printer Diagnose Command : " + HexString.bufferToHex(cmd));
      this.startTimeout();//timeout started
     SystemClock.sleep(500L);
      synchronized(input){//Ensures all the reading is done for this particular synchronized block, without any other interruptions, while the part of the code enclosed in this is getting executed.
         while (true) {//wait until the device replies or the timeout aborts
					if (aborted) {
						returnCode = FAILURE;
						cancelTimeout();
						return NO_RESPONSE;
					}
					
					int avai = input.available();//check if the device has replied
					if (avai > 0) {
						break;
					}
				}
				cancelTimeout();//cancel the timer started above as the response has come.
				input.read(ctl);
        
      }
      SystemClock.sleep(1000L);
      
      if (help) Log.d(TAG, "Printer diagnose Resp " + HexString.bufferToHex(ctl));

      
    }catch(IOException e){
    if (help) Log.d(TAG, "printer diagnose exception");
    e.printStackTrace();
    }
    // On an IOException ctl is still all zeros, so this check yields FAILURE. Only 0x80 means
    // success, and 0x50 also costs a 3 s delay.
    return checkReturnByte(ctl[0]);
  }
  }
  
  /**
   * Method to flush junk data if any from the device.
   */
  private void flushJunkData()
  {
    try{
    	if(help)Log.i(TAG, "FlushJunkData");
    	// Must be cleared before the drain starts. The wait below ends only once drainStopped is
    	// true again, either from the drain thread on an error or from another thread. The flush
    	// task is scheduled flushDelay (200 ms) after the drain starts.
    	drainStopped = false;//boolean to stop as soon as drain is over.
    	startFlushDrain();//to start draining the data from the device
    	do{//wait till flushing is completed
    		SystemClock.sleep(50L);
    	}while(!drainStopped);
    	stopFlushDrain();
    	stopFlushDrain();
    	// Each call through here blocks for at least about 550 ms, plus the drain time.
    	SystemClock.sleep(500L);//sleep for 500 milli seconds.
    } catch(Exception e){
    	e.printStackTrace();
    }
  }
  
  private TimerTask createTimeoutTask()
  {
    return new ResponseTimeoutTask(this);
  }
  
  /**
   * Start the timeout timer.
   */
  private void startTimeout()
  {
    try
    {
      // timeoutTimer is static, so every instance shares one timer slot. A newer start replaces
      // the reference held by an earlier one.
      timeoutTimer = new Timer();
      timeoutTask = createTimeoutTask();
     if (help) Log.d(TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
      // After timeoutMillis (15 s, which includes the fixed sleeps) the task is run on the timer
      // thread.
      timeoutTimer.schedule(timeoutTask, timeoutMillis);//Timer started for timeoutMillis
    }
    catch (Exception e)
    {
      returnCode = FAILURE;
    }
  }
  
  /**
   * Cancel the timeout timer.
   */
  final void cancelTimeout()
  {
    try
    {
      // If no timer is set, the NullPointerException is caught here and only returnCode changes to
      // FAILURE.
      timeoutTimer.cancel();
      timeoutTask = null;
      timeoutTimer = null;
     if (help) Log.d(TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
    }
    catch (Exception e)
    {
      returnCode = FAILURE;
    }
  }
  
  /**
   * Reinitialize the Streams.
   */
  private void reinitStreams()
  {
    // The streams passed to the constructor are replaced by the ones the setup now holds.
    this.input = this.gSetup.getInputStream();
    this.output = this.gSetup.getOutputStream();
    // Cleared again so the streams are not reloaded on every call, only after barcode ready is set
    // once more.
    this.gSetup.setBarcodeReady(false);
   if (help) Log.d(TAG, "IO streams Printer re initialized");
  }
  
  /**
   * Method to check whether the prerequisite conditions met.
   * @return 0 if met, else an error code
   */
  private synchronized int prepareDevice()
  {

    int i = -1;
    //checking if the printer is activated or not
    if (this.gSetup.isPrinterMagEnabled()){

      if (this.gSetup.isLicenseChecked()){
        
        this.gSetup.resetStreams(this.output, this.input);

        Setup.LicenseMode localSetupMode = this.gSetup.getLicenseMode();
        if ((localSetupMode == Setup.LicenseMode.DEVICE_LIST))
        {
          if (this.gSetup.isVerified()){
            i = 0;
          }else if (this.gSetup.verifyDevice(null, this.output, this.input) == 10){
            i = 0;
          }else{
            i = -53;
          }
        }else {
          if (localSetupMode == Setup.LicenseMode.FULL_VERSION){
            i = 0;
          }else if (localSetupMode == Setup.LicenseMode.DEMO_MODE){
            i = 0;
          }else{
            i = -50;
          }
        }
      }else{
        i = -50;
      }
    }else{
      i = -52;
    }
    return i;
  }
  
  /**
   * Method to implement a delay of 3 seconds in case of some error.
   */
  private void delayAfterFailure()
  {
    if (help) Log.d(TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
    try
    {
      SystemClock.sleep(3000L);//sleep for 3 seconds.
    }
    catch (Exception e){
      return;
    }
    if (help) Log.d(TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
  }
  
  /**
   * Method To initialize streams and check for diagnose .
   * @return int
   */
  private int initAndDiagnose()
  {
    int returncode=-1;//placeholder
    if (this.gSetup.isAllPeripheralsReady() && this.gSetup.isBarcodeReady())
    {//if barcode reader and others are ready reinit streams
      reinitStreams();
    }
    returncode = prepareDevice();//check for license

    if(returncode != 0){
      return returncode;
    }
    if ((this.input == null)||(this.output == null)) {
      return -1;//some serious issue with device
    }else {
      // The printer commands run in mode 1. changeMode is tried only when the device is not
      // already in mode 1, and only a result of 10 counts.
      if ((this.gSetup.getModeCode() == 1)||(this.gSetup.changeMode(1, this.output, this.input) == 10)){
        returncode = printerDiagnose(this.output, this.input);//do test before starting reading
      }else{
        returncode = INACTIVE_PERIPHERAL;
      }
    }
    return returncode;
  }
  
  public int iGetBatteryStatus()
  {
    // With no activation the device is never contacted.
    if (!this.gSetup.isActivated()) {
      return DEMO_VERSION;//this means that API is in demo version then by pass this   
    }
    // This local shadows the field, so iGetReturnCode does not report the value returned here. It
    // reports only what the helpers set on the field.
    int returnCode = 999;//placeholder for return code
    if ((this.gSetup.isAllPeripheralsReady()) && (this.gSetup.isBarcodeReady()))
    {
    	reinitStreams();//reinit streams if all peripherals and barcode are ready
    }
    returnCode = prepareDevice();//check for license
    if(returnCode != 0){
    	return returnCode;
    }
    if ((this.gSetup.getModeCode() == 1)||(this.gSetup.changeMode(1, this.output, this.input) == 10)){
    	returnCode = readBatteryStatus(this.output, this.input);
    }else{
    	returnCode = INACTIVE_PERIPHERAL;
    }
    return returnCode;
  }
  
  public int iGetReturnCode()
  {
    return this.returnCode;
  }
  public int iIdentifyPeripherals(){
    if (!this.gSetup.isActivated()) {
      return DEMO_VERSION;//evaluation version of API
    }
    int returnCode = 999;
    if ((this.gSetup.isAllPeripheralsReady()) && (this.gSetup.isBarcodeReady())){
      reinitStreams();//reinit streams if all peripherals and barcode are ready
    }
    returnCode = prepareDevice();

    if(returnCode != 0){
      return returnCode;
    }
    if ((this.gSetup.getModeCode() == 1)||(this.gSetup.changeMode(1, this.output, this.input) == 10)){
      returnCode = sendIdentity(this.output,this.input);
    }else{
      returnCode = INACTIVE_PERIPHERAL;
    }
    return returnCode;
  }

  public String sGetFirmwareVersion(){
	  
	  if(help) Log.e(TAG, "In the API Firmware");
	  
    if ((this.gSetup.isAllPeripheralsReady()) && (this.gSetup.isBarcodeReady())){
      reinitStreams();//reinit streams if all peripherals and barcode are ready
    }
    // Stored in the field because this method returns only a String. iGetReturnCode is the only
    // way to see why null came back.
    returnCode  = prepareDevice();
    String v = null;
    if(returnCode != 0){
    	return v;
    }    
    if ((this.gSetup.getModeCode() == 1)||(this.gSetup.changeMode(1, this.output, this.input) == 10))
    {
      if ((this.input == null)||(this.output == null)) {
      returnCode = -1;
      }else{
      v= readFirmwareVersion(this.output,this.input);
      return v;
      }

    }else{
    returnCode = INACTIVE_PERIPHERAL;
    }
    return null;
  }

  public String sGetSerialNumber(){
	  if(help) Log.e(TAG, "In the API");
	  String s = null;
    if ((this.gSetup.isAllPeripheralsReady()) && (this.gSetup.isBarcodeReady())){
      reinitStreams();//reinit streams if all peripherals and barcode are ready
    }
    returnCode  = prepareDevice();
    
    if(returnCode != 0){
    return s;
    }  
    if ((this.gSetup.getModeCode() == 1)||(this.gSetup.changeMode(1, this.output, this.input) == 10))
    {
      if ((this.input == null)||(this.output == null)) {
      returnCode = -1;
      }else{
      s= readSerialNumber(this.output,this.input);
      return s;
      }

    }else{
    returnCode = INACTIVE_PERIPHERAL;
    }
    return null;
  }
  
  /**
   * Thread for flushing the device
   */
  class InputDrainThread
    extends Thread
  {
    private InputDrainThread() {}
    
    @Override
    public void run()
    {
        try
        {
          while (true){
            int count;
            // The drain takes the same lock on input as the command readers, so draining never
            // interleaves with a reply being read.
            synchronized (General.this.input) {
              count = General.this.input.available();
            }
            SystemClock.sleep(50L);//keep looking if some data is there.
            // Data already present, or a stop request, gets one more short pause before acting, so
            // the thread rechecks drainStopped before consuming bytes.
            if ((count != 0) || (General.this.drainStopped)){
              SystemClock.sleep(25L);//wait a little more
              if (General.this.drainStopped){
                break;
              }
              if ((count > 0) && (!General.this.drainStopped))
              {
                // Reads exactly the count already reported as available, so this read does not
                // wait for more data.
                byte[] junk = new byte[count];
                synchronized (General.this.input) {
                  General.this.input.read(junk);
                }
              }
              SystemClock.sleep(50L);
            }
          }
        }
        catch (Exception e)
        {
          General.this.drainStopped = true;
          e.printStackTrace();
        }
      // This thread has no Runnable target, so this call does nothing.
      super.run();
    }
  }
}

/**
 * How Use General Class ??
 * 1. sGetSerialNumber()
 * 2. sGetFirmwareVersion
 * 3. iIdentifyPeripherals
 * 4. iGetBatteryStatus
 * iGetReturnCode()  * getting last error information.
*/
