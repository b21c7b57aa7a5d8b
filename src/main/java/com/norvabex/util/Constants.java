package com.norvabex.util;

public class Constants {
	/**
	 * Request code for the camera permission; keep it distinct from other request codes.
	 */
	public static final int PERMISSION_CAMERA = 2;
}
