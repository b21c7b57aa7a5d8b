/*
 * Checks how Setup gates the library. A Setup never activated answers ILLEGAL_LIBRARY itself and
 * makes General answer DEMO_VERSION, and activating it outside onCreate returns false. An activity
 * whose onCreate offers a licence the library rejects ends up answering DEMO_VERSION. An activated
 * Setup passes the link check, and its reset brings the fake reader's mode from 3 back to 1. Empty
 * streams give FAILURE within 3 s.
 */
package com.melletec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Bundle;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetupTest
{
	/** Activation is only allowed from within an onCreate; this one offers a licence that is not one. */
	public static class LicensedActivity extends Activity
	{
		/**
		 * The Setup is created with the activity, so the test can read its state after create has
		 * run.
		 */
		final Setup setup = new Setup();
		/**
		 * This starts as true, so a false after create shows that blActivateLibrary ran and
		 * refused.
		 */
		boolean activated = true;

		public LicensedActivity() throws Exception
		{
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Activation runs while onCreate is executing, reached through a private helper.
			activate();
		}

		private void activate()
		{
			activated = setup.blActivateLibrary(this, new ByteArrayInputStream(new byte[64]));
		}
	}

	@Test
	public void refusesWithoutAValidLicence() throws Exception
	{
		Setup never = new Setup();
		try (FakeReader reader = new FakeReader()) {
			assertEquals(Setup.ILLEGAL_LIBRARY, never.iIsDeviceConnected(reader.output(), reader.input()));
			assertEquals(General.DEMO_VERSION, new General(never, reader.output(), reader.input()).iGetBatteryStatus());
			// outside an onCreate the licence is not even read
			assertFalse(never.blActivateLibrary(null, new ByteArrayInputStream(new byte[64])));
			assertEquals(Setup.ILLEGAL_LIBRARY, never.iResetDevice(reader.output(), reader.input()));

			// create() is what runs onCreate and with it the activation attempt.
			LicensedActivity activity = Robolectric.buildActivity(LicensedActivity.class).create().get();
			assertFalse(activity.activated);
			assertFalse(activity.setup.isLibActivated());
			// After a refused licence, the answer is DEMO_VERSION, not the ILLEGAL_LIBRARY that a
			// Setup never offered a licence gives.
			assertEquals(Setup.DEMO_VERSION, activity.setup.iIsDeviceConnected(reader.output(), reader.input()));
		}
	}

	@Test
	public void checksTheLinkAndResetsTheReader() throws Exception
	{
		Setup setup = ActivatedSetup.create();
		try (FakeReader reader = new FakeReader()) {
			assertEquals(Setup.SUCCESS, setup.iIsDeviceConnected(reader.output(), reader.input()));
			// The fake reader is put in mode 3 so that the reset has something to undo.
			reader.mode = 3;
			assertEquals(Setup.SUCCESS, setup.iResetDevice(reader.output(), reader.input()));
			assertEquals(1, reader.mode);
		}
		// nothing on the other end: the FPS mode command gets no reply within 3 s
		assertEquals(Setup.FAILURE, setup.iIsDeviceConnected(new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0])));
	}
}
