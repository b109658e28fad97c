/*
 * Drives Bluetooth sensor pairing in the Android app through a QAF page object whose fields are
 * bound to locator keys. pairSensor waits for the pairing popup, then for up to retryCount rounds
 * reads the sensor ID it shows. On a match it enters the passkey, taps Pair, closes the warm-up
 * popup and waits for a glucose reading; otherwise verifySensorDidNotPairPopup brings up the next
 * request. The result lives in a static field shared by every instance.
 */
package com.LANRALOR.sensorpair;

import com.qmetry.qaf.automation.core.MessageTypes;
import com.qmetry.qaf.automation.ui.WebDriverBaseTestPage;
import com.qmetry.qaf.automation.ui.annotations.FindBy;
import com.qmetry.qaf.automation.ui.api.PageLocator;
import com.qmetry.qaf.automation.ui.api.WebDriverTestPage;
import com.qmetry.qaf.automation.ui.webdriver.QAFWebElement;
import com.qmetry.qaf.automation.util.Reporter;

import org.openqa.selenium.NoSuchElementException;

public class AndroidPair extends WebDriverBaseTestPage<WebDriverTestPage> {

	/**
	 * Resolves a text-parameterised locator, so one key serves the TRY AGAIN, Sensor Warming Up
	 * and OK buttons used below.
	 */
	public QAFWebElement getNFKSignuppageTimeStaticText(String text) {
		return AndroidUtils.getElement("NFK.signuppage.dynamic.txt", text);
	}

	@FindBy(locator = "NFK.sensorpairpage.bluetoothPairing.popup")
	private QAFWebElement NFKSensorpairpageBluetoothPairingPopup;
	@FindBy(locator = "NFK.sensorpairpage.pairingCode")
	private QAFWebElement NFKSensorpairpagePairingCode;
	@FindBy(locator = "NFK.sensorpairpage.pairingCode.field")
	private QAFWebElement NFKSensorpairpagePairingCodeField;
	@FindBy(locator = "NFK.sensorpairpage.pair.button")
	private QAFWebElement NFKSensorpairpagePairButton;
	@FindBy(locator = "NFK.sensorpairpage.GluecoseReading")
	private QAFWebElement NFKSensorpairpageGluecoseReading;
	@FindBy(locator = "NFK.sensorpairpage.sensorDidNotPair.popup")
	private QAFWebElement NFKSensorpairpageSensorDidNotPairPopup;

	public QAFWebElement getNFKSensorpairpageBluetoothPairingPopup() {
		return NFKSensorpairpageBluetoothPairingPopup;
	}

	public QAFWebElement getNFKSensorpairpagePairingCode() {
		return NFKSensorpairpagePairingCode;
	}

	public QAFWebElement getNFKSensorpairpagePairingCodeField() {
		return NFKSensorpairpagePairingCodeField;
	}

	public QAFWebElement getNFKSensorpairpagePairButton() {
		return NFKSensorpairpagePairButton;
	}

	public QAFWebElement getNFKSensorpairpageGluecoseReading() {
		return NFKSensorpairpageGluecoseReading;
	}

	public QAFWebElement getNFKSensorpairpageSensorDidNotPairPopup() {
		return NFKSensorpairpageSensorDidNotPairPopup;
	}

	@Override
	protected void openPage(PageLocator locator, Object... args) {

	}

	static String pairedSensor;
	/**
	 * Upper bound on mismatch rounds in pairSensor; static, so a change affects every instance.
	 */
	static int retryCount = 16;
	/**
	 * Returns the paired ID, or an empty string when no round matched or any step threw;
	 * exceptions are logged with a screenshot as a failure, not rethrown.
	 */
	public String pairSensor(String id, String passkey) {
		pairedSensor = "";
		try {
			// Wait till pairing popup appeared
			getNFKSensorpairpageBluetoothPairingPopup().waitForPresent(180000);
			for (int i=0;i<retryCount;i++) {
				pairedSensor = "";
				// Characters 32 to 40 of the popup text, nine in all, are the sensor ID; shorter
				// text throws and ends in the catch below.
				String actualSensorId = getNFKSensorpairpagePairingCode().getText().substring(32, 41);
				if (actualSensorId.equals(id)) {
					getNFKSensorpairpagePairingCodeField().sendKeys(passkey);
					getNFKSensorpairpagePairButton().click();
					// Fixed 30-second pause before checking for the warm-up popup.
					AndroidUtils.pause(30000);
					verifySensorWarmingUpPopup();
					getNFKSensorpairpageGluecoseReading().waitForPresent(180000);
					pairedSensor = id;
					break;
				} else {
					verifySensorDidNotPairPopup();
				}
			}
		} catch (Exception e) {
			Reporter.logWithScreenShot("Unable to pair senso", MessageTypes.Fail);
		}
		return pairedSensor;

	}

	/**
	 * Waits up to 30 seconds for the did-not-pair popup; if shown, taps TRY AGAIN and waits up to
	 * 7.5 minutes for the pairing popup to return. Only NoSuchElementException is absorbed here;
	 * other exceptions reach pairSensor's catch.
	 */
	public void verifySensorDidNotPairPopup() {
		try {
			getNFKSensorpairpageSensorDidNotPairPopup().waitForPresent(30000);
			if (getNFKSensorpairpageSensorDidNotPairPopup().isDisplayed()) {
				getNFKSignuppageTimeStaticText("TRY AGAIN").click();
				getNFKSensorpairpageBluetoothPairingPopup().waitForPresent(450000);
			}
		} catch (NoSuchElementException e) {
			Reporter.logWithScreenShot("Sensor did not pair popup not displayed", MessageTypes.Pass);
		}
	}

	/**
	 * Taps OK on the warm-up popup if it appears within 30 seconds; NoSuchElementException counts
	 * as a pass.
	 */
	public void verifySensorWarmingUpPopup() {
		try {
			getNFKSignuppageTimeStaticText("Sensor Warming Up").waitForPresent(30000);
			if (getNFKSignuppageTimeStaticText("Sensor Warming Up").isDisplayed()) {
				getNFKSignuppageTimeStaticText("OK").click();
			}
		} catch (NoSuchElementException e) {
			Reporter.logWithScreenShot("Sensor warming up popup not displayed", MessageTypes.Pass);
		}
	}

}
