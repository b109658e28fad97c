/*
 * Drives Bluetooth sensor pairing in the iOS app through a QAF page object. pairSensor and
 * pairSensorAfterSignin share one flow: wait for the passkey field and pairing request, then for
 * up to retryCount rounds read a nine-character sensor ID from the request text. On a match they
 * enter the passkey, tap Pair and close the warm-up alert; otherwise they dismiss the did-not-pair
 * popup and wait for the next request. They differ in what counts as a match and where the passkey
 * comes from. Results land in static fields shared by both methods and all instances.
 */
package com.LANRALOR.sensorpair;

import com.qmetry.qaf.automation.core.MessageTypes;
import com.qmetry.qaf.automation.ui.WebDriverBaseTestPage;
import com.qmetry.qaf.automation.ui.annotations.FindBy;
import com.qmetry.qaf.automation.ui.api.PageLocator;
import com.qmetry.qaf.automation.ui.api.WebDriverTestPage;
import com.qmetry.qaf.automation.ui.webdriver.QAFWebElement;
import com.qmetry.qaf.automation.util.Reporter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class iOSPair extends WebDriverBaseTestPage<WebDriverTestPage>{
	
	@Override
	protected void openPage(PageLocator locator, Object... args) {
	
	}
	
	@FindBy(locator="NFKios.Sensorpairing.Passkeyfield")
	private QAFWebElement NFKiosSensorpairingPasskeyfield;
	@FindBy(locator="NFKios.Sensorpairing.blutoothPairngRequest.popup")
	private QAFWebElement NFKiosSensorpairingBlutoothPairngRequestPopup;
	@FindBy(locator="NFKios.Sensorpairing.Pairbtn")
	private QAFWebElement NFKiosSensorpairingPairbtn;
	@FindBy(locator="NFKios.Sensorpairing.sensorDidnotPair.popup")
	private QAFWebElement NFKiosSensorpairingSensorDidnotPairPopup;
	@FindBy(locator="NFKios.Sensorpairing.sensorDidnotPair.tryAgian.btn")
	private QAFWebElement NFKiosSensorpairingSensorDidnotPairTryAgianBtn;
	@FindBy(locator="NFKios.Sensorpairing.blutoothPairngRequest.content")
	private QAFWebElement NFKiosSensorpairingBlutoothPairngRequestContent;
	@FindBy(locator="NFKios.Sensorpairing.sensorwarm.title")
	private QAFWebElement NFKiosSensorpairingSensorwarmTitle	;
	@FindBy(locator="NFKios.Sensorpairing.sensorwarmup.ok")
	private QAFWebElement NFKiosSensorpairingSensorwarmupOk;
	
	public QAFWebElement getNFKiosSensorpairingPasskeyfield() {
		return NFKiosSensorpairingPasskeyfield;
	}
	public QAFWebElement getNFKiosSensorpairingBlutoothPairngRequestPopup() {
		return NFKiosSensorpairingBlutoothPairngRequestPopup;
	}
	public QAFWebElement getNFKiosSensorpairingPairbtn() {
		return NFKiosSensorpairingPairbtn;
	}
	/**
	 * Resolves a text-parameterised locator through iOSUtils; used below for the Bluetooth
	 * settings check.
	 */
	public QAFWebElement getNFKiosLoginpageStaticlabel(String text) {
		return iOSUtils.getElement("NFKios.loginPage.statictext.lbl", text);
	}
	public QAFWebElement getNFKiosSensorpairingSensorDidnotPairPopup() {
		return NFKiosSensorpairingSensorDidnotPairPopup;
	}
	public QAFWebElement getNFKiosSensorpairingSensorDidnotPairTryAgianBtn() {
		return NFKiosSensorpairingSensorDidnotPairTryAgianBtn;
	}
	public QAFWebElement getNFKiosSensorpairingBlutoothPairngRequestContent() {
		return NFKiosSensorpairingBlutoothPairngRequestContent;
	}
	public QAFWebElement getNFKiosSensorpairingSensorwarmTitle() {
		return NFKiosSensorpairingSensorwarmTitle;
	}
	public QAFWebElement getNFKiosSensorpairingSensorwarmupOk() {
		return NFKiosSensorpairingSensorwarmupOk;
	}
	
	
	/**
	 * Static, so both pairing methods and every instance read and overwrite the same values.
	 */
	static String pairedSensor, sensor_id;
	static int retryCount = 16;
	/**
	 * Matches only the exact expected ID and types the given passkey; returns the paired ID, or an
	 * empty string after 16 unmatched rounds or any exception, with the outcome logged as pass or
	 * fail.
	 */
	public String pairSensor(String id, String passkey) throws InterruptedException, FileNotFoundException, IOException {
		pairedSensor = "";
		try {
			System.out.println("Started pairing");
			// Up to 3 minutes for the passkey field; the request popup then gets the framework's
			// default wait.
			getNFKiosSensorpairingPasskeyfield().waitForPresent(180000);
			getNFKiosSensorpairingBlutoothPairngRequestPopup().waitForPresent();	
			for(int i=0;i<retryCount;i++) {
				sensor_id="";
				pairedSensor = "";
				// Characters 9 to 17 of the request text are the ID; shorter text throws and is
				// logged as a failure by the outer catch.
				sensor_id = getNFKiosSensorpairingBlutoothPairngRequestContent().getText().substring(9, 18);
				Reporter.logWithScreenShot("Sensor ID detected:================="+ sensor_id);
				if (id.equals(sensor_id)) {
					getNFKiosSensorpairingPasskeyfield().click();
					getNFKiosSensorpairingPasskeyfield().sendKeys(passkey);
					getNFKiosSensorpairingPairbtn().click();
					verifySensorWarmupAlertAndClose();
					pairedSensor=sensor_id;
					break;
				}else {	
					// On mismatch, waits up to 35 seconds for the did-not-pair popup, taps Try
					// Again and waits up to 45 seconds for a new request before the next round.
					getNFKiosSensorpairingSensorDidnotPairPopup().waitForPresent(35000);
					if(getNFKiosSensorpairingSensorDidnotPairPopup().isDisplayed()) {
						getNFKiosSensorpairingSensorDidnotPairTryAgianBtn().click();
						getNFKiosSensorpairingBlutoothPairngRequestPopup().waitForPresent(45000);
					}
				}
			}
			// Reached after a match or after all 16 rounds. In the second case pairedSensor is
			// empty, which is logged as a failure.
			if (pairedSensor.isEmpty()) {
				Reporter.logWithScreenShot("Fail to pair sensor", MessageTypes.Fail);
			} else {
				Reporter.logWithScreenShot("User had paired Sensor ID: " + pairedSensor, MessageTypes.Pass);
			}
		} catch (Exception e) {
			Reporter.logWithScreenShot("Fail to pair sensor", MessageTypes.Fail);
		}
		return pairedSensor;
	}
	
	/**
	 * Taps OK only when the title contains Sensor Warming Up; any exception, including a missing
	 * title, is logged as a pass so pairing carries on.
	 */
	public void verifySensorWarmupAlertAndClose() {
		try {
			if(getNFKiosSensorpairingSensorwarmTitle().getText().contains("Sensor Warming Up")) {
				getNFKiosSensorpairingSensorwarmupOk().isPresent();
				getNFKiosSensorpairingSensorwarmupOk().click();
			}
		}catch(Exception e) {
			Reporter.logWithScreenShot("Sensor warm up popup not displayed",MessageTypes.Pass);
		}
	}
	
	/**
	 * Same loop as pairSensor, but accepts any ID in the EMULATOR list from iOSUtils and reads the
	 * passkey from the PASSKEY property. The list is read before the try block, so a failure there
	 * propagates to the caller instead of being logged.
	 */
	public String pairSensorAfterSignin() throws InterruptedException, FileNotFoundException, IOException {
		ArrayList<String> emulators = iOSUtils.readEmulator_TC_Details("EMULATOR");
		pairedSensor = "";
		try {
			getNFKiosSensorpairingPasskeyfield().waitForPresent(180000);
			getNFKiosSensorpairingBlutoothPairngRequestPopup().waitForPresent();	
			for(int i=0;i<retryCount;i++) {
				sensor_id="";
				pairedSensor = "";
				sensor_id = getNFKiosSensorpairingBlutoothPairngRequestContent().getText().substring(9, 18);
				Reporter.logWithScreenShot("Sensor ID detected:================="+ sensor_id);
				if (emulators.contains(sensor_id)) {
					getNFKiosSensorpairingPasskeyfield().click();
					getNFKiosSensorpairingPasskeyfield().sendKeys(iOSUtils.getPropString("PASSKEY"));
					getNFKiosSensorpairingPairbtn().click();
					try {
						// A displayed settings label is logged as a failure and an exception as a
						// pass; neither stops the flow, which goes on to the warm-up alert and
						// records the ID.
						if(getNFKiosLoginpageStaticlabel("Bluetooth\u00ef\u00bf\u00bd Settings").isDisplayed()) {
							Reporter.logWithScreenShot("App not able to pair the sensor due to bluetooth settings popup", MessageTypes.Fail);
						}
					}catch(Exception e) {
						Reporter.logWithScreenShot("App not displayed bluetooth popup", MessageTypes.Pass);
					}
					verifySensorWarmupAlertAndClose();
					pairedSensor=sensor_id;
					break;
				}else {	
					getNFKiosSensorpairingSensorDidnotPairPopup().waitForPresent(35000);
					if(getNFKiosSensorpairingSensorDidnotPairPopup().isDisplayed()) {
						getNFKiosSensorpairingSensorDidnotPairTryAgianBtn().click();
						getNFKiosSensorpairingBlutoothPairngRequestPopup().waitForPresent(45000);
					}
				}
			}
			if (pairedSensor.isEmpty()) {
				Reporter.logWithScreenShot("Fail to pair sensor", MessageTypes.Fail);
			} else {
				Reporter.logWithScreenShot("User had paired Sensor ID: " + pairedSensor, MessageTypes.Pass);
			}
		} catch (Exception e) {
			Reporter.logWithScreenShot("Fail to pair sensor", MessageTypes.Fail);
		}
		return pairedSensor;
	}
	
	
}
