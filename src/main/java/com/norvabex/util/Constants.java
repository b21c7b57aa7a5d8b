package com.norvabex.util;

public class Constants {
	/**
	 * Request code for the camera permission; keep it distinct from other request codes.
	 */
	public static final int PERMISSION_CAMERA = 2;

	/**
	 * The system property that points the app at its server: "host" or "host:port". Without it the
	 * app uses the address its code names.
	 */
	public static final String SERVER_ADDRESS_SETTING = "norvabex.server";

	/** The server's address, "host" or "host:port": the setting's value, or the given default. */
	public static String serverAddress(String defaultAddress) {
		return System.getProperty(SERVER_ADDRESS_SETTING, defaultAddress);
	}
}
