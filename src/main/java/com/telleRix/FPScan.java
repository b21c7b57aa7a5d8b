/*
 * Runs the capture loop on a thread named "FPScan" and talks to the screen only through Handler
 * messages and the screen's static fields. Each frame is copied into the shared image buffer while
 * holding mSyncObj, the show-image and "OK" messages are posted, and the thread then waits on
 * mSyncObj. A frame is therefore never overwritten before the screen has drawn it and notified.
 * stop() sets a volatile flag and notifies the same lock to release that wait. Once the reader is
 * open, it is closed the way it was opened, whether the loop ends by stop, error or interrupt.
 */
package com.telleRix;

import android.os.Handler;

import com.garvilia.DeviceInfo;
import com.garvilia.Scanner;
import com.garvilia.UsbDeviceDataExchangeImpl;

import java.io.File;

/**
 * The scan worker of TelleRixDemoUsbHostActivity: on its own thread it opens the reader, reports the reader's
 * details, sets the screen's picture parameters and then hands the screen one frame after another in
 * TelleRixDemoUsbHostActivity.mImageFP (MESSAGE_SHOW_IMAGE), waiting on mSyncObj until the screen has shown it,
 * until the screen sets mStop or stop() is called.
 */
public class FPScan
{
    private final UsbDeviceDataExchangeImpl mCtx;

    private final Handler mHandler;

    /**
     * volatile, so the scan thread sees a stop() made on another thread without holding a lock.
     */
    private volatile boolean mCancelled = false;

    private Thread mThread = null;

    public FPScan( UsbDeviceDataExchangeImpl ctx, File syncDir, Handler handler )
    {
        mCtx = ctx;
        mHandler = handler;
    }

    public void start( )
    {
        mThread = new Thread( new Runnable() {
            public void run( )
            {
                scan( );
            }
        }, "FPScan" );
        mThread.start( );
    }

    public void stop( )
    {
        mCancelled = true;
        // Notifying under the lock wakes the scan thread from its wait, so it can see the flag and
        // leave.
        synchronized( TelleRixDemoUsbHostActivity.mSyncObj ) {
            TelleRixDemoUsbHostActivity.mSyncObj.notifyAll( );
        }
    }

    private boolean stopped( )
    {
        // Either stop() or the screen's own mStop ends the loop.
        return mCancelled || TelleRixDemoUsbHostActivity.mStop;
    }

    private void scan( )
    {
        Scanner devScan = new Scanner( );
        boolean usbHost = TelleRixDemoUsbHostActivity.mUsbHostMode;
        // In USB host mode the reader is opened through the data-exchange context; otherwise it is
        // opened directly.
        boolean opened = usbHost ? devScan.OpenDeviceOnInterfaceUsbHost( mCtx ) : devScan.OpenDevice( );
        // A failed open reports an error and returns before the try, so no close is attempted.
        if( !opened )
        {
            error( "Can't open scanner device: " + devScan.GetErrorMessage( ) );
            return;
        }
        try
        {
            DeviceInfo info = mCtx.GetFutronicDeviceDetail( );
            mHandler.obtainMessage( TelleRixDemoUsbHostActivity.MESSAGE_SHOW_SCANNER_INFO,
                    "Scanner: " + info.Make( ) + " " + info.Model( ) + ", serial " + info.SerialNo( ) ).sendToTarget( );

            int width = devScan.GetImageWidth( ), height = devScan.GetImageHeight( );
            // Done before any frame is sent, so the screen's parameters match the frames that
            // follow.
            TelleRixDemoUsbHostActivity.InitFingerPictureParameters( width, height );
            // One byte per pixel; for example, 320 x 480 gives 153600 bytes. The buffer is reused
            // for every frame.
            byte[] frame = new byte[ width * height ];
            mHandler.obtainMessage( TelleRixDemoUsbHostActivity.MESSAGE_SHOW_MSG, "Put your finger on the scanner" ).sendToTarget( );

            while( !stopped( ) )
            {
                if( !devScan.GetFrame( frame ) )
                {
                    error( devScan.GetErrorMessage( ) );
                    return;
                }
                if( TelleRixDemoUsbHostActivity.mInvertImage )
                {
                    // Each grey value v becomes 255 - v, so 30 becomes 225. The & 0xFF reads the
                    // signed byte as 0 to 255.
                    for( int i = 0; i < frame.length; i++ )
                        frame[ i ] = (byte) ( 255 - ( frame[ i ] & 0xFF ) );
                }
                synchronized( TelleRixDemoUsbHostActivity.mSyncObj )
                {
                    // Checked again under the lock, so a stop that came while the frame was being
                    // read skips the hand-over.
                    if( stopped( ) )
                        break;
                    System.arraycopy( frame, 0, TelleRixDemoUsbHostActivity.mImageFP, 0, frame.length );
                    mHandler.obtainMessage( TelleRixDemoUsbHostActivity.MESSAGE_SHOW_IMAGE ).sendToTarget( );
                    mHandler.obtainMessage( TelleRixDemoUsbHostActivity.MESSAGE_SHOW_MSG, "OK" ).sendToTarget( );
                    // wait releases mSyncObj until the screen or stop() notifies. The screen has
                    // to notify after drawing, or the loop stays here.
                    TelleRixDemoUsbHostActivity.mSyncObj.wait( );
                }
            }
        }
        catch( InterruptedException e )
        {
            // Restores the interrupt flag, and the finally still closes the reader.
            Thread.currentThread( ).interrupt( );
        }
        finally
        {
            if( usbHost )
                devScan.CloseDeviceUsbHost( );
            else
                devScan.CloseDevice( );
        }
    }

    private void error( String text )
    {
        // The text is posted first, so the screen has the reason before it handles MESSAGE_ERROR.
        mHandler.obtainMessage( TelleRixDemoUsbHostActivity.MESSAGE_SHOW_MSG, text ).sendToTarget( );
        mHandler.obtainMessage( TelleRixDemoUsbHostActivity.MESSAGE_ERROR ).sendToTarget( );
    }
}
