package com.LANRALOR.sensorpair;

import static org.testng.Assert.assertEquals;

import com.qmetry.qaf.automation.core.ConfigurationManager;
import com.qmetry.qaf.automation.ui.WebDriverTestCase;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

/**
 * Each job through the pages against the stand-in in stubs/, one session a test. The platform comes from the
 * suite's env.resources. The first sensor in range never matches; the second is the EMULATOR one, whose passkey
 * is PASSKEY.
 */
public class PairTest extends WebDriverTestCase {

	static final String FIRST = "ABC000001", SECOND = "ABC000002", PASSKEY = "123456", ABSENT = "XYZ999999";
	static Process standIn;

	@BeforeSuite(alwaysRun = true)
	public void startStandIn() throws Exception {
		int port = ConfigurationManager.getBundle().getInt("remote.port");
		// a pairing request that gets no Pair within one second ends in "did not pair"
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppiumStandIn.java",
				String.valueOf(port), "1000", FIRST + ":111111", SECOND + ":" + PASSKEY).redirectErrorStream(true)
				.redirectOutput(new File("target/stand-in.log")).start();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterSuite(alwaysRun = true)
	public void stopStandIn() {
		standIn.destroy();
	}

	@Test(groups = "android")
	public void androidPairsTheSensorWithTheId() {
		assertEquals(new AndroidPair().pairSensor(SECOND, PASSKEY), SECOND);
	}

	@Test(groups = "android")
	public void androidReturnsEmptyWhenNoSensorMatches() {
		assertEquals(new AndroidPair().pairSensor(ABSENT, PASSKEY), "");
	}

	@Test(groups = "ios")
	public void iosPairsTheSensorWithTheId() throws Exception {
		assertEquals(new iOSPair().pairSensor(SECOND, PASSKEY), SECOND);
	}

	@Test(groups = "ios")
	public void iosPairsTheEmulatorSensorAfterSignin() throws Exception {
		assertEquals(new iOSPair().pairSensorAfterSignin(), SECOND);
	}

	@Test(groups = "ios")
	public void iosReturnsEmptyWhenNoSensorMatches() throws Exception {
		assertEquals(new iOSPair().pairSensor(ABSENT, PASSKEY), "");
	}
}
