/*
 * Manages licensing and mode control for an external peripheral unit reached through a pair of
 * streams. blActivateLibrary decrypts an AES/CFB8 license, reading an external storage file if one
 * exists and the supplied stream otherwise, and splits it into lines. From those lines it sets
 * licenseChecked, activated, licenseMode, verified and the peripheral-enabled flags, and may show
 * a dialog. The public iIsDeviceConnected, iReInitializeStreams and iResetDevice calls run only
 * after activation has set both licenseChecked and activated. Each first drains pending input with
 * JunkFlushThread, then sends fixed command frames through sendCommand. changeMode switches the
 * unit between printer, fingerprint, smart-card and serial-port modes and records the result in
 * currentMode, and verifyDevice matches an identifier read from the unit against the license
 * lines.
 */
package com.melletec.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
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

public class Setup
{
	  static final String SDK = 				 	"Contoso Prowess SDK 0.04 ";
	  static final String TAG = 				 	SDK + "Setup";

	    /**
	     * Result codes returned by the public and package methods; SUCCESS is 10, and verifyDevice
	     * compares changeMode's result against the literal 10.
	     */
	    public static final int SUCCESS						= 10;
	    public static final int FAILURE						= -1;
	    public static final int PARAM_ERROR	      =-3;
	    public static final int ILLEGAL_LIBRARY			=-50;
	    public static final int DEMO_VERSION			=-51;
		/**
		 * Mode codes 1 to 6 are the iMode values changeMode accepts and the values getModeCode
		 * returns; INVALID_MODE_CODE is returned while currentMode is INVALID_MODE.
		 */
		static final int PRINTER_MAG_CODE=1;
		static final int FPS_CODE=2;
		static final int PRIMARY_SMARTCARD_CODE=3;
		static final int SECONDARY_SMARTCARD_CODE=4;
		static final int SERIAL_PORT_1_CODE=5;
		static final int SERIAL_PORT_2_CODE=6;
		static final int INVALID_MODE_CODE= -25;
		static final int PERIPHERAL_DISABLED=-52;
	  private final static String TITLE = 			"Prowess SDK";
	  private final static String DEMO_MESSAGE = 	"The Prowess SDK library being used by this Application is a demo version only.\nRights reserved by Acme Devices Inc.";

	  private final static String DEMO_LICENSE_MESSAGE = "This License is a Demo Version of Prowess SDK\nPartially Activated";

	  
	  private final static String FULL_VERSION_MESSAGE = "This is a Full Version of Prowess SDK";
	  private final static String ILLEGAL_MESSAGE = 			  "This is an Illegal Version of Prowess SDK and is Inactivated";
	  
	  /**
	   * When true, enables debug logging throughout; it is static, so one setting applies to every
	   * instance.
	   */
	  static volatile boolean help=false;
	    
	  private final static String VERSION_NUMBER= 			"0.04 ";
	  
