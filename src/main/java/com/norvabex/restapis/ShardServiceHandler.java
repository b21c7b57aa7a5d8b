/*
 * Splits a byte array into slices of about 5%, prefixes each slice with a freshly salted PBKDF2
 * hash string, and posts the slices one at a time as multipart requests from an AsyncTask.
 * uploadShardData stores the request on the instance and starts the task. doInBackground builds
 * the shards with createShardData and sends them with uploadShardDataToServer. The outcome passes
 * through the response field to onPostExecute, which reports it to the Callback on the main
 * thread.
 */
package com.norvabex.restapis;

import android.os.AsyncTask;
import android.os.Build;

import com.norvabex.data.ShardData;
import com.norvabex.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShardServiceHandler extends AsyncTask<Void, Void, Void> {

	public enum ErrorCode {
		HTTP_ERROR,
	}
	public enum API {
		UPLOAD_PICTURE,
	};

	private API api;
	private int method;
	private Callback callback;
	/**
	 * Starts as "failure" so that an exception in doServiceCall, which leaves it unchanged,
	 * reaches the callback as a failure.
	 */
	private String response = "failure";
	private String url;
	private String filename;
	private String destdir;
	private String fileFormat;
	private byte[] data;
	final int retryCount = 3;

	@Override
	protected Void doInBackground(Void... params) {
		doServiceCall();
		return null;
	}

	private void executeService() {
		// From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
		// thread pool executor is used to let several uploads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			execute();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (response == null) return;
		// Anything without the text "success" goes to the callback as HTTP_ERROR together with the
		// raw response string.
		if (!response.contains("success")) {
			if (callback != null) callback.failure(ErrorCode.HTTP_ERROR, response);
			return;
		}
		switch (api) {
		case UPLOAD_PICTURE:
			callback.success(response);
			break;
		default:
			break;
		}
	}

	private void doServiceCall() {
		try {
			ShardData shardData = createShardData(filename, destdir, fileFormat, data, true);
			boolean uploadSuccess = uploadShardDataToServer(shardData);
			if (uploadSuccess)
				response = "success: " + shardData.filename;
			else
				response = "failure: " + shardData.filename;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses one HttpPost, swapping its entity for each shard not yet marked uploaded. A body
	 * without "success" makes the result false, but the loop goes on to the next shard. An
	 * exception ends the loop and also gives false.
	 */
	private boolean uploadShardDataToServer(ShardData shardData) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		boolean uploadsuccess = true;
		try {
			for (ShardData.Data sdata: shardData.shardDataBytes) {
				if (sdata.isuploaded)
					continue;

				ContentBody bin = new ByteArrayBody(sdata.databytes, sdata.shardname);
				StringBody format = new StringBody(shardData.fileextension);
				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("file", bin);
				reqEntity.addPart("fileformat", format);
				// replaceAll treats its first argument as a regular expression; whatever it
				// matches is removed from the shard name before the name is joined to the
				// destination directory with a comma.
				reqEntity.addPart("filename", new StringBody(shardData.destdir + "," + sdata.shardname.replaceAll( "." + shardData.fileextension, "")));
				reqEntity.addPart("base64encoded", new StringBody("yes"));
				httppost.setEntity(reqEntity);

				System.out.println("Requesting : " + httppost.getRequestLine());
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws HttpResponseException, a ClientProtocolException,
				// for status codes of 300 and above, so such responses land in the first catch.
				String responseBody = httpclient.execute(httppost, responseHandler);
				if (responseBody.contains("success"))
					sdata.isuploaded = true;
				else
					uploadsuccess = false;
				System.out.println("responseBody : " + responseBody);
			}
		} catch (ClientProtocolException e) {
			uploadsuccess = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			uploadsuccess = false;
		} catch (IOException e) {
			e.printStackTrace();
			uploadsuccess = false;
		}
		finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}
		return uploadsuccess;
	}

	static ShardData createShardData(String filename, String destdir, String fileextension, byte[] databytes, boolean base64encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {

		String[] secretKeys = {"SECRET_KEY_1", "SECRET_KEY_2"};
		// The division happens on ints before Math.round sees it: 1000 bytes gives 5000/100 =
		// 50-byte shards, while 10 bytes gives 0, which Math.max raises to 1.
		int shardSizeInBytes = Math.max(1, Math.round(5 * databytes.length/100)); // 5% of original byte array form shard, at least one byte
		int srcoffset = 0;

		ShardData shardData = new ShardData();
		shardData.filename = filename;
		shardData.fileextension = fileextension;
		shardData.destdir = destdir;
		shardData.shardDataBytes = new ArrayList<ShardData.Data>();
		shardData.base64encoded = base64encoded;

		// Rounds the count up so a remainder forms a short last shard: 1010 bytes gives 50-byte
		// shards, and 1010/50 = 20 with 10 bytes left over, so there are 21 shards and the last
		// holds 10 bytes.
		long numberOfShards = databytes.length/shardSizeInBytes;
		if (shardSizeInBytes * numberOfShards < databytes.length)
			numberOfShards += 1;

		
		int readBytes = 0, fileKey = 0;
		long bytesLeft = databytes.length;
		for (int i = 0; i < numberOfShards; i++, srcoffset += readBytes, bytesLeft -= readBytes) {
			readBytes = (shardSizeInBytes < bytesLeft? shardSizeInBytes : (int)bytesLeft);
			ShardData.Data sdata = new ShardData.Data();
			// The 166 leading bytes hold the hash string, whose length is fixed: "1000:" is 5
			// chars, the salt is 32 hex chars, ":" is one, and the 64-byte key is 128 hex chars,
			// all ASCII.
			sdata.databytes = new byte[readBytes + 166];
			sdata.isuploaded = false;
			// For example, doc_frag-3.21 is the fourth of 21 shards.
			sdata.shardname = filename + "_frag-" + i + "." + numberOfShards; 

			// fileKey is never reset, so each shard shifts up to four of its leading bytes,
			// sign-extended, into the value left by earlier shards.
			for (int j = 0; j < readBytes && j < 4; j++) // compose file key
				fileKey = (fileKey<<4) | databytes[srcoffset + j];
			// The suffix index depends only on the shard count, so every shard of one file uses
			// the same suffix.
			String secretKey = "Acme"+fileKey+secretKeys[(int) (numberOfShards%secretKeys.length)];
			String esecretKey = generateStrongPasswordHash(secretKey);
			System.out.println("Copying " + esecretKey.getBytes().length + " " + databytes.length);
			System.arraycopy(esecretKey.getBytes(), 0, sdata.databytes, 0, 166);
			System.arraycopy(databytes, srcoffset , sdata.databytes, 166, readBytes);

			shardData.shardDataBytes.add(sdata);
		}

		return shardData;
	}

	/**
	 * A new random 16-byte salt is used on each call, so the prefix differs between shards and
	 * between runs even for identical input.
	 */
	private static String generateStrongPasswordHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		int iterations = 1000;
		char[] chars = password.toCharArray();
		byte[] salt = getSalt();

		PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 64 * 8);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] hash = skf.generateSecret(spec).getEncoded();
		return iterations + ":" + toHex(salt) + ":" + toHex(hash);
	}

	private static byte[] getSalt() throws NoSuchAlgorithmException
	{
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		byte[] salt = new byte[16];
		sr.nextBytes(salt);
		return salt;
	}

	private static String toHex(byte[] array) throws NoSuchAlgorithmException
	{
		// toString(16) drops leading zeros, and the padding restores them so the result is always
		// twice the array length; for example, {0x00, 0x0f} gives "f", which becomes "000f".
		BigInteger bi = new BigInteger(1, array);
		String hex = bi.toString(16);
		int paddingLength = (array.length * 2) - hex.length();
		if(paddingLength > 0)
		{
			return String.format("%0"  +paddingLength + "d", 0) + hex;
		}else{
			return hex;
		}
	}

	static Map<String, List<RestServiceHandler>> outstandingServicesTable = new HashMap<String, List<RestServiceHandler>>();

	public interface Callback {
		public void success(String response);
		public void failure(ErrorCode error, String response);
	}

	/**
	 * An AsyncTask executes only once, so each upload needs a new instance; the fields set here
	 * are read by doInBackground after executeService starts the task.
	 */
	public void uploadShardData(String filename, String destdir, String fileFormat, byte[] imageShardData, Callback cback) {
		callback = cback;
		api = API.UPLOAD_PICTURE;
		url = "http://" + Constants.serverAddress(RestServiceHandler.DEFAULT_SERVER) + "//billing/document_upload_new/";
		this.filename = filename;
		this.destdir = destdir;
		this.fileFormat = fileFormat;
		this.data = imageShardData;
		executeService();
	}
}
