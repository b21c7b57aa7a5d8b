/*
 * Captures a fingerprint from a USB scanner and, depending on the ScanningType extra, either
 * stores the image or compares it with reference prints before moving to another screen. onCreate
 * wires the views, asks the server for a device license when none is stored, loads up to two
 * reference images from the fingerPrintUrl extra and installs the button handlers. The scan button
 * opens the device and starts an FPScan given mHandler, whose messages update the screen, while
 * ShowBitmap draws the static mImageFP frame. The stop button WSQ-encodes the last frame, runs the
 * branch for scanningType, then stops the scan. InitFingerPictureParameters must size the shared
 * buffers before any frame is drawn.
 */
package com.telleRix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.ScanData;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.activities.BarcodeScannerActivity;
import com.norvabex.tangerine.activities.ChangePrimaryNumber;
import com.norvabex.tangerine.activities.EditUserInformationActivity;
import com.norvabex.tangerine.activities.GetAccurateGPSLocation;
import com.norvabex.tangerine.activities.LoginActivity;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.NewSimSwapActivity;
import com.norvabex.tangerine.activities.RecoveryPasswordActivity;
import com.norvabex.tangerine.activities.ReuploadActivationFormActivityUsingShard;
import com.norvabex.tangerine.activities.ReuploadOnlyMissingUserDocsActivity;
import com.norvabex.tangerine.activities.ReuploadOnlyMissingUserDocsMainActivity;
import com.norvabex.tangerine.activities.ReuploadPaymentCopyActivity;
import com.norvabex.tangerine.activities.ReuploadSimSwapDocActivity;
import com.norvabex.tangerine.activities.ReuploadUserDocsActivity;
import com.norvabex.tangerine.activities.ReuploadUserDocsMainActivity;
import com.norvabex.tangerine.activities.SimSwapVerificationActivity;
import com.norvabex.tangerine.activities.UpdateVisaActivity;
import com.norvabex.util.BugReport;
import com.norvabex.util.Constants;
import com.norvabex.util.MyToast;
import com.norvabex.util.PictureUtility;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;
import com.garvilia.Scanner;
import com.garvilia.UsbDeviceDataExchangeImpl;
import com.garvilia.ftrWsqAndroidHelper;
import com.gemalto.wsq.WSQEncoder;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Image buffers, option flags and several views are static, so they outlive any single instance
 * and are shared with the scanning and drawing code; a second instance of this screen would read
 * and overwrite the same values.
 */
public class TelleRixDemoUsbHostActivity extends Activity
	
{
    
    /**
     * Disabled while a scan runs and re-enabled by the stop handler; its click only proceeds once
     * mImageFP has been allocated.
     */
    public Button mButtonSave;
    
    /**
     * Locked while scanning so the host-mode choice cannot change between opening the device and
     * closing it.
     */
    public CheckBox mCheckUsbHostMode;
    
    public CheckBox mCheckLFD;
    
    /**
     * App-specific external files directory, looked up in onCreate and handed to every FPScan that
     * StartScan creates.
     */
    private File SyncDir = null;
    
    /**
     * Non-null only from StartScan until the stop handler or onDestroy clears it; the scan button
     * stops any existing instance before creating a new one.
     */
    public FPScan mFPScan = null;

    /**
     * Raw grey frame with one byte per pixel, rows of mImageWidth bytes; Java bytes are signed, so
     * every reader masks with 0xFF. It stays null until InitFingerPictureParameters runs, which
     * the save button checks.
     */
    public static byte[]  mImageFP = null;

    /**
     * RGB_565 bitmap that mCanvas draws into; the stop handler also compresses it to WSQ and JPEG,
     * so it must hold the latest frame before any match runs.
     */
    private static Bitmap  mBitmapFP = null;

    private static Canvas  mCanvas = null;

    /**
     * Carries a zero-saturation colour filter, so whatever is drawn through it lands in the bitmap
     * as grey.
     */
    private static Paint   mPaint = null;

    /**
     * Scratch ARGB array rebuilt from mImageFP on every draw; its length equals mImageWidth *
     * mImageHeight.
     */
    private static int[]   mPixels = null;

    public static int      mImageWidth = 0;

    public static int      mImageHeight = 0;

    /**
     * Monitor that ShowBitmap notifies after each frame reaches the screen, waking any thread that
     * waits on it.
     */
    public static Object   mSyncObj = new Object();

    /**
     * Set true before a running FPScan is stopped and in onDestroy, and reset to false just before
     * a new scan starts.
     */
    public static boolean  mStop = false;

    /**
     * Cleared together with mLFD when the frame box is unchecked, so mLFD is never true while
     * mFrame is false through the checkbox path.
     */
    public static boolean  mFrame = true;

    public static boolean  mInvertImage = false;

    public static boolean  mLFD = false;

    /**
     * Chooses between opening through usb_host_ctx and the direct path, both in the scan button
     * and in the WSQ save.
     */
    public static boolean  mUsbHostMode = true;

    /**
     * Unlike the other option flags it is not reset in onCreate, so as a static field it keeps
     * whatever value an earlier instance last set.
     */
    public static boolean  mNFIQ = false;

    public static Button   mButtonScan;

    public static Button   mButtonStop;

    public static TextView mMessage;

    public static TextView mScannerInfo;

    /**
     * Static because the static ShowBitmap writes into it.
     */
    private static ImageView mFingerImage;

    private CheckBox       mCheckFrame;

    private CheckBox       mCheckInvertImage;

    private CheckBox       mCheckNFIQ;

    /**
     * Request code passed by SaveImage and checked in onActivityResult to recognise the format
     * chooser's reply.
     */
    private static final int REQUEST_FILE_FORMAT = 1;

    /**
     * These codes are the msg.what values that mHandler switches on; codes 255 and 256 are handled
     * there as bare literals.
     */
    public  static final int  MESSAGE_TRACE = 5;

    public  static final int  MESSAGE_ERROR = 4;

    public  static final int  MESSAGE_SHOW_SCANNER_INFO = 2;

    public  static final int  MESSAGE_SHOW_MSG = 1;

    public  static final int  MESSAGE_SHOW_IMAGE = 3;  
    
    /**
     * Hold the reference fingerprints loaded from foreignerFingerprintUrl; the match branches cast
     * their drawables to BitmapDrawable to get the stored bitmaps.
     */
    private ImageView fingerPrintView, imageview2; 
    
    AlertDialog.Builder alertDialogNotMatched,alertDialogMatched,alertDialog;
    
    /**
     * scanningType picks the branch run by the stop handler; imei holds the
     * Settings.Secure.ANDROID_ID string used as the license key.
     */
    String scanningType,imei;
    
    /**
     * A value equal to "SIMSWAP", ignoring case, routes a sim-swap match to NewSimSwapActivity;
     * any other value routes it to ReuploadSimSwapDocActivity.
     */
    String simswapType;
    
    ImageButton backImageButton;

    /**
     * First holds the license request built by collectData, then is replaced with an empty
     * UserLogin after the request has been posted.
     */
    UserLogin command;
    
    ProgressDialog progressDialog;
    /**
     * Lets the anonymous listeners and callbacks reach the activity without
     * TelleRixDemoUsbHostActivity.this.
     */
    Activity activity=this;
    
   /**
    * Replaced in onCreate by the "refugeeData" extra, which is null when absent;
    * verifyRefugeeIdentity only posts when it is non-null.
    */
   UserRegistration userRegistration=new UserRegistration();
    /**
     * Semicolon-separated list of reference image paths; onCreate loads at most its first two
     * entries.
     */
    String foreignerFingerprintUrl="";
    /**
     * Stays 0 without a URL, otherwise 1 or 2; only the value 2 lets a failed first comparison try
     * the second image.
     */
    int fingerPrintImagesSize=0;
    /**
     * Read by the rechargeValidation branch, where "eTopup", "eVoucher" and "cmsnstransfer" each
     * set one re-verification flag and any other value sets none.
     */
    String verifyType=null;
    
