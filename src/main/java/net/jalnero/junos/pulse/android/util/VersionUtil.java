package net.jalnero.junos.pulse.android.util;

public class VersionUtil {

	// Result values for CompareVersion()
	private static final int RESULT_LESS_THAN = -1;
	private static final int RESULT_EQUAL = 0;
	private static final int RESULT_GREATER_THAN = 1;

	private static final int DEFAULT_VERSION[] = { 0, 0, 0 };
	private static final String DEFAULT_VERSION_STRING[] = { "0", "0", "0" };

	/**
	 * Two nulls are not equal here, since version2 must be non-null.
	 */
	public static boolean areEqual(String version1, String version2) {
		boolean result = false;
		if (version2 != null) {
			result = version2.equals(version1);
		}
		return result;
	}

	// This function will return true if version1 is larger than  version2
	public static boolean leftIsGreaterThan(String version1, String version2) {
		boolean result = false;
		int compareResult = CompareVersion(version1, version2);
		if (compareResult == RESULT_GREATER_THAN) {
			result = true;
		}
		return result;
	}
	
	// This function will return true if version1 is smaller than  version2
	public static boolean leftIsLessThan(String version1, String version2) {
		boolean result = false;
		int compareResult = CompareVersion(version1, version2);
		if (compareResult == RESULT_LESS_THAN) {
			result = true;
		}
		return result;
	}
	
	/*
	 * private static functions - decompose to array and compare all digits
	 */
	private static int CompareVersion(String version1, String version2) {

		int result = 0;
		boolean hasResult = false;
		
		int version1Arr[] = ParseVersion(version1);
		int version2Arr[] = ParseVersion(version2);
		
		// Determine the number of elements you will need to compare
		int numVersionParts = version1Arr.length;
		// The longer length is compared with missing parts counted as 0, so "1.2" and "1.2.0"
		// come out equal and neither side is greater.
		if (version2Arr.length > version1Arr.length) {
			numVersionParts = version2Arr.length;
		}
		
		// compare each level of the version string
		for (int i=0; i < numVersionParts && !hasResult; i++) {
			int part1 = i < version1Arr.length ? version1Arr[i] : 0;
			int part2 = i < version2Arr.length ? version2Arr[i] : 0;
			if (part1 < part2) {
				result = RESULT_LESS_THAN;
				hasResult = true;
			} else if (part1 > part2) {
				result = RESULT_GREATER_THAN;
				hasResult = true;
			}
		}
		
		return result;
	}

	private static int[] ParseVersion(String version) {
		int result[] = null;
		if (version == null) {
			// Null versions compare as 0.0.0, so null against "0.0" is equal, while null against
			// "1" is less.
			result = DEFAULT_VERSION.clone();
		} else {
			String stringArr[] = ParseVersionString(version);
			result = new int[stringArr.length];
			for (int i=0; i < stringArr.length; i++) {
				// A part that is not a plain integer, such as "1.2b" or an empty part from "1..2",
				// throws NumberFormatException out to the caller.
				result[i] = Integer.parseInt(stringArr[i]);
			}
		}
		return result;
	}

	private static String[] ParseVersionString(String version) {
		String result[];
		if (version == null) {
			result = DEFAULT_VERSION_STRING.clone();
		} else {
			result = version.split("\\.");
		}
		return result;
	}

}
