package com.LANRALOR.sensorpair;

import static org.testng.Assert.assertEquals;

import com.qmetry.qaf.automation.core.ConfigurationManager;
import com.qmetry.qaf.automation.core.QAFTestBase;
import com.qmetry.qaf.automation.core.TestBaseProvider;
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

	/** A pairing that fails logs a fail to QAF's report: checks that it did, and clears it from this test's result. */
	static void assertFailLogged() {
		QAFTestBase testBase = TestBaseProvider.instance().get();
		assertEquals(testBase.getVerificationErrors(), 1);
		testBase.clearVerificationErrors();
	}

	@AfterSuite(alwaysRun = true)
	public void stopStandIn() {
		standIn.destroy();
	}

	@Test(groups = "android")
	public void androidPairsTheSensorWithTheId() {
		AndroidPair page = new AndroidPair();
		assertEquals(page.pairSensor(SECOND, PASSKEY), SECOND);
		// once paired, the phone shows no more pairing requests, so a second call finds none and returns ""
		assertEquals(page.pairSensor(SECOND, PASSKEY), "");
		assertFailLogged();
	}

	@Test(groups = "android")
	public void androidReturnsEmptyWhenNoSensorMatches() {
		assertEquals(new AndroidPair().pairSensor(ABSENT, PASSKEY), "");
	}

	@Test(groups = "ios")
	public void iosPairsTheSensorWithTheId() throws Exception {
		iOSPair page = new iOSPair();
		assertEquals(page.pairSensor(SECOND, PASSKEY), SECOND);
		// once paired, the phone shows no more pairing requests, so a second call finds none and returns ""
		assertEquals(page.pairSensor(SECOND, PASSKEY), "");
		assertFailLogged();
	}

	@Test(groups = "ios")
	public void iosPairsTheEmulatorSensorAfterSignin() throws Exception {
		iOSPair page = new iOSPair();
		assertEquals(page.pairSensorAfterSignin(), SECOND);
		// once paired, the phone shows no more pairing requests, so a second call finds none and returns ""
		assertEquals(page.pairSensorAfterSignin(), "");
		assertFailLogged();
	}

	@Test(groups = "ios")
	public void iosReturnsEmptyWhenNoSensorMatches() throws Exception {
		assertEquals(new iOSPair().pairSensor(ABSENT, PASSKEY), "");
		assertFailLogged();
	}
}