    /**
     * Sizes every shared image buffer for one frame and must run before ShowBitmap or the stop
     * handler, which index mImageFP and mPixels up to width * height and draw through mCanvas and
     * mPaint. Calling it again replaces the buffers, so a frame held in the old mImageFP is lost.
     */
    public static void InitFingerPictureParameters( int width, int height )
    {
        mImageWidth = width;
        mImageHeight = height;
        
        // One byte per pixel; for example a width of 320 and a height of 480 gives 153600 entries
        // here and the same count in mPixels.
        mImageFP = new byte[ mImageWidth * mImageHeight ];
        
        mPixels = new int[ mImageWidth * mImageHeight ];
        
        mBitmapFP = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
        
        mCanvas = new Canvas( mBitmapFP );
        
        mPaint = new Paint( );
        // A saturation of 0 strips colour, so drawing through mPaint always yields a grey image
        // even though the pixels are built as RGB.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation( 0 );
        ColorMatrixColorFilter f = new ColorMatrixColorFilter( cm );
        mPaint.setColorFilter( f );
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.act_main );
        
        // The option flags are static and would otherwise keep the values an earlier instance
        // left; resetting them here matches the checkboxes' starting state.
        mFrame = true;
        mUsbHostMode = true;
        mInvertImage = false;
        mLFD = false;
        
        mButtonScan = findViewById( R.id.btnScan );
        mButtonStop = findViewById( R.id.btnStop );
        mButtonSave = findViewById( R.id.btnSave );
        mMessage = findViewById( R.id.tvMessage );
        mScannerInfo = findViewById( R.id.tvScannerInfo );
        mFingerImage = findViewById( R.id.imageFinger );
        
        mCheckFrame = findViewById( R.id.cbFrame );
        mCheckLFD = findViewById( R.id.cbLFD );
        mCheckInvertImage = findViewById( R.id.cbInvertImage );
        mCheckUsbHostMode = findViewById( R.id.cbUsbHostMode );
        mCheckNFIQ = findViewById( R.id.cbNFIQ );
        
        // The USB context gets mHandler so that results from the device layer arrive as handler
        // messages on the main thread; onDestroy closes and destroys it.
        usb_host_ctx = new UsbDeviceDataExchangeImpl( this, mHandler );



        // The ANDROID_ID string serves as the device key both in the license request and in the
        // check against the stored value.
        imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        System.out.println("imei_f "+imei);

