package com.LANRALOR.sensorpair;

import com.qmetry.qaf.automation.core.ConfigurationManager;
import com.qmetry.qaf.automation.core.QAFTestBase;
import com.qmetry.qaf.automation.ui.webdriver.QAFExtendedWebElement;
import com.qmetry.qaf.automation.ui.webdriver.QAFWebElement;

public class AndroidUtils {

	/**
	 * The element for a dynamic locator: the locator stored under locatorKey, with %s filled by text.
	 */
	public static QAFWebElement getElement(String locatorKey, String text) {
		return new QAFExtendedWebElement(String.format(ConfigurationManager.getBundle().getString(locatorKey), text));
	}

	public static void pause(long millis) {
		QAFTestBase.pause(millis);
	}
}
