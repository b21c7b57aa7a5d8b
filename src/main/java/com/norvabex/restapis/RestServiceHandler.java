package com.norvabex.restapis;

import android.os.AsyncTask;
import android.os.Build;

import com.norvabex.data.DataModel;
import com.norvabex.data.JsonModel;
import com.norvabex.data.ResellerLoginInfo;
import com.norvabex.data.UserLogin;
import com.norvabex.data.VoucherRechargeReportVo;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's calls to its server. Each call is one instance: it posts its JSON request to
 * http://&lt;server&gt;/billing/&lt;call&gt; with the session's key in the SESSIONID header, off the UI thread,
 * and hands the parsed answer to its callback on the UI thread.
 */
public class RestServiceHandler extends AsyncTask<Void, Void, Void> {

	public enum ErrorCode {
		HTTP_ERROR,
		PARSE_ERROR,
	}

	public interface Callback {
		void success(DataModel.DataType type, List<DataModel> data);

		void failure(ErrorCode errorCode, String message);
	}

	/** Turns an answer into the models the callback receives. */
	interface Parser {
		List<DataModel> parse(String response) throws IOException;
	}

	/** The app's version, which the server checks at login. */
	public static final String APP_VERSION = "2.9.4";

	/** The address the app's server has when no setting points elsewhere. */
	public static final String DEFAULT_SERVER = "203.0.113.41";

	private String call;
	private String request;
	private Parser parser;
	private Callback callback;
	private String response;
	private ErrorCode errorCode;
	private List<DataModel> data;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			response = post(call, request);
		} catch (IOException e) {
			errorCode = ErrorCode.HTTP_ERROR;
			response = "Unknown IO Exception Cause: " + e;
			return null;
		}
		try {
			data = parser.parse(response);
		} catch (IOException | RuntimeException e) {
			errorCode = ErrorCode.PARSE_ERROR;
			response = "Unreadable answer to " + call + ": " + response;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (callback == null) return;
		if (errorCode != null) {
			callback.failure(errorCode, response);
		} else {
			callback.success(data.isEmpty() ? null : data.get(0).getDataType(), data);
		}
	}

	private static String post(String call, String request) throws IOException {
		URL url = new URL("http://" + Constants.serverAddress(DEFAULT_SERVER) + "/billing/" + call);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("APPVERSION", APP_VERSION);
			if (NavigationMainActivity.SESSIONID != null) {
				connection.setRequestProperty("SESSIONID", NavigationMainActivity.SESSIONID);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + call);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
				return body.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}

	private void executeService(String call, Object request, Parser parser, Callback callback) throws IOException {
		this.call = call;
		this.request = request == null ? "{}" : JsonModel.write(request);
		this.parser = parser;
		this.callback = callback;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			execute();
	}

	/** A request of named values: name, value, name, value... */
	private static Map<String, Object> params(Object... namesAndValues) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) params.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return params;
	}

	public void userLogin(UserLogin userLogin, Callback callback) throws IOException {
		executeService("userLogin", userLogin, UserLogin::userLoginJSONResponse, callback);
	}

	/** The logged-in reseller's profile; the session key says who that is. */
	public void getResellerLoginInfo(Callback callback) throws IOException {
		executeService("getResellerLoginInfo", null, ResellerLoginInfo::resellerLoginInfoJSONResponse, callback);
	}

	/** The latest APK's file name, in result. */
	public void getLatestAPK(Callback callback) throws IOException {
		executeService("getLatestAPK", null, UserLogin::userLoginJSONResponse, callback);
	}

	/** The reseller's stock counters for the home screen. */
	public void getSalesReport(String resellerId, Callback callback) throws IOException {
		executeService("getSalesReport", params("resellerId", resellerId), VoucherRechargeReportVo::deviceOrdersResultJSONResponse, callback);
	}

	/** Files an error report; the server mails it to the recipients. */
	public void postBugReport(String to, String subject, String body, boolean isAutomatic, Callback callback) throws IOException {
		executeService("postBugReport", params("to", to, "subject", subject, "body", body, "isAutomatic", isAutomatic),
				UserLogin::userLoginJSONResponse, callback);
	}
}
