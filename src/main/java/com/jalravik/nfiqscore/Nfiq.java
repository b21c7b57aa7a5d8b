/*
 * Scores a fingerprint image with a native routine after checking the Setup activation flag and a
 * fixed image shape; the constructor must run first, since it loads the native library, and
 * failures return the negative codes below.
 */
package com.jalravik.nfiqscore;

import android.content.Context;
import android.util.Log;

import com.melletec.api.Setup;

public class Nfiq {

	public final static int FAILURE = -11;
	public final static int INVALID_IMAGE_DATA = -12;
	public final static int INVALID_IMAGE_INPUTS = -13;
	public final static int INVALID_DEVICE_SDK = -14;
	private Context m_context = null;
	
	private Setup gSetup;


	public Nfiq(Context context,Setup setup) {
		
		m_context = context;
		gSetup= setup;
		System.loadLibrary("MorphoNfiq");
	}
	
	
	   private native int getNfiq(byte[] bInFingerData,int iWidth,int iHeight,int iBpp,int iPpi_XY);

	
	private String padLeft(String s, String c, int n) {
        String str="";
        while ((str+s).length() < n)
        str = str+c+str;
        return str+s;
	}
	   
	 
	/**
	 * Checks run in order: activation, null buffer, exactly 256x400, then length; 256*400 = 102400
	 * pixels, so only a 102412-byte array reaches getNfiq.
	 */
	public int iGetNfiqValue( byte[] bInFingerData, int iWidth, int iHeight){
				
		if(!gSetup.isLibActivated())
		{
			Log.d("Prowess NFIQ", "SDK is NOT activated ");
			return INVALID_DEVICE_SDK;
		}
		else{
			Log.d("Prowess NFIQ", "SDK is activated ");
		}
		
		try{
				if(bInFingerData == null)
				{
					return INVALID_IMAGE_DATA;
				}
				if (! (iWidth == 256 && iHeight == 400))
					return INVALID_IMAGE_DATA;
				
				// image data carries a 12-byte header before the pixels
				if(bInFingerData.length - 12 != iWidth * iHeight)
				{
					return INVALID_IMAGE_INPUTS;
				}

				// Bit depth 8 and resolution 500 are fixed for every call.
				return getNfiq(bInFingerData, iWidth, iHeight, 8, 500);

			}catch(Exception e) {
				

				// Only Exception subclasses become FAILURE; an Error such as a native link failure
				// still propagates.
				Log.e("Nfiq", "Class name :-Nfiq, Method Name:-getNfiqValue", e);

				e.printStackTrace();
				return FAILURE;
			}
		
	}

			
		
}
