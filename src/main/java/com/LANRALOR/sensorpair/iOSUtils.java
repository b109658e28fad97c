/*
 * Gives iOS pages three QAF lookups: dynamic elements through the Android helper, properties from
 * the configuration bundle, and one column of the test-case details CSV, read relative to the
 * working directory.
 */
package com.LANRALOR.sensorpair;

import com.qmetry.qaf.automation.core.ConfigurationManager;
import com.qmetry.qaf.automation.ui.webdriver.QAFWebElement;
import com.qmetry.qaf.automation.util.CSVUtil;

import java.util.ArrayList;
import java.util.Map;

public class iOSUtils {

	static final String TC_DETAILS_FILE = "resources/TC_Details.csv";

	public static QAFWebElement getElement(String locatorKey, String text) {
		return AndroidUtils.getElement(locatorKey, text);
	}

	/**
	 * The values under column in the test-case details data file, one a row.
	 */
	public static ArrayList<String> readEmulator_TC_Details(String column) {
		ArrayList<String> values = new ArrayList<String>();
		for (Object[] row : CSVUtil.getCSVDataAsMap(TC_DETAILS_FILE)) {
			// Each row arrives as an array whose first cell maps column names to values; a column
			// the row lacks gives the string "null" through String.valueOf.
			values.add(String.valueOf(((Map<?, ?>) row[0]).get(column)));
		}
		return values;
	}

	public static String getPropString(String key) {
		return ConfigurationManager.getBundle().getString(key);
	}
}
