/*
 * Reports whether the device looks rooted and whether it looks like the NOX emulator.
 * isDeviceRooted runs four checks in order and stops at the first that succeeds: a test-keys build
 * tag, a Superuser.apk file, a .bluestacks.prop file, and a non-null result from an ExecShell
 * su-binary command. checkNox stands apart and reads the sensor list and the build product name.
 */
package com.jaldetor.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class Root {
	private static String LOG_TAG = "com.jaldetor.util.Root";

	// Check whether the device is rooted.
	public boolean isDeviceRooted() {
		if (checkRootMethod1()) {
			return true;
		}
		if (checkRootMethod2()) {
			return true;
		}
		if (checkRootMethod3()) {
			return true;
		}
		if (checkRootMethod4()) {
			return true;
		}
		
		return false;
	}
	
	public boolean checkRootMethod1() {
	    String buildTags = android.os.Build.TAGS;
		// Build tags containing test-keys mean the system image was signed with test keys.
		return buildTags != null && buildTags.contains("test-keys");
	}

	public boolean checkRootMethod2() {
		try {
			File file = new File("/system/app/Superuser.apk");
			// Any exception from the file check is swallowed and counts as not found.
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}

	public boolean checkRootMethod3() {
		try {
			File file = new File("/data/.bluestacks.prop");
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	public boolean checkRootMethod4() {
		// Any non-null return counts as found, whatever its content.
		if (new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	// Check if you're using NOX.
	public boolean checkNox(Context context) {
		// An empty sensor list or a NOX sensor indicates the NOX emulator.
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> listSensor = sensorManager.getSensorList(Sensor.TYPE_ALL);

		boolean isNox = false;
		if (!listSensor.isEmpty()) {
			Iterator<Sensor> itr = listSensor.iterator();
			while (itr.hasNext()) {
				// Names are compared exactly, so differing case or spacing does not match.
				if (itr.next().getName().equals("NOX Accelerometer")) {
					isNox = true;
					break;
				}
			}
		}else {
			isNox = true;
		}
		
		// A Build PRODUCT of "nox" also indicates NOX.
		if (!isNox && Build.PRODUCT.equals("nox")) {
			isNox = true;
		}
	    return isNox;
	}	
}
