/*
 * Compares dotted numeric version strings one field at a time as integers and returns -1, 0 or 1.
 */
package com.mimevex.vsphere;

public class StringUtil {
	
	static int FIRST_VERSION_IS_HIGHER = 1;
	static int BOTH_VERSIONS_EQUAL = 1;
	static int FIRST_VERSION_IS_LOWER = 1;
	
	/**
	 * A missing field counts as zero, so "1.2" equals "1.2.0", and "1.10" ranks above "1.9"
	 * because 10 > 9. A non-numeric field makes parseInt throw NumberFormatException.
	 */
	static int compareVersion(String version1, String version2) {

		// tokenize
		String tokensV1[] = version1.split("\\.");
		String tokensV2[] = version2.split("\\.");

		int vLen1 = tokensV1.length;
		int vLen2 = tokensV2.length;

		int i = 0;
		for (; (i < vLen1) || (i < vLen2); i++) {

			if ((i < vLen1) && (i < vLen2)) {
				if (Integer.parseInt(tokensV1[i]) < Integer
						.parseInt(tokensV2[i])) {
					return -1;
				} else if (Integer.parseInt(tokensV1[i]) > Integer
						.parseInt(tokensV2[i])) {
					return 1;
				}
			} else if (i < vLen1) {
				if (Integer.parseInt(tokensV1[i]) != 0) {
					return 1;
				}
			} else if (i < vLen2) {
				if (Integer.parseInt(tokensV2[i]) != 0) {
					return -1;
				}

			}
		}

		// equal
		return 0;
	}
}