        // A stored key means the license was approved earlier, so the scan button is shown at once
        // and no request is sent.
        if (!(UserSession.getSetIMEI(activity) == null)) {
            System.out.println("getIMIE "+UserSession.getSetIMEI(activity));
            mButtonScan.setVisibility(View.VISIBLE);
        }
        else
        {
            // Request a license for this device
            command=collectData();
            // collectData always returns a new object, so this check always passes and the request
            // is always posted on this path.
            if(command!=null){
                RestServiceHandler serviceHandler = new RestServiceHandler();

                try {

                    // The progress dialog is opened before posting and closed in both callbacks,
                    // so it stays up until the server answers or the post fails.
                    progressDialog=ProgressDialogUtil.startProgressDialog(activity, "Obtaining licenses...");

                    serviceHandler.postFingerprnitDeviceInfoJSON(command, new RestServiceHandler.Callback() {
                        @Override
                        public void success(DataModel.DataType type,List<DataModel> data) {

                            // Once the activity is finishing, no dialog or view change is
                            // attempted from the reply.
                            if(isFinishing()){
                                return;
                            }

                            ProgressDialogUtil.stopProgressDialog(progressDialog);

                            final UserLogin userLogin=(UserLogin)data.get(0);



                            // The reply is matched by exact status text: "success" means the
                            // request is queued, the approval text means the license is granted,
                            // "INVALID_SESSION" sends the user to login, and any other text is
                            // shown as is.
                            if(userLogin.status.equals("success"))
                            {
                                AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.success_icon);
                                alertDialog.setTitle("Success!");
                                alertDialog.setMessage("Request has been sent and will be accepted as soon as possible.!");
                                alertDialog.setNeutralButton(activity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Dismissing the notice hides the scan button, so no
                                        // capture can start until the license is approved.
                                        mButtonScan.setVisibility(View.GONE);

                                        dialog.dismiss();

                                    }
                                });

                                alertDialog.show();


                            }else if(userLogin.status.equals("License for this device was approved"))
                            {
                                // Storing the key makes the next onCreate take the
                                // already-licensed path and skip the request.
                                UserSession.setSetIMEI(activity,imei);

                                mButtonScan.setVisibility(View.VISIBLE);
                            }else if(userLogin.status.equals("INVALID_SESSION")){
                                // The status text itself is shown in a toast before redirecting to
                                // login.
                                MyToast.makeMyToast(activity, userLogin.status, 0);
                                ReDirectToParentActivity.callLoginActivity(activity);

                            }else{

                                AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.alert_icon);
                                alertDialog.setTitle("Message!");
                                alertDialog.setMessage("\n"+userLogin.status);
                                alertDialog.setNeutralButton(activity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        mButtonScan.setVisibility(View.GONE);

                                        dialog.dismiss();

                                    }
                                });

                                alertDialog.show();
                            }





                        }

                        @Override
                        public void failure(RestServiceHandler.ErrorCode error,String status) {

                            // Only a status containing the unknown IO cause produces the network
                            // toast; every failure is still posted as a bug report.
                            ProgressDialogUtil.stopProgressDialog(progressDialog);


                            if (status.contains("Unknown IO Exception Cause")) {

                                MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                            }
                            BugReport.postBugReport(activity, "bugreport@mail.example","ERROR" + error + "STATUS:" + status, "Activity", false);
                        }
                    });

                } catch (IOException e) {
                    // An IOException thrown while posting leaves the progress dialog opened above
                    // in place; it is only logged and reported.
                    e.printStackTrace();
                    BugReport.postBugReport(activity, "bugreport@mail.example","STATUS:" + e.getMessage(), "Activity", false);
                }
            }
        }

        command = new UserLogin();
        // Stop stays disabled until a scan actually starts, because its handler processes and
        // clears the current frame.
        mButtonStop.setEnabled( false );
        
        SyncDir = getExternalFilesDir( null );
        
        fingerPrintView = findViewById(R.id.imageView1);
        imageview2  =  findViewById(R.id.imageView2);
        // The permission check also requests the permission when missing, so scanning stays
        // disabled until onRequestPermissionsResult reports a grant.
        if(!isStoragePermissionGranted())
        {
        	mButtonScan.setEnabled(false);
        }
        
        // All keys are read from the intent extras; fingerPrintUrl and verifyType may be absent
        // and then stay null.
        final Bundle bundle = getIntent().getExtras();
        
        scanningType = bundle.getString("ScanningType");
        simswapType = bundle.getString("simswapType");
        userRegistration=(UserRegistration)bundle.getSerializable("refugeeData");
        foreignerFingerprintUrl=bundle.getString("fingerPrintUrl");
         verifyType=bundle.getString("verifyType");
        if(foreignerFingerprintUrl!=null){
            // Example: "a.jpg;b.jpg;c.jpg" splits into three entries, which the switch treats as
            // two, so only a.jpg and b.jpg are loaded; "a.jpg" alone gives one entry.
            String[] url=foreignerFingerprintUrl.split(";");

            if(url!=null){
                System.out.println("Url length-->"+url.length);

                // two or more entries: only the first two are shown
                switch (url.length >= 2 ? 2 : url.length)
                {
                    case 1:
                        fingerPrintImagesSize=1;


                            // The printed address is only logged; PictureUtility receives the raw
                            // path entry unchanged.
                            System.out.println("Url[0]-->"+"http://" + Constants.serverAddress("203.0.113.10") + "/"+""+url[0]);
                            PictureUtility.loadImage(activity,url[0],fingerPrintView,false);




                        break;

                    case 2:
                        // Setting the size to 2 enables the second-image comparison in every match
                        // branch of the stop handler.
                        fingerPrintImagesSize=2;

                            System.out.println("Url[0]-->"+"http://" + Constants.serverAddress("203.0.113.10") + "/"+""+url[0]);
                            PictureUtility.loadImage(activity,url[0],fingerPrintView,false);


                            System.out.println("Url[1]-->"+"http://" + Constants.serverAddress("203.0.113.10") + "/"+""+url[1]);
                            PictureUtility.loadImage(activity,url[1],imageview2,false);


                        break;
                }

            }

        }

        mButtonScan.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // A scan that is already running is stopped first, so at most one FPScan is
                // active.
                if( mFPScan != null )
                {
                    mStop = true;
                    mFPScan.stop();
                }
                
                // Cleared again so the new scan does not see the stop request made just above.
                mStop = false;

                if( mUsbHostMode )
                {
                    // Any earlier connection is closed, then device index 0 is opened; only a
                    // successful open leads to StartScan.
                    usb_host_ctx.CloseDevice();
                    if( usb_host_ctx.OpenDevice( 0, true ) )
                    {
                        if( StartScan() )
                        {
                            mButtonScan.setEnabled(false);
                            mButtonSave.setEnabled(false);
                            mCheckUsbHostMode.setEnabled(false);
                            mButtonStop.setEnabled(true);
                        }
                    }
                    else
                    {
                        // When the open is still pending, no error text is written here, leaving
                        // the outcome to the 255 and 256 cases of mHandler.
                        if( !usb_host_ctx.IsPendingOpen( ) )
                            mMessage.setText("Can not start scan operation.\nCan't open scanner device");	
                    }
                }
                else
                {
                    // Without host mode the scan starts directly with no open step.
                    if( StartScan() )
                    {
                        mButtonScan.setEnabled(false);
                        mButtonSave.setEnabled(false);
                        mCheckUsbHostMode.setEnabled(false);
                        mButtonStop.setEnabled(true);   
                    }
                }	
                
            }
        });
        
        mButtonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
                // Builds grey ARGB pixels from the raw bytes, same as ShowBitmap: a byte of -56
                // masked with 0xFF becomes 200, giving Color.rgb(200, 200, 200).
                for( int i = 0; i < mImageWidth * mImageHeight; i++ )
                    mPixels[ i ] = Color.rgb( mImageFP[i] & 0xFF, mImageFP[i] & 0xFF, mImageFP[i] & 0xFF );

                mCanvas.drawBitmap( mPixels, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight, false, mPaint );
                
                mFingerImage.setImageBitmap( mBitmapFP );


                // WSQ at bitrate 0.75 is computed for every scanning type and stored through
                // RegistrationData.setByteData before any branch runs; the refugee branches also
                // reuse it.
                byte[] bData=new WSQEncoder(mBitmapFP).setBitrate(0.75f).encode();


                RegistrationData.setByteData(bData);
                // This branch matches the captured image against fingerprint data read from a
                // scanned document, rebuilding that data as an ISO 19794-2 style template first.
                if(scanningType.equals("ugandanFinger"))
                {

                    // Without document fingerprint data no match is tried; the dialog sends the
                    // user back to rescan the document.
                    if(ScanData.getScannedBarcodeData().getScannedFingerData()!=null){
                        byte[] fpBytes = ScanData.getScannedBarcodeData().getScannedFingerData();

                        int fpBytesSize = fpBytes.length;
                        // Each source minutia takes 5 bytes and any remainder is ignored; for
                        // example 52 bytes give 10 minutiae and the last 2 bytes are unused.
                        int sizeOfMinutiaePoints = fpBytesSize / 5;
                        System.out.println("Size of array is " + sizeOfMinutiaePoints);
                        int maxX  = 0;
                        int maxY = 0;

                        int[] xValues = new int[sizeOfMinutiaePoints];
                        int[] yValues = new int[sizeOfMinutiaePoints];
                        // The bound byteNum + 5 <= size keeps all five reads of a record inside
                        // the array.
                        for (int byteNum = 0; byteNum + 5 <= fpBytesSize; byteNum += 5) {
                            //xVal. mask whatever up-top in the 2 msbs of byte and concatenate with next byte to get xPos
                            int xVal = (((fpBytes[byteNum] & 0x3F) << 8) + (fpBytes[byteNum + 1] & 0xff));
                            // Example: bytes 0x41 and 0x2C give ((0x41 & 0x3F) << 8) + 0x2C = 300,
                            // then 300 / 1000 * 196.85 = 59.055, truncated to 59.
                            xVal = (int) ((xVal / (float) 1000) * 196.85f);
                            int minNum = byteNum / 5;

                            if (minNum >= sizeOfMinutiaePoints) {
                                break;
                            }
                            xValues[minNum] = xVal;
                            if (xVal > maxX) {
                                maxX = xVal;
                            }
                            //yVal. mask whatever up-top in the 2 msbs of byte and concatenate with next byte to get yPos
                            int yVal = (((fpBytes[byteNum + 2] & 0x3F) << 8) + (fpBytes[byteNum + 3] & 0xff));
                            yVal = (int) ((yVal / (float) 1000) * 196.85f);
                            yValues[minNum] = yVal;
                            if (yVal > maxY) {
                                maxY = yVal;
                            }
                            System.out.println(Integer.toHexString(fpBytes[byteNum] & 0x3F) + " " + Integer.toHexString(fpBytes[byteNum + 1] & 0xff) + " " + xVal);
                            System.out.println(Integer.toHexString(fpBytes[byteNum + 2] & 0x3F) + " " + Integer.toHexString(fpBytes[byteNum + 3] & 0xff) + " " + yVal);
                        }
                        System.out.println("Max x and y values are:  " + maxX + "," + maxY);
                        // Length is 28 header bytes plus 6 per minutia plus 2 trailing zero bytes;
                        // 10 minutiae give 28 + 60 + 2 = 90.
                        byte[] ISO19794_2_TEMP_FP = new byte[28 + 6 * sizeOfMinutiaePoints + 2];
                        ISO19794_2_TEMP_FP[0] = 'F';
                        ISO19794_2_TEMP_FP[1] = 'M';
                        ISO19794_2_TEMP_FP[2] = 'R';
                        ISO19794_2_TEMP_FP[3] = 0;
                        ISO19794_2_TEMP_FP[4] = ' ';
                        ISO19794_2_TEMP_FP[5] = '2';
                        ISO19794_2_TEMP_FP[6] = '0';
                        ISO19794_2_TEMP_FP[7] = 0;
                        // The total length is written big-endian into bytes 10 and 11; for 90 they
                        // become 0x00 and 0x5A.
                        int length = ISO19794_2_TEMP_FP.length;
                        ISO19794_2_TEMP_FP[8] = 0;
                        ISO19794_2_TEMP_FP[9] = 0;
                        ISO19794_2_TEMP_FP[10] = (byte) ((length >> 8) & 0xFF);
                        ISO19794_2_TEMP_FP[11] = (byte) (length & 0xFF);
                        ISO19794_2_TEMP_FP[12] = 0;
                        ISO19794_2_TEMP_FP[13] = 0;
                        // Width and height are the largest scaled x and y plus one, each split
                        // big-endian; a maxX of 300 writes 0x01, 0x2D.
                        ISO19794_2_TEMP_FP[14] = (byte) ((maxX + 1 >> 8) & 0xFF);
                        ISO19794_2_TEMP_FP[15] = (byte) ((maxX + 1) & 0xFF);
                        ISO19794_2_TEMP_FP[16] = (byte) ((maxY + 1 >> 8) & 0xFF);
                        ISO19794_2_TEMP_FP[17] = (byte) ((maxY + 1) & 0xFF);
                        // Both resolution fields receive 197 as two big-endian bytes, 0x00 and
                        // 0xC5.
                        ISO19794_2_TEMP_FP[18] = (byte) (197 >> 8 & 0xFF);
                        ISO19794_2_TEMP_FP[19] = (byte) (197 & 0xFF);
                        ISO19794_2_TEMP_FP[20] = (byte) (197 >> 8 & 0xFF);
                        ISO19794_2_TEMP_FP[21] = (byte) (197 & 0xFF);
                        // Bytes 22 to 26 are fixed values, with 100 in byte 26.
                        ISO19794_2_TEMP_FP[22] = (byte) 1;
                        ISO19794_2_TEMP_FP[23] = (byte) 0;
                        ISO19794_2_TEMP_FP[24] = (byte) 0;
                        ISO19794_2_TEMP_FP[25] = (byte) 0;
                        ISO19794_2_TEMP_FP[26] = (byte) 100;
                        // Only the low byte of the count is kept, so 256 or more minutiae would
                        // wrap and no longer match the records that follow.
                        ISO19794_2_TEMP_FP[27] = (byte) ((sizeOfMinutiaePoints) & 0xFF);

                        // Minutia records start right after the 28-byte header.
                        int iPosEndOfHdrMinutiaePtr = 28;

                        // keeps the two top bits of the source bytes
                        int iMinutiaeType = 0xC0;


                        // copies each 5 byte source minutia into a 6 byte record


                        for (int i = 0; i < sizeOfMinutiaePoints; i++) {
                            // The largest possible raw value 0x3FFF scales to 3224, or 0x0C98, so
                            // the high byte never exceeds 0x0C and cannot collide with the two
                            // type bits kept by 0xC0 when both are combined.
                            int xVal = xValues[i];
                            System.out.println("Xval "+xVal);
                            int yVal = yValues[i];
                            //top bits and high byte of x
                            ISO19794_2_TEMP_FP[iPosEndOfHdrMinutiaePtr + i * 6] = (byte) (((fpBytes[i * 5] & iMinutiaeType) | ((xVal >> 8) & 0xFF)));
                            //low byte of x
                            ISO19794_2_TEMP_FP[iPosEndOfHdrMinutiaePtr + i * 6 + 1] = (byte) (xVal & 0xFF);
                            //top bits and high byte of y
                            ISO19794_2_TEMP_FP[iPosEndOfHdrMinutiaePtr + i * 6 + 2] = (byte) (((fpBytes[i * 5 + 2] & iMinutiaeType) | ((yVal >> 8) & 0xFF)));
                            //low byte of y
                            ISO19794_2_TEMP_FP[iPosEndOfHdrMinutiaePtr + i * 6 + 3] = (byte) (yVal & 0xFF);
                            //byte four is angle
                            ISO19794_2_TEMP_FP[iPosEndOfHdrMinutiaePtr + i * 6 + 4] = fpBytes[i * 5 + 4];
                            // Every minutia receives the same quality byte of 100.
                            ISO19794_2_TEMP_FP[iPosEndOfHdrMinutiaePtr + i * 6 + 5] = (byte) 100;
                        }
                        String bytedump = "";
                        for (byte abyt : ISO19794_2_TEMP_FP) {
                            bytedump += Integer.toHexString(abyt & 0xff) + " ";
                        }

                        //Template from the scanned document data
                        FingerprintTemplate probe = FingerprintCompatibility.convert(ISO19794_2_TEMP_FP);
                        //Template from the captured image
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The bitmap is compressed to JPEG at quality 100 and the resulting bytes
                        // are given to FingerprintTemplate.create to extract the captured
                        // template.
                        mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray1 = stream.toByteArray();
                        FingerprintTemplate candidate = new FingerprintTemplate().create(byteArray1);
                        // The captured template is indexed and the document template scored
                        // against it; a score of at least 40 counts as a match.
                        FingerprintMatcher matcher = new FingerprintMatcher().index(candidate);
                        double score = matcher.match(probe);
                        mMessage.setText("score "+score);
                        if (score >=40) {
                            RegistrationData.setIsmatched(true);
                            // On a match the displayed drawable is kept for later screens, and
                            // showAlert shows a toast and finishes this activity with RESULT_OK.
                            RegistrationData.setCapturedFingerprintDrawable(mFingerImage.getDrawable());
                            showAlert("Success", "Fingerprint matched successfully.");
                        } else {
                            RegistrationData.setIsmatched(false);
                            // A failed match clears both the view and the stored drawable so no
                            // unmatched print is carried forward.
                            mFingerImage.setImageDrawable(null);
                            RegistrationData.setCapturedFingerprintDrawable(null);
                            // The dialog is posted with runOnUiThread; from this click handler it
                            // runs at once, on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialogNotMatched = new AlertDialog.Builder(TelleRixDemoUsbHostActivity.this);
                                    alertDialogNotMatched.setCancelable(false)
                                            .setTitle("Failed")
                                            .setMessage("Last fingerprint did not matching, please retry!")
                                            .setPositiveButton(activity.getResources().getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();

                                                        }
                                                    });
                                    AlertDialog alert = alertDialogNotMatched.create();
                                    alert.show();
                                }
                            });

                        }

                    }else{

                        // The activity is finished, the document data is cleared and
                        // BarcodeScannerActivity is opened only after the user acknowledges the
                        // dialog.
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("Please, rescan the NIN document. Reason: Empty fingerprint data.");
                        alertDialog.setNeutralButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();


                                activity.finish();


                                RegistrationData.setIsScanICCID(false);
                                ScanData.setScannedBarcodeData(null);


                                Intent intent = new Intent(activity, BarcodeScannerActivity.class);
                                startActivity(intent);


                            }
                        });

                        alertDialog.show();
                    }

                }
                else  if (scanningType.equals("Thumb")) {
                    try
                    {
                        // Thumb and the user finger branches store the displayed drawable under
                        // their own key and return RESULT_OK to the caller; errors are reported as
                        // bug reports instead of reaching the user.
                        RegistrationData.setSubscriberThumbImageDrawable(mFingerImage.getDrawable());
                        callParentActivity();
                    }
                    catch(Exception e)
                    {
                        BugReport.postBugReport(activity,
                                                "bugreport@mail.example",
                                                "Message: " + e.getMessage()
                                                    + ", Cause: " + e.getCause()
                                                    + "Stack: " + Log.getStackTraceString(e),
                                                    "FingerPrintThumb",
                                                    false);
                    }
                }    
                else  if (scanningType.equals("Index")) {
                    try
                    {
                        RegistrationData.setSubscriberIndexImageDrawable(mFingerImage.getDrawable());
                        callParentActivity();
                    }
                    catch(Exception e)
                    {
                        BugReport.postBugReport(activity,
                                "bugreport@mail.example",
                                "Message: " + e.getMessage()
                                    + ", Cause: " + e.getCause()
                                    + "Stack: " + Log.getStackTraceString(e),
                                    "FingerPrintIndex",
                                    false);
                    }
                } 
                else  if (scanningType.equals("userFinger")){
                    try
                    {
                        // Stores the drawable for the generic user finger and returns RESULT_OK
                        // like the other storing branches.
                        RegistrationData.setImageDrawable(mFingerImage.getDrawable());
                        callParentActivity();
                    }
                    catch(Exception e)
                    {
                        BugReport.postBugReport(activity,
                                "bugreport@mail.example",
                                "Message: " + e.getMessage()
                                    + ", Cause: " + e.getCause()
                                    + "Stack: " + Log.getStackTraceString(e),
                                    "FingerPrintUserFinger",
                                    false);
                    }
                }
                else  if (scanningType.equals("userThumb")){
                    try
                     {
                        // Stores the user thumb drawable and returns RESULT_OK.
                        RegistrationData.setUserThumbImageDrawable(mFingerImage.getDrawable());
                        callParentActivity();
                    }
                    catch(Exception e)
                    {
                        BugReport.postBugReport(activity,
                                "bugreport@mail.example",
                                "Message: " + e.getMessage()
                                    + ", Cause: " + e.getCause()
                                    + "Stack: " + Log.getStackTraceString(e),
                                    "FingerPrintUserThumb",
                                    false);
                    }
                }    
                else  if (scanningType.equals("userIndex")){
                    try
                    {
                        // Stores the user index drawable and returns RESULT_OK.
                        RegistrationData.setUserIndexImageDrawable(mFingerImage.getDrawable());
                        callParentActivity();
                    }
                    catch(Exception e)
                    {
                        BugReport.postBugReport(activity,
                                "bugreport@mail.example",
                                "Message: " + e.getMessage()
                                    + ", Cause: " + e.getCause()
                                    + "Stack: " + Log.getStackTraceString(e),
                                    "FingerPrintUserIndex",
                                    false);
                    }
                }
                else  if (scanningType.equals("refugeeUser") || scanningType.equals("refugeeUserVerification")){
                    try
                    {
                       // The WSQ bytes are Base64-encoded; the same text goes to the file, to
                       // RegistrationData and to the verification request.
                       byte[] encoded=Base64.encodeBase64(bData);
                        String encodedString=new String(encoded);

                        // Writing the file requires storage permission; without it the file step
                        // is skipped but verification still proceeds.
                        if(isStoragePermissionGranted()) {
                            // Find the directory for the SD Card using the API
                            // *Don't* hardcode "/sdcard"
                            String folderPath = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES) + "/Tangerine/";
                            // Missing folders are created before the file is written, since
                            // FileWriter would fail on a missing parent.
                            File folder = new File(folderPath);
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }
                            // Get the text file
                            File myDir = new File(folder, "Temp");
                            if (!myDir.exists()) {
                                myDir.mkdirs();
                            }
                            String fname = "Thumbprint.txt";
                            File file = new File(myDir, fname);
                            // Replace any existing file
                            if (file.exists ()) file.delete ();
                            // A write failure is reported but does not stop the verification that
                            // follows.
                            try {
                                if (file.createNewFile()) {
                                    FileWriter writer = new FileWriter(file);
                                    writer.append(encodedString);
                                    writer.flush();
                                    writer.close();
                                }
                            } catch (Exception e) {
                                BugReport.postBugReport(activity,
                                        "bugreport@mail.example",
                                        "Message: " + e.getMessage()
                                                + ", Cause: " + e.getCause()
                                                + "Stack: " + Log.getStackTraceString(e),
                                        "FingerPrintUserIndex",
                                        false);
                            }
                        }
                        // The drawable and encoded text are stored before verifyRefugeeIdentity
                        // runs, which reads the encoded value back from RegistrationData.
                        RegistrationData.setRefugeeThumbImageDrawable(mFingerImage.getDrawable());
                        RegistrationData.setRefugeeThumbEncodedData(encodedString);
                        verifyRefugeeIdentity(encodedString);
                    }
                    catch(Exception e)
                    {
                        BugReport.postBugReport(activity,
                                "bugreport@mail.example",
                                "Message: " + e.getMessage()
                                    + ", Cause: " + e.getCause()
                                    + "Stack: " + Log.getStackTraceString(e),
                                    "FingerPrintUserIndex",
                                    false);
                    }
                }

                 else if (scanningType.equals("verifyFingerprintForExisting")) {
                     //candidate:Scanned finger print
                     ByteArrayOutputStream stream = new ByteArrayOutputStream();
                     // Captured image as JPEG at quality 100, turned into the template that the
                     // matcher indexes.
                     mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                     byte[] byteArray1 = stream.toByteArray();
                     FingerprintTemplate candidate = new FingerprintTemplate().create(byteArray1);
                     // Each showAlert in this branch, including the ones reporting the templates
                     // and the score, shows a toast and finishes the activity with RESULT_OK.
                     showAlert("probe", "probeImage "+candidate);
                     System.out.println("probe "+candidate);

                     //stored finger print
                     BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                     Bitmap icon1 = abmd1.getBitmap();
                     ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                     icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                     byte[] byteArray = stream1.toByteArray();
                     FingerprintTemplate probeImage = new FingerprintTemplate().create(byteArray);
                     showAlert("candidate", "candidateImage "+probeImage);
                     System.out.println("candidate "+probeImage);

                     // Scores the stored template against the captured one; any score of 30 or
                     // above counts as a match.
                     FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                     double score = matcher1.match(probeImage);
                     boolean matches = score >= 30;
                     showAlert("Success", "score"+score);
                     System.out.println("SCORE_______1: "+score);
                     int intScore= (int)score;
                     System.out.println("SCORE_______int11: "+intScore);

                     // A failed first comparison retries against imageview2 only when two
                     // reference images were loaded; otherwise the result is a failure.
                     if(matches==true)
                     {
                         RegistrationData.setIsFingerprintMatchedForExistingAccount(true);
                         showAlert("Success", "Fingerprint matched successfully.");
                     }else if(fingerPrintImagesSize==2)
                     {

                                 // The second reference is scored against the same indexed
                                 // captured template, with the same threshold of 30.
                                 BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                                 Bitmap icon = abmd.getBitmap();
                                 ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                                 icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                                 byte[] byteArray2 = stream2.toByteArray();
                                 FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                                  FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                                 double score2 = matcher2.match(probeImage2);
                                 boolean matches2 = score2 >= 30;
                                 System.out.println("SCORE_______2: "+score);
                                 int intScore2= (int)score2;
                                 System.out.println("SCORE_______int: "+intScore2);
                                 if(matches2==true)
                                 {

                                     RegistrationData.setIsFingerprintMatchedForExistingAccount(true);
                                     showAlert("Success", "Fingerprint matched successfully.");
                                 }else
                                 {
                                     RegistrationData.setIsFingerprintMatchedForExistingAccount(false);
                                     showAlert("Failed", "Fingerprint not matched.");
                                 }



                     }else
                     {
                         RegistrationData.setIsFingerprintMatchedForExistingAccount(false);
                         showAlert("Failed", "Fingerprint not matched.");
                     }
                 }
                else  if (scanningType.equals("foreigner"))
                {



                                //candidate:Scanned finger print
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // Same two-step comparison as the existing-account branch,
                                // recording the result through the foreigner-or-company flag
                                // instead.
                                mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] byteArray1 = stream.toByteArray();
                                FingerprintTemplate candidate = new FingerprintTemplate().create(byteArray1);
                                showAlert("probe", "probeImage " + candidate);
                                System.out.println("probe " + candidate);

                                //for finger print of foreigner or company
                                BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                                // The first loaded reference image is the stored print for the
                                // foreigner or company.
                                Bitmap icon1 = abmd1.getBitmap();
                                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                                icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                                byte[] byteArray = stream1.toByteArray();
                                FingerprintTemplate probeImage = new FingerprintTemplate().create(byteArray);
                                showAlert("candidate", "candidateImage " + probeImage);
                                System.out.println("candidate " + probeImage);

                                FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                                double score = matcher1.match(probeImage);
                                boolean matches = score >= 30;
                                showAlert("Success", "score" + score);
                                System.out.println("SCORE_______1: " + score);
                                int intScore = (int) score;
                                System.out.println("SCORE_______int11: " + intScore);

                                // A match on either reference sets the flag true; failing both, or
                                // failing the only one, sets it false.
                                if (matches == true) {
                                    RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                                    showAlert("Success", "Fingerprint matched successfully.");
                                } else if (fingerPrintImagesSize == 2) {

                                    BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                                    Bitmap icon = abmd.getBitmap();
                                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                                    icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                                    byte[] byteArray2 = stream2.toByteArray();
                                    FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                                    FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                                    double score2 = matcher2.match(probeImage2);
                                    boolean matches2 = score2 >= 30;
                                    System.out.println("SCORE_______2: " + score);
                                    int intScore2 = (int) score2;
                                    System.out.println("SCORE_______int: " + intScore2);
                                    if (matches2 == true) {

                                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                                        showAlert("Success", "Fingerprint matched successfully.");
                                    } else {
                                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                                        showAlert("Failed", "Fingerprint not matched.");
                                    }


                                } else {
                                    RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                                    showAlert("Failed", "Fingerprint not matched.");
                                }

                }


                // Verify fingerprint for SIMSWAP
                else if(scanningType.equals("fingerVerifySimSwap"))
                {
                    // Sim-swap check: captured and first stored print are compared at threshold
                    // 30, with a second try when two references exist.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");

                        // A match opens the sim-swap or re-upload screen according to simswapType.
                        if (simswapType.equalsIgnoreCase("SIMSWAP")) {
                            Intent intent = new Intent(activity, NewSimSwapActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, ReuploadSimSwapDocActivity.class);
                            startActivity(intent);
                        }
                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");


                            if (simswapType.equalsIgnoreCase("SIMSWAP")) {
                                Intent intent = new Intent(activity, NewSimSwapActivity.class);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, ReuploadSimSwapDocActivity.class);
                                startActivity(intent);
                            }
                        }else
                        {
                            // A failed match opens SimSwapVerificationActivity, passing
                            // simswapType back under the "simSwapType" key.
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");

                            Intent intent = new Intent(activity, SimSwapVerificationActivity.class);
                            intent.putExtra("simSwapType", simswapType);
                            startActivity(intent);
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");

                        Intent intent = new Intent(activity, SimSwapVerificationActivity.class);
                        intent.putExtra("simSwapType", simswapType);
                        startActivity(intent);
                    }


                }



                // Verify fingerprint for Reupload Doc
                else if(scanningType.equals("reuploadDoc"))
                {
                    // Verification before re-uploading documents: a match opens
                    // ReuploadUserDocsActivity and a failure opens ReuploadUserDocsMainActivity.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, ReuploadUserDocsActivity.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");



                            Intent intent = new Intent(activity, ReuploadUserDocsActivity.class);
                            startActivity(intent);


                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");


                            Intent intent = new Intent(activity, ReuploadUserDocsMainActivity.class);
                            startActivity(intent);
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");

                        Intent intent = new Intent(activity, ReuploadUserDocsMainActivity.class);
                        startActivity(intent);
                    }


                }


                // Verify fingerprint for Missing Doc

                else if(scanningType.equals("reuploadMissingDoc"))
                {
                    // Verification before uploading missing documents: a match opens
                    // ReuploadOnlyMissingUserDocsActivity and a failure opens
                    // ReuploadOnlyMissingUserDocsMainActivity.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, ReuploadOnlyMissingUserDocsActivity.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");

                            Intent intent = new Intent(activity, ReuploadOnlyMissingUserDocsActivity.class);
                            // Only the second-image match path adds the fingerPrintUrl extra; the
                            // first-image match opens the same screen without it.
                            intent.putExtra("fingerPrintUrl",foreignerFingerprintUrl);
                            startActivity(intent);


                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");

                            Intent intent = new Intent(activity, ReuploadOnlyMissingUserDocsMainActivity.class);
                            startActivity(intent);
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");

                        Intent intent = new Intent(activity, ReuploadOnlyMissingUserDocsMainActivity.class);
                        startActivity(intent);
                    }


                }


                else if(scanningType.equals("fingerVerify"))
                {
                    // A match opens EditUserInformationActivity; a failure only records the flag
                    // and shows the message.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, EditUserInformationActivity.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");

                            Intent intent = new Intent(activity, EditUserInformationActivity.class);
                            startActivity(intent);


                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }


                else if(scanningType.equals("changePrimaryNumberfingerVerify"))
                {
                    // A match opens ChangePrimaryNumber; a failure only records the flag and shows
                    // the message.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, ChangePrimaryNumber.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");
                            Intent intent = new Intent(activity, ChangePrimaryNumber.class);
                            startActivity(intent);
                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }



                else if(scanningType.equals("visaFinger"))
                {
                    // A match opens UpdateVisaActivity; a failure only records the flag and shows
                    // the message.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, UpdateVisaActivity.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {

                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");

                            Intent intent = new Intent(activity, UpdateVisaActivity.class);
                            startActivity(intent);

                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }

                else if(scanningType.equals("activation"))
                {
                    // A match opens ReuploadActivationFormActivityUsingShard; a failure only
                    // records the flag and shows the message.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, ReuploadActivationFormActivityUsingShard.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");

                            Intent intent = new Intent(activity, ReuploadActivationFormActivityUsingShard.class);
                            startActivity(intent);


                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }

                else if(scanningType.equals("payment_copy"))
                {
                        // A match opens ReuploadPaymentCopyActivity; a failure only records the
                        // flag and shows the message.
                        FingerprintTemplate candidate = null,probeImage = null;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray1 = stream.toByteArray();
                        candidate = new FingerprintTemplate().create(byteArray1);


                        // stored finger print
                        BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                        Bitmap icon1 = abmd1.getBitmap();
                        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                        icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                        byte[] byteArray = stream1.toByteArray();
                        probeImage = new FingerprintTemplate().create(byteArray);

                        FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                        double score = matcher1.match(probeImage);
                        boolean matches = score >= 30;
                        System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");


                        Intent intent = new Intent(activity, ReuploadPaymentCopyActivity.class);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");

                            Intent intent = new Intent(activity, ReuploadPaymentCopyActivity.class);
                            startActivity(intent);

                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }

                else if(scanningType.equals("loginVerification"))
                {
                    // Login check: a match keeps the user logged in and then picks the next screen
                    // from the stored reseller location; no RegistrationData flag is set here.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        showAlert("Success", "Fingerprint matched successfully.");
                        // Keep-login is set on every match, even when a location is missing and no
                        // next screen is opened.
                        UserSession.setKeepLoginUser(activity,true);


                        // if the reseller location is 0.0, the GPS location is requested first
                        if(UserSession.getResellerLatitude(activity)!=null && UserSession.getResellerLongititude(activity)!=null){

                            // The stored strings must be numeric text, since Float.parseFloat
                            // throws NumberFormatException otherwise.
                            Float latitude=Float.parseFloat(UserSession.getResellerLatitude(activity));
                            Float longitude=Float.parseFloat(UserSession.getResellerLongititude(activity));

                            // Both coordinates must be non-zero to go straight to the main screen;
                            // if either is 0.0 the GPS screen opens instead, with the staff marker
                            // and reseller id.
                            if(latitude!=0.0f&& longitude!=0.0f){


                                // The first-login date and flag are set on both paths, before
                                // whichever screen opens.
                                UserSession.setFirstTimeLoginDate(activity, LoginActivity.getCurrentDateTime());

                                UserSession.setIsFirstTimeLoginWithVerification(activity, true);


                                Intent intent = new Intent(activity, NavigationMainActivity.class);
                                startActivity(intent);

                            }else
                            {

                                UserSession.setFirstTimeLoginDate(activity, LoginActivity.getCurrentDateTime());

                                UserSession.setIsFirstTimeLoginWithVerification(activity, true);



                                Intent intent = new Intent(activity, GetAccurateGPSLocation.class);
                                intent.putExtra("Activity","logedin_staff");
                                intent.putExtra("resellerId",UserSession.getResellerId(activity));
                                startActivity(intent);

                            }
                        }





                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            showAlert("Success", "Fingerprint matched successfully.");
                            UserSession.setKeepLoginUser(activity,true);

                            // if the reseller location is 0.0, the GPS location is requested first
                            if(UserSession.getResellerLatitude(activity)!=null && UserSession.getResellerLongititude(activity)!=null){

                                // Same location rule as after the first-image match.
                                Float latitude=Float.parseFloat(UserSession.getResellerLatitude(activity));
                                Float longitude=Float.parseFloat(UserSession.getResellerLongititude(activity));

                                if(latitude!=0.0f&& longitude!=0.0f){


                                    UserSession.setFirstTimeLoginDate(activity, LoginActivity.getCurrentDateTime());

                                    UserSession.setIsFirstTimeLoginWithVerification(activity, true);


                                    Intent intent = new Intent(activity, NavigationMainActivity.class);
                                    startActivity(intent);

                                }else
                                {

                                    UserSession.setFirstTimeLoginDate(activity, LoginActivity.getCurrentDateTime());

                                    UserSession.setIsFirstTimeLoginWithVerification(activity, true);




                                    Intent intent = new Intent(activity, GetAccurateGPSLocation.class);
                                    intent.putExtra("Activity","logedin_staff");
                                    intent.putExtra("resellerId",UserSession.getResellerId(activity));
                                    startActivity(intent);

                                }
                            }



                        }else
                        {
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }

                else if(scanningType.equals("resetPasswordVerify"))
                {
                    // A match opens RecoveryPasswordActivity with isPasswordEnabled set to true; a
                    // failure only records the flag and shows the message.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");



                        Intent intent = new Intent(activity, RecoveryPasswordActivity.class);

                        intent.putExtra("isPasswordEnabled", true);
                        startActivity(intent);


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");


                            Intent intent=new Intent(activity,RecoveryPasswordActivity.class).putExtra("isPasswordEnabled", true);
                            startActivity(intent);


                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }

                else if(scanningType.equals("rechargeValidation"))
                {
                    // A match sets the re-verification flag that verifyType names; no screen is
                    // opened, so showAlert's RESULT_OK finish returns to the caller.
                    FingerprintTemplate candidate = null,probeImage = null;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmapFP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray1 = stream.toByteArray();
                    candidate = new FingerprintTemplate().create(byteArray1);


                    // stored finger print
                    BitmapDrawable abmd1 = (BitmapDrawable) fingerPrintView.getDrawable();
                    Bitmap icon1 = abmd1.getBitmap();
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    icon1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                    byte[] byteArray = stream1.toByteArray();
                    probeImage = new FingerprintTemplate().create(byteArray);

                    FingerprintMatcher matcher1 = new FingerprintMatcher().index(candidate);
                    double score = matcher1.match(probeImage);
                    boolean matches = score >= 30;
                    System.out.println("SCORE_______1: "+score);

                    if(matches==true)
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                        showAlert("Success", "Fingerprint matched successfully.");

                        // Each case sets only its own flag; a value matching none of the three
                        // cases leaves all flags untouched.
                        switch (verifyType){

                            case "eTopup":

                                RegistrationData.setIsTopupReVerificationDone(true);


                                break;

                            case "eVoucher":

                                RegistrationData.setIsVoucherReVerificationDone(true);

                                break;

                            case "cmsnstransfer":
                                RegistrationData.setCmsnReVerificationDone(true);
                                break;

                        }


                    }else if(fingerPrintImagesSize==2)
                    {
                        BitmapDrawable abmd = (BitmapDrawable) imageview2.getDrawable();
                        Bitmap icon = abmd.getBitmap();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        icon.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        FingerprintTemplate probeImage2 = new FingerprintTemplate().create(byteArray2);
                        FingerprintMatcher matcher2 = new FingerprintMatcher().index(candidate);
                        double score2 = matcher2.match(probeImage2);
                        boolean matches2 = score2 >= 30;
                        System.out.println("SCORE_______2: "+score);
                        if(matches2==true)
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(true);
                            showAlert("Success", "Fingerprint matched successfully.");

                            switch (verifyType){

                                case "eTopup":

                                    RegistrationData.setIsTopupReVerificationDone(true);


                                    break;

                                case "eVoucher":

                                    RegistrationData.setIsVoucherReVerificationDone(true);

                                    break;

                                case "cmsnstransfer":
                                    RegistrationData.setCmsnReVerificationDone(true);
                                    break;

                            }



                        }else
                        {
                            RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                            showAlert("Failed", "Fingerprint not matched.");
                        }
                    }else
                    {
                        RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                        showAlert("Failed", "Fingerprint not matched.");
                    }


                }


                // Runs after every branch: the scan is stopped and the buttons return to their
                // idle state, even when a branch has already asked the activity to finish.
                mStop = true;
                if ( mFPScan != null )
                {
                    mFPScan.stop();
                    mFPScan = null;
                }
            
                mButtonScan.setEnabled(true);
                mButtonSave.setEnabled(true);
                mCheckUsbHostMode.setEnabled(true);
                mButtonStop.setEnabled( false );   
            }
        });  
        
        
        
        // Finishing without setResult returns the default RESULT_CANCELED to the caller.
        backImageButton=findViewById(R.id.back_imgbtn);
        backImageButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                activity.finish();
            }
        });

        
        mButtonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

             	// Saving needs the frame buffer; before InitFingerPictureParameters has run the
             	// click does nothing.
             	if( mImageFP != null )
             		SaveImage();
            }
        });          
        
        mCheckFrame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
            	// Unchecking the frame box also unchecks the LFD box and clears mLFD.
            	if( buttonView.isChecked( ) )
                    mFrame = true;
            	else
                {
                    mFrame = false;
                    mCheckLFD.setChecked(false);
                    mLFD = false;
                }
            }
         });
        
        mCheckLFD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
            	// Mirrors the box state into the static flag.
            	if( buttonView.isChecked( ) )
                    mLFD = true;
            	else
                    mLFD = false;
            }
         }); 

        mCheckInvertImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                if( buttonView.isChecked( ) )
                    mInvertImage = true;
                else
                    mInvertImage = false;
            }
         }); 
        
        mCheckUsbHostMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                // Takes effect at the next scan-button press and the next WSQ save, which read
                // mUsbHostMode then.
                if( buttonView.isChecked( ) )
                    mUsbHostMode = true;
                else
                    mUsbHostMode = false;
            }
         });         

        mCheckNFIQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                // Mirrors the box state into the static flag.
                if( buttonView.isChecked( ) )
                    mNFIQ = true;
                else
                    mNFIQ = false;
            }
         }); 
    }

    /**
     * Always returns a new request holding the session's reseller id, a fixed device name string
     * and the ANDROID_ID value as serial number.
     */
    private UserLogin collectData() {

        UserLogin userLogin=new UserLogin();
        userLogin.resellerId=UserSession.getResellerId(activity);

        userLogin.deviceName="Futronic";
        userLogin.deviceSerialNumber=imei;
        System.out.println("deviceser "+userLogin.deviceSerialNumber);

        return userLogin;
    }

    /**
     * Posts the encoded thumbprint with the refugee record and reacts to the server's status. It
     * only posts when RegistrationData holds encoded data and userRegistration is non-null; the UI
     * work in the callbacks goes through runOnUiThread so it runs on the main thread whichever
     * thread delivers the reply.
     */
    private void verifyRefugeeIdentity(String encodedString) {


        RestServiceHandler serviceHandler=new RestServiceHandler();

        try {


            if(RegistrationData.getRefugeeThumbEncodedData()!=null)
            {

                if(userRegistration!=null)
                {
                    // The encoded thumbprint is copied into the record just before it is sent.
                    userRegistration.fingerprint= RegistrationData.getRefugeeThumbEncodedData();




                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The progress dialog opened here is closed in both the success and
                            // failure callbacks.
                            progressDialog= ProgressDialogUtil.startProgressDialog(activity, "Verifying refugee......");
                        }
                    });




                    serviceHandler.postRefugeeVerification(userRegistration, new RestServiceHandler.Callback() {
                        @Override
                        public void success(DataModel.DataType type, List<DataModel> data) {
                            final UserLogin register = (UserLogin) data.get(0);

                            // Only the exact status "Match" counts as a verified identity.
                            if(register.status.equals("Match")) {



                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        ProgressDialogUtil.stopProgressDialog(progressDialog);


                                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setMessage("Refugee identity verified successfully!");
                                        alertDialog.setNeutralButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                dialog.dismiss();

                                                // The matched flag is set only after the user
                                                // acknowledges the dialog.
                                                RegistrationData.setIsRefugeeMatched(true);

                                                // refugeeUserVerification moves on to the
                                                // missing-document upload; refugeeUser returns
                                                // RESULT_OK to the caller instead.
                                                if (scanningType.equals("refugeeUserVerification")){
                                                    activity.finish();

                                                    Intent intent=new Intent(activity,ReuploadOnlyMissingUserDocsActivity.class);
                                                    startActivity(intent);
                                                }
                                                else  if (scanningType.equals("refugeeUser")){

                                                    Intent intent = new Intent();
                                                    setResult(RESULT_OK, intent);
                                                    activity.finish();

                                                }



                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });
                            }  else if(register.status.equals("INVALID_SESSION")){
                                // An expired session skips the dialog and goes straight to login;
                                // the progress dialog is not closed on this path.
                                ReDirectToParentActivity.callLoginActivity(activity);

                            }
                            else {

                                // Any other status is shown with the captured thumb picture; the
                                // view is inflated before posting so the dialog only attaches it.
                                View dialogView = getLayoutInflater().inflate(R.layout.custom_layout,null);
                                ImageView pic=dialogView.findViewById(R.id.dialog_pic);
                                pic.setImageDrawable(RegistrationData.getRefugeeThumbImageDrawable());
                                TextView desc=dialogView.findViewById(R.id.desc);
                                desc.setText("Status: "+register.status);


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDialogUtil.stopProgressDialog(progressDialog);


                                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(activity);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setTitle("Message!");
                                        alertDialog.setView(dialogView);
                                        alertDialog.setNeutralButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                dialog.dismiss();

                                                RegistrationData.setIsRefugeeMatched(false);


                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });



                            }





                        }

                        @Override
                        public void failure(RestServiceHandler.ErrorCode error, String status) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The dialog is closed first; the network toast appears only
                                    // for the unknown IO cause, and every failure is reported.
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                }
                            });

                            if (status.contains("Unknown IO Exception Cause")) {

                                MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                            }

                            BugReport.postBugReport(activity, "bugreport@mail.example","ERROR:" + error +",\t STATUS"+ status, "REFUGEE VERIFICATION", false);
                        }
                    });

                }

            }else {
                // Reached when no encoded thumbprint is stored, so nothing is sent.
                MyToast.makeMyToast(activity, "Please capture fingerprint.", Toast.LENGTH_SHORT);
            }


        } catch (IOException e) {
            // Posting errors are reported; the progress dialog opened before posting stays up on
            // this path.
            e.printStackTrace();
            BugReport.postBugReport(activity, "bugreport@mail.example","MESSAGE:" + e.getMessage()+",\t CAUSE:"+ e.getCause(), "NIRA VERIFICATION", false);
        }

    }

    /**
     * Shows title and message as a short toast, then finishes with RESULT_OK; every caller
     * therefore ends the activity regardless of the title. From the main thread, runOnUiThread
     * runs this at once.
     */
    private void showAlert(String title, String message) {


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(activity, title+": "+message, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });



    }

    /**
     * Returns RESULT_OK with an empty intent; callers read the stored drawables from
     * RegistrationData, not from this intent.
     */
    private void callParentActivity() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Created in onCreate with this activity and mHandler, shared by scanning and WSQ saving, and
     * closed, destroyed and cleared in onDestroy.
     */
    public UsbDeviceDataExchangeImpl usb_host_ctx = null;
    
    @Override
    public void onDestroy( )
    {
        super.onDestroy( );
        
        // The stop flag is raised and the scan stopped before the device is closed, so the scan is
        // no longer running when the connection goes away.
        mStop = true;

        if ( mFPScan != null )
        {
            mFPScan.stop();
            mFPScan = null;
        }
        
        usb_host_ctx.CloseDevice();
        usb_host_ctx.Destroy( );
        usb_host_ctx = null;
    }

    /**
     * Returns whether storage writes are allowed and, as a side effect, asks for the permission
     * with request code 1 when it is missing on API 23 or later. Below API 23 it always returns
     * true, because the permission is granted at install time.
     */
    public  boolean isStoragePermissionGranted() {
        String TAG = "Storage Permission";
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in isStoragePermissionGranted; a grant re-enables
        // scanning, while a refusal leaves the button disabled.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //resume tasks needing this permission
            	mButtonScan.setEnabled(true);
            }
            
        }
    }
 
    
    /**
     * Created while the activity is constructed on the main thread, so without an explicit Looper
     * it handles messages on that thread and may touch views directly.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
            case 255:
                
                // The context is validated before scanning; an invalid one only reports the error
                // and leaves the buttons unchanged.
                if ( !usb_host_ctx.ValidateContext( ) )
                {
                    mMessage.setText("Can't open scanner device");
                    return;
                }
                
                // Same start sequence and button changes as a direct scan-button start.
                if( StartScan() )
                {
                    mButtonScan.setEnabled(false);
                    mButtonSave.setEnabled(false);
                    mCheckUsbHostMode.setEnabled(false);
                    mButtonStop.setEnabled(true);
                }
                
                break;
                
            case 256:
                mMessage.setText("User deny scanner device");
                break;
                
            // The message text is taken from msg.obj, which must be a String.
            case MESSAGE_SHOW_MSG:
                mMessage.setText( (String)msg.obj );
                break;
                
            case MESSAGE_ERROR:
                // Restores the idle state after an error; the save button is not touched here.
                mButtonScan.setEnabled( true );
                mCheckUsbHostMode.setEnabled(true);
                mButtonStop.setEnabled( false );
                break;
                
            case MESSAGE_SHOW_SCANNER_INFO:
                mScannerInfo.setText( (String)msg.obj );
                // The scanner description is also stored as the registered device identity.
                RegistrationData.setRegisterDeviceIdentity(msg.obj.toString());
                break;

            case MESSAGE_SHOW_IMAGE:      
                // Draws the current frame and wakes threads waiting on mSyncObj.
                ShowBitmap( );
                break;   
            }  
            
        }
    };
    
    /**
     * Creates and starts a new FPScan on the shared USB context, then queries device details. It
     * always returns true, so the callers' button changes always apply once it is called.
     */
    public boolean StartScan( )
    {
        Log.d("ContentValues", "Start Scan---");
        
        mFPScan = new FPScan( 
                usb_host_ctx, SyncDir, mHandler );
        Log.e("StartScan1", "Start..."+mFPScan);
        mFPScan.start();
        
        // Device details are queried right after the scan starts.
        String deviceInfo = usb_host_ctx.GetDeviceInfoco();
        usb_host_ctx.GetFutronicDeviceDetail();
        System.out.println("common "+deviceInfo);


        return true;
    }
    
    /**
     * Opens the format chooser; the choice and path come back in onActivityResult under
     * REQUEST_FILE_FORMAT.
     */
    public void SaveImage( )
    {
        startActivityForResult( new Intent(this, 
                SelectFileFormatActivity.class ), 
                REQUEST_FILE_FORMAT );
    }
    
    /**
     * Writes the current raw frame to file_path, as WSQ when file_format is exactly "WSQ" and
     * otherwise through MyBitmapFile. The WSQ path opens its own Scanner, through the USB context
     * or directly according to mUsbHostMode, because the converter needs a device handle; every
     * outcome is reported in mMessage.
     */
    private void SaveImageByFileFormat( String file_format, String file_path )
    {
        if( file_format.compareTo("WSQ") == 0 )
        {
            Scanner devScan = new Scanner( );
            boolean bRet = false;
            
            if( mUsbHostMode ) 
                bRet = devScan.OpenDeviceOnInterfaceUsbHost( usb_host_ctx );
            else
                bRet = devScan.OpenDevice( );
        
        if ( !bRet )
        {
            // If the device cannot be opened, its error text is shown and nothing is written.
            mMessage.setText( devScan.GetErrorMessage( ) );
            return;
        }    
            
          // The output buffer has the raw frame's size; only the first mWSQ_size bytes are written
          // afterwards.
          byte[] wsqImg = new byte[ mImageWidth * mImageHeight ];
          
          long hDevice = devScan.GetDeviceHandle( );
          ftrWsqAndroidHelper wsqHelper = new ftrWsqAndroidHelper( );
          
          // Converts mImageFP with bitrate 2.25, a higher setting than the 0.75 used by the stop
          // handler.
          if( wsqHelper.ConvertRawToWsq( hDevice, mImageWidth,
                  mImageHeight, 2.25f, mImageFP, wsqImg ) )
          {                
              try
              {
                FileOutputStream file = new FileOutputStream( new File(file_path) );
                // Only the encoded length reported by the helper is written, not the whole buffer.
                file.write( wsqImg, 0, wsqHelper.mWSQ_size );
                file.close();
                
                mMessage.setText("Image is saved as " + file_path );
              }
              catch( Exception e )
              {
                  mMessage.setText( "Exception in saving file" );                  
              }
          }
          else
              mMessage.setText("Failed to convert the image!");
          
          // The device is closed with the call that matches how it was opened.
          if( mUsbHostMode )
              devScan.CloseDeviceUsbHost();
          else
            devScan.CloseDevice();

        }

        else
        {
            try
            {
                FileOutputStream file = new FileOutputStream( new File(file_path) );
                // Wraps the raw frame in MyBitmapFile using the current width and height.
                MyBitmapFile bmp_file = new MyBitmapFile( mImageWidth, mImageHeight, mImageFP );
                file.write( bmp_file.toBytes() );           
                file.close();

                mMessage.setText("Image is saved as " + file_path );
            }
            catch( Exception e )
            {
                mMessage.setText( "Exception in saving file" );                  
            }        
        }
    }

    /**
     * Converts mImageFP to grey ARGB in mPixels, draws it through the grey filter into mBitmapFP
     * with a row stride of mImageWidth, and shows it; InitFingerPictureParameters must have run
     * first.
     */
    public static void ShowBitmap( )
    {
        for( int i = 0; i < mImageWidth * mImageHeight; i++ )
            mPixels[ i ] = Color.rgb( mImageFP[i] & 0xFF, mImageFP[i] & 0xFF, mImageFP[i] & 0xFF );

        mCanvas.drawBitmap( mPixels, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight, false, mPaint );
        
        mFingerImage.setImageBitmap( mBitmapFP );
        // invalidate asks for a redraw so the new frame appears even though the same bitmap object
        // is set again.
        mFingerImage.invalidate( );

        // notifyAll must run inside a synchronized block on the same object, or it throws
        // IllegalMonitorStateException.
        synchronized( mSyncObj ) {
            mSyncObj.notifyAll( );
        }
    }
    
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the format chooser's reply is handled; any other request code is ignored.
        if ( requestCode == REQUEST_FILE_FORMAT )
          {
            if ( resultCode == RESULT_OK )
            {
                // The chooser's array holds the format at index 0 and the target path at index 1,
                // which SaveImageByFileFormat takes in that order.
                String[] file_settings = data.getExtras().getStringArray(
                        SelectFileFormatActivity.EXTRA_FILE_FORMAT );
              
              SaveImageByFileFormat( file_settings[ 0 ], file_settings[ 1 ] );  
            }
            else
            {
                // Any result other than RESULT_OK, including a back press in the chooser, only
                // shows the cancelled message.
                mMessage.setText("Cancelled!");
            }
          }
    }
}
