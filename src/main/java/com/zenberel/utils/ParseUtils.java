package com.zenberel.utils;

import org.json.JSONObject;

/**
 * Lenient conversions of values read from JSON.
 */
public class ParseUtils {

	/**
	 * Returns the boolean a JSON value stands for: true, a non-zero number, "true" or a non-zero number string.
	 */
	public static boolean objToBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		// Checked before the null tests, which only the string path needs.
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue() != 0;
		}
		if (obj == null || obj == JSONObject.NULL) {
			return false;
		}
		String str = obj.toString().trim();
		try {
			// " 1.0 " gives true and "0" false; a string that is not a number is true only as
			// "true", in any case.
			return Double.parseDouble(str) != 0;
		} catch (NumberFormatException e) {
			return Boolean.parseBoolean(str);
		}
	}

	/**
	 * Returns the string of a JSON value, or an empty string for a missing or null value.
	 */
	public static String objToStr(Object obj) {
		// The text "null" also counts as missing.
		if (obj == null || obj == JSONObject.NULL || "null".equals(obj)) {
			return "";
		}
		return obj.toString();
	}
}
