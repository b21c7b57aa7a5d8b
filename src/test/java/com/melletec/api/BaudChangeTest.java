/*
 * Drives BaudChange against the fake reader through its three steps in order: the BT switch, the
 * switch of the peripherals, then the reset. Each step is checked by its return code, and the
 * first two also by the text of their logs. A reader closed before any call makes the BT switch
 * report BC_FAILURE.
 */
package com.melletec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fakereader.ActivatedSetup;
import fakereader.FakeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BaudChangeTest
{
	@Test
	public void switchesTheBluetoothModuleAndEachPeripheral() throws Exception
	{
		try (FakeReader reader = new FakeReader()) {
			BaudChange baud = new BaudChange(ActivatedSetup.create(), reader.output(), reader.input());
			assertEquals(BaudChange.BC_SUCCESS, baud.iSwitchBT1152(reader.output(), reader.input()));
			// Passing the log as the assertion message prints the whole log whenever the expected
			// acknowledgement line is missing.
			assertTrue(baud.getLogSwitchBT(), baud.getLogSwitchBT().contains("3rd 0080 cmd Ack RECEIVED"));

			assertEquals(BaudChange.BC_SUCCESS, baud.iSwitchPeripheral1152());
			String log = baud.getLogSwitchPeriphral();
			// Each peripheral writes its own success line, so the log has to contain all four of
			// them.
			for (String step : new String[]{"PSC Baud Change Success", "FPS Baud Change Success", "SSC Baud change success",
					"Printer Baud Change Complete"})
				assertTrue(log, log.contains(step));
			// The peripheral switch leaves the fake reader's mode field at 1.
			assertEquals(1, reader.mode);

			assertEquals(BaudChange.BC_SUCCESS, baud.iResetPeripheral9600());
		}
	}

	@Test
	public void failsOnALinkThatIsGone() throws Exception
	{
		FakeReader reader = new FakeReader();
		// Closing the reader before the BaudChange is built leaves its streams with no live peer
		// on the other end.
		reader.close();
		BaudChange baud = new BaudChange(ActivatedSetup.create(), reader.output(), reader.input());
		assertEquals(BaudChange.BC_FAILURE, baud.iSwitchBT1152(reader.output(), reader.input()));
	}
}