	    enum LicenseMode{ DEMO_MODE,FULL_VERSION,DEVICE_LIST,VALIDITY; }
		/**
		 * Fixed command frames sent by sendCommand callers; changeMode builds its own local arrays
		 * for the frames it sends.
		 */
		private static final byte[] primarySmartCardCommand=new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x93,(byte)0x04,(byte)0x5E};
		private static final byte[] FPS_COMMAND=new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x91,(byte)0x04,(byte)0x5C};
		private static final byte[] PRINTER_MODE_COMMAND=new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x92,(byte)0x04,(byte)0x5F};
		private static final byte[] RESET_COMMAND=new byte[]{(byte)0x8A,(byte)0xC8,(byte)0x04};

		/**
		 * Static and volatile, so all instances share one flag; it is cleared before each wait,
		 * and the wait loops in sendCommand and changeMode return as soon as it reads true.
		 */
		static volatile boolean timedOut=false;
		private static String statusText="";
		/**
		 * Its getBytes() form becomes the AES key in decryptLicense, so its byte length must be a
		 * valid AES key length (16, 24 or 32) or Cipher.init throws and activation takes the
		 * exception path.
		 */
		private static String licenseKey="YOUR_16_BYTE_KEY";
		private boolean licenseChecked=false;
		private boolean activated=false;
		private boolean fpsEnabled=false;
		private boolean primarySmartCardEnabled=false;
		private boolean secondarySmartCardEnabled=false;
		private boolean gpsEnabled=false;
		private boolean contactlessEnabled=false;
		private boolean barcodeEnabled=false;
		private boolean printerMagEnabled=false;
		private boolean serialPortEnabled=false;
		/**
		 * Last mode the unit confirmed; changeMode returns SUCCESS without sending anything when
		 * the requested mode already matches.
		 */
		DeviceMode currentMode=DeviceMode.INVALID_MODE;
		
		private boolean serialReady=false;
		private boolean sessionReady=false;
		boolean primarySmartCardActive=false;
		boolean secondarySmartCardActive=false;
		/**
		 * Milliseconds after which the flush timer task runs once draining has started.
		 */
		private long flushDelay=300;
		/**
		 * Volatile because the caller in flushJunkData, JunkFlushThread and stopJunkFlush all read
		 * or write it from different threads.
		 */
		volatile boolean flushDone=false;
		Context context;
		/**
		 * Once set true by resetDevice or resetStreams, every later resetStreams call returns
		 * without sending anything.
		 */
		private volatile boolean resetting=false;
		/**
		 * Milliseconds changeMode waits for the first reply byte after its settle delay.
		 */
		private long responseTimeout=3000;
		/**
		 * Static, so one timer reference is shared by all instances; startCommandTimer replaces it
		 * and cancelCommandTimer clears it.
		 */
		private static Timer commandTimer;
		private TimerTask commandTask;
		private Timer flushTimer;
		private TimerTask flushTask;
		private volatile boolean verified=false;
		private InputStream verifyInput=null;
		LicenseMode licenseMode=LicenseMode.DEMO_MODE;
		private String licenseText="";
		private volatile boolean activationDone=false;
    /**
     * Decrypted license lines; the first eight hold values with their labels removed, and
     * verifyDevice compares the unit identifier against every line.
     */
    String licenseLines[]=new String[0];
    /**
     * Number of bytes read from the start of the license stream and used as the cipher IV.
     */
    private final static int IV_LENGTH = 16;
    
    InputStream inputStream=null;
    OutputStream outputStream=null;
    /**
     * Stream that JunkFlushThread drains; flushJunkData sets it before the thread starts because
     * the thread locks on it.
     */
    InputStream junkInput;
    JunkFlushThread junkThread;
    int retryCount;
	/**
	 * Readiness flags; setAllPeripheralsReady(true) sets every one of them except printerReady and
	 * fpsReady.
	 */
	boolean printerReady=false;
	boolean fpsReady=false;
	boolean allPeripheralsReady=false;
	boolean smartCardReady=false;
	boolean secondarySmartCardReady=false;
	boolean barcodeReady=false;
	boolean gpsReady=false;
	boolean contactlessReady=false;
	boolean serialPortReady=false;
	boolean cardReaderReady=false;
	
    /**
     * Writes one frame and, when recv is true, waits for and returns the reply; it returns null
     * when recv is false, on timeout, or on any exception. Being synchronized on this, it cannot
     * overlap changeMode or verifyDevice on the same instance.
     */
    private synchronized byte[] sendCommand(byte[] command,OutputStream out,InputStream co,boolean recv)
    {
      // Only one read into this 25-byte buffer is made, so any longer reply is cut at 25 bytes and
      // the rest stays in the stream.
      byte[] iVal    	= new byte[25];
      int read;
    try{
      
      if(help)
    	  android.util.Log.d(TAG, "Command is "+HexString.bufferToHex(command));
      timedOut=false;
      out.flush();
      SystemClock.sleep(50);
      // A call that expects a reply gets a 3000 ms limit, and a write-only call gets 1500 ms.
      if(recv)
    	  startCommandTimer(3000);
      else
      	  startCommandTimer(1500);

	  out.write(command);
      // Locking co keeps this read from interleaving with JunkFlushThread, which locks the same
      // stream object while draining it.
      synchronized(co){
      // Busy-polls until timedOut is true (returns null), until at least one byte is available,
      // or, when recv is false, breaks at once after the write.
      while(true)
      {
		if(timedOut)
		{
			cancelCommandTimer();
			if(help)
				android.util.Log.d(TAG, "No Response ");
			return null;
		}
		if(!recv)
			break;
		if(co.available()>0)
			break;
      }
      cancelCommandTimer();
      // After the first byte arrives, the 500 ms pause lets more of the reply accumulate before
      // the single read.
      SystemClock.sleep(500);

      if(recv)
    	  read = co.read(iVal);
      else
    	  read=0;
      }
    
      if( (read > 0) && recv)
      {
        SystemClock.sleep(1000);
        if(help)
        android.util.Log.d(TAG, "Response is : " + read+" : "+HexString.bufferToHex(iVal,0,read) );
      }else{
          if(help)
        android.util.Log.d(TAG, "Response is not Expected");
      }
    }catch(Exception ex)
  	{
  		if(help){
  			android.util.Log.e(TAG, "sendrecv Exception Generated : "+ex);
  			ex.printStackTrace();
  		}
  	
  		return null;
  	}
      // The hex round trip yields an array of exactly read bytes; for example, a 5-byte reply
      // returns a 5-byte array.
      if(recv)
    		  return HexString.hexToBuffer(HexString.bufferToHex(iVal,0, read));
      else
    	  return null;
      
    }

    /**
     * Reads a 16-byte IV from the head of the stream and decrypts the rest with
     * AES/CFB8/NoPadding, keyed by the bytes of alBPass. It returns the plaintext split on
     * newlines, and each chunk is turned into a String with the platform default charset.
     */
    private static String[] decryptLicense(InputStream co,String alBPass)
		throws Exception
	{
        byte iv[] = new byte[IV_LENGTH];
        co.read(iv);
		if(help)
			android.util.Log.d(TAG, ">>> Decrypting");
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(alBPass.getBytes(), "AES"), new IvParameterSpec(iv));
		CipherInputStream in = new CipherInputStream(co, cipher);
        StringBuffer sb = new StringBuffer();
		byte iVal[] = new byte[1024];
		int len;
        // Reads until the cipher stream reports end of stream with -1.
        while ((len = in.read(iVal)) >= 0) {
            sb.append(new String(iVal, 0, len));
        }
        String iStr=sb.toString();
    	if(help)
    		android.util.Log.d(TAG, "Decoded Data : \n"+iStr);
  
        String iComps[] = iStr.split("\n");
    	if(help)
    		android.util.Log.d(TAG, "Decoded Data Lines: "+iComps.length);
        for (int i = 0; i < iComps.length; i++) { 
        	// Only the first eight lines are reduced to the text after their first colon, then
        	// trimmed; for example, "City : Springfield" becomes "Springfield". A line with no
        	// colon keeps its whole trimmed text, because indexOf returns -1 and the substring
        	// starts at 0. Lines from index 8 on are kept as they are.
        	if(i<8)
        	iComps[i] = iComps[i].substring(iComps[i].indexOf(":") + 1).trim();
    		if(help)
    			android.util.Log.d(TAG, "Data i : "+(i+1)+" : "+iComps[i].trim());
        }
        
    	if(help)
    		android.util.Log.d(TAG, ">>> Decrypting Over "+iComps.length);
        return iComps;
	}

	/**
	 * Starts with resetting and activationDone cleared, so each new instance must be activated on
	 * its own.
	 */
	public Setup()
	throws Exception
	{
		resetting=false;
		activationDone=false;
		if(activationDone)
			throw new Exception();
	}
		/**
		 * Creates a fresh Timer and timeout task on every call and schedules the task once after
		 * delay milliseconds; any exception is caught and ignored.
		 */
		private void startCommandTimer(long delay)
		{
			try{
			commandTimer=new Timer();
			commandTask=createCommandTask();
		   	if(help)
					android.util.Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>" );
		       commandTimer.schedule(commandTask, delay);
			}catch(Exception ex) {}
		}

		/**
		 * Cancels and clears the shared timer; when no timer exists, the resulting exception is
		 * caught and ignored.
		 */
		final void cancelCommandTimer()
		{
			try{
			commandTimer.cancel();
			commandTask=null;
			commandTimer=null;
	    	if(help)
				android.util.Log.d(TAG, "<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>" );
			
			}catch(Exception ex) {}
		}

		private void showAlert(Context context,String iTitle, String iMsg)
		{
	    	// The hex string is converted to bytes and decoded by BitmapFactory into the dialog
	    	// icon.
	    	byte[] driverImage = HexString.hexToBuffer("89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082");
	    	Bitmap bitmap = BitmapFactory.decodeByteArray(driverImage, 0, driverImage.length);
	    	BitmapDrawable d = new BitmapDrawable(context.getResources(),  bitmap);
			
		    // The alert cannot be dismissed with back, so DialogOkListener, given this instance,
		    // handles the only way out.
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setTitle(iTitle);
		    builder.setIcon(d).setMessage(iMsg)
		            .setCancelable(false)
		            .setPositiveButton("OK", new DialogOkListener(this));
		    AlertDialog alert = builder.create();
		    alert.show();
		}

		private void showSupportDialog(Context context,String iTitle, String iMsg)
		{
			Bitmap image1 = null;
	    String imagePath="support";
			// Looks up a resource named "support" relative to this class; on an IOException the
			// image stays null and the dialog shows no picture.
			URL url = Setup.class.getResource(imagePath);
	    
		    InputStream i1;
		    
		    try
		    {
		    i1 = url.openStream();
		    image1 = BitmapFactory.decodeStream(i1);
		    i1.close();
		    }catch(IOException ex)
		    {
		    	if(help)
		    		android.util.Log.i(TAG, "Image 1 Error");
		    	ex.printStackTrace();
		    }
		    
			// Builds a title-less dialog on a black scrolling column: an image row, a
			// right-aligned row with iTitle, then a left-aligned row with iMsg.
			Dialog iDialog= 									new Dialog(context);
			iDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    LinearLayout iLl= 							new LinearLayout(context);
	    iLl.setOrientation(LinearLayout.VERTICAL);
	    iLl.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                  LinearLayout.LayoutParams.FILL_PARENT));
	    iLl.setGravity(Gravity.CENTER_HORIZONTAL);
	    iLl.setPadding(5, 5, 5, 5);
	    iLl.setBackgroundColor(Color.BLACK);
	    
	    ScrollView iSv=  								new ScrollView(context);
	    iSv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                  LinearLayout.LayoutParams.WRAP_CONTENT));
	    
	    LinearLayout ll=  							new LinearLayout(context);
	    ll.setOrientation(LinearLayout.HORIZONTAL);
	    ll.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                  LinearLayout.LayoutParams.WRAP_CONTENT));
	    ll.setGravity(Gravity.LEFT);
	    
	    ImageView iv=  							new ImageView(context);
	    iv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                  LinearLayout.LayoutParams.WRAP_CONTENT));
	    iv.setImageBitmap(image1);
	    iv.setScaleType(ImageView.ScaleType.FIT_XY);    
	    
	    ll.addView(iv);
	    iLl.addView(ll);
	    
	    ll=  							new LinearLayout(context);
	    ll.setOrientation(LinearLayout.HORIZONTAL);
	    ll.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                  LinearLayout.LayoutParams.WRAP_CONTENT));
	    ll.setGravity(Gravity.RIGHT);
	    ll.setPadding(5,5, 5, 5);
	    TextView tv=  							new TextView(context);
	    tv.setTextColor(Color.WHITE);
	    tv.setText(iTitle);
	    tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    ll.addView(tv);
	    iLl.addView(ll);
	    
	    ll=  							new LinearLayout(context);
	    ll.setOrientation(LinearLayout.HORIZONTAL);
	    ll.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                                                  LinearLayout.LayoutParams.WRAP_CONTENT));
	    ll.setGravity(Gravity.LEFT);
	    ll.setPadding(5,5,5,5);
	    tv=  							new TextView(context);
	    tv.setTextColor(Color.WHITE);
	    tv.setText(iMsg);
	    tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    ll.addView(tv);
	    iLl.addView(ll);
	    
	    iSv.addView(iLl);
	    
	    iDialog.setContentView(iSv,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
	    iDialog.show();
	    
	    // DialogDismissThread receives the dialog right after show(), and this method returns
	    // without waiting for it.
	    DialogDismissThread iDismissThread= 		new DialogDismissThread(this, iDialog);
	    iDismissThread.start();
		}


		private TimerTask createFlushTask()
		{
			return new FlushTimeoutTask(this);
		}

		private TimerTask createCommandTask()
		{
			return new CommandTimeoutTask(this);
		}

		/**
		 * Drains and discards whatever arrives on junkInput until flushDone becomes true. Each
		 * pass checks available() under the stream lock, sleeps, then either continues while idle,
		 * breaks once done, or reads the bytes that were reported.
		 */
		class JunkFlushThread extends Thread
		{
			private JunkFlushThread()
			{
			}

			public void run()
			{
				try{
					while(true)
					{
						int avlbl;
						synchronized (junkInput) {
							avlbl=junkInput.available();
						}
						SystemClock.sleep(25);
						
						// With no data and no stop request, it keeps polling roughly every 25 ms.
						if((avlbl==0)&&(flushDone==false))
							continue;
						if(flushDone)
							break;
						if((avlbl>0)&&(flushDone==false))
						{
							// Reads only as many bytes as available() reported; for example, 12
							// pending bytes give one 12-byte read, and the data is then dropped.
							byte iJunkData[]=new byte[avlbl];
							int read;
							synchronized (junkInput) {
								 read=junkInput.read(iJunkData);	
							}
							if(help)
							android.util.Log.i(TAG, "Something Junk is Available.......: " + avlbl+", and read: "+read);
						}
						SystemClock.sleep(15);
		       }
			}catch(Exception ex)
			{
				// Any exception from the stream ends draining and sets flushDone, so the wait loop
				// in flushJunkData can finish.
				if(help)
					android.util.Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				flushDone=true;
				ex.printStackTrace();
			}
			super.run();
		}
	}
	/**
	 * The ordinals line up with the mode codes (PRINTER_MAG_MODE is 1 through SERIAL_PORT_2_MODE
	 * at 6), which changeMode relies on when it logs DeviceMode.values()[iMode].
	 */
	enum DeviceMode{INVALID_MODE,PRINTER_MAG_MODE,FPS_MODE,PRIMARY_SMARTCARD_MODE,SECONDARY_SMARTCARD_MODE,
		SERIAL_PORT_1_MODE,SERIAL_PORT_2_MODE}

   
	/**
	 * Decodes a hex string and reads only its second byte as a bitmask: 0x01 fingerprint, 0x02
	 * primary smart card, 0x04 secondary smart card, 0x08 GPS, 0x10 contactless, 0x20 barcode,
	 * 0x40 printer and magnetic card, 0x80 serial port. On success it only sets flags and never
	 * clears them; for example, a second byte of 0x41 enables the fingerprint and printer flags.
	 * Any exception clears all eight flags and returns false.
	 */
	private boolean parsePeripherals(String comps)
	{
    try
    {
    if(help)
       	android.util.Log.d(TAG, "Setup Input: "+comps);
       byte iBarr[]  	= 			HexString.hexToBuffer(comps);
       String dev="Enabled Periphrals : \n";
       if((iBarr[1]&0x01)!=0)
       {
    	   dev+="FPS \n";
    	   fpsEnabled=true;
       }
       if((iBarr[1]&0x02)!=0)
       {
    	   dev+="Primary SmartCard \n";
    	   primarySmartCardEnabled=true;
       }
       if((iBarr[1]&0x04)!=0)
       {
    	   dev+="Secondary SmartCard \n";
    	   secondarySmartCardEnabled=true;
       }
       if((iBarr[1]&0x08)!=0)
       {
    	   dev+="GPS \n";
    	   gpsEnabled=true;
       }
       if((iBarr[1]&0x10)!=0)
       {
    	   dev+="ContactLess Card \n";
    	   contactlessEnabled=true;
       }
       if((iBarr[1]&0x20)!=0)
       {
    	   dev+="BarCode Scanner \n";
    	   barcodeEnabled=true;
       }
       if((iBarr[1]&0x40)!=0)
       {
    	   dev+="Printer and Magnetic Card \n";
    	   printerMagEnabled=true;
       }
       if((iBarr[1]&0x80)!=0)
       {
    	   dev+="Peripheral Serial Port \n";
    	   serialPortEnabled=true;
       }
       if(help)
       	android.util.Log.d(TAG, "Setup Dev: "+dev);
     }catch(Exception ex)
     {
    	 serialPortEnabled=false;
    	 secondarySmartCardEnabled=false;
    	 primarySmartCardEnabled=false;
    	 printerMagEnabled=false;
    	 gpsEnabled=false;
    	 fpsEnabled=false;
    	 contactlessEnabled=false;
    	 barcodeEnabled=false;
         return false;
     }
 			
    return true;
	}

		/**
		 * Starts the draining thread first and then schedules the flush task flushDelay ms later;
		 * exceptions are ignored.
		 */
		private void startJunkFlush()
		{
	        try{
				junkThread=new JunkFlushThread();
				junkThread.start();
		       flushTimer=new Timer();
		       flushTask=createFlushTask();
	       flushTimer.schedule(flushTask, flushDelay);
	        }catch(Exception ex) {}
		}

		/**
		 * Interrupts the drain thread, cancels the flush timer and forces flushDone true;
		 * exceptions are ignored.
		 */
		private void stopJunkFlush()
		{
	        try{
			junkThread.interrupt();
			junkThread=null;
			flushTimer.cancel();
			flushTask=null;
			flushTimer=null;
			junkThread=null;
			flushDone=true;
	        }catch(Exception ex) {}
		}
		/**
		 * Blocks the caller, polling every 25 ms, until flushDone turns true, then stops the
		 * thread and timer. Stream reads by the caller should only start after this returns.
		 */
		private void flushJunkData(InputStream junkIn)
		{
			try{
			// Must be assigned before startJunkFlush, because the thread locks and reads this
			// field as soon as it runs.
			this.junkInput=junkIn;
	         if(help)
	        	 android.util.Log.i(TAG, "FlushJunkData");
	        flushDone=false;
	        startJunkFlush();
				do
				{
					SystemClock.sleep(25);
				}
				while(!flushDone)
				;
				stopJunkFlush();
				stopJunkFlush();
			SystemClock.sleep(10);
				
			if(help)
				android.util.Log.i(TAG, "Junk Over ......!");
      }catch(Exception ex){ex.printStackTrace();}
		}

		/**
		 * Returns PARAM_ERROR on a null stream. Otherwise it stores the streams, marks all
		 * peripherals ready, drains input, sends the printer-mode frame without waiting and then
		 * the reset frame with a reply wait. It returns SUCCESS whether or not the reset was
		 * answered, leaving currentMode at PRINTER_MAG_MODE.
		 */
		private int resetDevice(OutputStream out,InputStream co)
		{
			byte iVal[];
	        if((out==null)||(co==null))
	        	return PARAM_ERROR;
			try {
							setInputStream(co);
							setOutputStream(out);
							setAllPeripheralsReady(true);
			  			    flushJunkData(co); 
							iVal=sendCommand(PRINTER_MODE_COMMAND,out,co,false);
							if((iVal!=null))
								if(help)
								  android.util.Log.d(TAG, "Sending Printer Mode: "+HexString.bufferToHex(iVal));
	
	  	                    SystemClock.sleep(500);
							iVal=sendCommand(RESET_COMMAND,out,co,true);  
							if((iVal!=null))
								if(help)
								android.util.Log.d(TAG, "Reset Deivce : "+HexString.bufferToHex(iVal));
							SystemClock.sleep(1500);
							// Setting resetting here makes later resetStreams calls return without
							// sending anything.
							setResetting(true);
							if(help)
								android.util.Log.d(TAG, "Device MODE is Reset");
						
						   currentMode=DeviceMode.PRINTER_MAG_MODE;
						   return SUCCESS;

			} catch (Exception ex)
			{
			ex.printStackTrace();	
				return FAILURE;
			}
		}
		
		/**
		 * Same preparation as resetDevice, but it sends only the printer-mode frame and waits 1000
		 * ms, then assumes printer mode.
		 */
		private int reinitializeStreams(OutputStream out,InputStream co)
		{
			byte iVal[];
	        if((out==null)||(co==null))
	        	return PARAM_ERROR;
			try {
							setInputStream(co);
							setOutputStream(out);
							setAllPeripheralsReady(true);
			  			    flushJunkData(co); 
							iVal=sendCommand(PRINTER_MODE_COMMAND,out,co,false);
							if((iVal!=null))
								if(help)
								  android.util.Log.d(TAG, "Sending Printer Mode: "+HexString.bufferToHex(iVal));

	  	                    SystemClock.sleep(1000);
						   currentMode=DeviceMode.PRINTER_MAG_MODE;
						   return SUCCESS;

			} catch (Exception ex)
			{
			ex.printStackTrace();	
				return FAILURE;
			}
		}
		/**
		 * Sends the fingerprint-mode frame and treats a missing reply as FAILURE, which lets
		 * iIsDeviceConnected use it as a presence check. A reply to the following printer-mode
		 * frame is only logged, and currentMode ends at PRINTER_MAG_MODE either way.
		 */
		private int initFpsMode(OutputStream out,InputStream co)
		{
			byte iVal[];

	        if((out==null)||(co==null))
	        	return PARAM_ERROR;
			try {

							setInputStream(co);
							setOutputStream(out);
							setAllPeripheralsReady(true);
			  			    flushJunkData(co); 
							if(help)
							  android.util.Log.d(TAG, "Sending Fps Mode: "+HexString.bufferToHex(FPS_COMMAND));
							iVal=sendCommand(FPS_COMMAND,out,co,true);  
							SystemClock.sleep(1000);
							if((iVal==null))
							{
								if(help)
								 android.util.Log.e(TAG, "Response SCR Mode Not Received ");
								return FAILURE;
							}else{
								if(help)
								  android.util.Log.d(TAG, "Response SCR Mode: "+HexString.bufferToHex(iVal));
							}

							iVal=sendCommand(PRINTER_MODE_COMMAND,out,co,true);
							if((iVal!=null))
								if(help)
								  android.util.Log.d(TAG, "Response Prn Mode: "+HexString.bufferToHex(iVal));
							
							currentMode=DeviceMode.PRINTER_MAG_MODE;
							
							return SUCCESS;
			  

			} catch (Exception ex)
			{
			ex.printStackTrace();	
				return FAILURE;
			}
		}




    boolean isLicenseChecked() {
		return licenseChecked;
	}

	boolean isActivated() {
		return activated;
	}

	boolean isFpsEnabled() {
		return fpsEnabled;
	}

	boolean isPrimarySmartCardEnabled() {
		return primarySmartCardEnabled;
	}

	boolean isSecondarySmartCardEnabled() {
		return secondarySmartCardEnabled;
	}

	boolean isGpsEnabled() {
		return gpsEnabled;
	}

	boolean isContactlessEnabled() {
		return contactlessEnabled;
	}

	boolean isBarcodeEnabled() {
		return barcodeEnabled;
	}

	boolean isPrinterMagEnabled() {
		return printerMagEnabled;
	}

	boolean isSerialPortEnabled() {
		return serialPortEnabled;
	}

	boolean isSerialReady() {
		return serialReady;
	}

	boolean isSessionReady() {
		return sessionReady;
	}

	boolean isPrimarySmartCardActive() {
		return primarySmartCardActive;
	}

	boolean isSecondarySmartCardActive() {
		return secondarySmartCardActive;
	}

	  /**
	   * Maps currentMode to its numeric code; INVALID_MODE and any unmatched value give
	   * INVALID_MODE_CODE (-25).
	   */
	  int getModeCode()
	  {
		  switch(this.currentMode)
		{
		case PRINTER_MAG_MODE: return PRINTER_MAG_CODE;
		case FPS_MODE: return FPS_CODE;
		case PRIMARY_SMARTCARD_MODE: return PRIMARY_SMARTCARD_CODE;
		case SECONDARY_SMARTCARD_MODE: return SECONDARY_SMARTCARD_CODE;
		case SERIAL_PORT_1_MODE: return SERIAL_PORT_1_CODE;
		case SERIAL_PORT_2_MODE: return SERIAL_PORT_2_CODE;
		default: return INVALID_MODE_CODE;
		}
	  }
	boolean isResetting() {
		return resetting;
	}

	

	boolean isVerified() {
		return verified;
	}

	LicenseMode getLicenseMode() {
		return licenseMode;
	}

	InputStream getInputStream() {
		return inputStream;
	}

	OutputStream getOutputStream() {
		return outputStream;
	}

	boolean isPrinterReady() {
		return printerReady;
	}

	boolean isFpsReady() {
		return fpsReady;
	}

	boolean isAllPeripheralsReady() {
		return allPeripheralsReady;
	}

	boolean isSmartCardReady() {
		return smartCardReady;
	}

	boolean isSecondarySmartCardReady() {
		return secondarySmartCardReady;
	}

	boolean isBarcodeReady() {
		return barcodeReady;
	}

	boolean isCardReaderReady() {
		return cardReaderReady;
	}

	boolean isGpsReady() {
		return gpsReady;
	}

	boolean isContactlessReady() {
		return contactlessReady;
	}

	boolean isSerialPortReady() {
		return serialPortReady;
	}

	/**
	 * Switches the unit to mode iMode (1 to 6) and returns SUCCESS, FAILURE or
	 * PERIPHERAL_DISABLED. Input is always drained first, even when the call then returns early
	 * because the mode already matches. Only IOException is caught here.
	 */
	int changeMode(int iMode,OutputStream out,InputStream co)
	{
		synchronized (this) {
			
		if(help)
			android.util.Log.d(TAG, "iModeChange From "+currentMode.name());
		if(help)
			android.util.Log.d(TAG, "iModeChange to "+DeviceMode.values()[iMode]);
		byte iMsg[];
		flushJunkData(co);
	    byte printerModeCommand[]= 			 new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x92,(byte)0x04,(byte)0x5F};
	    byte fpsCommand[]= 			 new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x91,(byte)0x04,(byte)0x5C};
	    byte primarySmartCardCommand[]= 			 new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x93,(byte)0x04,(byte)0x5E};
	    byte secondarySmartCardCommand[]= 			 new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x94,(byte)0x04,(byte)0x59};
	    byte serialPort2CommandM5[]= 			 new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x90,(byte)0x04,(byte)0x5D};
	    byte serialPort1CommandM5[]= 			 new byte[]{(byte)0x8A,(byte)0xC9,(byte)0x96,(byte)0x04,(byte)0x5B};
		byte iTmpBuff[]= new byte[8*1024];
		int len;
		try
		{
			switch(iMode)
			{
			// For mode 1 the enabled check comes before the current-mode check, so a disabled
			// printer returns PERIPHERAL_DISABLED even while already in printer mode; modes 2 to 6
			// check the current mode first.
			case 	1: if(!isPrinterMagEnabled())	return PERIPHERAL_DISABLED;
			           if(currentMode==DeviceMode.PRINTER_MAG_MODE) return SUCCESS;
			           iMsg= 			 printerModeCommand;
					break;
			case 	2: if(currentMode==DeviceMode.FPS_MODE) return SUCCESS;
							if(!isFpsEnabled())	return PERIPHERAL_DISABLED;
							  iMsg= 			 fpsCommand;
					break;
			case 	3: if(currentMode==DeviceMode.PRIMARY_SMARTCARD_MODE) return SUCCESS;
							if(!isPrimarySmartCardEnabled()) return PERIPHERAL_DISABLED;
					  		iMsg= 			 primarySmartCardCommand;
					break;
			case 	4:if(currentMode==DeviceMode.SECONDARY_SMARTCARD_MODE) return SUCCESS;
		              if(!isSecondarySmartCardEnabled()) return PERIPHERAL_DISABLED;
				      iMsg= 			 secondarySmartCardCommand;
					break;
			case 	5: if(currentMode==DeviceMode.SERIAL_PORT_1_MODE) return SUCCESS;
			           if(!isSerialPortEnabled())	return PERIPHERAL_DISABLED;
			        iMsg= 			 serialPort1CommandM5;
					break;
			case 	6: if(currentMode==DeviceMode.SERIAL_PORT_2_MODE) return SUCCESS;
		               if(!isSerialPortEnabled())	return PERIPHERAL_DISABLED;
					iMsg= 			 serialPort2CommandM5;
					break;
			// Any iMode outside 1 to 6 returns FAILURE without writing.
			default :	return FAILURE;
			}
				timedOut=false;
				out.flush();
			    SystemClock.sleep(20);
		      	if(help)
		      		android.util.Log.d(TAG, "Mode change  command: "+HexString.bufferToHex(iMsg));
		    			out.write(iMsg);
		    			synchronized (co) {
		    				// The fingerprint mode gets a 2500 ms settle time before the reply
		    				// wait starts, and every other mode gets 200 ms.
		    				if(iMode==2)
		    					SystemClock.sleep(2500);
		    				else
				    			SystemClock.sleep(200);
		    				
		    		      	startCommandTimer(responseTimeout);
		    			while(true)
		    			{
		    		      	if(timedOut)
		    		      	{
		    		      		cancelCommandTimer();
				      			if(help)
				      				android.util.Log.d(TAG, "Mode Change No Response ");
					      		// A timeout on the printer-mode switch is still treated as success
					      		// and records PRINTER_MAG_MODE; a timeout on any other mode
					      		// returns FAILURE.
					      		if(iMode==1)
					      		{
									currentMode=DeviceMode.PRINTER_MAG_MODE;
									if(help)
										android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
					      			return SUCCESS;
					      		}else
					      			return FAILURE;
		    		      	}
		    		      	if(co.available()>0)
		    		      		break;
		    			}
		    		    cancelCommandTimer();
		    			len = co.read(iTmpBuff);
		    			if(help && len > 0)
		    				android.util.Log.d(TAG, "Mode change resp: "+HexString.bufferToHex(iTmpBuff, 0, len));
		    			// Serial-port modes take their status from the first reply byte, and every
		    			// other mode takes it from the last byte read; for example, a 3-byte reply
		    			// is judged by iTmpBuff[2].
		    			if(iMode==SERIAL_PORT_1_CODE||iMode==SERIAL_PORT_2_CODE)
			    			len=0;
					else
						len--;
		    			boolean iSuccess=iTmpBuff[len]==(byte)0x80; // the device acknowledges with 0x80
		    			if(iSuccess)//successful
		    			{
		    				switch(iMode)
		    				{
		    				case PRINTER_MAG_CODE:
		    					currentMode=DeviceMode.PRINTER_MAG_MODE;
		    					if(help)
		    					android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
								break;
		    				case FPS_CODE:
		    					currentMode=DeviceMode.FPS_MODE;
		    					if(help)
		    					android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
							    break;
		    				// Entering either smart-card mode marks that card active and the other
		    				// inactive; the other modes leave both flags unchanged.
		    				case PRIMARY_SMARTCARD_CODE:
		    					currentMode=DeviceMode.PRIMARY_SMARTCARD_MODE;
		    					primarySmartCardActive=true;
		    					secondarySmartCardActive=false;
		    					if(help)
		    					android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
								break;
		    				case SECONDARY_SMARTCARD_CODE:
		    					currentMode=DeviceMode.SECONDARY_SMARTCARD_MODE;
		    					primarySmartCardActive=false;
		    					secondarySmartCardActive=true;
		    					if(help)
		    					android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
								break;
		    				case SERIAL_PORT_1_CODE:
		    					currentMode=DeviceMode.SERIAL_PORT_1_MODE;
		    					if(help)
		    					android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
								break;
		    				case 6:
		    					currentMode=DeviceMode.SERIAL_PORT_2_MODE;
		    					if(help)
		    					android.util.Log.d(TAG, "check current mode command: "+iMode+" "+currentMode);
								break;
		    				}
		    				return SUCCESS;
		    			}else{
		    				return FAILURE;
		    			}
		    			
		    			}
            }catch (IOException ex)
            {
              ex.printStackTrace();
    			if(help)
              android.util.Log.d(TAG, "Mode change Exception is Generated.....!");
            	return FAILURE;
            }
 }
	}
	
	 /**
	  * Returns SUCCESS at once if already verified. Otherwise it ensures printer mode, sends an
	  * identifier query, reads up to 30 bytes, and matches the text after the first colon against
	  * every license line, each trimmed. Any failed mode switch is reported as
	  * PERIPHERAL_DISABLED.
	  */
	 int verifyDevice(String iUid,OutputStream out,InputStream co)
	 {
			synchronized (this) {
		 if(isVerified())
			 return SUCCESS;
		 if((co==null)||(out==null))
			 return FAILURE;
		 verifyInput=co;
		 byte[] iRespBuff=new byte[30];
		 // A changeMode result other than SUCCESS, including a timeout or a disabled printer,
		 // becomes PERIPHERAL_DISABLED.
		 if(getModeCode()!=1)
		 if(changeMode(PRINTER_MAG_CODE, out, co)!=10)
			 return PERIPHERAL_DISABLED;
		 String ldiResp;
			try
		{
			  byte ldiCmd[]=new byte[]{(byte) 0x8A,(byte) 0xCD,(byte) 0x99,0x04};
			  
			  		out.flush();
	      SystemClock.sleep(100);
			
			    	out.write(ldiCmd);
	    // A fixed 1 s wait replaces the timer, followed by one read of whatever has arrived.
	    SystemClock.sleep(1000);
	    
	      int read;
	      synchronized (co) {
			 read = co.read(iRespBuff);
			}
	    if(help)
	     android.util.Log.d(TAG, "Response 1 is "+HexString.bufferToHex(iRespBuff,0,read));
	    byte [] responseBytes=new byte[30];
	    // Takes 20 bytes starting at offset 3; the 10 trailing zero bytes of the 30-byte buffer
	    // are removed by trim(), which strips characters up to the space character.
	    System.arraycopy(iRespBuff, 3, responseBytes, 0, 20);
	    if(help)
	     android.util.Log.d(TAG, "Response 2 is "+HexString.bufferToHex(responseBytes));
	    ldiResp=new String(responseBytes);
	    if(help)
	     android.util.Log.d(TAG, "Response 3 is "+ldiResp.trim());
	    ldiResp=ldiResp.trim();
	    // Keeps only the text after the first colon; for example, "ID:AB12" becomes "AB12", and a
	    // reply without a colon is kept whole.
	    ldiResp=ldiResp.substring(ldiResp.indexOf(":")+1);
		}catch(IOException ex)
		{
			if(help)
			android.util.Log.d(TAG, "Exception Generated...!");
			ex.printStackTrace();
				return FAILURE;
		}
	    String devices[]=licenseLines;
	    boolean complianceMatch=false;
	    if(help)
	    	android.util.Log.d(TAG, ">>>> The device is : "+ldiResp);
	    	// Every license line is a candidate, including the label-stripped header lines, and
	    	// the first equal line sets verified.
	    	for(int i=0;i<devices.length;i++) 
	    		if(ldiResp.equals(devices[i].trim()))
	    		{
	    			setVerified(true);
	    			if(help)
	    				android.util.Log.d(TAG, "The impress device "+devices[i]+" is verified");
	    			complianceMatch=true;
	    			break;
	    		}
	    	
	    		
	    	if(	complianceMatch)
	    	{
	    		if(help)
	    			android.util.Log.d(TAG, "The impress device "+ldiResp+" is verified");
				setVerified(true);
	    		return SUCCESS;
	    	}
		if(help)
			android.util.Log.d(TAG, "The impress device "+ldiResp+" is NOT verified");
	    return FAILURE;
			}
	 }
	 void setLicenseMode(LicenseMode licensemode) {
			this.licenseMode = licensemode;
		}

		void setOutputStream(OutputStream outputStream) {
			this.outputStream = outputStream;
		}

	
    void setLicenseChecked(boolean licenseChecked) {
		this.licenseChecked = licenseChecked;
	}

	void setActivated(boolean activated) {
		this.activated = activated;
	}

	void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	void setSerialReady(boolean serialReady) {
		this.serialReady = serialReady;
	}

	void setSessionReady(boolean sessionReady) {
		this.sessionReady = sessionReady;
	}
	/**
	 * Sends the printer-mode frame and then the reset frame, like resetDevice but without null
	 * checks, draining or stream storage, and does nothing once resetting is true.
	 */
	void resetStreams(OutputStream out,InputStream co)
	{
		if(isResetting())
			return;
		 if(help)
         android.util.Log.d(TAG, "Resetting");
		 byte iVal[];
		  	    iVal=sendCommand(PRINTER_MODE_COMMAND,out,co,false);
	      	if((iVal!=null))
	      		if(help)
	      		android.util.Log.d(TAG, "Printer Mode: "+HexString.bufferToHex(iVal));

		  	   SystemClock.sleep(500);
		  	    iVal=sendCommand(RESET_COMMAND,out,co,true);  
				if((iVal!=null))
					if(help)
					android.util.Log.d(TAG, "Reset Deivce : "+HexString.bufferToHex(iVal));
				SystemClock.sleep(1500);
				setResetting(true);
				if(help)
				 android.util.Log.d(TAG, "Device is Reset");
			

		   currentMode=DeviceMode.PRINTER_MAG_MODE;
	}

	void setPrimarySmartCardActive(boolean primarySmartCardActive) {
		this.primarySmartCardActive = primarySmartCardActive;
	}

	void setSecondarySmartCardActive(boolean secondarySmartCardActive) {
		this.secondarySmartCardActive = secondarySmartCardActive;
	}

	void setResetting(boolean resetting) {
		this.resetting = resetting;
	}

	void setVerified(boolean verified) {
		this.verified = verified;
	}

	void setPrinterReady(boolean printerReady) {
		this.printerReady = printerReady;
	}

	void setFpsReady(boolean fpsReady) {
		this.fpsReady = fpsReady;
	}

	// marking all peripherals ready also marks each single peripheral ready
	void setAllPeripheralsReady(boolean allPeripheralsReady) {
		this.allPeripheralsReady = allPeripheralsReady;
		// Passing false clears only allPeripheralsReady and leaves the individual flags as they
		// were.
		if(allPeripheralsReady)
		{
			smartCardReady=true;
			secondarySmartCardReady=true;
			barcodeReady=true;
			gpsReady=true;
			contactlessReady=true;
			serialPortReady=true;
			cardReaderReady=true;
		}
	}

	void setSmartCardReady(boolean smartCardReady) {
		this.smartCardReady = smartCardReady;
	}

	void setSecondarySmartCardReady(boolean secondarySmartCardReady) {
		this.secondarySmartCardReady = secondarySmartCardReady;
	}

	void setBarcodeReady(boolean barcodeReady) {
		this.barcodeReady = barcodeReady;
	}

	void setCardReaderReady(boolean cardReaderReady) {
		this.cardReaderReady = cardReaderReady;
	}

	void setGpsReady(boolean gpsReady) {
		this.gpsReady = gpsReady;
	}

	void setContactlessReady(boolean contactlessReady) {
		this.contactlessReady = contactlessReady;
	}

	void setSerialPortReady(boolean serialPortReady) {
		this.serialPortReady = serialPortReady;
	}


	  /**
	   * Fails with ILLEGAL_LIBRARY before any activation attempt, and with DEMO_VERSION when
	   * activation left activated false, as demo licenses do. Otherwise it returns the result of
	   * initFpsMode.
	   */
	  public int iIsDeviceConnected(OutputStream out,InputStream co) 
	  {
			if(help) android.util.Log.d(TAG, "iReInitializeStreams");
			if(!isLicenseChecked())
				return ILLEGAL_LIBRARY;
			if(!isActivated())
				return DEMO_VERSION;
			
			return initFpsMode(out, co);
		}	  
	  /**
	   * Same license gate as iIsDeviceConnected, then reinitializeStreams.
	   */
	  public int iReInitializeStreams(OutputStream out,InputStream co) 
	  {
			if(help) android.util.Log.d(TAG, "iReInitializeStreams");
			if(!isLicenseChecked())
				return ILLEGAL_LIBRARY;
			if(!isActivated())
				return DEMO_VERSION;
			
			return reinitializeStreams(out, co);
		}
	  /**
	   * Same license gate, then resetDevice, which also sets resetting.
	   */
	  public int iResetDevice(OutputStream out,InputStream co) 
	  {
			if(help) android.util.Log.d(TAG, "iResetDevice");
			if(!isLicenseChecked())
				return ILLEGAL_LIBRARY;
			if(!isActivated())
				return DEMO_VERSION;
			return resetDevice(out, co);
		}

	  public boolean isLibActivated()
	  {
		  return isActivated();
	  }

    /**
     * Opens the raw resource with the given id and passes it to the stream overload, which adds
     * one stack frame between the caller and that method.
     */
    public boolean blActivateLibrary(Context context, int iResId)
    {
    	return blActivateLibrary(context, context.getResources().openRawResource(iResId));
    }
	  
    /**
     * Decrypts and applies the license, returning true for a demo or recognised full license and
     * false otherwise. Every completed attempt sets licenseChecked, and any exception falls back
     * to demo settings with an alert. The context is stored even when the call returns early.
     */
    public boolean blActivateLibrary(Context context, InputStream in)
    {
    	 this.context=context;
                        
    	// After one successful activation, later calls return true without reading any license.
    	if(activationDone)
    		return true;
    	try{
        	
        // activation is only allowed from within an onCreate method
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    		// Either of two stack depths is accepted because the resource-id overload adds one
    		// frame between the caller and this method.
    		if(stackTrace[3].getMethodName().contains("onCreate")||stackTrace[4].getMethodName().contains("onCreate"))
    		{
    	    	if(help)
    	    		android.util.Log.d(TAG, "onCreate Method Verified");
    		}else
    		{
            	android.util.Log.e(TAG, "Not in onCreate Method, Library is not Activated");
    			return false;
    		}
        	
        	InputStream i1 = new BufferedInputStream(in);
        	File iExt=Environment.getExternalStorageDirectory();
        	InputStream i2;
    		try {
    	    	if(help)
            	android.util.Log.e(TAG, "Location : "+iExt+"/Prowess/ExtLicense");
    			
        		// A license file under external storage takes precedence over the supplied stream;
        		// when it is missing, the supplied stream is used.
        		i2 = new FileInputStream(iExt+"/Prowess/ExtLicense");
        		i1=new BufferedInputStream(i2);
        		if(help)
        			android.util.Log.e(TAG, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
    		} catch (FileNotFoundException e) {
    			if(help)
    			android.util.Log.e(TAG, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
    		}
        	if(help)
            android.util.Log.d(TAG, "Enq/Deq Just Started....!");
    	   	
        		// A wrong key length or a read failure throws here and lands in the demo fallback
        		// at the end.
        		licenseLines=decryptLicense(i1,licenseKey);
        		
        		// By position: 0 is the header, 1 the customer name, 3 the city, 4 the alert
        		// switch and 5 the license type. A license with fewer than six lines throws below
        		// and takes the exception path.
        		String iComps[]= licenseLines;

        		if(help)
        		{
        			android.util.Log.d(TAG, "Setup 0 Library: "+iComps[0]);
        			android.util.Log.d(TAG, "Setup 1 Cutomer Name: "+iComps[1]);
        			android.util.Log.d(TAG, "Setup 2 Customer Address: "+iComps[2]);
        			android.util.Log.d(TAG, "Setup 3 Customer City: "+iComps[3]);
        			android.util.Log.d(TAG, "Setup 4 Status Alert Box: "+iComps[4]);
        			android.util.Log.d(TAG, "Setup 5 Demo/Full Versoin: "+iComps[5]);
        			android.util.Log.d(TAG, "Setup 6 Peripherals: "+iComps[6]);
        			android.util.Log.d(TAG, "Setup 7 Version: "+iComps[7]+"\n");
        		}
        		boolean showAlertBox=false;
    		// Only an exact header match proceeds; any other header sets demo settings, shows the
    		// alert and returns false.
    		if(iComps[0].equals("Prowess_LILLY_Licence"))
    		{
	            if(help)
	            System.out.println("Proper Library");
	            	if(!iComps[4].equals("Dont_Disp_AlertBox"))
	            		showAlertBox=true;
        			boolean demoMode=false;
        		boolean legalMode=false;
        		String statusString="";

        		if(iComps[5].equals("Demo_Version"))
        		{
        			setLicenseMode(LicenseMode.DEMO_MODE);
        			setVerified(true);
        			demoMode=true;
        		}
	            	{

                		// Only these three types set legalMode; an unknown type leaves both
                		// demoMode and legalMode false and is rejected further down.
                		if((iComps[5].equals("Full_Version"))||(iComps[5].equals("Device_List"))||(iComps[5].equals("Validity")))
                			legalMode=true;
	            		
	            		// A full license is verified at once, while a device-list license leaves
	            		// verified false, so verifyDevice must match the unit against the lines. A
	            		// validity license changes neither the mode nor verified here.
	            		if(iComps[5].equals("Full_Version"))
	            		{
		            		setLicenseMode(LicenseMode.FULL_VERSION);
                    		setVerified(true);
	            		}else if(iComps[5].equals("Device_List"))
	            		{
	            			setLicenseMode(LicenseMode.DEVICE_LIST);
                    		setVerified(false);
                	      
                    		// The issuer note is appended only when the message does not already
                    		// contain it.
                    		String msg=("Prowess SDK is Licensed to "+ iComps[1] + " " + iComps[3] );
                    		if(!msg.contains("Acme"))
                    			msg+=" Issued by Acme Devices Inc. Sampleville";
                    		String deviceListText="";
                    		deviceListText+="\nLicensed to connect with below devices\n\n";
                    		for(int i = 9; i < iComps.length; i++ )
                    		{
                    			deviceListText+=(iComps[i].trim()) + "\n";
                    		}
	            			android.util.Log.i(TAG, msg);
	            			android.util.Log.i(TAG, deviceListText);
                    		
	            		}
	            	}

	            	
            		// the peripheral mask is fixed, not taken from the license
            		if(!parsePeripherals("8FC7"))
            		{
            		  	setLicenseChecked(true);
            		  	setActivated(false);

            		  	return false;
            		}

              	String custName		= "";
            	String city			= "";
            	
            	// For demo licenses the dialog text is the issuer line plus the demo notice, and
            	// for unknown types it is only the illegal notice. For the three legal types it
            	// stays the issuer line alone.
            	if(showAlertBox) 
            	{
	            	 custName		= iComps[1];
	              	 city			= iComps[3];
	              	if(help)
	              	{
	                	android.util.Log.d(TAG, "Setup Show Aleart Box");
	              	android.util.Log.d(TAG, "Setup Name: "+custName);
	              	android.util.Log.d(TAG, "Setup City: "+city);
	              	}
            		statusString="Acme Devices Inc. \n";
            		
    				if(demoMode)
    				{
    					statusString+=DEMO_LICENSE_MESSAGE;
    				} else if(!legalMode)
    				{
    					statusString=(ILLEGAL_MESSAGE);
    				}
	            	
	              	if(help)
	              	{
	                	android.util.Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");
	              	}
	              	String fullLicenseText="";
	            	if(legalMode)
	            	{
	            		
	                 	if(help)
		              	{
		                	android.util.Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
		              	}
	            		// For a device-list license the dialog shows only the issuer line held in
	            		// fullLicenseText.
	            		if(iComps[5].equals("Device_List"))
	            		{
	            			setLicenseMode(LicenseMode.DEVICE_LIST);
	                     	if(help)
	    	              	{
	    	                	android.util.Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
	    	              	}
	            			int  Inc;
	        				fullLicenseText= "Acme Devices Inc. " + "\n";
	        				String deviceListText="";
	        				deviceListText+=("\n" + "Licensed to connect with below devices" + "\n" + "\n") ;
	        				Inc = 9;
	        				for(int i = Inc; i < iComps.length; i++ )
	        					deviceListText+=(iComps[i].trim()) + "\n";
	            		}
			        }
	            	if(getLicenseMode()==LicenseMode.DEVICE_LIST)
	            		showSupportDialog(context,"Version: "+VERSION_NUMBER,fullLicenseText);
	            	else{
                		showSupportDialog(context,"Version: "+VERSION_NUMBER,statusString);
                		android.util.Log.i(TAG, statusString);
   	            	}
            	}

            	// A demo license finishes with licenseChecked true and activated false yet returns
            	// true, so the library reports itself as loaded while the gated public calls
            	// return DEMO_VERSION.
            	if(demoMode&&(!legalMode))
            	{
                	if(help)
                	{
	            	android.util.Log.d(TAG, "Setup Running in Demo Mode " + statusString);
                	}
					   setLicenseMode(LicenseMode.DEMO_MODE);
            		   setVerified(true);
		  		  	   setLicenseChecked(true);
		  		  	   setActivated(false);
    	               if(help)
	                   android.util.Log.d(TAG, "Setup Hi.demo......... " + licenseChecked);
            	}else
            	{
            		// An unrecognised license type is recorded as checked demo and returns false
            		// without setting activationDone.
            		if(!legalMode)
            		{
		  		  	   setLicenseChecked(true);
        					setLicenseMode(LicenseMode.DEMO_MODE);
        					setVerified(true);
		  		  	   setActivated(false);
                	      if(help)
	                  	   android.util.Log.d(TAG, "Setup Improper Library1");
    	        	       return false;
            		}
                	if(help)
                	{
	            	android.util.Log.d(TAG, "Setup Running in Full Mode " + statusString);
                	}
					// Only the legal types reach this point, and they are the only path that sets
					// activated to true.
					setActivated(true);
					setLicenseChecked(true);
	                if(help)
	                android.util.Log.d(TAG, "Setup Hi.full......... " +  activated);
            	}

        }else
        {
        	if(help)
            	android.util.Log.d(TAG, "Setup Improper License String");
  		  	   // A header mismatch gets the same demo settings as the exception path and shows the
  		  	   // non-cancelable alert.
  		  	   setLicenseChecked(true);
	  		  	   setActivated(false);
	  		    setLicenseMode(LicenseMode.DEMO_MODE);
					setVerified(true);
  	               showAlert(context,TITLE,DEMO_MESSAGE);
        	return false;
        }
        // Reached only by demo or legal licenses, so only those make later calls return true
        // immediately.
        activationDone=true;
        return true;
    	}catch(Exception ex)
    	{
  		  	   // Any exception during activation marks the license checked but inactive, applies
  		  	   // the fixed peripheral mask anyway and shows the demo alert.
  		  	   setLicenseChecked(true);
	  		  	   setActivated(false);
					setLicenseMode(LicenseMode.DEMO_MODE);
					parsePeripherals("8FC7");
					setVerified(true);
				showAlert(context,TITLE,DEMO_MESSAGE);
        	if(help)
       	{
       		android.util.Log.d(TAG, "Setup Activation Exception");
       		ex.printStackTrace();
       	}
    	}
       return false;
    }
}
