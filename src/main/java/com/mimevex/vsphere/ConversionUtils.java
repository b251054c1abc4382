package com.mimevex.vsphere;

import java.math.BigInteger;

public class ConversionUtils {
	
	/**
	 * 2^30 bytes, a binary gigabyte.
	 */
	public static BigInteger OneGbInBytes = new BigInteger("1073741824");
	
	// Convert Gb to Bytes. 
	// An input op like 5 Gb would produce an output like this: 5368709120
	public static BigInteger ConvertGbToBytes(int inputGb){
		// BigInteger keeps large results exact: 5 * 1073741824 = 5368709120 does not fit in an
		// int. A negative input gives a negative byte count.
		BigInteger op = BigInteger.valueOf(inputGb).multiply(OneGbInBytes);		
		return op;
	}

}
