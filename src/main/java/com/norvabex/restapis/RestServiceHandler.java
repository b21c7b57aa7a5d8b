package com.norvabex.restapis;

import android.os.AsyncTask;
import android.os.Build;

import com.norvabex.data.Account;
import com.norvabex.data.DataModel;
import com.norvabex.data.DeviceLicenseInfoVo;
import com.norvabex.data.JsonModel;
import com.norvabex.data.RecentOrdersVo;
import com.norvabex.data.ResellerLoginInfo;
import com.norvabex.data.StockAvailabilityDetailVo;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.data.VoucherRechargeReportVo;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.data.WalletAccountVo;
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
		executeService("getSalesReport", params("resellerId", resellerId), VoucherRechargeReportVo::voucherRechargeReportJSONResponse, callback);
	}

	/** Files an error report; the server mails it to the recipients. */
	public void postBugReport(String to, String subject, String body, boolean isAutomatic, Callback callback) throws IOException {
		executeService("postBugReport", params("to", to, "subject", subject, "body", body, "isAutomatic", isAutomatic),
				UserLogin::userLoginJSONResponse, callback);
	}

	// recovery, OTP
	/** The user's e-mail, phone number and fingerprint documents, for choosing how to recover the password. */
	public void postResetPasswordCheck(String userName, Callback callback) throws IOException {
		executeService("postResetPasswordCheck", params("userName", userName), UserLogin::userLoginJSONResponse, callback);
	}

	/** Texts an OTP to the user's phone number for a password reset; mdn names the number. */
	public void generateOTPForPasswordRecovery(String userName, Callback callback) throws IOException {
		executeService("generateOTPForPasswordRecovery", params("userName", userName), UserLogin::userLoginJSONResponse, callback);
	}

	/** Checks a password-reset OTP sent to mdn. */
	public void verifyOTPV1(String mdn, String otp, Callback callback) throws IOException {
		executeService("verifyOTPV1", params("mdn", mdn, "otp", otp), UserLogin::userLoginJSONResponse, callback);
	}

	/** Sets the user's new password; with no password the server mails the user a new one. */
	public void resetPasswordV1(UserRegistration userRegistration, Callback callback) throws IOException {
		executeService("resetPasswordV1", userRegistration, UserLogin::userLoginJSONResponse, callback);
	}

	/** Texts an OTP to the logged-in user's number servedMSISDN. */
	public void generateOTP(UserLogin userLogin, Callback callback) throws IOException {
		executeService("generateOTP", userLogin, UserLogin::userLoginJSONResponse, callback);
	}

	/** Checks an OTP sent to the logged-in user's number. */
	public void verifyOTP(String servedMSISDN, String otp, Callback callback) throws IOException {
		executeService("verifyOTP", params("servedMSISDN", servedMSISDN, "otp", otp), UserLogin::userLoginJSONResponse, callback);
	}


	// reports and lists

	/** The reseller's commission rewards of one status (ReviewPending, Accepted or Rejected), in allTransactions. */
	public void getCommissionRewards(String resellerId, String status, Callback callback) throws IOException {
		executeService("getCommissionRewards", params("resellerId", resellerId, "status", status), UserLogin::userLoginJSONResponse, callback);
	}

	/** One page of the reseller's e-balance transactions between two days (yyyy-MM-dd, both included). */
	public void getEbalanceTransactions(String resellerId, String fromDate, String toDate, String pageNumber, String pageSize,
										Callback callback) throws IOException {
		executeService("getEbalanceTransactions", params("resellerId", resellerId, "fromDate", fromDate, "toDate", toDate,
				"pageNumber", pageNumber, "pageSize", pageSize), WalletAccountTransactionLogVo::walletTransactionLogJSONResponse, callback);
	}

	/** The requests addressed to a warehouse (the reseller's own id), in walletRequests. */
	public void getETopupRequestsFromReseller(String warehouseId, Callback callback) throws IOException {
		executeService("getETopupRequestsFromReseller", params("warehouseId", warehouseId),
				WalletAccountTransactionLogVo::walletTransactionLogJSONResponse, callback);
	}

	/** The reseller's stock of each product listing, by bin and lot. */
	public void getAvailableStockDetailsByReseller(String resellerId, List<Long> productListingIds, Callback callback) throws IOException {
		executeService("getAvailableStockDetailsByReseller", params("resellerId", resellerId, "productListingIds", productListingIds),
				StockAvailabilityDetailVo::stockAvailabilityDetailJSONResponse, callback);
	}

	/** Fulfils a request from the logged-in reseller's stock with the quantities taken from each bin and lot. */
	public void fulfillMainGodownProductRequest(String requestId, List<StockAvailabilityDetailVo> stockDetails, Callback callback) throws IOException {
		executeService("fulfillMainGodownProductRequest", params("requestId", requestId, "stockAvailabilityDetailVos", stockDetails),
				UserLogin::userLoginJSONResponse, callback);
	}

	/** The reseller's bundle recharges; a request that can't be sent reaches failure() like a network fault. */
	public void getVoucherRechargeReport(String resellerId, Callback callback) {
		try {
			executeService("getVoucherRechargeReport", params("resellerId", resellerId), VoucherRechargeReportVo::voucherRechargeReportJSONResponse, callback);
		} catch (IOException e) {
			callback.failure(ErrorCode.HTTP_ERROR, "Unknown IO Exception Cause: " + e);
		}
	}

	/** The fingerprint device models the logged-in reseller is licensed for, one model each. */
	public void getFingerPrintDeviceList(Callback callback) throws IOException {
		executeService("getFingerPrintDeviceList", null, DeviceLicenseInfoVo::deviceLicenseInfoJSONResponse, callback);
	}

	/** The logged-in reseller's recent orders, newest first. */
	public void getRecentOrders(Callback callback) throws IOException {
		executeService("getRecentOrders", null, RecentOrdersVo::recentOrdersJSONResponse, callback);
	}

	// accounts, commission transfer, primary number
	/** Accounts whose field filterType (username, fullname, surname, msisdn, docid) matches value, of the role. */
	public void getAccountDetailsBySearch(Boolean isMobileMoneyAgent, String filterType, String value, String roleName, Callback callback) throws IOException {
		executeService("getAccountDetailsBySearch", params("isMobileMoneyAgent", isMobileMoneyAgent, "filterType", filterType,
				"filterValue", value, "roleName", roleName), Account::accountJSONResponse, callback);
	}

	/** The reseller's commission wallet balance. */
	public void getCmsnWalletbalance(String resellerId, Callback callback) throws IOException {
		executeService("getCmsnWalletbalance", params("resellerId", resellerId), WalletAccountVo::walletAccountJSONResponse, callback);
	}

	/** Moves amount from the reseller's commission wallet to the wallet named (e.g. "Ebalance"). */
	public void postCmsnTransfer(String resellerId, String toWallet, String amount, Callback callback) throws IOException {
		executeService("postCmsnTransfer", params("resellerId", resellerId, "toWallet", toWallet, "amount", amount),
				UserLogin::userLoginJSONResponse, callback);
	}

	/** The occupations a mobile money customer can give, in natureOfBussinessTypes. */
	public void getOccupation(Callback callback) throws IOException {
		executeService("getOccupation", null, UserLogin::userLoginJSONResponse, callback);
	}

	/** An existing customer's missing mobile money details. */
	public void postMMExistingUserData(UserRegistration userRegistration, Callback callback) throws IOException {
		executeService("postMMExistingUserData", userRegistration, UserLogin::userLoginJSONResponse, callback);
	}

	/** Makes updatePrimaryNumber, one of the user's subscriptions, the user's primary number. */
	public void UpdatePrimaryNumber(UserLogin userLogin, Callback callback) throws IOException {
		executeService("UpdatePrimaryNumber", userLogin, UserLogin::userLoginJSONResponse, callback);
	}

	// document uploads
	/** Tells the server the user's documents are all sent; its status says whether each arrived whole. */
	public void postDocumentUploadComplete(String userId, Callback callback) throws IOException {
		executeService("postDocumentUploadComplete", params("userId", userId), UserLogin::userLoginJSONResponse, callback);
	}

	/** The same for a reseller's own documents. */
	public void ResellerDocumentUploadComplete(String userId, Callback callback) throws IOException {
		executeService("ResellerDocumentUploadComplete", params("userId", userId), UserLogin::userLoginJSONResponse, callback);
	}

	/** Makes a document sent as shards under the command's temporary token the user's document (docId: the one it replaces). */
	public void updateDocument(UserRegistration.UserDocCommand docCommand, Callback callback) throws IOException {
		executeService("updateDocument", docCommand, UserLogin::userLoginJSONResponse, callback);
	}

	// Futronic scanner
	/** Asks approval of a fingerprint reader for the reseller; the answer's status says whether it is approved. */
	public void postFingerprnitDeviceInfoJSON(UserLogin userLogin, Callback callback) throws IOException {
		executeService("postFingerprnitDeviceInfoJSON", userLogin, UserLogin::userLoginJSONResponse, callback);
	}

	/** Checks a refugee's print (Base64 WSQ in fingerprint) against the one on record; status "Match" if it is. */
	public void postRefugeeVerification(UserRegistration userRegistration, Callback callback) throws IOException {
		executeService("postRefugeeVerification", userRegistration, UserLogin::userLoginJSONResponse, callback);
	}
}
