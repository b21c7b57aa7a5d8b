package fakereader;

import com.melletec.api.Setup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stands in for a successful licence activation of com.melletec.api, which needs a licence file
 * that is not made here. It gives a Setup in the state Setup.blActivateLibrary leaves after a
 * full-version licence: peripherals parsed from its fixed mask 8FC7, licence checked, activated,
 * FULL_VERSION, verified, activation done. Setup's own checks stay as they are.
 */
public final class ActivatedSetup
{
	private ActivatedSetup()
	{
	}

	public static Setup create() throws Exception
	{
		Setup setup = new Setup();
		Method parsePeripherals = Setup.class.getDeclaredMethod("parsePeripherals", String.class);
		parsePeripherals.setAccessible(true);
		parsePeripherals.invoke(setup, "8FC7");
		set(setup, "licenseChecked", true);
		set(setup, "activated", true);
		Class<?> licenseMode = Class.forName("com.melletec.api.Setup$LicenseMode");
		set(setup, "licenseMode", licenseMode.getEnumConstants()[1]); // FULL_VERSION
		set(setup, "verified", true);
		set(setup, "activationDone", true);
		return setup;
	}

	private static void set(Setup setup, String name, Object value) throws Exception
	{
		Field field = Setup.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(setup, value);
	}
}
